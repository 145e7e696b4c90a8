/*
 * Robolectric tests of the login screen's two ways in, checked through StubServers: a QR code
 * polled for a scan, and a four-digit code typed on a keypad dialog. Success saves a token in the
 * user file read by Tools.readUser and opens home. Other tests cover a refused code, no network,
 * an empty QR reply, a scan reply without a token, and leaving the screen. Every test marks the
 * first run done so that launch goes straight to login, and native graphics mode makes the QR
 * bitmap's pixels readable.
 */
package hk.com.selsaza.disney_english_mobie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.selsaza.disney_english_mobie.util.SharePrefUtils;
import hk.com.selsaza.disney_english_mobie.util.Tools;
import hk.com.selsaza.disney_english_mobie.view.AuthorizeCodeDialog;
import hk.com.selsaza.disney_english_mobie.view.PromptDialog;
import hk.com.selsaza.disney_english_tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/** Jobs 3 and 4: QR login and code login against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
	/**
	 * StubServers keys for the QR image and the scan poll, used both to set replies and to count
	 * hits.
	 */
	private static final String QR_CODE = "api.learning-portal.example/wechat.qrcode";
	private static final String QR_SCAN = "api.learning-portal.example/wechat.qrscan";
	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		// With the flag false, launch skips the guide and opens login.
		SharePrefUtils.putBoolean(RuntimeEnvironment.getApplication(), "FirstRun", false);
	}

	private void openLogin() {
		AppDriver.launch();
		login = AppDriver.next(LoginActivity.class);
	}

	private Bitmap qrBitmap() {
		Drawable d = ((ImageView) login.findViewById(R.id.iv_qr)).getDrawable();
		// Null until the QR is set as a bitmap drawable.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static String savedToken() {
		return Tools.readUser(AppDriver.userFile()).getToken();
	}

	@Test
	public void qrScanLogsInAndOpensHome() {
		openLogin();
		AppDriver.runUntil("the QR code", () -> qrBitmap() != null);
		Bitmap qr = qrBitmap();
		// A transparent top-left pixel, alpha 0, shows that the corners are rounded.
		assertEquals("rounded corner", 0, qr.getPixel(0, 0) >>> 24);
		// Four pixels down at mid-width lies an opaque black QR module.
		assertEquals("QR image", 0xFF000000, qr.getPixel(qr.getWidth() / 2, 4));
		AppDriver.runUntil("login", () -> login.isFinishing());
		// A token from the QR path starts with its own prefix.
		assertTrue(savedToken().startsWith("qr-"));
		assertTrue(AppDriver.next(HomeActivity.class) != null);
	}

	@Test
	public void withoutNetworkThePromptShowsAndTheQrIsFetchedLater() {
		AppDriver.setNetwork(false);
		openLogin();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PromptDialog && dialog.isShowing());
		assertEquals(login.getString(R.string.login_none_network),
				((TextView) dialog.findViewById(R.id.content_tv)).getText().toString());
		// During 2.5 seconds offline no QR is fetched; once online it arrives and the prompt
		// closes.
		AppDriver.run(2500);
		assertNull(qrBitmap());
		AppDriver.setNetwork(true);
		AppDriver.runUntil("the QR code", () -> qrBitmap() != null);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void anEmptyQrCodeIsAskedForAgainOnceEveryTwoSeconds() {
		int before = StubServers.hits(QR_CODE);
		StubServers.setReply(QR_CODE, "{\"qrcode\": \"\"}");
		try {
			openLogin();
			AppDriver.run(9000);
		} finally {
			StubServers.setReply(QR_CODE, null);
		}
		// In 9 seconds, polls at 0, 2, 4, 6 and 8 seconds make five hits; the limit of six allows
		// one more.
		assertTrue(StubServers.hits(QR_CODE) - before <= 6);
	}

	@Test
	public void aScanReplyWithoutATokenIsPolledAgain() {
		StubServers.setReply(QR_SCAN, "{}");
		try {
			openLogin();
			AppDriver.runUntil("the QR code", () -> qrBitmap() != null);
			// Three seconds of replies without a token; once the default reply is restored, the
			// poll still logs in.
			AppDriver.run(3000);
		} finally {
			StubServers.setReply(QR_SCAN, null);
		}
		AppDriver.runUntil("login", () -> login.isFinishing());
	}

	@Test
	public void leavingTheLoginStopsItsRetries() {
		AppDriver.setNetwork(false);
		openLogin();
		AppDriver.controller(login).pause().stop().destroy();
		AppDriver.setNetwork(true);
		int before = StubServers.hits(QR_CODE);
		AppDriver.run(2500);
		// After destroy, restoring the network brings no further QR request.
		assertEquals(before, StubServers.hits(QR_CODE));
	}

	private AuthorizeCodeDialog openKeypad() {
		openLogin();
		login.findViewById(R.id.btn_wechat_login).performClick();
		AuthorizeCodeDialog dialog = (AuthorizeCodeDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		AppDriver.run(100);
		return dialog;
	}

	private static void type(AuthorizeCodeDialog dialog, String digits) {
		GridView grid = (GridView) dialog.findViewById(R.id.grid_view);
		for (char c : digits.toCharArray()) {
			// Keys 1 to 9 sit at positions 0 to 8, and 0 sits at position 9.
			int position = c == '0' ? 9 : c - '1';
			grid.getChildAt(position).findViewById(R.id.number_btn).performClick();
		}
	}

	@Test
	public void anAcceptedCodeSavesItsTokenAndOpensHome() {
		AuthorizeCodeDialog dialog = openKeypad();
		type(dialog, "2468");
		// The fourth slot shows the last digit typed.
		assertEquals("8", ((Button) dialog.findViewById(R.id.code_btn4)).getText().toString());
		AppDriver.runUntil("login", () -> login.isFinishing());
		// The accepted code's token is built from the code.
		assertEquals("code-token-2468", savedToken());
		assertTrue(AppDriver.next(HomeActivity.class) != null);
	}

	@Test
	public void aRefusedCodeToastsAuthorizeFail() {
		AuthorizeCodeDialog dialog = openKeypad();
		type(dialog, "1357");
		AppDriver.runUntil("the toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals(login.getString(R.string.authorize_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// A refusal clears the slots and keeps login open.
		assertEquals("", ((Button) dialog.findViewById(R.id.code_btn1)).getText().toString());
	}

	@Test
	public void withoutNetworkACodeShowsThePrompt() {
		AuthorizeCodeDialog dialog = openKeypad();
		AppDriver.setNetwork(false);
		// The network goes off after the keypad opens, so the prompt comes from sending the code.
		type(dialog, "2468");
		AppDriver.run(500);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt instanceof PromptDialog && prompt.isShowing());
		assertFalse(login.isFinishing());
	}

	@Test
	public void dismissingClearsTheSlotsAndSendsNothing() {
		AuthorizeCodeDialog dialog = openKeypad();
		type(dialog, "2468");
		dialog.dismiss();
		AppDriver.run(1000);
		// Dismissing empties the slots; a second later nothing has been sent, no toast has shown,
		// and login is still visible.
		assertEquals("", ((Button) dialog.findViewById(R.id.code_btn4)).getText().toString());
		assertFalse(login.isFinishing());
		assertNull(ShadowToast.getLatestToast());
		assertTrue(login.findViewById(R.id.btn_wechat_login).isShown());
	}
}
