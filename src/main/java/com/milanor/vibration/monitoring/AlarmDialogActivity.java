/*
 * Shows an alarm screen with a label counting the seconds since the trigger time passed in the
 * launching intent, and hands a snooze or exit result code back to the caller. onResume starts a
 * timer that sends one message per second to a Handler created in onCreate, and that Handler
 * formats and displays the elapsed time. onPause cancels the timer, so ticks stop while the screen
 * is hidden. The back key does not close the screen; it only shows a toast.
 */
package com.milanor.vibration.monitoring;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmDialogActivity extends Activity
{
    /**
     * Result codes passed to setResult; the launching activity tells them apart in its result
     * callback.
     */
    public static final int RESULT_SNOOZE = 1000;
    public static final int RESULT_EXIT = 1001;
    private TextView timeDiffText;
    private Timer timer = null;
    private Button snoozeButton;
    private Button exitButton;
    private Handler msgHandler;
    /**
     * Epoch milliseconds read from the "AlarmTriggerTime" extra. It stays 0 when the intent has no
     * extras, and the label then counts from the epoch.
     */
    private long startTimeMs;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.alarm_dialog);
       // The no-argument Handler binds to the looper of the thread running onCreate, which is the
       // main thread, so setText in handleMessage runs where view updates are allowed.
       msgHandler  = new Handler() {
   	    @Override
   	    public void handleMessage(Message msg) {
   	    	Date timeNow = new Date();
   	   	   	// Integer division truncates to whole seconds, so 2,900 ms elapsed shows "2".
   	   	   	long diff = (timeNow.getTime() - startTimeMs)/1000;
   	    	String toDisplay = "";
   	    	
   	    	// Hours and minutes are not zero-padded. Zero hours are dropped, zero minutes only
   	    	// without hours. For example, 3725 s shows "1:2:5" and 3605 s shows "1:0:5".
   	    	if(diff / 3600 != 0) {
   	    		toDisplay = toDisplay + (diff/3600) + ":";
   	    		diff %= 3600;
   	    	}
   	    	
   	    	if(diff / 60 != 0 || toDisplay.length() != 0) {
   	    		toDisplay = toDisplay + (diff/60) + ":";
   	    		diff %= 60;
   	    	}
   	    	toDisplay = toDisplay + (diff);
   	    	
   	    	if(timeDiffText != null) {
   	    		timeDiffText.setText(toDisplay);
   	    	}
   	        super.handleMessage(msg);
   	    }
       };
       
       
        Bundle extraBundle = getIntent().getExtras();
        if (extraBundle != null)
        {
        	// Bundle.getLong returns 0 when the key is absent.
        	startTimeMs = extraBundle.getLong("AlarmTriggerTime");
        }
        	
        timeDiffText = (TextView) findViewById(R.id.tvTimeDiff);
        timeDiffText.setText("");
        
        snoozeButton = (Button)findViewById(R.id.snoozeButon);
        snoozeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // setResult must come before finish so the code reaches the caller; the exit
                // button does the same with RESULT_EXIT.
                AlarmDialogActivity.this.setResult(RESULT_SNOOZE);
                AlarmDialogActivity.this.finish();
            }
        });

        exitButton = (Button) findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               AlarmDialogActivity.this.setResult(RESULT_EXIT);
               AlarmDialogActivity.this.finish();
            }
        });

    }
    
    
    @Override
    protected void onResume()
    {
	 // A cancelled Timer cannot schedule new tasks, so each resume creates a fresh one. A delay of
	 // 0 and a period of 1000 ms update the label at once and then once per second.
	 timer = new Timer();
	 timer.scheduleAtFixedRate(new TimerTask() {
		 public void run() {
			// post to the UI thread so the elapsed time label can be updated
			 if(msgHandler != null) {
				    	    Message msg = msgHandler.obtainMessage();
				    	    msgHandler.sendMessage(msg);
			 }
		 }
	 }, 0, 1000);
	 
  	 super.onResume();
    }
    
    @Override
    protected void onPause()
    {
  	// Cancelling stops the ticks while the activity is paused. purge drops the cancelled task, and
  	// clearing the field leaves onResume to build a new timer.
  	timer.cancel();
  	timer.purge();
  	timer = null;
  	super.onPause();
     }
    
    @Override
    public void onBackPressed() 
    {
 	   // super.onBackPressed is not called, so the back key leaves the activity open.
 	   Toast toast = Toast.makeText(getApplicationContext(), "Back button disabled on current screen", Toast.LENGTH_SHORT);
 	   toast.show();
    }

    
}
