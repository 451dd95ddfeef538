package com.smart.SmartMonitorLite;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;

/**
 * Not part of the test suite: the README's start command runs it to launch SmartMonitor from the
 * manifest's launcher intent and print the texts its screen shows.
 */
public class Start extends AppHarness {
	@Test
	public void show() throws Exception {
		SmartMonitor activity = launch().get();
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
		System.out.println("[" + activity.getTitle() + "] " + text(activity, R.id.title));
		StringBuilder labels = new StringBuilder("Tabs:");
		for (int name : new int[] { R.string.tab_sys, R.string.tab_stor, R.string.tab_net, R.string.tab_traf })
			labels.append(" | ").append(shadowOf(shadowOf(tabs).getSpecByTag(activity.getString(name))).getIndicatorLabel());
		System.out.println(labels);
		print(tabs.getCurrentView());
	}

	private static void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
