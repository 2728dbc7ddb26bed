/*
 * Shows a live two-second window of four acceleration series (x, y, z and v) on an XYPlot. The
 * host MainActivity, reached in onAttach, pushes samples through addSample. addSample appends to
 * every series and to a parallel list of timestamps, then drops samples older than two seconds
 * from all of them in lockstep. A bit mask chooses which series are drawn. A ChartZoomer handles
 * gestures, and its showZoomButton call reveals a button that restores the default auto-scaled
 * range. setAccSensorUnits clears the data and changes that default range.
 */
package taldenex.eu.accelerometer;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.milanor.vibration.monitoring.R;

import eu.taldenex.androidfragments.utils.ChartZoomer;
import eu.taldenex.androidfragments.utils.Zoomable;

import java.util.LinkedList;

/**
 * A simple {@link Fragment} subclass.
 */
public class AccChartFragment extends Fragment implements Zoomable {

	private XYPlot plot;
	private final LinkedList<Long> timeLinkedList = new LinkedList<Long>();
	
	private SimpleXYSeries accXSeries;
	private SimpleXYSeries accYSeries;
	private SimpleXYSeries accZSeries;
	private SimpleXYSeries accVSeries;
	private int lastValue;
	private Button zoomButton;
	private boolean nowZooming;
	private float defaultRangeMax = 10.0f;
	private float defaultRangeMin = -10.0f;
	private Integer lineVisibilityBits;
	private Animation zoomButtonShowAnimation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Retaining the instance keeps fields such as the visibility mask across rotation.
	    // onCreate then does not run again, so the all-visible mask 15 (bits 1, 2, 4 and 8 for x,
	    // y, z and v) is set only once.
	    setRetainInstance(true);
	    //lines visibility
	    lineVisibilityBits = 15;//1+2+4+8
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View view = inflater.inflate(R.layout.fragment_acc_chart, container, false);

        zoomButton = (Button)view.findViewById(R.id.zoomAutoButton);
        zoomButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Restoring these limits with AUTO lets the range fit the data again while
						// still spanning at least the default band. Setting nowZooming to false
						// lets later unit changes apply their default range.
						plot.setRangeBottomMax(defaultRangeMin);
				    	plot.setRangeTopMin(defaultRangeMax);
				    	plot.setRangeBoundaries(defaultRangeMin, defaultRangeMax, BoundaryMode.AUTO);
						zoomButton.setVisibility(View.INVISIBLE);
						nowZooming = false;
					}});
    	zoomButtonShowAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_botton_animation);
        
        
        
        View rotateButton = view.findViewById(R.id.rotateButton);
        rotateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any requested orientation other than landscape, including unspecified, switches
				// to landscape.
				int o = getActivity().getRequestedOrientation();
				if (o == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; 
				} else {
					o = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				getActivity().setRequestedOrientation(o);
			}
		});
        
        
        
        
        
        // get handles to our View defined in layout.xml:
        plot = (XYPlot) view.findViewById(R.id.mySimpleXYPlot);
        
        plot.getBorderPaint().setColor(Color.BLACK);
        
        //hide domain label
        plot.getLayoutManager().remove(plot.getDomainLabelWidget());
        
      	plot.setTitle("");
        plot.setUserRangeOrigin(0);
      	plot.setRangeStep(XYStepMode.SUBDIVIDE, 5);
    	plot.setRangeBottomMax(defaultRangeMin);
    	plot.setRangeTopMin(defaultRangeMax);
        
        // series added to the xyplot:      
    	accXSeries = new SimpleXYSeries("");
    	accYSeries = new SimpleXYSeries("");
    	accZSeries = new SimpleXYSeries("");
    	accVSeries = new SimpleXYSeries("");
        
        //setting dashed range grid
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{PixelUtils.dpToPix(1), PixelUtils.dpToPix(6)}, 0);
        plot.getGraphWidget().getRangeSubGridLinePaint().setPathEffect(dashPathEffect);
        plot.getGraphWidget().getRangeGridLinePaint().setPathEffect(dashPathEffect);
        
        //hide domain labels
        plot.getGraphWidget().setDomainLabelPaint(null);
        
        plot.setDomainStep(XYStepMode.SUBDIVIDE, 1.0);
  
        lastValue = 0;
        
        // An empty timestamp list makes the next sample reset the domain to a fresh two-second
        // window.
        timeLinkedList.clear();
        
        
        setLineVisibility(lineVisibilityBits);
        
        // The zoomer registers itself as the plot's touch listener, so no reference needs to be
        // kept.
        new ChartZoomer(plot, this);//needed in order to allow auto-zooming with 2 fingers
 
        return(view);
        
    }

    public void reset() {
    	timeLinkedList.clear();
    	while (accXSeries.size() > 0) accXSeries.removeFirst();
    	while (accYSeries.size() > 0) accYSeries.removeFirst();
    	while (accZSeries.size() > 0) accZSeries.removeFirst();
    	while (accVSeries.size() > 0) accVSeries.removeFirst();
    }

        
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
        //register with activity to get updates
        if (context instanceof MainActivity) {
	        ((MainActivity) context).setAccChartFragment(this);
        }
	}
	
    public void addSample(long timestampNs, Float x, Float y, Float z, Float v) {

    	//first message added to current graph
    	if (timeLinkedList.size() == 0) {
    		// The first sample fixes the domain from its own time to 2,000,000,000 ns later, so
    		// the first two seconds fill the plot from left to right.
    		plot.setDomainBoundaries(timestampNs, timestampNs+2000000000, BoundaryMode.FIXED);
      		plot.setTitle("");
    	}
    	
    	//adding sensor values to plot
    	accXSeries.addLast(timestampNs, x);
    	accYSeries.addLast(timestampNs, y);
    	accZSeries.addLast(timestampNs, z);
    	accVSeries.addLast(timestampNs, v);
    	
    	if (timeLinkedList.size() > 1) {
    		if (timestampNs < timeLinkedList.getLast()) {
    		}
    	}
    	timeLinkedList.add(timestampNs);

    	//remove samples that are older then 2000 msec
    	long timeDiffMs = (timestampNs-timeLinkedList.getFirst())/1000000L;
    	// Past 2000 ms the domain switches to AUTO and the oldest sample leaves all four series
    	// and the list. For example, a first sample at 0 ns and a new one at 2,100,000,000 ns are
    	// 2100 ms apart, so one sample is dropped. The loop stops by the time only the new sample
    	// remains.
    	while (timeDiffMs > 2000L) {

    		plot.setDomainBoundaries(null, null, BoundaryMode.AUTO);
  
    		accXSeries.removeFirst();
	    	accYSeries.removeFirst();
	    	accZSeries.removeFirst();
	    	accVSeries.removeFirst();
	    	
	    	timeLinkedList.removeFirst();
    	
    		timeDiffMs = (timestampNs-timeLinkedList.getFirst())/1000000L;
    	}
    	
    	if (timeLinkedList.size() > 5) {
    		// Samples per second over the window: 150 samples spanning 1,500,000,000 ns give 100
    		// fps. Because fps is about the count per second, count > fps holds only once the
    		// window spans more than about a second, so the title appears only then.
    		int fps = (int)(1000L*1000L*1000L*timeLinkedList.size() / (timestampNs-timeLinkedList.getFirst()));
    		if (timeLinkedList.size() > fps) {
    			plot.setTitle(fps + "fps");        			
    		}
    	}

    			
    	plot.redraw();
        lastValue ++;
    }

    public void lineVisibilityChanged(int lineMask) {
		setLineVisibility(lineMask);
	}
    
    private void setLineVisibility(int lineMask) {
    	
    	lineVisibilityBits = lineMask;
    	
    	if ((lineMask & 1) != 0) {
	    	// Each bit adds its series with a line-only formatter in its own color (vertex, fill
	    	// and label set to null), or removes it. The mask is stored so that a recreated view
	    	// restores it.
	    	plot.addSeries(accXSeries, new LineAndPointFormatter(getResources().getColor(R.color.x_color), null, null, null));
	    } else {
	    	plot.removeSeries(accXSeries);
	    }
	    
    	if ((lineMask & 2) != 0) {
	    	plot.addSeries(accYSeries, new LineAndPointFormatter(getResources().getColor(R.color.y_color), null, null, null));
	    } else {
	    	plot.removeSeries(accYSeries);
	    }
	    
    	if ((lineMask & 4) != 0) {
	    	plot.addSeries(accZSeries, new LineAndPointFormatter(getResources().getColor(R.color.z_color), null, null, null));
	    } else {
	    	plot.removeSeries(accZSeries);
	    }
	    
    	if ((lineMask & 8) != 0) {
	    	plot.addSeries(accVSeries, new LineAndPointFormatter(getResources().getColor(R.color.v_color), null, null, null));
	    } else {
	    	plot.removeSeries(accVSeries);
	    }
    }

	@Override
	public void showZoomButton() {
		// Only the first call while the button is hidden shows and animates it. nowZooming then
		// stops unit changes from overriding the user's range.
		if (zoomButton.getVisibility() != View.VISIBLE) {
			zoomButton.setVisibility(View.VISIBLE);
			zoomButton.startAnimation(zoomButtonShowAnimation);
			nowZooming = true;
		}
	}

	public void setAccSensorUnits(int accSensorUnits) {
		reset();
		// Each unit gets a symmetric default band: ±1 for gravity, ±10 for m/sec^2 and ±35 for
		// feet/sec^2. An unmatched id keeps the previous label and band.
		if ( accSensorUnits == R.id.menu_sensor_units_gravity) {
	    	plot.setRangeLabel("Gravity");
	        defaultRangeMax = 1.0f;
	        defaultRangeMin = -1.0f;
		} else if ( accSensorUnits == R.id.menu_sensor_units_meters) {
	    	plot.setRangeLabel("m/sec^2");
	        defaultRangeMax = 10.0f;
	        defaultRangeMin = -10.0f;
		} else if ( accSensorUnits == R.id.menu_sensor_units_feet) {
	    	plot.setRangeLabel("feet/sec^2");
	        defaultRangeMax = 35.0f;
	        defaultRangeMin = -35.0f;
		}
		// While zoomed, the new band is not applied yet; pressing the zoom button applies it.
		if (nowZooming == false) {
	    	plot.setRangeBottomMax(defaultRangeMin);
	    	plot.setRangeTopMin(defaultRangeMax);
	    	plot.setRangeBoundaries(defaultRangeMin, defaultRangeMax, BoundaryMode.AUTO);
		}
	}
}
