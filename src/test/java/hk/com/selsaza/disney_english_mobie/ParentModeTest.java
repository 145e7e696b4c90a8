/*
 * Robolectric tests of parent mode, reached from home's parent-mode button. They cover switching
 * tabs, listing the online shelf from the bookstore index, and previewing. They also cover
 * downloading through DownloadService with pause, resume and delete, and listing my bookrack from
 * the database and the smartpen folder. StubServers serves the index, icons and package files from
 * its content folder, and its chunk delay slows downloads so a pause lands part-way.
 * DownloadDatabase keeps two tables chosen by a boolean: true for finished books, false for
 * partial ones with their current lengths. Tests check both tables, the files in smartpen and the
 * codes BookDataLoader reloads, and tearDown resets the server settings that tests change.
 */
package hk.com.selsaza.disney_english_mobie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.selsaza.disney_english_mobie.bean.Book;
import hk.com.selsaza.disney_english_mobie.db.DownloadDatabase;
import hk.com.selsaza.disney_english_mobie.loader.BookDataLoader;
import hk.com.selsaza.disney_english_mobie.service.DownloadService;
import hk.com.selsaza.disney_english_mobie.view.DialogDeleteBook;
import hk.com.selsaza.disney_english_mobie.view.DiskSpaceInsufficientDialog;
import hk.com.selsaza.disney_english_mobie.view.NoneBookDialog;
import hk.com.selsaza.disney_english_mobie.view.PromptDialog;
import hk.com.selsaza.disney_english_tv.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServers;

/** Jobs 11 to 15: parent mode's tabs, online bookrack, preview, download, delete and my bookrack. */
@RunWith(RobolectricTestRunner.class)
public class ParentModeTest {
	/**
	 * Content folder for book 1002, Colours; downloaded packages are compared byte for byte
	 * against its files.
	 */
	private static final File COLOURS = new File(StubServers.CONTENT, "books/1002");
	private HomeActivity home;
	private ParentModeActivity parent;
	private File smartpen;

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		AppDriver.signIn("token-parent");
		smartpen = new File(Environment.getExternalStorageDirectory(), "smartpen");
		smartpen.mkdirs();
	}

	@After
	public void tearDown() {
		// The chunk delay, outage and index reply are shared server state and would otherwise
		// carry into later tests.
		StubServers.setChunkDelay(0);
		StubServers.setDown("api.bookstore.example", false);
		StubServers.setReply("api.bookstore.example/book.index", null);
	}

	private void openParentMode() {
		// Home is launched once per test; a second call only reopens parent mode from the same
		// home.
		if (home == null) {
			home = (HomeActivity) AppDriver.launch();
			AppDriver.runUntil("the book data", () -> BookDataLoader.getInstance(home).isLoaded());
		}
		home.findViewById(R.id.parent_mode_btn).performClick();
		parent = AppDriver.next(ParentModeActivity.class);
		AppDriver.run(200);
	}

	private View view(int id) {
		return parent.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private GridView onlineShelf() {
		view(R.id.btn_online_bookrack).performClick();
		GridView grid = (GridView) view(R.id.gridview_online_bookrack);
		// Waits for both books of the default index.
		AppDriver.runUntil("the online books", () -> grid.getAdapter().getCount() == 2);
		return grid;
	}

	private String label(GridView grid, int position) {
		Button status = (Button) grid.getAdapter().getView(position, null, grid).findViewById(R.id.btn_download_status);
		// An empty string means a hidden status button: a book neither downloading nor downloaded.
		return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
	}

	private void preview(GridView grid, int position) {
		// Builds the item view directly, so the click works without laying the grid out.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		AppDriver.run(100);
		assertEquals(View.VISIBLE, view(R.id.rl_preview).getVisibility());
	}

	/** Colours (1002) with only its first package, colours_1.dat. */
	private static Book coloursFirstPart() {
		Book book = new Book();
		book.setBookId(1002);
		Book.SubPackage part = new Book.SubPackage();
		part.setName("colours_1.dat");
		part.setUrl("http://api.bookstore.example/1002/colours_1.dat");
		// The length is a string; 60084 matches the total used where a partial row is seeded.
		part.setLength("60084");
		book.getPackageList().add(part);
		return book;
	}

	private void assertDownloaded(String name) throws Exception {
		assertArrayEquals(Files.readAllBytes(new File(COLOURS, name).toPath()),
				Files.readAllBytes(new File(smartpen, name).toPath()));
	}

	@Test
	public void tabsSwitchPanelsAndHomeGoesBack() {
		openParentMode();
		// With no books, parent mode opens on my bookrack and shows the no-book dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof NoneBookDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, view(R.id.rl_gridview_offline).getVisibility());
		assertTrue(view(R.id.btn_my_bookrack).isSelected());
		assertEquals(parent.getResources().getColor(R.color.color_btn_text_unselected),
				((TextView) view(R.id.tv_home)).getCurrentTextColor());

		view(R.id.btn_online_bookrack).performClick();
		assertEquals(View.GONE, view(R.id.rl_gridview_offline).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.rl_gridview_online).getVisibility());
		assertTrue(view(R.id.btn_online_bookrack).isSelected());

		view(R.id.btn_about).performClick();
		assertEquals(View.VISIBLE, view(R.id.rl_about).getVisibility());
		assertEquals(View.GONE, view(R.id.rl_gridview_online).getVisibility());
		assertEquals(parent.getString(R.string.version_desc, "1.0"), text(R.id.tv_version_desc));

		view(R.id.btn_home).performClick();
		assertTrue(parent.isFinishing());
		// Home is reopened with transfer_code -1 rather than the default 0.
		assertEquals(-1, AppDriver.next(HomeActivity.class).getIntent().getIntExtra("transfer_code", 0));
	}

	@Test
	public void theOnlineShelfListsTheServersBooksWithIcons() {
		openParentMode();
		GridView grid = onlineShelf();
		assertEquals(1001, ((Book) grid.getAdapter().getItem(0)).getBookId());
		assertEquals("Colours", ((Book) grid.getAdapter().getItem(1)).getPreviewName());
		assertEquals("", label(grid, 1));
		// A fixed 800 by 600 layout makes the grid create children whose icons can load.
		grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 800, 600);
		AppDriver.runUntil("the icons", () -> grid.getChildCount() == 2
				&& ((ImageView) grid.getChildAt(1).findViewById(R.id.iv_book_icon)).getDrawable() != null);
	}

	@Test
	public void aPackageWithoutAMinCodeIsListed() {
		String icon = "http://api.bookstore.example/1001/icon_light.png";
		// An index with one book whose single video entry has a url and size but no min code.
		StubServers.setReply("api.bookstore.example/book.index", "{\"book_list\": [{\"id\": \"1003\", \"name\": \"Shapes\", "
				+ "\"publisher_mer\": \"\", \"ibsn\": \"\", \"publisher_time\": \"\", \"introduce\": \"\", \"icon_light\": \""
				+ icon + "\", \"icon_dark\": \"" + icon + "\", \"video\": [{\"url\": \"http://api.bookstore.example/1003/shapes.dat\", "
				+ "\"size\": \"10\"}]}]}");
		openParentMode();
		view(R.id.btn_online_bookrack).performClick();
		GridView grid = (GridView) view(R.id.gridview_online_bookrack);
		AppDriver.runUntil("the online book", () -> grid.getAdapter().getCount() == 1);
		assertEquals("Shapes", ((Book) grid.getAdapter().getItem(0)).getPreviewName());
	}

	@Test
	public void withoutNetworkTheOnlineShelfPrompts() {
		AppDriver.setNetwork(false);
		openParentMode();
		view(R.id.btn_online_bookrack).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PromptDialog && dialog.isShowing());
		assertEquals(parent.getString(R.string.view_online_book_none_network),
				((TextView) dialog.findViewById(R.id.content_tv)).getText().toString());
	}

	@Test
	public void aBookIsPreviewedDownloadedPausedResumedAndDeleted() throws Exception {
		// 100 ms per chunk makes the download slow enough to pause part-way.
		StubServers.setChunkDelay(100);
		openParentMode();
		GridView grid = onlineShelf();
		preview(grid, 1);
		assertEquals(parent.getString(R.string.preview_book_name, "Colours"), text(R.id.tv_preview_name));
		assertEquals(parent.getString(R.string.preview_book_publish_compaay, "Sample Press"),
				text(R.id.tv_preview_publish_company));
		assertEquals(parent.getString(R.string.preview_book_ibsn_code, "978-0-00-000002-8"), text(R.id.tv_preview_ibsn_code));
		assertEquals(parent.getString(R.string.preview_book_publish_time, "2016-09-01"), text(R.id.tv_preview_publish_time));
		assertEquals(parent.getString(R.string.preview_book_content_size, ".11MB"), text(R.id.tv_preview_size));
		assertEquals("Colours around the house, in two parts.", text(R.id.tv_preview_introduce));
		ImageView icon = (ImageView) view(R.id.iv_preview_icon);
		// The icon counts as loaded once the drawable is no longer the default book image.
		AppDriver.runUntil("the icon", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.default_book);

		view(R.id.btn_preview_download_book).performClick();
		// 300 ms gives the download time to start and show the pause button.
		AppDriver.run(300);
		assertEquals(View.VISIBLE, view(R.id.btn_preview_download_pause_continue).getVisibility());
		view(R.id.btn_preview_download_pause_continue).performClick();
		AppDriver.run(600);
		assertEquals(parent.getString(R.string.pauseing), text(R.id.tv_preview_download_state));
		assertEquals(parent.getString(R.string.pauseing), label(grid, 1));
		Book partial = AppDriver.service(DownloadService.class).getTotalTasks().get(0);
		long paused = partial.getCurrLength();
		AppDriver.run(300);
		// While paused, the length stays the same over 300 ms, and it lies strictly between zero
		// and the total.
		assertEquals(paused, partial.getCurrLength());
		assertTrue(paused > 0 && paused < partial.getTotalLength());

		// Resumed with no delay so the rest downloads quickly.
		StubServers.setChunkDelay(0);
		view(R.id.btn_preview_download_pause_continue).performClick();
		AppDriver.runUntil("the download", () -> view(R.id.btn_preview_delete_book).getVisibility() == View.VISIBLE);
		assertEquals(parent.getString(R.string.already_download_finished), text(R.id.tv_preview_download_state));
		assertDownloaded("colours_1.dat");
		assertDownloaded("colours_2.dat");
		DownloadDatabase db = DownloadDatabase.getInstance(parent);
		// A finished book has a row in the finished table and none in the partial table.
		assertEquals(1, db.select(partial, true).size());
		assertEquals(0, db.select(partial, false).size());
		// Home's loader picks up the downloaded codes, 4003 among them.
		AppDriver.runUntil("home's data", () -> BookDataLoader.getInstance(parent).getCodeInfoMapModel().getCodeMap().get(4003) != null);
		assertEquals(parent.getString(R.string.already_download_finished), label(grid, 1));

		view(R.id.btn_preview_delete_book).performClick();
		DialogDeleteBook dialog = (DialogDeleteBook) ShadowDialog.getLatestDialog();
		EditText answer = (EditText) dialog.findViewById(R.id.et_result);
		dialog.findViewById(R.id.btn_commit).performClick();
		// An empty answer is refused with the retype toast.
		assertEquals(parent.getString(R.string.result_error_please_retype), ShadowToast.getTextOfLatestToast());
		int one = Integer.parseInt(((TextView) dialog.findViewById(R.id.tv_factor_one)).getText().toString());
		int two = Integer.parseInt(((TextView) dialog.findViewById(R.id.tv_factor_two)).getText().toString());
		// One more than the sum is wrong, so the field is cleared and the dialog stays open.
		answer.setText(String.valueOf(one + two + 1));
		dialog.findViewById(R.id.btn_commit).performClick();
		assertEquals("", answer.getText().toString());
		assertTrue(dialog.isShowing());
		String factors = one + "+" + two;
		boolean changed = false;
		// Refreshing can draw the same factors again, so it is tried up to five times until they
		// change.
		for (int i = 0; i < 5 && !changed; i++) {
			dialog.findViewById(R.id.btn_refresh_validate_code).performClick();
			one = Integer.parseInt(((TextView) dialog.findViewById(R.id.tv_factor_one)).getText().toString());
			two = Integer.parseInt(((TextView) dialog.findViewById(R.id.tv_factor_two)).getText().toString());
			changed = !factors.equals(one + "+" + two);
		}
		assertTrue(changed);
		// The correct sum deletes the book.
		answer.setText(String.valueOf(one + two));
		dialog.findViewById(R.id.btn_commit).performClick();
		AppDriver.runUntil("the deletion", () -> view(R.id.btn_preview_download_book).getVisibility() == View.VISIBLE);
		assertFalse(dialog.isShowing());
		assertEquals(parent.getString(R.string.download), text(R.id.tv_preview_download_state));
		assertFalse(new File(smartpen, "colours_1.dat").exists());
		assertFalse(new File(smartpen, "colours_2.dat").exists());
		BookDataLoader loader = BookDataLoader.getInstance(parent);
		// The loader reloads without the book's codes.
		AppDriver.runUntil("home's data", () -> loader.isLoaded() && loader.getCodeInfoMapModel().getCodeMap().get(4003) == null);
		assertNull(loader.getCodeInfoMapModel().getCodeMap().get(4001));
		assertEquals(0, db.select(partial, true).size());
		assertEquals(0, db.select(partial, false).size());
	}

	@Test
	public void aBookDeletedWhileDownloadingStopsAndKeepsNoBreakpoint() {
		// 400 ms chunks keep the download running while the item is deleted.
		StubServers.setChunkDelay(400);
		openParentMode();
		preview(onlineShelf(), 1);
		view(R.id.btn_preview_download_book).performClick();
		AppDriver.run(300);
		DownloadService service = AppDriver.service(DownloadService.class);
		Book book = service.getTotalTasks().get(0);
		service.deleteDownloadItem(book);
		AppDriver.run(3000);
		// No partial row is left after a deletion mid-download.
		assertEquals(0, DownloadDatabase.getInstance(parent).select(book, false).size());
	}

	@Test
	public void aBookTooBigForTheDiskIsDroppedByTheService() {
		Book book = coloursFirstPart();
		// A total length of Long.MAX_VALUE cannot fit on any disk.
		book.setTotalLength(Long.MAX_VALUE);
		DownloadService service = AppDriver.service(DownloadService.class);
		service.download(book, false);
		// The load-start broadcast shows the service has handled the dropped book, after which no
		// task remains.
		AppDriver.runUntil("the book's removal", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(intent -> "hk.com.selsaza.videopen.ACTION_LOAD_BOOK_START".equals(intent.getAction())));
		assertTrue(service.getTotalTasks().isEmpty());
	}

	@Test
	public void aPartialBookResumesAfterTheServiceRestarts() throws Exception {
		StubServers.setChunkDelay(100);
		openParentMode();
		preview(onlineShelf(), 1);
		view(R.id.btn_preview_download_book).performClick();
		AppDriver.run(300);
		view(R.id.btn_preview_download_pause_continue).performClick();
		AppDriver.run(600);
		// Destroying parent mode, then clearing tasks and killing the service, leaves only the
		// partial row, so the resume must come from the database.
		AppDriver.controller(parent).pause().stop().destroy();
		StubServers.setChunkDelay(0);

		AppDriver.clearDownloadTasks();
		AppDriver.killService(DownloadService.class);
		openParentMode();
		GridView mine = (GridView) view(R.id.gridview_offline_bookrack);
		// The paused book is listed from its partial row.
		assertEquals(1, mine.getAdapter().getCount());
		assertEquals(parent.getString(R.string.pauseing), label(mine, 0));
		preview(mine, 0);
		view(R.id.btn_preview_download_pause_continue).performClick();
		AppDriver.runUntil("the download", () -> view(R.id.btn_preview_delete_book).getVisibility() == View.VISIBLE);
		assertDownloaded("colours_1.dat");
		assertDownloaded("colours_2.dat");
	}

	@Test
	public void tooLittleSpaceShowsTheDiskDialog() {
		openParentMode();
		preview(onlineShelf(), 1);
		// Making the previewed book too large makes the space check fail before any download
		// starts.
		ReflectionHelpers.<Book>getField(parent, "previewBook").setTotalLength(Long.MAX_VALUE);
		view(R.id.btn_preview_download_book).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DiskSpaceInsufficientDialog && dialog.isShowing());
		// The download button is still shown, so nothing started.
		assertEquals(View.VISIBLE, view(R.id.btn_preview_download_book).getVisibility());
	}

	@Test
	public void aServerErrorToastsAndLeavesTheBookPaused() {
		openParentMode();
		GridView grid = onlineShelf();
		preview(grid, 1);
		StubServers.setDown("api.bookstore.example", true);
		view(R.id.btn_preview_download_book).performClick();
		AppDriver.runUntil("the error", () -> ShadowToast.getLatestToast() != null);
		assertEquals(parent.getString(R.string.network_exception_download_failure), ShadowToast.getTextOfLatestToast());
		assertEquals(parent.getString(R.string.pauseing), text(R.id.tv_preview_download_state));
		// The task stays in the service's list with state code 2.
		assertEquals(2, AppDriver.service(DownloadService.class).getTotalTasks().get(0).getState());
	}

	@Test
	public void myBookrackListsStoredBooksAndBooksAlreadyInSmartpen() throws Exception {
		// A complete book goes straight into smartpen, and a 100-byte partial Colours file goes
		// into the cache folder with its partial row.
		Files.copy(new File(StubServers.CONTENT, "books/1001/animals.dat").toPath(), new File(smartpen, "animals.dat").toPath());
		File cache = new File(Environment.getExternalStorageDirectory(), "video_pen_cache/colours_1.dat");
		cache.getParentFile().mkdirs();
		Files.write(cache.toPath(), new byte[100]);
		Book partial = coloursFirstPart();
		partial.setTotalLength(60084);
		partial.setCurrLength(100);
		partial.setSavePath(cache.getPath());
		DownloadDatabase.getInstance(RuntimeEnvironment.getApplication()).insert(partial, false);

		openParentMode();
		// With books present, no dialog is showing.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		GridView mine = (GridView) view(R.id.gridview_offline_bookrack);
		AppDriver.runUntil("the book in smartpen", () -> mine.getAdapter().getCount() == 2);
		// The partial book comes first, labelled as paused; the smartpen book is labelled as
		// finished.
		assertEquals(parent.getString(R.string.pauseing), label(mine, 0));
		assertEquals(parent.getString(R.string.already_download_finished), label(mine, 1));
		GridView online = onlineShelf();
		assertEquals(parent.getString(R.string.already_download_finished), label(online, 0));
		// The book found in smartpen also shows as finished online and has a row in the finished
		// table.
		assertEquals(1, DownloadDatabase.getInstance(parent).select((Book) online.getAdapter().getItem(0), true).size());
	}

	@Test
	public void theDatabaseKeepsBothTablesAndJoinsSubPackages() {
		DownloadDatabase db = DownloadDatabase.getInstance(RuntimeEnvironment.getApplication());
		Book book = new Book();
		book.setBookId(77);
		book.setPreviewName("Shapes");
		for (String name : new String[] { "a.dat", "b.dat" }) {
			Book.SubPackage p = new Book.SubPackage();
			p.setName(name);
			p.setUrl("http://api.bookstore.example/77/" + name);
			p.setLength("10");
			book.getPackageList().add(p);
		}
		book.setTotalLength(20);
		book.setCurrLength(5);
		// The book goes into the partial table only, so the finished table has no row for it.
		assertNotEquals(-1, db.insert(book, false));
		assertEquals(0, db.select(book, true).size());
		// A null book selects every row of the table.
		Book read = db.select(null, false).get(0);
		assertEquals("Shapes", read.getPreviewName());
		assertEquals(2, read.getPackageList().size());
		assertEquals("b.dat", read.getPackageList().get(1).getName());
		assertEquals("http://api.bookstore.example/77/b.dat", read.getPackageList().get(1).getUrl());
		// Sub-packages are read back joined to their book, in order; a min code never set reads
		// back as "0".
		assertEquals("0", read.getPackageList().get(1).getMinCode());

		book.setCurrLength(15);
		// update and delete return the number of rows they changed.
		assertEquals(1, db.update(book, false));
		assertEquals(15, db.select(book, false).get(0).getCurrLength());
		db.insert(book, true);
		// The book is now in both tables; deleting it from the partial table leaves the finished
		// row.
		assertEquals(1, db.delete(book, false));
		assertEquals(0, db.select(book, false).size());
		assertEquals(1, db.select(book, true).size());

		book.getPackageList().get(1).setUrl("");
		db.update(book, true);
		// An empty url is stored and read back as empty.
		assertEquals("", db.select(book, true).get(0).getPackageList().get(1).getUrl());
	}

	@Test
	public void chineseFileNamesAreEncodedInUrls() {
		// Non-ASCII characters become UTF-8 percent escapes and the space becomes %20 when the
		// name has such characters.
		assertEquals("http://media.example/a/%E4%B9%A6%20%E6%9C%AC.dat",
				DownloadService.convertChineseURL("http://media.example/a/书 本.dat"));
		// An all-ASCII URL comes back unchanged, space included.
		assertEquals("http://media.example/a/book 1.dat", DownloadService.convertChineseURL("http://media.example/a/book 1.dat"));
		// A URL ending in a slash still returns a value.
		assertNotNull(DownloadService.convertChineseURL("http://media.example/"));
	}
}
