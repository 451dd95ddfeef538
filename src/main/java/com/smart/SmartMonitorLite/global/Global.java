/*
 * Holds application-wide values: a log tag, broadcast action strings, preference and map keys, and
 * two date formats. It also holds a default interval, byte direction codes, a shared number
 * format, and static flags for service, activity and reboot state.
 */
package com.smart.SmartMonitorLite.global;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class Global {
	public static final String TAG = "SmartMonitorLite";
	public static final String ACTION_DATA_UPDATE = "com.smart.SmartMonitorLite.UPDATE";
	public static final String ACTION_BATTERY_UPDATE = "com.smart.SmartMonitorLite.BATTERY";
	/**
	 * These flags exist only in process memory and start false again whenever the process
	 * restarts.
	 */
	public static boolean isServiceRunning = false;
	public static boolean isActivityRunning = false;
	public static boolean isReboot = false;
	public static final int DEFAULT_INTERVAL = 5;
	public static final String KEY_INTERVAL = "interval";
	public static final boolean DEBUG = false;
	public static final String name = "name";
	public static final String pkg = "pkg";
	public static final String rss = "rss";
	public static final String cpu = "cpu";
	public static final String tag_last_charged_time = "LastChargeTime";
	public static final String tag_last_level = "LastLevel";
	/**
	 * tempDate gives eight-digit year-month-day keys that sort in date order as plain strings.
	 * tempDateTitle gives the slash-separated form.
	 */
	public static final SimpleDateFormat tempDate = new SimpleDateFormat(
	"yyyyMMdd");
	public static final SimpleDateFormat tempDateTitle = new SimpleDateFormat(
	"yyyy/MM/dd");
	public static final String Reset = "com.smart.SmartMonitorLite.Reset";
	public static class BytesType {
		public static final int RX = 0;
		public static final int TX = 1;
		/**
		 * -1 keeps all distinct from the RX and TX codes.
		 */
		public static final int all=-1;
	}
	/**
	 * Uses the default locale's grouping and decimal separators, so the figures DetailDialog shows
	 * vary by locale.
	 */
	public static NumberFormat numberFormat = NumberFormat.getInstance(); 
	
}
