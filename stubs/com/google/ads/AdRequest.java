/*
 * Stand-in for the old Google AdMob SDK (com.google.ads): ads are not rebuilt. Only the members that
 * AccelerometerMonitorActivity calls; it loads and shows nothing.
 */
package com.google.ads;

public class AdRequest {
}
