/*
 * Lets the user start and stop accelerometer recording in WriteFileService and adjust it while it
 * runs. startSaving passes any chosen settings as intent extras, starts the service and binds to
 * it. Once bound, the setters also push each change straight into the running service. When the
 * view is created and the service is already running, the fragment binds again; stopSaving and
 * onDestroyView release the binding. The options menu also gets a "More Free Options" entry that
 * opens an install dialog for a package chosen from this app's own package name.
 */
package taldenex.eu.accelerometer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import com.milanor.vibration.monitoring.R;

import eu.taldenex.androidfragments.InstallAnotherApplicationDialogFragment;
import eu.taldenex.androidfragments.WriteFileMenuFragment;

public class WriteFileMenuFragmentAccelerometer extends WriteFileMenuFragment {
	/**
	 * Set only in onServiceConnected and cleared on unbind; the setters forward a change to the
	 * service only while this is non-null.
	 */
	private WriteFileService mService;
	private boolean mBound;
	/**
	 * Boxed so that null means "never chosen": startSaving then leaves the extra out and the
	 * service falls back to its own default.
	 */
	private Integer iconNumber;
	private Integer accSensorDelay;
	private Integer sensorDstUnits;
	private Boolean removeGravity;
	
	@Override
	protected boolean isWritting() {
		// Read from the system's running-service list, not from a field, so the answer stays
		// correct after the fragment or activity is recreated.
		return WriteFileService.isRunning(getActivity());
	}

	@Override
	protected void startSaving() {
		Intent i = new Intent(activity, WriteFileService.class);
		if (iconNumber != null)
			i.putExtra("iconNumber", iconNumber);
		
		if (accSensorDelay != null) {
			i.putExtra("accSensorDelay", accSensorDelay);
		}
		
		if (removeGravity != null) {
			i.putExtra("removeGravity", removeGravity);
		}
		
		if (sensorDstUnits != null) {
			i.putExtra("sensorDstUnits", sensorDstUnits);
		}
		
		activity.startService(i);
		// Binding after the start gives the setters a live service reference. Because the service
		// was also started, removing this binding later does not stop it.
		bindToService();
	}

	@Override
	protected void stopSaving() {
		Intent i = new Intent(activity, WriteFileService.class);
		activity.stopService(i);
		// Stopping and unbinding together end both the started and the bound state, so the service
		// can be destroyed.
		activity.unbindService(mConnection);
		mService = null;
		mBound = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		// Re-attaches to a recording that outlived an earlier instance of this fragment, so later
		// setter calls reach it again.
		if (isWritting()) {
			bindToService();
		}
		return null;
	}
	public void setIconNumber(int iconNumber) {
		this.iconNumber = iconNumber;
	}
	
	public void setAccSensorDelay(int accSensorDelay) {
		// The value is kept for the next startSaving and is also applied at once if a service is
		// bound; the service re-registers its listener only when the delay actually differs.
		this.accSensorDelay = accSensorDelay;
		if (mService != null) {
			mService.setServiceDelay(accSensorDelay);
		}
	}
	
	public void setAccSensorRemoveGravity(boolean removeGravity) {
		this.removeGravity = removeGravity;
		if (mService != null) {
			mService.setFiltering(removeGravity);
		}
	}

	private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
        	WriteFileService.WriteFileServiceBinder binder =
        			(WriteFileService.WriteFileServiceBinder) service;
        	
            // The cast works because the binder is the service's in-process
            // WriteFileServiceBinder, which hands back the service object itself.
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };
    
	private void bindToService() {
		Intent intent = new Intent(activity, WriteFileService.class);
		// mBound records whether the bind request was accepted; mService stays null until
		// onServiceConnected runs.
		mBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
    
    @Override
    public void onDestroyView() {
    	// Unbind whenever bound, even before the connection arrives. Clearing mService stops the
    	// setters from forwarding.
    	if(mBound || mService != null) {
    		getActivity().unbindService(mConnection);
    		mService = null;
    		mBound = false;
    	}
    	
    	// always  call the super implementation last
    	super.onDestroyView();
    }
    
    public void setAccSensorUnits(int sensorDstUnits) {
    	this.sensorDstUnits = sensorDstUnits;
    	if (mService != null) {
			mService.setUnits(sensorDstUnits);
		}
    }
  
    private boolean isAnalyzerNotAlarm() {
    	final String pkgName = activity.getApplicationContext().getPackageName();
    	
    	// The app's own package name picks the variant; any other package name throws a
    	// RuntimeException.
    	if (pkgName.equalsIgnoreCase("com.milanor.vibration.monitoring")) {
    		return false; // analyzer
    	} else if (pkgName.equalsIgnoreCase("com.milanor.accelerometer")) {
    		return true; // accel alarm, old-name
    	} else {
    		throw new RuntimeException();
    	}
    }
	
    @Override
	public void onPrepareOptionsMenu(Menu menu) {
    	
    	final int idToFind;
    	
    	// find the right ID
    	if (isAnalyzerNotAlarm()) {
    		idToFind = R.id.menu_alarm_config_master;
    	} else {
    		idToFind = R.id.menu_save_file_master;
    	}
    	
    	MenuItem mi = menu.findItem(idToFind);
         
         // now, check if the submenu already aded
         SubMenu sub = mi.getSubMenu();
         
         // The entry with item id 10 is added only once, because this method runs each time the
         // menu is prepared.
         if(sub.findItem(10)==null)
         {
         	int maxOrder = 0;
         	
        	 // For submenu orders 0, 2 and 5, maxOrder ends at 5, and the new entry is added with
        	 // order 5.
        	 for(int si=0;si<sub.size();si++)
             {
                     if(sub.getItem(si).getOrder()>maxOrder)
                             maxOrder = sub.getItem(si).getOrder();
             }
             sub.add(0,10,maxOrder, "More Free Options");
         }
         
         super.onPrepareOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    int id = item.getItemId();
	    // Item id 10 is the entry added in onPrepareOptionsMenu; the dialog offers the package
	    // that matches the branch taken there.
	    if(id == 10)
	    {
	    	InstallAnotherApplicationDialogFragment f = new InstallAnotherApplicationDialogFragment();
	    	
	    	if (isAnalyzerNotAlarm()) {
	    		f.setInstallPackageName("com.milanor.vibration.monitoring");
	    	} else {
	    		f.setInstallPackageName("com.milanor.accelerometer");
	    	}
	    	
	    	f.show(getFragmentManager(), "InstallAnotherApplicationDialogFragment");
	    }
	    
	    // Every item, including id 10, is still passed to the base class.
	    return super.onOptionsItemSelected(item);
	}
}
