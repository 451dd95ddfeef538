/*
 * Lets the user back up the app database to an XML file on external storage. onCreate prefills an
 * editable file name from the current time, shows whether storage is mounted and attaches the
 * click handler. A receiver registered only between onResume and onPause refreshes that status
 * when media is mounted, unmounted or removed. On click the status is checked again, ".xml" is
 * appended to the typed name, a DatabaseAssistant exports the shared database instance, and the
 * activity closes.
 */
package com.smart.SmartMonitorLite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Backup extends Activity{
	private String mFilename;
	private DatabaseAssistant backup;
	private BroadcastReceiver sdcardReceiver;
	private IntentFilter sdcardFilter;
	private EditText filename;
	private Button backBtn;
	private TextView sdStatus;
	private Context mContext;
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setTitle("Smart Monitor - Backup Utility");
		setContentView(R.layout.backup);
		filename = (EditText) this.findViewById(R.id.backupfilename);
		sdStatus = (TextView) this.findViewById(R.id.sdcardStatus);
		backBtn = (Button) this.findViewById(R.id.backupBtn);
		// Must run after filename is looked up, because it writes into that view.
		fillFileName();
		mContext = this.getApplicationContext();
		sdcardReceiver = new BroadcastReceiver() 
			{
	            @Override
	            public void onReceive(Context context, Intent intent) 
	            {
	            	checkSD();
	            }
	        };
			// These three media actions cover storage arriving and going away, so the status text
			// follows card changes while the screen is visible.
			sdcardFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			sdcardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			sdcardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		checkSD();
		backBtn.setOnClickListener(new backupClicked());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		registerReceiver(sdcardReceiver, sdcardFilter);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws, so both calls must stay in these matching callbacks.
		unregisterReceiver(sdcardReceiver);
	}
		
	/**
	 * fill default export file name
	 */
	private void fillFileName()
	{
		// Gives a name made of the four-digit year, month and day, a hyphen, then hours, minutes
		// and seconds in 24-hour form.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
		mFilename = sdf.format(Calendar.getInstance().getTime());
		filename.setText(mFilename);
	}
	
	
	/*
	 * Check SDCARD status and show result
	 */
	private boolean checkSD()
	{
		// Returns true only for the fully mounted state; read-only mounting or any other state
		// counts as absent.
		if(Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED))
		{
			sdStatus.setText(R.string.sdcard_present);
			return true;
		}
		else
		{
			sdStatus.setText(R.string.sdcard_not_present);
			return false;
		}
	}
	
	
	class backupClicked implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			if(checkSD())
			{
				// The extension is always appended, so typing "a.xml" yields "a.xml.xml".
				mFilename = filename.getText() + ".xml";
				backup = new  DatabaseAssistant(mContext, MyDbInstance.getDbInstance(mContext).mdb, mFilename);
				backup.exportData();
				// Shown whatever the outcome, because exportData catches its own IO and null
				// errors and reports nothing back.
				Toast.makeText(getApplicationContext(), "Backup successfully!", Toast.LENGTH_LONG).show();
				Backup.this.finish();
			}
			else
			{
				Toast.makeText(mContext, "You dont't have a SDCARD instered", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
}
