/*
 * Checks four public results under Robolectric: the phone-number rules in Tools, the date Tools
 * reads from a server's response, a User written to a file and read back, and the video URL map of
 * OnlineResourceModel. Only the date test starts the stub servers, through StubServers.start(),
 * which does nothing on a second call.
 */
package hk.com.selsaza.disney_english_mobie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import hk.com.selsaza.disney_english_mobie.bean.User;
import hk.com.selsaza.disney_english_mobie.model.OnlineResourceModel;
import hk.com.selsaza.disney_english_mobie.util.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/** Job 16: Tools and OnlineResourceModel give their documented results. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

	@Test
	public void phoneNumbersFollowTheMainlandAndHongKongRules() {
		assertTrue(Tools.isChinaPhoneLegal("13812345678"));
		assertTrue(Tools.isChinaPhoneLegal("14712345678"));
		// The 154 prefix fails while 138 and 147 pass, so the digits after the leading 1 are
		// checked, not only the length.
		assertFalse(Tools.isChinaPhoneLegal("15412345678"));
		// Ten digits fail: a mainland number needs eleven.
		assertFalse(Tools.isChinaPhoneLegal("1381234567"));
		assertTrue(Tools.isHKPhoneLegal("91234567"));
		// An eight-digit number starting with 7 fails where one starting with 9 passes, and nine
		// digits fail.
		assertFalse(Tools.isHKPhoneLegal("71234567"));
		assertFalse(Tools.isHKPhoneLegal("912345678"));
		// isPhoneLegal takes either form: eight-digit Hong Kong numbers and eleven-digit mainland
		// numbers.
		assertTrue(Tools.isPhoneLegal("51234567"));
		assertTrue(Tools.isPhoneLegal("18512345678"));
		assertFalse(Tools.isPhoneLegal("12345"));
	}

	@Test
	public void websiteDatetimeIsTheServersDateHeader() throws Exception {
		StubServers.start();
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
		String date = Tools.getInstance().getWebsiteDatetime("http://api.penbooks.example/system.upgrade");
		// Only the first 13 characters, "yyyy-MM-dd HH", are compared, so the server's date must
		// fall in the same hour as the local clock; the failure message shows the date actually
		// read.
		assertTrue(date, date.startsWith(now.substring(0, 13)));
		// A string that is not a URL must give null rather than throw.
		assertNull(Tools.getInstance().getWebsiteDatetime("not a url"));
	}

	@Test
	public void usersRoundTripAndAMissingFileReadsNull() {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "user.txt");
		// Reading a file that doesn't exist yet gives null.
		assertNull(Tools.readUser(file));
		User user = new User();
		user.setToken("abc");
		Tools.writeUser(user, file);
		// Only the token is compared after the round trip.
		assertEquals("abc", Tools.readUser(file).getToken());
	}

	@Test
	public void onlineResourcesExistFor309And314And341Only() {
		SparseArray<String> urls = new OnlineResourceModel().getUrlSparseArray();
		// Exactly three codes have URLs.
		assertEquals(3, urls.size());
		assertTrue(urls.get(309).endsWith("/309.mp4"));
		assertTrue(urls.get(314).endsWith("/314.mp4"));
		assertTrue(urls.get(341).endsWith("/341.mp4"));
		// A code next to a mapped one, such as 310, gives null from the SparseArray.
		assertNull(urls.get(310));
	}
}
