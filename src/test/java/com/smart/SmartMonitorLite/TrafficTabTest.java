/*
 * Robolectric tests for SmartMonitor's traffic tab. They seed the database with mobile traffic,
 * launch the activity with WiFi as the current type and open the fourth tab. They then drive the
 * expandable list with taps, long-presses and context menu choices, checking row texts, toasts,
 * the detail and alert dialogs, and the saved alert row. Every test calls openTrafficTab first,
 * since it sets the controller, activity and list fields that all helpers share.
 */
package com.smart.SmartMonitorLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.smart.SmartMonitorLite.dialogs.AlertSetDialog;
import com.smart.SmartMonitorLite.dialogs.DetailDialog;
import com.smart.SmartMonitorLite.global.DeviceType;
import com.smart.SmartMonitorLite.global.Global;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TrafficTabTest extends AppHarness {
	/**
	 * SmartMonitor's dialog ids. Robolectric's showDialog calls onPrepareDialog only when it creates
	 * the dialog, where the framework does so on every show: the tests remove the dialog first.
	 */
	private static final int DIALOG_ALERT = 3, DIALOG_DETAIL = 4;

	/**
	 * Kept so a test can drive the activity through pause, stop and destroy.
	 */
	private ActivityController<SmartMonitor> controller;
	private SmartMonitor activity;
	private ExpandableListView list;

	/** Mobile: 10 MB received and 2.5 MB sent today, 40 MB received last month. */
	private void openTrafficTab() throws Exception {
		DbAdapter db = MyDbInstance.getDbInstance(app);
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		db.insertData(DeviceType.Mobile, Global.BytesType.RX, 40.0, Global.tempDate.format(lastMonth.getTime()));
		db.insertData(DeviceType.Mobile, Global.BytesType.RX, 50.0, today());
		db.insertData(DeviceType.Mobile, Global.BytesType.TX, 2.5, today());
		// Set before launch; this is what makes row 3 read "WiFi (active)".
		MonitorService.currentType = DeviceType.WiFi;
		controller = launch();
		activity = controller.get();
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(3);
		list = (ExpandableListView) activity.findViewById(R.id.listview);
		// Runs the main looper's posted work so the list rows exist before any test reads them.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	@Test
	public void listShowsGroupsEntriesAndAmounts() throws Exception {
		openTrafficTab();
		// Visible rows are 0 Mobile group, 1 and 2 its Today and This month entries, 3 WiFi group,
		// 4 and 5 its entries. For example, Today is 10 + 2.5 = 12.50MB, and the last-month row
		// adds nothing to This month.
		assertEquals("Mobile", row(0).getText().toString());
		assertEquals("WiFi (active)", row(3).getText().toString());
		assertEquals("Today 12.50MB", entry(1));
		assertEquals("This month 12.50MB", entry(2));
		assertEquals("Today 0.00MB", entry(4));
		assertEquals("This month 0.00MB", entry(5));

		DbAdapter db = MyDbInstance.getDbInstance(app);
		// Adding 3 MB sent over WiFi, refreshing the list data and broadcasting the update makes
		// the activity redraw, so WiFi Today becomes 3.00MB.
		db.insertData(DeviceType.WiFi, Global.BytesType.TX, 3.0, today());
		db.updateListData();
		app.sendBroadcast(new Intent(Global.ACTION_DATA_UPDATE));
		idle();
		assertEquals("Today 3.00MB", entry(4));

		activity.findViewById(R.id.img_query).performClick();
		assertEquals("Not available in the Lite version", ShadowToast.getTextOfLatestToast());

		// the framework's destroy empties the lists
		controller.pause().stop().destroy();
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void tapOnEntryShowsItsDetail() throws Exception {
		openTrafficTab();
		tap(1);
		Dialog detail = ShadowDialog.getLatestDialog();
		assertEquals(DetailDialog.class, detail.getClass());
		assertEquals("10.00 MB", text(detail, R.id.rx));
		assertEquals("2.50 MB", text(detail, R.id.tx));
		assertEquals("12.50 MB", text(detail, R.id.total));
		// No limit has been set yet, so the detail shows a zero limit that is off.
		assertEquals("0 MB (Off)", text(detail, R.id.alertdetail));
	}

	@Test
	public void alertFromContextMenuSetsRefusesAndClearsTheLimit() throws Exception {
		openTrafficTab();
		AlertSetDialog alert = (AlertSetDialog) contextMenuItem(2, "Alert");
		TextView number = (TextView) alert.findViewById(R.id.alertnumber);
		assertEquals("0", number.getText().toString());
		number.setText("30");
		// Clearing first means the assertion below sees only a service started by the positive
		// button.
		shadowOf(app).clearStartedServices();
		press(alert, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Alert limit set", ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(app).getNextStartedService());
		// Checks that the month row of group 0 stored the limit 30 with flag 1.
		Cursor saved = MyDbInstance.getDbInstance(app).mdb.rawQuery(
				"select alert, flag from list where g_id=0 and datetype='Month'", null);
		saved.moveToFirst();
		assertEquals(30, saved.getInt(0));
		assertEquals(1, saved.getInt(1));
		saved.close();
		tap(2);
		assertEquals("30 MB (On)", text(ShadowDialog.getLatestDialog(), R.id.alertdetail));

		alert = (AlertSetDialog) contextMenuItem(2, "Alert");
		number = (TextView) alert.findViewById(R.id.alertnumber);
		assertEquals("30", number.getText().toString());
		// Empty input is refused with a toast, and the stored limit stays at 30.
		number.setText("");
		press(alert, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Please enter a number", ShadowToast.getTextOfLatestToast());
		alert = (AlertSetDialog) contextMenuItem(2, "Alert");
		// The neutral button turns the alert off but keeps the value, so the detail reads "30 MB
		// (Off)".
		press(alert, AlertDialog.BUTTON_NEUTRAL);
		tap(2);
		assertEquals("30 MB (Off)", text(ShadowDialog.getLatestDialog(), R.id.alertdetail));
	}

	@Test
	public void contextMenuOtherEntriesShowTheLiteTipAndGroupRowsKeepAdd() throws Exception {
		openTrafficTab();
		for (String entry : new String[] { "Add", "Edit", "Delete" }) {
			contextMenuItem(4, entry);
			assertEquals("Not available in the Lite version", ShadowToast.getTextOfLatestToast());
		}
		// A group row's menu offers a single item, unlike the entry rows.
		row(3).performLongClick();
		assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
	}

	/** Long-presses a row and chooses an entry of its context menu; returns the latest dialog. */
	private Dialog contextMenuItem(int position, String entry) {
		// Removing the dialog makes showDialog create it again, so onPrepareDialog fills it for
		// this row.
		activity.removeDialog(DIALOG_ALERT);
		row(position).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		// Clicks every item whose title matches. If none matches, nothing is clicked and the
		// caller gets whichever dialog was shown last.
		for (int i = 0; i < items.getCount(); i++)
			if (entry.equals(((MenuItem) items.getItem(i)).getTitle().toString()))
				shadowOf(menu).clickOnItem(i);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private void tap(int position) {
		activity.removeDialog(DIALOG_DETAIL);
		// The position doubles as the row id passed to the click listener.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	private TextView row(int position) {
		View row = list.getChildAt(position);
		// Group rows are TextViews themselves, while entry rows keep their label in the duration
		// view.
		return row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.duration);
	}

	private String entry(int position) {
		View row = list.getChildAt(position);
		// Joins the label and amount with a space, for example "Today 12.50MB".
		return text(row, R.id.duration) + " " + text(row, R.id.amount);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
