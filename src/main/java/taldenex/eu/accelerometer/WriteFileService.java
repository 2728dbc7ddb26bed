/*
 * Records accelerometer samples into a text file from a foreground service. onCreate takes a
 * partial wake lock, starts a handler thread at audio priority and opens the file with a header.
 * onStartCommand must run next: it reads the settings from the intent, registers the sensor
 * listener on that thread and moves the service to the foreground. Each sample is passed through
 * the gravity filter, cut to three decimals and written with the milliseconds since the previous
 * row. A bound client changes the delay, filtering or units through the binder, and each change
 * adds a "#" line to the file. onDestroy stops the sensor and the thread before it finishes and
 * closes the file.
 */
package taldenex.eu.accelerometer;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.milanor.vibration.monitoring.R;

import eu.taldenex.androidfragments.utils.TextFileToWrite;
import eu.taldenex.androidfragments.utils.ValueFilter3;

import java.io.IOException;
import java.util.Date;

public class WriteFileService extends Service {
	private class ServiceBinder extends Binder {
		WriteFileService getService() {
			return WriteFileService.this;
		}
	}
	
	private PowerManager.WakeLock cpuWakeLock;
	// for the priority thread
	private Looper serviceLooper;
	/**
	 * Sensor callbacks are delivered on this handler's thread, so sample writes run off the main
	 * thread.
	 */
	private Handler handler;
	private HandlerThread handlerThread;
	
	private SensorManager sensorManager;
	private Sensor sensor;
	private SensorEventListener listener;
	/**
	 * Stays null if opening or writing the header failed in onCreate; onStartCommand then stops
	 * the service.
	 */
	private TextFileToWrite file;
	
	/**
	 * Applied to every sample; setFiltering switches gravity removal on or off while recording
	 * runs.
	 */
	private final ValueFilter3 filter = new ValueFilter3();
	
	// sensor related vars
	private long timeBaseNs;
	
	private int accSensorDelay;
	private int sensorDstUnits;
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Accelerometer_WriteFileService");
		// The partial wake lock keeps the CPU running with the screen off, so samples keep
		// arriving. It is released in onDestroy.
		cpuWakeLock.acquire();
		
		// The thread runs at audio priority to keep sample delivery steady.
		handlerThread = new HandlerThread("AccelerometerWriteFileServiceThreadHandler",
				android.os.Process.THREAD_PRIORITY_AUDIO);
		handlerThread.start();
		serviceLooper = handlerThread.getLooper();
		handler = new Handler(serviceLooper);
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		try {
			file = new TextFileToWrite(this, "accelerometerDir");
			file.writeln("# Accelerometer Data File");
			file.writeln("# Started @" + new Date());
			file.writeln("#");
			
			file.writeln("# PROVIDE APP CONFIGURATION !");
			file.writeln("#");
			
			file.writeln("# sensor Vendor: " + sensor.getVendor());
			file.writeln("# sensor Name: " + sensor.getName());
			file.writeln("# sensor Resolution: " + sensor.getResolution() + "m/sec^2" + "; "
					+ "Max Range: " + sensor.getMaximumRange() + "; "
					+ "Min Delay: " + sensor.getMinDelay() + " microseconds"
					);
			file.writeln("# The sensor's attributes are the result hardware and the Android capabilities.");
			file.writeln("# It means that the Android may not utilize all features provided by the hardware.");
			file.writeln("#");
			file.writeln("# Some devices and Android versions save battery too much so the device may go to sleep.");
			file.writeln("# It just happens after couple of minutes from turning off the scree and it is easy to find it out.");
			file.writeln("#");
			file.writeln("# The following file provides the data from accelerometer in the m/s^2 format.");
			file.writeln("# The diff value is just a time delta between the samples");
			file.writeln("#");
			file.writeln("#");
			file.writeln("# data format:");
			file.writeln("# X Y Z diff(ms)");
			file.writeln("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns the SensorManager delay constants into names for the file; any other value, such as a
	 * period in microseconds, gives "UNKNOWN SPEED".
	 */
	private String getSensorDelay(int speed) {
		String str = null;
		switch (speed) {
			case SensorManager.SENSOR_DELAY_FASTEST:
				str = "FASTEST"; break;
			case SensorManager.SENSOR_DELAY_GAME:
				str = "GAME"; break;
			case SensorManager.SENSOR_DELAY_UI:
				str = "UI"; break;
			case SensorManager.SENSOR_DELAY_NORMAL:
				str = "NORMAL"; break;
			default:
				str = "UNKNOWN SPEED";
		}
		return str;
	}
	
	private void writeSendorDelay(int speed) {
		try {
			if (file != null)
				file.writeln("# sensor speed set to:" + getSensorDelay(speed));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * true writes "# gravity  filtered out" (two spaces) and false writes "# gravity NOT filtered
	 * out".
	 */
	private void writeGravityFilterInfo(boolean filter) {
		try {
			if (file != null)
				file.writeln(String.format("# gravity %s filtered out", filter ? "" : "NOT"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Without the file from onCreate there is nothing to save into.
		if (file == null) {
			Toast.makeText(this, "File saving failed", Toast.LENGTH_LONG).show();
			stopSelf();
			return START_NOT_STICKY;
		}
		Toast.makeText(this, "File saving started", Toast.LENGTH_LONG).show();
		
		// read config
		int iconNumber = intent.getIntExtra("iconNumber", android.R.drawable.ic_menu_save);
		
		
		// With no extra, the sensor runs at SENSOR_DELAY_FASTEST. The fragment sends only the
		// values the user chose.
		this.accSensorDelay = intent.getIntExtra("accSensorDelay", SensorManager.SENSOR_DELAY_FASTEST);
		writeSendorDelay(accSensorDelay);
		
		
		
		// A missing extra gives 0, which matches no units menu id, so the file logs the
		// unknown-units text.
		this.sensorDstUnits = intent.getIntExtra("sensorDstUnits", 0);
		writeSensorUnitsInfo(sensorDstUnits);
		
		boolean f = intent.getBooleanExtra("removeGravity", false);
		setFiltering(f);
	
		listener = new SensorEventListener() {
			
			@Override
			public void onSensorChanged(SensorEvent sensorEvent) {
				try {
					
					 // Keeps the callback thread at audio priority; the priority is set again only
					 // when it differs.
					 if (android.os.Process.getThreadPriority(android.os.Process.myTid()) != android.os.Process.THREAD_PRIORITY_AUDIO)
						 android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
					
					final float[] vals = sensorEvent.values;
					
					final float[] values = filter.filter(vals[0], vals[1], vals[2]);
					
					// Multiplying by 1000 and casting to int cuts toward zero: 9.80665 becomes
					// 9806 and then 9.806, and -0.0017 becomes -0.001.
					final float xv = ((int)(values[0] * 1000))/1000.0f;
					final float yv = ((int)(values[1] * 1000))/1000.0f;
					final float zv = ((int)(values[2] * 1000))/1000.0f;
					

					// The first event sets the baseline, so its row shows a diff of 0.
					if (timeBaseNs == 0) {
						timeBaseNs = sensorEvent.timestamp;
					}
					
					// Example: with a baseline of 5,000,000 ns and a timestamp of 7,400,000 ns,
					// the row shows 2 (ms).
					long timeDiff = (sensorEvent.timestamp - timeBaseNs)/1000/1000;				
					file.writeln(
							xv + " " + yv + " " + zv + " " + 
						(timeBaseNs==0?" ":timeDiff));
					
					
					
					// The baseline moves forward only by whole milliseconds (here to 7,000,000
					// ns), so the leftover 0.4 ms is counted in the next row's delta and does not
					// pile up as drift.
					timeBaseNs = timeBaseNs + 1000 * timeDiff * 1000;
				} catch (IOException e) {
				}
			}
			
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				String val = null;
				switch (accuracy) {
					case SensorManager.SENSOR_STATUS_ACCURACY_HIGH :
						val = "HIGH"; break;
					case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM :
						val = "MEDIUM"; break;
					case SensorManager.SENSOR_STATUS_ACCURACY_LOW :
						val = "LOW"; break;
					default:
						val = "unknown";
				}
				try {
					// Accuracy changes are written into the data as "#" comment lines, between
					// sample rows.
					file.writeln("# Accuracy: " + val);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
		};
		
		// Registration fixes the sampling rate, so setServiceDelay must unregister and register
		// again to change it.
		sensorManager.registerListener(listener, sensor, accSensorDelay, handler);
		
		
		
		NotificationCompat.Builder builder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(iconNumber)
		        .setContentTitle(getString(R.string.app_name))
		        .setContentText("Saving samples...")
		        .setTicker("Start saving...");
		
		Intent notificationIntent = null;
		
		try {
			// The notification opens MainActivity, which is looked up by class name at runtime.
			notificationIntent = new Intent(this, Class.forName("taldenex.eu.accelerometer.MainActivity"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		builder.setOngoing(true);
		
		// Foreground mode, with an ongoing notification, lets recording continue while the app is
		// in the background.
		startForeground(1337, builder.build());

		
		// If the process is killed, the system restarts the service and delivers this same intent
		// again, so the same settings are read back.
		return START_REDELIVER_INTENT;
	}
	
	public void setServiceDelay(int newDelay) {
		// Re-registering and adding a log line happen only when the delay actually changes;
		// calling again with the same value does nothing.
		if (newDelay != accSensorDelay) { // only if there is a change
			this.accSensorDelay = newDelay;
			sensorManager.unregisterListener(listener);
			writeSendorDelay(accSensorDelay);
			sensorManager.registerListener(listener, sensor, accSensorDelay, handler);
		}
	}
	
	public void setFiltering(boolean new_f) {
		filter.setFiltering(new_f);
		writeGravityFilterInfo(new_f);
	}
	
	/**
	 * Only records the choice and notes it in the file; the sample rows are written the same way
	 * as before.
	 */
	public void setUnits(int new_unit) {
		sensorDstUnits = new_unit;
		writeSensorUnitsInfo(new_unit);
	}
	
	private void writeSensorUnitsInfo(int sensorDstUnits) {
		try {
			String unitsName = "errror (unknown)";
			// The value is matched against units menu item ids; any other value keeps the "errror
			// (unknown)" text.
			switch(sensorDstUnits) {
				case R.id.menu_sensor_units_gravity:
					unitsName = "Gravity";
					break;
				case R.id.menu_sensor_units_meters:
					unitsName = "m/sec^2";
					break;
				case R.id.menu_sensor_units_feet:
					unitsName = "ft/sec^2";
					break;
			}
			if (file != null)
				file.writeln("# units set to: " + unitsName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onDestroy() {
		// The listener is unregistered and a callback in progress is waited for before the file
		// closes, so no samples are written into a closed file.
		sensorManager.unregisterListener(listener);
		
		// quit and then join make sure no callback is still running on the thread before the file
		// is closed below.
		handlerThread.quit();
		try {
			handlerThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// stop the foreground mode [remove the notification]
		stopForeground(true);
		
		// The wake lock is released only after the sensor has stopped, so no sampling happens
		// without it.
		cpuWakeLock.release();
		
		try {
			if (file != null)
				stopWriting();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
    }
	
	public static boolean isRunning(Context ctx) {
	    ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	    // Asks for every running service and matches by class name, so the answer holds across
	    // activity and fragment recreation.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (WriteFileService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	private void stopWriting() throws IOException {
		// The footer must be written before close. After closing, the media scanner broadcast
		// makes the new file visible to other apps.
		file.writeln("");
		file.writeln("# Completed @" + new Date());
		
		file.close();
		Uri contentUri = Uri.fromFile(file.getFd());
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
		// make a toast with a file name
		String postfix = ".txt";
		// The toast shows the file name with ".zip" if the file was written compressed, otherwise
		// with ".txt".
		if (file.isZip()) {
			postfix = ".zip";
		}
		Toast.makeText(this, file.getWorkingFileName() + postfix, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Returned from onBind; its getService gives bound clients in the same process a direct
	 * reference to this service.
	 */
	private final IBinder binder = new WriteFileServiceBinder();
	public class WriteFileServiceBinder extends Binder {
		public WriteFileService getService() {
			return WriteFileService.this;
		}
	}
}
