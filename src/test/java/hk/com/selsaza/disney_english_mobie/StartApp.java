package hk.com.selsaza.disney_english_mobie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServers;

/**
 * The start (README): starts the stand-ins, launches the app from the manifest's launcher intent
 * under Robolectric and follows the activities that the launched ones start as they finish, runs
 * the main looper a few seconds, then prints that activity with its visible texts, saves a PNG of
 * its window, and names any activity the app's services started meanwhile. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServers.start();
		Activity top = AppDriver.launch();
		Intent next;
		while (top.isFinishing() && (next = nextActivityIntent()) != null) {
			top = AppDriver.start(next);
		}
		AppDriver.run(3000);
		System.out.println("Activity: " + top.getClass().getName());
		View window = top.getWindow().getDecorView();
		printTexts(window);
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window saved to " + png.getAbsolutePath());
		while ((next = nextActivityIntent()) != null) {
			System.out.println("Started meanwhile by the app's services: " + next.getComponent().getClassName());
		}
	}

	/** The next activity intent the app started (the permission request is the system's dialog). */
	private static Intent nextActivityIntent() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& intent.getComponent() == null) {
		}
		return intent;
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
