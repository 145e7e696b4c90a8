/*
 * Serves as the shared base for pen-driven screens. It loads or creates the stored login account
 * and sends the user to the guide or login screen when needed; otherwise it binds
 * BluetoothService. Once the service connects, the activity registers itself as the callback, runs
 * the onBuletoothServiceConnected hook and starts scanning. Dialogs built by subclasses in
 * initDialog live in mDialogSparseArray, keyed by id, until onDestroy releases them. Key-down
 * events pass through the PenCodeHandler singleton before normal dispatch.
 */
package hk.com.selsaza.disney_english_mobie;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;

import hk.com.selsaza.disney_english_mobie.bean.User;
import hk.com.selsaza.disney_english_mobie.service.BluetoothService;
import hk.com.selsaza.disney_english_mobie.util.SharePrefUtils;
import hk.com.selsaza.disney_english_mobie.util.Tools;
import hk.com.selsaza.disney_english_tv.key.PenCodeHandler;

import java.io.File;

@SuppressLint("NewApi")
public class BaseActivity extends PermissionsActivity implements BluetoothService.BluetoothServiceCallback,
		PenCodeHandler.OnKeyHandleListener {
	private static final String TAG = BaseActivity.class.getSimpleName();

	protected static final int BASE_DIALOG_ID = 10;
	private static final int BASE_INTERNAL_DIALOG_ID = 0;

	/**
	 * Dialogs keyed by a caller-chosen id. initDialog runs from onCreate before any routing, so
	 * subclasses can fill this map there.
	 */
	protected SparseArray<Dialog> mDialogSparseArray = new SparseArray<Dialog>();

	protected User currUser;
	private File fileUserInfo;

	private BluetoothAdapter bleAdapter;
	private BluetoothManager bleMgr;

	protected BluetoothService bluetoothServie;
	private ServiceConnection serviceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			Log.v(TAG, "onServiceConnected");
			bluetoothServie = ((BluetoothService.BluetoothServiceBinder) service).getService();
			// Every instance registers under BaseActivity's class name, not its subclass's, so all
			// screens share one callback key.
			bluetoothServie.setBluetoothServiceCallback(BaseActivity.class
					.getName(), BaseActivity.this);

			onBuletoothServiceConnected();
			bluetoothServie.startScanBluetoothDevices();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bluetoothServie = null;
		}
	};

	/**
	 * Empty hook called after bluetoothServie is set and the callback is registered, just before
	 * scanning starts.
	 */
	protected void onBuletoothServiceConnected() {

	}

	private PenCodeHandler mPenCodeHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");

		initView();

		fileUserInfo = new File(Environment.getDataDirectory() + "/data/"
				+ getPackageName() + "/login_account.txt");
		// On first launch an empty User is written so that the read below finds a file.
		if (!fileUserInfo.exists()) {
			fileUserInfo.getParentFile().mkdirs();
			Tools.writeUser(new User(), fileUserInfo);
		}
		currUser = Tools.readUser(fileUserInfo);
		Log.e(TAG, "read cur user:" + currUser);
		
		// The first-run guide wins over login, and only a user with a non-blank token gets the
		// Bluetooth service. Both redirects finish without binding, so bluetoothServie stays null.
		if (SharePrefUtils.getBoolean(this, "FirstRun", true)) {
			Intent intent = new Intent(this, GuideActivity.class);
			startActivity(intent);
			finish();
		} else if (currUser == null || currUser.getToken() == null || "".equals(currUser.getToken().trim())) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			mPenCodeHandler = PenCodeHandler.getInstance();
			bindService(new Intent(this, BluetoothService.class), serviceConn, BIND_AUTO_CREATE);
		}
	}

	private void initView() {
		initDialog();
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {

	}

	@Override
	public void onDataReceived(int code) {

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Re-registers under the shared key when this screen returns to the front, since another
		// screen may have used the same key meanwhile.
		if (bluetoothServie != null) {
			bluetoothServie.setBluetoothServiceCallback(BaseActivity.class.getName(), this);
		}
		
		mPenCodeHandler.setOnKeyHandleListener(this);
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (bluetoothServie != null) {
			unbindService(serviceConn);
		}

		// Walks backwards because destoryCustomDialog removes entries; going forward would shift
		// later keys down and skip dialogs.
		for (int i = mDialogSparseArray.size() - 1; i >= 0; i--) {
			destoryCustomDialog(mDialogSparseArray.keyAt(i));
		}

		super.onDestroy();
	}

	protected void initDialog() {
	}

	/**
	 * An unknown id, a dialog already showing or a destroyed activity all leave this a no-op.
	 */
	protected void showCustomDialog(int id) {
		
		Dialog dialog = mDialogSparseArray.get(id);

		if (!isDestroyed() && dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
	}

	protected void dismissCustomDialog(int id) {
		Dialog dialog = mDialogSparseArray.get(id);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	protected void dismissAllCustomDialog() {
		for (int i = 0; i < mDialogSparseArray.size(); i++) {
			dismissCustomDialog(mDialogSparseArray.keyAt(i));
		}
	}

	/**
	 * Dismisses before removing so that no dialog stays on screen after it leaves the map.
	 */
	protected void destoryCustomDialog(int id) {
		dismissCustomDialog(id);
		mDialogSparseArray.remove(id);
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events go to PenCodeHandler, and when put returns true the event is
		// consumed. Key-up events always fall through to normal dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			boolean allowKey = mPenCodeHandler.put(event);
			if (allowKey) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onKeyHandle(int key) {
		
	}
}
