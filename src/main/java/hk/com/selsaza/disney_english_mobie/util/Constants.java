/*
 * Derives the download folder and the upgrade APK path from primary storage, and creates the
 * folder once when the class loads.
 */
package hk.com.selsaza.disney_english_mobie.util;

import java.io.File;

public class Constants {
	/**
	 * 升级包下载目录
	 */
	public static final String DOWNLOAD_DIR = StorageUtils.getPrimaryStoragePath() + File.separator + "download";
	/**
	 * 升级包保存路径
	 */
	public static final String APK_SAVE_PATH = DOWNLOAD_DIR + File.separator + "upgrade.apk";

	static {
		new File(DOWNLOAD_DIR).mkdirs();
	}
}
