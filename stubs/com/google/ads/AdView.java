/*
 * Stand-in for the old Google AdMob SDK (com.google.ads): ads are not rebuilt. Only the members that
 * AccelerometerMonitorActivity calls; it loads and shows nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		// no ad is ever loaded, so the banner takes no room
		setVisibility(GONE);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
