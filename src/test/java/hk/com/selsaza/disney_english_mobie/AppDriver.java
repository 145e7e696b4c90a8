package hk.com.selsaza.disney_english_mobie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import hk.com.selsaza.disney_english_mobie.bean.User;
import hk.com.selsaza.disney_english_mobie.db.DownloadDatabase;
import hk.com.selsaza.disney_english_mobie.loader.BookDataLoader;
import hk.com.selsaza.disney_english_mobie.service.BluetoothService;
import hk.com.selsaza.disney_english_mobie.service.DownloadService;
import hk.com.selsaza.disney_english_mobie.service.UpgradeService;
import hk.com.selsaza.disney_english_mobie.util.SharePrefUtils;
import hk.com.selsaza.disney_english_mobie.util.Tools;
import hk.com.selsaza.disney_english_tv.key.PenCodeHandler;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServers;

/**
 * Test helper doing the host's part: it starts activities and services the way Android does and
 * runs the main looper while the app's threads work.
 */
public class AppDriver {
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	/** Fresh app state: no data files, no singletons from an earlier test; the stand-ins running. */
	public static void reset() throws Exception {
		StubServers.start();
		awaitAppThreads();
		deleteTree(new File(Environment.getDataDirectory(), "data"));
		ReflectionHelpers.setStaticField(BookDataLoader.class, "mInstance", null);
		ReflectionHelpers.setStaticField(DownloadDatabase.class, "instance", null);
		ReflectionHelpers.setStaticField(PenCodeHandler.class, "mInstance", null);
		clearDownloadTasks();
		services.clear();
		controllers.clear();
	}

	/** Empties DownloadService's task lists, which live as long as the app's process. */
	public static void clearDownloadTasks() {
		for (String list : new String[] { "totalTasks", "pauseTasks", "unFinishTasks" }) {
			ReflectionHelpers.<List<?>>getStaticField(DownloadService.class, list).clear();
		}
	}

	/** Waits for the app's threads left from an earlier test (downloads, uploads, loads) to end. */
	private static void awaitAppThreads() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		boolean found = true;
		while (found && System.currentTimeMillis() < end) {
			found = false;
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				if (thread.getKey() == Thread.currentThread()) {
					continue;
				}
				for (StackTraceElement frame : thread.getValue()) {
					if (frame.getClassName().startsWith("hk.com.selsaza.")) {
						found = true;
						thread.getKey().join(1000);
						break;
					}
				}
			}
		}
	}

	/** A signed-in user past the guide. */
	public static void signIn(String token) {
		Application app = RuntimeEnvironment.getApplication();
		SharePrefUtils.putBoolean(app, "FirstRun", false);
		File file = userFile();
		file.getParentFile().mkdirs();
		User user = new User();
		user.setToken(token);
		Tools.writeUser(user, file);
	}

	public static File userFile() {
		Application app = RuntimeEnvironment.getApplication();
		return new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/login_account.txt");
	}

	/** Connects the device to a network, or leaves it with none. */
	public static void setNetwork(boolean connected) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED) : null);
	}

	/** The app's service of that class, created once and bindable, as Android keeps one. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(app, cls);
			service = Robolectric.buildService(cls, intent).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
					service.onBind(intent));
			services.put(cls, service);
		}
		return (T) service;
	}

	/** Stops the app's process as far as services go: the next use creates the service anew. */
	public static void killService(Class<? extends Service> cls) {
		services.remove(cls);
	}

	/** The manifest's launcher activity, created from the launcher intent. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Creates the intent's activity; unless it finished in onCreate, it is started and resumed. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		service(BluetoothService.class);
		service(DownloadService.class);
		service(UpgradeService.class);
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
			controllers.put(controller.get(), controller);
			if (!controller.get().isFinishing()) {
				controller.start().postCreate(null).resume().visible();
			}
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The lifecycle controller of an activity this driver started. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> controller(T activity) {
		return (ActivityController<T>) controllers.get(activity);
	}

	/**
	 * The next activity of that class the app started, started as Android would; activities of
	 * other classes started before it are passed over. Null if there is none.
	 */
	public static <T extends Activity> T next(Class<T> cls) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
				return start(intent);
			}
		}
		return null;
	}

	/**
	 * Moves the main looper's clock on by the given time in 20 ms steps, sleeping as long after
	 * each, delivering started services' intents and letting background threads post to it.
	 */
	public static void run(long millis) {
		long passed = 0;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (intent.getAction() == null && intent.getExtras() == null) {
					continue; // Robolectric lists bindService's intents among the started ones
				}
				try {
					service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
							.onStartCommand(intent, 0, 1);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			passed += 20;
		} while (passed < millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void runUntil(String what, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			run(50);
		}
	}

	public static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}
