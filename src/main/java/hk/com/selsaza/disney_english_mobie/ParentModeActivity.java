/*
 * Runs the parent-mode screen, where a bottom tab bar switches between a grid of downloaded books,
 * a grid of online books fetched as JSON, an about panel, and a preview panel for a single book.
 * The activity binds DownloadService and, once connected, registers a callback, reads the task
 * list and starts a one-second progress poll while any task is downloading or paused. Service
 * callbacks, the poll and the background fetch thread all reach the UI through messages to the
 * main-thread handler, which copies download state into arrayBookOnline and the preview and then
 * refreshes both adapters. The offline adapter reads its rows straight from the service's task
 * list, while the online adapter reads arrayBookOnline. Grid and panel sizes are computed once, in
 * the first global-layout pass of the offline grid, and reused by the online grid, preview and
 * about panels.
 */
package hk.com.selsaza.disney_english_mobie;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import hk.com.selsaza.disney_english_mobie.bean.Book;
import hk.com.selsaza.disney_english_mobie.bean.User;
import hk.com.selsaza.disney_english_mobie.loader.BookDataLoader;
import hk.com.selsaza.disney_english_mobie.service.DownloadService;
import hk.com.selsaza.disney_english_mobie.service.IDownloadService;
import hk.com.selsaza.disney_english_mobie.service.IDownloadServiceCallback;
import hk.com.selsaza.disney_english_mobie.util.AsynImageLoader;
import hk.com.selsaza.disney_english_mobie.util.NetUtils;
import hk.com.selsaza.disney_english_mobie.util.StorageUtils;
import hk.com.selsaza.disney_english_mobie.util.Tools;
import hk.com.selsaza.disney_english_mobie.view.BookShelfGridView;
import hk.com.selsaza.disney_english_mobie.view.DialogDeleteBook;
import hk.com.selsaza.disney_english_mobie.view.DiskSpaceInsufficientDialog;
import hk.com.selsaza.disney_english_mobie.view.NoneBookDialog;
import hk.com.selsaza.disney_english_mobie.view.PromptDialog;
import hk.com.selsaza.disney_english_tv.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "ResourceAsColor" })
public class ParentModeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AsynImageLoader.ImageLoadCallback {
	// Log tag for every Log call that passes TAG rather than an empty tag.
	private static final String TAG = ParentModeActivity.class.getSimpleName();

	// Message codes handled by the handler; each one selects one case in handleMessage.
	private final static int WHAT_UPDATE_GRIDVIEW = 0;
	private final static int WHAT_UPDATE_DOWNLOAD_PROGRESS = 1;
	private final static int WHAT_UPDATE_DOWNLOAD_COMPLETE = 2;
	private final static int WHAT_UPDATE_DOWNLOAD_ERROR = 3;
	private static final int WHAT_DELETE_BOOK = 4;

	// Keys under which initDialog stores the three dialogs in mDialogSparseArray, and which are
	// passed to showCustomDialog and dismissCustomDialog.
	protected static final int NONE_BOOK_DIALOG_ID = 12;
	protected static final int DISK_INSUFFICIENT_DIALOG_ID = 13;
	protected static final int PROMPT_DIALOG_ID = 14;

	private DisplayMetrics metrics;

	// Book shown in the preview panel. It is set by showPreview, replaced by the matching copy
	// whenever a service callback or poll carries the same book id, and cleared when the close
	// button is pressed.
	private Book previewBook;

	// 导航栏图标
	private ImageButton btn_home;
	private ImageButton btn_my_bookrack;
	private ImageButton btn_online_bookrack;
	private ImageButton btn_about;
	private ImageButton btn_preview_download_book;
	private ImageButton btn_preview_download_pause_continue;
	private ImageButton btn_preview_delete_book;

	private RelativeLayout rl_title_offline;
	private RelativeLayout rl_title_online;

	// gridview
	private RelativeLayout rl_gridview_offline;
	private RelativeLayout rl_gridview_online;
	private BookShelfGridView gridview_offline_bookrack;
	private BookShelfGridView gridview_online_bookrack;

	private AdapterGridView adapterGridViewOffline;
	private AdapterGridView adapterGridViewOnline;

	// 关于
	private RelativeLayout rl_about;

	// preview
	private RelativeLayout rl_preview;

	// 导航栏文字
	private TextView tv_home;
	private TextView tv_my_bookrack;
	private TextView tv_online_bookrack;
	private TextView tv_about;

	private TextView tv_preview_download_state;
	private TextView tv_preview_name;
	private TextView tv_preview_size;
	private TextView tv_preview_publish_company;
	private TextView tv_preview_ibsn_code;
	private TextView tv_preview_publish_time;
	private TextView tv_preview_introduce;
	private ImageView iv_preview_download_progress;
	private ImageView iv_preview_icon;

	// Positions match the tabs: 0 home, 1 my bookrack, 2 online bookrack, 3 about. updateBtnState
	// compares indexBtn against these positions, and listBottomBtnText is filled in the same order
	// so both lists share one index.
	private List<ImageButton> listBottomBtn = new ArrayList<ImageButton>();
	// Starts at 1, so the updateBtnState call at the end of onCreate opens the downloaded-books
	// grid first.
	private int indexBtn = 1;
	private List<TextView> listBottomBtnText = new ArrayList<TextView>();
	private List<Book> arrayBookOnline = new ArrayList<Book>();
	// Snapshot of the service's task list, taken on connect and again after each online fetch.
	private List<Book> arrayTasks;
	// Each flag lets its layoutX method register a global-layout listener only once per activity
	// instance.
	private boolean beforeLayoutGridviewOnline = false;
	private boolean beforeLayoutGridviewOffline = false;
	private boolean beforeLayoutGridviewAbout = false;
	private boolean beforeLayoutPreview = false;

	// user info
	private User currUser;
	// Login file in the app's private data directory; currUser is read from it, and its token goes
	// into the Authorization header of the book-list request.
	private File fileUserInfo;
	// 网格参数
	// 网格总宽和高
	private int gridViewLayoutWidth;
	private int gridViewLayoutHeight;
	// bookItem宽和高
	private int gridViewColumnWidth;
	private int gridViewColumnHeight;
	// bookItem间的纵向间距
	private int gridViewColumnVerticalSpace;

	// Created on the main thread with the activity, so every message from binder callbacks and
	// from the fetch thread runs here, where touching views is allowed.
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_UPDATE_GRIDVIEW:
				// The whole list is replaced rather than appended to, so a repeated fetch does not
				// duplicate books.
				arrayBookOnline.clear();
				arrayBookOnline.addAll((List<Book>) msg.obj);
				adapterGridViewOnline.notifyDataSetChanged();
				break;
			// One poll tick: refresh the preview if it is showing, copy state and lengths from
			// service tasks into online entries with the same id, redraw the visible grids, then
			// schedule the next tick.
			case WHAT_UPDATE_DOWNLOAD_PROGRESS:
				if (rl_preview.getVisibility() == View.VISIBLE) {
					updatePreviewState();
				}
				if( rl_gridview_online.getVisibility() == View.VISIBLE ){
					// 只更新在线书城的gridview
					try {
						for (Book book : downloadService.getTotalTasks()) {
							for (Book bookOnline:arrayBookOnline) {
								if (bookOnline.getBookId() == book.getBookId() ) {
									bookOnline.setState(book.getState());
									bookOnline.setCurrLength(
											book.getCurrLength());
									bookOnline.setTotalLength
									(book.getTotalLength());								
								}
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				// The offline grid needs no copying, because its adapter reads the service task
				// list directly on each redraw.
				if(rl_gridview_online.getVisibility() == View.VISIBLE) adapterGridViewOnline.notifyDataSetChanged();
				if(rl_gridview_offline.getVisibility()== View.VISIBLE) adapterGridViewOffline.notifyDataSetChanged();

				// The tick re-posts itself, so polling continues until checkNeedUpdateProgress or
				// onDestroy removes the pending runnable.
				postDelayed(runnableUpdateDownloadProgress, 1000);
				break;
			// A finished download swaps the preview to the service's copy and switches it to the
			// light icon when the book is the one being previewed.
			case WHAT_UPDATE_DOWNLOAD_COMPLETE:
				Book completeBook = (Book) msg.obj;
				if (previewBook != null && previewBook.getBookId() == completeBook.getBookId()) {
					previewBook = completeBook;
					Tools.getInstance().loadImage(iv_preview_icon, previewBook.getUrlIconLight(),
							R.drawable.default_book, null);
					// With currLength 500 and totalLength 500 the preview jumps straight to the
					// finished state and hands focus to the delete button.
					if (previewBook.getCurrLength() >= previewBook.getTotalLength()) {
						iv_preview_download_progress.setVisibility(View.GONE);
						iv_preview_download_progress.setImageLevel(0);
						btn_preview_download_pause_continue.setVisibility(View.GONE);
						btn_preview_download_book.setVisibility(View.GONE);
						btn_preview_delete_book.setVisibility(View.VISIBLE);
						btn_preview_delete_book.requestFocus();
						tv_preview_download_state.setText(R.string.already_download_finished);
					} else {
						// currLength is cast to float and the result truncated, so 250 of 1000
						// gives 25 and 999 of 1000 gives 99.
						int value = (int) ((float) previewBook.getCurrLength() / previewBook.getTotalLength() * 100);
						// Large byte counts lose precision as floats, so lengths just short of the
						// total can still round to a ratio of 1.0 and land here as finished.
						if (value >= 100) {
							tv_preview_download_state.setText(R.string.already_download_finished);
							btn_preview_delete_book.setVisibility(View.VISIBLE);
							btn_preview_delete_book.requestFocus();
							iv_preview_download_progress.setVisibility(View.GONE);
							iv_preview_download_progress.setImageLevel(0);
							btn_preview_download_book.setVisibility(View.GONE);
							btn_preview_download_pause_continue.setVisibility(View.GONE);
						} else {
							iv_preview_download_progress.setImageLevel(value);
							tv_preview_download_state.setText(
									getString(R.string.downloading_percent, (int) ((float) previewBook.getCurrLength()
											/ previewBook.getTotalLength() * 100)));
							iv_preview_download_progress.setVisibility(View.VISIBLE);
							btn_preview_download_pause_continue.setVisibility(View.VISIBLE);
						}
					}
				}

				for (Book book : arrayBookOnline) {
					if (book.getBookId() == completeBook.getBookId()) {
						book.setState(completeBook.getState());
						book.setCurrLength(completeBook.getCurrLength());
						book.setTotalLength(completeBook.getTotalLength());
					}
				}
				// Once at least one task exists, the "no books" dialog shown at connect time is no
				// longer relevant.
				try {
					if (downloadService.getTotalTasks().size() > 0)
						dismissCustomDialog(NONE_BOOK_DIALOG_ID);
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
				adapterGridViewOnline.notifyDataSetChanged();
				adapterGridViewOffline.notifyDataSetChanged();
				// Focus returns to the downloaded grid only when that tab is the current one.
				if( indexBtn == 1 ) rl_gridview_offline.requestFocus();
				// Lets polling stop once no task is left in a state other than 0, and refreshes
				// the preview once more.
				checkNeedUpdateProgress();
				break;
			// A failed download shows a long toast, marks the previewed book as paused, and sets
			// matching online entries to state 2 so their grid cell reads as paused.
			case WHAT_UPDATE_DOWNLOAD_ERROR:
				Book errorBook = (Book) msg.obj;
				Toast.makeText(ParentModeActivity.this,
						ParentModeActivity.this.getString(R.string.network_exception_download_failure),
						Toast.LENGTH_LONG).show();
				if (previewBook != null && previewBook.getBookId() == errorBook.getBookId()) {
					previewBook = errorBook;
					btn_preview_delete_book.setVisibility(View.GONE);
					tv_preview_download_state.setText(R.string.pauseing);
				}
				for (Book book : arrayBookOnline) {
					if (book.getBookId() == errorBook.getBookId()) {
						// 暂停
						book.setState(2);
					}
				}
				adapterGridViewOnline.notifyDataSetChanged();
				adapterGridViewOffline.notifyDataSetChanged();
				break;
			// A deleted book resets the preview to the dark icon and download button, and its
			// online entry goes back to zero bytes and state 0.
			case WHAT_DELETE_BOOK:
				Book deleteBook = (Book) msg.obj;
				if (previewBook != null && previewBook.getBookId() == deleteBook.getBookId()) {
					Tools.getInstance().loadImage(iv_preview_icon, deleteBook.getUrlIconDark(), R.drawable.default_book,
							null);
					previewBook = deleteBook;
					btn_preview_delete_book.setVisibility(View.GONE);
					btn_preview_download_pause_continue.setVisibility(View.GONE);
					iv_preview_download_progress.setVisibility(View.GONE);
					btn_preview_download_book.setVisibility(View.VISIBLE);
					btn_preview_download_book.requestFocus();
					tv_preview_download_state.setText(R.string.download);
					Log.e(TAG, "delete callback update preview " + deleteBook);
				}

				for (Book book : arrayBookOnline) {
					if (book.getBookId() == deleteBook.getBookId()) {
						book.setCurrLength(0);
						// 未下载
						book.setState(0);
						Log.e(TAG, "delete callback repository reset curr length " + book);
						// Ids in arrayBookOnline are unique because getBooksJson skips repeated
						// ids, so the first match is the only one.
						break;
					}
				}
				adapterGridViewOffline.notifyDataSetChanged();
				adapterGridViewOnline.notifyDataSetChanged();
				break;

			default:
				break;
			}
		};
	};

	// Guards against posting the poll runnable twice. Every place that starts polling checks it
	// first, and it is cleared by checkNeedUpdateProgress and onDestroy.
	private boolean updateDowloadProgressing = false;
	// Only sends a progress message; the actual work and the re-post for the next second happen in
	// handleMessage.
	private Runnable runnableUpdateDownloadProgress = new Runnable() {
		public void run() {
			updateDowloadProgressing = true;
			Message msg = handler.obtainMessage();
			msg.what = WHAT_UPDATE_DOWNLOAD_PROGRESS;
			handler.sendMessage(msg);
		}
	};

	private IDownloadService downloadService;

	// Callback object handed to the service in onServiceConnected. Each method only forwards the
	// book to an activity method that posts a handler message, so the views are updated on the
	// main thread.
	private IDownloadServiceCallback.Stub downloadCallback = new IDownloadServiceCallback.Stub() {

		@Override
		public void downloadServiceDowloadFinish(Book book) throws RemoteException {
			ParentModeActivity.this.downloadServiceDowloadFinish(book);
		}

		@Override
		public void downloadServiceDowloadError(Book book) throws RemoteException {
			ParentModeActivity.this.downloadServiceDowloadError(book);
		}

		@Override
		public void downloadServiceDeleteFile(Book book) throws RemoteException {
			ParentModeActivity.this.downloadServiceDeleteFile(book);

		}
	};

	// Holds downloadService between connect and disconnect; most other methods call
	// downloadService without a null check, so they depend on the connection having been made.
	private ServiceConnection serviceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// Wraps the binder in the service's interface and registers the callback before
				// the first task query, so later service events are not missed.
				downloadService = IDownloadService.Stub.asInterface(service);
				downloadService.setCallback(downloadCallback);
				arrayTasks = downloadService.getTotalTasks();
				// An empty task list means nothing has been downloaded yet, so the "no books"
				// dialog is shown.
				if (arrayTasks.size() == 0) {
					showCustomDialog(NONE_BOOK_DIALOG_ID);
				}

				// 有下载中或暂停的任务时开始刷新进度
				for (Book book : arrayTasks) {
					if (book.getState() != 0 && book.getState() != 3) {
						if (!updateDowloadProgressing) {
							handler.post(runnableUpdateDownloadProgress);
							updateDowloadProgressing = true;
						}
						break;
					}
				}

				// The online list is fetched here, after downloadService is set, because the fetch
				// thread merges service task state into every parsed book.
				if (arrayBookOnline.size() < 1)
					getBooksJson();
				// The offline adapter is created only once the service is bound, because its
				// getCount and getView read the service's task list.
				if (adapterGridViewOffline == null)
					adapterGridViewOffline = new AdapterGridView(false);
				gridview_offline_bookrack.setAdapter(adapterGridViewOffline);
				adapterGridViewOffline.notifyDataSetChanged();
				rl_gridview_offline.requestFocus();

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	// 完成广播
	private BroadcastReceiver mLoadBookCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast runs on the main thread. It re-checks every online book against local
			// files through the handler, which may mark books as finished and register them with
			// the service.
			handler.post(new Runnable() {

				@Override
				public void run() {

					for (Book book : arrayBookOnline) {
						checkDownload(book);
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: views and dialogs are found first, the login user is read before any
		// fetch can use currUser, then the service is bound and the first tab is shown.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parent_mode);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// bottom btn
		btn_home = (ImageButton) findViewById(R.id.btn_home);
		btn_my_bookrack = (ImageButton) findViewById(R.id.btn_my_bookrack);
		btn_online_bookrack = (ImageButton) findViewById(R.id.btn_online_bookrack);
		btn_about = (ImageButton) findViewById(R.id.btn_about);
		// Focus starts on the my-bookrack tab, which matches indexBtn's initial value of 1.
		btn_my_bookrack.requestFocus();

		listBottomBtn.add(btn_home);
		listBottomBtn.add(btn_my_bookrack);
		listBottomBtn.add(btn_online_bookrack);
		listBottomBtn.add(btn_about);
		// bottom btn text
		tv_home = (TextView) findViewById(R.id.tv_home);
		tv_my_bookrack = (TextView) findViewById(R.id.tv_my_bookrack);
		tv_online_bookrack = (TextView) findViewById(R.id.tv_online_bookrack);
		tv_about = (TextView) findViewById(R.id.tv_about);

		listBottomBtnText.add(tv_home);
		listBottomBtnText.add(tv_my_bookrack);
		listBottomBtnText.add(tv_online_bookrack);
		listBottomBtnText.add(tv_about);
		initDialog();
		initView();
		// Resolves to the app's private directory under the data partition, for example
		// /data/data/<package>/login_account.txt.
		fileUserInfo = new File(Environment.getDataDirectory() + "/data/" + getPackageName() + "/login_account.txt");
		currUser = Tools.readUser(fileUserInfo);
		// main content
		rl_title_offline = (RelativeLayout) findViewById(R.id.rl_title_offline);
		rl_gridview_offline = (RelativeLayout) findViewById(R.id.rl_gridview_offline);
		gridview_offline_bookrack = (BookShelfGridView) findViewById(R.id.gridview_offline_bookrack);
		gridview_offline_bookrack.setVerticalScrollBarEnabled(false);
		gridview_offline_bookrack.setOnItemClickListener(this);

		rl_title_online = (RelativeLayout) findViewById(R.id.rl_title_online);
		rl_gridview_online = (RelativeLayout) findViewById(R.id.rl_gridview_online);
		gridview_online_bookrack = (BookShelfGridView) findViewById(R.id.gridview_online_bookrack);
		gridview_online_bookrack.setVerticalScrollBarEnabled(false);
		gridview_online_bookrack.setOnItemClickListener(this);
		// The online adapter is created up front because it reads only arrayBookOnline, which
		// starts empty, so it shows no rows until a fetch completes.
		if (adapterGridViewOnline == null)
			adapterGridViewOnline = new AdapterGridView(true);
		gridview_online_bookrack.setAdapter(adapterGridViewOnline);
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		rl_preview = (RelativeLayout) findViewById(R.id.rl_preview);
		iv_preview_icon = (ImageView) findViewById(R.id.iv_preview_icon);
		tv_preview_name = (TextView) findViewById(R.id.tv_preview_name);
		tv_preview_size = (TextView) findViewById(R.id.tv_preview_size);
		tv_preview_publish_company = (TextView) findViewById(R.id.tv_preview_publish_company);
		tv_preview_ibsn_code = (TextView) findViewById(R.id.tv_preview_ibsn_code);
		tv_preview_publish_time = (TextView) findViewById(R.id.tv_preview_publish_time);
		tv_preview_introduce = (TextView) findViewById(R.id.tv_preview_introduce);
		tv_preview_introduce.setMovementMethod(ScrollingMovementMethod.getInstance());
		btn_preview_delete_book = (ImageButton) findViewById(R.id.btn_preview_delete_book);
		btn_preview_download_book = (ImageButton) findViewById(R.id.btn_preview_download_book);
		iv_preview_download_progress = (ImageView) findViewById(R.id.iv_preview_download_progress);
		btn_preview_download_pause_continue = (ImageButton) findViewById(R.id.btn_preview_download_pause_continue);
		tv_preview_download_state = (TextView) findViewById(R.id.tv_preview_download_state);

		// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected fires
		// later, asynchronously.
		Intent intentService = new Intent(this, DownloadService.class);
		bindService(intentService, serviceConn, Context.BIND_AUTO_CREATE);
		// false means no tab switch has happened yet, so the offline adapter, which does not exist
		// yet, is not asked to refresh.
		updateBtnState(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	};

	@Override
	protected void onResume() {
		// Listens for the load-complete broadcast that triggers a rescan of local files for the
		// online books.
		IntentFilter filter = new IntentFilter();
		filter.addAction("hk.com.selsaza.videopen.ACTION_LOAD_BOOK_COMPLETE");
		registerReceiver(mLoadBookCompleteReceiver, filter);

		super.onResume();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(mLoadBookCompleteReceiver);
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		// Unbinding and removing the pending runnable stop further poll ticks; resetting the flag
		// keeps the guard consistent with the empty queue.
		super.onDestroy();
		unbindService(serviceConn);
		handler.removeCallbacks(runnableUpdateDownloadProgress);
		updateDowloadProgressing = false;
		Log.e(TAG, "onDestroy parent mode");
	}

	// Registers a one-shot listener that only removes itself; the about panel's width is actually
	// set by setupAboutLayout from the offline grid's listener.
	private void layoutAbout() {
		if (!beforeLayoutGridviewAbout) {
			beforeLayoutGridviewAbout = true;
			ViewTreeObserver rl_aboutViewTreeObserver = rl_about.getViewTreeObserver();
			rl_aboutViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					rl_about.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				}
			});
		}
	}

	// Sizes the offline grid after its container's first layout pass, when real pixel sizes are
	// known. The listener removes itself at once, so the sizing runs a single time.
	private void layoutGridviewOffline() {
		if (!beforeLayoutGridviewOffline) {
			beforeLayoutGridviewOffline = true;
			ViewTreeObserver gridViewParentViewTreeObserver = rl_gridview_offline.getViewTreeObserver();
			gridViewParentViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					rl_gridview_offline.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					int rl_gridview_origin_width = rl_gridview_offline.getWidth();
					// The grid and its title take 80% of the container width; a 1600 px container
					// gives 1280 px.
					int widthNew = (int) (rl_gridview_origin_width * 0.8f);
					gridViewLayoutHeight = rl_gridview_offline.getHeight();

					ViewGroup.LayoutParams layout = gridview_offline_bookrack.getLayoutParams();
					layout.width = widthNew;
					gridview_offline_bookrack.setLayoutParams(layout);

					layout = rl_title_offline.getLayoutParams();
					layout.width = widthNew;
					rl_title_offline.setLayoutParams(layout);

					gridViewLayoutWidth = widthNew;

					int gridViewColumnHorizontalSpace = (int) getResources()
							.getDimension(R.dimen.book_gridview_horizontal_space);
					gridViewColumnVerticalSpace = (int) getResources()
							.getDimension(R.dimen.book_gridview_vertical_space);
					int gridViewPaddingLeft = (int) getResources()
							.getDimension(R.dimen.book_gridview_layout_padding_left);
					int gridViewPaddingRight = (int) getResources()
							.getDimension(R.dimen.book_gridview_layout_padding_right);
					gridview_offline_bookrack.setHorizontalSpacing(gridViewColumnHorizontalSpace);
					gridview_offline_bookrack.setVerticalSpacing(gridViewColumnVerticalSpace);
					gridview_offline_bookrack.setPadding(gridViewPaddingLeft, 0, gridViewPaddingRight, 0);

					// Four columns share the width left after three gaps and both paddings. With
					// 1280 px width, 20 px gaps and 40 px paddings: (1280 - 60 - 80) / 4 = 285 px
					// wide, and 285 / 0.75 = 380 px tall.
					gridViewColumnWidth = (int) ((gridViewLayoutWidth - gridViewColumnHorizontalSpace * 3
							- gridViewPaddingLeft - gridViewPaddingRight) / 4f);
					gridViewColumnHeight = (int) (gridViewColumnWidth / 0.75f);
					gridview_offline_bookrack.setDefaultColumnHeight(gridViewColumnHeight);
					gridview_offline_bookrack.setColumnWidth(gridViewColumnWidth);
					gridview_offline_bookrack.setNumColumns(4);

					// The online grid, preview and about panels are sized from this same width,
					// because they may still be hidden and never have been laid out.
					setupOnlineGridViewLayout();
					setupPreviewLayout();
					setupAboutLayout();
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	private void setupOnlineGridViewLayout() {
		// 设置在线书城girdview的布局
		ViewGroup.LayoutParams layout = gridview_online_bookrack.getLayoutParams();
		layout.width = gridViewLayoutWidth;
		gridview_online_bookrack.setLayoutParams(layout);

		layout = rl_title_online.getLayoutParams();
		layout.width = gridViewLayoutWidth;
		rl_title_online.setLayoutParams(layout);

		int gridViewColumnHorizontalSpace = (int) getResources().getDimension(R.dimen.book_gridview_horizontal_space);
		gridViewColumnVerticalSpace = (int) getResources().getDimension(R.dimen.book_gridview_vertical_space);
		int gridViewPaddingLeft = (int) getResources().getDimension(R.dimen.book_gridview_layout_padding_left);
		int gridViewPaddingRight = (int) getResources().getDimension(R.dimen.book_gridview_layout_padding_right);

		gridview_online_bookrack.setHorizontalSpacing(gridViewColumnHorizontalSpace);
		gridview_online_bookrack.setVerticalSpacing(gridViewColumnVerticalSpace);
		gridview_online_bookrack.setPadding(gridViewPaddingLeft, 0, gridViewPaddingRight, 0);

		gridViewColumnWidth = (int) ((gridViewLayoutWidth - gridViewColumnHorizontalSpace * 3 - gridViewPaddingLeft
				- gridViewPaddingRight) / 4f);
		gridViewColumnHeight = (int) (gridViewColumnWidth / 0.75f);
		gridview_online_bookrack.setDefaultColumnHeight(gridViewColumnHeight);
		gridview_online_bookrack.setColumnWidth(gridViewColumnWidth);
		gridview_online_bookrack.setNumColumns(4);
	}

	// Gives the preview panel the same width as the grids, so both appear in the same place.
	private void setupPreviewLayout() {
		ViewGroup.LayoutParams layout = rl_preview.getLayoutParams();
		layout.width = gridViewLayoutWidth;
		rl_preview.setLayoutParams(layout);
	}

	// Gives the about panel the same width as the grids.
	private void setupAboutLayout() {
		ViewGroup.LayoutParams layout = rl_about.getLayoutParams();
		layout.width = gridViewLayoutWidth;
		rl_about.setLayoutParams(layout);
	}

	// Registers a one-shot listener that only removes itself; the online grid's real sizing is
	// done by setupOnlineGridViewLayout.
	private void layoutGridviewOnline() {
		if (!beforeLayoutGridviewOnline) {
			beforeLayoutGridviewOnline = true;
			ViewTreeObserver gridViewParentViewTreeObserver = rl_gridview_online.getViewTreeObserver();
			gridViewParentViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					rl_gridview_online.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				}
			});
		}
	}

	// Registers a one-shot listener that only removes itself; the preview's width is set by
	// setupPreviewLayout.
	private void layoutPreview() {
		if (!beforeLayoutPreview) {
			beforeLayoutPreview = true;
			ViewTreeObserver previewObserver = rl_preview.getViewTreeObserver();
			previewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					rl_preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				}
			});
		}
	}

	/**
	 * 
	 * @param clickSwitch
	 *            底部导航栏点击时置true，表示切换Tab，其他情况置false
	 */
	private void updateBtnState(boolean clickSwitch) {
		// Highlights the tab at indexBtn with white text and greys the rest, using the parallel
		// button and text lists.
		for (int i = 0; i < listBottomBtn.size(); i++) {
			if (indexBtn == i) {
				listBottomBtn.get(i).setSelected(true);
				listBottomBtnText.get(i).setTextColor(Color.WHITE);
			} else {
				listBottomBtn.get(i).setSelected(false);
				listBottomBtnText.get(i).setTextColor(getResources().getColor(R.color.color_btn_text_unselected));
			}

		}
		// showPreview disables both grids, so any tab switch re-enables them; every case below
		// also hides the preview panel.
		gridview_online_bookrack.setEnabled(true);
		gridview_offline_bookrack.setEnabled(true);
		// Index 0 has no case because the home button leaves the activity in onClick instead of
		// switching panels.
		switch (indexBtn) {
		case 1:
			rl_gridview_online.setVisibility(View.GONE);
			rl_preview.setVisibility(View.GONE);
			rl_about.setVisibility(View.GONE);
			if (clickSwitch) {
				// Refreshes the offline grid on a tab click so it reflects task changes made while
				// the grid was hidden.
				adapterGridViewOffline.notifyDataSetChanged();
				Log.e("", "switch download list ");
			}
			layoutGridviewOffline();
			rl_gridview_offline.setVisibility(View.VISIBLE);
			rl_gridview_offline.requestFocus();
			break;
		case 2:
			rl_preview.setVisibility(View.GONE);
			rl_gridview_offline.setVisibility(View.GONE);
			rl_about.setVisibility(View.GONE);
			layoutGridviewOnline();
			// Retries the online fetch whenever the tab is opened and the list is still empty, for
			// example after a failed or offline first attempt.
			if (arrayBookOnline.size() < 1)
				getBooksJson();
			if (clickSwitch) {
				adapterGridViewOnline.notifyDataSetChanged();
			}
			rl_gridview_online.setVisibility(View.VISIBLE);
			rl_gridview_online.requestFocus();
			break;
		case 3:
			layoutAbout();
			rl_gridview_online.setVisibility(View.GONE);
			rl_preview.setVisibility(View.GONE);
			rl_gridview_offline.setVisibility(View.GONE);
			rl_about.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	// Finds the service task with the previewed book's id and redraws the preview from it. If no
	// task matches, the preview is left unchanged.
	private void updatePreviewState() {
		try {
			for (Book book : downloadService.getTotalTasks()) {
				if (book.getBookId() == previewBook.getBookId()) {
					previewBook = book;
					// With 300 of 1200 bytes this gives 25: the progress image level is set to 25
					// and the label reads 25%, unless the task is paused.
					int value = (int) ((float) book.getCurrLength() / book.getTotalLength() * 100);
					if (value >= 100) {
						tv_preview_download_state.setText(R.string.already_download_finished);
						btn_preview_delete_book.setVisibility(View.VISIBLE);
						btn_preview_download_book.setVisibility(View.GONE);
						iv_preview_download_progress.setVisibility(View.GONE);
						iv_preview_download_progress.setImageLevel(0);
						btn_preview_download_pause_continue.setVisibility(View.GONE);
					} else {
						tv_preview_download_state.setText(
								getString(R.string.downloading_percent, (int) ((float) previewBook.getCurrLength()
										/ previewBook.getTotalLength() * 100)));
						btn_preview_delete_book.setVisibility(View.GONE);
						iv_preview_download_progress.setImageLevel(value);
						btn_preview_download_book.setVisibility(View.GONE);
						iv_preview_download_progress.setVisibility(View.VISIBLE);
						btn_preview_download_pause_continue.setVisibility(View.VISIBLE);
						// Selected means the task is currently downloading; onClick uses the same
						// flag after a pause or resume.
						btn_preview_download_pause_continue.setSelected(previewBook.getState() == 1);
						// A paused task keeps its progress bar, but the percentage label is
						// replaced by the paused text.
						if (previewBook.getState() == 2) {
							tv_preview_download_state.setText(R.string.pauseing);
						}
					}
					break;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否还有下载任务（状态不是未下载）
	 */
	private void checkNeedUpdateProgress() {
		// Polling stops only when every task is in state 0; a finished task in state 3 still
		// counts as a task and keeps the poll running.
		boolean hasTask = false;
		try {
			for (Book book : downloadService.getTotalTasks()) {
				if (book.getState() != 0) {
					hasTask = true;
					break;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (!hasTask && updateDowloadProgressing) {
			handler.removeCallbacks(runnableUpdateDownloadProgress);
			updateDowloadProgressing = false;
			Log.e("", "checkNeedUpdateProgress without download task remove handler");
		}

		// Runs on every completion callback, so an open preview reflects the final task state.
		if (rl_preview.getVisibility() == View.VISIBLE) {
			updatePreviewState();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back first closes an open preview and returns to the grid of the current tab. That
		// branch returns false without calling super, and any other key goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && rl_preview.getVisibility() == View.VISIBLE) {
			rl_preview.setVisibility(View.GONE);
			gridview_online_bookrack.setEnabled(true);
			gridview_offline_bookrack.setEnabled(true);
			if (indexBtn == 1) {
				rl_gridview_offline.setVisibility(View.VISIBLE);
				rl_gridview_offline.requestFocus();
			} else if (indexBtn == 2) {
				rl_gridview_online.setVisibility(View.VISIBLE);
				rl_gridview_online.requestFocus();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_home:
			// -1 is sent as the transfer code when the user leaves by the home button rather than
			// through onDataReceived or onKeyHandle.
			startHomeActivity(-1);
			break;
		case R.id.btn_my_bookrack:
			indexBtn = 1;
			updateBtnState(true);
			break;
		case R.id.btn_online_bookrack:
			indexBtn = 2;
			updateBtnState(true);
			break;
		case R.id.btn_about:
			indexBtn = 3;
			updateBtnState(true);
			break;
		// Closing the preview restores the current tab's grid and clears previewBook, so later
		// callbacks stop touching the preview views.
		case R.id.btn_close_preview:
			gridview_online_bookrack.setEnabled(true);
			gridview_offline_bookrack.setEnabled(true);
			rl_preview.setVisibility(View.GONE);
			if (indexBtn == 1) {
				rl_gridview_offline.setVisibility(View.VISIBLE);
				rl_gridview_offline.requestFocus();
			} else if (indexBtn == 2) {
				rl_gridview_online.setVisibility(View.VISIBLE);
				rl_gridview_online.requestFocus();
			}
			previewBook = null;
			break;
		case R.id.btn_preview_download_book:			
            Log.e("", "preview download");
			onDownloadButtonClick();
			break;
		case R.id.btn_preview_delete_book:
			deleteBook(previewBook);
			break;
		case R.id.btn_preview_download_pause_continue:
			Log.e("", "preview pause continue");
			if (previewBook != null) {
				// pauseOrContinue returns true when it paused the task, so the button is selected
				// only when the task has just been resumed.
				boolean wasDownloading = pauseOrContinue(previewBook);
				btn_preview_download_pause_continue.setSelected(!wasDownloading);// true表示继续
			}

			break;
		default:
			break;
		}
	}

	private void onDownloadButtonClick() {
		if (previewBook != null) {
			
			// Downloads are saved in a fixed cache folder under primary storage, named after the
			// sub-package at the book's download index, which is the first package not yet
			// complete.
			String downloadCacheDir = StorageUtils.getPrimaryStoragePath()+File.separator+"video_pen_cache";

			String savePath = downloadCacheDir + "/" +previewBook.getPackageList().get(previewBook.getDownloadIndex()).getName();			
			previewBook.setSavePath(savePath);
			File file = new File(previewBook.getSavePath());

			File externalFile =  new File(StorageUtils.getPrimaryStoragePath());
			
			Log.w(TAG, "book.getTotalLength()" + previewBook.getTotalLength() + " externalFile" +
					externalFile.getAbsolutePath() + " externalFile.getFreeSpace() " + externalFile.getFreeSpace()
					+ " download save ");
			//本机磁盘空间不足
			if (previewBook.getTotalLength() >= externalFile.getFreeSpace()) {
				showCustomDialog(DISK_INSUFFICIENT_DIALOG_ID);
				return;
			}

			// The service is started with the book, and the local state is set to 1 straight away,
			// so the preview shows the pause/continue button and 0% before the first poll tick
			// arrives.
			downloadBook(previewBook);
			previewBook.setState(1);
			btn_preview_download_book.setVisibility(View.GONE);
			btn_preview_download_pause_continue.setSelected(previewBook.getState() == 1);
			btn_preview_download_pause_continue.setVisibility(View.VISIBLE);
			btn_preview_download_pause_continue.requestFocus();
			iv_preview_download_progress.setVisibility(View.VISIBLE);
			btn_preview_delete_book.setVisibility(View.GONE);
			tv_preview_download_state.setText(
					getString(R.string.downloading_percent, (int) ((float) 0 / previewBook.getTotalLength() * 100)));
			// Starts polling if it is not already running, so progress replaces the 0% label
			// within a second.
			if (!updateDowloadProgressing) {
				handler.post(runnableUpdateDownloadProgress);
				updateDowloadProgressing = true;
			}
		}
	}

	private void downloadBook(Book book) {
		// Each start or resume goes through startService with the book as an extra; the service
		// decides what to do with a book it already has as a task.
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra(DownloadService.BUNDLE_DOWNLOAD_BOOK, book);
		startService(intent);
	}

	/**
	 * return true for already downloading,false is others
	 */
	private boolean pauseOrContinue(Book book) {
		// Looks for a service task with the same id in state 1. If none is found, or the remote
		// call fails, the book is treated as not downloading and is restarted.
		boolean isDownloading = false;
		try {
			for (Book tempBook : downloadService.getTotalTasks()) {
				if (tempBook.getBookId() == book.getBookId() && tempBook.getState() == 1) {
					isDownloading = true;
					break;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// Both branches act on previewBook; the only caller passes previewBook, so it is the same
		// book as the parameter.
		if (isDownloading) {
			// 已经在下载，立即暂停
			try {
				downloadService.pauseTask(previewBook);
				tv_preview_download_state.setText(getString(R.string.pauseing));
				Log.e(TAG, "pauseOrContinue:");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			// 可以下载，立即继续
			downloadBook(previewBook);
			if (!updateDowloadProgressing) {
				handler.post(runnableUpdateDownloadProgress);
				updateDowloadProgressing = true;
			}
		}
		return isDownloading;
	}

	private void deleteBook(final Book book) {
		// The service deletes the book only after the dialog reports successful validation. The UI
		// reset then arrives later through downloadServiceDeleteFile and WHAT_DELETE_BOOK.
		DialogDeleteBook dialog = new DialogDeleteBook.Builder(this).create();
		dialog.setCallback(new DialogDeleteBook.DialogDeleteFileCallback() {

			@Override
			public void dialogDeleteFileValidateSuccess() {
				Log.e(TAG, "validate success callback");
				try {
					downloadService.deleteDownloadItem(book);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}
		});
		dialog.show();
	}

	private void showPreview(Book book) {
		// Both grids are disabled so clicks cannot reach them while the preview covers them; every
		// path that closes the preview re-enables them.
		gridview_online_bookrack.setEnabled(false);
		gridview_offline_bookrack.setEnabled(false);

		previewBook = book;

		// Icon choice: 0 or 1 bytes gives the dark icon, a partial download gives the dark icon,
		// and currLength equal to or past totalLength (above 1) gives the light icon.
		Tools.getInstance().loadImage(iv_preview_icon,
				(book.getCurrLength() > 1 ? (book.getCurrLength() < book.getTotalLength() ? book.getUrlIconDark()
						: book.getUrlIconLight()) : book.getUrlIconDark()),
				R.drawable.default_book, null);

		tv_preview_name.setText(getString(R.string.preview_book_name, book.getPreviewName()));
		tv_preview_publish_company
				.setText(getString(R.string.preview_book_publish_compaay, book.getPreviewPublishCompany()));
		tv_preview_ibsn_code.setText(getString(R.string.preview_book_ibsn_code, book.getPreviewIbsnCode()));
		tv_preview_publish_time.setText(getString(R.string.preview_book_publish_time, book.getPreviewPublishTime()));
		tv_preview_size.setText(getString(R.string.preview_book_content_size, book.getPreviewSize()));
		tv_preview_introduce.setText(book.getPreviewIntroduce());

		btn_preview_download_book.setVisibility(View.GONE);
		btn_preview_download_pause_continue.setVisibility(View.GONE);
		iv_preview_download_progress.setVisibility(View.GONE);
		btn_preview_delete_book.setVisibility(View.GONE);
		Log.d(TAG, "show preview " + previewBook);

		// Progress level is the truncated percentage, for example 40 of 160 bytes gives 25.
		int value = (int) ((float) previewBook.getCurrLength() / previewBook.getTotalLength() * 100);
		iv_preview_download_progress.setImageLevel(value);

		// State codes used throughout: 0 not downloaded, 1 downloading, 2 paused, 3 finished. Each
		// state shows one action button and gives it focus.
		switch (previewBook.getState()) {
		case 0: // 未下载
			btn_preview_download_book.setVisibility(View.VISIBLE);
			btn_preview_download_book.requestFocus();
			tv_preview_download_state.setText(R.string.download);
			break;
		case 1: // 下载中
		case 2: // 暂停
			iv_preview_download_progress.setVisibility(View.VISIBLE);
			btn_preview_download_pause_continue.setVisibility(View.VISIBLE);
			btn_preview_download_pause_continue.requestFocus();

			btn_preview_download_pause_continue.setSelected(previewBook.getState() == 1);
			if (previewBook.getState() == 1) {
				tv_preview_download_state.setText(getString(R.string.downloading_percent,
						(int) ((float) previewBook.getCurrLength() / previewBook.getTotalLength() * 100)));
			} else {
				tv_preview_download_state.setText(R.string.pauseing);
			}
			break;
		case 3: // 已完成
			btn_preview_delete_book.setVisibility(View.VISIBLE);
			btn_preview_delete_book.requestFocus();
			tv_preview_download_state.setText(R.string.already_download_finished);
			break;
		default:
			break;
		}
		layoutPreview();
		rl_preview.setVisibility(View.VISIBLE);
		rl_gridview_online.setVisibility(View.GONE);
		rl_gridview_offline.setVisibility(View.GONE);
		// Polling also runs while a preview is open, so an active download updates its percentage
		// every second.
		if (!updateDowloadProgressing) {
			handler.post(runnableUpdateDownloadProgress);
			updateDowloadProgressing = true;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position indexes whichever grid is visible: arrayBookOnline for the online
		// tab, otherwise the service task list.
		Book book = null;
		if (rl_gridview_online.getVisibility() == View.VISIBLE) {
			book = arrayBookOnline.get(position);
		} else {
			try {
				book = downloadService.getTotalTasks().get(position);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		try {
			// If the service already has a task with this id, its lengths and state are copied
			// onto the clicked book before it is shown; otherwise the book is shown as it is.
			for (Book tempBook : downloadService.getTotalTasks()) {
				if (book.getBookId() == tempBook.getBookId()) {
					Log.e(TAG, "onItemClick show preview from download task " + tempBook);
					book.setCurrLength(tempBook.getCurrLength());
					book.setTotalLength(tempBook.getTotalLength());
					book.setState(tempBook.getState());
					showPreview(book);
					return;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.e(TAG, "onItemClick show preview from  book respository " + book);
		showPreview(book);
	}

	@Override
	protected void initDialog() {
		// Builds the three dialogs once and stores them by id; each negative button only dismisses
		// its dialog.
		super.initDialog();
		NoneBookDialog noneBookDialog = new NoneBookDialog.Builder(this)
				.setNegativeButton(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		mDialogSparseArray.put(NONE_BOOK_DIALOG_ID, noneBookDialog);
		
		DiskSpaceInsufficientDialog diskInsufficienetDialog = new DiskSpaceInsufficientDialog.Builder(this)
				.setNegativeButton(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		mDialogSparseArray.put(DISK_INSUFFICIENT_DIALOG_ID, diskInsufficienetDialog);

		PromptDialog networkUnavailableDialog = new PromptDialog.Builder(this)
				.setNegativeButton(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		// The prompt dialog is only used for the no-network case in getBooksJson, so its message
		// is fixed here.
		networkUnavailableDialog.setMessage(getString(R.string.view_online_book_none_network));
		mDialogSparseArray.put(PROMPT_DIALOG_ID, networkUnavailableDialog);
	}

	private void initView() {
		// Shows the installed package's versionName on the about panel; if the package lookup
		// fails, the text is left unchanged.
		TextView versionTextView = (TextView) findViewById(R.id.tv_version_desc);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionTextView.setText(getString(R.string.version_desc, info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void setBookDownloadIndex(Book book) {
		// Picks the sub-package containing the first byte not yet downloaded. With sizes 100, 200
		// and 300 and currLength 150, the running sums are 100 then 300, so the index is 1. A book
		// already fully downloaded keeps index 0.
		int index = 0;
		long currLength = 0;
		for (int i = 0; i < book.getPackageList().size(); i++) {
			currLength += Long.parseLong(book.getPackageList().get(i).getLength());
			if (book.getCurrLength() < currLength) {
				index = i;
				break;
			}
		}
		book.setDownloadIndex(index);
	}

	private void checkDownload(Book book) {

		SparseArray<String> bookMap = BookDataLoader.getInstance(this).getBookMap();
		List<Book.SubPackage> bookList = book.getPackageList();
		int nMatch = 0;
		long currLength = 0;

		for (int i = 0; i < bookList.size(); i++) {
			String minCode = bookList.get(i).getMinCode();
			// The package's min code is looked up as an integer key in BookDataLoader's map of
			// local paths. A null code or a missing key becomes an empty path, and that package is
			// not counted.
			String filePath = minCode == null ? "" : bookMap.get(Integer.parseInt(minCode), "");
			if (!TextUtils.isEmpty(filePath)) {
				File file = new File(filePath);
				Log.e(TAG,
						"file len = " + file.length() + ",book len = " + Long.parseLong(bookList.get(i).getLength()));
				if (file.exists()) {
					if (Long.parseLong(bookList.get(i).getLength()) == file.length()) {
						// savePath ends up as the last matching package's path. currLength is
						// summed but not used; the book is given its totalLength instead.
						book.setSavePath(filePath);
						currLength += file.length();
						nMatch++;
					}
				}
			}
		}
		if (nMatch == bookList.size()) {
			Log.e(TAG, "check downloaded!");
			try {
				book.setCurrLength(book.getTotalLength());
				// 已完成
				book.setState(3);
				downloadService.addLocalFile(book);
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}

	}

	/**
	 * 解析服务器返回的json数据 BookBeen { bookId，urlBookIcon,name,List<url>}
	 */
	private void getBooksJson() {
		// The list is cleared before the network check, so with no network the online grid is left
		// empty and the prompt dialog is shown.
		arrayBookOnline.clear();

		if (!NetUtils.isNetworkAvailable(ParentModeActivity.this)) {
			showCustomDialog(PROMPT_DIALOG_ID);
		} else {
			dismissCustomDialog(PROMPT_DIALOG_ID);
			// The HTTP request and JSON parsing run on a worker thread; results reach the UI only
			// through the WHAT_UPDATE_GRIDVIEW message.
			new Thread() {
				@SuppressWarnings("unused")
				public void run() {
					HttpURLConnection conn = null;
					InputStream ins = null;
					InputStreamReader insRead = null;
					// built here and handed to the main thread, where the adapters read the list
					List<Book> books = new ArrayList<Book>();
					try {
						URL url = new URL("https://api.bookstore.example/book.index?platform=android");
						Log.e(TAG, "get Books Json  before token");
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						// Sends the logged-in user's token as a bearer credential, with a
						// five-second connect timeout.
						conn.setRequestProperty("Authorization", "Bearer " + currUser.getToken());
						conn.setConnectTimeout(5000);
						// Start the query
						conn.connect();
						ins = conn.getInputStream();
						insRead = new InputStreamReader(ins);
						// Reads the whole response body in 1024-char chunks before parsing it as
						// one JSON object.
						char[] ca = new char[1024];
						StringBuffer sb = new StringBuffer();
						while (true) {
							int len = insRead.read(ca);
							if (len == -1) {
								break;
							} else {
								sb.append(ca, 0, len);
							}
						}

						JSONObject json = new JSONObject(sb.toString());
						JSONArray jsons = json.getJSONArray("book_list");

						for (int i = 0; i < jsons.length(); i++) {
							JSONObject obj = jsons.getJSONObject(i);
							Book book = new Book();
							book.setBookId(Long.parseLong(obj.getString("id")));
							book.setPreviewName(obj.getString("name"));
							book.setPreviewPublishCompany(obj.getString("publisher_mer"));
							book.setPreviewIbsnCode(obj.getString("ibsn"));
							book.setPreviewPublishTime(obj.getString("publisher_time"));
							book.setPreviewIntroduce(obj.getString("introduce"));

							book.setUrlIconLight(obj.getString("icon_light"));
							book.setUrlIconDark(obj.getString("icon_dark"));

							List<Book.SubPackage> packageList = new ArrayList<Book.SubPackage>();
							long totalLength = 0;
							// Each video entry is one sub-package. The book's size is the sum of
							// the size fields, and the file name is the text after the last slash,
							// so "dir/part1.bin" gives "part1.bin".
							JSONArray urlArray = obj.getJSONArray("video");
							for (int k = 0; k < urlArray.length(); k++) {
								Book.SubPackage subPackage = new Book.SubPackage();
								JSONObject video = (JSONObject) urlArray.get(k);

								String length = video.getString("size");
								subPackage.setLength(length);
								totalLength += Long.parseLong(length);

								String urlBook = video.getString("url");
								subPackage.setUrl(urlBook);
								String name = urlBook.substring(urlBook.lastIndexOf("/") + 1);
								subPackage.setName(name);
								Log.e(TAG, "getBooksJson:url = " + urlBook + " name=" + name);
								if (video.has("min")) {
									String code = video.getString("min");
									subPackage.setMinCode(code);										
									Log.e("","getBooksJson:min = "+ code);

								}
								packageList.add(subPackage);
							}
							book.setPackageList(packageList);

							// Takes current length and state from the service's task with the same
							// id, so the download index and status reflect progress already made.
							for (Book bookLocal : downloadService.getTotalTasks()) {
								if(bookLocal.getBookId() == book.getBookId()){
									book.setCurrLength(bookLocal.getCurrLength());
									book.setState(bookLocal.getState());
									Log.e("", bookLocal.getPreviewName() + " get book json setcurrent " + bookLocal.getCurrLength() + " total " +bookLocal.getTotalLength());
									break;
								}
							}
							setBookDownloadIndex(book);
							book.setTotalLength(totalLength);

							// Sizes above 1 GiB are shown in GB, otherwise in MB. 1610612736 bytes
							// gives "1.50GB", 524288000 gives "500.00MB", and exactly 1 GiB gives
							// "1024.00MB".
							boolean isOverOneGb = totalLength / 1024f / 1024f / 1024f > 1;
							DecimalFormat df = new DecimalFormat(".00");// 构造方法的字符格式这里如果小数不足2位,会以0补足.
							book.setPreviewSize(
									isOverOneGb ? (df.format((float) totalLength / 1024f / 1024f / 1024f) + "GB")
											: (df.format((float) totalLength / 1024f / 1024f) + "MB"));

							// Only the first entry for a repeated id is kept.
							boolean isListed = false;
							for (Book bk : books) {
								if (book.getBookId() == bk.getBookId()) {
									isListed = true;
									break;
								}
							}
							if (!isListed) {
								books.add(book);
								// 不是下载中或暂停
								if(book.getState()!= 1 && book.getState() != 2){
									checkDownload(book);
								}
							}
						}
						
						// Second pass over the service tasks copies current and total lengths onto
						// the listed books, so the service's total replaces the one summed from
						// the JSON for books that have tasks.
						if( downloadService!=null &&downloadService.getTotalTasks()!=null ){
							arrayTasks = downloadService.getTotalTasks() ;							
							for(Book bookTask : arrayTasks){
								for (Book bookOnline:books) {
									if(bookOnline.getBookId() == bookTask.getBookId()){
										bookOnline.setCurrLength(bookTask.getCurrLength());
										bookOnline.setTotalLength(bookTask.getTotalLength());
									}
								}
							}
						}
						// The new list is handed to the handler, which replaces arrayBookOnline on
						// the main thread.
						Message msg = handler.obtainMessage();
						msg.what = WHAT_UPDATE_GRIDVIEW;
						msg.obj = books;
						handler.sendMessage(msg);

					} catch (IOException e) {
						Log.e(TAG, "getBooksJson:" + e.toString());
						Tools.showToast(ParentModeActivity.this, getString(R.string.disconnect_network_hint));
					} catch (JSONException e) {
						Log.e(TAG, "getBooksJson:" + e.toString());
					} catch (RemoteException e) {
						Log.e(TAG, "getBooksJson:" + e.toString());
					} finally {
						// Closes the reader and then the stream, ignoring any error from closing.
						try {
							if (insRead != null)
								insRead.close();
							if (ins != null)
								ins.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
			}.start();
		}

	}

	// Called by the binder stub; only posts a message, so the work runs on the main thread.
	public void downloadServiceDowloadFinish(Book book) {
		Message msg = handler.obtainMessage();
		msg.what = WHAT_UPDATE_DOWNLOAD_COMPLETE;
		msg.obj = book;
		handler.sendMessage(msg);
	}

	// Called by the binder stub when a download fails; the handler shows the toast and the paused
	// state.
	public void downloadServiceDowloadError(Book book) {
		Message msg = handler.obtainMessage();
		msg.what = WHAT_UPDATE_DOWNLOAD_ERROR;
		msg.obj = book;
		handler.sendMessage(msg);
	}

	// Called by the binder stub after the service deletes a book's files; the handler resets the
	// preview and the online entry.
	public void downloadServiceDeleteFile(Book book) {
		Message msg = handler.obtainMessage();
		msg.what = WHAT_DELETE_BOOK;
		msg.obj = book;
		handler.sendMessage(msg);
	}

	// Opens HomeActivity with the given transfer code and finishes this activity, so Back does not
	// return to parent mode.
	private void startHomeActivity(int code) {
		Intent intentHome = new Intent(ParentModeActivity.this, HomeActivity.class);
		intentHome.putExtra("transfer_code", code);
		startActivity(intentHome);
		finish();
	}

	@Override
	public void onDataReceived(int code) {
		// Whatever code the base class reports, this screen hands it to HomeActivity and closes.
		super.onDataReceived(code);
		startHomeActivity(code);

	}

	@Override
	public void onKeyHandle(int code) {
		// Key codes passed to this hook also leave parent mode through HomeActivity.
		super.onKeyHandle(code);
		startHomeActivity(code);
	}

	@Override
	public void imageLoadComplete() {
		// Redraws both grids once an image finishes loading, so the cells pick up their icons.
		adapterGridViewOnline.notifyDataSetChanged();
		adapterGridViewOffline.notifyDataSetChanged();
	}

	// 书架gridviewAdapter
	public class AdapterGridView extends BaseAdapter {
		private LayoutInflater layoutInflater;

		// true: 在线书城, false: 我的下载
		private boolean isOnline = false;

		public AdapterGridView(boolean isOnline) {
			this.isOnline = isOnline;
			layoutInflater = LayoutInflater.from(ParentModeActivity.this);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BookHolder book_holder;
			if (convertView == null) {
				book_holder = new BookHolder();
				convertView = layoutInflater.inflate(R.layout.item_book_gridview, null);
				// Cells take the column size computed by the layout listener, so every book cover
				// keeps the 3:4 shape.
				AbsListView.LayoutParams layout = new AbsListView.LayoutParams(gridViewColumnWidth, gridViewColumnHeight);
				convertView.setLayoutParams(layout);
				book_holder.iv_book_icon = (ImageView) convertView.findViewById(R.id.iv_book_icon);
				book_holder.btn_download_status = (Button) convertView.findViewById(R.id.btn_download_status);
				convertView.setTag(book_holder);
			} else {
				book_holder = (BookHolder) convertView.getTag();
			}
			Book book = null;
			if (isOnline) {
				book = arrayBookOnline.get(position);
			} else {
				try {
					book = downloadService.getTotalTasks().get(position);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			// Picks the same dark or light icon as showPreview and loads it with Glide into the
			// reused cell.
			Glide.with(ParentModeActivity.this)
					.load((book.getCurrLength() > 1 ? (book.getCurrLength() < book.getTotalLength() ? book.getUrlIconDark()
							: book.getUrlIconLight()) : book.getUrlIconDark()))
					.into(book_holder.iv_book_icon);

			String titleBtn = null;

			// The finished label takes priority, then downloading, then paused. A book in state 0
			// that is not complete gets no label, and its status button is hidden.
			if (book.getCurrLength() >= book.getTotalLength()) {
				titleBtn = ParentModeActivity.this.getString(R.string.already_download_finished);
			} else if (book.getState() == 1) {
				titleBtn = ParentModeActivity.this.getString(R.string.downloading);
			} else if (book.getState() == 2) {
				titleBtn = ParentModeActivity.this.getString(R.string.pauseing);
			}

			book_holder.btn_download_status.setVisibility(titleBtn == null ? View.GONE : View.VISIBLE);
			if (titleBtn != null) {
				book_holder.btn_download_status.setText(titleBtn);
			}

			return convertView;
		}

		@Override
		public int getCount() {
			// Returns 0 if the remote call fails, so the offline grid shows nothing rather than
			// stale rows.
			int i = 0;
			try {
				i = isOnline ? arrayBookOnline.size() : downloadService.getTotalTasks().size();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return i;
		}

		@Override
		public Object getItem(int position) {
			Book book = null;
			try {
				book =  isOnline ? arrayBookOnline.get(position) : downloadService.getTotalTasks().get(position);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return book;
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}

		/**
		 * Caches the cell's two child views in its tag, so reused cells skip findViewById.
		 */
		private class BookHolder {
			ImageView iv_book_icon;
			Button btn_download_status;
		}
	}

}
