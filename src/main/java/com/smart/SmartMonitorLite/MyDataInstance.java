/*
 * Lazily creates one DataTool for the whole process, built with the first caller's context;
 * contexts passed by later callers are ignored.
 */
package com.smart.SmartMonitorLite;

import android.content.Context;

public class MyDataInstance {
	private DataTool mDataTool;
	private static MyDataInstance instance;

	private MyDataInstance(Context context) {
		// init
		mDataTool = new DataTool(context);
	}

	synchronized public static DataTool getDataInstance(Context mContext){
		if (instance == null) {
			instance = new MyDataInstance(mContext);
		}
		return instance.mDataTool;
	}
}
