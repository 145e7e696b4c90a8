/*
 * Checks a server for a newer build of the app and downloads the package in the background. An
 * intent carrying the check action starts CheckVersionThread, which POSTs to the request URL and
 * parses the JSON reply. It stores the package URL and MD5 in shared fields, then opens
 * CheckVersionActivity when the server versionCode is higher than the installed one. A bound
 * client uses the AIDL binder to register a callback, start DownloadThread with the stored URL,
 * poll progress and request a stop. A download therefore relies on an earlier check having filled
 * mApkUrl and mMd5.
 */
package hk.com.selsaza.disney_english_mobie.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import hk.com.selsaza.disney_english_mobie.CheckVersionActivity;
import hk.com.selsaza.disney_english_mobie.aidl.IUpgradeCallback;
import hk.com.selsaza.disney_english_mobie.aidl.IUpgradeService;
import hk.com.selsaza.disney_english_mobie.parcel.UpgradeRequest;
import hk.com.selsaza.disney_english_mobie.util.Constants;
import hk.com.selsaza.disney_english_mobie.util.Md5Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeService extends Service {
	private final static String TAG = "UpgradeService";
	/**
	 * Each read in the download loop fills at most 8 KiB.
	 */
	private final static int BUFF_SIZE = 1024 * 8;
	/**
	 * Used for both the connect and read timeouts, so each phase may wait 20 seconds.
	 */
	private final static int SOCKET_TIMEOUT = 20 * 1000;
	private CheckVersionThread mCheckVersionThread = null;
	private DownloadThread mDonwnloadThread = null;

	/**
	 * Written by DownloadThread and read by binder calls on other threads, hence volatile;
	 * resetDownload sets both sizes back to 0 whenever a download ends.
	 */
	private volatile long mDownloadedSize = 0;
	private volatile long mTotalSize = 0;
	/**
	 * Set by stopDownload and checked by the loop after each chunk; each new DownloadThread clears
	 * it when it starts.
	 */
	private volatile boolean mIsStop = false;
	private IUpgradeCallback mUpgradeCallback = null;
	/**
	 * Filled by CheckVersionThread from the server reply and read later by download and the
	 * checksum step.
	 */
	private String mApkUrl;
	private String mMd5;

	private IUpgradeService.Stub mBinder = new IUpgradeService.Stub() {

		@Override
		public void registerCallback(IUpgradeCallback cb) throws RemoteException {
			// Only one callback is held, so a later registration replaces the earlier one.
			mUpgradeCallback = cb;
		}

		@Override
		public boolean download(String outputFile) throws RemoteException {
			// A call made while a download thread is still alive starts nothing new, yet still
			// returns true.
			if (mDonwnloadThread == null || !mDonwnloadThread.isAlive()) {
				mDonwnloadThread = new DownloadThread(mApkUrl, outputFile);
				mDonwnloadThread.start();
			}
			return true;
		}

		@Override
		public long getDownloadedSize() throws RemoteException {
			return mDownloadedSize;
		}

		@Override
		public long getTotalSize() throws RemoteException {
			return mTotalSize;
		}

		@Override
		public void stopDownload() throws RemoteException {
			// Takes effect only after the chunk currently being read has been written.
			mIsStop = true;
		}

		@Override
		public boolean isStopDownload() throws RemoteException {
			return mIsStop;
		}

	};

	class CheckVersionThread extends Thread {
		private UpgradeRequest mUpgradeRequest;

		public CheckVersionThread(UpgradeRequest request) {
			mUpgradeRequest = request;
		}

		public void run() {
			HttpURLConnection conn = null;
			try {
				// The URL comes from the UpgradeRequest passed in the start intent's
				// "request_params" extra.
				conn = createHttpConnection(mUpgradeRequest.getUrl());
				conn.setRequestMethod("POST");
				int code = conn.getResponseCode();
				Log.v(TAG, "Check code = " + code);
				if (code == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String line = null;
					StringBuilder builder = new StringBuilder();
					// Lines are joined without separators, which still leaves valid JSON text.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					String strJson = builder.toString();
					if (!TextUtils.isEmpty(strJson)) {
						JSONObject json = new JSONObject(strJson);
						mApkUrl = json.getString("url");
						String desc = json.getString("remark");
						mMd5 = json.getString("md5");
						int serverVersion = json.getInt("versionCode");
						String versionName = json.getString("versionName");
						// With server 12 and local 11 the prompt opens; equal or lower versions
						// only log.
						int localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
						if (serverVersion > localVersion) {
							Intent intent = new Intent(UpgradeService.this, CheckVersionActivity.class);
							intent.putExtra("upgrade_desc", desc);
							intent.putExtra("version_name", versionName);
							// NEW_TASK is needed because the activity is started from a Service
							// context.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else {
							Log.d(TAG, "No need to update,server version:" + serverVersion + ",local version:" + localVersion);
						}
					}
				} else {
					Log.e(TAG, "status code = " + code + ",message=" + conn.getResponseMessage());
				}
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.toString());
			} catch (ClientProtocolException e) {
				Log.e(TAG, e.toString());
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, e.toString());
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			super.run();
		}
	}

	class DownloadThread extends Thread {
		private String mOutputFile = "";
		private String mUrl = "";

		public DownloadThread(String url, String outputFile) {
			mUrl = url;
			mOutputFile = outputFile;
		}

		public void run() {
			HttpURLConnection conn = null;
			FileOutputStream fout = null;
			// Data goes to outputFile plus ".tmp" and gets the final name only after the whole
			// body has been read.
			String tmpFilePath = mOutputFile + ".tmp";
			File orgFile = new File(mOutputFile);
			File tmpFile = new File(tmpFilePath);
			mIsStop = false;
			// error codes reported to the callback: 1 bad response, 3 checksum, 5 I/O or remote, 6 out of space
			int errorCode = 0;
			long startPosition = 0;
			try {
				conn = createHttpConnection(mUrl);
				conn.setRequestMethod("GET");
				InputStream is = null;
				// An earlier finished file is removed before the download starts.
				if (orgFile.exists()) {
					orgFile.delete();
				}
				// resume from an existing partial download
				if (tmpFile.exists()) {
					startPosition = tmpFile.length();
					// If the tmp file holds 300000 bytes, the header reads "bytes=300000-" and a
					// server that honours it replies 206 with the rest.
					conn.setRequestProperty("Range", "bytes=" + startPosition + "-");
				}
				int code = conn.getResponseCode();
				Log.e(TAG, "Start download:" + mUrl + ",response code:" + code);
				if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
					// a server that ignores the range sends the whole file: start it over
					if (code == HttpURLConnection.HTTP_OK) {
						startPosition = 0;
					}
					is = conn.getInputStream();
					// Appends only when resuming; otherwise any old tmp content is overwritten.
					fout = new FileOutputStream(tmpFilePath, startPosition > 0);
					resetDownload();
					byte[] buff = new byte[BUFF_SIZE];
					int len = 0;
					// Remaining length plus bytes already on disk, for example 700000 + 300000 =
					// 1000000, so progress starts at 300000 of 1000000.
					mTotalSize = conn.getContentLength() + startPosition;
					// Only the bytes still to come are checked against free space.
					if (!hasAvailableSpace(conn.getContentLength())) {
						errorCode = 6;
						return;
					} else {
						mDownloadedSize = startPosition;
						while ((len = is.read(buff)) != -1) {
							fout.write(buff, 0, len);
							mDownloadedSize += len;
							Log.v(TAG, "download len = " + mDownloadedSize + ",totoal = " + mTotalSize + ",mIsStop = " + mIsStop);
							if (mIsStop) {
								// A stop returns with errorCode 0. No onError is sent and the tmp
								// file is kept, so the next download resumes from it.
								return;
							}
						}
						// The MD5 is computed on the renamed file and compared with the server
						// value ignoring case.
						tmpFile.renameTo(new File(mOutputFile));
						String md5 = Md5Utils.getMd5(mOutputFile);
						if (!mMd5.equalsIgnoreCase(md5)) {
							errorCode = 3;
							Log.w(TAG, "Checksum fail:server = " + mMd5 + ",local = " + md5);
						} else if (mUpgradeCallback != null) {
							mUpgradeCallback.onFinish(mOutputFile);
						}
					}
				} else {
					errorCode = 1;
				}
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
				errorCode = 5;
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				errorCode = 5;
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, e.toString());
				errorCode = 3;
			} finally {
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
				// After any outcome, including a stop, the progress getters report 0 again.
				resetDownload();
				if (errorCode != 0) {
					// On error the partial data is deleted, so the next attempt starts from byte
					// 0.
					tmpFile.delete();
					if (mUpgradeCallback != null) {
						try {
							mUpgradeCallback.onError(errorCode);
						} catch (RemoteException e) {
							Log.e(TAG, e.toString());
						}
					}
				}
			}
			super.run();
		}
	}

	@Override
	public void onCreate() {
		// HTTP keep-alive is turned off only on releases older than Froyo.
		disableConnectionReuseIfNecessary();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getAction();
		if (action.equals("hk.com.selsaza.videopen.ACTION_UPGRADE_CHECK_VERSION")) {
			Log.v(TAG, "onStartCommand:check version");
			// A check that is still running is not restarted by a repeated start command.
			if (mCheckVersionThread == null || !mCheckVersionThread.isAlive()) {
				mCheckVersionThread = new CheckVersionThread((UpgradeRequest)intent.getParcelableExtra("request_params"));
				mCheckVersionThread.start();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Callers set the method and headers before getResponseCode opens the connection.
	 */
	private HttpURLConnection createHttpConnection(String urlStr) throws IOException {
		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setDoInput(true);
		conn.setConnectTimeout(SOCKET_TIMEOUT);
		conn.setReadTimeout(SOCKET_TIMEOUT);
		return conn;
	}

	@SuppressLint("NewApi")
	private boolean hasAvailableSpace(long size) {
		// Free space is measured on the filesystem that holds Constants.DOWNLOAD_DIR.
		StatFs stat = new StatFs(Constants.DOWNLOAD_DIR);
		long sdCardFreeMem = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			sdCardFreeMem = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} else {
			// The cast to long happens before the multiplication, so large block counts cannot
			// overflow int.
			sdCardFreeMem = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		}
		Log.v(TAG, "free size = " + sdCardFreeMem);
		// Strictly greater, so free space exactly equal to the size counts as too little.
		return sdCardFreeMem > size;
	}

	private void resetDownload() {
		mDownloadedSize = 0;
		mTotalSize = 0;
	}
}
