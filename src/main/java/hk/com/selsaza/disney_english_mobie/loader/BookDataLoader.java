/*
 * Builds an in-memory index of book media from binary data files kept in a "smartpen" folder on
 * each external storage path, and a map of video URLs fetched from a web service. A single shared
 * instance runs update on a background thread that holds mLock while it first refreshes the URL
 * map and then rescans storage. The URL map comes from a versioned cached copy, a fresh download,
 * or a bundled asset as the last fallback. Each data file is parsed header first, then body, into
 * the shared model and book map. When loading finishes it broadcasts an intent and calls the
 * listener.
 */
package hk.com.selsaza.disney_english_mobie.loader;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import hk.com.selsaza.disney_english_mobie.model.CodeInfoMapModel;
import hk.com.selsaza.disney_english_mobie.util.ByteUtils;
import hk.com.selsaza.disney_english_mobie.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BookDataLoader {
	private static final String TAG = BookDataLoader.class.getSimpleName();

	/**
	 * Answers with JSON holding "ver" (the URL file version) and "url" (where to download the
	 * serialized map), both read by loadVideoUrlMap.
	 */
	private static final String URL_VIDEO_URL_JSON = "http://api.bookvideo.example/book.video?platform=android&access-token=YOUR_ACCESS_TOKEN";
	// assets中默认的视频url文件
	private static final String URL_MAP_FILEPATH = "video_urls.txt";

	/**
	 * Created on the first getInstance call; the context passed to later calls is ignored.
	 */
	private static BookDataLoader mInstance;

	private Context mContext;
	/**
	 * Path of the data file being parsed. read sets it before parsing, and readBody copies it into
	 * each MediaItem and into the book map.
	 */
	private String mPath;

	/**
	 * Maps the smallest code that has resources in each accepted data file to that file's path.
	 */
	private SparseArray<String> mBookMap;
	/**
	 * 解析结果容器
	 */
	private CodeInfoMapModel mModel = new CodeInfoMapModel();
	/**
	 * 视频url container
	 */
	private HashMap<String, String> mVideoUrlMap;

	private OnLoadListener mListener;
	/**
	 * Held for a whole update and by the two cache getters, so the getters wait until a running
	 * load finishes.
	 */
	private Object mLock = new Object();
	private boolean mIsLoading = false;
	private boolean mIsLoadCompleted = false;

	/**
	 * Scratch objects reused for every file; each parse overwrites the previous file's values.
	 */
	private CodeInfoMapModel.Header mHeader = new CodeInfoMapModel.Header();
	private CodeInfoMapModel.Body mBody = new CodeInfoMapModel.Body();

	protected BookDataLoader(Context context) {
		mContext = context;
		mBookMap = new SparseArray<String>();

		initDataDir();
	}

	/**
	 * There is no locking here, so the first call should come from one thread.
	 */
	public static BookDataLoader getInstance(Context context) {
		if (mInstance == null)
			mInstance = new BookDataLoader(context);

		return mInstance;
	}

	/**
	 * Returns mInstance, which is this object when it was obtained through getInstance.
	 */
	public BookDataLoader setOnLoadListener(OnLoadListener listener) {
		mListener = listener;
		return mInstance;
	}

	/**
	 * get codeInfo cache map
	 * 
	 * @return
	 */
	public CodeInfoMapModel getCodeInfoMapModel() {
		// Returns the live model, not a copy; a later update clears and refills this same object.
		synchronized (mLock) {
			return mModel;
		}
	}

	/**
	 * get videoUrl cache map
	 * 
	 * @return
	 */
	public HashMap<String, String> getVideoUrlMap() {
		synchronized (mLock) {
			return mVideoUrlMap;
		}
	}

	/**
	 * is loadCompleted
	 * 
	 * @return
	 */
	public boolean isLoaded() {
		// Reads the flag without the lock; it is false from the moment update starts until the
		// worker finishes.
		return mIsLoadCompleted;
	}

	/**
	 * 更新本地和在线数据
	 * 
	 * @param isUpdateLocal
	 *            是否更新本地数据
	 * @param isUpdateOnline
	 *            是否更新在线数据
	 * @return
	 */
	public BookDataLoader update(final boolean isUpdateLocal, final boolean isUpdateOnline) {
		// A call made while a load is running returns at once, and its flags are dropped, not
		// queued.
		if (mIsLoading)
			return mInstance;
		mIsLoading = true;
		mIsLoadCompleted = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mLock) {
					// If every URL source fails, mVideoUrlMap stays null after resetOnline, and
					// getVideoUrlMap then returns null.
					if (isUpdateOnline) {
						resetOnline();
						loadVideoUrlMap();
					}
					if (isUpdateLocal) {
						// The model is cleared once, before the loop, so files from all storage
						// paths add up in the same model.
						resetLocal();
						List<String> pathList = StorageUtils.getExtStoragePathList();
						for (int i = 0; i < pathList.size(); i++) {
							readAll(pathList.get(i));
						}
					}

					// Flags are set before the broadcast and the callback so receivers see
					// isLoaded() as true. The listener runs on this worker thread while mLock is
					// still held.
					mIsLoading = false;
					mIsLoadCompleted = true;
					// 广播加载本地出版物信息完成
					mContext.sendBroadcast(new Intent("hk.com.selsaza.videopen.ACTION_LOAD_BOOK_COMPLETE"));

					if (mListener != null) {
						mListener.onComplete();
					}
				}
			}
		}).start();

		return mInstance;
	}

	private void resetOnline() {
		if (mVideoUrlMap != null) {
			mVideoUrlMap.clear();
			mVideoUrlMap = null;
		}
	}

	private void resetLocal() {
		mModel.clearAll();
		mBookMap.clear();
	}

	private void initDataDir() {
		String dataPath = StorageUtils.getPrimaryStoragePath();

		// Same folder that readAll scans for the primary path; mkdir creates only this last level.
		File path = new File(dataPath + "/" + "smartpen");
		if (!path.exists())
			path.mkdir();
	}

	/**
	 * 加载资产管理里面的视频url文件
	 */
	private void loadDefaultUrlFile() {
		// Last-resort source for the URL map. On an IO or class error the map is left unchanged.
		InputStream is = null;
		ObjectInputStream objectIs = null;
		try {
			Log.d(TAG, "load default video url " + URL_MAP_FILEPATH);
			is = mContext.getAssets().open(URL_MAP_FILEPATH);
			objectIs = newUrlMapInputStream(is);
			mVideoUrlMap = (HashMap<String, String>) objectIs.readObject();
			objectIs.close();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} catch (ClassNotFoundException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * 创建只接受 HashMap/String 的视频url文件读取流
	 */
	private static ObjectInputStream newUrlMapInputStream(InputStream in) throws IOException {
		// Only HashMap and String descriptors resolve. Any other class, and any proxy, makes
		// readObject throw InvalidClassException, which the callers catch and treat as a failed
		// load.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in video url map");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in video url map");
			}
		};
	}

	/**
	 * 保存在线视频url文件到本地
	 * 
	 * @param src
	 *            path file src
	 * @param dest
	 *            dest file
	 */
	private void loadOnlineUrlFile(String src, String dest) {
		// Streams the download into dest, then deserializes the map from the saved copy. Any
		// exception deletes dest and falls back to the asset map.
		InputStream isNet = null;
		InputStream isLocal = null;
		FileOutputStream fout = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(src).openConnection();
			isNet = conn.getInputStream();
			File outPutFile = new File(dest);
			// An existing file is not recreated; opening the FileOutputStream truncates it
			// instead.
			if (!outPutFile.exists()) {
				outPutFile.getParentFile().mkdirs();
				outPutFile.createNewFile();
			}
			fout = new FileOutputStream(outPutFile);
			int len;
			byte[] bs = new byte[1024];
			while ((len = isNet.read(bs)) != -1) {
				fout.write(bs, 0, len);
				fout.flush();
			}
			// Closed before reading back so the whole download is in the file when it is
			// deserialized.
			fout.close();
			isLocal = new FileInputStream(outPutFile);
			ObjectInputStream objectIs = newUrlMapInputStream(isLocal);
			mVideoUrlMap = (HashMap<String, String>) objectIs.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			// Removes a partial or unreadable download so the next run does not take it as the
			// cached version.
			new File(dest).delete();
			loadDefaultUrlFile();
		} finally {
			try {
				if (isLocal != null)
					isLocal.close();
				if (fout != null)
					fout.close();
				if (isNet != null)
					isNet.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * load video urls map from the online server.
	 */
	private void loadVideoUrlMap() {
		InputStream is = null;
		InputStreamReader isReader = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(URL_VIDEO_URL_JSON).openConnection();
			is = conn.getInputStream();
			isReader = new InputStreamReader(is);
			StringBuilder sb = new StringBuilder();
			int len;
			char[] ca = new char[1024];
			while ((len = isReader.read(ca)) != -1) {
				sb.append(ca, 0, len);
			}
			String json = sb.toString();
			// An empty reply is turned into an exception so the catch block falls back to the
			// asset map.
			if (json == null || "".equals(json.trim())) {
				throw new NullPointerException();
			}
			JSONObject jsonObject = new JSONObject(json);
			// get latest url file version
			long versionOnline = jsonObject.getLong("ver");
			// get latest url path
			String url = jsonObject.getString("url");

			// get local file url_file name
			File saveDataDir = new File(Environment.getDataDirectory().getAbsoluteFile() + "/data/"
					+ mContext.getPackageName());
			String fileName = "video_urls_";
			String fileNameSuffix = ".txt";
			File fileUrl = null;
			// get the first matching local file
			for (File file : saveDataDir.listFiles()) {
				String name = file.getName();
				if (name.startsWith(fileName) && name.endsWith(fileNameSuffix)) {
					fileUrl = file;
					break;
				}
			}
			if (fileUrl != null) {
				// file already exist
				long verionLocal = 0;
				String name = fileUrl.getName();
				// For "video_urls_12.txt", start is 11 and end is 13, so the substring "12" parses
				// to version 12. If parsing fails, the version stays 0, so any positive online
				// version triggers a download.
				int start = name.lastIndexOf("_") + 1;
				int end = name.lastIndexOf(".txt");
				if (start != -1 && end != -1) {
					try {
						verionLocal = Long.parseLong(name.substring(start, end));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else {
					// version not readable from the file name
					loadOnlineUrlFile(url, saveDataDir.getAbsolutePath() + "/" + fileName + versionOnline
							+ fileNameSuffix);
					return;
				}
				// Example: local 12 and online 13 downloads video_urls_13.txt. The old file is
				// deleted only if the new one survived, because a failed download deletes its own
				// dest and loads the asset map.
				if (verionLocal < versionOnline) {
					// local data version is older
					Log.e(TAG, "update url file local ver" + verionLocal + "versionOnline " + versionOnline);
					loadOnlineUrlFile(url, saveDataDir.getAbsolutePath() + "/" + fileName + versionOnline
							+ fileNameSuffix);
					// delete old file once the new one is in place
					if (new File(saveDataDir, fileName + versionOnline + fileNameSuffix).exists())
						fileUrl.delete();
				} else {
					Log.e(TAG, "load old url file");
					// The local version is equal or newer, so the cached file is reused with no
					// download.
					InputStream isLocal = new FileInputStream(fileUrl);
					ObjectInputStream objectIs = newUrlMapInputStream(isLocal);
					mVideoUrlMap = (HashMap<String, String>) objectIs.readObject();
					objectIs.close();
				}
			} else {
				Log.e(TAG, "online url not exist!");
				// online url not exist
				loadOnlineUrlFile(url, saveDataDir.getAbsolutePath() + "/" + fileName + versionOnline + fileNameSuffix);
			}

		} catch (Exception e) {
			e.printStackTrace();
			loadDefaultUrlFile();
		} finally {
			try {
				if (isReader != null)
					isReader.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public SparseArray<String> getBookMap() {
		return mBookMap;
	}

	/**
	 * 读取视频数据文件头
	 * 
	 * @param is
	 * @return 有效文件头true、无效false
	 * @throws IOException
	 */
	private boolean readHeader(InputStream is) throws IOException {
		// Expects 14 bytes: an 8-byte signature, then a 4-byte version and a 2-byte reserved
		// value, decoded by ByteUtils. Returns false on a short read or an invalid signature.
		boolean result = false;
		int size = 8;
		byte[] buffer = new byte[size];
		if (is.read(buffer, 0, size) != size)
			return result;
		mHeader.signature = new String(buffer, 0, size);
		if (!CodeInfoMapModel.isValidSignature(mHeader.signature))
			return result;
		size = 4;
		buffer = new byte[size];
		if (is.read(buffer, 0, size) != size)
			return result;
		mHeader.version = ByteUtils.byteArrayToInt(buffer);
		size = 2;
		buffer = new byte[size];
		if (is.read(buffer, 0, size) != size)
			return result;
		mHeader.reserved = ByteUtils.byteArrayToShort(buffer);
		result = true;
		return result;
	}

	/**
	 * 读取视频body
	 * 
	 * @param is
	 * @return 正常读取true、否则false
	 * @throws IOException
	 */
	private boolean readBody(InputStream is) throws IOException {
		// Layout: langCount, then per language langNo and codeCount, then per code the code and
		// resCount, then per resource type (4 bytes), offset (8), len (8) and a flag byte. A short
		// read returns false, but entries already added to the model stay.
		boolean result = false;
		int size = 4;
		byte[] buffer = new byte[size];
		if (is.read(buffer, 0, size) != size)
			return result;
		mBody.langCount = ByteUtils.byteArrayToInt(buffer);
		if (mBody.langCount <= 0)
			return result;
		int minCode = Integer.MAX_VALUE;
		for (int i = 0; i < mBody.langCount; i++) {
			CodeInfoMapModel.LangBlock block = new CodeInfoMapModel.LangBlock();
			size = 4;
			buffer = new byte[size];
			if (is.read(buffer, 0, size) != size)
				return false;
			block.langNo = ByteUtils.byteArrayToInt(buffer);

			size = 4;
			buffer = new byte[size];
			if (is.read(buffer, 0, size) != size)
				return false;
			block.codeCount = ByteUtils.byteArrayToInt(buffer);
			if (block.codeCount > 0)
				block.codeList = new ArrayList<CodeInfoMapModel.Code>();
			// The per-language code lists span all files, since resetLocal runs only once per
			// update.
			List<Integer> langCodeList = mModel.getCodeListMap().get(block.langNo);
			if (langCodeList == null) {
				langCodeList = new ArrayList<Integer>();
				mModel.getCodeListMap().put(block.langNo, langCodeList);
			}
			for (int j = 0; j < block.codeCount; j++) {
				CodeInfoMapModel.Code code = new CodeInfoMapModel.Code();
				size = 4;
				buffer = new byte[size];
				if (is.read(buffer, 0, size) != size)
					return false;
				code.code = ByteUtils.byteArrayToInt(buffer);

				size = 4;
				buffer = new byte[size];
				if (is.read(buffer, 0, size) != size)
					return false;
				code.resCount = ByteUtils.byteArrayToInt(buffer);

				if (code.resCount > 0)
					code.resList = new ArrayList<CodeInfoMapModel.ResourceItem>();

				// Reuses the code's existing per-language map, so the same code from other files
				// or languages merges. A later file with the same code and language replaces the
				// MediaItem.
				SparseArray<CodeInfoMapModel.MediaItem> langMap = mModel.getCodeMap().get(code.code, new SparseArray<CodeInfoMapModel.MediaItem>());
				CodeInfoMapModel.MediaItem mediaItem = new CodeInfoMapModel.MediaItem();
				mediaItem.path = mPath;
				mediaItem.resList = new ArrayList<CodeInfoMapModel.ResourceItem>();
				for (int index = 0; index < code.resCount; index++) {
					CodeInfoMapModel.ResourceItem item = new CodeInfoMapModel.ResourceItem();
					size = 4;
					buffer = new byte[size];
					if (is.read(buffer, 0, size) != size)
						return false;
					item.type = ByteUtils.byteArrayToInt(buffer);

					size = 8;
					buffer = new byte[size];
					if (is.read(buffer, 0, size) != size)
						return false;
					item.offset = ByteUtils.byteArrayToLong(buffer);

					size = 8;
					buffer = new byte[size];
					if (is.read(buffer, 0, size) != size)
						return false;
					item.len = ByteUtils.byteArrayToLong(buffer);

					size = 1;
					buffer = new byte[size];
					if (is.read(buffer, 0, size) != size)
						return false;
					boolean isDiscard = buffer[0] == 0;

					// For online-plugin resources, the len bytes that follow hold a path that
					// replaces mediaItem.path. Otherwise a zero flag means the len-byte payload is
					// inline and skipped. A non-zero flag consumes nothing, so the next record
					// starts right after the flag byte.
					if (item.type == CodeInfoMapModel.FILE_TYPE_ONLINE_PLUGIN) {
						// the resource data holds the media file path
						size = (int) item.len;
						buffer = new byte[size];
						if (is.read(buffer, 0, size) != size)
							return false;
						mediaItem.path = new String(buffer);
					} else if (isDiscard) {
						is.skip(item.len);
					}

					code.resList.add(item);
					mediaItem.resList.add(item);
				}

				block.codeList.add(code);
				// Codes without resources stay only in block and are not indexed in the model.
				if (code.resCount > 0) {
					langMap.put(block.langNo, mediaItem);
					mModel.getCodeMap().put(code.code, langMap);
					langCodeList.add(code.code);
					minCode = Math.min(minCode, code.code);
				}
			}
		}

		// Example: codes 305, 120 and 410 with resources store 120 mapped to this file. A file
		// whose codes all lacked resources leaves minCode at Integer.MAX_VALUE and is listed only
		// if that value is itself a code in the model.
		if (mModel.getCodeMap().get(minCode) != null) {
			mBookMap.put(minCode, mPath);
		}
		return true;
	}

	/**
	 * Returns how many files parsed successfully. Only regular files are tried, and a missing
	 * folder is created. The model is not reset here, so a direct call adds to the existing data.
	 */
	public int readAll(String path) {
		int count = 0;
		String dataPath = path + "/" + "smartpen";

		File pathFile = new File(dataPath);
		Log.v(TAG, "readAll:" + path);
		if (pathFile.exists()) {
			String[] files = pathFile.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return new File(dir, filename).isFile();
				}
			});
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (!read(dataPath + "/" + files[i])) {
						// mPath still names the failed file here, because read sets it first.
						Log.w(TAG, mPath + " is invalid data file!");
					} else {
						count++;
					}
				}
			}
		} else {
			// 创建相应的目录
			pathFile.mkdirs();
		}

		return count;
	}

	/**
	 * Sets mPath before parsing so readBody tags the results with this file. The body is read only
	 * if the header is valid.
	 */
	private boolean read(String resFilePath) {
		boolean result = true;

		FileInputStream is = null;
		mPath = resFilePath;
		Log.v(TAG, "Parse data for " + mPath);
		try {
			is = new FileInputStream(resFilePath);
			if ((!readHeader(is)) || (!readBody(is)))
				result = false;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			result = false;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}

		return result;
	}

	/**
	 * Called on the loader's worker thread while the loader lock is held, so calling the cache
	 * getters from it on another thread would wait.
	 */
	public interface OnLoadListener {
		public void onComplete();
	}

}
