/*
 * Reaches the Setting preference screen, the Backup and BatteryDetail activities and the Common
 * check from a launched main screen, and checks how each reacts to input. Covered are the
 * update-interval preference, the reset confirmation, outside links, the SD-card export, decoding
 * of battery broadcasts and wrong registration codes. opened replays the intent that the previous
 * activity started, so each screen gets the same extras it would get in use. click finds a
 * preference by its key string and clicks its row in the root adapter.
 */
package com.smart.SmartMonitorLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.smart.SmartMonitorLite.global.DeviceType;
import com.smart.SmartMonitorLite.global.Global;
import com.smart.SmartMonitorLite.global.Global.BytesType;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppHarness {
	/** Opens the screen that the activity started last, as the framework would. */
	private <T extends Activity> T opened(Activity from, Class<T> screen) {
		// Asserts that the latest started intent targets the expected screen, then builds that
		// screen with the same intent.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	private Setting openSetting() throws Exception {
		SmartMonitor main = launch().get();
		// Menu item 2 starts the settings screen.
		shadowOf(main).clickMenuItem(2);
		return opened(main, Setting.class);
	}

	private static void click(Setting setting, int key) {
		PreferenceScreen screen = setting.getPreferenceScreen();
		ListAdapter items = screen.getRootAdapter();
		// Every row whose preference key equals the string resource is clicked, with i passed as
		// both position and id.
		for (int i = 0; i < items.getCount(); i++)
			if (setting.getString(key).equals(((Preference) items.getItem(i)).getKey()))
				screen.onItemClick(null, null, i, i);
		idle();
	}

	@Test
	public void updateIntervalIsStoredAsIntAndFallsBackToFive() throws Exception {
		Setting setting = openSetting();
		EditTextPreference interval = (EditTextPreference) setting.findPreference("update_interval");
		assertEquals("Traffic is updated every 5 minutes", interval.getSummary().toString());
		String[] typed = { "12", "", "0", "abc" };
		// Typed text paired with the value expected to be stored: 12 stays 12, while empty, 0 and
		// non-numeric text all fall back to 5.
		int[] stored = { 12, 5, 5, 5 };
		for (int i = 0; i < typed.length; i++) {
			interval.setText(typed[i]);
			idle();
			assertEquals("Traffic is updated every " + stored[i] + " minutes", interval.getSummary().toString());
			// Stored as an int under the interval key and mirrored in MonitorService.INTERVAL.
			assertEquals(stored[i], PreferenceManager.getDefaultSharedPreferences(app).getInt("interval", -1));
			assertEquals(stored[i], MonitorService.INTERVAL);
		}
	}

	@Test
	public void resetAsksFirstAndClearsTheRunningServicesData() throws Exception {
		Setting setting = openSetting();
		// No active network, so starting the service adds no traffic rows of its own.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		startedService();
		DbAdapter db = MyDbInstance.getDbInstance(app);
		db.insertData(DeviceType.Mobile, BytesType.RX, 5.0, "20240102");

		click(setting, R.string.key_reset);
		// Declining shows a toast, sends no reset broadcast and leaves the single row in place.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Nothing changed", ShadowToast.getTextOfLatestToast());
		assertEquals(0, broadcastsSent(Global.Reset));
		assertEquals(1, DatabaseUtils.queryNumEntries(db.mdb, "bytes"));

		click(setting, R.string.key_reset);
		// Confirming sends one reset broadcast, and the running service's handling of it empties
		// the bytes table.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Traffic data cleared", ShadowToast.getTextOfLatestToast());
		assertEquals(1, broadcastsSent(Global.Reset));
		assertEquals(0, DatabaseUtils.queryNumEntries(db.mdb, "bytes"));
	}

	@Test
	public void linksOpenMarketMailAndWebsiteOrToastWithoutAnApp() throws Exception {
		Setting setting = openSetting();
		click(setting, R.string.key_version);
		Intent market = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=Examplesoft Smart Monitor", market.getDataString());
		click(setting, R.string.key_license);
		assertEquals(market.getDataString(), shadowOf(setting).getNextStartedActivity().getDataString());
		click(setting, R.string.key_mail);
		Intent mail = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@examplesoft.example", mail.getDataString());
		assertEquals("SmartMonitorLite 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		click(setting, R.string.key_website);
		assertEquals("http://www.examplesoft.example", shadowOf(setting).getNextStartedActivity().getDataString());
		click(setting, R.string.key_restore);
		assertEquals("Not available in the Lite version", ShadowToast.getTextOfLatestToast());

		// With this set, starting an activity that nothing resolves fails, and the screen reports
		// that with a toast.
		shadowOf(app).checkActivities(true);
		click(setting, R.string.key_version);
		assertEquals("no Market found", ShadowToast.getTextOfLatestToast());
		click(setting, R.string.key_mail);
		assertEquals("no Mail client found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backupExportsBothTablesToTheCardOrRefusesWithoutOne() throws Exception {
		Setting setting = openSetting();
		MyDbInstance.getDbInstance(app).insertData(DeviceType.WiFi, BytesType.TX, 7.5, "20240102");
		// With the card removed, the backup screen says so and refuses to export.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(setting, R.string.key_backup);
		Backup backup = opened(setting, Backup.class);
		assertEquals("SD card not present", text(backup, R.id.sdcardStatus));
		backup.findViewById(R.id.backupBtn).performClick();
		assertEquals("You dont't have a SDCARD instered", ShadowToast.getTextOfLatestToast());
		File folder = new File(Environment.getExternalStorageDirectory(), "SmartMonitorBackup");
		// No folder is created and the screen stays open.
		assertFalse(folder.exists());
		assertFalse(backup.isFinishing());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(setting, R.string.key_backup);
		backup = opened(setting, Backup.class);
		assertEquals("SD card present", text(backup, R.id.sdcardStatus));
		// The default name is eight digits, a dash and six digits.
		assertTrue(text(backup, R.id.backupfilename).matches("\\d{8}-\\d{6}"));
		String name = "typed";
		((TextView) backup.findViewById(R.id.backupfilename)).setText(name);
		backup.findViewById(R.id.backupBtn).performClick();
		assertTrue(backup.isFinishing());
		// The file is the typed name plus .xml inside the SmartMonitorBackup folder on the card.
		String xml = new String(Files.readAllBytes(new File(folder, name + ".xml").toPath()));
		assertTrue(xml.startsWith("<export-database name='"));
		// Each row is written as col elements in table column order, with bytes_type 1 for this TX
		// row.
		assertTrue(xml.contains("<table name='bytes'><row><col name='_id'>0</col><col name='dev_type'>WiFi</col>"
				+ "<col name='bytes_type'>1</col><col name='amount'>7.5</col><col name='date'>20240102</col></row></table>"));
		assertTrue(xml.contains("<table name='list'>"));
		assertTrue(xml.endsWith("</export-database>"));
	}

	@Test
	public void batteryDetailShowsTheBroadcastAndATapCloses() throws Exception {
		SmartMonitor main = launch().get();
		main.findViewById(R.id.battery_detail).performClick();
		BatteryDetail detail = opened(main, BatteryDetail.class);
		// Temperature arrives in tenths of a degree: 315 shows as 31.5 °C and -5 as -0.5 °C.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 77).putExtra("temperature", 315)
				.putExtra("technology", "Li-ion").putExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
		idle();
		assertEquals("Charging (AC)", text(detail, R.id.status));
		assertEquals("77%", text(detail, R.id.level));
		assertEquals("31.5 \u00B0C", text(detail, R.id.temperature));
		assertEquals("Li-ion", text(detail, R.id.technology));
		assertEquals("Good", text(detail, R.id.health));
		// No capacity is shown, so the text stays Unknown.
		assertEquals("Unknown", text(detail, R.id.capa));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", -5));
		idle();
		assertEquals("-0.5 \u00B0C", text(detail, R.id.temperature));

		// Each case is status, plugged and health. The shown array holds the expected status and
		// health text at the same index.
		int[][] cases = { { BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB,
				BatteryManager.BATTERY_HEALTH_OVERHEAT }, { BatteryManager.BATTERY_STATUS_DISCHARGING, 0,
				BatteryManager.BATTERY_HEALTH_DEAD }, { BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0,
				BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE }, { BatteryManager.BATTERY_STATUS_FULL, 0,
				BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE }, { BatteryManager.BATTERY_STATUS_UNKNOWN, 0,
				BatteryManager.BATTERY_HEALTH_UNKNOWN } };
		String[][] shown = { { "Charging (USB)", "Overheat" }, { "Discharging", "Dead" },
				{ "Not charging", "Over voltage" }, { "Full", "Unspecified failure" }, { "Unknown", "Unknown" } };
		for (int i = 0; i < cases.length; i++) {
			app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", cases[i][1])
					.putExtra(BatteryManager.EXTRA_STATUS, cases[i][0]).putExtra(BatteryManager.EXTRA_HEALTH, cases[i][2]));
			idle();
			assertEquals(shown[i][0], text(detail, R.id.status));
			assertEquals(shown[i][1], text(detail, R.id.health));
		}

		// A single ACTION_UP closes the screen.
		detail.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void registrationCheckRefusesWrongCodes() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Before READ_PHONE_STATE is granted, a code is refused with -1.
		assertEquals(-1, new Common(app).OUT("ABCDEFG"));
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf(telephony).setDeviceId("356938035643809");
		Common check = new Common(app);
		// A null code yields INPUT_NULL, which is separate from the -1 given to a wrong or empty
		// code.
		assertEquals(Common.INPUT_NULL, check.OUT(null));
		assertEquals(-1, check.OUT("ABCDEFG"));
		assertEquals(-1, check.OUT(""));
	}
}
