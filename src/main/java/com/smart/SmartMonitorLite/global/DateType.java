/*
 * Maps the two date granularities, Day as 0 and Month as 1, to and from their names.
 */
package com.smart.SmartMonitorLite.global;

public class DateType {
	public static final int Day = 0;
	public static final String DayString="Day";
	public static final int Month = 1;
	public static final String MonthString="Month";
	public static String getString(int type){
		if(type==Day) return DayString;
		else if(type==Month) return MonthString;
		else return null;
	}
	/**
	 * Matching is exact and case-sensitive. Unknown names return -1, and a null argument throws
	 * NullPointerException.
	 */
	public static int valueOf(String type){
		if(type.contentEquals(getString(Day))) return Day;
		else if(type.contentEquals(getString(Month))) return Month;
		else return -1;
	}
}
