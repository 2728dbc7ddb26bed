/*
 * Alarm screen whose buttons control AlarmService. Stop stops the service, snooze stops it and
 * starts it again, and both close the screen.
 */
package taldenex.eu.accelerometer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.milanor.vibration.monitoring.R;

public class AlarmActivity extends Activity {

	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
    }
	
	@Override
	public void onBackPressed() {
		// Back does not call super, so only the buttons can close this screen.
		Toast.makeText(this, "Snooze or Stop?", Toast.LENGTH_LONG).show();
	}
	
	public void stopClicked(View view) {
		Intent i = new Intent(this, AlarmService.class);
		stopService(i);
		
		this.finish();
		
	}

	public void snoozeClicked(View view) {
		Intent i = new Intent(this, AlarmService.class);
		stopService(i);
		startService(i);
		
		this.finish();
	}
	
	
}
