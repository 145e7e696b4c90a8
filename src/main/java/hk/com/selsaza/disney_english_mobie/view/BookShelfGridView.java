/*
 * Draws horizontal shelf strips from a wood bitmap behind the grid's children, then lets GridView
 * draw the children on top. When children are present, the strips follow the rows measured from
 * the first child. When there are none, the strips use the height set through
 * setDefaultColumnHeight, so an empty grid still shows three shelves.
 */
package hk.com.selsaza.disney_english_mobie.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.GridView;

import hk.com.selsaza.disney_english_tv.R;

public class BookShelfGridView extends GridView{

	private Bitmap mBackground;
	private int defaultColumnHeight;
	
	public void setDefaultColumnHeight(int defaultColumnHeight) {
		this.defaultColumnHeight = defaultColumnHeight;
	}

	public BookShelfGridView(Context context) {
		super(context);
		init();
	}

	public BookShelfGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public BookShelfGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bookrack_wood);
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void dispatchDraw(Canvas canvas) {
		
		int widthBg = mBackground.getWidth();
		int heightBg = mBackground.getHeight();
		float scaleWidth = (float) getWidth() / widthBg;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, 1);
		// The scaled copy replaces the field, so later draws start from a bitmap already matching
		// the width and scale by 1 unless the view width changes; the height is never scaled.
		mBackground = Bitmap.createBitmap(mBackground, 0, 0, widthBg, heightBg, matrix, true);
		
		int height;
		int count = getChildCount();
		if (count > 0) {
			height = getChildAt(0).getHeight();
			// Strips start at the bottom of the first visible child and repeat every row height
			// plus vertical spacing, each drawn 15 px higher. For example, child height 200, top
			// 10 and spacing 20 give strips at 195, 415 and 635 while below the view height.
			int start = height + getChildAt(0).getTop();
			int top = getHeight();
			int offset = 0;
			for (int i = start; i < top; i += height, offset++) {
				int j = i + getVerticalSpacing() * offset;
				canvas.drawBitmap(mBackground, 0, j - 15, null);
			}
		} else {
			// With defaultColumnHeight 100 and spacing 20, height is 368, and the loop draws at
			// 93, 213 and 333, then stops at i = 408.
			height = defaultColumnHeight * 3 + getVerticalSpacing() * 3 + 8;
			int start = defaultColumnHeight + 8;
			int offset = 0;
			for (int i = start; i < height; i += defaultColumnHeight, offset++) {
				int j = i + getVerticalSpacing() * offset;
				canvas.drawBitmap(mBackground, 0, j - 15, null);
			}
		}
		// Called last so the children paint over the strips.
		super.dispatchDraw(canvas);
	}
}
