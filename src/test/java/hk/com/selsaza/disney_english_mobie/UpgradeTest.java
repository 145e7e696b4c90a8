/*
 * Follows the app's upgrade path against the stub upgrade server. HomeActivity's version check
 * opens CheckVersionActivity, whose update button opens DownloadApkActivity. A finished download
 * must start an ACTION_VIEW installer intent for APK_SAVE_PATH, holding exactly the bytes of the
 * served apk. The helpers build on each other: offered() launches home and waits for the check,
 * download() clicks update, and assertInstalled waits for the finish and checks the intent and the
 * file. Tests set up the resume, range and checksum cases by writing a partial file at
 * APK_SAVE_PATH plus ".tmp".
 */
package hk.com.selsaza.disney_english_mobie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import hk.com.selsaza.disney_english_mobie.aidl.IUpgradeService;
import hk.com.selsaza.disney_english_mobie.service.UpgradeService;
import hk.com.selsaza.disney_english_mobie.util.Constants;
import hk.com.selsaza.disney_english_mobie.view.NewVersionDialog;
import hk.com.selsaza.disney_english_tv.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServers;

/** Job 10: a newer version on the upgrade server is offered, downloaded and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	/**
	 * The apk file the stub server serves, which the saved apk is compared with byte for byte.
	 */
	private static final File APK = new File(StubServers.CONTENT, "upgrade/app-2.apk");
	/**
	 * Set by offered() and the broadcast test, so cancelAndCloseStopTheDownload can destroy each
	 * home it launched.
	 */
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		AppDriver.signIn("token-up");
		// The download folder is made, and both the final and the temporary apk are removed, so no
		// file from an earlier test looks like a finished or partial download.
		new File(Constants.DOWNLOAD_DIR).mkdirs();
		new File(Constants.APK_SAVE_PATH).delete();
		new File(Constants.APK_SAVE_PATH + ".tmp").delete();
		// Registers StatFs figures for the download folder, so a free-space query on it gets
		// numbers.
		ShadowStatFs.registerStats(Constants.DOWNLOAD_DIR, 100000, 100000, 100000);
	}

	@After
	public void tearDown() {
		// The switches live in system properties and outlast the test, so they are reset here for
		// the tests that follow.
		StubServers.setChunkDelay(0);
		StubServers.setIgnoreRange(false);
	}

	private CheckVersionActivity offered() {
		home = (HomeActivity) AppDriver.launch();
		CheckVersionActivity[] check = new CheckVersionActivity[1];
		// The one-element array lets the lambda keep the activity it found. runUntil keeps running
		// until AppDriver.next returns one, and it names "the version check" as what it waited
		// for.
		AppDriver.runUntil("the version check", () -> (check[0] = AppDriver.next(CheckVersionActivity.class)) != null);
		return check[0];
	}

	private DownloadApkActivity download() {
		CheckVersionActivity check = offered();
		check.findViewById(R.id.update_btn).performClick();
		// Clicking update must also close the check screen.
		assertTrue(check.isFinishing());
		DownloadApkActivity download = AppDriver.next(DownloadApkActivity.class);
		AppDriver.run(50);
		return download;
	}

	private static Intent installer() {
		Intent intent;
		// Drains the app's started-activity queue, skips every intent whose action is not
		// ACTION_VIEW, and returns the first VIEW intent, or null. Intents it skips are gone for
		// later calls.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private static void assertInstalled(DownloadApkActivity download) throws Exception {
		AppDriver.runUntil("the download", download::isFinishing);
		Intent intent = installer();
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(new File(Constants.APK_SAVE_PATH)), intent.getData());
		// The whole saved file must equal the served apk, so a resumed download must have appended
		// exactly the missing bytes.
		assertTrue(Arrays.equals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(new File(Constants.APK_SAVE_PATH).toPath())));
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		CheckVersionActivity check = offered();
		assertEquals("Faster book downloads.", ((TextView) check.findViewById(R.id.update_content_textview)).getText().toString());
		// The check screen shows the bare version name, while Home's dialog formats it with
		// R.string.version.
		assertEquals("1.1", ((TextView) check.findViewById(R.id.version_textview)).getText().toString());
		check.findViewById(R.id.update_btn).performClick();
		DownloadApkActivity download = AppDriver.next(DownloadApkActivity.class);
		// After 20 ms the download is running and the progress text ends with a percent sign.
		AppDriver.run(20);
		assertTrue(((TextView) download.findViewById(R.id.percent_textview)).getText().toString().endsWith("%"));
		assertInstalled(download);
	}

	@Test
	public void anEqualVersionOpensNothing() {
		// With the installed versionCode raised to 2, no CheckVersionActivity may be started
		// within 1.5 seconds.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
		AppDriver.launch();
		AppDriver.run(1500);
		assertNull(AppDriver.next(CheckVersionActivity.class));
	}

	@Test
	public void aPartialDownloadResumesWithARange() throws Exception {
		byte[] apk = Files.readAllBytes(APK.toPath());
		// The first 70000 bytes of the real apk stand as the partial download, so only the rest
		// has to be fetched and appended.
		Files.write(new File(Constants.APK_SAVE_PATH + ".tmp").toPath(), Arrays.copyOf(apk, 70000));
		assertInstalled(download());
	}

	@Test
	public void aServerIgnoringTheRangeSendsTheWholeFileAgain() throws Exception {
		byte[] apk = Files.readAllBytes(APK.toPath());
		Files.write(new File(Constants.APK_SAVE_PATH + ".tmp").toPath(), Arrays.copyOf(apk, 70000));
		// With Range ignored the server sends the whole file with 200. The download only matches
		// the apk if the app starts over instead of appending to the 70000 bytes.
		StubServers.setIgnoreRange(true);
		assertInstalled(download());
	}

	@Test
	public void aWrongChecksumFailsAndRedownloadStartsAgain() throws Exception {
		// 1000 zero bytes as the partial file: a download resumed after them fails the md5 check.
		Files.write(new File(Constants.APK_SAVE_PATH + ".tmp").toPath(), new byte[1000]);
		DownloadApkActivity download = download();
		View redownload = download.findViewById(R.id.redownload_btn);
		AppDriver.runUntil("the failure", () -> redownload.getVisibility() == View.VISIBLE);
		assertEquals(download.getString(R.string.download_fail),
				((TextView) download.findViewById(R.id.title_textview)).getText().toString());
		// The failure must delete the temporary file, so that redownload starts from byte 0 and
		// then succeeds.
		assertFalse(new File(Constants.APK_SAVE_PATH + ".tmp").exists());
		redownload.performClick();
		assertInstalled(download);
	}

	@Test
	public void cancelAndCloseStopTheDownload() throws Exception {
		// A 30 ms pause after each 8 KiB sent keeps the download running long enough to stop it
		// midway.
		StubServers.setChunkDelay(30);
		// The upgrade service is bound directly so its stop flag can be read after each button.
		IUpgradeService service = IUpgradeService.Stub.asInterface(
				AppDriver.service(UpgradeService.class).onBind(new Intent()));
		for (int button : new int[] { R.id.cancel_btn, R.id.close_btn }) {
			DownloadApkActivity download = download();
			AppDriver.run(100);
			download.findViewById(button).performClick();
			// The download screen is taken through pause, stop and destroy, so the checks also
			// cover what its teardown leaves behind.
			AppDriver.controller(download).pause().stop().destroy();
			assertTrue(service.isStopDownload());
			// No message with what 1 may still be waiting on the activity's mHandler, the progress
			// poll.
			assertFalse("progress polling ends", ReflectionHelpers.<Handler>getField(download, "mHandler").hasMessages(1));
			AppDriver.run(500);
			assertNull(installer());
			// 500 ms later there is still no installer intent, and the temporary file is shorter
			// than the apk, so the transfer did not go on.
			assertTrue(new File(Constants.APK_SAVE_PATH + ".tmp").length() < APK.length());
			// Each pass launches a new home through download(), so the old one is destroyed first.
			AppDriver.controller(home).pause().stop().destroy();
		}
	}

	@Test
	public void aNewVersionBroadcastShowsHomesDialog() {
		AppDriver.signIn("token-up");
		home = (HomeActivity) AppDriver.launch();
		// The new-version broadcast carries the text and version name, which Home's
		// NewVersionDialog must show.
		home.sendBroadcast(new Intent("hk.com.selsaza.videopen.ACTION_NEW_VERSION")
				.putExtra("upgrade_desc", "New pages").putExtra("version_name", "1.2"));
		AppDriver.run(50);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof NewVersionDialog && dialog.isShowing());
		assertEquals("New pages", ((TextView) dialog.findViewById(R.id.update_content_textview)).getText().toString());
		assertEquals(home.getString(R.string.version, "1.2"),
				((TextView) dialog.findViewById(R.id.version_textview)).getText().toString());
		dialog.findViewById(R.id.update_btn).performClick();
		// The dialog's update button must open the download screen, as the check screen's button
		// does.
		assertTrue(AppDriver.next(DownloadApkActivity.class) != null);
	}
}
