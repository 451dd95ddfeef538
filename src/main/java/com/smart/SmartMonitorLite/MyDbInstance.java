/*
 * Lazily creates and opens the single DbAdapter shared by the service and list adapter, loading
 * its highest ids first. On the first creation while Global.isReboot is set, both mobile and WiFi
 * ids move up by one and the flag is cleared, so this happens once.
 */
package com.smart.SmartMonitorLite;

import android.content.Context;
import android.util.Log;

import com.smart.SmartMonitorLite.global.Global;

public class MyDbInstance {
	private DbAdapter mDbAdapter;
	private static MyDbInstance instance;
	private static final String TAG = "SmartMonitorLite";

	private MyDbInstance(Context context) {
		mDbAdapter= new DbAdapter();
		mDbAdapter.open(context);
		mDbAdapter.initMaxDbId();
		// init
		if (Global.isReboot) {
			Log.i(TAG, "is reboot, reset db id");
			Global.isReboot = false;
			mDbAdapter.mobileMaxDbId++;
			mDbAdapter.wifiMaxDbId++;
		}
	}

	synchronized public static DbAdapter getDbInstance(Context mContext){
		if (instance == null) {
			instance = new MyDbInstance(mContext);
		}
		return instance.mDbAdapter;
	}
}
