/*
 * Reads and writes boolean flags in one private preferences file.
 */
package hk.com.selsaza.disney_english_mobie.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePrefUtils {
	private static final String PREF_NAME = "tv_shared_preference";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// commit writes to disk before it returns, so the value is stored once the call ends;
		// commit's result is ignored.
		getPreferences(context).edit().putBoolean(key, value).commit();
	}
}
