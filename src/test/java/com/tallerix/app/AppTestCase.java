package com.tallerix.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerix.app.utils.PreferenceUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import weboth.WeBothServer;

/**
 * Starts the server stand-in (stubs/weboth) from its seed before each test, on one free local port that
 * the app's server address setting points at, and signs in user "1" as a sign-in would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Assigned before the static block below runs, since static initializers run in text order.
	 */
	private static final int PORT = freePort();
	protected static WeBothServer server;

	static {
		// Must be set before any app code reads the server address.
		System.setProperty("weboth.host", "http://127.0.0.1:" + PORT);
	}

	private static int freePort() {
		// Port 0 lets the system choose a free port; the socket is closed so the server can bind
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void startServer() throws IOException {
		server = WeBothServer.start(PORT);
		signIn("1");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void signIn(String userId) {
		// commit() writes synchronously, so the user id is in place before any activity reads it.
		context().getSharedPreferences(PreferenceUtils.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
				.putString(PreferenceUtils.SETTING_USER_ID, userId).commit();
	}

	/** Runs the main looper until the condition holds (worker threads answer through Handlers). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds of 20 ms give a limit of about 10 s.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Waits until the given toast text shows. */
	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Whether an ImageView in v shows a picture of this colour (the server's seed images are solid placeholders). */
	protected static boolean shows(View v, int color) {
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
			// Compares the centre pixel exactly, ARGB included.
			return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == color;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), color)) {
				return true;
			}
		}
		return false;
	}

	/** Steps of a test that may throw. */
	protected interface Steps {
		void run() throws Exception;
	}

	/**
	 * Runs the steps while the server holds every request unanswered (its store is locked), so what they leave
	 * behind is answered after them (or fails, where they stopped the server). Then runs the main looper for
	 * settleMillis; a crash there or in any other thread fails the test.
	 */
	protected static void whileHeld(long settleMillis, Steps steps) throws Exception {
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Keeps only the first uncaught exception; later ones are dropped.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = crash[0] == null ? e : crash[0]);
		try {
			// Server threads wait on this lock, so the steps must not wait for a reply inside it.
			synchronized (ReflectionHelpers.getField(server, "store")) {
				steps.run();
			}
			for (long end = System.currentTimeMillis() + settleMillis; System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} finally {
			// Restored even when the steps throw, so later tests keep the usual handler.
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		// Checked only after settling, so crashes from replies that came after the lock was
		// released are caught too.
		if (crash[0] != null) {
			throw new AssertionError("crashed", crash[0]);
		}
	}

	protected static Intent nextStarted(Activity activity) {
		// Each call takes one started intent off the queue; null when none is pending.
		return shadowOf(activity).getNextStartedActivity();
	}
}
