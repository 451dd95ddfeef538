/*
 * Sets the shared Global.isReboot flag and then starts MonitorService on every broadcast received,
 * so the flag is already set when the service starts.
 */
package com.smart.SmartMonitorLite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.smart.SmartMonitorLite.global.Global;

public class ServiceBootStarter extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Global.isReboot=true;
		context.startService(new Intent(context,MonitorService.class));
	}
}
