/*
 * A dialog that edits the alert limit, in MB, of one child of the adapter. setArgs stores the
 * group and child indexes and fills the number field with that child's current alert. Afterwards,
 * OK parses the field and passes the number to adapter.setAlert, Reset passes 0, and Cancel only
 * closes the dialog. A toast reports success, or a number that would not parse. Both indexes
 * default to 0, so setArgs must run before the dialog is shown.
 */
package com.smart.SmartMonitorLite.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.smart.SmartMonitorLite.MyListAdapter;
import com.smart.SmartMonitorLite.R;
import com.smart.SmartMonitorLite.global.DataQueryType;

/**
 * Sets or clears the alert limit, in MB, of one list child. The adapter saves the list and starts
 * the service.
 */
public class AlertSetDialog extends AlertDialog {
	/**
	 * The number field from the inflated layout. Its text is the only input that the OK button
	 * reads.
	 */
	private EditText Number;
	private MyListAdapter adapter;
	private Context mContext;
	/**
	 * Set by setArgs and read by each button handler when it fires, so one dialog can serve
	 * another child after a new setArgs call.
	 */
	private int group, child;

	public AlertSetDialog(Context context, final MyListAdapter adapter) {
		super(context);
		this.adapter = adapter;
		this.mContext = context;
		setTitle(context.getText(R.string.alertdialogtitle));
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.alertdialog, null);
		Number = (EditText) view.findViewById(R.id.alertnumber);
		setButton(BUTTON_POSITIVE, context.getText(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Integer.parseInt throws on empty text, on non-digits and on values beyond
					// int range, such as "" or "abc". The catch then shows the failure toast and
					// never calls the adapter.
					adapter.setAlert(group, child, Integer.parseInt(Number.getText().toString()));
					Toast.makeText(mContext, R.string.alertsetdone, Toast.LENGTH_SHORT).show();
				} catch (NumberFormatException e) {
					Toast.makeText(mContext, R.string.alertsetfailed, Toast.LENGTH_SHORT).show();
				}
			}
		});
		setButton(BUTTON_NEUTRAL, context.getText(R.string.alertreset), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				adapter.setAlert(group, child, 0);
				Toast.makeText(mContext, R.string.alertresetdialog, Toast.LENGTH_SHORT).show();
			}
		});
		// A null listener still adds the Cancel button, and pressing it only dismisses the dialog.
		setButton(BUTTON_NEGATIVE, context.getText(R.string.Cancel), (DialogInterface.OnClickListener) null);
		setView(view);
	}

	/**
	 * Shows the chosen child's current limit; the buttons then act on that child.
	 */
	public void setArgs(int group, int child) {
		this.group = group;
		this.child = child;
		// The child is cast to DataQueryType, so every child of the adapter that reaches here must
		// be of that type. Its alert is shown as plain digits.
		Number.setText(Integer.toString(((DataQueryType) adapter.getChild(group, child)).alert));
	}
}
