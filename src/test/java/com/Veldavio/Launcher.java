package com.Veldavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: runs the manifest's launcher activity in its host, Robolectric, against the
 * stand-in content server, and prints what the screen shows once the app's threads are done.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Screen.startServer();
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent names the manifest's launcher activity; asSubclass throws
		// ClassCastException if that class is not an Activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, intent).setup().get();
		Screen.settle(activity);
		// One line for each text the screen shows.
		System.out.println(String.join("\n", Screen.texts(activity)));
	}
}
