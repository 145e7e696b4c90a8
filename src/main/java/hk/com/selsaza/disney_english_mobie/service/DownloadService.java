/*
 * Runs book downloads in the background for clients that bind through the IDownloadService binder
 * or start the service with an intent carrying a Book. Each book is a list of sub-packages,
 * fetched one after another with a new thread per package, resuming from a byte offset derived
 * from the book's current length. Progress is mirrored into the shared static totalTasks list and
 * saved as an unfinished database record while reading; once the last package is moved to the
 * final folder it becomes a finished record. Pausing and deleting work by changing pauseTasks and
 * totalTasks, which the read loop checks before each buffer, and resetTasks rebuilds totalTasks
 * from the database on create, on bind and on media changes.
 */
package hk.com.selsaza.disney_english_mobie.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import hk.com.selsaza.disney_english_mobie.bean.Book;
import hk.com.selsaza.disney_english_mobie.db.DownloadDatabase;
import hk.com.selsaza.disney_english_mobie.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadService extends Service {

	/**
	 * Extra key under which onStartCommand expects the Parcelable Book to download.
	 */
	public static final String BUNDLE_DOWNLOAD_BOOK = "download_book";

	private static final String TAG = DownloadService.class.getSimpleName();

	// Book states: 0 not downloaded, 1 downloading, 2 paused or failed, 3 downloaded
	// Download threads read these while binder calls and media events change them.
	private static List<Book> totalTasks = new CopyOnWriteArrayList<Book>();
	/**
	 * A running download stops at its next read once its book is in this list, and download
	 * removes the book again before starting.
	 */
	private static List<Book> pauseTasks = new CopyOnWriteArrayList<Book>();
	/**
	 * Holds the result of the most recent finished-record query made by getFinishTasks.
	 */
	private static List<Book> finishTasks;
	/**
	 * Holds the result of the most recent unfinished-record query made by getUnFinishTasks.
	 */
	private static List<Book> unFinishTasks = new ArrayList<Book>();
	/**
	 * Single client callback set through the binder; a later setCallback replaces it, and each
	 * notification is skipped while it is null.
	 */
	private IDownloadServiceCallback callback;

	/**
	 * Each read fills at most this 8 KiB buffer, and progress grows by the byte count the read
	 * returns.
	 */
	private static final int BUFF_SIZE = 8 * 1024;
	/**
	 * 20 seconds, applied as both the connect and the read timeout on each connection.
	 */
	private static final int SOCKET_TIMEOUT = 20000;
	public static final int MAX_TASK_SUM = 8;

	private Handler mServiceHandler;

	private DownloadDatabase downloadDB;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastSdcardUnMount broadcastSdcardUnMount = new BroadcastSdcardUnMount();
	

	private class BroadcastSdcardUnMount extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// All three media actions lead to the same rebuild from the database, since saved
			// files under the storage path may have appeared or vanished.
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)||
					action.equals(Intent.ACTION_MEDIA_EJECT)||
					action.equals(Intent.ACTION_MEDIA_REMOVED)
					) {
				resetTasks();
			}
		}
	}

	/**
	 * 读取完成列表
	 */
	private synchronized List<Book> getFinishTasks() {
		finishTasks = downloadDB.select(null, true);
		return finishTasks;
	}

	/**
	 * 读取未完未完成列表
	 */
	private synchronized List<Book> getUnFinishTasks() {
		unFinishTasks = downloadDB.select(null, false);
		return unFinishTasks;
	}

	/**
	 * 读取总目录
	 */
	public synchronized List<Book> getTotalTasks() {
		// Returns the shared list itself, not a copy.
		return totalTasks;
	}

	/**
	 * 读取暂停列表
	 */
	public List<Book> getPauseTasks() {
		return pauseTasks;
	}

	/**
	 * 暂停下载
	 */
	public synchronized void pauseTask(Book item) {
		// State 2 is set on the passed object, on a paused entry with the same id and on the
		// matching totalTasks entry; the item is added to pauseTasks only when no entry shares its
		// id, so repeated pauses do not grow the list.
		boolean hasTask = false;
		item.setState(2);
		for (Book book : pauseTasks) {
			if (book.getBookId() == item.getBookId()) {
				hasTask = true;
				book.setState(2);
				break;
			}
		}
		if (!hasTask) {
			pauseTasks.add(item);
			Log.e("", "pause "+item.getPreviewName());
		}
		for (Book book : totalTasks) {
			if(item.getBookId()==book.getBookId()){
				book.setState(2);
				break;
			}
		}
	}

	/**
	 * Turns the book's overall current length into a position inside the package holding it by
	 * summing package lengths until the sum passes currLength. With lengths 100 and 200 and
	 * currLength 150: after package 0 the sum is 100, not past 150; after package 1 it is 300, so
	 * 150 minus the earlier 100 gives 50. A length inside package 0 is returned as is, and one at
	 * or past the total gives 0.
	 */
	private long calcFileOffset(Book book) {
		long offset = 0;
		for (int i = 0; i < book.getPackageList().size(); i++) {
			Book.SubPackage pkg = book.getPackageList().get(i);
			offset += Long.parseLong(pkg.getLength());
			if (book.getCurrLength() < offset) {
				if (i == 0) {
					offset = book.getCurrLength();
				} else {
					long offsetBefore = 0;
					for (int j = 0; j < i; j++) {
						Book.SubPackage pkgBefore = book.getPackageList().get(j);
						offsetBefore += Long.parseLong(pkgBefore.getLength());
					}
					offset = book.getCurrLength() - offsetBefore;
				}
				return offset;
			}

		}
		return 0;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.e("", "onStart download service");
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("", "onStartCommand download service");

		if (broadcastSdcardUnMount != null) {
		
			// Only an intent with extras is handled; a null intent, as on a sticky restart, falls
			// through to the superclass result.
			if (intent != null && intent.getExtras() != null) {
				Book book = intent.getParcelableExtra(BUNDLE_DOWNLOAD_BOOK);
				// Extras without a book end the call with START_STICKY_COMPATIBILITY.
				if (book == null) {
					return START_STICKY_COMPATIBILITY;
				}
				Log.e(TAG, DownloadService.class.getName() + " onStartCommand " + book.getPreviewName());
				// false keeps the guard in download that ignores a book already in state 1.
				download(book, false);
			}
			
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 下载某个文件，并且记录断点，更新book的状态，如果下载中文件未完成，则加入未下载成功列表 。
	 * 如果下载成功，设置状态并且加入已下载列表，全部下载完成则从未下载成功列表中删除。
	 */
	public synchronized void download(Book book, boolean downloadNextSubPackage) {
		// Books are matched by id; a fresh request for one already in state 1 returns without a
		// second thread, while downloadNextSubPackage true skips that check because the finished
		// package left its entry in state 1.
		boolean hasTask = false;
		for (Book item : totalTasks) {
			if (item.getBookId() == book.getBookId()) {
				hasTask = true;
				if (!downloadNextSubPackage) {
					if (item.getState() == 1) {
						return;
					}
				}
				item.setState(1);
				break;
			}
		}
		// A new book is added to totalTasks as this same object, which the read loop's contains
		// checks then look for.
		if (!hasTask) {
			Log.e("", "download add task to total task "+book.getPreviewName());
			book.setState(1);
			totalTasks.add(book);
		}
		// Removing the book from pauseTasks lets the new thread's read loop run; a pause added
		// afterwards stops it again.
		pauseTasks.remove(book);
		Thread downloadThread = new Thread() {
			@Override
			public void run() {
				InputStream input = null;
				RandomAccessFile output = null;
				HttpURLConnection conn = null;
				boolean isDownloadError = false;
				// Length before this attempt, compared in the catch to tell whether any bytes
				// arrived.
				long startLength = book.getCurrLength();
				try {
					String strUrl = "";

					long contentSize = 0;
					// This thread fetches only the package at downloadIndex; the next one gets its
					// own thread once this one completes.
					strUrl = book.getPackageList().get(book.getDownloadIndex())
							.getUrl();

					strUrl = convertChineseURL(strUrl);
					URL serverUrl = new URL(strUrl);
					// A first plain request only reads Content-Length for the whole package and is
					// then closed; a missing header makes parseLong throw, which the catch handles
					// as a download error.
					conn = (HttpURLConnection) serverUrl.openConnection();
					conn.setConnectTimeout(SOCKET_TIMEOUT);
					conn.setReadTimeout(SOCKET_TIMEOUT);
					conn.setRequestMethod("GET");
					conn.connect();
					contentSize = Long.parseLong(conn.getHeaderField("Content-Length"));

					if (conn != null) {
						conn.disconnect();
						conn = null;
					}
					
					File file = new File(StorageUtils.getPrimaryStoragePath());
					// When the book's total length is at least the free space on the storage path,
					// the book is deleted instead of downloaded, and deleteDownloadItem notifies
					// the callback.
					if(book.getTotalLength() >= file.getFreeSpace()){
						deleteDownloadItem(book);
						return;
					}
					// A current length at or past the total is treated as stale and the book
					// restarts from zero.
					if(book.getTotalLength() <= book.getCurrLength()){
						book.setCurrLength(0);
					}
					
					conn = (HttpURLConnection) serverUrl.openConnection();
					conn.setRequestProperty("Accept",
							"text/html, application/xhtml+xml, */*");
					conn.setRequestProperty("Accept-Encoding", "identity");
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("Accept-Language", "zh-CN");
					conn.setRequestProperty("User-Agent",
							"Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0)");
					conn.setConnectTimeout(SOCKET_TIMEOUT);
					conn.setReadTimeout(SOCKET_TIMEOUT);
					conn.setRequestMethod("GET");

					// The resume point is the offset within this package minus one: in the 100 and
					// 200 example, offset 50 gives 49, so bytes 49 onward are requested and the
					// expected size drops from 200 to 151. Zero or less sends no Range header and
					// fetches the whole package.
					long breakPointStart = calcFileOffset(book) - 1;
					if (breakPointStart > 0) {
						contentSize = contentSize - breakPointStart;

						conn.setRequestProperty("Range", "bytes="
								+ breakPointStart + "-");

						Log.e("", "breakPointStart "+breakPointStart +" contentSize "+contentSize);
					}
					conn.connect();
					input = conn.getInputStream();

					// Packages are written to a cache folder first and moved to the final folder
					// only when complete.
					String savePath = StorageUtils.getPrimaryStoragePath()+ File.separator
							+ "video_pen_cache";

					String packageSavePath = savePath + "/"
							+ book.getPackageList().get(book.getDownloadIndex()).getName();
					// Both paths are resolved canonically, so a package name containing .. that
					// lands outside the cache folder ends the attempt as an error.
					if (!isInsideFolder(new File(savePath), new File(packageSavePath))) {
						throw new IOException("package name outside of save folder: "
								+ book.getPackageList().get(book.getDownloadIndex()).getName());
					}
					// The save path is stored on the book before writing, so deleteDownloadItem
					// can remove a partial file.
					book.setSavePath(packageSavePath);
					Log.e("", "start downlaod " + book.getPreviewName()+" index "+book.getDownloadIndex()+" breakPointStart "+breakPointStart +" contentSize "+contentSize
							+" save path "+book.getSavePath()+" sava dir "+savePath);

					File filePath = new File(book.getSavePath()).getParentFile();
					if(!filePath.exists()){
						filePath.mkdirs();
					}
					File savefile = new File(book.getSavePath());
					// Mode rwd makes each write reach the storage device before returning, and
					// opening does not truncate, so earlier bytes of a resumed package stay in
					// place.
					output = new RandomAccessFile(savefile, "rwd");

					if (breakPointStart > 0) {
						// Writing starts at the same position as the Range start asked of the
						// server.
						output.seek(breakPointStart);
					}

					byte data[] = new byte[BUFF_SIZE];
					int len = 0;
					long downloadLength = 0;
					long lastRecordTime = System.currentTimeMillis();
					// Before every read the loop stops if the book was paused or removed from
					// totalTasks; both checks use List.contains, so they rely on Book.equals
					// matching the objects held there.
					while (!pauseTasks.contains(book) && totalTasks.contains(book)
							&& (len = input.read(data)) != -1) {
						// currLength grows by each read's byte count until it reaches the total;
						// later reads leave it at the total.
						if (book.getCurrLength() >= book.getTotalLength()) {
							book.setCurrLength(book.getTotalLength()); 
						} else {
							book.setCurrLength(book.getCurrLength() + len);
						}
						downloadLength += len;

						// The breakpoint is saved after more than 2000 ms since the last save and
						// on the read that brings the book to its total, updating the unfinished
						// record or inserting one when none matches.
						if (System.currentTimeMillis() - lastRecordTime > 2000 || book.getCurrLength() >= book.getTotalLength()) {
							lastRecordTime = System.currentTimeMillis();
							if (selectUnfinishRecords(book).size() > 0) {
								updateUnfinishRecord(book);
							} else {
								insertUnfinishRecord(book);
							}
							Log.d("", book.getPreviewName()+"=" + (float) book.getCurrLength() / book.getTotalLength() * 100 + "%" + " download: " + book.getCurrLength() + " total: " + book.getTotalLength());
						}
						// Every totalTasks entry with this id is updated, so clients reading the
						// list see state 1 and progress capped at the total.
						for (Book item : totalTasks) {
							if (item.getBookId() == book.getBookId()) {
								item.setState(1);
								if(book.getCurrLength() >= book.getTotalLength()){
									item.setCurrLength(book.getTotalLength());
								}else{
									item.setCurrLength(book.getCurrLength());
								}
							}
						}
						output.write(data, 0, len);
						
					}

					Log.e("", "------ breakPointStart "+breakPointStart +" downloadLength "+downloadLength+
							" contentSize "+contentSize);
					// Receiving fewer bytes than the server announced, whether from a pause or an
					// early end of stream, is kept as a breakpoint with state 2. A book deleted
					// meanwhile keeps no breakpoint.
					if (!totalTasks.contains(book)) {
						Log.e(TAG, "---- deleted while downloading " + book.getPreviewName());
					} else if (downloadLength < contentSize) {
						// download unfinish
						if (selectUnfinishRecords(book).size() > 0) {
							updateUnfinishRecord(book);
						} else {
							insertUnfinishRecord(book);
						}
						// State 2 lets a later download call resume from the breakpoint just
						// saved.
						for (Book item : totalTasks) {
							if (item.getBookId() == book.getBookId()) {
								item.setState(2);
								break;
							}
						}
						Log.e(TAG, "---- sub package download unfinish "+book.getPreviewName()+" index "+book.getDownloadIndex()+" breakPointStart "+breakPointStart
								+" contentSize "+contentSize);
					} else if (downloadLength >= contentSize) {
						// sub package download finish
						pauseTasks.remove(book);
						Log.e(TAG, "---- sub package download finish "+book.getPreviewName()+" index "+book.getDownloadIndex()+" breakPointStart "+breakPointStart
								+" contentSize "+contentSize);
						
						// Moving the package and deciding what follows runs on another thread,
						// while this thread goes on to close its streams in finally.
						new Thread(new Runnable() {

							@Override
							public void run() {
								File fileOrigin = new File(book.getSavePath());
								if (fileOrigin.exists()) {
									FileInputStream inputStream = null;
									FileOutputStream outputStream = null;
									try {
										inputStream = new FileInputStream(
												fileOrigin);
										// The finished package keeps its file name and goes to a
										// separate folder under the same storage path.
										String savePath = StorageUtils.getPrimaryStoragePath()+ File.separator+ "smartpen";
										File fileNew = new File(savePath + "/"
												+ fileOrigin.getName());
										
										File fileNewPathParent = fileNew.getParentFile();
										if(!fileNewPathParent.exists()){
											fileNewPathParent.mkdirs();
										}
										
										// Opening the output stream creates or empties the target,
										// then renameTo moves the cached file onto that name and
										// the book's save path is switched to it.
										outputStream = new FileOutputStream(fileNew);
										fileOrigin.renameTo(fileNew);
										book.setSavePath(fileNew.getAbsolutePath());
										// The whole book is done when currLength reached the
										// total: its entry gets state 3 and the last package
										// index, the unfinished record is dropped, and the
										// finished record is rewritten by a delete followed by an
										// insert.
										if (book.getCurrLength() >= book
												.getTotalLength()) {
											for (Book item : totalTasks) {
												if (item.getBookId() == book.getBookId()) {
													item.setCurrLength(book.getTotalLength());
													item.setDownloadIndex(book.getPackageList().size() - 1);
													item.setState(3);
													break;
												}
											}
											
											deleteUnfinishRecord(book);

											downloadDB.delete(book, true);
											downloadDB.insert(book, true);
											Log.e(TAG, "---- total sub package download finish "+book.getPreviewName()+
													" index "+book.getDownloadIndex());
											// The same broadcast is sent when a book completes and
											// when one is deleted.
											sendBroadcast(new Intent("hk.com.selsaza.videopen.ACTION_LOAD_BOOK_START"));
											if (callback != null) {
												try {
													callback.downloadServiceDowloadFinish(book);
												} catch (RemoteException e) {
													e.printStackTrace();
												}
											}
											// download finish
										} else if (book.getDownloadIndex() < book
												.getPackageList().size() - 1) {
											// download next
											book.setDownloadIndex(book.getDownloadIndex() + 1);
											// The next index is copied to the matching entry, then
											// download is called with true so the state-1 guard
											// does not stop it.
											for (Book item : totalTasks) {
												if (item.getBookId() == book.getBookId()) {
													item.setDownloadIndex(book.getDownloadIndex());
													break;
												}
											}

											download(book, true);
											Log.e(TAG, "---- download next sub package "+book.getPreviewName()+
													" index "+book.getDownloadIndex());
										}

									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										try {
											if (inputStream != null) {
												inputStream.close();
												inputStream = null;
											}
											if (outputStream != null) {
												outputStream.close();
												outputStream = null;
											}
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}).start();

					}
				} catch (Exception e) {
					Log.e(TAG, "dowload exception "+e.getMessage());
					e.printStackTrace();
					isDownloadError = true;
					// Only this exact exception text triggers an immediate retry, and only when this
					// attempt got some bytes. A retry records no breakpoint and sends no error callback.
					if("java.io.IOException: unexpected end of stream".equalsIgnoreCase(e.toString())
							&& book.getCurrLength() > startLength){
						// true restarts the same package on a new thread, resuming from the
						// updated currLength.
						download(book, true);
					}else{
						// download error
						if (selectUnfinishRecords(book).size() > 0) {
							// Other failures keep the breakpoint as an unfinished record and mark
							// the book state 2 so it can be resumed.
							updateUnfinishRecord(book);
						} else {
							insertUnfinishRecord(book);
						}
						for (Book item : totalTasks) {
							if (item.getBookId() == book.getBookId()) {
								item.setState(2);
								break;
							}
						}

						if (callback != null) {
							try {
								callback.downloadServiceDowloadError(book);
							} catch (RemoteException e1) {
								e1.printStackTrace();
							}
						}
					}
				} finally {
					try {
						if (output != null) {
							output.close();
							output = null;
						}
						if (input != null) {
							input.close();
							input = null;
						}
						
						if (conn != null) {
							conn.disconnect();
							conn = null;
						}
						// The matching entry receives this attempt's currLength in every outcome,
						// and an error also leaves it in state 2.
						for (Book item : totalTasks) {
							if (item.getBookId() == book.getBookId()) {
								if(isDownloadError){
									item.setState(2);
								}
								item.setCurrLength(book.getCurrLength());
								break;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// Each call starts its own thread; for requests with downloadNextSubPackage false, the
		// state-1 guard is what keeps one book from running twice.
		downloadThread.setPriority(Thread.MAX_PRIORITY);
		downloadThread.start();
	}

	/**
	 * 删除下载目录，并且删除已下载文件
	 */
	public void deleteDownloadItem(final Book item) {
		// Entries are matched by id and removed walking backwards so unvisited indices do not
		// shift; dropping the book from totalTasks also stops a running read loop at its next
		// check.
		int i = 0;
		for (i = pauseTasks.size() - 1; i >= 0; i--) {
			Book book = pauseTasks.get(i);
			if (book.getBookId() == item.getBookId()) {
				pauseTasks.remove(i);
			}
		}
		item.setState(0);
		for (i = totalTasks.size() - 1; i >= 0; i--) {
			Book book = totalTasks.get(i);
			if (book.getBookId() == item.getBookId()) {
				book.setCurrLength(0);
				book.setDownloadIndex(0);
				totalTasks.remove(i);
				Log.e(TAG, "delete " + book.getPreviewName()
						+ "set curr 0");
			}
		}
		// Files and records are removed on a new thread, after the lists already show the book as
		// gone.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// a book stopped before its first package began has no save path yet
				File fileOritinal = item.getSavePath() == null ? null : new File(item.getSavePath());
				if (fileOritinal != null) {
					fileOritinal.delete();
				}
				// Each package name is deleted from the final folder, whether or not that package
				// was ever downloaded.
				String smartpenPath = StorageUtils.getPrimaryStoragePath() + File.separator + "smartpen";
				for (Book.SubPackage pkg : item.getPackageList()) {
					new File(smartpenPath + "/" + pkg.getName()).delete();
				}
				Log.e(TAG, "deleteDownloadItem " + item.getPreviewName()+",path="+item.getSavePath());
				deleteFinishRecord(item);
				deleteUnfinishRecord(item);
				item.setCurrLength(0);
				item.setDownloadIndex(0);
				sendBroadcast(new Intent("hk.com.selsaza.videopen.ACTION_LOAD_BOOK_START"));
				if (callback != null) {
					try {
						callback.downloadServiceDeleteFile(item);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	/**
	 * Canonical paths resolve .. and symbolic links. The added separator keeps out a sibling
	 * sharing the prefix: folder /a/cache becomes /a/cache/, which /a/cache2/x does not start
	 * with.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * Picks the first package whose cumulative end lies past currLength: lengths 100 and 200 with
	 * currLength 150 give index 1, and 99 gives 0. A length at or past the total, or an empty
	 * list, leaves index 0.
	 */
	private void setBookDownloadIndex(Book book){
		int index = 0;
		long offset = 0;
		for (int i = 0; i < book.getPackageList().size(); i++) {
			offset += Long.parseLong(book.getPackageList().get(i).getLength());
			if(book.getCurrLength()< offset){
				index = i;
				break;
			}
		}
		book.setDownloadIndex(index);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("", "---------------onCreate download service------------------");
		// The database comes from its getInstance factory and is kept for the life of this
		// instance.
		if (downloadDB == null) {
			downloadDB = DownloadDatabase.getInstance(this);
		}
		
		// A looper thread backs mServiceHandler, and onDestroy quits its looper.
		HandlerThread thread = new HandlerThread("DownloadService");
		thread.start();
		mServiceHandler = new Handler(thread.getLooper());
		// onCreate runs before onStartCommand and onBind, so the list is built from the database
		// before the first request.
		resetTasks();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		registerReceiver(broadcastSdcardUnMount, intentFilter);

	}

	/**
	 * 重置下载列表，启动service或者sd卡插拔时重置
	 */
	private synchronized void resetTasks(){
		// Clearing first means the rebuilt list holds only books read from the database now;
		// pauseTasks is left as it is.
		totalTasks.clear();
		// Unfinished records come first, so when a book has both kinds, the id check keeps the
		// unfinished one and skips the finished one.
		for (Book book : getUnFinishTasks()) {
			boolean hasTask = false;
			String path = book.getSavePath();
			for (Book item : totalTasks) {
				if (item.getBookId() == book.getBookId()) {
					hasTask = true;
					break;
				}
			}
			if (!hasTask) {
				Log.e("", "add un finish task "+book.getPreviewName());
				// A record is listed only when its save path is non-empty and that file exists;
				// others are left out of the list but stay in the database.
				if(!TextUtils.isEmpty(path)){
					if(new File(path).exists()){
						book.setState(2);
						// The current package is recomputed from the saved length.
						setBookDownloadIndex(book);
						totalTasks.add(book);
					}
				}
				
			}
		}
		for (Book book : getFinishTasks()) {
			boolean hasTask = false;
			String path = book.getSavePath();
			for (Book item : totalTasks) {
				if (item.getBookId() == book.getBookId()) {
					hasTask = true;
					break;
				}
			}
			if (!hasTask) {
				Log.e("", "add  finish task "+book.getPreviewName());
				if(!TextUtils.isEmpty(path)){
					if(new File(path).exists()){
						book.setState(3);
						totalTasks.add(book);
					}
				}
			}
		}
		
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// SAVE BREAK POINT
		Log.e("", "---------------onTaskRemoved download service------------------");
		// Only books in state 1 get a breakpoint saved, with the same update-or-insert step the
		// read loop uses.
		for (Book book : totalTasks) {
			if(book.getState()==1){
				if (selectUnfinishRecords(book).size() > 0) {
					updateUnfinishRecord(book);
				} else {
					insertUnfinishRecord(book);
				}
				Log.e("", "---------------save breakpoint ------------------ "+book.getPreviewName()+" index "+
				book.getDownloadIndex()+",progress="+book.getCurrLength()/book.getTotalLength());
			}
		}
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		Log.e("",
				"---------------onDestroy download service------------------");
		super.onDestroy();
		// Undoes the registration and the looper thread set up in onCreate.
		unregisterReceiver(broadcastSdcardUnMount);
		mServiceHandler.getLooper().quit();

	}

	 /** * 中文转码 */ 
	public static String convertChineseURL(String url) {
		// The URL is split after its last slash; with no slash, lastIndexOf gives -1, so the path
		// part is empty and the whole string is treated as the name.
		String realPath = url.substring(0, url.lastIndexOf("/") + 1);
		String realName = url.substring(url.lastIndexOf("/") + 1, url.length());
		boolean isChineseChar = false;
		// 查找中文 
		for (int i = 0; i < realName.length(); i++) {
			// Only the file name is scanned, for a char whose code is at least 19968 and below
			// 40623; one match is enough to encode the whole name.
			int n = realName.charAt(i);
			if (19968 <= n && n < 40623) {
				isChineseChar = true;
				break;
			}
		}
		if (isChineseChar) {
			try {
				// URLEncoder produces form encoding, which turns spaces into +, so those are
				// rewritten as %20 for a URL path.
				realName = java.net.URLEncoder.encode(realName, "utf-8");
				if (realName.indexOf("+") != -1) { 
					realName = realName.replaceAll("\\+", "%20");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return realPath + realName;
	}

	/**
	 * Binder entry points, called on binder threads; each forwards to the service method of the
	 * same name, so the synchronized ones serialize with start commands and media events.
	 */
	private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {

		@Override
		public void download(Book book) throws RemoteException {
			DownloadService.this.download(book, false);
		}

		@Override
		public void pauseTask(Book item) throws RemoteException {
			DownloadService.this.pauseTask(item);
		}

		@Override
		public List<Book> getTotalTasks() throws RemoteException {
			return DownloadService.this.getTotalTasks();
		}

		@Override
		public void deleteDownloadItem(Book item) throws RemoteException {
			DownloadService.this.deleteDownloadItem(item);
		}

		@Override
		public void setCallback(IDownloadServiceCallback callback)
				throws RemoteException {
			DownloadService.this.callback = callback;
		}

		@Override
		public void addLocalFile(Book book) throws RemoteException {
			DownloadService.this.addLocalFile(book);
		}

	};

	/**
	 * Thin wrappers over the database, where the boolean picks finished (true) or unfinished
	 * (false) records.
	 */
	private void insertUnfinishRecord(Book item) {
		downloadDB.insert(item, false);
	}

	private void deleteFinishRecord(Book book) {
		downloadDB.delete(book, true);
	}

	private void deleteUnfinishRecord(Book book) {
		downloadDB.delete(book, false);
	}

	private void updateUnfinishRecord(Book book) {
		downloadDB.update(book, false);
	}

	private List<Book> selectFinishRecords(Book book) {
		return downloadDB.select(book, true);
	}

	private List<Book> selectUnfinishRecords(Book book) {
		return downloadDB.select(book, false);
	}

	/**
	 * Registers a book whose files are already present as fully downloaded.
	 */
	public void addLocalFile(Book book) {
		Log.v(TAG, "addLocalFile:book="+book.getPreviewName()+",save path="+book.getSavePath());
		// An existing entry is marked complete in memory, but the database is rewritten only when
		// its state was not already 3; a new book is written, added and reported to the callback
		// as finished.
		boolean hasTask = false;
		boolean isWriteDb = false;
		for (Book item : totalTasks) {
			if (item.getBookId() == book.getBookId()) {
				hasTask = true;
				item.setCurrLength(book.getTotalLength());
				item.setDownloadIndex(book.getPackageList().size() - 1);
				if (item.getState() != 3){
					isWriteDb = true; 
					item.setState(3);	
				}					
				break;
			}
		}
		if(!hasTask || isWriteDb){
			deleteUnfinishRecord(book);
			downloadDB.delete(book, true);
			downloadDB.insert(book, true);
		}
		if (!hasTask) {
			totalTasks.add(book);
			if (callback != null) {
				try {
					callback.downloadServiceDowloadFinish(book);
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			}			  
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind rebuilds the list from the database, replacing the in-memory entries and any
		// progress not yet saved.
		resetTasks();
		return mBinder;
	}
	
}
