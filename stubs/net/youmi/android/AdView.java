/*
 * Stand-in for the ad SDK's AdView, an outside ad service that is not rebuilt here: an empty view
 * that takes the banner's place in the layout and shows no ad.
 */
package net.youmi.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onDestroy() {
	}
}
