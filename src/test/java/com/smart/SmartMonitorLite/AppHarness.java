/*
 * A base class for the Robolectric tests. Before each test it clears the singleton holders and
 * static flags that outlive a test within one JVM, and after each test it stops any main activity
 * it launched. launch resolves the launcher activity through the package manager, runs it through
 * setup, then waits until the worker thread has written the CPU text. The helpers drive the main
 * looper (idle, waitFor, press), take the next started service from the shadow application, count
 * sent broadcasts and read TextViews. Tests call idle after each broadcast so that the receivers
 * run before any assertion.
 */
package com.smart.SmartMonitorLite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.smart.SmartMonitorLite.global.Global;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the framework does, with the process-wide state of the last test cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	/**
	 * Reassigned before every test.
	 */
	protected Application app;
	/**
	 * Set only by launch. endProcess uses it to stop the activity.
	 */
	private ActivityController<SmartMonitor> launched;

	@Before
	public void freshProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Both holders keep a static field named instance. Reflection sets it to null so that no
		// object from the previous test is reused.
		for (Class<?> single : new Class<?>[] { MyDbInstance.class, MyDataInstance.class }) {
			Field instance = single.getDeclaredField("instance");
			instance.setAccessible(true);
			// The database is fetched and closed only when one already exists, so a test that
			// never opened it does not create one here.
			if (single == MyDbInstance.class && instance.get(null) != null)
				MyDbInstance.getDbInstance(app).close();
			instance.set(null, null);
		}
		Global.isServiceRunning = false;
		Global.isReboot = false;
		// -1 is the value the tests read as no active network.
		MonitorService.currentType = -1;
		MonitorService.isCharging = false;
	}

	/** Stops the main screen, which ends its worker thread. */
	@After
	public void endProcess() {
		// Skipped when nothing was launched or the activity is already destroyed. The activity is
		// paused before it is stopped, in lifecycle order.
		if (launched != null && !launched.get().isDestroyed())
			launched.pause().stop();
		Global.isActivityRunning = false;
	}

	/** The launcher activity from the manifest, after the worker thread's first pass. */
	@SuppressWarnings("unchecked")
	protected ActivityController<SmartMonitor> launch() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class name comes from the manifest's launch intent. The result is then cast to
		// SmartMonitor.
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		launched = (ActivityController<SmartMonitor>) Robolectric.buildActivity(main, launcher).setup();
		SmartMonitor activity = launched.get();
		// An empty cpusage text means the worker thread has not finished a pass yet.
		waitFor(() -> text(activity, R.id.cpusage).length() > 0);
		return launched;
	}

	/** Creates and starts the service from the next startService call the app made. */
	protected MonitorService startedService() {
		// Takes the oldest recorded start request and removes it, so a second call sees the next
		// request.
		Intent started = shadowOf(app).getNextStartedService();
		if (started == null)
			fail("no service was started");
		// Builds the service from that intent and delivers onStartCommand with flags 0 and start
		// id 1.
		return Robolectric.buildService(MonitorService.class, started).create().startCommand(0, 1).get();
	}

	protected static void idle() {
		// Runs every task queued on the main looper, including broadcast receivers and posted
		// runnables.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 20 s, idling on each round so that work posted back from
		// other threads gets to run.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	/** Presses one of a shown dialog's buttons and lets its handler run. */
	protected static void press(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		// Idles so that whatever the click posted runs before the caller's checks.
		idle();
	}

	protected long broadcastsSent(String action) {
		// Counts every broadcast sent so far with that action. Tests compare the count before and
		// after a step.
		return shadowOf(app).getBroadcastIntents().stream().filter(intent -> action.equals(intent.getAction())).count();
	}

	protected static String today() {
		// Formats the current time with the app's own date formatter, so the result matches the
		// date strings that the tests query in the bytes table.
		return Global.tempDate.format(System.currentTimeMillis());
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
