/*
 * Reads the first 2, 4 or 8 bytes of an array as a big-endian number; for example, bytes 0x01,
 * 0x02 give the short 258.
 */
package hk.com.selsaza.disney_english_mobie.util;

/**
 * 字节数组转换，高位在前
 */
public class ByteUtils {

	private static long toLong(byte[] bytes, int count) {
		long value = 0;
		for (int i = 0; i < count; i++) {
			// Masking keeps a byte such as 0xff at 255 instead of -1.
			value = (value << 8) | (bytes[i] & 0xff);
		}
		return value;
	}

	public static int byteArrayToInt(byte[] bytes) {
		return (int) toLong(bytes, 4);
	}

	public static short byteArrayToShort(byte[] bytes) {
		return (short) toLong(bytes, 2);
	}

	public static long byteArrayToLong(byte[] bytes) {
		return toLong(bytes, 8);
	}
}
