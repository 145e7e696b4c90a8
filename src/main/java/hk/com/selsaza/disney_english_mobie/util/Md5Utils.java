/*
 * Computes a file's MD5 digest by streaming it in 8 KB blocks, so a large file is never held in
 * memory whole.
 */
package hk.com.selsaza.disney_english_mobie.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

	/**
	 * 文件的MD5，十六进制小写
	 */
	public static String getMd5(String path) throws NoSuchAlgorithmException, IOException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream is = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
		} finally {
			is.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// Each byte becomes two hex digits, so the result is always 32 characters; for
			// example, byte -1 becomes ff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
