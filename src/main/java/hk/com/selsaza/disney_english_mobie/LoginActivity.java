/*
 * Signs a user in on a screen that shows a server-issued QR code, with a typed authorize code as a
 * second route, and then opens HomeActivity with the stored user. onCreate loads or creates the
 * saved user file, builds a qrid from the Wi-Fi MAC address plus the current time, and calls
 * getQRCode. getQRCode fetches and downsamples the image on a worker thread and retries every 2
 * seconds until a bitmap is delivered. handlerOperation then shows the image and starts
 * runnableGetToken, which polls the scan endpoint with the same qrid every 2 seconds until an
 * access token arrives, saves it and switches screens. The typed-code route runs AuthorizeThread,
 * which posts the code, saves any token and reports the outcome to mHandler. onDestroy drops every
 * pending message and callback on both handlers.
 */
package hk.com.selsaza.disney_english_mobie;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.selsaza.disney_english_mobie.bean.User;
import hk.com.selsaza.disney_english_mobie.util.NetUtils;
import hk.com.selsaza.disney_english_mobie.util.Tools;
import hk.com.selsaza.disney_english_mobie.view.AuthorizeCodeDialog;
import hk.com.selsaza.disney_english_mobie.view.PromptDialog;
import hk.com.selsaza.disney_english_tv.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends PermissionsActivity implements View.OnClickListener {

	private static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Outcome codes carried in arg1 of MSG_ONLINE_AUTHORIZE; they are local values, separate from
	 * the Activity result codes of the same name.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_FAIL = 1;
	
	/**
	 * Handled only by mHandler, so sharing the value 1 with MESG_TOAST, which goes to
	 * handlerOperation, causes no clash.
	 */
	private static final int MSG_ONLINE_AUTHORIZE = 1;

	private static final int MESG_TOAST = 1;
	private static final int MESG_UPDATE_QR = 2;
	private static final int MESG_GET_TOKEN = 3;
	
	private User currUser;
	/**
	 * Sent by both the QR fetch and the scan poll, so it is set once in onCreate and must not
	 * change while polling runs.
	 */
	private String qrId;

	/**
	 * Volatile because AuthorizeThread writes it while the main thread reads it in onFinish; it
	 * keeps a second AuthorizeThread from starting.
	 */
	private volatile boolean mIsAuthorizing = false;
	private AuthorizeCodeDialog mAuthorizeCodeDialog;
	private PromptDialog mPromptDialog;

	private ImageView iv_qr;
	/**
	 * Target edge length in dp used for downsampling; onCreate overwrites it, e.g. a 600 px wide
	 * ImageView at density 2.0 gives 300.
	 */
	private static int QR_SIZE = 300;
	private WifiManager wifiMgr;

	private SharedPreferences shared;

	private File fileUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Keeps the display awake while the screen waits for a scan or polls for a token.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initAuthorizeCodeDialog();
		initPromptDialog();

		Button authorizeBtn = (Button) findViewById(R.id.btn_wechat_login);
		authorizeBtn.clearFocus();

		iv_qr = (ImageView) findViewById(R.id.iv_qr);
		float density = getResources().getDisplayMetrics().density;
		QR_SIZE = (int) (iv_qr.getLayoutParams().width / density);

		shared = getSharedPreferences("tv_shared_preference", Context.MODE_PRIVATE);
		
		// The file is created with an empty User when absent, so the readUser call below always
		// finds a file to read.
		fileUserInfo = new File(Environment.getDataDirectory() + "/data/" + getPackageName() + "/login_account.txt");
		
		if(!fileUserInfo.exists()) {
			fileUserInfo.getParentFile().mkdirs();
			Tools.writeUser(new User(), fileUserInfo);
		}
		currUser = Tools.readUser(fileUserInfo);
		
		this.wifiMgr = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = this.wifiMgr.getConnectionInfo();
		// getMacAddress can return null; appending the millisecond time makes each launch's qrid
		// distinct, and a null address leaves just the timestamp.
		qrId = info.getMacAddress();
		qrId = qrId == null ? "" : qrId;
		qrId += System.currentTimeMillis();
		getQRCode(qrId);
		
	}

	private void getQRCode(final String key) {
		// Ends the retry chain once the activity is gone, since retries re-enter this method from
		// mHandler.
		if (isDestroyed())
			return;
		// Without a network no request is made; the prompt is shown and the same key is retried 2
		// seconds later.
		if (!NetUtils.isNetworkAvailable(this)) {
			mPromptDialog.setMessage(getString(R.string.login_none_network));
			showPromptDialog();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					getQRCode(key);
				}
			}, 2000);
			return;
		}

		new Thread() {
			@Override
			public void run() {
				boolean result = false;

				try {
					Log.e("", "get qr url http://api.learning-portal.example/wechat.qrcode?qrid=" + key);
					HttpGet request = new HttpGet("http://api.learning-portal.example/wechat.qrcode?qrid=" + key);
					HttpClient client = new DefaultHttpClient();
					// Only the connect phase is bounded here, at 3 seconds.
					client.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 3000);
					HttpResponse response = client.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String str = EntityUtils.toString(response.getEntity());
						Log.w("", "getQRCode response rs " + str);
						JSONObject json = new JSONObject(str);
						String qrcode = json.getString("qrcode");
						// The qrcode field holds an image URL; a blank value is a failure, so
						// result stays false.
						if (qrcode == null || "".equals(qrcode.trim())) {
							Log.e("", "getQRCode null");
							// the finally block below schedules the retry
							return;
						}

						BitmapFactory.Options option = new BitmapFactory.Options();
						// First pass reads only the image size and yields no pixels, which is why
						// the stream is reopened for the real decode.
						option.inJustDecodeBounds = true;
						InputStream qrStream = new URL(qrcode).openStream();
						Bitmap bitmap = BitmapFactory.decodeStream(qrStream, null, option);
						qrStream.close();
						float widthReal = option.outWidth;
						float heightReal = option.outHeight;
						float max = widthReal > heightReal ? widthReal : heightReal;
						// Shrinks the image toward QR_SIZE: a 900 px side with QR_SIZE 300 gives
						// 3, and an image smaller than QR_SIZE gives 0, clamped to 1;
						// BitmapFactory rounds values that are not powers of two down.
						int sampleSize = (int) (max / QR_SIZE);
						if (sampleSize <= 0)
							sampleSize = 1;
						option.inSampleSize = sampleSize;
						option.inJustDecodeBounds = false;
						qrStream = new URL(qrcode).openStream();
						bitmap = BitmapFactory.decodeStream(qrStream, null, option);
						qrStream.close();
						if (bitmap != null) {
							// Setting result stops the finally block from scheduling a retry; the
							// image is shown first and token polling begins after it.
							result = true;
							Message msg = handlerOperation.obtainMessage();
							msg.obj = bitmap;
							msg.what = MESG_UPDATE_QR;
							handlerOperation.sendMessage(msg);

							msg = handlerOperation.obtainMessage();
							msg.what = MESG_GET_TOKEN;
							handlerOperation.sendMessage(msg);
						}
					} else {
						Log.e("", "getQRCode response.getStatusLine() failure");
					}
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = handlerOperation.obtainMessage();
					msg.obj = getString(R.string.disconnect_network_hint);
					msg.what = MESG_TOAST;
					handlerOperation.sendMessage(msg);
					Log.e("", "catch (IOException e) " + e.getMessage());
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs on every exit path, so any outcome without a delivered bitmap leads to
					// another attempt 2 seconds later.
					if (!result) {
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								getQRCode(key);
							}
						}, 2000);
					}
				}

			};
		}.start();
	}

	/**
	 * Created on the main thread as a field, so its messages run on the UI thread and may touch
	 * views.
	 */
	private Handler handlerOperation = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
		    case MESG_TOAST:
		    	Toast.makeText(LoginActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case MESG_UPDATE_QR:
				dismissPromptDialog();
				// Keeps the QR hidden while the code dialog is up, because showAllViews(false) hid
				// it for that dialog.
				if (!(mAuthorizeCodeDialog != null && mAuthorizeCodeDialog.isShowing())) {
					iv_qr.setVisibility(View.VISIBLE);
				}
				Bitmap bitmap = (Bitmap) msg.obj;
				bitmap = getRoundedCornerBitmap(bitmap);
				iv_qr.setImageBitmap(bitmap);
				break;
			case MESG_GET_TOKEN:
				// Each MESG_GET_TOKEN schedules exactly one poll 2 seconds later, which spaces out
				// requests.
				if (!isDestroyed())
					postDelayed(runnableGetToken, 2000);
				break;

			default:
				break;
			}

		};
	};
	/**
	 * One scan poll per run, on a new thread; every failing branch sends MESG_GET_TOKEN, so
	 * polling continues until a token is saved or the activity is destroyed.
	 */
	private Runnable runnableGetToken = new Runnable() {

		@Override
		public void run() {
			new Thread() {
				@Override
				public void run() {
					try {
						// When a token is already stored, no request is made and no further poll
						// is scheduled.
						if (currUser.getToken() == null || "".equals(currUser.getToken().trim())) {
							HttpGet request = new HttpGet("http://api.learning-portal.example/wechat.qrscan?qrid=" + qrId);
							HttpClient client = new DefaultHttpClient();
							HttpResponse response = client.execute(request);
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								String strJson = EntityUtils.toString(response.getEntity());
								Log.w("", "runnableGetToken response received");
								if (strJson != null && !"".equals(strJson)) {
									JSONObject json = new JSONObject(strJson);
									// getString throws JSONException when the key is missing,
									// which the catch below turns into another poll.
									String strToken = json.getString("access-token");
									
									if (strToken == null || "".equals(strToken.trim())) {
										// No token yet, poll again
										Message msg = handlerOperation.obtainMessage();
										msg.what = MESG_GET_TOKEN;
										handlerOperation.sendMessage(msg);
									}else {
										if (currUser == null)
											currUser = new User();

										currUser.setToken(strToken);
										// The token is written to the file before HomeActivity
										// starts, and the user travels as an extra keyed by the
										// file name.
										Tools.writeUser(currUser, fileUserInfo);
										Log.e("", "currUser " + currUser);
										Intent intent = new Intent(getApplicationContext(), HomeActivity.class);// 跳转
										intent.putExtra("login_account.txt", currUser);
										startActivity(intent);
										finish();
									}
								}else {
									Message msg = handlerOperation.obtainMessage();
									msg.what = MESG_GET_TOKEN;
									handlerOperation.sendMessage(msg);
								}
							}else {
								Message msg = handlerOperation.obtainMessage();
								msg.what = MESG_GET_TOKEN;
								handlerOperation.sendMessage(msg);
							}

						}
					} catch (IOException e) {
						e.printStackTrace();
						handlerOperation.sendEmptyMessage(MESG_GET_TOKEN);
					} catch (JSONException e) {
						e.printStackTrace();
						handlerOperation.sendEmptyMessage(MESG_GET_TOKEN);
					}
				}
			}.start();
		}
	};

	/**
	 * Paints an opaque rounded rectangle with 14 px corners, then draws the source with SRC_IN so
	 * only pixels inside that shape remain; on any exception the input bitmap is returned
	 * unchanged.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = null;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			final int color = 0xff000000;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
			final float roundPx = 14;
			paint.setAntiAlias(true);
			// Clears the new bitmap to transparent so the corners stay see-through.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
			// SRC_IN keeps source pixels only where the rounded rectangle already has alpha.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			canvas.drawBitmap(bitmap, src, rect, paint);
		} catch (Exception e) {
			output = bitmap;
		}

		return output;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/**在线授权**/
		case R.id.btn_wechat_login:
			// The views are hidden while the dialog shows; its dismiss listener brings them back.
			showAllViews(false);
			showAuthorizeCodeDialog();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing queued retries and polls stops new requests being started after destruction.
		mHandler.removeCallbacksAndMessages(null);
		handlerOperation.removeCallbacksAndMessages(null);
		destoryAuthorizeCodeDialog();
		destoryPromptDialog();
		Log.e("", "onDestroy");
	}

	private void initAuthorizeCodeDialog() {
		// The dialog receives mHandler along with the typing listener.
		mAuthorizeCodeDialog = new AuthorizeCodeDialog.Builder(this, mHandler).setOnTypingFinishListener(new AuthorizeCodeDialog.OnTypingFinishListener() {

			@Override
			public void onFinish(String codes) {
				Log.e(TAG, "Typed codes received,mIsAuthorizing=" + mIsAuthorizing);

				if (!NetUtils.isNetworkAvailable(LoginActivity.this)) {
					mPromptDialog.setMessage(getString(R.string.login_none_network));
					showPromptDialog();
				} else {
					dismissPromptDialog();

					// Only one authorize request runs at a time; AuthorizeThread clears the flag
					// in its finally block.
					if (!mIsAuthorizing) {
						mIsAuthorizing = true;
						new AuthorizeThread(codes).start();
					}
				}
			}

		}).setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				showAllViews(true);
			}
		}).create();
	}

	protected void showAuthorizeCodeDialog() {
		if (mAuthorizeCodeDialog != null && !mAuthorizeCodeDialog.isShowing()) {
			mAuthorizeCodeDialog.show();
		}
	}

	protected void dismissAuthorizeCodeDialog() {
		if (mAuthorizeCodeDialog != null && mAuthorizeCodeDialog.isShowing()) {
			mAuthorizeCodeDialog.dismiss();
		}
	}

	private void destoryAuthorizeCodeDialog() {
		dismissAuthorizeCodeDialog();
		mAuthorizeCodeDialog = null;
	}

	private void initPromptDialog() {
		mPromptDialog = new PromptDialog.Builder(this).setNegativeButton(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The negative button only closes the prompt; QR retries continue independently.
				dialog.dismiss();
			}
		}).create();
	}

	private void showPromptDialog() {
		if (mPromptDialog != null && !mPromptDialog.isShowing()) {
			mPromptDialog.show();
		}
	}

	private void dismissPromptDialog() {
		if (mPromptDialog != null && mPromptDialog.isShowing()) {
			mPromptDialog.dismiss();
		}
	}

	private void destoryPromptDialog() {
		dismissPromptDialog();
		mPromptDialog = null;
	}

	/**
	 * INVISIBLE keeps the layout space, so the screen does not reflow when the dialog appears or
	 * closes.
	 */
	private void showAllViews(boolean isShow) {
		ImageView qrCodeImageView = (ImageView) findViewById(R.id.iv_qr);
		TextView contentTextView = (TextView) findViewById(R.id.scanf_qrcode_textview);
		Button authorizeBtn = (Button) findViewById(R.id.btn_wechat_login);

		if (isShow) {
			qrCodeImageView.setVisibility(View.VISIBLE);
			contentTextView.setVisibility(View.VISIBLE);
			authorizeBtn.setVisibility(View.VISIBLE);
		} else {
			qrCodeImageView.setVisibility(View.INVISIBLE);
			contentTextView.setVisibility(View.INVISIBLE);
			authorizeBtn.setVisibility(View.INVISIBLE);
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_ONLINE_AUTHORIZE:
				int result = msg.arg1;
				// A success means AuthorizeThread already saved the token into currUser.
				if (result == RESULT_OK) {
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);// 跳转
					intent.putExtra("login_account.txt", currUser);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(LoginActivity.this, R.string.authorize_fail, Toast.LENGTH_SHORT).show();
				}
				break;
			}

		}

	};

	/**
	 * Posts a typed authorize code and stores the returned token; any outcome ends with exactly
	 * one MSG_ONLINE_AUTHORIZE message.
	 */
	class AuthorizeThread extends Thread {
		
		private String mCode = "";
		public AuthorizeThread(String code) {
			mCode = code;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			// Sent as a form-style body; setDoOutput(true) makes HttpURLConnection issue a POST.
			String params = "authorizeCode=" + mCode;
			mIsAuthorizing = true;
			boolean isSuccess = false;
			try {
				URL httpUrl = new URL("https://api.learning-portal.example/wechat.authorize");
				conn = (HttpURLConnection) httpUrl.openConnection();
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// Both connecting and reading are bounded at 20 seconds.
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);
				conn.getOutputStream().write(params.getBytes());
				conn.getOutputStream().flush();
				conn.getOutputStream().close();
				if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
					InputStream is = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					String strJson = response.toString();
					// An empty body returns early; the finally block reports it as a failure.
					if (TextUtils.isEmpty(strJson)) {
						return;
					}
					
					JSONObject json = new JSONObject(strJson);
					String strToken = json.getString("access-token");
					
					if (strToken == null || "".equals(strToken.trim())) {
						return;
					}
					
					// A fresh User is created when none was loaded, so setToken below has a
					// target.
					if (currUser == null) currUser = new User();

					currUser.setToken(strToken);
					Tools.writeUser(currUser, fileUserInfo);
					Log.e(TAG, "currUser " + currUser);
					
					// The only place isSuccess becomes true, after the token is written to the
					// file.
					isSuccess = true;
					return;
				} else {
					Log.e(TAG, "post authorize error:" + conn.getResponseCode());
					return;
				}
			} catch (MalformedURLException e) {
				Log.e(TAG, e.toString());
				return;
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				return;
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				return;
			} finally {
				// Runs on every return; the flag is cleared before the result is sent so a new
				// code can be tried at once.
				mIsAuthorizing = false;
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ONLINE_AUTHORIZE, isSuccess ? RESULT_OK : RESULT_FAIL, 0));
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

}
