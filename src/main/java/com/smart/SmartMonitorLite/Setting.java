/*
 * Preference screen that loads its entries from R.layout.settings, keeps the update interval in
 * step across the preference text, a stored int under "interval" and the static
 * MonitorService.INTERVAL, and handles clicks on the backup, restore, reset, version, mail,
 * website and license entries. The change listener is registered only between onResume and
 * onPause. Reset goes through a confirmation dialog built in onCreateDialog, whose buttons call
 * back into onClick and send a broadcast.
 */
package com.smart.SmartMonitorLite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.smart.SmartMonitorLite.global.Global;

public class Setting extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener, DialogInterface.OnClickListener {
	/**
	 * Application context, used for the preferences and for toasts.
	 */
	private Context mContext;

	private SharedPreferences mPreference;
	/**
	 * One editor is created in onCreate and reused for every commit.
	 */
	private SharedPreferences.Editor editor;

	private final static boolean DEBUG = false;

	private EditTextPreference intervalPreference;

	/**
	 * Passed to showDialog and matched in onCreateDialog.
	 */
	private final int DIALOG_RESET = 1;
	/**
	 * Kept so onClick can tell presses on the reset dialog apart from any other dialog.
	 */
	private AlertDialog resetDialog;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mContext = getApplicationContext();
		mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor=mPreference.edit();
		initPreference();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		case DIALOG_RESET:
			resetDialog = new AlertDialog.Builder(this).setTitle(R.string.reset)
					.setMessage(R.string.resetMsg).setPositiveButton(R.string.OK,
							this).setNegativeButton(R.string.Cancel, this).create();
			dialog = resetDialog;
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Must run after mPreference is set, because the summary shows the stored "interval" int, or
	 * the default when none is stored, not the text field's value.
	 */
	private void initPreference() {
		addPreferencesFromResource(R.layout.settings);
		intervalPreference = (EditTextPreference) findPreference(getString(R.string.key_update_interval));
		intervalPreference
				.setSummary(getString(R.string.summary_update_interval, mPreference.getInt("interval", Global.DEFAULT_INTERVAL)));
		// Numeric keyboard only; empty input can still arrive and is handled in
		// onSharedPreferenceChanged.
		intervalPreference.getEditText()
				.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		findPreference(getString(R.string.key_backup)).setOnPreferenceClickListener(
				this);
		findPreference(getString(R.string.key_restore))
				.setOnPreferenceClickListener(this);
		findPreference(getString(R.string.key_reset)).setOnPreferenceClickListener(
				this);
		findPreference(getString(R.string.key_version))
				.setOnPreferenceClickListener(this);
		findPreference(getString(R.string.key_mail)).setOnPreferenceClickListener(
				this);
		findPreference(getString(R.string.key_website))
				.setOnPreferenceClickListener(this);
		findPreference(getString(R.string.key_license))
				.setOnPreferenceClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPreference.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPreference.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The preference saves its own string under its key; this copies a checked int to the
		// separate "interval" key. For example, "30" stores 30, while "0" or "-5" stores
		// Global.DEFAULT_INTERVAL.
		if (key.equals(getString(R.string.key_update_interval))) {
			int interval;
			try {
				interval = Integer.parseInt(intervalPreference.getText());
			} catch (NumberFormatException e) {
				// empty or unparsable input falls back to the default interval
				interval = Global.DEFAULT_INTERVAL;
			}
			interval = interval <= 0 ? Global.DEFAULT_INTERVAL : interval;
			intervalPreference.setSummary(getString(R.string.summary_update_interval, interval));
			// Also written to the static field, so code reading MonitorService.INTERVAL gets the
			// new value without reading preferences.
			MonitorService.INTERVAL = interval;
			editor.putInt("interval", interval);
			editor.commit();
		} 
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Positive acts only for the reset dialog; negative shows the no-change toast for any
		// dialog.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			if (dialog == resetDialog) {
				// sendBroadcast returns at once, so the toast appears before any receiver has
				// handled the reset.
				Intent intent = new Intent("com.smart.SmartMonitorLite.Reset");
				sendBroadcast(intent);
				Toast.makeText(mContext, R.string.resetDone, Toast.LENGTH_SHORT).show();
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			Toast.makeText(mContext, R.string.nochange, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// True for every recognised key and false otherwise, leaving other clicks to default
		// handling.
		boolean clicked = false;
		String key = preference.getKey();
		if (getString(R.string.key_version).equals(key)) {
				// Any failure to start the external app, such as no handler installed, is logged
				// and shown as a toast; finally still marks the click handled.
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://search?q=Examplesoft Smart Monitor"));
					startActivity(intent);
				}catch(Exception e){
					Log.e("SmartMonitorLite", e.toString());
					Toast.makeText(mContext, "no Market found",Toast.LENGTH_SHORT).show();
				}finally{
					clicked = true;
				}

		} else if (getString(R.string.key_mail).equals(key)) {
			try{
				Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri
						.parse("mailto:support@examplesoft.example"));
				intent.putExtra(Intent.EXTRA_SUBJECT, "SmartMonitorLite "+getString(R.string.version));
				startActivity(intent);
			}catch(Exception e){
				Log.e("SmartMonitorLite", e.toString());
				Toast.makeText(mContext, "no Mail client found",Toast.LENGTH_SHORT).show();
			}finally{
				clicked = true;
			}
		} else if (getString(R.string.key_website).equals(key)) {
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.examplesoft.example"));
				startActivity(intent);
			}catch(Exception e){
				Log.e("SmartMonitorLite", e.toString());
				Toast.makeText(mContext, "no Browser found",Toast.LENGTH_SHORT).show();
			}finally{
				clicked = true;
			}
		} else if (getString(R.string.key_backup).equals(key)) {
			// No catch here, so a failure to start Backup propagates after clicked is set.
			try{
				Intent intent = new Intent(this, Backup.class);
				startActivity(intent);
			}finally{
				clicked = true;
			}
		} else if (getString(R.string.key_restore).equals(key)) {
			// Restore only shows the tip_lite message.
			Toast.makeText(mContext, R.string.tip_lite, Toast.LENGTH_SHORT).show();
			clicked = true;
		} else if (getString(R.string.key_reset).equals(key)) {
			// Opens the dialog built in onCreateDialog.
			showDialog(DIALOG_RESET);
			clicked = true;
		} else if (getString(R.string.key_license).equals(key)) {
			// Opens the same market search as the version entry.
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://search?q=Examplesoft Smart Monitor"));
				startActivity(intent);
			}catch(Exception e){
				Log.e("SmartMonitorLite", e.toString());
				Toast.makeText(mContext, "no Market found",Toast.LENGTH_SHORT).show();
			}finally{
				clicked = true;
			}
		}

		return clicked;
	}
}
