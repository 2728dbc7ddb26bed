/*
 * Compile-time flags choose the distribution market and the enabled application modules, and the
 * is... helpers read them. Each constant is a separate bit, so each check masks out one bit.
 */
package com.milanor.vibration.monitoring;

public class BuildInfo 
{
	// ****** Market selection section ****** //
	static final int SAMSUNG_MARKET = 1;
	static final int GOOGLE_MARKET = 2;
	static final int AMAZON_MARKET = 4;
	
	// ****** Application module section ****** //
	static final int EARTHQUAKE = 1;
	static final int ANALYZER = 2;
	
    public static final int market = GOOGLE_MARKET;
    /**
     * The module bits are ORed, so both isEarthquake and isAnalyzer return true with these values.
     */
    public static final int application = EARTHQUAKE | ANALYZER;
     
    
    public static boolean isSamsungMarket()
    {
	if ((market & SAMSUNG_MARKET) > 0) {
	    return true;
	}
	return false;
    }

    public static boolean isGoogleMarket()
    {
	if ((market & GOOGLE_MARKET) > 0) {
	    return true;
	}
	return false;
    }
    
    public static boolean isEarthquake()
    {
	if ((application & EARTHQUAKE) > 0) {
	    return true;
	}
	return false;
    }
    
    public static boolean isAnalyzer()
    {
	if ((application & ANALYZER) > 0) {
	    return true;
	}
	return false;
    }

}
