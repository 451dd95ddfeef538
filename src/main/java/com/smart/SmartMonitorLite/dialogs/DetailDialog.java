/*
 * Shows received, sent and total traffic for one list entry, plus its alert threshold and whether
 * the alert is on. The constructor inflates the layout and keeps its four text views. setArgs must
 * then be called with a group and child position. It reads the DataQueryType at that position from
 * the adapter and queries the shared DbAdapter by day or by month, depending on the entry's
 * datetype. It then writes the formatted figures into the views.
 */
package com.smart.SmartMonitorLite.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.smart.SmartMonitorLite.DbAdapter;
import com.smart.SmartMonitorLite.MyDbInstance;
import com.smart.SmartMonitorLite.MyListAdapter;
import com.smart.SmartMonitorLite.R;
import com.smart.SmartMonitorLite.global.DataQueryType;
import com.smart.SmartMonitorLite.global.DateType;
import com.smart.SmartMonitorLite.global.Global;
import com.smart.SmartMonitorLite.global.Global.BytesType;

public class DetailDialog extends AlertDialog {
	private TextView Rx, Tx, Total, Alert;
	private MyListAdapter adapter;
	private Context mContext;

	public DetailDialog(Context context, final MyListAdapter adapter) {
		super(context);
		this.adapter = adapter;
		this.mContext=context;
		setTitle(context.getText(R.string.detailtitle));
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.detaildialog, null);
		Rx = (TextView) view.findViewById(R.id.rx);
		Tx = (TextView) view.findViewById(R.id.tx);
		Total = (TextView) view.findViewById(R.id.total);
		Alert = (TextView) view.findViewById(R.id.alertdetail);
		// A null listener makes Close simply dismiss the dialog.
		setButton(context.getText(R.string.Close),
				(DialogInterface.OnClickListener) null);
		setView(view);
	}

	/**
	 * group is used both to find the adapter entry and as the first argument to the database
	 * queries, so the two must line up.
	 */
	public void setArgs(int group, int child) {
		int count = ((DataQueryType) adapter.getChild(group, child)).count;
		int datetype = ((DataQueryType) adapter.getChild(group, child)).datetype;
		double rx, tx;
		DbAdapter mDbAdapter=MyDbInstance.getDbInstance(mContext);
		// Any datetype other than DateType.Day, including an unknown value, falls through to the
		// monthly queries.
		if (datetype == DateType.Day) {
			rx = mDbAdapter.queryDataByDay(group, BytesType.RX, count);
			tx = mDbAdapter.queryDataByDay(group, BytesType.TX, count);
		} else {
			rx = mDbAdapter.queryDataByMonth(group, BytesType.RX, count);
			tx = mDbAdapter.queryDataByMonth(group, BytesType.TX, count);
		}
		Rx.setText(Global.numberFormat.format(rx) + " MB");
		Tx.setText(Global.numberFormat.format(tx) + " MB");
		// The total sums the unrounded doubles, so it can differ slightly from adding the two
		// rounded figures shown above.
		Total.setText(Global.numberFormat.format(rx + tx) + " MB");

		int alertdata = ((DataQueryType) adapter.getChild(group, child)).alert;
		Alert.setText(Integer.toString(alertdata));
		Alert.append(" MB (");
		int alertflag = ((DataQueryType) adapter.getChild(group, child)).alertflag;
		// Any nonzero flag is shown as On.
		if (alertflag == 0)
			Alert.append("Off)");
		else
			Alert.append("On)");
	}

}
