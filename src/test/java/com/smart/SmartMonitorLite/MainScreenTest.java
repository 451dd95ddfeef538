package com.smart.SmartMonitorLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.TabHost;

import org.junit.Test;

public class MainScreenTest extends AppHarness {
	@Test
	public void startShowsFourTabsSetsTitlesAndLogoOpensMenu() throws Exception {
		SmartMonitor activity = launch().get();
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
		assertEquals("System status", text(activity, R.id.title));
		assertEquals("Storage", shadowOf(shadowOf(tabs).getSpecByTag("Storage")).getIndicatorLabel());

		String[] titles = { "Storage status", "Network status", "Traffic statistics", "System status" };
		for (int i = 0; i < 4; i++) {
			tabs.setCurrentTab((i + 1) % 4);
			assertEquals(titles[i], text(activity, R.id.title));
		}
		// each tab was built on its first showing
		assertEquals(activity.getString(R.string.no_network), text(activity, R.id.nettype));
		assertEquals(6, ((android.widget.ExpandableListView) activity.findViewById(R.id.listview)).getCount());

		assertNull(shadowOf(activity).getOptionsMenu());
		activity.findViewById(R.id.logo).performClick();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(menu);
		assertEquals("Refresh", menu.getItem(0).getTitle().toString());
		assertEquals(3, menu.size());
	}
}
