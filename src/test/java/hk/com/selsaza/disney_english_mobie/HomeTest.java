/*
 * Robolectric tests of home's playback and reading records. A code reaches home.onDataReceived and
 * either plays a segment of a local book file, plays a URL from the video-url map, changes the
 * volume, toggles play, or shows a dialog. ShadowMediaPlayer is set so every source lasts one
 * second, and a file segment's data source is named after its first eight bytes, which shows which
 * segment played. Records are read back from StubServers and matched by this run's token. Outages,
 * server failures and activity stops check that unsent records are kept and sent later.
 */
package hk.com.selsaza.disney_english_mobie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;

import hk.com.selsaza.disney_english_mobie.loader.BookDataLoader;
import hk.com.selsaza.disney_english_mobie.view.PromptDialog;
import hk.com.selsaza.disney_english_mobie.view.ResourceNotFoundDialog;
import hk.com.selsaza.disney_english_tv.R;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.MakeSamples;
import stubs.StubServers;

/** Jobs 6 and 7: home plays a code's video and posts reading records. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Static because the shadow's create listener sets it; null means no player was created.
	 */
	private static ShadowMediaPlayer player;
	private HomeActivity home;
	private String token;
	private byte[] book;

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		// A token unique to each run keeps other tests' records out of recordsOf.
		token = "token-" + System.nanoTime();
		AppDriver.signIn(token);
		// The decoder: every source plays for one second; a file segment is named by its first bytes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		// Reads eight bytes at the descriptor offset, so the data source names what the player
		// would read first.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				ByteBuffer head = ByteBuffer.allocate(8);
				new FileInputStream(fd).getChannel().read(head, offset);
				return "segment:" + Arrays.toString(head.array());
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		});
		// Reset after the listeners are installed, so a test can assert that no player was made.
		player = null;
		// One language with codes 3001 and 3002, each holding 100 inline bytes.
		book = MakeSamples.bookData(1, new int[] { 3001, 3002 }, 100);
		File smartpen = new File(Environment.getExternalStorageDirectory(), "smartpen");
		smartpen.mkdirs();
		Files.write(new File(smartpen, "book.dat").toPath(), book);
		home = (HomeActivity) AppDriver.launch();
		AppDriver.runUntil("the book data", () -> BookDataLoader.getInstance(home).isLoaded());
	}

	private static boolean playing() {
		return player.getState() == ShadowMediaPlayer.State.STARTED;
	}

	private void play(int code) {
		home.onDataReceived(code);
		AppDriver.run(100);
	}

	@Test
	public void aLocalCodePlaysItsSegmentFullScreen() {
		play(3002);
		// Header 14, language count 4, language id and code count 8, then 3001's record of 12 + 17
		// + 100 bytes and 3002's 12 + 17 header bytes: 14 + 4 + 8 + 129 + 12 + 17 = 184, where
		// 3002's bytes start.
		int offset = 14 + 4 + 8 + (12 + 17 + 100) + 12 + 17;
		byte[] head = Arrays.copyOfRange(book, offset, offset + 8);
		assertEquals(DataSource.toDataSource("segment:" + Arrays.toString(head)), player.getDataSource());
		assertTrue(playing());
		assertEquals(View.VISIBLE, home.findViewById(R.id.playerContainer).getVisibility());
		// Zero left padding is the full-screen layout; the windowed layout gives the container
		// padding.
		assertEquals(0, home.findViewById(R.id.playerContainer).getPaddingLeft());
	}

	private void doubleTap() {
		long t = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			// Two down-up pairs at the same point, 100 ms apart and each lasting 50 ms, so they
			// register as a double tap.
			home.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 100, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
			home.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 100 + 50, android.view.MotionEvent.ACTION_UP, 50, 50, 0));
		}
		AppDriver.run(50);
	}

	@Test
	public void doubleTapBackAndCloseLeaveOrToggleFullScreen() {
		View container = home.findViewById(R.id.playerContainer);
		play(3001);
		doubleTap();
		assertTrue(container.getPaddingLeft() > 0);
		doubleTap();
		assertEquals(0, container.getPaddingLeft());
		// Back closes the player and brings back the help button instead of leaving home.
		home.onBackPressed();
		assertEquals(View.INVISIBLE, container.getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.help_btn).getVisibility());
		assertFalse(home.isFinishing());

		play(3002);
		assertEquals(View.VISIBLE, container.getVisibility());
		home.findViewById(R.id.close_btn).performClick();
		assertEquals(View.INVISIBLE, container.getVisibility());
		assertFalse(playing());
	}

	@Test
	public void aCodeOnlyTheMapNamesPlaysItsUrl() {
		// 5001 appears in no book file, only in the fetched map.
		play(5001);
		assertEquals(DataSource.toDataSource("http://media.example/videos/5001.mp4"), player.getDataSource());
		assertTrue(playing());
	}

	@Test
	public void anUnknownCodeShowsResourceNotFound() {
		play(6123);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ResourceNotFoundDialog && dialog.isShowing());
	}

	@Test
	public void withoutNetworkAMapUrlShowsThePrompt() {
		AppDriver.setNetwork(false);
		play(5001);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PromptDialog && dialog.isShowing());
		// The prompt shows before any player is made.
		assertEquals(null, player);
	}

	@Test
	public void volumeAndPlayPauseCodes() {
		AudioManager am = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
		// The volume is set first so the steps below start from a known value.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// One 299501 lowers the volume one step, from 5 to 4; two 299502 then raise it to 6.
		play(299501);
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		play(299502);
		play(299502);
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		play(3001);
		assertTrue(playing());
		// 299503 pauses a started player, and a second 299503 starts it again.
		play(299503);
		assertFalse(playing());
		play(299503);
		assertTrue(playing());
	}

	private List<String> recordsOf(String code) {
		List<String> found = new java.util.ArrayList<>();
		for (String line : StubServers.records()) {
			// The trailing comma stops a code from matching longer codes that begin with the same
			// digits.
			if (line.startsWith(token + " ") && line.contains("\"code\":" + code + ",")) {
				found.add(line);
			}
		}
		return found;
	}

	@Test
	public void replacedAndCompletedPlaysPostRecords() throws Exception {
		play(3001);
		// 3001 is replaced before its one second ends, so it is posted as incomplete; 3002 runs to
		// its end and is posted as complete.
		play(3002);
		AppDriver.runUntil("the record of 3001", () -> !recordsOf("3001").isEmpty());
		assertTrue(recordsOf("3001").get(0).contains("\"readingComplete\":0"));

		AppDriver.runUntil("the record of 3002", () -> !recordsOf("3002").isEmpty());
		assertTrue(recordsOf("3002").get(0).contains("\"readingComplete\":1"));
	}

	@Test
	public void aRecordTheServerFailsStaysCached() throws Exception {
		StubServers.setDown("api.penbooks.example", true);
		try {
			play(3001);
			play(3002);
			// Time for the posts to fail while the server is down.
			AppDriver.run(500);
		} finally {
			StubServers.setDown("api.penbooks.example", false);
		}
		assertTrue(recordsOf("3001").isEmpty());
		// A connectivity broadcast makes home send the records it kept.
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppDriver.runUntil("the kept record", () -> !recordsOf("3001").isEmpty());
	}

	@Test
	public void offlineRecordsAreCachedWrittenOnStopAndSentWhenOnline() throws Exception {
		AppDriver.setNetwork(false);
		play(3001);
		play(3002);
		// Stopping home writes unsent records to reading_records.dat in its files folder.
		AppDriver.controller(home).pause().stop();
		File cache = new File(home.getFilesDir(), "reading_records.dat");
		assertTrue(cache.length() > 0);
		assertTrue(recordsOf("3001").isEmpty());

		AppDriver.controller(home).restart().start().resume();
		AppDriver.setNetwork(true);
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppDriver.runUntil("the cached record", () -> !recordsOf("3001").isEmpty());
	}
}
