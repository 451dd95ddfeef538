/*
 * Mutable holder for one list entry's settings: a count, an amount, a Day or Month date type, an
 * alert value and an alert flag.
 */
package com.smart.SmartMonitorLite.global;

public class DataQueryType{
	public int count;
	public double amount;
	public int datetype;
	public int alert;
	public int alertflag;
	public DataQueryType() {
		count = 0;
		amount = 0.0;
		datetype = DateType.Day;
		alert = 0;
		alertflag = 0;
	}
	/**
	 * Fields a constructor leaves unassigned keep Java defaults of 0 and 0.0, which match the
	 * no-argument values, since DateType.Day is 0.
	 */
	public DataQueryType(int Count, int mDateType) {
		count=Count;
		datetype=mDateType;
	}
	/**
	 * Parameters run count, alert, date type.
	 */
	public DataQueryType(int Count, int Alert, int DateType){
		count=Count;
		datetype=DateType;
		alert=Alert;
	}
	public DataQueryType(int Count, int Alert, int AlertFlag, int DateType) {
		count=Count;
		datetype=DateType;
		alert=Alert;
		alertflag=AlertFlag;
	}
	public DataQueryType(int Count, double Amount, int Alert, int AlertFlag, int DateType){
		count=Count;
		datetype=DateType;
		alert=Alert;
		alertflag=AlertFlag;
		amount = Amount;
	}
}
