/*
 * Main screen of a device monitor: a four-tab activity showing system (CPU, memory, battery,
 * display), storage, network and traffic figures. Only the system tab's views are looked up in
 * onCreate. The other tabs are set up the first time they are selected, and each isTab...InitDone
 * flag guards every later refresh so no path touches views that were never looked up. onStart
 * registers one broadcast receiver and starts a worker thread that samples CPU usage every two
 * seconds and posts results to a UI-thread Handler. UPDATE broadcasts drive autoUpdate, which
 * refreshes every initialised tab, and onStop unregisters the receiver and interrupts the worker.
 */
package com.smart.SmartMonitorLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.smart.SmartMonitorLite.dialogs.AlertSetDialog;
import com.smart.SmartMonitorLite.dialogs.DetailDialog;
import com.smart.SmartMonitorLite.global.DataQueryType;
import com.smart.SmartMonitorLite.global.DeviceType;
import com.smart.SmartMonitorLite.global.Global;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;

/**
 * One instance serves as click listener for both views and dialog buttons; the two onClick
 * overloads tell the sources apart by parameter type.
 */
public class SmartMonitor extends Activity implements View.OnClickListener,
		DialogInterface.OnClickListener {

	private Context mContext;

	private SharedPreferences settings;

	private TextView titleText;

	/**
	 * Network tab views; they stay null until initTabNetwork runs, which is why every use is
	 * behind isTabNetworkInitDone.
	 */
	private TextView ssidName, IPView, netType, cpuUsageView, btyLevel;

	private CheckBox orienCheckBox, wifiCheckBox;

	private ProgressBar cpuProgress, lcdProgress, btyProgress, wifiProgress;

	private String systemTabName, storageTabName, networkTabName, trafficTabName;

	/**
	 * Created in initTrafficLists and handed to MyListAdapter; autoUpdate refills these same
	 * objects, so the adapter shows new values after notifyDataSetChanged without being rebuilt.
	 */
	private ArrayList<DataQueryType> mobileList = null;

	private ArrayList<DataQueryType> wifiList = null;

	/**
	 * Assigned by the worker thread on its first run and null before that, so resumeUpdate checks
	 * it before reading memory data.
	 */
	private DataTool mDataTool = null;

	private DbAdapter mDbAdapter = null;

	private MyListAdapter mListAdapter;

	/**
	 * Dialog button clicks delete the selected entry only when they come from this dialog.
	 */
	private AlertDialog delDialog;

	private ExpandableListView mListView;

	private WifiManager wifiMgr;

	/**
	 * Position of the list row last chosen through the context menu or a child click;
	 * onPrepareDialog passes it to the dialogs and the delete handler uses it.
	 */
	private int groupPos, childPos;

	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching dialog once and onPrepareDialog
	 * refreshes it before each showing.
	 */
	private final int DIALOG_ALERT = 3;

	private final int DIALOG_DETAIL = 4;

	/**
	 * Message codes for mHandler; the worker posts them so that views are only changed on the UI
	 * thread.
	 */
	private final int MSG_CPU_REFRESH = 1;

	private final int MSG_INIT_TAB_SYSTEM = 4;

	private static final boolean DEBUG = false;

	/**
	 * Written by the worker thread and read by mHandler after a MSG_CPU_REFRESH message.
	 */
	private int cpuUsage = 0;

	private IntentFilter monitorIntentFilter, mediaIntentFilter;

	/**
	 * Set by the worker while it loops; resumeUpdate starts a new worker only when this is false,
	 * so at most one sampler runs per start.
	 */
	private boolean bCPURunning = false;

	/**
	 * Each flag is set at the end of its initTab method and never cleared; all refresh paths test
	 * them before touching that tab's views.
	 */
	private boolean isTabSystemInitDone = false, isTabStorageInitDone = false, isTabNetworkInitDone = false,
			isTabTrafficInitDone = false;

	private TabHost tabHost;

	private ProgressBar systemProgress, cacheProgress, sdcardProgress,
			dataProgress, memProgress;

	private TextView cacheUsedView, cacheAvailableView, cacheTotalView,
			backlightView, screenTimeOutView, lastLevelText, passedTimeText,
			systemUsedView, systemAvailableView, systemTotalView,
			sdcardUsedView, sdcardAvailableView, cpuView, memView, memUsed,
			sdcardTotalView, dataUsedView, dataAvailableView, dataTotalView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView adds content, otherwise
		// Android throws; the icon can only be set afterwards.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.main);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		mContext = this.getApplicationContext();

		settings = PreferenceManager.getDefaultSharedPreferences(mContext);

		// One receiver handles media, battery, wifi and the app's own update broadcasts. It is
		// registered in onStart and removed in onStop.
		// The media broadcasts carry the card's file: URI, which only a filter with that scheme matches.
		mediaIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		mediaIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaIntentFilter.addDataScheme("file");
		monitorIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		monitorIntentFilter.addAction("com.smart.SmartMonitorLite.UPDATE");
		monitorIntentFilter.addAction("com.smart.SmartMonitorLite.BATTERY");
		monitorIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		monitorIntentFilter.addAction("android.net.wifi.STATE_CHANGE");
		monitorIntentFilter.addAction("android.net.wifi.RSSI_CHANGED");

		systemTabName = getString(R.string.tab_sys);
		storageTabName = getString(R.string.tab_stor);
		networkTabName = getString(R.string.tab_net);
		trafficTabName = getString(R.string.tab_traf);

		tabHost = (TabHost) findViewById(R.id.tabhost);

		titleText = (TextView) this.findViewById(R.id.title);

		// setup() is required before addTab when the TabHost is found with findViewById instead of
		// being owned by a TabActivity.
		tabHost.setup();

		LayoutInflater inflater_tab = LayoutInflater.from(mContext);

		// All four layouts are inflated into the shared content view, and each addTab's setContent
		// picks which child id that tab shows.
		inflater_tab.inflate(R.layout.tab_sys, tabHost.getTabContentView());
		inflater_tab.inflate(R.layout.tab_storage, tabHost.getTabContentView());
		inflater_tab.inflate(R.layout.tab_net, tabHost.getTabContentView());
		inflater_tab.inflate(R.layout.tab_traffic, tabHost.getTabContentView());

		tabHost.addTab(tabHost.newTabSpec(systemTabName)
				.setIndicator(
						systemTabName,
						this.getResources()
								.getDrawable(R.drawable.sys))
				.setContent(R.id.tabSys));

		tabHost.addTab(tabHost.newTabSpec(storageTabName)
				.setIndicator(storageTabName, this.getResources().getDrawable(R.drawable.disk))
				.setContent(R.id.tabStorage));

		tabHost.addTab(tabHost.newTabSpec(networkTabName)
				.setIndicator(networkTabName, this.getResources().getDrawable(R.drawable.net))
				.setContent(R.id.tabDev));

		tabHost.addTab(tabHost.newTabSpec(trafficTabName)
				.setIndicator(
						trafficTabName,
						this.getResources()
								.getDrawable(R.drawable.traffic))
				.setContent(R.id.tabNet));

		// The listener is attached after this, so selecting the first tab here does not call
		// onTabChanged; the system tab is therefore initialised directly at the end of onCreate.
		tabHost.setCurrentTabByTag(systemTabName);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Any tag other than the first three falls to the last branch, which is the
				// traffic tab, since only four tabs exist.
				if (systemTabName.equals(tabId)) {
					titleText.setText(R.string.sysTitle);
					if (!isTabSystemInitDone)
						initTabSystem();
				} else if (storageTabName.equals(tabId)) {
					titleText.setText(R.string.storageTitle);
					if (!isTabStorageInitDone)
						initTabStorage();
				} else if (networkTabName.equals(tabId)) {
					titleText.setText(R.string.devTitle);
					if (!isTabNetworkInitDone)
						initTabNetwork();
				} else {
					titleText.setText(R.string.netTitle);
					if (!isTabTrafficInitDone)
						initTabTraffic();
				}
			}
		});

		findViewById(R.id.logo).setOnClickListener(this);

		initTabSystem();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The worker loop runs only while this shared flag is true, so it must be set before
		// resumeUpdate starts the thread.
		Global.isActivityRunning = true;
		// The same receiver is registered with two filters; the single unregisterReceiver in
		// onStop removes both registrations.
		registerReceiver(monitorReceiver, monitorIntentFilter);
		registerReceiver(monitorReceiver, mediaIntentFilter);
		updateBattery();
		resumeUpdate();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing the flag makes the worker leave its loop after its current sample even if the
		// interrupt is missed.
		Global.isActivityRunning = false;
		unregisterReceiver(monitorReceiver);
		if (systemUpdateThread != null) {
			systemUpdateThread.interrupt();
			systemUpdateThread = null;
			// A worker still inside top exits at its next sleep, so the next start runs a new one.
			bCPURunning = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mobileList != null) {
			mobileList.clear();
			wifiList.clear();
			mobileList = null;
			wifiList = null;
			mListAdapter = null;
		}
		mDbAdapter = null;
		mDataTool = null;
		monitorIntentFilter = null;
		mContext = null;
		// The ad view teardown is wrapped so any exception it throws is ignored and does not
		// interrupt activity destruction.
		try {
			AdView adView = (AdView) findViewById(R.id.umad);
			if (adView != null)
				adView.onDestroy();
		} catch (Exception e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();
		// For a group row getPackedPositionChild gives -1, so childPos is -1 whenever a group row
		// was long-pressed.
		groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

		// Add, edit and delete only show the lite tip; alert is the single item that opens a
		// dialog, and group rows never offer it because the context menu listener removes it.
		switch (item.getItemId()) {
		case R.id.add:
			Toast.makeText(mContext, R.string.tip_lite, Toast.LENGTH_SHORT).show();
			return true;
		case R.id.edit:
			Toast.makeText(mContext, R.string.tip_lite, Toast.LENGTH_SHORT).show();
			return true;
		case R.id.delete:
			Toast.makeText(mContext, R.string.tip_lite, Toast.LENGTH_SHORT).show();
			return true;
		case R.id.alert:
			showDialog(DIALOG_ALERT);
			return true;
		default:
		}
		return false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog call, unlike onCreateDialog, so each showing gets the current
		// groupPos and childPos.
		switch (id) {
		case DIALOG_ALERT:
			((AlertSetDialog) dialog).setArgs(groupPos, childPos);
			break;
		case DIALOG_DETAIL:
			((DetailDialog) dialog).setArgs(groupPos, childPos);
		default:
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Both dialogs share mListAdapter, which exists only after the traffic tab is set up; the
		// activity caches each dialog after the first build.
		switch (id) {
		case DIALOG_ALERT:
			dialog = new AlertSetDialog(this, mListAdapter);
			break;
		case DIALOG_DETAIL:
			dialog = new DetailDialog(this, mListAdapter);
		default:
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 1, 2 and 3 are matched by number in onOptionsItemSelected.
		menu.add(0, 1, 1, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);
		menu.add(0, 2, 2, R.string.menu_preference).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, 3, 3, R.string.exit)
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Id 1 refreshes by starting MonitorService, id 2 opens Setting and id 3 closes the
		// activity.
		switch (item.getItemId()) {
		case 1: {
			Intent intent = new Intent(mContext, MonitorService.class);
			startService(intent);
		}
			break;
		case 2: {
			Intent intent = new Intent(this, Setting.class);
			startActivity(intent);
		}
			break;
		case 3: {
			finish();
		}
			break;
		}
		return true;
	}

	@Override
	public boolean onSearchRequested() {
		Toast.makeText(mContext, R.string.tip_lite, Toast.LENGTH_SHORT).show();
		// Returning false means no search UI opens; the user only sees the tip.
		return false;
	}

	/**
	 * Horizontal touch positions at finger down and up, compared to detect a swipe.
	 */
	private float x1 = 0, x2 = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			x1 = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			x2 = event.getX();
			float deltax = x2 - x1;
			if (deltax > 50) {
				moveToTab(true);
			} else if (deltax < -50) {
				moveToTab(false);
			}
			break;
		}
		return true;
	}

	/**
	 * Wraps around the four tabs: moving right from index 3 goes to 0, moving left from 0 goes to
	 * 3.
	 */
	private void moveToTab(boolean right) {
		int id = tabHost.getCurrentTab();
		if (right) {
			if (id == 3)
				tabHost.setCurrentTab(0);
			else
				tabHost.setCurrentTab(id + 1);
		} else {
			if (id == 0)
				tabHost.setCurrentTab(3);
			else
				tabHost.setCurrentTab(id - 1);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.logo:
			this.openOptionsMenu();
			break;
		case R.id.more_wifi:
			Intent wifi_intent = new Intent("android.settings.WIFI_SETTINGS");
			startActivity(wifi_intent);
			break;
		// The box is disabled until the receiver sees WIFI_STATE_CHANGED report enabled or
		// disabled, so repeated taps cannot send a second request mid-transition.
		case R.id.wifi_switch:
			wifiMgr.setWifiEnabled(wifiCheckBox.isChecked());
			wifiCheckBox.setEnabled(false);
			break;
		case R.id.cpu_detail:
			Toast.makeText(mContext, R.string.tip_lite,
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.mem_detail:
			Toast.makeText(mContext, R.string.tip_lite,
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.battery_detail:
			Intent battery_intent = new Intent(mContext, BatteryDetail.class);
			startActivity(battery_intent);
			break;
		case R.id.more_display:
			Intent display_intent = new Intent("com.android.settings.DISPLAY_SETTINGS");
			startActivity(display_intent);
			break;
		// Writing a system setting requires the WRITE_SETTINGS permission; the checkbox state
		// already reflects the tap when this runs.
		case R.id.orientation:
			Settings.System.putInt(this.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION,
					orienCheckBox.isChecked() ? 1 : 0);
			break;
		case R.id.img_query:
			Toast.makeText(mContext, R.string.tip_lite,
					Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			if (dialog == delDialog) {
				mListAdapter.delEntery(groupPos, childPos);
				Toast.makeText(mContext, R.string.delmsg, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			Toast.makeText(mContext, R.string.nochange, Toast.LENGTH_SHORT)
					.show();
			break;
		}
	}

	/**
	 * Created while the activity is constructed on the UI thread, so handleMessage runs there and
	 * can touch views posted from the worker.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CPU_REFRESH: {
				cpuProgress.setProgress(cpuUsage);
				cpuUsageView.setText(cpuUsage + "%");
			}
				break;
			case MSG_INIT_TAB_SYSTEM: {
				cpuView.setText(DataTool.cpuInfo);
				// memTotal is divided by 1024 and shown with two decimals, as set by the worker
				// before it sends this message: 204800 gives 200.00.
				memView.setText(getString(R.string.totalmem,
						Global.numberFormat.format(DataTool.memTotal / 1024.00)));
			}
			}
		}
	};

	/**
	 * Looks up the system tab's views and registers its click targets; values are filled later by
	 * resumeUpdate, mHandler, updateBattery and the receiver.
	 */
	private void initTabSystem() {
		cpuView = (TextView) findViewById(R.id.cpu);
		memView = (TextView) findViewById(R.id.memTotal);
		cpuProgress = (ProgressBar) findViewById(R.id.cpuprogress);
		lcdProgress = (ProgressBar) findViewById(R.id.lcdlevel);
		cpuUsageView = (TextView) this.findViewById(R.id.cpusage);
		memUsed = (TextView) this.findViewById(R.id.memUsed);
		memProgress = (ProgressBar) findViewById(R.id.memprogress);
		backlightView = (TextView) this.findViewById(R.id.backlight);
		screenTimeOutView = (TextView) this.findViewById(R.id.screentimeout);
		lastLevelText = (TextView) this.findViewById(R.id.last_level);
		passedTimeText = (TextView) this.findViewById(R.id.passed_time);
		btyProgress = (ProgressBar) findViewById(R.id.btyprogress);
		btyLevel = (TextView) this.findViewById(R.id.btylevel);
		orienCheckBox = (CheckBox) this.findViewById(R.id.orientation);
		orienCheckBox.setOnClickListener(this);
		findViewById(R.id.mem_detail).setOnClickListener(this);
		findViewById(R.id.cpu_detail).setOnClickListener(this);
		findViewById(R.id.more_display).setOnClickListener(this);
		findViewById(R.id.battery_detail).setOnClickListener(this);
		findViewById(R.id.more_wifi).setOnClickListener(this);
		isTabSystemInitDone = true;
	}

	private void initTabStorage() {
		systemTotalView = (TextView) findViewById(R.id.systemtotal);
		systemAvailableView = (TextView) findViewById(R.id.systemfree);
		systemUsedView = (TextView) findViewById(R.id.systemused);
		systemProgress = (ProgressBar) findViewById(R.id.systemprogress);

		dataTotalView = (TextView) findViewById(R.id.datatotal);
		dataAvailableView = (TextView) findViewById(R.id.datafree);
		dataUsedView = (TextView) findViewById(R.id.dataused);
		dataProgress = (ProgressBar) findViewById(R.id.dataprogress);

		cacheTotalView = (TextView) findViewById(R.id.cachetotal);
		cacheAvailableView = (TextView) findViewById(R.id.cachefree);
		cacheUsedView = (TextView) findViewById(R.id.cacheused);
		cacheProgress = (ProgressBar) findViewById(R.id.cacheprogress);

		sdcardTotalView = (TextView) findViewById(R.id.sdcardtotal);
		sdcardAvailableView = (TextView) findViewById(R.id.sdcardfree);
		sdcardUsedView = (TextView) findViewById(R.id.sdcardused);
		sdcardProgress = (ProgressBar) findViewById(R.id.sdcardprogress);
		// mDataTool may still be unassigned by the worker thread, so the shared instance is taken here.
		updateStorage(MyDataInstance.getDataInstance(mContext).getStorage());
		isTabStorageInitDone = true;
	}

	/**
	 * Entries come in threes of total, used and available: 0–2 system, 3–5 data, 6–8 cache, 9–11
	 * SD card. An empty array leaves every view unchanged. Each bar takes total as its max and
	 * used as progress, so total 100 and used 40 fill 40 percent.
	 */
	private void updateStorage(int[] storageList) {
		if (storageList.length > 0) {
			systemTotalView.setText(getString(R.string.total, storageList[0]));
			systemUsedView.setText(getString(R.string.used, storageList[1]));
			systemAvailableView.setText(getString(R.string.available,
					storageList[2]));
			dataTotalView.setText(getString(R.string.total, storageList[3]));
			dataUsedView.setText(getString(R.string.used, storageList[4]));
			dataAvailableView.setText(mContext.getString(R.string.available,
					storageList[5]));
			cacheTotalView.setText(getString(R.string.total, storageList[6]));
			cacheUsedView.setText(mContext.getString(R.string.used,
					storageList[7]));
			cacheAvailableView.setText(getString(R.string.available,
					storageList[8]));
			systemProgress.setMax(storageList[0]);
			systemProgress.setProgress(storageList[1]);
			dataProgress.setMax(storageList[3]);
			dataProgress.setProgress(storageList[4]);
			cacheProgress.setMax(storageList[6]);
			cacheProgress.setProgress(storageList[7]);
			if (storageList.length > 9) {
				sdcardAvailableView.setVisibility(View.VISIBLE);
				sdcardProgress.setVisibility(View.VISIBLE);
				sdcardProgress.setMax(storageList[9]);
				sdcardProgress.setProgress(storageList[10]);
				sdcardTotalView.setText(mContext.getString(R.string.total,
						storageList[9]));
				sdcardUsedView.setText(mContext.getString(R.string.used,
						storageList[10]));
				sdcardAvailableView.setText(mContext.getString(
						R.string.available, storageList[11]));
			} else {
				// With nine entries or fewer, no SD card values are available; the card is shown
				// as removed, its used text is cleared and its bar and free text are hidden.
				sdcardTotalView.setText(R.string.removed);
				sdcardUsedView.setText("");
				sdcardAvailableView.setVisibility(View.INVISIBLE);
				sdcardProgress.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Reads the current network state once; later changes arrive through autoUpdate and the wifi
	 * broadcasts.
	 */
	private void initTabNetwork() {
		IPView = (TextView) this.findViewById(R.id.ipaddress);
		netType = (TextView) this.findViewById(R.id.nettype);
		wifiProgress = (ProgressBar) this.findViewById(R.id.wifiprogress);
		ssidName = (TextView) this.findViewById(R.id.ssid);
		wifiCheckBox = (CheckBox) this.findViewById(R.id.wifi_switch);
		// wifiMgr is first assigned here, so the wifi switch and the wifi receiver branches depend
		// on this tab having been opened.
		wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiCheckBox.setOnClickListener(this);
		wifiCheckBox.setChecked(wifiMgr.isWifiEnabled());
		if (MonitorService.currentType != DeviceType.none) {
			String IP = MyDataInstance.getDataInstance(mContext).getIpAddress();
			if (IP != null) {
				IPView.setText(mContext.getString(R.string.ipaddress, IP));
			} else {
				IPView.setText(R.string.unknown);
			}
			netType.setText(getString(
					R.string.active_network,
					DeviceType.getString(mContext,
							MonitorService.currentType)));
			if (MonitorService.currentType == DeviceType.WiFi) {
				WifiInfo mWifiInfo = wifiMgr.getConnectionInfo();
				ssidName.setText(mContext.getString(R.string.ssid,
						mWifiInfo.getSSID()));
				// With 10 levels calculateSignalLevel returns a value from 0 to 9.
				wifiProgress.setProgress(WifiManager.calculateSignalLevel(
						mWifiInfo.getRssi(), 10));
			} else {
				ssidName.setText(R.string.noAP);
				wifiProgress.setProgress(0);
			}
		} else {
			IPView.setText(mContext.getString(R.string.ipaddress,
					mContext.getString(R.string.no_ip)));
			netType.setText(R.string.no_network);
			ssidName.setText(R.string.noAP);
			wifiProgress.setProgress(0);
		}
		isTabNetworkInitDone = true;
	}

	/**
	 * Starts with the first row selected, builds and fills the lists, then binds them through the
	 * adapter; groups 0 and 1 are expanded so both lists show at once.
	 */
	private void initTabTraffic() {
		groupPos = 0;
		childPos = 0;
		initTrafficLists();
		mListAdapter = new MyListAdapter(mContext, mobileList, wifiList);
		mListView = (ExpandableListView) findViewById(R.id.listview);
		mListView.setAdapter(mListAdapter);
		mListView.setGroupIndicator(getResources().getDrawable(
				R.drawable.expandable_selector));
		mListView.expandGroup(0);
		mListView.expandGroup(1);
		findViewById(R.id.img_query).setOnClickListener(this);
		mListView
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

						// Group rows drop the entries that need a child item
						int type = ExpandableListView
								.getPackedPositionType(info.packedPosition);

						getMenuInflater().inflate(
								R.layout.contextmenu, menu);
						menu.setHeaderTitle(R.string.contextmenutitle);

						if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
							menu.removeItem(R.id.delete);
							menu.removeItem(R.id.edit);
							menu.removeItem(R.id.alert);
						}
					}
				});
		mListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						groupPos = groupPosition;
						childPos = childPosition;
						// onPrepareDialog reads the positions just stored, so they must be set
						// before showDialog.
						showDialog(DIALOG_DETAIL);
						return true;
					}
				});
		isTabTrafficInitDone = true;
	}

	/**
	 * Called for each UPDATE broadcast and refreshes only tabs whose views exist.
	 */
	private void autoUpdate() {
		if (isTabSystemInitDone) {
			MyDataInstance.getDataInstance(mContext).updateMemData();
			// The fraction becomes a whole percent by truncation: 0.637 gives 63.
			int memPercent = (int) (DataTool.memPercent * 100.00);
			memUsed.setText(mContext.getString(R.string.usedmemory, memPercent,
					"%"));
			memProgress.setProgress(memPercent);
		}
		updateBattery();
		if (isTabNetworkInitDone) {
			if (MonitorService.currentType != DeviceType.none) {
				String IP = MyDataInstance.getDataInstance(mContext).getIpAddress();
				if (IP != null) {
					IPView.setText(mContext.getString(R.string.ipaddress, IP));
				} else {
					IPView.setText(R.string.unknown);
				}
				netType.setText(getString(
						R.string.active_network,
						DeviceType.getString(mContext,
								MonitorService.currentType)));
			} else {
				IPView.setText(mContext.getString(R.string.ipaddress,
						mContext.getString(R.string.no_ip)));
				netType.setText(R.string.no_network);
			}
		}
		if (isTabTrafficInitDone) {
			// mDbAdapter was assigned by initTrafficLists before the traffic flag was set, so it
			// is present here.
			mDbAdapter.fillTrafficLists(mobileList, wifiList);
			mListAdapter.notifyDataSetChanged();
		}
	}

	private BroadcastReceiver monitorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// If a media broadcast arrives before the storage tab exists, none of the later
			// branches match its action, so it is ignored.
			if ((action.equals(Intent.ACTION_MEDIA_MOUNTED)
					|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) && isTabStorageInitDone)
				updateStorage(MyDataInstance.getDataInstance(mContext).getStorage());
			else if (action.equals(Intent.ACTION_BATTERY_CHANGED)
					&& isTabSystemInitDone) {
				// A missing level extra yields -1, which is shown as unknown with an empty bar.
				int level = intent.getIntExtra("level", -1);
				if (level != -1) {
					btyProgress.setProgress(level);
					btyLevel.setText(level + "%");
				} else {
					btyProgress.setProgress(0);
					btyLevel.setText(R.string.unknown);
				}
			} else if (action.equals("com.smart.SmartMonitorLite.UPDATE")) {
				autoUpdate();
			} else if (action.equals("com.smart.SmartMonitorLite.BATTERY")) {
				updateBattery();
			} else if (action
					.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
					&& isTabNetworkInitDone) {
				int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				// Transitional states such as enabling or disabling match no case and leave the
				// checkbox disabled until a final state arrives.
				switch (wifistate) {
				case WifiManager.WIFI_STATE_DISABLED:
					wifiCheckBox.setEnabled(true);
					ssidName.setText(R.string.noAP);
					wifiProgress.setProgress(0);
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					wifiCheckBox.setEnabled(true);
					break;
				case WifiManager.WIFI_STATE_UNKNOWN:
					wifiCheckBox.setEnabled(false);
					ssidName.setText(R.string.noAP);
					wifiProgress.setProgress(0);
					break;
				}
			} else if (action.equals("android.net.wifi.STATE_CHANGE")
					&& isTabNetworkInitDone) {
				if (wifiMgr.isWifiEnabled()) {
					WifiInfo mWifiInfo = wifiMgr.getConnectionInfo();
					ssidName.setText(mContext.getString(R.string.ssid,
							mWifiInfo.getSSID()));
				} else {
					ssidName.setText(R.string.noAP);
					wifiProgress.setProgress(0);
				}
			} else if (action.equals("android.net.wifi.RSSI_CHANGED")
					&& isTabNetworkInitDone) {
				// A missing newRssi extra falls back to -200, below the minimum signal strength,
				// so the bar drops to level 0.
				int level = WifiManager.calculateSignalLevel(
						intent.getIntExtra("newRssi", -200), 10);
				wifiProgress.setProgress(level);
			}
		}

	};

	private void initTrafficLists() {
		// Keeps existing list objects so that references already held elsewhere stay valid. The
		// database helper then fills them. The helper is taken here, as the worker thread may not
		// have assigned it yet.
		mDbAdapter = MyDbInstance.getDbInstance(mContext);
		if (mobileList == null) {
			mobileList = new ArrayList<DataQueryType>();
		}
		if (wifiList == null) {
			wifiList = new ArrayList<DataQueryType>();
		}
		// The lists are prepared first, then stored data is refreshed, and only then copied into
		// the lists.
		mDbAdapter.initTrafficLists(mobileList, wifiList);
		mDbAdapter.updateListData();
		mDbAdapter.fillTrafficLists(mobileList, wifiList);
	}

	private Runnable tabSystemUpdate = new Runnable() {
		// Runs on a background thread; every view change goes through mHandler.
		public void run() {
			// This branch runs only once per activity instance. Until it finishes, mDataTool and
			// mDbAdapter are null, so the UI thread takes the shared instances from their holders.
			if (mDataTool == null) {
				startService(new Intent(SmartMonitor.this, MonitorService.class));
				// The shared number format gets two fixed decimals here, before
				// MSG_INIT_TAB_SYSTEM is sent and before any later formatting on this screen.
				Global.numberFormat.setMaximumFractionDigits(2);
				Global.numberFormat.setMinimumFractionDigits(2);
				mDataTool = MyDataInstance.getDataInstance(mContext);
				mHandler.sendEmptyMessage(MSG_INIT_TAB_SYSTEM);
				mDbAdapter = MyDbInstance.getDbInstance(mContext);
			}
			if (Global.isActivityRunning) {
				while (Global.isActivityRunning) {
					bCPURunning = true;
					cpuUsage = mDataTool.getCpuUsage();
					mHandler.sendEmptyMessage(MSG_CPU_REFRESH);
					if (Global.isActivityRunning) {
						try {
							// An interrupt from onStop ends the sleep early and breaks the loop,
							// so a sample is taken roughly every two seconds plus sampling time.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							break;
						}
					} else {
						break;
					}
				}
				bCPURunning = false;
			} else {
				bCPURunning = false;
			}
		}
	};

	private Thread systemUpdateThread;

	/**
	 * Runs from onStart to restart the sampler and reload values that may have changed while the
	 * activity was stopped.
	 */
	private void resumeUpdate() {
		if (isTabSystemInitDone) {
			if (!bCPURunning) {
				systemUpdateThread = new Thread(tabSystemUpdate);
				systemUpdateThread.start();
			}
			try {
				int lcd = Settings.System.getInt(this.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS);
				// Brightness 0–255 is scaled to a percent with integer division: 128 gives 12800 /
				// 255 = 50.
				lcdProgress.setProgress(lcd * 100 / 255);
				backlightView.setText(getString(R.string.brightness, lcd * 100
						/ 255)
						+ "%");
				// The timeout setting is in milliseconds and is shown in seconds: 30000 gives 30.
				screenTimeOutView.setText(mContext.getString(
						R.string.screentimeout, Settings.System.getInt(
								this.getContentResolver(),
								Settings.System.SCREEN_OFF_TIMEOUT) / 1000));
			} catch (Settings.SettingNotFoundException e) {
				Log.e("SmartMonitorLite", e.toString());
			}
			// This overload takes a default of 0, so it does not throw when the setting is
			// missing, unlike the calls above it.
			orienCheckBox.setChecked(0 != Settings.System.getInt(getContentResolver(),
							Settings.System.ACCELEROMETER_ROTATION, 0));
		}
		// On the first start the worker has not yet assigned mDataTool, so memory is filled later
		// by autoUpdate.
		if (isTabSystemInitDone && mDataTool != null) {
			mDataTool.updateMemData();
			int memPercent = (int) (DataTool.memPercent * 100.00);
			memUsed.setText(mContext.getString(R.string.usedmemory, memPercent,
					"%"));
			memProgress.setProgress(memPercent);
		}
		if (isTabStorageInitDone) {
			updateStorage(MyDataInstance.getDataInstance(mContext).getStorage());
		}
		if (isTabNetworkInitDone) {
			wifiCheckBox.setChecked(wifiMgr.isWifiEnabled());
		}
	}

	/**
	 * While charging, only the charging text shows. Otherwise the last stored level and the time
	 * since LastChargeTime are shown; a level of zero or below, or none stored, gives the no-data
	 * texts.
	 */
	private void updateBattery() {
		if (isTabSystemInitDone) {
			if (MonitorService.isCharging) {
				lastLevelText.setText(R.string.battery_info_status_charging);
				passedTimeText.setVisibility(View.GONE);
			} else {
				int tempLevel = settings.getInt("LastLevel", -1);
				if (tempLevel <= 0) {
					lastLevelText.setText(R.string.text_last_level_no_data);
					passedTimeText.setText(R.string.text_passed_time_no_data);
				} else {
					lastLevelText.setText(getString(R.string.text_last_level, tempLevel) + "%");
					long now = System.currentTimeMillis();
					// A missing time defaults to now, giving an elapsed time of zero.
					long tempTime = settings.getLong("LastChargeTime", now);
					double offset = now - tempTime;
					passedTimeText.setVisibility(View.VISIBLE);
					// Under one hour the elapsed time is shown in minutes, above it in hours:
					// 1,800,000 ms gives 30.00 minutes and 5,400,000 ms gives 1.50 hours.
					if (offset < 3600000) {
						passedTimeText.setText(getString(
								R.string.text_passed_time_min, Global.numberFormat
										.format(offset / 1000 / 60)));
					} else {
						passedTimeText.setText(getString(
								R.string.text_passed_time_hr,
								Global.numberFormat.format(offset / 3600000)));
					}
				}
			}
		}
	}

	/**
	 * Copies through file channels in chunks of up to 512 KiB and returns the elapsed
	 * milliseconds. A 1,200,000-byte file goes as 524288, 524288 and 151424 bytes; an empty file
	 * closes both channels at once. Each chunk is forced to storage before the next read.
	 */
	public long copyFile(String fromFile, String toFile) throws Exception {
		long time = System.currentTimeMillis();
		int bufferLength = 1024 * 512;
		FileInputStream in = new FileInputStream(fromFile);
		FileOutputStream out = new FileOutputStream(toFile);
		FileChannel inC = in.getChannel();
		FileChannel outC = out.getChannel();
		while (true) {
			if (inC.position() == inC.size()) {
				inC.close();
				outC.close();
				break;
			}
			if ((inC.size() - inC.position()) < bufferLength) {
				bufferLength = (int) (inC.size() - inC.position());
			} else {
				bufferLength = 1024 * 512;
			}
			ByteBuffer b = ByteBuffer.allocateDirect(bufferLength);
			inC.read(b);
			b.flip();
			outC.write(b);
			outC.force(false);
		}
		return System.currentTimeMillis() - time;
	}

	static {
		// Runs once when the class is loaded, before any instance, initialising the ad library
		// whose view is torn down in onDestroy.
		AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 30, false);
	}

}
