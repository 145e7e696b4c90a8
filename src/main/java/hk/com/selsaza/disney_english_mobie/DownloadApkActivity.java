/*
 * Downloads and installs an app update through UpgradeService's AIDL interface. When the binding
 * connects, the activity registers mUpgradeCallback and calls download. download starts the
 * transfer to Constants.APK_SAVE_PATH and a progress poll that mHandler repeats every 50 ms.
 * Service callbacks are posted onto mHandler: an error shows the redownload button, and a finish
 * hands the file to the package installer and closes the screen. onDestroy stops polling, stops an
 * unfinished download and unbinds.
 */
package hk.com.selsaza.disney_english_mobie;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import hk.com.selsaza.disney_english_mobie.aidl.IUpgradeCallback;
import hk.com.selsaza.disney_english_mobie.aidl.IUpgradeService;
import hk.com.selsaza.disney_english_mobie.service.UpgradeService;
import hk.com.selsaza.disney_english_mobie.util.Constants;
import hk.com.selsaza.disney_english_tv.R;

import java.io.File;

public class DownloadApkActivity extends PermissionsActivity implements View.OnClickListener {

	private static final String TAG = DownloadApkActivity.class.getSimpleName();

	private Button mCancelButton;
	private ImageButton mCloseButton;
	private Button mRedownloadBtn;
	private ProgressBar mProgressBar;
	private TextView mTitleTextView;
	private TextView mPercentTextView;

	private static final long UPDATE_INTERVAL = 50;
	private static final int MSG_UPDATE_PROGRESS = 1;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_PROGRESS:
				// Clearing pending polls first keeps a single poll chain, even when a retry
				// through download sends its own message.
				mHandler.removeMessages(MSG_UPDATE_PROGRESS);

				if (mUpgradeService != null) {
					try {
						mProgressBar.setMax((int) mUpgradeService.getTotalSize());
						mProgressBar.setProgress((int) mUpgradeService.getDownloadedSize());

						// Dividing as doubles keeps the fraction: 1500 of 3000 gives 0.5 * 100 =
						// 50.
						int percent = (int) ((double) mUpgradeService.getDownloadedSize() / mUpgradeService.getTotalSize() * 100);
						mPercentTextView.setText(getString(R.string.percent, percent));
					} catch (RemoteException e) {
						Log.e(TAG, e.toString());
					}
				}

				// keep polling the download progress
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, UPDATE_INTERVAL);
				break;

			default:
				break;
			}
		}
	};

	private IUpgradeService mUpgradeService = null;

	private ServiceConnection mServiceConnect = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mUpgradeService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mUpgradeService = IUpgradeService.Stub.asInterface(service);
			if (mUpgradeService != null) {
				try {
					// The callback is registered before the transfer starts, so it is in place for
					// the first result.
					mUpgradeService.registerCallback(mUpgradeCallback);
					download();
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
	};

	private IUpgradeCallback mUpgradeCallback = new IUpgradeCallback.Stub() {

		@Override
		public void onError(int errorNo) throws RemoteException {
			Log.v(TAG, "Download fail:" + errorNo);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mTitleTextView.setText(R.string.download_fail);
					mRedownloadBtn.setVisibility(View.VISIBLE);
				}
			});
		}

		@Override
		public void onFinish(final String path) throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mTitleTextView.setText(R.string.download_success);
					installNewVersion(path);
					finish();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_apk);

		initView();

		Intent intent = new Intent(this, UpgradeService.class);
		bindService(intent, mServiceConnect, BIND_AUTO_CREATE);
	}

	private void initView() {
		mCancelButton = (Button) this.findViewById(R.id.cancel_btn);
		mCloseButton = (ImageButton) this.findViewById(R.id.close_btn);
		mRedownloadBtn = (Button) this.findViewById(R.id.redownload_btn);
		mProgressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
		mTitleTextView = (TextView) this.findViewById(R.id.title_textview);
		mPercentTextView = (TextView) this.findViewById(R.id.percent_textview);
		mCancelButton.setOnClickListener(this);
		mCloseButton.setOnClickListener(this);
		mRedownloadBtn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Polling stops first so that the handler no longer queries the service once it is
		// unbound.
		mHandler.removeMessages(MSG_UPDATE_PROGRESS);
		if (mUpgradeService != null) {
			try {
				// A transfer still running is stopped, so leaving this screen cancels the
				// download.
				if (!mUpgradeService.isStopDownload()) {
					mUpgradeService.stopDownload();
				}
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
			unbindService(mServiceConnect);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Also serves as the retry action: it resets the title, hides the redownload button, restarts
	 * the transfer and runs the first poll at once.
	 */
	private void download() {
		if (mUpgradeService != null) {
			try {
				mTitleTextView.setText(R.string.downloading_apk);
				mRedownloadBtn.setVisibility(View.GONE);
				mUpgradeService.download(Constants.APK_SAVE_PATH);
				mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Opens the APK through a file URI with the package-archive MIME type. A missing file does
	 * nothing, and when no app handles the intent the ActivityNotFoundException is only logged.
	 */
	private void installNewVersion(String path) {
		File file = new File(path);
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel and close both just finish; onDestroy then stops the download.
		case R.id.cancel_btn:
		case R.id.close_btn:
			finish();
			break;
		case R.id.redownload_btn:
			download();
		default:
			break;
		}
	}

}
