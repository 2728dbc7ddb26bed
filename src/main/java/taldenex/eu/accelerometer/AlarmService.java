/*
 * Runs a foreground service that watches the accelerometer and raises an alarm when a reading
 * moves away from a reference reading by more than a set threshold. onCreate takes a partial wake
 * lock and starts an audio-priority handler thread. onStartCommand shows a countdown overlay,
 * registers the sensor listener on that thread and goes foreground. During the arming delay each
 * reading replaces the reference values and the overlay counts down. Once armed, the first reading
 * whose any axis leaves the threshold band opens AlarmActivity and starts a looping alarm sound.
 * onDestroy stops the callbacks before freeing the overlay, player, foreground state and wake
 * lock.
 */
package taldenex.eu.accelerometer;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.milanor.vibration.monitoring.R;

import java.io.IOException;

public class AlarmService extends Service {
    /**
     * Lets a bound client in the same process reach this service instance through getService.
     */
    private final IBinder binder = new AlarmServiceBinder();

    private SensorManager sensorManager;
    private Sensor sensor;
    private SensorEventListener listener;
    private PowerManager.WakeLock cpuWakeLock;

    private HandlerThread handlerThread;
    private Handler handler;

    private WindowManager windowManager;
    private View countDown;
    private TextView countDownNumber;
    /**
     * Null until the first sensor event; that event's timestamp, in nanoseconds, is where the
     * arming delay starts.
     */
    private Long firstTimeStamp;
    /**
     * Elapsed nanoseconds at the previous event during arming, used to spot when a whole-second
     * boundary has just been crossed.
     */
    private long previousTimeStampDiff;

    private MediaPlayer mediaPlayer;
    /**
     * The last reading taken before arming ends; every later reading is compared with it axis by
     * axis.
     */
    private float[] referencedValues;
    /**
     * Set once processData triggers the alarm; after that readings are no longer compared.
     */
    private boolean playingNow;
    /**
     * Makes the activation toast and overlay removal happen on the first armed event only.
     */
    private boolean firstTime = true;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The partial wake lock keeps the CPU running with the screen off so sensor events keep
        // being processed; it is released in onDestroy.
        cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Accelerometer_AlarmService");
        cpuWakeLock.acquire();

        // Its looper backs the handler given to registerListener, so sensor callbacks run here and
        // not on the main thread.
        handlerThread = new HandlerThread("AccelerometerAlarmServiceThreadHandler", android.os.Process.THREAD_PRIORITY_AUDIO);
        handlerThread.start();
        Looper serviceLooper = handlerThread.getLooper();
        handler = new Handler(serviceLooper);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // These defaults apply when the starting intent does not carry the extras.
        int iconNumber = intent.getIntExtra("iconNumber", R.drawable.bell_red);
        int accSensorDelay = intent.getIntExtra("accSensorDelay", SensorManager.SENSOR_DELAY_FASTEST);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it is attached directly to the window manager below.
        countDown = inflater.inflate(R.layout.alarm_countdown_panel, null);
        countDownNumber = (TextView) countDown.findViewById(R.id.countDownNumber);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        // Gravity of Overlay (Center Screen)
        params.gravity = Gravity.CENTER;
        // The overlay stays until arming completes in isArmed or the service is destroyed.
        windowManager.addView(countDown, params);

        listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                // The callback thread's priority is checked on every event and raised back to
                // audio priority whenever it differs.
                int procesPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
                if (procesPriority != android.os.Process.THREAD_PRIORITY_AUDIO) {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                }

                // Until armed, each event overwrites the reference, so the baseline is the last
                // reading of the delay period.
                if (!isArmed(sensorEvent.timestamp)) {
                    referencedValues = sensorEvent.values.clone();
                } else {
                    if (!playingNow) {
                        // The threshold is read from preferences on every event, so a changed
                        // setting applies to the next reading.
                        playingNow = processData(referencedValues, sensorEvent.values, AlarmSettingsPreference.getAlarmThresholdInMeters(AlarmService.this));
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        };
        sensorManager.registerListener(listener, sensor, accSensorDelay, handler);

        // Setup Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(iconNumber)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Alarm...")
                .setTicker("Alarm...");


        Intent notificationIntent = null;
        try {
            notificationIntent = new Intent(this, Class.forName("taldenex.eu.accelerometer.MainActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Tapping the ongoing notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);

        startForeground(1338, builder.build());

        // If the process is killed, the system restarts the service with the same intent, so the
        // icon and sensor delay extras are available again.
        return START_REDELIVER_INTENT;
    }

    /**
     * An axis trips when the current value lies strictly outside reference ± threshold. Example:
     * reference x 0.10, current x 1.50, threshold 1.35: 0.10 < 1.50 − 1.35 = 0.15, so the alarm
     * plays and true is returned. A difference exactly equal to the threshold does not trip. Only
     * the first three values are compared.
     */
    private boolean processData(float[] referencedValues, float[] currentValues, float threshold) {
        for (int i = 0; i < 3; i++) {
            if ((referencedValues[i] < (currentValues[i] - threshold)) || (referencedValues[i] > (currentValues[i] + threshold))) {
                playAlarm();
                return true;
            }
        }

        return false;
    }

    /**
     * The alarm activity is started before the sound, and it needs FLAG_ACTIVITY_NEW_TASK because
     * it is launched from a service context.
     */
    private void playAlarm() {
        Intent intent = new Intent();
        intent.setClass(AlarmService.this, AlarmActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        String ringtone = AlarmSettingsPreference.getAlarmRingtone(this);
        // An empty stored value becomes null and falls through to the system defaults below.
        Uri alert = ringtone.isEmpty() ? null : Uri.parse(ringtone);

        // A silent pick is stored as "". Fallback order is the default alarm, then notification,
        // then ringtone sound.
        if (alert == null) {
            // alert is null, using alarm sound
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            if (alert == null) {
                // alert backup is null, using 2nd backup
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                if (alert == null) {
                    // 2nd backup is null, using 3rd backup
                    alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                }
            }
        }

        // Because playingNow stays true once this runs, a service instance creates at most one
        // player.
        mediaPlayer = new MediaPlayer();

        // Set the audio stream type for the media player.
        // Note, the stream type has to be set before setDataSource()
        // is called.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

        try {
            mediaPlayer.setDataSource(getApplicationContext(), alert);
            // The sound loops until the player is released in onDestroy.
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            // On a load failure the alarm activity is already showing; only the sound is lost.
            e.printStackTrace();
        }
    }

    /**
     * Worked example with a 5-second delay, so the limit is 5e9 ns: the first event after the
     * anchor has previous diff 0 and matches i = 0, showing "5sec...". When the diff first reaches
     * 1e9 ns with the previous diff at or below it, i = 1 matches and "4sec..." is shown. The
     * break keeps only the lowest matching second.
     */
    private boolean isArmed(long currentTimestamp) {
        if (firstTimeStamp == null) {
            firstTimeStamp = currentTimestamp;
            return false;
        } else {
            long timeStampDiff = currentTimestamp - firstTimeStamp;
            final long alarmDelay = AlarmSettingsPreference.getAlarmDelay(this);
            // Seconds are scaled by 1000 three times to reach nanoseconds, the unit of SensorEvent
            // timestamps.
            if (timeStampDiff < (((1000l * alarmDelay) * 1000l) * 1000l)) {
                for (long i = 0; i < alarmDelay; i++) {
                    if (previousTimeStampDiff <= (((1000l * i) * 1000l) * 1000l) && timeStampDiff >= (((1000l * i) * 1000l) * 1000l)) {
                        final long toShow = i;
                        // This code runs on the handler thread, so the text change is posted to
                        // the view's UI thread.
                        countDownNumber.post(new Runnable() {
                            @Override
                            public void run() {
                                countDownNumber.setText((alarmDelay - toShow) + "sec...");
                            }
                        });
                        break;
                    }
                }

                // Saved so that the next event only matches a boundary crossed since this one.
                previousTimeStampDiff = timeStampDiff;
                return false;
            } else {
                if (firstTime) {
                    Toast.makeText(this, "Activated! Vibrations will cause alarm.", Toast.LENGTH_LONG).show();
                    firstTime = false;
                    if (countDown != null) {
                        windowManager.removeView(countDown);
                        countDown = null;
                    }
                }

                return true;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The listener is unregistered and a callback in progress is waited for before the player
        // is released, so no callback runs against released state.
        sensorManager.unregisterListener(listener);
        handlerThread.quit();
        try {
            handlerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The overlay is still attached if the service is destroyed before arming finished.
        if (countDown != null) {
            windowManager.removeView(countDown);
            countDown = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        stopForeground(true);
        // Releases the wake lock acquired in onCreate.
        cpuWakeLock.release();
        super.onDestroy();
    }

    /**
     * Scans the system's list of running services for this class name, so callers can check state
     * without binding.
     */
    public static boolean isRunning(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AlarmService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private class AlarmServiceBinder extends Binder {
        public AlarmService getService() {
            return AlarmService.this;
        }
    }
}
