/*
 * Application subclass whose onCreate adds nothing beyond the framework's startup.
 */
package hk.com.selsaza.disney_english_mobie;

import android.app.Application;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
}
