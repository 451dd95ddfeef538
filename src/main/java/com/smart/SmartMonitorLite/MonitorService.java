/*
 * Runs in the background to keep traffic counters and their database rows current. serviceReceiver
 * follows reset, battery, connectivity and WiFi broadcasts, and on connectivity changes switches
 * updateReceiver on or off; updateReceiver rides the system's per-minute time tick. Both receivers
 * and onStart funnel into update, which refreshes DataTool counters for currentType, stores them
 * through DbAdapter and notifies a running activity. currentType and isCharging are static, so
 * other classes can read the live connection type, and the shared DataTool and DbAdapter come from
 * the singleton holders. onCreate must run first, since it builds the preferences editor, filters
 * and intents that everything else uses.
 */
package com.smart.SmartMonitorLite;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.smart.SmartMonitorLite.global.DeviceType;
import com.smart.SmartMonitorLite.global.Global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class MonitorService extends Service {
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	private Context mContext;
	private DataTool mDataTool;// 监控数据
	private DbAdapter mDbAdapter;

	private ConnectivityManager connMgr;// 网络服务连接管理
	/**
	 * Number of time ticks to skip between automatic updates, read from the "interval" preference
	 * in onCreate.
	 */
	static int INTERVAL;// 自动更新的时间间隔
	/**
	 * Set while the battery broadcast reports a plug; the change from true to false is what
	 * records the last charge.
	 */
	static boolean isCharging = false;
	/**
	 * Tracks whether updateReceiver is registered, so register and unregister each happen only
	 * once.
	 */
	private boolean registeredUpdate;
	private boolean isUpdating = false;
	/**
	 * Connection type as a DeviceType or ConnectivityManager type value; MyListAdapter reads it to
	 * mark the active group.
	 */
	static int currentType = DeviceType.none;
	/**
	 * Ticks counted since the last automatic update; reset to zero when an update fires.
	 */
	private int wait_update_count = 0;

	private Intent batteryIntent;
	private Intent updateIntent;
	private IntentFilter updateFilter;

	private static final String TAG = "SmartMonitorLite";
	private static final boolean DEBUG = false;


	// 接收重置、电池和网络状态广播
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.smart.SmartMonitorLite.Reset".equals(action)) {
				resetAll();
			} else if ("android.intent.action.BATTERY_CHANGED".equals(action)) {
				int level = intent.getIntExtra("level", -1);
				int plugType = intent.getIntExtra("plugged", 0);
				
				// Unplugged: only the first unplug after charging writes the battery level and
				// time, so repeated battery broadcasts while on battery do not overwrite them.
				if (plugType <= 0) {
					if (isCharging) {
						isCharging = false;
						editor.putInt("LastLevel", level);
						editor.putLong("LastChargeTime", System.currentTimeMillis());
						editor.commit();
					}
				} else if (plugType > 0) {
					if (!isCharging) {
						isCharging = true; 
					}
				}

				// The battery notice goes out only while an activity is running.
				if (Global.isActivityRunning) {
					sendBroadcast(batteryIntent);
				}
			} else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
				boolean no_conn = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				
				// All connectivity lost: stop tick updates, then run the update before clearing
				// the type, so it still runs with the type that was in use.
				if (no_conn) {
					enableUpdateReceiver(false);
					update(currentType, false);
					
					setConnType(DeviceType.none);
				} else {
					enableUpdateReceiver(true);

					// The type is taken from the broadcast's NetworkInfo rather than from a fresh
					// ConnectivityManager query.
					NetworkInfo mInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					NetworkInfo.State state = mInfo.getState();
					
					if (NetworkInfo.State.CONNECTED.equals(state)) {
						setConnType(mInfo.getType());
						/**
						 * Wait 3s after connecting before updating.
						 */
						final Timer timer = new Timer();
						// One-shot Timer: the task runs once after 3000 ms on the Timer's own
						// thread, then cancels its Timer so that thread ends.
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								update(currentType, true);
								timer.cancel();
							}
						};
						timer.schedule(task, 3000);
					} else if (NetworkInfo.State.DISCONNECTED.equals(state)) {
						// Disconnected while some connectivity remains: update under the old type
						// first, then clear it, the same order as the no-connectivity case.
						update(currentType, false);

						setConnType(DeviceType.none);
					}
				}
			} else if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				int oldstate = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

				switch (state){
					case WifiManager.WIFI_STATE_DISABLED:
						if(oldstate != WifiManager.WIFI_STATE_DISABLED) {
							// When WiFi turns off from any other state, the WiFi id is set one
							// past the largest stored WiFi id, e.g. a largest id of 7 gives 8.
							mDbAdapter.wifiMaxDbId = mDbAdapter.getMaxDbId(DeviceType.WiFi) + 1;
						}
						break;
				}
			}
		}	
	};
	
	// 接收自动更新广播
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 每隔INTERVAL次时间广播更新一次
			if (wait_update_count < INTERVAL) {
				wait_update_count++;
				return;
				
			} else {
				// With INTERVAL 2, ticks one and two raise the count to 1 and 2, and the third
				// tick finds 2 not below 2, resets and updates, so an update runs every INTERVAL+1
				// ticks.
				wait_update_count = 0;
			}
			
			update(currentType, true);
		}	
	};
	
	/* Kill orphaned old processes of this app */
	private Runnable clearOldPs = new Runnable() {
		@Override
		public void run() {
			try {
				// Runs the toolbox ps listing and scans its output line by line.
				Process clearPs = Runtime.getRuntime().exec("toolbox ps");
				BufferedReader br = new BufferedReader(new InputStreamReader(clearPs.getInputStream()), 512);
				
				String line;
				while (true) {
					line = br.readLine();
					if (line == null)
						break;
				    
					if (line.contains("com.smart.SmartMonitor")) {
					    try {
                            // Collapsing runs of spaces makes column 1 the PID and column 2 the
                            // parent PID; a line whose columns don't parse is logged and skipped.
                            String[] name = line.replaceAll(" +", " ").split(" ");
							int pid = Integer.parseInt(name[1]);
							int ppid = Integer.parseInt(name[2]);
							
							// Parent PID 1 means the process was re-parented to init, so only such
							// orphaned copies are killed.
							if (ppid == 1) {
								android.os.Process.killProcess(pid);
							}
						} catch (Exception e) {
							Log.e(TAG, "clear old process err", e);
						}
					}
				}
				br.close();
				clearPs.destroy();
			} catch (IOException e) {
				Log.e(TAG, "run ps err", e);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Started service only; binding returns no interface.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Global init
		Global.isServiceRunning = true;

		mContext = getApplicationContext();
		mDataTool = MyDataInstance.getDataInstance(mContext);
		mDbAdapter = MyDbInstance.getDbInstance(mContext);

		// Two fixed decimal places for every shared amount, e.g. 1.5 shows as 1.50 in the list.
		Global.numberFormat.setMaximumFractionDigits(2);
		Global.numberFormat.setMinimumFractionDigits(2);
		
		// Preference
		settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = settings.edit();
		connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// Get interval from preference settings
		INTERVAL = settings.getInt("interval", Global.DEFAULT_INTERVAL);

		// Register monitor broadcast
		IntentFilter serviceIntentFilter = new IntentFilter("com.smart.SmartMonitorLite.Reset");
		serviceIntentFilter.addAction("android.intent.action.BATTERY_CHANGED");
		serviceIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		serviceIntentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		serviceIntentFilter.addAction("android.net.wifi.STATE_CHANGE");
		// Only senders that hold the app's signature permission (the app itself) and the system get through
		registerReceiver(serviceReceiver, serviceIntentFilter, "com.smart.SmartMonitorLite.permission.RESET", null);

		// TIME_TICK is sent by the system each minute; the filter is kept so enableUpdateReceiver
		// can register it later.
		updateFilter = new IntentFilter("android.intent.action.TIME_TICK");
		updateIntent = new Intent("com.smart.SmartMonitorLite.UPDATE");
		batteryIntent = new Intent("com.smart.SmartMonitorLite.BATTERY");

		// The initial type comes from the active network, and tick updates start only if one
		// exists.
		setConnType(getCurrentType());

		// Time broadcast
		registeredUpdate = false;
		if (currentType != DeviceType.none) {
			enableUpdateReceiver(true);
		} else {
			enableUpdateReceiver(false);
		}
		
		/* Kill orphaned old processes of this app */
		new Thread(clearOldPs).start();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Each start re-reads the active network and runs an update, which is how MyListAdapter
		// forces a refresh after saving entries.
		setConnType(getCurrentType());

		if (currentType != DeviceType.none) {
			update(currentType, true);
		} else {
			update(currentType, false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Global.isServiceRunning = false;
		
		// Update data
		update(currentType, false);

		unregisterReceiver(serviceReceiver);
		// Unregistering a receiver that is not registered throws, hence the flag check.
		if (registeredUpdate) {
			unregisterReceiver(updateReceiver);
			registeredUpdate = false;
		}
		mDbAdapter.close();
	}

	/**
	 * synchronized serialises calls from the main thread and the Timer thread, and any call
	 * arriving while isUpdating is set returns without work. current goes straight to
	 * DataTool.updateBytes; callers pass false when a connection has just ended.
	 */
	private synchronized void update(int devtype, boolean current) {
		if (isUpdating) {
			return;
		}

		isUpdating = true;
		/**
		 * updateBytes updates traffic data
		 */
		mDataTool.updateBytes(mContext, devtype, current);
		
		/**
		 * insert data to database
		 */
		mDbAdapter.updateListData();

		if (Global.isActivityRunning) {
			mContext.sendBroadcast(updateIntent);
		}

		isUpdating = false;
	} 

	private int getCurrentType() {
		int type;
		// No active network yields DeviceType.none; otherwise the ConnectivityManager type is used
		// as is.
		NetworkInfo mNetworkInfo = connMgr.getActiveNetworkInfo();
		
		if (mNetworkInfo == null) {
			type = DeviceType.none;
		} else {
			type = mNetworkInfo.getType();
		}
		
		return type;
	}

	private void enableUpdateReceiver(boolean enable) {
		if (enable) {
			if (!registeredUpdate) {
				/* regisger broadcast */
				registerReceiver(updateReceiver, updateFilter);
				registeredUpdate = true;
			}
		} else {
			if (registeredUpdate) {
				/* unregister broadcast */
				unregisterReceiver(updateReceiver);
				registeredUpdate = false;
			}
		}
	}

	private void setConnType(int type) {
		currentType = type;
	}
	
	/**
	 * Clears all stored data first, then runs an update so a running activity also receives the
	 * update broadcast.
	 */
	private void resetAll() {
		/* clear data */
		mDbAdapter.clearAll();
		/* reset data */
		update(currentType, true);
	}
}
