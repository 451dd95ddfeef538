package com.smart.SmartMonitorLite;

import android.content.Context;

public class MyDataInstance {
	private DataTool mDataTool;
	private static MyDataInstance dbOperation;

	private MyDataInstance(Context context) {
		// init
		mDataTool = new DataTool(context);
	}

	synchronized public static DataTool getDataInstance(Context mContext){
		if (dbOperation == null) {
			dbOperation = new MyDataInstance(mContext);
		}
		return dbOperation.mDataTool;
	}
}
