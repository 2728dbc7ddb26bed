/*
 * Shows live accelerometer readings as text and on a chart, can save them to a text or zip file on
 * external storage, and runs a motion alarm. onResume reads the preferences and registers the
 * sensor listener. onSensorChanged handles every sample: it optionally filters out gravity,
 * truncates the values, displays and charts them, writes them through outStream and passes them to
 * processAlarmEngine. The alarm moves from idle to delay, running and triggered through the
 * options menu, the arming timer, a threshold breach and results from AlarmDialogActivity. While
 * saving or alarming, onPause keeps both the listener and the partial wake lock.
 */
package com.milanor.vibration.monitoring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lul.common.lib.EULA;
import lul.common.lib.RateAskPopup;

import org.achartengine.GraphicalView;

public class AccelerometerMonitorActivity extends Activity implements SensorEventListener {
	/**
	 * Sensor delay code of the current registration; onResume re-registers the listener when the
	 * preference no longer matches it.
	 */
	private int					prevDelay 				= -1;
	private int cnt;

	/**
	 * Read as a field by the FilenameFilter in getFinalFilename, so it must be set before
	 * folder.list runs.
	 */
	private String baseName;
	/**
	 * Sensor timestamp in nanoseconds at which the current one-second rate window ends.
	 */
	private long 				fpsStopMeasure;
	private	SignalChart 		signalChart;
	private TextView 			xSI;
	private	TextView 			ySI;
	private	TextView 			zSI;
	private TextView			totalSI;
	private SharedPreferences 	pref;
	public static String 		dirRoot;
	private String 				dir;

	private Sensor 				mAccelerometer;
	private SensorManager 		mSensorManager;
	private String 				filename;

	private String finalFilename;
	private AdView 				adView;

	private LinearLayout 		mainLayout;
	protected 	boolean 		yesNoRet;
	private 	boolean 		bugAllertOnScreen;
	
	/**
	 * Wall-clock milliseconds at which arming (or snoozing) began; alarmDelay is in milliseconds
	 * and alarmThreshold is the allowed per-axis deviation.
	 */
	private long alarmStartTime;
	private float alarmThreshold;
	private long alarmDelay;
	private 	boolean 		startAlarmWindow;
	private		boolean			overwriteFile;
	private 	String 			title;
	private 	boolean 		gotTime;
	/**
	 * Milliseconds added to a sensor timestamp converted to milliseconds to get wall-clock time
	 * for the chart; computed once, from the first event.
	 */
	private 	long 			offset;
	/**
	 * Timestamp of the previous event in nanoseconds; set to 0 at each registration so the gap
	 * check skips the first event.
	 */
	private 	long 			lastTimeStamp;
	
	/**
	 * Alarm states: idle, arming delay, armed and comparing, and fired while waiting for the user.
	 */
	private static final int ALARM_STATE_IDLE 		= 0;
	private static final int ALARM_STATE_DELAY 		= 1;
	private static final int ALARM_STATE_RUNNING 	= 2;
	private static final int ALARM_STATE_TRIGGERED 	= 3;
	
	private	int  				alarmState;
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	private 	boolean 		updateChart;
	private 	MenuItem 		alarmMenuItem;
									

	public static 	String 		AppDirectory = "accData";
	private 		String 		strRingtonePreference;
	
	/**
	 * Per-axis reference readings, taken from the last raw sample seen during the arming delay.
	 */
	private float 	xNormal;
	private float 	yNormal;
	private float 	zNormal;
	private long 	timeBaseNs;
	private boolean writeToSD;
	
	private boolean listenerRegistered;
	/**
	 * Temporary zip file with a ".stop.writing" suffix; closeOutStream renames it.
	 */
	private File 	zfile;
	private boolean compressToZip;
	private LinearLayout addLayout;
	private GraphicalView chart;
	private boolean removeEarthGravity;
	//for low pass filter
	private boolean justResumed;
	/**
	 * Is set in onResume when gravity removal is on, so the filter restarts from the next raw
	 * sample.
	 */
	private float accelerometerResolution;
	
	private Ringtone ringtone;
	private PowerManager powerManager;
	/**
	 * Not reference counted, so repeated acquire calls hold a single lock and one release frees
	 * it.
	 */
	private PowerManager.WakeLock cpuWakeLock;
	
	private static String TAG = "Acc Monitor";

	/**
	 * The positive button turns saving on and the negative button off; the stop listener below
	 * does the reverse.
	 */
	DialogInterface.OnClickListener startWrittingToFileListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	writeToSD = true;
	        	
	        	Toast.makeText(getBaseContext(), "writing file: " + AppDirectory + "/" + filename, Toast.LENGTH_LONG).show();
	            break;
	        case DialogInterface.BUTTON_NEGATIVE:
	        	writeToSD = false;
	            break;
	        }
	    }
	};
	
	DialogInterface.OnClickListener stopWrittingToFileListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	writeToSD = false;
	        	Toast.makeText(getBaseContext(), "file: " + AppDirectory + "/" + filename + " completed", Toast.LENGTH_LONG).show();
	        	
	            break;
	        case DialogInterface.BUTTON_NEGATIVE:
	        	writeToSD = true;
	            break;
	        }
	    }
	};

	
	/**
	 * Settings (id 2) is always added, Saving (id 1) only in analyzer builds and Alarm (id 3) only
	 * in earthquake builds; alarmMenuItem is set only in that last case.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, 2, 0,
				getString(R.string.SettingsString));

		if (BuildInfo.isAnalyzer())
			menu.add(0, 1, 0, " Saving").setTitleCondensed(
				getString(R.string.StartSavingString));

		if (BuildInfo.isEarthquake())
			alarmMenuItem = menu.add(0, 3, 0, " Alarm").setTitleCondensed(
				getString(R.string.ActivateAlarmString));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 1 toggles saving, id 3 toggles the alarm and id 2 opens the settings; every path
		// returns true.
		int value = item.getItemId();
		// Filesaving
		if (value == 1) {
			if (writeToSD == false) {
				writeToSD = true;
				// Recomputed at each start so getFinalFilename scans the current storage folder.
				dir = Environment.getExternalStorageDirectory().toString() + "/" + AppDirectory;
				finalFilename = getFinalFilename();
				
				try {
					if (compressToZip)
					{
						// outStream stays null if opening fails, and saving is then turned off again.
						outStream=null;
						// The zip keeps a .txt entry name while the outer file is written under a
						// temporary name; for base "run__2" the entry is "run__2.txt", the file
						// "run__2.zip.stop.writing", renamed to "run__2.zip" on close.
						String innerFileName=finalFilename + ".txt";
						finalFilename = finalFilename + ".zip";
						zfile = new File(dir, finalFilename+".stop.writing");
						OutputStream os = new FileOutputStream(zfile);
				        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(os));

				        ZipEntry entry = new ZipEntry(innerFileName);
				        zos.putNextEntry(entry);
						outStream = zos;
					}
					else
					{
						finalFilename = finalFilename+ ".txt";
						File file = new File(dir, finalFilename);
						outStream=null;
						outStream = new BufferedOutputStream(new FileOutputStream(file));
					}
					
					// Header lines begin with '#'; each data line that follows holds X, Y and Z
					// and the millisecond difference.
					outStream.write("# Accelerometer Values\n".getBytes());
					String w = "# filename:  " + finalFilename+ "\n";
					outStream.write(w.getBytes());
					w = "# Saving start time: " + (new Date()).toString() + "\n";
					outStream.write(w.getBytes());
					w = "\n# sensor resolution: " + mAccelerometer.getResolution()	+ "m/s^2\n";
					
					w = w.concat("#Sensorvendor: " + mAccelerometer.getVendor());
					w = w.concat(", name: " +  mAccelerometer.getName());
					w = w.concat(", type: " +  mAccelerometer.getType());
					w = w.concat(",version : " +  mAccelerometer.getVersion());
					w = w.concat(", range " +  mAccelerometer.getMaximumRange());
					
					outStream.write(w.getBytes());
					w = "\n\n# X value, Y value, Z value, time diff in ms\n";
					outStream.write(w.getBytes());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					writeToSD = false;
					Toast.makeText(getBaseContext(), "cannot write file: " + AppDirectory + "/" + finalFilename, Toast.LENGTH_LONG).show();
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				}

				Toast.makeText(getBaseContext(),
						"writing file: " + AppDirectory + "/" + finalFilename,
						Toast.LENGTH_LONG).show();
				item.setTitleCondensed(getString(R.string.StopSavingString));
			} else {
				// closeOutStream writes the footer and completes the zip rename when needed.
				writeToSD = false;
				closeOutStream();

				Toast.makeText(
							getBaseContext(),
							"file: " + AppDirectory + "/"
									+ finalFilename
									+ " completed", Toast.LENGTH_LONG).show();
				item.setTitleCondensed(getString(R.string.StartSavingString));
			}
		} 
		else if (value == 3) // alarm
		{
			// Idle moves to the delay state with a fresh start time; any other state deactivates.
			// The toast shows whole seconds, so 5000 ms reads as 5.
			if (alarmState == ALARM_STATE_IDLE) {
				alarmState = ALARM_STATE_DELAY;
				alarmStartTime = (new Date()).getTime();
				item.setTitleCondensed(getString(R.string.DeactivateAlarmString));
				Toast.makeText(
						getBaseContext(),
						getString(R.string.ActivatingAlarmString) + " " + ((alarmDelay/1000) + " ") + getString(R.string.SecondsString), Toast.LENGTH_LONG)
						.show();
			} else {
				deactivateAlarm();
			}
		}
		else if (value == 2) {
			Intent settingsActivity = new Intent(this,UserPreferences.class);
			startActivity(settingsActivity);
		}

		return true;
	}

	/**
	 * Returns to idle, resets the menu title and stops the ringtone; called from the menu and on
	 * RESULT_EXIT from the alarm dialog.
	 */
	private void deactivateAlarm() {
		alarmState = ALARM_STATE_IDLE;
		alarmMenuItem.setTitleCondensed(getString(R.string.ActivateAlarmString));
		Toast.makeText(getBaseContext(), getString(R.string.AlarmDeactivatedString), Toast.LENGTH_LONG).show();
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}

	/**
	 * Returns to the delay state with a new start time, so the reference values are captured again
	 * before the alarm re-arms.
	 */
	private void snoozeAlarm() {
		
		alarmState = ALARM_STATE_DELAY;
		Toast.makeText(getBaseContext(), getString(R.string.ActivatingAlarmString), Toast.LENGTH_LONG).show();
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
		
		alarmStartTime = (new Date()).getTime();
	}
	
	/**
	 * Picks the next numbered name. With "run.txt" and files run.txt and run__2.zip: run.txt
	 * matches the base length and is skipped but sets max to 0; "run__2" gives 2; with overwriting
	 * off, max becomes 3 and the result is "run__3".
	 */
	private String getFinalFilename() {

		baseName = filename;
		if (baseName.endsWith(".txt"))
			baseName = baseName.substring(0, baseName.length() - 4);

		File folder = new File(dir, "");
		FilenameFilter fileNameFilter = new FilenameFilter() {
			public boolean accept(File dir, String crntname) {
				return crntname.startsWith(baseName);
			}
		};
		// Stays -1 only when no file starts with baseName; then max++ gives 0 and the plain base
		// name is returned.
		int max = -1;
		String[] files = folder.list(fileNameFilter);
		if ((files != null) && (files.length != 0)) {
			for (String name : files) {
				if (max == -1)
					max = 0;
				String suffix = name;
				if (name.endsWith(".txt") || name.endsWith(".zip"))
					suffix = name.substring(0, name.length() - 4);
				
				if (suffix.length() != baseName.length()) {
					suffix = suffix.substring(baseName.length());
					if (suffix.startsWith("__")) {
						suffix = suffix.substring(2);
						if (suffix.matches("[0-9][0-9]*")) {
							int num = new Integer(suffix).intValue();
							if (num > max)
								max = num;
						}
					}
				}
			}
		}
		
		// With overwriting on, the highest existing number is reused, so the newest file is
		// written over.
		if (overwriteFile == false)
			max++;
		
		if (max > 0)
			baseName = baseName.concat("__" + max);
		return baseName;
	}

	/**
	 * Starts the analytics session that onStop ends.
	 */
	@Override
	protected void onStart() {
		super.onStart();	
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	/**
	 * Builds the UI, ad banner and chart and gets the accelerometer; the listener is registered in
	 * onResume because listenerRegistered starts false.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);		
		cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LulVibrationMonitoring");
		cpuWakeLock.setReferenceCounted(false);
		cpuWakeLock.acquire();

		setContentView(R.layout.main);

		new EULA(this).show(getString(R.string.app_name),
				getString(R.string.eula), getString(R.string.updates));
		
		if(BuildInfo.isGoogleMarket())
		{
			String pname = getApplicationContext().getPackageName();
			new RateAskPopup(this).show(getString(R.string.app_name),getString(R.string.marketLinkString) + pname);
		}


		dirRoot = Environment.getExternalStorageDirectory().toString() + "/" + AppDirectory;

		createDirIfNotExists();

		gotTime = false;

		prevValues[0] = prevValues[1] = prevValues[2] = 0;

		pref = PreferenceManager.getDefaultSharedPreferences(this);

		getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		xSI = (TextView) findViewById(R.id.xSI);
		ySI = (TextView) findViewById(R.id.ySI);
		zSI = (TextView) findViewById(R.id.zSI);
		totalSI = (TextView) findViewById(R.id.totalSI);

		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

		// Create the adView
		adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);

		addLayout = (LinearLayout) findViewById(R.id.addLayout);

		// Add the adView to it
		addLayout.addView(adView);

		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest();

		adView.loadAd(adRequest);
		
		signalChart = new SignalChart(getBaseContext());
		chart = signalChart.getChartView();
		mainLayout.addView(chart);
		
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		accelerometerResolution = mAccelerometer.getResolution();

		/* set preferences */

		String d = pref.getString("listPref", "1");

		// listPref holds a sensor delay constant as text; a different value from the previous one
		// resets the chart.
		int delay = new Integer(d).intValue();
		if (delay != prevDelay)
			signalChart.reset(chart);

		prevDelay = delay;

		listenerRegistered = false;

		updateChart = true;
	}
	
	/**
	 * Re-acquires the wake lock released in onPause, re-reads every preference and clears the
	 * chart.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		cpuWakeLock.acquire();

		compressToZip = pref.getBoolean("ZipFileCB", false);
		
		startAlarmWindow = pref.getBoolean("ExtraAlarmScreenCB", false);
		overwriteFile = pref.getBoolean("OverwriteFileCB", false);
		removeEarthGravity = pref.getBoolean("removeEarthPref", false);
		
		if (removeEarthGravity)
			justResumed = true;
		
		String d = pref.getString("listPref", "1");
		int delay = new Integer(d).intValue();

		signalChart.reset(chart);
		
		// A registration's rate cannot be changed in place, so the listener is removed and
		// registered again with the new delay.
		if (delay != prevDelay)
		{
			mSensorManager.unregisterListener(this);
			listenerRegistered = false;
		}
		
		if (listenerRegistered == false)
        {
        	mSensorManager.registerListener(this,mAccelerometer,delay);
        	listenerRegistered = true;
        	lastTimeStamp = 0;
        }

		filename = pref.getString("FilenamePref", "default.txt");
		filename = filename.trim();
		if (filename.length() == 0)
			filename = "default.txt";

		d = pref.getString("DelayPref", "5");
		if ((d == null) || (d.length() == 0))
			d = "5";

		// DelayPref is in seconds; "5" becomes 5000 ms.
		alarmDelay = 1000 * new Integer(d).intValue();

		String alTmp = pref.getString("ThresholdPref", "1.35");
		if ((alTmp == null) || (alTmp.length() == 0))
			alTmp = "1.35";

		alarmThreshold = new Float(alTmp).floatValue();

		strRingtonePreference = pref.getString("RingtonePref",
					"content://settings/system/alarm_alert");
		if ((strRingtonePreference == null)
					|| (strRingtonePreference.length() == 0))
			strRingtonePreference = "content://settings/system/alarm_alert";

		
		

		prevDelay = delay;
		updateChart = true;
	}
	
	/**
	 * The chart and title are not updated while the activity is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// While saving or alarming, the listener and the partial wake lock stay, so sampling goes on
		// in the background. Otherwise both are let go until onResume.
		if ((writeToSD == false) && (alarmState == ALARM_STATE_IDLE)) {
			cpuWakeLock.release();
			mSensorManager.unregisterListener(this);
			listenerRegistered = false;
		}
		
		updateChart = false;
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	/**
	 * calcValues is reused for each event; prevValues holds the running gravity estimate.
	 */
	float[] calcValues = new float[3];
	float[] prevValues = new float[3];
	int deb = 0;
	
	public void onSensorChanged(SensorEvent inEvent) {
		deb++;
		if (deb==50)
		{
			deb = 0;
		}
		
		Sensor source = inEvent.sensor;
		if (source.equals(mAccelerometer)) {
			
			if (gotTime == false){
				// Example: a wall clock of 1,000,000 ms and a timestamp of 400,000,000,000 ns
				// (400,000 ms) give an offset of 600,000.
				offset = (new Date()).getTime() - inEvent.timestamp / 1000/ 1000;
				gotTime = true;
			}
			
			float[] origValues = inEvent.values;

			
			if((xSI == null) || (ySI == null) || (zSI == null))
				return;
				
			// Gravity estimate = 0.9 × old + 0.1 × new. With an old value of 9.81 and a reading of
			// 10.81 the estimate becomes 9.91, and the output is 10.81 − 9.91 = 0.9.
			float w2 = 0.1f;
			float w1 = 1f - w2;
			
			if (removeEarthGravity)
			{
				// Seeding the estimate with the first raw sample makes the first output 0 instead
				// of the full gravity.
				if (justResumed)
				{
					justResumed = false;
					prevValues[0] = origValues[0];
					prevValues[1] = origValues[1];
					prevValues[2] = origValues[2];
				}
				else
				{
					prevValues[0] = prevValues[0]*w1+origValues[0]*w2;
					prevValues[1] = prevValues[1]*w1+origValues[1]*w2;
					prevValues[2] = prevValues[2]*w1+origValues[2]*w2;
				}
				
				calcValues[0] = origValues[0] - prevValues[0];
				calcValues[1] = origValues[1] - prevValues[1];
				calcValues[2] = origValues[2] - prevValues[2];
			}
			else
			{
				calcValues[0] = origValues[0];
				calcValues[1] = origValues[1];
				calcValues[2] = origValues[2];
			}
			
			
			// truncate acc. values to 3 decimal places
			calcValues[0] = (float) ((int)(calcValues[0]*1000) / 1000.0);
			calcValues[1] = (float) ((int)(calcValues[1]*1000) / 1000.0);
			calcValues[2] = (float) ((int)(calcValues[2]*1000) / 1000.0);
			
			
			xSI.setText("x: " + calcValues[0]);
			ySI.setText("y: " + calcValues[1]);
			zSI.setText("z: " + calcValues[2]);

			// Magnitude of the already truncated axes, truncated again: x 3, y 4, z 0 gives 5.0.
			double total = Math.sqrt(calcValues[0] * calcValues[0]
					+ calcValues[1] * calcValues[1] + calcValues[2] * calcValues[2]);
			total = (int)(total*1000)/1000.0;
			totalSI.setText("|V| = " + total);
			
			if (updateChart)
			{
				// The chart's x value is wall-clock milliseconds built from offset.
				signalChart.changeValues((long)(offset + inEvent.timestamp / 1000/ 1000), chart, total,calcValues[0],calcValues[1], calcValues[2]);
				
				if (title == null)
					title = "";

				// fps measurement
				cnt++;
				// Once running, an event just past the window end gives a timeDiff just over 1e9
				// ns, which integer division turns into 1, so the title shows the events counted
				// in the last second.
				if (inEvent.timestamp > fpsStopMeasure) {
					long timeDiff = inEvent.timestamp + 1000000000 - fpsStopMeasure;
					fpsStopMeasure = inEvent.timestamp + 1000000000;

					if (timeDiff != 0) {
						timeDiff = timeDiff / 1000000000;
						title = "" + (cnt / timeDiff) + "fps";
						cnt = 0;
					}
				}

				// Status words are appended on every event, so the title follows state changes
				// immediately.
				String finalTitle = title;
				if (writeToSD)
					finalTitle = finalTitle.concat(" saving");
				if (alarmState == ALARM_STATE_DELAY)
					finalTitle = finalTitle.concat(" alarm arming...");
				if (alarmState == ALARM_STATE_RUNNING)
					finalTitle = finalTitle.concat(" alarm on");
				if (alarmState == ALARM_STATE_TRIGGERED)
					finalTitle = finalTitle.concat(" alarm triggered !");
				
				signalChart.setTitle(finalTitle);
			}

			// timeBaseNs only advances by whole milliseconds, so the sub-millisecond remainder
			// carries over and no rounding error builds up. Example: samples at T, T+1.7ms and
			// T+3.4ms give diffs 0, 1 and 2 (2.4 truncated), with the base ending at T+3ms.
			if (timeBaseNs == 0)
				timeBaseNs = inEvent.timestamp;

			long timeDiff = (inEvent.timestamp - timeBaseNs) / 1000 / 1000;
			timeBaseNs = timeBaseNs + 1000 * timeDiff * 1000;

			if (writeToSD) {
				writeToSD(calcValues, timeDiff);
			}

			// Only the delay and running states are processed; once triggered, the state waits for
			// the menu or the dialog result. The raw, unfiltered values are passed.
			if ((alarmState != ALARM_STATE_IDLE)	&& (alarmState != ALARM_STATE_TRIGGERED) )	{
				processAlarmEngine(inEvent.values);
			}
			
			if ((writeToSD)|| (alarmState != ALARM_STATE_IDLE))	{
				// Nanoseconds divided by 1000 give microseconds, so a gap above 1.5 s between
				// events while saving or alarming raises the alert.
				if ((lastTimeStamp != 0) && ((inEvent.timestamp - lastTimeStamp) / 1000) > 1500000) {
					showBugAllert();
				}
			}
			
			lastTimeStamp = inEvent.timestamp;
		}
	}

	/**
	 * During the delay each sample overwrites the reference. Once running, the alarm fires when
	 * any axis leaves reference ± threshold; for a z reference of 9.8 and threshold 1.35, that
	 * means below 8.45 or above 11.15.
	 */
	private void processAlarmEngine(float[] values) {
		if (alarmState == ALARM_STATE_DELAY) {
			if (alarmStartTime + alarmDelay > (new Date()).getTime()) {
				xNormal = values[0];
				yNormal = values[1];
				zNormal = values[2];
			} else {
				alarmState = ALARM_STATE_RUNNING;
				Toast.makeText(getBaseContext(), getString(R.string.AlarmArmedString), Toast.LENGTH_LONG).show();
			}
		}
		else if ((xNormal - alarmThreshold > values[0])	|| (xNormal + alarmThreshold < values[0])	||
				(yNormal - alarmThreshold > values[1])	|| (yNormal + alarmThreshold < values[1])	||
				(zNormal - alarmThreshold > values[2])	|| (zNormal + alarmThreshold < values[2])) {
				alarmState = ALARM_STATE_TRIGGERED;

				// The dialog's exit or snooze result comes back through onActivityResult.
				if (startAlarmWindow) 	{
					Intent intent = new Intent();

					intent.putExtra("AlarmTriggerTime", (new Date()).getTime());
					
					intent.setClass(this, AlarmDialogActivity.class);
					int reqCode = 12345;

					startActivityForResult(intent, reqCode);
				}

				// Falls back to the default alarm, then notification, then ringtone sound if no
				// URI is available.
				Uri alert = Uri.parse(strRingtonePreference);
				if (alert == null)
					alert = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_ALARM);
				if (alert == null)
					alert = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				if (alert == null)
					alert = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

			
			ringtone = RingtoneManager.getRingtone(getApplicationContext(), alert);

			if (ringtone == null){
				Toast.makeText(getBaseContext(), "Problem with ringtone detected !! \n\nSend us the information, please :(", Toast.LENGTH_LONG).show();
			} else {
				// Plays on the alarm stream so it follows the alarm volume.
				ringtone.setStreamType(AudioManager.STREAM_ALARM);
				ringtone.play();
			}
			Toast.makeText(getBaseContext(), getString(R.string.AlarmOccuredString), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each line is "x y z diff" and is flushed immediately, so data already written stays on disk
	 * if the process ends. Does nothing while outStream is null.
	 */
	private void writeToSD(float[] values, long l) {
		if (outStream != null) {

			String t = values[0] + " " + (values[1]) + " " + values[2] + " "+ l + "\n";
			
			try {
				outStream.write(t.getBytes());
				outStream.flush();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Non-null only between a successful open in the menu handler and closeOutStream.
	 */
	private OutputStream outStream;
	
	/**
	 * Unlike onPause, releases the wake lock and listener and ends saving and the ringtone
	 * whatever the current state.
	 */
	@Override
	protected void onDestroy() {
		cpuWakeLock.release();
		adView.destroy();
		mSensorManager.unregisterListener(this);

		closeOutStream();

		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Returns false only when the folder is missing and mkdirs fails.
	 */
	public static boolean createDirIfNotExists() {
	    boolean ret = true;
	 
	    File file = new File(Environment.getExternalStorageDirectory(), AppDirectory);
	    if (!file.exists()) {
	        if (!file.mkdirs()) {
	            Log.e(TAG, "Problem creating Image folder");
	            ret = false;
	        }
	    }
	    return ret;
	}

						
	/**
	 * Handles any request code; only the exit and snooze results change the alarm.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == AlarmDialogActivity.RESULT_EXIT) {
			deactivateAlarm();
		}
		else if (resultCode == AlarmDialogActivity.RESULT_SNOOZE) {
			snoozeAlarm();
		}
	}

	/**
	 * Writes a footer with the end time, then closes. For a zip, the entry is closed before the
	 * stream and the temporary file is renamed to finalFilename, which ends in .zip. The class
	 * check is exact, so a subclass takes the plain branch. Setting null makes later calls return
	 * at once.
	 */
	public void closeOutStream()
	{
		if (outStream == null)
			return;
		try {
			outStream.write("# end\n#".getBytes());
			outStream.write((new Date()).toString().getBytes());
			outStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (outStream.getClass() == ZipOutputStream.class)
			{
				((ZipOutputStream)outStream).closeEntry();
				outStream.close();
				zfile.renameTo(new File(dir, finalFilename));
			}
			else
			{
				outStream.close();
			}
			
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		outStream = null;
	}
	
	/**
	 * bugAllertOnScreen allows one dialog at a time; the dialog cannot be cancelled, so only OK
	 * clears the flag.
	 */
	public void showBugAllert() {
		if (bugAllertOnScreen)
			return;
		bugAllertOnScreen = true;

		String message =  "This device does not support the sensor data while the screen is turned off."
							+ "\n\nIt is an Android problem that this application can not solve."
							+ "\n\nDo not turn the screen off or try to change  the Android version. "
							+ "\n\nMore information: \nhttp://app-info.example";

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("Android problem :(").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							bugAllertOnScreen = false;
						}
				}).setCancelable(false);
		builder.create().show();
	}
	
}
