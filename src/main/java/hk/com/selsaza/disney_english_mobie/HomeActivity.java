/*
 * Plays the video mapped to a code read from a pen, and manages the pen's Bluetooth connection.
 * Codes arrive as Bluetooth data, key events or a "transfer_code" intent extra, and every source
 * posts MSG_HANDLE_CODE to mHandler. handleCode then tries control codes (volume, play/pause),
 * then a local media item for the current language, then an online URL, and shows a not-found
 * dialog if none of these applies. BookDataLoader supplies the code maps, and codes are ignored
 * until it reports the data loaded. Each playback is reported as a reading record through
 * UploadReadingRecordTask, which is created in onResume and written out and dropped in onStop.
 */
package hk.com.selsaza.disney_english_mobie;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.selsaza.disney_english_mobie.loader.BookDataLoader;
import hk.com.selsaza.disney_english_mobie.model.CodeInfoMapModel;
import hk.com.selsaza.disney_english_mobie.model.ReadingRecordModel;
import hk.com.selsaza.disney_english_mobie.parcel.UpgradeRequest;
import hk.com.selsaza.disney_english_mobie.service.UpgradeService;
import hk.com.selsaza.disney_english_mobie.task.UploadReadingRecordTask;
import hk.com.selsaza.disney_english_mobie.util.NetUtils;
import hk.com.selsaza.disney_english_mobie.view.MyVideoView;
import hk.com.selsaza.disney_english_mobie.view.NewVersionDialog;
import hk.com.selsaza.disney_english_mobie.view.PromptDialog;
import hk.com.selsaza.disney_english_mobie.view.ResourceNotFoundDialog;
import hk.com.selsaza.disney_english_tv.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

@SuppressLint("NewApi")
public class HomeActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = HomeActivity.class.getSimpleName();

	/**
	 * Message ids for mHandler; MSG_HANDLE_CODE carries the pen code in arg1.
	 */
	private static final int MSG_HANDLE_CODE = 0x01;
	private static final int MSG_LOAD_DATA_COMPLETE = 0x02;
	/**
	 * After a connection succeeds, the device popup closes after this many milliseconds.
	 */
	private static final long HIDE_DEVICE_SCAN_WINDOW_INTERVAL = 3000;
	/**
	 * After a disconnect, the Bluetooth button resumes blinking after this many milliseconds.
	 */
	private static final long UPDATE_PRGRESS_INTERVAL = 500;

	/**
	 * Ids under which initDialog registers dialogs in mDialogSparseArray and under which
	 * showCustomDialog looks them up.
	 */
	protected static final int NEW_VERSION_DIALOG_ID = 12;
	protected static final int RESOURCE_NOT_FOUND_DIALOG_ID = 11;
	protected static final int MOBILE_NETWORK_WARN_DIALOG_ID = 13;
	protected static final int PROMPT_DIALOG_ID = 14;

	/**
	 * Pixel gap between the bottom of the device popup and the top of the Bluetooth button it
	 * opens above.
	 */
	private static final int MARGIN = 10;

	/**
	 * dispatchCode acts on these codes as player controls instead of looking them up as book
	 * content.
	 */
	private static final int PEN_CODE_VOLUME_DOWN = 299501;
	private static final int PEN_CODE_VOLUME_UP = 299502;
	private static final int PEN_CODE_PLAY_PAUSE = 299503;

	/**
	 * The two faces of the Bluetooth button; mUpdateBlueToothBtnRunnable flips between them every
	 * UPDATE_INTERVAL ms, so the button blinks while no pen is connected.
	 */
	private static final int STATE_UNACTIVED = 0x01;
	private static final int STATE_ACTIVED = 0x02;
	private static final long UPDATE_INTERVAL = 500;

	/**
	 * mCurrentCode is the last code that started playback and is the code reported in its reading
	 * record; mCurrentLanguageNo picks the media item inside a code's SparseArray and stays 1 in
	 * this class.
	 */
	private int mCurrentCode = 1;
	private int mCurrentLanguageNo = 1;
	private boolean mIsResumePlay = false;
	/**
	 * Set when a code starts playback and cleared once its record is reported. This yields one
	 * record per playback, either as completed in onCompletion or as interrupted when the next
	 * code arrives.
	 */
	private boolean mPostDataEnable = false;

	private PopupWindow mScanDevicePopupWindow;
	private Button mLoadingBtn;
	private ImageButton mBlueToothBtn;
	private ImageButton mParentModeBtn;
	private ImageButton mCloseBtn;
	private ImageButton mHelpBtn;
	private MyVideoView mVideoView;
	private GestureDetector mGestureDetector;
	private LinearLayout mLoadingLayout;
	private RelativeLayout mPlayerContainer;
	/**
	 * Layout params and padding of the player container in normal mode, captured in initView and
	 * restored by switchScreenMode(false).
	 */
	private RelativeLayout.LayoutParams mNormalLayoutParams;
	private RelativeLayout.LayoutParams mFullScreenLayoutParams;
	private int mContainerPaddingLeft = 0;
	private int mContainerPaddingTop = 0;
	private int mContainerPaddingRight = 0;
	private int mContainerPaddingBottom = 0;
	private boolean mIsFullScreenMode = false;
	private BluetoothDevice currConnDevice;
	/**
	 * BluetoothProfile state of currConnDevice; it stays -1 until the service or a GATT callback
	 * reports a state, and getConnState shows an empty label for it.
	 */
	private int currConnState = -1;
	private BookDataLoader mDataLoader;
	/**
	 * Ensures the launch intent's code is played only on the first load completion and not again
	 * on later reloads.
	 */
	private boolean mIsPlayed = false;
	private int mCurrentBluetoothBtnState = STATE_UNACTIVED;

	private DeviceAdapter mDeviceAdapter;
	private UploadReadingRecordTask mTask;

	@Override
	protected void onBuletoothServiceConnected() {
		super.onBuletoothServiceConnected();
		currConnDevice = bluetoothServie.getCurrentDevice();
		currConnState = bluetoothServie.getCurrentState();
		mDeviceAdapter = new DeviceAdapter(bluetoothServie.getDeviceList());
		if (bluetoothServie.getCurrentState() != BluetoothProfile.STATE_CONNECTED) {
			mHandler.post(mUpdateBlueToothBtnRunnable);
			mCurrentBluetoothBtnState = STATE_UNACTIVED;
		} else {
			mHandler.removeCallbacks(mUpdateBlueToothBtnRunnable);
			mCurrentBluetoothBtnState = STATE_ACTIVED;
		}
		stateChanged(mCurrentBluetoothBtnState);
	}

	/**
	 * Runs on the main thread, so codes from Bluetooth callbacks are handled on the UI thread.
	 * Before a code is handled, the device popup and all dialogs are closed.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HANDLE_CODE:
				hidePopupWindow();
				dismissAllCustomDialog();
				handleCode(msg.arg1);
				break;
			// Shows the load-complete label, then hides the loading button 2 seconds later.
			case MSG_LOAD_DATA_COMPLETE:
				mLoadingBtn.setText(R.string.load_complete);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mLoadingBtn.setVisibility(View.GONE);
					}
				}, 2000);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initView();
		// -1 means the activity was started without a code.
		final int code = getIntent().getIntExtra(
				"transfer_code", -1);
		// The loader is shared through getInstance. onComplete posts the load-complete message
		// and, on the first completion only, the launch code. mIsPlayed is set even when there is
		// no code, so a later reload never replays one.
		mDataLoader = BookDataLoader.getInstance(this)
				.setOnLoadListener(new BookDataLoader.OnLoadListener() {
					@Override
					public void onComplete() {
						Log.v(TAG, "Load data complete!");
						mHandler.sendEmptyMessage(MSG_LOAD_DATA_COMPLETE);
						if (code != -1 && !mIsPlayed) {
							mHandler.sendMessage(mHandler.obtainMessage(
									MSG_HANDLE_CODE, code, 0));
						}
						mIsPlayed = true;
					}
				}).update(true, true);
		// Asks UpgradeService to check for a new version; mNewVersionReceiver shows the result
		// when it arrives as an ACTION_NEW_VERSION broadcast.
		Intent checkIntent = new Intent(this, UpgradeService.class);
		checkIntent.setAction("hk.com.selsaza.videopen.ACTION_UPGRADE_CHECK_VERSION");
		UpgradeRequest request = new UpgradeRequest();
		request.setUrl("http://api.penbooks.example/system.upgrade?platform=tv");
		checkIntent.putExtra("request_params", request);
		startService(checkIntent);
		// This receiver lives from onCreate to onDestroy, so reload requests are honored while the
		// activity is stopped, unlike the receivers in registerReceivers, which exist only between
		// onResume and onStop.
		IntentFilter filter = new IntentFilter();
		filter.addAction("hk.com.selsaza.videopen.ACTION_LOAD_BOOK_START");
		registerReceiver(mLoadDataReceiver, filter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		final int code = intent.getIntExtra("transfer_code",
				-1);
		if (code != -1) {
			mHandler.sendMessage(mHandler
					.obtainMessage(MSG_HANDLE_CODE, code, 0));
		}
		setIntent(intent);
		super.onNewIntent(intent);
	}

	private void initView() {
		mBlueToothBtn = (ImageButton) findViewById(R.id.bt_btn);
		mBlueToothBtn.setOnClickListener(this);
		mLoadingBtn = (Button) findViewById(R.id.loading_btn);

		mParentModeBtn = (ImageButton) findViewById(R.id.parent_mode_btn);
		mParentModeBtn.setOnClickListener(this);
		// Prevent it from getting focus
		mParentModeBtn.clearFocus();
		mCloseBtn = (ImageButton) findViewById(R.id.close_btn);
		mCloseBtn.setOnClickListener(this);
		mHelpBtn = (ImageButton) findViewById(R.id.help_btn);
		mHelpBtn.setOnClickListener(this);
		mLoadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
		mPlayerContainer = (RelativeLayout) findViewById(R.id.playerContainer);
		mNormalLayoutParams = (RelativeLayout.LayoutParams) mPlayerContainer
				.getLayoutParams();
		// The full-screen params keep the normal width and height and only drop the margins;
		// together with the zero padding in switchScreenMode, this is what enlarges the player.
		mFullScreenLayoutParams = new RelativeLayout.LayoutParams(
				mNormalLayoutParams.width, mNormalLayoutParams.height);
		mFullScreenLayoutParams.setMargins(0, 0, 0, 0);
		mContainerPaddingLeft = mPlayerContainer.getPaddingLeft();
		mContainerPaddingTop = mPlayerContainer.getPaddingTop();
		mContainerPaddingRight = mPlayerContainer.getPaddingRight();
		mContainerPaddingBottom = mPlayerContainer.getPaddingBottom();
		mVideoView = (MyVideoView) findViewById(R.id.videoView);
		mVideoView
				.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(IMediaPlayer mp) {
						Log.v(TAG, "Play onPrepared!");
						mLoadingLayout.setVisibility(View.GONE);
						mPlayerContainer.setVisibility(View.VISIBLE);
						mHelpBtn.setVisibility(View.INVISIBLE);
						mVideoView.start();
					}
				});
		mVideoView
				.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(IMediaPlayer mp) {
						Log.v(TAG, "Play complete!");
						mVideoView.stopPlayback();
						if (mPostDataEnable) {
							uploadUserInfo(mCurrentCode, true);
							mPostDataEnable = false;
						}

					}
				});
		mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				Log.e(TAG, "Play error = " + what + ",extra=" + extra);
				mLoadingLayout.setVisibility(View.GONE);
				switchScreenMode(false);
				mHelpBtn.setVisibility(View.VISIBLE);
				mPlayerContainer.setVisibility(View.INVISIBLE);
				showCustomDialog(RESOURCE_NOT_FOUND_DIALOG_ID);
				return true;
			}
		});
		mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {
				if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
					mLoadingLayout.setVisibility(View.VISIBLE);
				} else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
					mLoadingLayout.setVisibility(View.GONE);
				}
				return false;
			}
		});

		// Double-taps reach this detector through onTouchEvent and toggle full screen via
		// GestureListener.
		mGestureDetector = new GestureDetector(this, new GestureListener());
	}

	/**
	 * Refreshes the list and starts a scan, but only once the Bluetooth service is bound, which is
	 * also when mDeviceAdapter is created.
	 */
	protected void scanDevice() {
		if (bluetoothServie != null) {
			Log.v(TAG, "scanDevice");
			mDeviceAdapter.notifyDataSetChanged();
			bluetoothServie.startScanBluetoothDevices();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (bluetoothServie != null) {
			if (bluetoothServie.isScaning()) {
				bluetoothServie.stopScanBluetoothDevices();
			}
			BluetoothDevice dev = bluetoothServie.getDeviceList().get(position);
			if (dev != null) {
				bluetoothServie.connBluetoothDevice(dev);
				Log.e(TAG, "click " + dev.getName());
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		registerReceivers();
		// Display the loading button until the complete parsed file
		if (!mDataLoader.isLoaded()) {
			mLoadingBtn.setVisibility(View.VISIBLE);
		} else {
			int code = getIntent().getIntExtra(
					"transfer_code", -1);
			if (code == -1) {
				mHandler.sendEmptyMessage(MSG_LOAD_DATA_COMPLETE);
			}
		}
		// Create the reading record upload task
		mTask = new UploadReadingRecordTask(this);
		super.onResume();
	}

	@Override
	protected void onStop() {
		if (mVideoView.isPlaying()) {
			mVideoView.stopPlayback();
		}
		mHelpBtn.setVisibility(View.VISIBLE);
		mPlayerContainer.setVisibility(View.INVISIBLE);
		mVideoView.setVisibility(View.INVISIBLE);
		// Write the cached records and release the upload task
		if (mTask != null) {
			mTask.writeRecord();
			mTask = null;
		}
		unregisterReceivers();
		super.onStop();
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("hk.com.selsaza.videopen.ACTION_NEW_VERSION");
		registerReceiver(mNewVersionReceiver, filter);

		IntentFilter connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mConnectivityReceiver, connectivityFilter);

		IntentFilter storageFilter = new IntentFilter();
		storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		storageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		storageFilter.addDataScheme("file");
		registerReceiver(mStorageStateReceiver, storageFilter);
	}

	private void unregisterReceivers() {
		if (mNewVersionReceiver != null) {
			unregisterReceiver(mNewVersionReceiver);
		}

		if (mConnectivityReceiver != null) {
			unregisterReceiver(mConnectivityReceiver);
		}

		if (mStorageStateReceiver != null) {
			unregisterReceiver(mStorageStateReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mUpdateBlueToothBtnRunnable);
		if (mLoadDataReceiver != null) {
			unregisterReceiver(mLoadDataReceiver);
		}
	}

	private void adjustVolume(boolean raise) {
		// Moves the music stream one step up or down and shows the system volume UI.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int dir = raise ? AudioManager.ADJUST_RAISE
				: AudioManager.ADJUST_LOWER;
		am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir,
				AudioManager.FLAG_SHOW_UI);
	}

	/**
	 * 
	 * @param code
	 * @return true if the code is handled,otherwise false;
	 */
	private boolean dispatchCode(int code) {
		boolean isHandled = false;
		switch (code) {
		case PEN_CODE_VOLUME_DOWN:
			adjustVolume(false);
			isHandled = true;
			break;
		case PEN_CODE_VOLUME_UP:
			adjustVolume(true);
			isHandled = true;
			break;
		case PEN_CODE_PLAY_PAUSE:
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
			} else {
				mVideoView.start();
			}
			isHandled = true;
			break;
		default:
			break;
		}
		return isHandled;
	}

	/**
	 * Codes are dropped until the loader is loaded. The lookup order is: control code, then the
	 * local media item for mCurrentLanguageNo, then the online URL map. For example, if code 1001
	 * has no local item but the URL map has key "1001", the online video plays; if neither has it,
	 * the not-found dialog appears.
	 */
	private void handleCode(int code) {
		Log.v(TAG, "The code is " + code);
		if (mDataLoader.isLoaded() && code != -1) {
			if (dispatchCode(code)) {
				return;
			}
			// Reports the previous playback as not completed before replacing it.
			if (mPostDataEnable) {
				uploadUserInfo(mCurrentCode, false);
				mPostDataEnable = false;
			}
			SparseArray<CodeInfoMapModel.MediaItem> data = mDataLoader
					.getCodeInfoMapModel().getCodeMap().get(code);
			boolean isExsit = false;
			dismissAllCustomDialog();
			// Any current playback is stopped before a new source is chosen, even if the code
			// later proves to have no content.
			mVideoView.stopPlayback();
			if (data != null) {
				CodeInfoMapModel.MediaItem mediaItem = data
						.get(mCurrentLanguageNo);
				if (mediaItem != null) {
					if (!playMedia(mediaItem)) {
						Log.w(TAG, "Not found media!");
					} else {
						isExsit = true;
					}
				} else {
					Log.w(TAG, "Language code " + mCurrentLanguageNo
							+ " has not media data!");
				}
			} else {
				Log.w(TAG, "None content for code " + code);
			}

			// Play online video
			if (!isExsit) {
				if (!playNetworkMedia(code)) {
					switchScreenMode(false);
					mHelpBtn.setVisibility(View.VISIBLE);
					mPlayerContainer.setVisibility(View.INVISIBLE);
					showCustomDialog(RESOURCE_NOT_FOUND_DIALOG_ID);
				} else {
					isExsit = true;
				}
			}
			// Only a code that found a source becomes mCurrentCode and is marked for a reading
			// record.
			if (isExsit) {
				mCurrentCode = code;
				mPostDataEnable = true;
			}
		}
	}

	/**
	 * Looks the code up as a decimal string key in the loader's URL map. It returns true whenever
	 * a URL exists, even when only the no-network prompt was shown, so handleCode then treats that
	 * code as played.
	 */
	private boolean playNetworkMedia(int code) {
		boolean isExsit = false;
		HashMap<String, String> urlMap = mDataLoader.getVideoUrlMap();
		if (urlMap == null) {
			Log.e(TAG, "Online video url is null!");
		} else {
			String url = urlMap.get(String.valueOf(code));
			if (url != null) {
				if (!NetUtils.isNetworkAvailable(this)) {
					showCustomDialog(PROMPT_DIALOG_ID);
				} else {
					mLoadingLayout.setVisibility(View.VISIBLE);
					switchScreenMode(true);
					mVideoView.setVisibility(View.VISIBLE);
					mVideoView.setVideoURI(Uri.parse(url), 0, 0);
				}
				isExsit = true;
			}
		}
		return isExsit;
	}

	/**
	 * Plays the first resource of type video in resList, passing the item's path together with
	 * that resource's offset and len to the view. It returns false if the list has no video
	 * resource, so handleCode falls back to the network.
	 */
	private boolean playMedia(CodeInfoMapModel.MediaItem mediaItem) {
		boolean isExsit = false;
		for (int i = 0; i < mediaItem.resList.size(); i++) {
			CodeInfoMapModel.ResourceItem resItem = mediaItem.resList.get(i);
			// Play the first video resource
			if (resItem.type == CodeInfoMapModel.FILE_TYPE_VIDEO) {
				mLoadingLayout.setVisibility(View.GONE);
				switchScreenMode(true);
				mVideoView.setVisibility(View.VISIBLE);
				mVideoView.setVideoURI(Uri.parse(mediaItem.path), resItem.offset,
						resItem.len);
				isExsit = true;
				break;
			}
		}
		return isExsit;
	}

	@Override
	public void onBackPressed() {
		if (mPlayerContainer.getVisibility() == View.VISIBLE
				&& mVideoView.getVisibility() == View.VISIBLE
				&& mIsFullScreenMode) {
			mHelpBtn.setVisibility(View.VISIBLE);
			mPlayerContainer.setVisibility(View.INVISIBLE);
			mVideoView.setVisibility(View.INVISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Normal mode restores the saved padding and params; full-screen mode zeroes the padding and
	 * uses the margin-free params. mIsFullScreenMode records the result for the double-tap toggle
	 * and onBackPressed.
	 */
	public void switchScreenMode(boolean isFullScreenMode) {
		if (isFullScreenMode == false) {
			mPlayerContainer.setPadding(mContainerPaddingLeft,
					mContainerPaddingTop, mContainerPaddingRight,
					mContainerPaddingBottom);
			mPlayerContainer.setLayoutParams(mNormalLayoutParams);
			mIsFullScreenMode = isFullScreenMode;
		} else {
			mPlayerContainer.setPadding(0, 0, 0, 0);
			mPlayerContainer.setLayoutParams(mFullScreenLayoutParams);
			mIsFullScreenMode = true;
		}
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			switchScreenMode(!mIsFullScreenMode);
			return true;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_btn:
			showPopupWindow(view);
			if (!bluetoothServie.isScaning()) {
				scanDevice();
			}
			break;
		case R.id.parent_mode_btn:
			startActivity(new Intent(this, ParentModeActivity.class));
			break;
		case R.id.close_btn:
			if (mVideoView.isPlaying()) {
				mVideoView.stopPlayback();
			}
			mHelpBtn.setVisibility(View.VISIBLE);
			mPlayerContainer.setVisibility(View.INVISIBLE);
			mVideoView.setVisibility(View.INVISIBLE);
			break;
		case R.id.help_btn:
			startActivity(new Intent(this, GuideActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onLeScan(final BluetoothDevice device, int rssi,
			byte[] scanRecord) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDeviceAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Shows the service's device list by reference, not as a copy, so it reflects devices the
	 * service adds.
	 */
	private class DeviceAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

		public DeviceAdapter(List<BluetoothDevice> devices) {
			this.devices = devices;
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.item_ble_list, null);
				holder.ble_name = (TextView) convertView
						.findViewById(R.id.ble_name);
				holder.ble_uuid = (TextView) convertView
						.findViewById(R.id.ble_uuid);
				holder.ble_bond_state = (TextView) convertView
						.findViewById(R.id.ble_bond_state);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			BluetoothDevice dev = devices.get(position);
			holder.ble_name.setText(dev.getName());
			holder.ble_uuid.setText(dev.getAddress());
			// Devices are matched by address. Only the connected device shows its live state;
			// every other row shows unconnected.
			if (currConnDevice != null
					&& dev.getAddress().equals(currConnDevice.getAddress())) {
				holder.ble_bond_state.setText(getConnState(currConnState));
			} else {
				holder.ble_bond_state.setText(R.string.state_unconnected);
			}
			return convertView;
		}

		/**
		 * Maps BluetoothProfile states to labels; any other value, such as the initial -1, gives
		 * an empty string.
		 */
		private String getConnState(int state) {
			return state == BluetoothProfile.STATE_CONNECTING ? getString(R.string.state_connecting)
					: state == BluetoothProfile.STATE_CONNECTED ? getString(R.string.state_connected)
							: state == BluetoothProfile.STATE_DISCONNECTING ? getString(R.string.state_disconnecting)
									: state == BluetoothProfile.STATE_DISCONNECTED ? getString(R.string.state_disconnected)
											: "";
		}

		private class Holder {
			TextView ble_name;
			TextView ble_uuid;
			TextView ble_bond_state;
		}
	}

	@Override
	public void onConnectionStateChange(final BluetoothGatt gatt, int status,
			final int newState) {
		Log.v(TAG, "onConnectionStateChange:" + newState);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				currConnDevice = gatt.getDevice();
				currConnState = newState;

				if (newState == BluetoothProfile.STATE_CONNECTED) {
					mHandler.removeCallbacks(mUpdateBlueToothBtnRunnable);
					mCurrentBluetoothBtnState = STATE_ACTIVED;
					mHandler.postDelayed(mHideDeviceScanWindowRunnable,
							HIDE_DEVICE_SCAN_WINDOW_INTERVAL);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					mCurrentBluetoothBtnState = STATE_UNACTIVED;
					mHandler.postDelayed(mUpdateBlueToothBtnRunnable,
							UPDATE_PRGRESS_INTERVAL);
					mHandler.removeCallbacks(mHideDeviceScanWindowRunnable);
				}

				stateChanged(mCurrentBluetoothBtnState);
				mDeviceAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDataReceived(int code) {
		super.onDataReceived(code);
		mHandler.sendMessage(mHandler.obtainMessage(MSG_HANDLE_CODE, code, 0));

	}

	@Override
	public void onKeyHandle(int code) {
		super.onKeyHandle(code);
		Log.v(TAG, "onKeyHandle:" + code);
		mHandler.sendMessage(mHandler.obtainMessage(MSG_HANDLE_CODE, code, 0));
	}

	/**
	 * Removing its own callbacks first keeps at most one copy queued. It then flips the face and
	 * reposts itself every 500 ms, so blinking continues until the connected branch or onDestroy
	 * removes it.
	 */
	private Runnable mUpdateBlueToothBtnRunnable = new Runnable() {

		@Override
		public void run() {
			mHandler.removeCallbacks(mUpdateBlueToothBtnRunnable);
			switch (mCurrentBluetoothBtnState) {
			case STATE_UNACTIVED:
				mCurrentBluetoothBtnState = STATE_ACTIVED;
				break;
			case STATE_ACTIVED:
				mCurrentBluetoothBtnState = STATE_UNACTIVED;
				break;
			default:
				break;
			}
			stateChanged(mCurrentBluetoothBtnState);
			mHandler.postDelayed(mUpdateBlueToothBtnRunnable, UPDATE_INTERVAL);
		}
	};

	/**
	 * Applies the button face for a state; unknown values leave the face unchanged.
	 */
	protected void stateChanged(int newState) {
		switch (newState) {
		case STATE_UNACTIVED:
			mBlueToothBtn.setBackgroundResource(R.drawable.ic_bt_btn_unactive);
			break;
		case STATE_ACTIVED:
			mBlueToothBtn.setBackgroundResource(R.drawable.ic_bt_btn_active);
			break;
		default:
			break;
		}
	}

	@Override
	protected void initDialog() {
		super.initDialog();
		NewVersionDialog newVersionDialog = new NewVersionDialog.Builder(this)
				.setPositiveButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(HomeActivity.this,
								DownloadApkActivity.class));
						dialog.dismiss();
					}
				})
				.setNegativeButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		mDialogSparseArray.put(NEW_VERSION_DIALOG_ID, newVersionDialog);
		ResourceNotFoundDialog resourceNotFoundDialog = new ResourceNotFoundDialog.Builder(
				this).setNegativeButton(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		mDialogSparseArray.put(RESOURCE_NOT_FOUND_DIALOG_ID,
				resourceNotFoundDialog);
		PromptDialog networkUnavailableDialog = new PromptDialog.Builder(this)
				.setNegativeButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		networkUnavailableDialog.setMessage(getString(R.string.network_not_connect));
		mDialogSparseArray.put(PROMPT_DIALOG_ID, networkUnavailableDialog);
	}

	/**
	 * Cancels a pending auto-close and builds a new popup each time, two thirds of the screen
	 * height tall, placed above the anchor at y = anchor top - height - 10. For example, on a 1080
	 * px tall screen the height is 720, so an anchor at y 900 puts the popup at y 170.
	 */
	private void showPopupWindow(View anchor) {
		mHandler.removeCallbacks(mHideDeviceScanWindowRunnable);
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.popup_scan_device, null);
		Button button = (Button) contentView.findViewById(R.id.search_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!bluetoothServie.isScaning()) {
					scanDevice();
				}
			}
		});
		ListView deviceListView = (ListView) contentView
				.findViewById(R.id.listview);
		deviceListView.setAdapter(mDeviceAdapter);
		deviceListView.setOnItemClickListener(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels * 2 / 3;
		mScanDevicePopupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT, height, true);
		mScanDevicePopupWindow.setTouchable(true);
		// A background drawable together with outside-touchable lets a tap outside the popup
		// dismiss it.
		mScanDevicePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mScanDevicePopupWindow.setFocusable(true);
		mScanDevicePopupWindow.setOutsideTouchable(true);
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		mScanDevicePopupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY,
				location[0], location[1] - height - MARGIN);
	}

	private void hidePopupWindow() {
		if (mScanDevicePopupWindow != null && mScanDevicePopupWindow.isShowing()) {
			mScanDevicePopupWindow.dismiss();
		}
	}

	private Runnable mHideDeviceScanWindowRunnable = new Runnable() {
		@Override
		public void run() {
			mHandler.removeCallbacks(mHideDeviceScanWindowRunnable);
			hidePopupWindow();
		}
	};

	/**
	 * When connectivity returns and the user has a token, calls mTask.upload with no new record.
	 * Nothing happens while mTask is null, that is between onStop and onResume.
	 */
	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (NetUtils.isNetworkConnected(context)) {
					Log.v(TAG, "CONNECTIVITY_ACTION:Network connected!");
					// Upload the cached data when the network is available.
					if (mTask != null && !TextUtils.isEmpty(currUser.getToken())) {
						String url = "https://api.penbooks.example/course.send"
								+ "?access-token="
								+ currUser.getToken();
						mTask.upload(url, null);
					}
				} else {
					Log.w(TAG, "CONNECTIVITY_ACTION:Network not connected!");
				}
			}
		}
	};

	/**
	 * Fills the prebuilt new-version dialog with the broadcast's description and version name,
	 * then shows it.
	 */
	private BroadcastReceiver mNewVersionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("hk.com.selsaza.videopen.ACTION_NEW_VERSION")) {
				String desc = intent.getStringExtra("upgrade_desc");
				String versionName = intent.getStringExtra("version_name");
				NewVersionDialog newVersionDialog = (NewVersionDialog) mDialogSparseArray
						.get(NEW_VERSION_DIALOG_ID);
				if (newVersionDialog != null) {
					newVersionDialog.getBuilder().setUpdateContent(desc);
					newVersionDialog
							.getBuilder()
							.setVersionInfo(
									getString(
											R.string.version,
											versionName));
					showCustomDialog(NEW_VERSION_DIALOG_ID);
				}
			}
		}
	};

	private BroadcastReceiver mLoadDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A load-start broadcast makes the shared loader update again, with a second argument
			// different from the one onCreate passes.
			if (intent.getAction().equals("hk.com.selsaza.videopen.ACTION_LOAD_BOOK_START")) {
				BookDataLoader.getInstance(context).update(true, false);
			}
		}
	};

	/**
	 * On mount, reloads only if the mounted volume has a "smartpen" directory at its root. On
	 * eject or removal, reloads if any loaded book path contains the volume path; for example,
	 * removing /storage/usb1 reloads when a book path is /storage/usb1/smartpen/a.
	 */
	private BroadcastReceiver mStorageStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v(TAG, "Receive action:" + action);
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				String path = intent.getData().getPath();
				if (new File(path + File.separator + "smartpen")
						.exists()) {
					mDataLoader.update(true, false);
				}
			} else if (action.equals(Intent.ACTION_MEDIA_EJECT)
					|| action.equals(Intent.ACTION_MEDIA_REMOVED)) {
				String path = intent.getData().getPath();
				SparseArray<String> minCodePathMap = mDataLoader.getBookMap();
				for (int i = 0; i < minCodePathMap.size(); i++) {
					if (minCodePathMap.valueAt(i).contains(path)) {
						mDataLoader.update(true, false);
						break;
					}
				}
			}
		}
	};

	/**
	 * Does nothing without a non-empty token. The record id is the current time in epoch
	 * milliseconds, and the same instant is formatted as the record's date-time. A connected
	 * device sends the record at once; an offline one adds it to the task's cache. Either way it
	 * is skipped while mTask is null.
	 */
	protected void uploadUserInfo(int code, boolean isPlayCompleted) {
		if (!TextUtils.isEmpty(currUser.getToken())) {
			String url = "https://api.penbooks.example/course.send"
					+ "?access-token="
					+ currUser.getToken();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long time = System.currentTimeMillis();
			String date = format.format(new Date(time));
			// Encapsulate the data as ReadingRecordModel class
			ReadingRecordModel model = new ReadingRecordModel();
			model.setId(time);
			model.setCode(code);
			model.setReadingComplete(isPlayCompleted ? 1 : 0);
			model.setDateTime(date);
			if (NetUtils.isNetworkConnected(this)) {
				Log.v(TAG, "Upload record:" + code);
				if (mTask != null) {
					mTask.upload(url, model);
				}
			} else {
				Log.v(TAG, "Add record to cache:" + code);
				if (mTask != null) {
					mTask.addRecordItem(model);
				}
			}
		}
	}

	private void stopVideo() {
		mVideoView.reset();
	}
}
