/*
 * Settings screen built from an XML preference resource. For each editable preference it shows the
 * current value as the summary, and a change listener refreshes that summary; returning true lets
 * the new value be stored. It also limits the length of the threshold input and attaches intents
 * for rating, feedback mail and a social page. Categories and entries are removed according to the
 * BuildInfo market and module flags. Each update helper writes to its field, so every field is
 * assigned by findPreference before its first update call.
 */
package com.milanor.vibration.monitoring;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class UserPreferences extends PreferenceActivity
{
    private EditTextPreference filename;
    private EditTextPreference delayPref;
    private ListPreference listPref;
    private EditTextPreference thresholdPref;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        PreferenceScreen ps = getPreferenceScreen();
         
        
        filename = (EditTextPreference)findPreference("FilenamePref");
        // getText is null before a value has ever been stored, and the helper then shows "not set
        // yet".
        updateFilenameSummary(filename.getText());
        filename.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // An EditTextPreference delivers its new value as a String.
                updateFilenameSummary((String)newValue);
                return true;
            }
        });

        
        listPref = (ListPreference) findPreference("listPref");
        updateListPref(listPref.getEntry());
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CharSequence entries[] = ((ListPreference) preference).getEntries();
                // newValue is the chosen entry value. It is parsed as a position in the entries,
                // so the values must be "0", "1" and so on in entry order; a value of "2" shows
                // entries[2], and a non-numeric value throws NumberFormatException.
                int index =  new Integer((String)newValue);
                updateListPref(entries[index]);
                return true;
            }
        });

        delayPref = (EditTextPreference) findPreference("DelayPref");
        updateDelayPref(delayPref.getText());
        delayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                updateDelayPref((String)newValue);
                return true;
            }
        });
       
        thresholdPref = (EditTextPreference) findPreference("ThresholdPref");
        updateThresholdPref(thresholdPref.getText());
        thresholdPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                updateThresholdPref((String)newValue);
                return true;
            }
        });
        
        // Limits the threshold field to 4 characters, or 5 when a decimal point is present. Longer
        // text is cut back, and the field shows an error.
        thresholdPref.getEditText().setOnKeyListener(new View.OnKeyListener()
        {	        
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) 
	        {
	                boolean isSet = false;
	        		EditText et = thresholdPref.getEditText();
	        		String txt =  et.getText().toString();
	        		// Example: "12345" has no dot and is longer than 4, so it is cut to "1234".
	        		// "12.345" has a dot and is longer than 5, so it is cut to "12.34".
	        		if(txt.length() > 4) {
	        			if(txt.contains(".") == false) {
	        				isSet = true;
	        			}
	        			else if(txt.contains(".") && txt.length() > 5) {
		        			isSet = true;
	        			}
	        		}
	        		
	        		if(isSet) {
	        			et.setError("4 digits max");
	        			et.setText(txt.subSequence(0, txt.contains(".") ? 5 : 4) );
	        			// Moves the cursor to the end of the shortened text, so typing continues
	        			// after the digits that were kept.
	        			et.setSelection(et.length());
	        		}
	        		
	        		// consume the key event when the text was truncated
	                return isSet;
		}
        });
        
        Preference rater = findPreference("RateUsPref");
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        // The link is the market prefix string followed by this app's package name.
        rateIntent.setData(Uri.parse(getString(R.string.marketLinkString) + getApplicationContext().getPackageName()));
        rater.setIntent(rateIntent);
        // Only the Google market flag keeps this entry; the single-bit market value makes exactly
        // one market check true.
        if(BuildInfo.isGoogleMarket() == false) {
	        PreferenceCategory pc = (PreferenceCategory) findPreference("OtherCategory");
       		pc.removePreference(rater); // show only in Google market
        }
        
        Preference mail = findPreference("EmailPref");
        String emailAddress = "support@vibration-monitor.example";
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress, "" });
        // The subject adds the device manufacturer and model to the app name, so each message
        // names the sending device.
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ":" + Build.MANUFACTURER + " " + Build.MODEL);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "We value your opinion.\nFeel free to write any suggestion and comment.\n\n");
        // The plain-text type lets the system offer any app that handles ACTION_SEND for text.
        emailIntent.setType("text/plain");
        mail.setIntent(emailIntent);

        Preference facebook = findPreference("FacebookPref");
        Intent intent = FbLikeActivity.getFacebookIntent(getBaseContext());
        // The entry opens the helper's intent when it is tapped.
        facebook.setIntent(intent);
        
        // if only monitoring is one module, remove all preferences
        // which not belong to this module
        if (!BuildInfo.isAnalyzer()) {
            // Without the analyzer module, the whole file category goes, along with the
            // "removeEarthPref" entry in the sensor category. With the current flags, neither this
            // branch nor the next one runs.
            PreferenceCategory pc = (PreferenceCategory) findPreference("FileCategory");
        	ps.removePreference(pc);
        	Preference pf = findPreference("removeEarthPref");
            pc = (PreferenceCategory) findPreference("SensorCategory");
        	pc.removePreference(pf);
        }

        // if only analyzer is one module, remove all preferences
        // which not belong to this module
        if (!BuildInfo.isEarthquake()) {
            // Without the earthquake module, the alarm category is removed.
            PreferenceCategory pc = (PreferenceCategory) findPreference("AlarmCategory");
            ps.removePreference(pc);
        }
      
    }

    private void updateThresholdPref(String str)
    {
	// All four update helpers share one rule: a null or empty value shows "not set yet", and any
	// other value is shown with its unit or path.
	String msg;
        if (str != null && str.length() != 0) {
            msg = str + " m/s^2";
        }
        else {
            msg = "not set yet";
        }
        thresholdPref.setSummary(msg);
    }
    
    private void updateDelayPref(String str)
    {
	String msg;
        if (str != null && str.length() != 0) {
            msg = str + " seconds";
        }
        else {
            msg = "not set yet";
        }
        delayPref.setSummary(msg);
    }

    private void updateFilenameSummary(String str)
    {
	String msg;
        if (str != null && str.length() != 0) {
            // The summary shows the full path, the app directory plus "/" plus the name, for
            // example "<AppDirectory>/log.txt".
            msg = AccelerometerMonitorActivity.AppDirectory;
            msg += "/";
            msg += str;
        }
        else {
            msg = "not set yet";
        }
        filename.setSummary(msg);
    }

    private void updateListPref(CharSequence str)
    {
	String msg;
        if (str != null && str.length() != 0) {
            // Shows the entry label, not the stored value.
            msg = str.toString();
        }
        else {
            msg = "not set yet";
        }
        listPref.setSummary(msg);
    }
}
