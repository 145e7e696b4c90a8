/*
 * Robolectric tests of the four-page guide. On a first run, home finishes and opens the guide, and
 * the last page's button opens login; opened from home's help button, the guide only closes. Pages
 * advance by the end button, a left fling or the centre D-pad key, and the selected indicator in
 * the bottom layout shows which page is current. The shadowed ViewFlipper skips its animations, so
 * each step calls animationEnds before reading the page.
 */
package hk.com.selsaza.disney_english_mobie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;
import android.view.animation.Animation;

import hk.com.selsaza.disney_english_mobie.util.SharePrefUtils;
import hk.com.selsaza.disney_english_tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 2: the guide's four pages, on a first run and from home's help button. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
	}

	private static int selectedPage(Activity guide) {
		LinearLayout indicators = (LinearLayout) guide.findViewById(R.id.bottom_layout);
		assertEquals(4, indicators.getChildCount());
		int selected = -1;
		// Returns the index of the one selected indicator, or -1 if none is selected; a second
		// selected indicator fails the test.
		for (int i = 0; i < indicators.getChildCount(); i++) {
			if (indicators.getChildAt(i).isSelected()) {
				assertEquals("one indicator selected", -1, selected);
				selected = i;
			}
		}
		return selected;
	}

	/**
	 * Robolectric's ViewAnimator shadow switches pages without running their animations; this
	 * ends the page's out animation as Android would.
	 */
	private static void animationEnds(Activity guide) {
		Animation out = ((ViewFlipper) guide.findViewById(R.id.view_flipper)).getOutAnimation();
		// A null out animation has no listener to fire; the run below still lets posted work
		// settle.
		if (out != null) {
			ReflectionHelpers.<Animation.AnimationListener>getField(out, "mListener").onAnimationEnd(out);
		}
		AppDriver.run(100);
	}

	private static void flingLeft(Activity activity) {
		// A 200-pixel swipe from x 300 to x 100 within 20 ms, read as a leftward fling.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	@Test
	public void firstRunWalksFourPagesThenLogsIn() {
		Activity home = AppDriver.launch();
		GuideActivity guide = AppDriver.next(GuideActivity.class);
		assertTrue(home.isFinishing());
		Button end = (Button) guide.findViewById(R.id.btn_end);
		assertEquals(0, selectedPage(guide));

		end.performClick();
		animationEnds(guide);
		assertEquals(1, selectedPage(guide));

		flingLeft(guide);
		animationEnds(guide);
		assertEquals(2, selectedPage(guide));

		// A key-up on the centre key advances the page just as the button does.
		guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		animationEnds(guide);
		assertEquals(3, selectedPage(guide));
		// On the last page the end button's text changes to the start text.
		assertEquals(guide.getString(R.string.start_use), end.getText().toString());

		end.performClick();
		assertTrue(guide.isFinishing());
		// Finishing the guide clears the first-run flag, which reads as true when unset.
		assertFalse(SharePrefUtils.getBoolean(RuntimeEnvironment.getApplication(), "FirstRun", true));
		assertTrue(AppDriver.next(LoginActivity.class) != null);
	}

	@Test
	public void aRightFlingStaysAndHelpOnlyCloses() {
		AppDriver.signIn("token-1");
		HomeActivity home = (HomeActivity) AppDriver.launch();
		home.findViewById(R.id.help_btn).performClick();
		GuideActivity guide = AppDriver.next(GuideActivity.class);

		long t = SystemClock.uptimeMillis();
		// Here x grows from 100 to 300, a rightward fling, which leaves the first page selected.
		guide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		guide.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
		guide.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 100, 0));
		animationEnds(guide);
		assertEquals(0, selectedPage(guide));

		Button end = (Button) guide.findViewById(R.id.btn_end);
		// Four clicks take the help-opened guide past its last page, where it finishes instead of
		// opening login.
		for (int i = 0; i < 4; i++) {
			end.performClick();
			animationEnds(guide);
		}
		assertTrue(guide.isFinishing());
		assertNull(AppDriver.next(LoginActivity.class));
		assertFalse(home.isFinishing());
	}
}
