/*
 * Launches AppActivity from the launch intent under Robolectric, prints what came up, then runs
 * the activity down to destroyed. The printed values are the launched class, the content view, the
 * keep-screen-on flag, the first notification channel and the billing answer.
 */
package com.zenlavex.marbelmewarnaihewanlaut;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zenlavex.library.IAP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): launches AppActivity from the launcher intent, prints what came up, then
 * pauses, stops and destroys it. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test public void start() throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launch).setup();
		AppActivity activity = controller.get();
		// Waits at most 50 rounds of 100 ms (about 5 s), idling the main looper each round, and
		// stops early once purchases arrive; if none come, it prints null and does not fail.
		for (int i = 0; i < 50 && IAP.purchases == null; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
		System.out.println("launched: " + launch.getComponent().getClassName());
		System.out.println("content view: " + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		System.out.println("keep screen on: " + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
		// Reads only the first channel, which is the one the launch created.
		System.out.println("notification channel: " + app.getSystemService(NotificationManager.class).getNotificationChannels().get(0).getId());
		// An empty list gets " (unpaid)" appended; null means no answer came in time.
		System.out.println("billing answer: " + IAP.purchases + (IAP.purchases != null && IAP.purchases.isEmpty() ? " (unpaid)" : ""));
		controller.pause().stop().destroy();
		System.out.println("paused, stopped and destroyed");
	}
}
