/*
 * Asks, once the activity is created, for the runtime permissions this Android version needs and
 * the app lacks, and shows an error dialog if the user refuses any of them.
 */
package hk.com.selsaza.disney_english_mobie;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import hk.com.selsaza.disney_english_tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建时申请尚未授予的运行时权限（蓝牙扫描连接或定位、存储），被拒绝时提示
 */
@SuppressLint("NewApi")
public class PermissionsActivity extends Activity {
	private static final int REQUEST_PERMISSIONS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Below API 23 permissions are granted at install, so nothing is asked.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		List<String> wanted = new ArrayList<String>();
		// Example: API 30 asks for location and storage, and API 33 asks only for Bluetooth scan
		// and connect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			wanted.add(Manifest.permission.BLUETOOTH_SCAN);
			wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
		} else {
			wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
			wanted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		List<String> missing = new ArrayList<String>();
		for (String permission : wanted) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		// When every permission is already held, no request is made and no result callback comes.
		if (!missing.isEmpty()) {
			requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The request code is not checked, and one refusal is enough for the dialog; an empty
		// result, as when the request is cancelled, shows none.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				new AlertDialog.Builder(this).setTitle(R.string.error_title).setMessage(R.string.error_permissions)
						.setPositiveButton(R.string.ok, null).show();
				return;
			}
		}
	}
}
