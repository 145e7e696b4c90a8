/*
 * Launches the app from its launcher intent through AppDriver and checks where HomeActivity sends
 * the user. On a first run it finishes and starts GuideActivity. With FirstRun stored as false and
 * no sign-in it starts LoginActivity. A signed-in user stays home, with the pen service bound and
 * the runtime permissions requested. Every test starts from AppDriver.reset().
 */
package hk.com.selsaza.disney_english_mobie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import hk.com.selsaza.disney_english_mobie.util.SharePrefUtils;
import hk.com.selsaza.disney_english_tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher intent leads to the guide, the login or home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
	}

	@Test
	public void firstRunFromLauncherOpensGuide() {
		Activity home = AppDriver.launch();
		assertTrue(home instanceof HomeActivity);
		assertTrue(home.isFinishing());
		// The guide intent is read from the finished home's own started-activity queue.
		assertEquals(GuideActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedOutUserGoesToLogin() {
		// Clearing the first-run flag skips the guide, and since no sign-in is made home must hand
		// over to login.
		SharePrefUtils.putBoolean(RuntimeEnvironment.getApplication(), "FirstRun", false);
		Activity home = AppDriver.launch();
		assertTrue(home.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedInUserStaysHomeWithThePenServiceBound() {
		AppDriver.signIn("token-1");
		HomeActivity home = (HomeActivity) AppDriver.launch();
		// The looper runs 300 ms so the service connection can arrive before bluetoothServie is
		// checked.
		AppDriver.run(300);
		assertFalse(home.isFinishing());
		assertTrue(home.bluetoothServie != null);
	}

	@Test
	public void missingPermissionsAreAskedForAndARefusalIsExplained() {
		AppDriver.signIn("token-1");
		HomeActivity home = (HomeActivity) AppDriver.launch();
		// Home asks for its permissions at launch, and BLUETOOTH_SCAN must be among them.
		assertTrue(java.util.Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
				.contains(android.Manifest.permission.BLUETOOTH_SCAN));
		// A denial delivered under request code 1 must open an alert dialog whose message is
		// error_permissions.
		home.onRequestPermissionsResult(1, new String[] { android.Manifest.permission.BLUETOOTH_SCAN },
				new int[] { android.content.pm.PackageManager.PERMISSION_DENIED });
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(home.getString(R.string.error_permissions), shadowOf(dialog).getMessage().toString());
	}
}
