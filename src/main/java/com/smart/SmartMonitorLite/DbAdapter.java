/*
 * Stores network traffic per device in SQLite and sums it over days, months or a date range. It
 * also keeps a small table of alert items that can raise a notification. open must run first: it
 * opens the database and keeps the context, notification and vibrator that updateListData later
 * uses. insertData turns a running counter reading into a per-day amount, stored under a
 * per-device segment id that initMaxDbId seeds and that advances when a counter restart is seen.
 * The list table is seeded by initTrafficLists, refreshed and checked against alert limits by
 * updateListData, and read back into in-memory lists by fillTrafficLists.
 */
package com.smart.SmartMonitorLite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Vibrator;
import android.util.Log;

import com.smart.SmartMonitorLite.global.DataQueryType;
import com.smart.SmartMonitorLite.global.DateType;
import com.smart.SmartMonitorLite.global.DeviceType;
import com.smart.SmartMonitorLite.global.Global;
import com.smart.SmartMonitorLite.global.Global.BytesType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DbAdapter {
	private static final boolean DEBUG = false;
	
	public SQLiteDatabase mdb;
	/**
	 * Segment ids, one per device, under which new rows in the bytes table are written; insertData
	 * adds one when it sees the device counter restart, and clearAll sets both back to 0.
	 */
	public int mobileMaxDbId = 0;
	public int wifiMaxDbId = 0;
	
	/**
	 * Notification pieces set up by open and used by updateListData when an alert fires; the
	 * intent opens SmartMonitor.
	 */
	private PendingIntent notifyIntent;
	private CharSequence notifyTitle;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private Vibrator feedback;
	/**
	 * Next notification id; it starts at 1 and grows by one per alert.
	 */
	private int notifyId = 1;
	
	private Context mContext;
	
	/**
	 * Must be called before any other method, since every query uses mdb and alerts use the
	 * context and services kept here; returns the same writable database it stores in mdb.
	 */
	protected SQLiteDatabase open(Context context) {
		mContext = context;
		
		notifyIntent = PendingIntent
				.getActivity(context, 0, new Intent(context, SmartMonitor.class), 0);
		notifyTitle = context.getString(R.string.notification_title);
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification(R.drawable.icon,
				notifyTitle, System.currentTimeMillis());
		feedback = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		mdb = new DbHelper(context).getWritableDatabase();
		return mdb;
	}
	
	protected void close() {
		mdb.close();
	}
	
	/**
	 * amount is a running total for one device and bytes type since its counter last started, and
	 * date is a day string; the row stored is that day's share of the total within the current
	 * segment.
	 */
	protected void insertData(int dev, int bytesType, double amount, String date) {		
		int maxId = getDbId(dev);
		
		String selection = "_id=? AND dev_type=? AND bytes_type=? AND date<?";
		String[] selectionArgs = {String.valueOf(maxId), DeviceType.getString(dev), String.valueOf(bytesType), date};
		
		double oldDayData = 0.0;
		// Sum of the earlier days in this segment; the aggregate always yields one row, so
		// subtracting it leaves only this day's part of the running total.
		Cursor oldDayCur = mdb.rawQuery(
				"SELECT SUM(amount) FROM bytes WHERE "+selection, selectionArgs);
		if(oldDayCur.moveToFirst()) {
			oldDayData = oldDayCur.getDouble(0);
			amount -= oldDayData;
		}
		oldDayCur.close();
		
		double oldData = 0.0;
		selection = "_id=? AND dev_type=? AND bytes_type=? AND date=?";
		String[] selectionArgs2 = {String.valueOf(maxId), DeviceType.getString(dev), String.valueOf(bytesType), date};
		
		// The amount already stored for this date in this segment, if any.
		Cursor oldDataCur = mdb.rawQuery(
				"SELECT amount FROM bytes WHERE "+selection, selectionArgs2);
		if(oldDataCur.moveToFirst()) {
			oldData = oldDataCur.getDouble(0);
		}
		oldDataCur.close();
		
		// A falling day value or a negative one means the counter restarted. Example: earlier days
		// sum 100 and today holds 20; a reading of 130 gives 30 and is stored, while a reading of
		// 5 gives -95, so the segment id goes up by one and amount becomes 5 again.
		if(oldData > amount || amount < 0.0) {
			// DEVICE has been reset !!
			Log.i("SmartMonitorLite", "** Device "+DeviceType.getString(dev)+" has been reset !!");
    		switch (dev) {
			case DeviceType.Mobile:
				mobileMaxDbId += 1;
				break;
			case DeviceType.WiFi:
				wifiMaxDbId += 1;
				break;

			default:
				break;
			}
    		maxId = getDbId(dev);
    		// Adding oldDayData back restores the raw reading, since the new segment has no
    		// earlier days.
    		amount += oldDayData;
		}
		
		selection = "_id=? AND dev_type=? and bytes_type=? and date=?";
		String[] args = {String.valueOf(maxId), DeviceType.getString(dev), 
				String.valueOf(bytesType), date};
		
		ContentValues values = new ContentValues();
		values.put(AMOUNT, amount);
		
		// Update first and insert only when no row matched, so each segment, device, bytes type
		// and date keeps one row; the insert adds the key columns that the update leaves out.
		int num = mdb.update(TABLE_BYTES, values, selection, args);
		
		if(num <= 0) {
			values.put(BYTES_ID, maxId);
	    	values.put(DEV_TYPE, DeviceType.getString(dev));
	    	values.put(BYTES_TYPE, String.valueOf(bytesType));
	    	values.put(BYTES_DATE, date);
	    	mdb.insert(TABLE_BYTES, null, values);					    	
		}
		
		values.clear();
	}
	
	/**
	 * Any device other than WiFi reads the mobile id.
	 */
	private int getDbId(int devType) {
		return (devType == DeviceType.WiFi) ? wifiMaxDbId : mobileMaxDbId;   		
	}
	
	protected void initMaxDbId() {
		mobileMaxDbId = getMaxDbId(DeviceType.Mobile);
		wifiMaxDbId = getMaxDbId(DeviceType.WiFi);
	}
	
	/**
	 * Rows come sorted by _id ascending, so the last row holds the largest id; with no rows for
	 * the device it returns 0.
	 */
	public int getMaxDbId(int deviceType) {
		int maxId = 0;
		String[] columns = {BYTES_ID};
    	String selection = "dev_type=?";
    	String[] args = {DeviceType.getString(deviceType)};
		Cursor c = mdb.query(TABLE_BYTES, columns, selection, args, null, null, BYTES_ID);
		if (c.moveToLast()) {
			maxId = c.getInt(0);
		}
		c.close();
		return maxId;
	}
	
	/**
	 * day counts back from today: 0 sums only today, 6 sums today and the six days before. Dates
	 * are compared as text, rows from every segment count, and BytesType.all drops the bytes type
	 * filter so both types add up.
	 */
	public double queryDataByDay(int dev, int type, int day) {
		double bytesReturn = 0;
		Calendar thatDay = Calendar.getInstance();
		thatDay.add(Calendar.DAY_OF_MONTH, -day);
		String dateString = Global.tempDate.format(thatDay.getTime());
		
		String selection, sql;
		String[] selectionArgs;
		
		if (BytesType.all == type) {
			selection = "dev_type= ? and date>= ?";
			selectionArgs = new String[] {
					DeviceType.getString(dev), dateString };
		} else {
			selection = "dev_type= ? and bytes_type= ? and date>= ?";
			selectionArgs = new String[] { DeviceType.getString(dev),
					String.valueOf(type), dateString };
		}
		sql = "select sum(amount) from " + TABLE_BYTES + " where " + selection;
		Cursor c = mdb.rawQuery(sql, selectionArgs);
		if (c.moveToFirst())
			bytesReturn = c.getDouble(0);
		c.close();
		
		return bytesReturn;
	}
	
	/**
	 * Returns -1.0 when either date fails to parse with Global.tempDate; otherwise sums the given
	 * bytes type between the two days, both ends included.
	 */
	public double customQuery(int dev, int type, String startDay, String endDay) {
		double bytesReturn = 0;
		
		Calendar  startday = Calendar.getInstance();
		try {
			startday.setTime(Global.tempDate.parse(startDay));
		} catch (ParseException e) {
			Log.e("SmartMonitorLite", e.toString());
			return -1.0;
		}
		Calendar endday = Calendar.getInstance();
		try {
			endday.setTime(Global.tempDate.parse(endDay));
		} catch (ParseException e) {
			Log.e("SmartMonitorLite", e.toString());
			return -1.0;
		}
		
		String sql;
		String[] selectionArgs;
		
		String start,end;
		// Swapping makes the order of the two arguments irrelevant; the comparison uses the parsed
		// times, but the query keeps the original strings.
		if(startday.getTimeInMillis() <= endday.getTimeInMillis()) {
			start = startDay;
			end = endDay;
		} else {
			start = endDay;
			end = startDay;
		}
		
		String selection = "dev_type=? and bytes_type=? and date>=? and date<=?";
		selectionArgs = new String[] { DeviceType.getString(dev), 
				String.valueOf(type), start, end };
			
		sql = "select sum(amount) from " + TABLE_BYTES + " where " + selection;
		Cursor c = mdb.rawQuery(sql, selectionArgs);
		if (c.moveToFirst())
			bytesReturn = c.getDouble(0);
		c.close();
		
		return bytesReturn;
	}
	
	/**
	 * mon counts back whole months from the current one: 0 means from the start of this month, 1
	 * from the start of last month.
	 */
	public double queryDataByMonth(int dev, int bytestype, int mon) {
    	double bytesReturn = 0;
    	SimpleDateFormat tempDate = new SimpleDateFormat("yyyyMM");
    	Calendar thatDay = Calendar.getInstance();
    	thatDay.add(Calendar.MONTH, -mon);
    	String dateString = tempDate.format(thatDay.getTime());
    	String selection; 
    	String[] selectionArgs;
    	
    	if(BytesType.all == bytestype) {
    		selection = "dev_type=? and date>=?";
	    	// Appending "00" to the yyyyMM prefix gives a text value that sorts before every day
	    	// of that month when stored dates are that prefix followed by a two-digit day.
	    	selectionArgs = new String[] {DeviceType.getString(dev), dateString+"00"};
    	} else {
    		selection = "dev_type=? and bytes_type=? and date>=?";
	    	selectionArgs = new String[] {DeviceType.getString(dev), String.valueOf(bytestype),
	    			dateString+"00"};
    	}
    	
    	Cursor c = mdb.rawQuery("select sum(amount) from "+TABLE_BYTES+" where "+selection, selectionArgs);
    	if(c.moveToFirst())
    		bytesReturn = c.getDouble(0);
    	c.close();
    	return bytesReturn;
    }
    
    /**
     * Replaces the whole list table: mobile items go in with g_id 0 and WiFi items with g_id 1,
     * each row taking the item's fields in the column order the table was created with.
     */
    void insertListData(ArrayList<DataQueryType> mobile, ArrayList<DataQueryType> wifi) {
    	mdb.execSQL("delete from "+TABLE_LIST);
    	
    	ContentValues values = new ContentValues();
    	for(DataQueryType item : mobile) {
    		values.put(GROUP, 0);
    		values.put(NUM, item.count);
    		values.put(AMOUNT, item.amount);
    		values.put(ALERT, item.alert);
    		values.put(FLAG, item.alertflag);
    		values.put(DATETYPE, DateType.getString(item.datetype));
    		
    		mdb.insert(TABLE_LIST, null, values);
    		values.clear();
    	}
    	
    	for(DataQueryType item : wifi) {
    		values.put(GROUP, 1);
    		values.put(NUM, item.count);
    		values.put(AMOUNT, item.amount);
    		values.put(ALERT, item.alert);
    		values.put(FLAG, item.alertflag);
    		values.put(DATETYPE, DateType.getString(item.datetype));

    		mdb.insert(TABLE_LIST, null, values);
    		values.clear();
    	}
    	values.clear();
    }
    
    /**
     * For every list row, recomputes the traffic for its span, fires a notification when its alert
     * flag is set and the amount has reached its limit, then writes back the new amount and flag.
     */
    void updateListData() {
    	ContentValues values = new ContentValues();
		double amount;
		Cursor c = mdb.rawQuery("select * from "+TABLE_LIST, null);
		String where = "g_id=? and num=? and alert=? and datetype=?";
		if(c.moveToFirst()) do {
			// Column indexes follow the create order: g_id, num, amount, alert, flag, datetype.
			int gid = c.getInt(0);
			int cnt = c.getInt(1);
			int alert = c.getInt(3);
			int alertflag = c.getInt(4);
			String datetype = c.getString(5);
			
			// The group id is passed straight in as the device type, and any datetype other than
			// Day is treated as a month span.
			if("Day".equals(c.getString(5)))
				amount = queryDataByDay(gid, BytesType.all, cnt);
			else
				amount = queryDataByMonth(gid, BytesType.all, cnt);
    		
			// Clearing alertflag afterwards means each item alerts once, until its flag is set
			// again.
			if((0 != alertflag) && (amount >= alert)) {
				//Alert!
				CharSequence notifyText;
				if(0 == cnt) {
					// by day or by month
					if("Day".equals(datetype))
						notifyText = mContext.getString(R.string.alert_today, 
								DeviceType.getString(gid), alert);
					else
						notifyText = mContext.getString(R.string.alert_this_month, 
								DeviceType.getString(gid), alert);
				} else {					
					// cnt counts back from the current period, so cnt+1 is the span's length: cnt
					// 6 with Day covers seven days.
					notifyText = mContext.getString(R.string.alert_others, 
							DeviceType.getString(gid), cnt+1, datetype, alert);
				}
				
				// setLatestEventInfo is gone from the platform; the builder fills the same fields.
				mNotification = new Notification.Builder(mContext).setSmallIcon(R.drawable.icon)
						.setTicker(notifyTitle).setContentTitle(notifyTitle).setContentText(notifyText)
						.setContentIntent(notifyIntent).build();
				// notifyId is incremented here, so notifyId-2 below is the id of the previous
				// alert. Only the newest alert stays shown: the first alert uses id 1 and cancels
				// id 0, the next uses id 2 and cancels id 1.
				mNotificationManager.notify(notifyId++, mNotification);
				// vibrate for 480ms
				feedback.vibrate(480);
				mNotificationManager.cancel(notifyId-2);
				
				alertflag = 0;
			}
			
			values.put(AMOUNT, amount);
	    	values.put(FLAG, alertflag);
	    	// The row is found by its key fields rather than a row id, so rows sharing g_id, num,
	    	// alert and datetype all get the same values.
	    	if(mdb.update(TABLE_LIST, values, where, 
	    			new String[]{String.valueOf(gid), String.valueOf(cnt), 
	    			String.valueOf(alert), datetype}) < 1)
	    		Log.e("SmartMonitorLite", "update list table item fail");
	    	
	    	values.clear();
		} while(c.moveToNext());
		c.close();
		
    }
    
    /**
     * Copies list rows into items already in the lists, matching by position in query order; the
     * cursor is advanced once per item, so each list needs no more items than its group has rows.
     */
    void fillTrafficLists(ArrayList<DataQueryType> mobileList, ArrayList<DataQueryType> wifiList) {
    	Cursor c = mdb.rawQuery("select * from "+TABLE_LIST+" where g_id=0", null);
    	int n;
    	if(c.moveToFirst()) {
    		int len = mobileList.size();
    		for(n = 0; n < len; ++n) {
    			mobileList.get(n).count = c.getInt(1);
    			mobileList.get(n).amount = c.getDouble(2);
    			mobileList.get(n).alert = c.getInt(3);
    			mobileList.get(n).alertflag = c.getInt(4);
    			mobileList.get(n).datetype = DateType.valueOf(c.getString(5));
    			
    			c.moveToNext();
    		}	
    	}
    	c.close();
    	
    	Cursor c2 = mdb.rawQuery("select * from "+TABLE_LIST+" where g_id=1", null);
    	if(c2.moveToFirst()) {
    		int len = wifiList.size();
    		for(n = 0; n < len; ++n) {
    			wifiList.get(n).count = c2.getInt(1);
    			wifiList.get(n).amount = c2.getDouble(2);
    			wifiList.get(n).alert = c2.getInt(3);
    			wifiList.get(n).alertflag = c2.getInt(4);
    			wifiList.get(n).datetype = DateType.valueOf(c2.getString(5));
    			
    			c2.moveToNext();
    		}	
    	}
    	c2.close();
    }
    
    /**
     * Appends one item per stored row to each list. With no rows for a group it adds two default
     * items, the second set to Month.
     */
    void initTrafficLists(ArrayList<DataQueryType> mobileList, ArrayList<DataQueryType> wifiList) {
    	Cursor mobileCur = mdb.rawQuery("select * from "+TABLE_LIST+" where g_id=0", null);
    	DataQueryType item;
    	if(mobileCur.moveToFirst()) do {
    		item = new DataQueryType();
    		item.count = mobileCur.getInt(1);
			item.amount = mobileCur.getDouble(2);
			item.alert = mobileCur.getInt(3);
			item.alertflag = mobileCur.getInt(4);
			item.datetype = DateType.valueOf(mobileCur.getString(5));
			mobileList.add(item);
    	} while(mobileCur.moveToNext());
    	else {
    		// first execute
    		// for mobilelist
    		mobileList.add(new DataQueryType());
    		mobileList.add(new DataQueryType());
    		// A fresh install gets two entries per group. The second entry uses Month, the first
    		// keeps the default.
    		mobileList.get(1).datetype = DateType.Month;
    	}
    	mobileCur.close();
    	
    	Cursor wifiCur = mdb.rawQuery("select * from "+TABLE_LIST+" where g_id=1", null);
    	if(wifiCur.moveToFirst()) do {
    		item = new DataQueryType();
    		item.count = wifiCur.getInt(1);
			item.amount = wifiCur.getDouble(2);
			item.alert = wifiCur.getInt(3);
			item.alertflag = wifiCur.getInt(4);
			item.datetype = DateType.valueOf(wifiCur.getString(5));
			wifiList.add(item);
    	} while(wifiCur.moveToNext());
    	else {
    		// first execute
    		// for wifilist
    		wifiList.add(new DataQueryType());
    		wifiList.add(new DataQueryType());
    		wifiList.get(1).datetype = DateType.Month;
    		// insert database
    		insertListData(mobileList, wifiList);
    	}
    	wifiCur.close();
    }
    
    /**
     * Empties both tables and resets the segment ids in memory so the next insertData starts again
     * at id 0.
     */
    protected void clearAll() {    	
    	mdb.execSQL("delete from "+TABLE_BYTES);
    	mdb.execSQL("delete from "+TABLE_LIST);
    	
    	mobileMaxDbId = 0;
    	wifiMaxDbId = 0;
    }
    
	/************** Database Helper ****************/
	private class DbHelper extends SQLiteOpenHelper {

		/**
		 * Passing DB_VERSION makes the platform call onUpgrade for databases written with an older
		 * version.
		 */
		protected DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Neither table has a primary key; bytes rows stay one per key only through insertData's
		 * update-then-insert.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_BYTES + " (" + BYTES_ID
							+ " integer not null, " + DEV_TYPE + " text not null, "
							+ BYTES_TYPE + " integer not null, " + AMOUNT
							+ " double not null, " + BYTES_DATE + " text not null);");
			db.execSQL("create table " + TABLE_LIST + " (" + GROUP 
					+ " integer not null, "	+ NUM + " integer not null, "
					+ AMOUNT + " double not null, " + ALERT 
					+ " integer not null, " + FLAG + " integer not null, "
					+ DATETYPE + " text not null);");
		}

		/**
		 * From version 1 or 2 the bytes rows are rewritten into the current schema and the list
		 * table is left as it is; any other old version drops both tables and starts empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(oldVersion == 1 || oldVersion == 2) {
				Cursor c = db.rawQuery("select * from "+TABLE_BYTES, null);
				if(c.moveToFirst()) {
					db.execSQL("DROP TABLE IF EXISTS "+TABLE_BYTES);
					db.execSQL("create table " + TABLE_BYTES + " (" + BYTES_ID
							+ " integer not null, " + DEV_TYPE + " text not null, "
							+ BYTES_TYPE + " integer not null, " + AMOUNT
							+ " double not null, " + BYTES_DATE + " text not null);");
					ContentValues values = new ContentValues();
					do { 
						values.put(BYTES_ID, c.getInt(0));
						values.put(DEV_TYPE, c.getString(1));
						// Old text bytes types become numbers: RX gives 0, anything else 1.
						if("RX".equals(c.getString(2))) {
							values.put(BYTES_TYPE, 0);
						} else
							values.put(BYTES_TYPE, 1);
						// Amounts are divided by 1024*1024, so 2097152 becomes 2.0.
						values.put(AMOUNT, c.getDouble(3)/(1024*1024));
						values.put(BYTES_DATE, c.getString(4));
						
						db.insert(TABLE_BYTES, null, values);
						values.clear();
					}while(c.moveToNext());
				} else {
					db.execSQL("DROP TABLE IF EXISTS "+TABLE_BYTES);
					db.execSQL("create table " + TABLE_BYTES + " (" + BYTES_ID
							+ " integer not null, " + DEV_TYPE + " text not null, "
							+ BYTES_TYPE + " integer not null, " + AMOUNT
							+ " double not null, " + BYTES_DATE + " text not null);");
				}
				c.close();
			} else {
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_BYTES);
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_LIST);
				
				onCreate(db);
			}
		}
	}

	/************** Database Constants ****************/
	static final String DB_NAME = "monitor.db";
	static final String TABLE_BYTES = "bytes";
	static final String TABLE_LIST = "list";
	static final int DB_VERSION = 3;

	/**
	 * Column names; readers using select * rely on indexes that assume the order in which onCreate
	 * lists these.
	 */
	static final String BYTES_ID = "_id";
	static final String DEV_TYPE = "dev_type";
	static final String BYTES_TYPE = "bytes_type";
	static final String AMOUNT = "amount";
	static final String BYTES_DATE = "date";
	
	static final String GROUP = "g_id";
	static final String NUM = "num";
	static final String ALERT = "alert";
	static final String FLAG = "flag";
	static final String DATETYPE = "datetype";
}
