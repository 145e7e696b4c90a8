/*
 * Runs the first-run walkthrough: four full-screen images shown one at a time in a ViewFlipper,
 * with indicator dots beneath. Pages advance on a left fling, the end button or any key release.
 * Each advance loads the next image through a soft-reference bitmap cache and slides it in, and
 * the dots update once the slide-out ends. On the last page the end button reads start_use.
 * Advancing again closes the guide and, while the FirstRun preference is still true, clears it and
 * opens LoginActivity.
 */
package hk.com.selsaza.disney_english_mobie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import hk.com.selsaza.disney_english_mobie.util.SharePrefUtils;
import hk.com.selsaza.disney_english_tv.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class GuideActivity extends Activity implements View.OnClickListener {
	private static final int[] IMAGE_IDS = { R.drawable.bg_guide1, R.drawable.bg_guide2, R.drawable.bg_guide3, R.drawable.bg_guide4 };
	/**
	 * A fling must travel over 30 px horizontally, and with a minimum velocity of 0, any nonzero
	 * speed passes.
	 */
	private static final int FLING_MIN_DISTANCE = 30;
	private static final int FLING_MIN_VELOCITY = 0;

	private ViewFlipper mViewFlipper;
	private GestureDetector mGestureDetector;
	private Button mEndButton;
	private LinearLayout mBottomLayout;

	/**
	 * Decoded bitmaps keyed by resource id. Soft references let the system reclaim them under
	 * memory pressure, after which getBitmap decodes them again.
	 */
	private SparseArray<SoftReference<Bitmap>> mImageCache;

	private ImageView[] mIndicatorViews = null;
	private int mCurrentIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_guide);

		mViewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);
		mBottomLayout = (LinearLayout) this.findViewById(R.id.bottom_layout);
		mEndButton = (Button) this.findViewById(R.id.btn_end);
		mEndButton.setOnClickListener(this);
		mEndButton.requestFocus();

		mGestureDetector = new GestureDetector(this, new GestureListener());

		mImageCache = new SparseArray<SoftReference<Bitmap>>();

		initIndicators();
		addNextImage(0);

		super.onCreate(savedInstanceState);
	}

	private Bitmap getBitmap(int id) {
		SoftReference<Bitmap> bmpSoftRef = mImageCache.get(id);
		Bitmap bmp = null;
		if (bmpSoftRef != null) {
			bmp = bmpSoftRef.get();
			if (bmp != null) {
				return bmp;
			}
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4, halving bitmap memory but dropping alpha.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = this.getResources().openRawResource(id);
		bmp = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mImageCache.put(id, new SoftReference<Bitmap>(bmp));

		return bmp;
	}

	private void initIndicators() {
		int indicatorCount = IMAGE_IDS.length;
		mIndicatorViews = new ImageView[indicatorCount];
		for (int i = 0; i < indicatorCount; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.drawable.btn_indicator_selector);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(5, 0, 5, 0);
			imageView.setLayoutParams(lp);

			mBottomLayout.addView(imageView);

			mIndicatorViews[i] = imageView;
		}

		// The first dot starts selected; the length check guards an empty image list.
		if (mIndicatorViews.length > 0) {
			mIndicatorViews[mCurrentIndex].setSelected(true);
		}
	}

	private void updateIndicators() {
		int childCount = mIndicatorViews.length;
		for (int i = 0; i < childCount; i++) {
			// Exactly one dot, the one at mCurrentIndex, is selected, and the selector drawable
			// shows that state.
			mIndicatorViews[i].setSelected(i == mCurrentIndex);
		}
	}

	private void addNextImage(int index) {
		// Keeps at most the shown page plus the incoming one. For example, with pages 0 and 1
		// present, a request for index 2 removes page 0 and appends page 2.
		if (mViewFlipper.getChildCount() > 1) {
			mViewFlipper.removeViewAt(0);
		}

		// An index past the last image adds nothing.
		if (index < IMAGE_IDS.length) {
			ImageView imageView = new ImageView(this);
			imageView.setImageBitmap(getBitmap(IMAGE_IDS[index]));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(lp);
			mViewFlipper.addView(imageView);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A left fling from x 200 to x 150 moves 50, which is more than 30, so the next page
			// shows.
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				showNextPage();
			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				// a right fling is consumed without going back
			} else {
				// Returning false leaves short or mostly vertical movements unhandled.
				return false;
			}
			return true;
		}
	}

	private void showNextPage() {
		// With four images the guard allows moves up to index 3; on the last page nothing happens.
		if (mCurrentIndex < mIndicatorViews.length - 1) {
			mCurrentIndex++;

			Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
			outAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Dots change only after the old page has slid out, so they match what is
					// visible.
					updateIndicators();
				}
			});

			// The image is appended before showNext so that the flipper has a child to move to.
			addNextImage(mCurrentIndex);
			mViewFlipper.setInAnimation(this, R.anim.slide_left_in);
			mViewFlipper.setOutAnimation(outAnimation);
			mViewFlipper.showNext();

			if (mCurrentIndex == mIndicatorViews.length - 1) {
				mEndButton.setText(R.string.start_use);
			}
		}
	}

	private void onNext() {
		// LoginActivity opens only if FirstRun was still true; otherwise the last page just closes
		// the guide.
		if (mCurrentIndex == mIndicatorViews.length - 1) {
			finish();
			if (SharePrefUtils.getBoolean(this, "FirstRun", true)) {
				SharePrefUtils.putBoolean(this, "FirstRun", false);
				startActivity(new Intent(GuideActivity.this, LoginActivity.class));
			}
		} else {
			showNextPage();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_end:
			onNext();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every key release advances a page, and on the last page it closes the guide.
		onNext();
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Drops the image views so that the view tree no longer holds their bitmaps.
		mViewFlipper.removeAllViews();
		super.onDestroy();
	}
}
