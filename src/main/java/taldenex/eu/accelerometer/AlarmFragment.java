/*
 * Options-menu fragment that starts and stops AlarmService and opens its settings, with no view of
 * its own. The menu variant depends on whether the service is running. Each start or stop, and
 * each resume, invalidates the menu so it is rebuilt to match. The activity field is set in
 * onAttach and must be an AppCompatActivity. The units passed to setAccSensorUnits are forwarded
 * to the settings screen.
 */
package taldenex.eu.accelerometer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.milanor.vibration.monitoring.R;

/**
 * fragment that handles (activates/deactivates) alarm. Alarm settings are in {@link AlarmSettingsPreference}
 */
public class AlarmFragment extends Fragment {
	
	private AppCompatActivity activity;

	private int sensorDstUnits;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setRetainInstance(true);
	    setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Both branches return null, so the fragment adds no layout.
        if (! AlarmService.isRunning(activity)) {
        	rootView = null;
        } else {
        	rootView = null;        	
        }

        return rootView;
	}
	
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if ( AlarmService.isRunning(activity)) {
			inflater.inflate(R.menu.menu_alarm_config_active, menu);
		} else {
			inflater.inflate(R.menu.menu_alarm_config_normal, menu);			
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_alarm_settings) {
        	//Settings activity
			Intent i = new Intent(getActivity(), AlarmSettingsPreference.class);
			i.putExtra("sensorDstUnits", sensorDstUnits);//pass sensor units used, so defaults in AlarmSettingsPreference will be the same as sensor ones
			startActivity(i);
            return true;
        }
        if (id == R.id.menu_alarm_activate) {
        	//start service
        	Intent i = new Intent(activity,  AlarmService.class);			
			// The service receives a bell drawable id as iconNumber.
			i.putExtra("iconNumber", R.drawable.bell_red);
			activity.startService(i);
			activity.supportInvalidateOptionsMenu();
        }

        if (id == R.id.menu_alarm_deactivate) {
        	//stop service
        	Intent i = new Intent(activity,  AlarmService.class);			
			activity.stopService(i);
			activity.supportInvalidateOptionsMenu();
        }
		// Activate and deactivate fall through to super rather than returning true.
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}	
	
	public void setAccSensorUnits(int accSensorUnits) {		
		sensorDstUnits = accSensorUnits;
	}
        

    @Override
    public void onResume() {
    	super.onResume();
		// Rebuilding the menu on resume shows the right variant after the service was stopped
		// elsewhere, e.g. from the alarm screen.
		activity.supportInvalidateOptionsMenu();
    }
    
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	
		// This is reassigned on each attach, which also happens for a retained instance after the
		// activity is recreated.
		activity = (AppCompatActivity)getActivity();

		if (context instanceof MainActivity) {
	        ((MainActivity) context).setAlarmFragment(this);
		}
	}

}
