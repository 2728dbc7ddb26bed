/*
 * Stand-in for the Flurry analytics agent: the served SDK has no onStartSession(Context, String).
 * Only the members that AccelerometerMonitorActivity calls; it sends nothing.
 */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
