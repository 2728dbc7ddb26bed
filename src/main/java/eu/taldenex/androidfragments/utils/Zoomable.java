package eu.taldenex.androidfragments.utils;

/**
 * Implement this interface in every fragment that uses ChartZoomer utility class
 */
public interface Zoomable {
	
	/**
	 * every class that implements Zoomable interface should implement this method
	 */
	public abstract void showZoomButton();
}
