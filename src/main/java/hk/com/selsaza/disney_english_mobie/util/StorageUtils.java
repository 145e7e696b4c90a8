/*
 * Finds the primary external storage path and, from API 30 on, adds the other mounted volumes.
 */
package hk.com.selsaza.disney_english_mobie.util;

import android.annotation.SuppressLint;
import android.app.ActivityThread;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class StorageUtils {

	/**
	 * 主存储路径
	 */
	public static String getPrimaryStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 主存储及其他已挂载的存储路径
	 */
	public static List<String> getExtStoragePathList() {
		List<String> paths = new ArrayList<String>();
		paths.add(getPrimaryStoragePath());
		// Gets the application through the hidden ActivityThread API; if there is none yet, the
		// list holds only the primary path.
		Context context = ActivityThread.currentApplication();
		StorageManager sm = context == null ? null : (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		if (sm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			for (StorageVolume volume : sm.getStorageVolumes()) {
				File dir = volume.getDirectory();
				// Skips unmounted volumes and paths already listed, so a volume whose directory
				// equals the primary path appears only once, at the front.
				if (dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState())
						&& !paths.contains(dir.getAbsolutePath())) {
					paths.add(dir.getAbsolutePath());
				}
			}
		}
		return paths;
	}
}
