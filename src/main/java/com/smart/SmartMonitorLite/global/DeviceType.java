/*
 * Numbers the network types as Mobile 0, WiFi 1 and Ethernet 2, with -1 for none, and converts
 * them to and from text.
 */
package com.smart.SmartMonitorLite.global;

import android.content.Context;

import com.smart.SmartMonitorLite.R;

public class DeviceType {
	public static final int Mobile = 0;
	public static final int WiFi = DeviceType.Mobile + 1;
	public static final int Ethernet = DeviceType.WiFi + 1;
	public static final int none = -1;
	/**
	 * Returns localized resource text for display. Unknown types get the fixed string none.
	 */
	public static String getString(Context context,int type){
		if(type==Mobile) return context.getString(R.string.Mobile);
		else if(type==WiFi) return context.getString(R.string.WiFi);
		else if(type==Ethernet) return context.getString(R.string.Ethernet);
		else return "none";
	}
	/**
	 * Fixed English names. valueOf compares against these, so parsing does not depend on the
	 * device language.
	 */
	public static String getString(int type){
		if(type==Mobile) return "Mobile";
		else if(type==WiFi) return "WiFi";
		else if(type==Ethernet) return "Ethernet";
		else return "none";
	}
	/**
	 * Only the fixed names parse, so a localized label may map to none. A null argument throws
	 * NullPointerException.
	 */
	public static int valueOf(String type){
		if(type.contentEquals(getString(Mobile))) return Mobile;
		else if(type.contentEquals(getString(WiFi))) return WiFi;
		else if(type.contentEquals(getString(Ethernet))) return Ethernet;
		else return none;
	}
}
