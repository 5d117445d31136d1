package com.Veldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests and the launcher share: the server, the main looper, the screen's texts. */
public class Screen {

	static void startServer() throws Exception {
		server.ContentServer.start();
	}

	/** Starts the activity that the given one asked for, as the app's host would. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off the queue, so each start is followed once.
		// With none, this fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Opens a chapter with the intent ItemActivity builds, and waits for its page. */
	static ContentActivity chapter(String catid, String itemid, String itemname, String chapterid, String chaptername)
			throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("catid", catid)
				.putExtra("itemid", itemid).putExtra("itemname", itemname).putExtra("chapterid", chapterid)
				.putExtra("chaptername", chaptername);
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
		assertTrue(waitFor(() -> content.webView != null));
		return content;
	}

	/** Idles the main looper while the app's threads work, until the condition holds (or 15 s pass). */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// idleFor runs the main looper's tasks due in the next 20 ms. The real sleep gives
			// background threads time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The check comes after idling, so a condition that is already true still gives one
			// idle step.
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		// Gives false after 15 s. Callers that don't assert go on regardless.
		return false;
	}

	/** Idles the main looper until the screen has not changed for a second. */
	static void settle(Activity activity) throws InterruptedException {
		final List<String> last = new ArrayList<String>();
		// An array, because the lambda can't reassign a local. Timing starts at the call, so this
		// waits at least a second.
		final long[] since = { System.currentTimeMillis() };
		waitFor(() -> {
			List<String> now = texts(activity);
			if (!now.equals(last)) {
				last.clear();
				last.addAll(now);
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] > 1000;
		});
	}

	/** The texts an activity's screen shows, in tree order. */
	static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// isShown is false if the view or any parent is hidden, so whole hidden subtrees are
		// skipped.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
