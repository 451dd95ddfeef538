/*
 * Shows the current battery status, charge level, temperature, technology, health and capacity.
 * The receiver built in onCreate is registered for the sticky battery-changed broadcast in
 * onResume, so it fires at once with the last known values and again on each change, and it is
 * unregistered in onPause. Each delivery maps the BatteryManager status and health codes to string
 * resources and asks the shared DataTool for a capacity string. Resuming also starts
 * MonitorService when the global flag says it is not running, and lifting a finger anywhere closes
 * the screen.
 */
package com.smart.SmartMonitorLite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import com.smart.SmartMonitorLite.global.Global;

public class BatteryDetail extends Activity{
	
	private TextView mCapa;
	private TextView mHealth;
	private TextView mLevel;
	private TextView mTemperature;
	private TextView mTechnology;
	private TextView mStatus;
	private BroadcastReceiver batteryReceiver;
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batterydetail);
        setTitle(R.string.batterydetailtitle);
        //get battery status views
        mStatus = (TextView)findViewById(R.id.status);
		mLevel = (TextView)findViewById(R.id.level);
		mCapa = (TextView)findViewById(R.id.capa);
        mHealth = (TextView)findViewById(R.id.health);
        mTechnology = (TextView)findViewById(R.id.technology);
        mTemperature = (TextView)findViewById(R.id.temperature);
        batteryReceiver = new BroadcastReceiver() 
        {
        	
            @Override
            public void onReceive(Context context, Intent intent)
            {
            	// Missing extras default to 0, so an absent level shows "0%".
            	int level = intent.getIntExtra("level", 0); //get remain level
                mLevel.setText(String.valueOf(level) + "%");
                // The extra is in tenths of a degree and is formatted by tenthsToFixedString; an
                // absent value shows as "0.0".
                int temp = intent.getIntExtra("temperature", 0); //get temperature
                
                mTemperature.setText(tenthsToFixedString(temp)
                        + getString(R.string.battery_info_temperature_units));
                // Concatenating with "" turns a missing technology extra into the text "null".
                mTechnology.setText("" + intent.getStringExtra("technology")); //get technology
                final int plugged = intent.getIntExtra("plugged", 0);
                final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                
                // Status codes not matched below keep this unknown text.
                String statusString = getString(R.string.battery_info_status_unknown);
                
                //get charging status
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) 
                {
                    statusString = getString(R.string.battery_info_status_charging);
                    // A plugged value of 0 adds no source; any nonzero value other than AC gets
                    // the USB label.
                    if (plugged > 0) 
                    {
                        statusString += " " + getString(plugged == BatteryManager.BATTERY_PLUGGED_AC 
                                ? R.string.battery_info_status_charging_ac
                                : R.string.battery_info_status_charging_usb);
                    }
                } 
                else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) 
                {
                    statusString = getString(R.string.battery_info_status_discharging);
                } 
                else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) 
                {
                    statusString = getString(R.string.battery_info_status_not_charging);
                } 
                else if (status == BatteryManager.BATTERY_STATUS_FULL) 
                {
                    statusString = getString(R.string.battery_info_status_full);
                }
                mStatus.setText(statusString);
                
                //get battery health
                final int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
                // Health codes not listed below keep this unknown text.
                String healthString = getString(R.string.battery_info_health_unknown);
                if (health == BatteryManager.BATTERY_HEALTH_GOOD) 
                {
                    healthString = getString(R.string.battery_info_health_good);
                } 
                else if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) 
                {
                    healthString = getString(R.string.battery_info_health_overheat);
                } 
                else if (health == BatteryManager.BATTERY_HEALTH_DEAD) 
                {
                    healthString = getString(R.string.battery_info_health_dead);
                } 
                else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) 
                {
                    healthString = getString(R.string.battery_info_health_over_voltage);
                } 
                else if (health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) 
                {
                    healthString = getString(R.string.battery_info_health_unspecified_failure);
                }
                mHealth.setText(healthString);
                
                //get battery capacity
                DataTool mDataTool = MyDataInstance.getDataInstance(getApplicationContext());
                // Index 1 of the returned array is the text shown; a null array falls back to the
                // unknown resource.
                String[] capa = mDataTool.getBatteryLife(getApplicationContext());
                if(capa != null)
                	mCapa.setText(capa[1]);
                else
                	mCapa.setText(R.string.unknown);
            }
        };
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent e)
	{
    	// Only the finger-up event finishes, so one tap closes the screen once; returning true
    	// consumes every touch event.
    	if ((e.getAction()) == MotionEvent.ACTION_UP) 
    	{
    		this.finish();
    	}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        // Only delegates to the base class, so no views are reloaded here.
        super.onConfigurationChanged(newConfig);
   }
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Battery-changed is sticky, so registering delivers the latest state immediately without
		// waiting for a change.
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// The flag is only read here; this screen never sets it.
		if(!Global.isServiceRunning)
			this.startService(new Intent(this,MonitorService.class));
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		unregisterReceiver(batteryReceiver);
	}
    
    /**
     * format temperature for display
     */
    private final String tenthsToFixedString(int x) 
    {
        // Integer division truncates toward zero, so the sign is lost for values between -9 and
        // -1, and the explicit "-" restores it. Example: 253 gives tens 25 and remainder 3,
        // "25.3"; -5 gives tens 0 and remainder 5, "-0.5"; -253 gives tens -25 and remainder 3,
        // "-25.3".
        int tens = x / 10;
        return (x < 0 ? "-" : "") + Math.abs(tens) + "." + Math.abs(x - 10*tens);
    }
}
