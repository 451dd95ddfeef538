/*
 * Tests the background service and the traffic database it writes to. Covered are start-up
 * counting from the interface counters, tick, connectivity, WiFi, battery, reset and boot
 * broadcasts, alert notifications, and DbAdapter's insert and date-range queries. Most tests seed
 * rows with insertData, set the active network through the shadow ConnectivityManager, start the
 * service through the harness, and then send broadcasts followed by idle. Expected values are read
 * back as SQL sums over the bytes table.
 */
package com.smart.SmartMonitorLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.smart.SmartMonitorLite.global.DataQueryType;
import com.smart.SmartMonitorLite.global.DateType;
import com.smart.SmartMonitorLite.global.DeviceType;
import com.smart.SmartMonitorLite.global.Global;
import com.smart.SmartMonitorLite.global.Global.BytesType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class MonitorServiceTest extends AppHarness {
	/**
	 * The same database object the service uses within one test.
	 */
	private DbAdapter db() {
		return MyDbInstance.getDbInstance(app);
	}

	private void network(NetworkInfo active) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
	}

	private static NetworkInfo connected(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	private MonitorService startService() {
		app.startService(new Intent(app, MonitorService.class));
		return startedService();
	}

	/**
	 * Finds the default-route interface, whose destination column in /proc/net/route contains
	 * 00000000. It then reads that interface's rx or tx byte counter from sysfs and divides by
	 * 1048576 to get MB.
	 */
	private static double counterMB(String direction) throws Exception {
		String iface = null;
		for (String line : Files.readAllLines(new File("/proc/net/route").toPath()))
			if (line.split("\t+")[1].contains("00000000")) {
				iface = line.split("\t+")[0];
				break;
			}
		String path = "/sys/class/net/" + iface + "/statistics/" + direction + "_bytes";
		return Double.parseDouble(Files.readAllLines(new File(path).toPath()).get(0)) / 1048576.0;
	}

	private double amount(String where) {
		// The where text is pasted straight into the SQL, so callers pass literal clauses with
		// quoted strings.
		Cursor c = db().mdb.rawQuery("select sum(amount) from bytes where " + where, null);
		c.moveToFirst();
		// With no matching rows the sum is NULL, which getDouble reads as 0.
		double amount = c.getDouble(0);
		c.close();
		return amount;
	}

	@Test
	public void startCountsTheActiveInterfaceAndTicksUpdateTheMainScreen() throws Exception {
		network(connected(ConnectivityManager.TYPE_MOBILE));
		double rxBefore = counterMB("rx"), txBefore = counterMB("tx");
		startService();
		double rxAfter = counterMB("rx"), txAfter = counterMB("tx");
		double rx = amount("_id=0 and dev_type='Mobile' and bytes_type=0 and date='" + today() + "'");
		double tx = amount("_id=0 and dev_type='Mobile' and bytes_type=1 and date='" + today() + "'");
		// The stored amount must fall between the counter values read before and after the start,
		// because the service read the counter in between.
		assertTrue(rx >= rxBefore && rx <= rxAfter);
		assertTrue(tx >= txBefore && tx <= txAfter);
		assertEquals(DeviceType.Mobile, MonitorService.currentType);

		// With the activity flagged as running, INTERVAL ticks send no update and the next tick
		// sends exactly one.
		Global.isActivityRunning = true;
		long sent = broadcastsSent(Global.ACTION_DATA_UPDATE);
		for (int tick = 0; tick < MonitorService.INTERVAL; tick++)
			app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		assertEquals(sent, broadcastsSent(Global.ACTION_DATA_UPDATE));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		assertEquals(sent + 1, broadcastsSent(Global.ACTION_DATA_UPDATE));
	}

	@Test
	public void connectivityChangesSwitchTheNetworkType() throws Exception {
		network(null);
		startService();
		// Starting with no active network leaves the type at -1.
		assertEquals(-1, MonitorService.currentType);
		Global.isActivityRunning = true;
		long sent = broadcastsSent(Global.ACTION_DATA_UPDATE);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected(ConnectivityManager.TYPE_WIFI)));
		idle();
		assertEquals(DeviceType.WiFi, MonitorService.currentType);
		// the update follows 3 s after connecting
		waitFor(() -> broadcastsSent(Global.ACTION_DATA_UPDATE) > sent);

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.DISCONNECTED)));
		idle();
		assertEquals(-1, MonitorService.currentType);
		// Set to Mobile so that the no-connectivity broadcast has a type to clear.
		MonitorService.currentType = DeviceType.Mobile;
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		idle();
		assertEquals(-1, MonitorService.currentType);

		// Disabling WiFi after it was enabled moves the WiFi series to one past the highest WiFi
		// id stored.
		int wifiSeries = db().wifiMaxDbId;
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)
				.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		idle();
		assertEquals(db().getMaxDbId(DeviceType.WiFi) + 1, db().wifiMaxDbId);
		assertTrue(db().wifiMaxDbId > wifiSeries);
	}

	@Test
	public void insertDataKeepsTodaysShareAndStartsANewSeriesOnACounterRestart() {
		DbAdapter db = db();
		// A reading of 300 and then 350 on the next day stores a 50 MB share for that day. A later
		// 360 on the same day raises it to 60 instead of adding a row, so two rows remain.
		db.insertData(DeviceType.Mobile, BytesType.RX, 300.0, "20240101");
		db.insertData(DeviceType.Mobile, BytesType.RX, 350.0, "20240102");
		assertEquals(50.0, amount("_id=0 and date='20240102'"), 1e-9);
		db.insertData(DeviceType.Mobile, BytesType.RX, 360.0, "20240102");
		assertEquals(60.0, amount("_id=0 and date='20240102'"), 1e-9);
		assertEquals(2, DatabaseUtils.queryNumEntries(db.mdb, "bytes"));

		// 20 is below the last reading of 360. Mobile series 1 opens with 20 for the same day,
		// series 0 keeps its 60, and the WiFi series stays 0.
		db.insertData(DeviceType.Mobile, BytesType.RX, 20.0, "20240102");
		assertEquals(1, db.mobileMaxDbId);
		assertEquals(20.0, amount("_id=1 and date='20240102'"), 1e-9);
		assertEquals(60.0, amount("_id=0 and date='20240102'"), 1e-9);
		assertEquals(0, db.wifiMaxDbId);
	}

	@Test
	public void reachedAlertsNotifyVibrateAndClearTheirFlag() {
		Calendar earlier = Calendar.getInstance();
		earlier.add(Calendar.DAY_OF_MONTH, -2);
		// With 4 MB two days back and a reading of 10 today, today's share is 6 MB and the three
		// days hold 10 MB in total.
		db().insertData(DeviceType.Mobile, BytesType.RX, 4.0, Global.tempDate.format(earlier.getTime()));
		db().insertData(DeviceType.Mobile, BytesType.RX, 10.0, today());
		ArrayList<DataQueryType> mobile = new ArrayList<DataQueryType>(Arrays.asList(
				new DataQueryType(0, 0.0, 6, 1, DateType.Day), new DataQueryType(2, 0.0, 10, 1, DateType.Day),
				new DataQueryType(0, 0.0, 100, 1, DateType.Month)));
		db().insertListData(mobile, new ArrayList<DataQueryType>());
		network(null);
		startService();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is posted, read under id 2, and its text names the 10 MB limit.
		assertEquals(1, shadowOf(notifications).size());
		Notification latest = shadowOf(notifications).getNotification(2);
		assertNotNull(latest);
		assertEquals("Mobile traffic of the recent 3 Day periods has reached 10 MB",
				latest.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Traffic alert", latest.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(480, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// Ordered by limit: the 6 and 10 MB entries are reached, hold 6 and 10 MB, and have their
		// flags cleared to 0, while the 100 MB monthly entry keeps flag 1.
		Cursor flags = db().mdb.rawQuery("select flag, amount from list order by alert", null);
		flags.moveToFirst();
		assertEquals(0, flags.getInt(0));
		assertEquals(6.0, flags.getDouble(1), 1e-9);
		flags.moveToNext();
		assertEquals(0, flags.getInt(0));
		assertEquals(10.0, flags.getDouble(1), 1e-9);
		flags.moveToNext();
		assertEquals(1, flags.getInt(0));
		flags.close();
	}

	@Test
	public void unpluggingAfterChargingStoresTheHistoryTheSystemTabShows() throws Exception {
		SmartMonitor activity = launch().get();
		startedService();
		// A plugged value of 1 marks charging. Unplugging at level 80 then stores that level and
		// the current time in preferences.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 90).putExtra("plugged", 1));
		idle();
		assertTrue(MonitorService.isCharging);
		assertEquals("Charging", text(activity, R.id.last_level));
		long unplugged = System.currentTimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("plugged", 0));
		idle();
		assertFalse(MonitorService.isCharging);
		assertEquals(80, PreferenceManager.getDefaultSharedPreferences(app).getInt("LastLevel", -1));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("LastChargeTime", 0) >= unplugged);
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(intent -> Global.ACTION_BATTERY_UPDATE.equals(intent.getAction())));
		assertEquals("Level before charging: 80%", text(activity, R.id.last_level));
		// Read right after unplugging, the elapsed time is under a minute.
		assertEquals("0.00 minutes since unplugged", text(activity, R.id.passed_time));
	}

	@Test
	public void resetClearsAllTrafficAndRestartsTheSeries() throws Exception {
		// The drop from 300 to 20 opens Mobile series 1, and WiFi's id is forced to 3, so the
		// reset has non-zero ids to clear.
		db().insertData(DeviceType.Mobile, BytesType.RX, 300.0, "20240101");
		db().insertData(DeviceType.Mobile, BytesType.RX, 20.0, "20240102");
		db().insertData(DeviceType.WiFi, BytesType.RX, 5.0, "20240102");
		db().wifiMaxDbId = 3;
		network(connected(ConnectivityManager.TYPE_MOBILE));
		startService();
		app.sendBroadcast(new Intent(Global.Reset));
		idle();
		assertEquals(0, db().mobileMaxDbId);
		assertEquals(0, db().wifiMaxDbId);
		assertEquals(0, DatabaseUtils.queryNumEntries(db().mdb, "list"));
		// the update after the reset opens series 0 with today's rows only
		assertEquals(2, DatabaseUtils.queryNumEntries(db().mdb, "bytes", "_id=0 and date=?", new String[] { today() }));
		assertEquals(2, DatabaseUtils.queryNumEntries(db().mdb, "bytes"));
	}

	@Test
	public void bootStartsTheServiceAndMovesBothSeriesOn() throws Exception {
		// Before the simulated reboot, Mobile stands at series 1 and WiFi at 0.
		db().insertData(DeviceType.Mobile, BytesType.RX, 300.0, "20240101");
		db().insertData(DeviceType.Mobile, BytesType.RX, 20.0, "20240102");
		db().insertData(DeviceType.WiFi, BytesType.RX, 5.0, "20240102");
		// Drops the singletons and flags as a new process would. The database file itself stays.
		freshProcess();
		network(null);
		// The boot broadcast sets isReboot and requests the service, and the service start clears
		// the flag again.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertTrue(Global.isReboot);
		startedService();
		assertFalse(Global.isReboot);
		// Both series move one past where they stood: Mobile from 1 to 2 and WiFi from 0 to 1.
		assertEquals(2, db().mobileMaxDbId);
		assertEquals(1, db().wifiMaxDbId);
	}

	@Test
	public void customQuerySumsOneDirectionBetweenTwoDatesInEitherOrder() {
		DbAdapter db = db();
		db.insertData(DeviceType.Mobile, BytesType.RX, 10.0, "20240101");
		db.insertData(DeviceType.Mobile, BytesType.RX, 15.0, "20240102");
		db.insertData(DeviceType.Mobile, BytesType.RX, 18.0, "20240103");
		db.insertData(DeviceType.Mobile, BytesType.TX, 4.0, "20240102");
		db.insertData(DeviceType.WiFi, BytesType.RX, 7.0, "20240102");
		// The RX shares per day are 10, 5 and 3 (10, 15 - 10, 18 - 15). So 01 to 02 gives 15, and
		// reversed dates 03 to 02 give 5 + 3 = 8. TX and WiFi each hold one day of 4 and 7.
		assertEquals(15.0, db.customQuery(DeviceType.Mobile, BytesType.RX, "20240101", "20240102"), 1e-9);
		assertEquals(8.0, db.customQuery(DeviceType.Mobile, BytesType.RX, "20240103", "20240102"), 1e-9);
		assertEquals(4.0, db.customQuery(DeviceType.Mobile, BytesType.TX, "20240101", "20240103"), 1e-9);
		assertEquals(7.0, db.customQuery(DeviceType.WiFi, BytesType.RX, "20240101", "20240103"), 1e-9);
		// A date that is not in the stored digit form yields -1.
		assertEquals(-1.0, db.customQuery(DeviceType.Mobile, BytesType.RX, "yesterday", "20240103"), 0);
	}
}
