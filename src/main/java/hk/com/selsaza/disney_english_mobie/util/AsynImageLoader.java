/*
 * Shows a placeholder in an ImageView, then downloads the image on a new thread and sets it on the
 * main thread. Decoded bitmaps are kept in one static map keyed by URL, which every loader
 * instance shares. The view's tag holds the URL it currently wants, so a view reused for another
 * URL ignores late results.
 */
package hk.com.selsaza.disney_english_mobie.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载网络图片，按url缓存在内存中
 */
public class AsynImageLoader {
	private static final String TAG = AsynImageLoader.class.getSimpleName();

	private static final Map<String, Bitmap> sCache = new HashMap<String, Bitmap>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ImageLoadCallback mCallback;

	public void setImageLoadCallback(ImageLoadCallback callback) {
		mCallback = callback;
	}

	public void showImageAsyn(final ImageView imageView, final String url, int defaultRes) {
		imageView.setTag(url);
		imageView.setImageResource(defaultRes);
		if (url == null) {
			return;
		}
		// The callback is captured now, so a later change does not affect loads already started;
		// it fires whether or not the load succeeded.
		final ImageLoadCallback callback = mCallback;
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
						if (callback != null) {
							callback.imageLoadComplete();
						}
					}
				});
			}
		}.start();
	}

	private static Bitmap loadBitmap(String url) {
		synchronized (sCache) {
			Bitmap bitmap = sCache.get(url);
			if (bitmap != null) {
				return bitmap;
			}
		}
		try {
			InputStream is = new URL(url).openStream();
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				// A failed decode is not cached, so the next request for that URL downloads it
				// again.
				if (bitmap != null) {
					synchronized (sCache) {
						sCache.put(url, bitmap);
					}
				}
				return bitmap;
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "load image " + url + ":" + e);
			return null;
		}
	}

	public interface ImageLoadCallback {
		void imageLoadComplete();
	}
}
