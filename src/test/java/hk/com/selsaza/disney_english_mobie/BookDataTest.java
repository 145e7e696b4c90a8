/*
 * Robolectric tests that write book data files into the smartpen folder on external storage, open
 * home, and check what BookDataLoader parsed: the code-to-media map, the per-language code lists
 * and the book-file map. Other tests drive the video-url map through StubServers replies and
 * outages. The last test sends load, mount and eject broadcasts to force reloads. Each test starts
 * from AppDriver.reset with a signed-in user, and every check first waits for the loader's
 * isLoaded, since loading runs off the test thread.
 */
package hk.com.selsaza.disney_english_mobie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import hk.com.selsaza.disney_english_mobie.loader.BookDataLoader;
import hk.com.selsaza.disney_english_mobie.model.CodeInfoMapModel;
import hk.com.selsaza.disney_english_tv.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MakeSamples;
import stubs.StubServers;

/** Job 5: the book data files and the video-url map are loaded when home opens and reloaded. */
@RunWith(RobolectricTestRunner.class)
public class BookDataTest {
	private File smartpen;
	private File dataDir;

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		AppDriver.signIn("token-1");
		// The loader scans this folder, so it must exist before home opens; tests drop .dat files
		// into it.
		smartpen = new File(Environment.getExternalStorageDirectory(), "smartpen");
		smartpen.mkdirs();
		// Cached video-url maps are kept beside the signed-in user's file, and their names carry
		// the map's version.
		dataDir = AppDriver.userFile().getParentFile();
	}

	private static BookDataLoader loader() {
		// BookDataLoader is a per-application singleton, so each call returns the same loader that
		// home uses.
		return BookDataLoader.getInstance(RuntimeEnvironment.getApplication());
	}

	private HomeActivity openHome() {
		HomeActivity home = (HomeActivity) AppDriver.launch();
		AppDriver.runUntil("the book data", () -> loader().isLoaded());
		// After the loader finishes, 100 ms more lets home's UI react to the finished load.
		AppDriver.run(100);
		return home;
	}

	/** Two languages: 7001 (type 3, inline media) and 7002 (type 5, a path) in 1, 7001 again in 2. */
	private static byte[] twoLanguageFile() throws Exception {
		// Layout: an eight-byte signature, an int and a short, then a language count. Each
		// language has its id and code count. Each code has its number, a 1, a resource type, an
		// offset, a length and a flag byte, followed by the inline bytes when the flag is 0 or a
		// path when it is 1.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("DYCXVPBD");
		out.writeInt(1);
		out.writeShort(0);
		out.writeInt(2);
		out.writeInt(1);
		out.writeInt(2);
		out.writeInt(7001);
		out.writeInt(1);
		out.writeInt(3);
		// The offset points just past its own header. The size here is 38, and the long offset,
		// long length and flag byte add 8 + 8 + 1 = 17, so the ten media bytes start at 55.
		out.writeLong(out.size() + 17);
		out.writeLong(10);
		out.writeByte(0);
		out.write(new byte[10]);
		out.writeInt(7002);
		out.writeInt(1);
		out.writeInt(5);
		out.writeLong(0);
		out.writeLong("/media/plugin.bin".length());
		out.writeByte(1);
		out.writeBytes("/media/plugin.bin");
		out.writeInt(2);
		out.writeInt(1);
		out.writeInt(7001);
		out.writeInt(1);
		out.writeInt(3);
		// The same sum gives where the second language's four inline bytes start.
		out.writeLong(out.size() + 17);
		out.writeLong(4);
		out.writeByte(0);
		out.write(new byte[4]);
		return bytes.toByteArray();
	}

	@Test
	public void dataFilesAreParsedAndBadOnesSkipped() throws Exception {
		File good = new File(smartpen, "good.dat");
		Files.write(good.toPath(), twoLanguageFile());
		byte[] wrongSignature = MakeSamples.bookData(1, new int[] { 8001 }, 10);
		// Only the first signature byte changes, so this file is rejected on its signature alone.
		wrongSignature[0] = 'X';
		Files.write(new File(smartpen, "wrong.dat").toPath(), wrongSignature);
		byte[] cut = MakeSamples.bookData(1, new int[] { 8101 }, 10);
		// Cut to 40 bytes, the file ends inside its first code record.
		Files.write(new File(smartpen, "cut.dat").toPath(), Arrays.copyOf(cut, 40));

		HomeActivity home = openHome();
		CodeInfoMapModel model = loader().getCodeInfoMapModel();
		CodeInfoMapModel.MediaItem video = model.getCodeMap().get(7001).get(1);
		assertEquals(good.getPath(), video.path);
		assertEquals(3, video.resList.get(0).type);
		// 55 is the absolute file offset worked out in twoLanguageFile.
		assertEquals(55, video.resList.get(0).offset);
		assertEquals(10, video.resList.get(0).len);
		assertEquals("/media/plugin.bin", model.getCodeMap().get(7002).get(1).path);
		assertEquals(4, model.getCodeMap().get(7001).get(2).resList.get(0).len);
		// Each language lists its codes in file order.
		assertEquals(Arrays.asList(7001, 7002), model.getCodeListMap().get(1));
		assertEquals(Arrays.asList(7001), model.getCodeListMap().get(2));
		assertEquals(good.getPath(), loader().getBookMap().get(7001));
		assertNull(model.getCodeMap().get(8001));
		assertNull(model.getCodeMap().get(8101));
		// Only good.dat counts as a book; both broken files are skipped without stopping the load.
		assertEquals(1, loader().getBookMap().size());

		Button loading = (Button) home.findViewById(R.id.loading_btn);
		assertEquals(home.getString(R.string.load_complete), loading.getText().toString());
		// The loading button shows the completed text, then is hidden after about two seconds.
		AppDriver.run(2100);
		assertEquals(View.GONE, loading.getVisibility());
	}

	@Test
	public void theVideoUrlMapIsFetchedAndCachedUnderItsVersion() throws Exception {
		// An older cached map, written as a serialized HashMap under version 1.
		File old = new File(dataDir, "video_urls_1.txt");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(old))) {
			out.writeObject(new HashMap<>(java.util.Collections.singletonMap("1", "http://media.example/old.mp4")));
		}
		openHome();
		assertEquals("http://media.example/videos/5001.mp4", loader().getVideoUrlMap().get("5001"));
		// Fetching the version-2 map deletes the version-1 cache and writes a new file.
		assertFalse(old.exists());
		assertTrue(new File(dataDir, "video_urls_2.txt").exists());
	}

	@Test
	public void aBrokenNewMapLeavesTheOldOneInPlace() throws Exception {
		File old = new File(dataDir, "video_urls_1.txt");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(old))) {
			out.writeObject(new HashMap<>(java.util.Collections.singletonMap("1", "http://media.example/old.mp4")));
		}
		// An unparseable reply must leave the existing cache untouched and write no new version.
		StubServers.setReply("api.bookvideo.example/video_urls.txt", "broken");
		try {
			openHome();
		} finally {
			// Cleared in finally so a failing open does not carry the broken reply into later
			// tests.
			StubServers.setReply("api.bookvideo.example/video_urls.txt", null);
		}
		assertTrue(old.exists());
		assertFalse(new File(dataDir, "video_urls_2.txt").exists());
	}

	@Test
	public void withTheMapServerDownTheAssetMapIsUsed() {
		StubServers.setDown("api.bookvideo.example", true);
		try {
			openHome();
		} finally {
			StubServers.setDown("api.bookvideo.example", false);
		}
		// With the server down, the map comes from the app's assets, which hold 309 but not the
		// server-only 5001.
		assertEquals("http://media.example/videos/309.mp4", loader().getVideoUrlMap().get("309"));
		assertNull(loader().getVideoUrlMap().get("5001"));
	}

	private void reloadAfter(Intent intent) {
		// Starting from an idle loader means the wait below covers the load that this broadcast
		// causes.
		AppDriver.runUntil("idle loader", () -> loader().isLoaded());
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Gives the receiver time to start the reload, so the next wait does not end on the
		// earlier finished state.
		AppDriver.run(50);
		AppDriver.runUntil("the book data", () -> loader().isLoaded());
	}

	@Test
	public void loadStartMountAndEjectReloadTheBooks() throws Exception {
		openHome();
		Files.write(new File(smartpen, "a.dat").toPath(), MakeSamples.bookData(1, new int[] { 9001 }, 10));
		reloadAfter(new Intent("hk.com.selsaza.videopen.ACTION_LOAD_BOOK_START"));
		// The start action alone is enough for the new file's code to appear.
		assertTrue(loader().getCodeInfoMapModel().getCodeMap().get(9001) != null);

		Uri volume = Uri.fromFile(Environment.getExternalStorageDirectory());
		Files.write(new File(smartpen, "b.dat").toPath(), MakeSamples.bookData(1, new int[] { 9101 }, 10));
		reloadAfter(new Intent(Intent.ACTION_MEDIA_MOUNTED, volume));
		assertTrue(loader().getCodeInfoMapModel().getCodeMap().get(9101) != null);

		new File(smartpen, "a.dat").delete();
		reloadAfter(new Intent(Intent.ACTION_MEDIA_EJECT, volume));
		// After eject, the deleted file's code is gone, so a reload rebuilds the map rather than
		// adding to it.
		assertNull(loader().getCodeInfoMapModel().getCodeMap().get(9001));
	}
}
