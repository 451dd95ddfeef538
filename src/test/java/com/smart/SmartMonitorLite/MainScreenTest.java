/*
 * Drives the main SmartMonitor screen under Robolectric and checks what its four tabs show. Inputs
 * are stubbed system services or the host's own /proc files. Each test launches the activity
 * through the harness, changes one input (a settings value, a StatFs registration, a network
 * shadow or a broadcast), idles the main looper, then reads TextView and ProgressBar values. The
 * private helpers at the end synthesize swipes, parse meminfo lines and read several views at
 * once.
 */
package com.smart.SmartMonitorLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TabHost;

import com.smart.SmartMonitorLite.global.Global;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Static values that a test sets here, such as MonitorService.currentType, are reset by the
 * harness before the next test.
 */
public class MainScreenTest extends AppHarness {
	@Test
	public void startShowsFourTabsSetsTitlesAndLogoOpensMenu() throws Exception {
		// every tab and an update opened before the worker thread's first pass, which waits here
		MonitorService.currentType = ConnectivityManager.TYPE_WIFI;
		// The lock is held until the early activity has been paused and stopped, so all the work
		// inside happens before the worker thread's first pass.
		synchronized (MyDataInstance.class) {
			ActivityController<SmartMonitor> early = Robolectric.buildActivity(SmartMonitor.class).setup();
			// Starts from 1 because setup already shows tab 0, so this loop builds tabs 1 to 3.
			for (int i = 1; i < 4; i++)
				((TabHost) early.get().findViewById(R.id.tabhost)).setCurrentTab(i);
			app.sendBroadcast(new Intent(Global.ACTION_DATA_UPDATE));
			idle();
			assertEquals("Active network: WiFi", text(early.get(), R.id.nettype));
			early.pause().stop();
		}
		// Restored to -1 so that the launch below sees no active network.
		MonitorService.currentType = -1;

		SmartMonitor activity = launch().get();
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
		assertEquals("System status", text(activity, R.id.title));
		assertEquals("Storage", shadowOf(shadowOf(tabs).getSpecByTag("Storage")).getIndicatorLabel());

		String[] titles = { "Storage status", "Network status", "Traffic statistics", "System status" };
		for (int i = 0; i < 4; i++) {
			// (i + 1) % 4 visits tabs 1, 2, 3 and then 0. titles is therefore in that order, and
			// the last check returns to the system tab.
			tabs.setCurrentTab((i + 1) % 4);
			assertEquals(titles[i], text(activity, R.id.title));
		}
		// each tab was built on its first showing
		assertEquals("No active network", text(activity, R.id.nettype));
		assertEquals("IP address: no IP", text(activity, R.id.ipaddress));
		// Six rows in the traffic list once that tab has been built.
		assertEquals(6, ((ExpandableListView) activity.findViewById(R.id.listview)).getCount());

		// No options menu exists until the logo is clicked. The click opens one with three items,
		// the first being Refresh.
		assertNull(shadowOf(activity).getOptionsMenu());
		activity.findViewById(R.id.logo).performClick();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(menu);
		assertEquals("Refresh", menu.getItem(0).getTitle().toString());
		assertEquals(3, menu.size());
	}

	@Test
	public void systemTabShowsCpuMemoryScreenAndButtons() throws Exception {
		// A value of 128 in the 0 to 255 brightness range is expected to read as 50%, and 30000 ms
		// as 30 s.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		// A spinning thread puts real load on the CPU so the shown usage moves off 0%. It exits
		// once interrupted.
		Thread busy = new Thread(() -> { while (!Thread.currentThread().isInterrupted()) { } });
		busy.start();
		SmartMonitor activity;
		try {
			activity = launch().get();
			waitFor(() -> !text(activity, R.id.cpusage).equals("0%"));
		} finally {
			// Interrupted in finally so the thread ends even if launch or the wait fails.
			busy.interrupt();
		}
		int usage = Integer.parseInt(text(activity, R.id.cpusage).replace("%", ""));
		assertTrue(usage > 0 && usage <= 100);
		assertEquals(usage, progress(activity, R.id.cpuprogress));
		String model = "";
		// Takes the text after the colon and spaces on the first Processor or model name line of
		// the host's cpuinfo. model stays empty when neither line exists.
		for (String line : Files.readAllLines(new File("/proc/cpuinfo").toPath()))
			if (line.startsWith("Processor") || line.startsWith("model name")) {
				model = line.split(": +")[1];
				break;
			}
		assertEquals(model, text(activity, R.id.cpu));

		List<String> mem = Files.readAllLines(new File("/proc/meminfo").toPath());
		// Dropping MemAvailable leaves MemTotal, MemFree, Buffers and Cached as the first four
		// lines, in the order Linux writes them.
		mem.removeIf(line -> line.startsWith("MemAvailable"));
		// Free memory counts MemFree plus Buffers plus Cached. For example, a total of 8000000 kB
		// with 2000000 kB free gives a used share of (1 - 0.25) * 100 = 75%.
		double total = kB(mem.get(0)), free = kB(mem.get(1)) + kB(mem.get(2)) + kB(mem.get(3));
		assertEquals("Total: " + Global.numberFormat.format(total / 1024) + " MB", text(activity, R.id.memTotal));
		// Used memory is checked only after an update broadcast has made the screen refresh.
		app.sendBroadcast(new Intent(Global.ACTION_DATA_UPDATE));
		idle();
		// The cast truncates, so 74.9 becomes 74, matching both the text and the bar.
		int used = (int) ((1 - free / total) * 100);
		assertEquals("Used: " + used + "%", text(activity, R.id.memUsed));
		assertEquals(used, progress(activity, R.id.memprogress));

		assertEquals("Brightness: 50%", text(activity, R.id.backlight));
		assertEquals(50, progress(activity, R.id.lcdlevel));
		assertEquals("Screen timeout: 30 s", text(activity, R.id.screentimeout));
		// Each click toggles auto-rotation, first from 0 to 1 and then back to 0.
		activity.findViewById(R.id.orientation).performClick();
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
		activity.findViewById(R.id.orientation).performClick();
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));

		activity.findViewById(R.id.cpu_detail).performClick();
		assertEquals("Not available in the Lite version", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.battery_detail).performClick();
		assertEquals(BatteryDetail.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.more_display).performClick();
		assertEquals("com.android.settings.DISPLAY_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
		activity.findViewById(R.id.more_wifi).performClick();
		assertEquals("android.settings.WIFI_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void systemTabShowsBatteryLevelAndHistory() throws Exception {
		SmartMonitor activity = launch().get();
		assertEquals("No level before charging recorded", text(activity, R.id.last_level));
		assertEquals("No unplug time recorded", text(activity, R.id.passed_time));
		// The level extra is shown both as text and as bar progress.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
		idle();
		assertEquals("57%", text(activity, R.id.btylevel));
		assertEquals(57, progress(activity, R.id.btyprogress));
		// A battery broadcast without a level extra shows Unknown and an empty bar.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		idle();
		assertEquals("Unknown", text(activity, R.id.btylevel));
		assertEquals(0, progress(activity, R.id.btyprogress));

		long now = System.currentTimeMillis();
		// commit writes synchronously, so the update broadcast that follows reads these values.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("LastLevel", 40)
				.putLong("LastChargeTime", now - 30 * 60000).commit();
		app.sendBroadcast(new Intent(Global.ACTION_BATTERY_UPDATE));
		idle();
		assertEquals("Level before charging: 40%", text(activity, R.id.last_level));
		// 30 minutes are shown in minutes, while 90 minutes switch to hours: 90 / 60 = 1.50.
		assertEquals("30.00 minutes since unplugged", text(activity, R.id.passed_time));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("LastChargeTime", now - 90 * 60000).commit();
		app.sendBroadcast(new Intent(Global.ACTION_BATTERY_UPDATE));
		idle();
		assertEquals("1.50 hours since unplugged", text(activity, R.id.passed_time));

		// While charging, the level line reads Charging and the elapsed-time line is removed from
		// the layout.
		MonitorService.isCharging = true;
		app.sendBroadcast(new Intent(Global.ACTION_BATTERY_UPDATE));
		idle();
		assertEquals("Charging", text(activity, R.id.last_level));
		assertEquals(View.GONE, activity.findViewById(R.id.passed_time).getVisibility());
	}

	@Test
	public void storageTabShowsTriplesWithAndWithoutSdCard() throws Exception {
		// ShadowStatFs uses 4096-byte blocks, so 262144 blocks make 1024 MB with 65536 free (256
		// MB). Data is 2048/512 MB, cache is 100/50 MB and the card is 4096/3072 MB.
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 262144, 65536, 65536);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 524288, 131072, 131072);
		ShadowStatFs.registerStats(Environment.getDownloadCacheDirectory(), 25600, 12800, 12800);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1048576, 786432, 786432);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SmartMonitor activity = launch().get();
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(1);
		assertArrayEquals(new String[] { "Total: 1024 MB", "Used: 768 MB", "Free: 256 MB",
				"Total: 2048 MB", "Used: 1536 MB", "Free: 512 MB", "Total: 100 MB", "Used: 50 MB", "Free: 50 MB",
				"Total: 4096 MB", "Used: 1024 MB", "Free: 3072 MB" },
				texts(activity, R.id.systemtotal, R.id.systemused, R.id.systemfree, R.id.datatotal, R.id.dataused,
						R.id.datafree, R.id.cachetotal, R.id.cacheused, R.id.cachefree, R.id.sdcardtotal,
						R.id.sdcardused, R.id.sdcardfree));
		ProgressBar system = (ProgressBar) activity.findViewById(R.id.systemprogress);
		// Each bar's maximum is the total in MB and its progress is the used MB: 1024 and 768 for
		// system, and 4096 - 3072 = 1024 for the card.
		assertEquals(1024, system.getMax());
		assertEquals(768, system.getProgress());
		assertEquals(1024, progress(activity, R.id.sdcardprogress));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The unmount broadcast carries the card's path. With the state now removed, the tab shows
		// Removed and hides the bar and the free field.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		idle();
		assertEquals("Removed", text(activity, R.id.sdcardtotal));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.sdcardprogress).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.sdcardfree).getVisibility());
	}

	@Test
	public void networkTabShowsWifiAndFollowsItsBroadcasts() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Arguments are the detailed state, network type, subtype, availability and state.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = Shadow.newInstanceOf(WifiInfo.class);
		shadowOf(info).setSSID("home");
		shadowOf(info).setRssi(-60);
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
		SmartMonitor activity = launch().get();
		startedService();
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(2);

		// Expected address: the first one, in enumeration order, on an interface that is up and is
		// neither loopback nor link-local. It stays Unknown when the host has no such address.
		String ip = "Unknown";
		search: for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(face.getInetAddresses()))
				if (face.isUp() && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
					ip = "IP address: " + address.getHostAddress();
					break search;
				}
		assertEquals(ip, text(activity, R.id.ipaddress));
		assertEquals("Active network: WiFi", text(activity, R.id.nettype));
		// The expected SSID keeps its quotation marks.
		assertEquals("SSID: \"home\"", text(activity, R.id.ssid));
		// The bar is compared with the platform's split of RSSI into 10 levels, so -60 and -90 map
		// to different levels.
		assertEquals(WifiManager.calculateSignalLevel(-60, 10), progress(activity, R.id.wifiprogress));

		app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra("newRssi", -90));
		idle();
		assertEquals(WifiManager.calculateSignalLevel(-90, 10), progress(activity, R.id.wifiprogress));

		CheckBox wifiSwitch = (CheckBox) activity.findViewById(R.id.wifi_switch);
		assertTrue(wifiSwitch.isChecked());
		// Clicking turns WiFi off and greys out the switch until a WiFi state broadcast arrives.
		wifiSwitch.performClick();
		assertFalse(wifi.isWifiEnabled());
		assertFalse(wifiSwitch.isEnabled());
		// The network state broadcast refreshes the SSID line, which now has no access point.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		idle();
		assertEquals("No access point", text(activity, R.id.ssid));
		// A DISABLED state enables the switch again. A later broadcast with no state extra
		// disables it once more.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		idle();
		assertTrue(wifiSwitch.isEnabled());
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		idle();
		assertFalse(wifiSwitch.isEnabled());
	}

	@Test
	public void swipeMovesOneTabAndWrapsAround() throws Exception {
		SmartMonitor activity = launch().get();
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
		// A 40 px move leaves tab 0. A 100 px fall in x goes back one tab and wraps from 0 to 3,
		// and a 100 px rise goes forward and wraps from 3 to 0. A 51 px rise still moves, so the
		// threshold lies between 40 and 51 px.
		swipe(activity, 100, 60);
		assertEquals(0, tabs.getCurrentTab());
		swipe(activity, 200, 100);
		assertEquals(3, tabs.getCurrentTab());
		assertEquals("Traffic statistics", text(activity, R.id.title));
		swipe(activity, 100, 200);
		assertEquals(0, tabs.getCurrentTab());
		swipe(activity, 100, 151);
		assertEquals(1, tabs.getCurrentTab());
	}

	@Test
	public void optionsMenuRefreshesOpensPreferencesAndExits() throws Exception {
		SmartMonitor activity = launch().get();
		// Earlier start requests are cleared so that startedService picks up the start caused by
		// Refresh.
		shadowOf(app).clearStartedServices();
		shadowOf(activity).clickMenuItem(1);
		startedService();
		// the service's start counted the active interface's bytes for today
		assertEquals(2, android.database.DatabaseUtils.queryNumEntries(MyDbInstance.getDbInstance(app).mdb, "bytes"));
		shadowOf(activity).clickMenuItem(2);
		assertEquals(Setting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The search key is refused with false and a Lite toast.
		assertFalse(activity.onSearchRequested());
		assertEquals("Not available in the Lite version", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(3);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void copyFileCopiesInChunks() throws Exception {
		SmartMonitor activity = launch().get();
		// 1,200,000 bytes from a fixed seed of 7, so a failing run sees the same data again.
		byte[] data = new byte[1200000];
		new Random(7).nextBytes(data);
		File from = File.createTempFile("source", ".bin"), to = File.createTempFile("copy", ".bin");
		Files.write(from.toPath(), data);
		// A non-negative return counts as success, and the copy must then match byte for byte.
		assertTrue(activity.copyFile(from.getPath(), to.getPath()) >= 0);
		assertArrayEquals(data, Files.readAllBytes(to.toPath()));
	}

	private static void swipe(SmartMonitor activity, float from, float to) {
		// Down at x = from and up at x = to, both at y = 10. The swipe checks depend only on
		// horizontal distance and direction.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 10, 0));
	}

	private static double kB(String meminfoLine) {
		// A line such as "MemTotal:  8000000 kB" splits on runs of spaces into label, number and
		// unit, so the number is at index 1.
		return Double.parseDouble(meminfoLine.split(" +")[1]);
	}

	private static int progress(SmartMonitor activity, int id) {
		// Reads the current progress of a ProgressBar.
		return ((ProgressBar) activity.findViewById(id)).getProgress();
	}

	private static String[] texts(SmartMonitor activity, int... ids) {
		// Results follow the order of ids, so the expected array must list texts in the same
		// order.
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			texts[i] = text(activity, ids[i]);
		return texts;
	}
}
