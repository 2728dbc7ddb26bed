/*
 * Turns touches on an XYPlot into Y-range zooming and scrolling. onTouch keeps a drag mode, the
 * last finger position and the finger spacing. Each move passes a pixel delta to scroll or a
 * spacing ratio to zoom. Both first ask the Zoomable owner to show its zoom button, then rewrite
 * the plot's range as fixed boundaries worked out from its current calculated range, and redraw.
 * The constructor registers the object as the plot's touch listener, so creating it is all a
 * caller has to do.
 */
package eu.taldenex.androidfragments.utils;

import android.view.MotionEvent;
import android.view.View;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYPlot;

/**
 * Handle SimpleXYPlot zooming functionality:
 * 1. double finger zoom
 * 2. single finger scrolling for zoomed graphs
 * 
 */
public class ChartZoomer implements View.OnTouchListener {
	

    private float showMaxXValue;
    private float showMinXValue;
    

    private Zoomable zoomingFragment;
	private XYPlot plot;    

	/**
	 * constructor
	 * @param plot
	 * @param z - fragment implementing Zoomable interface
	 */
	public ChartZoomer(XYPlot plot, Zoomable z) {
		this.plot = plot;
        plot.setOnTouchListener(this);
        zoomingFragment = z;
	}
	
	/**
	 * hide constructor
	 */
	@SuppressWarnings("unused")
	private ChartZoomer() {};
	
    // touch states
    static final int NONE = 0;
    private static final int ONE_FINGER_DRAG = 1;
    private static final int TWO_FINGERS_DRAG = 2;
    /**
     * Starts as NONE (0), so moves that arrive before any ACTION_DOWN neither scroll nor zoom.
     */
    private int mode;
    private float firstFinger;
    private float distBetweenFingers;
    private boolean alignRight, alignLeft;
    private boolean xBlocking, yBlocking;

	@Override
	public boolean onTouch(View v, MotionEvent e ) {
        // Masking strips the pointer index from the action, so second-finger down and up events
        // match the POINTER cases.
        switch (e.getAction() & MotionEvent.ACTION_MASK){
	    case MotionEvent.ACTION_DOWN: {
		    prevFirstXFinger = e.getX();
		    prevFirstYFinger = e.getY();
            mode = ONE_FINGER_DRAG;
	        break;
	    }
        case MotionEvent.ACTION_POINTER_DOWN:
        	// start double fingering zooming
            distBetweenFingers = distance(e);
            // dealing with situation, when user accidentally fingerdowns & fingerups two fingers & plot === accidental double fingers touch
            if (distBetweenFingers > 5f) {
                mode = TWO_FINGERS_DRAG;
            }
            break;

        case MotionEvent.ACTION_POINTER_UP:
            // The finger left on the plot goes on scrolling from where it is.
            int remaining = e.getActionIndex() == 0 ? 1 : 0;
            // The finger that stays reseeds the last position, so the next move does not jump by
            // the gap between the two fingers.
            prevFirstXFinger = e.getX(remaining);
            prevFirstYFinger = e.getY(remaining);
            mode = ONE_FINGER_DRAG;
            break;

        case MotionEvent.ACTION_MOVE:
            if( mode == ONE_FINGER_DRAG ) {
            	float currXFinger = e.getX();
            	// The delta is previous minus current and is updated on each event, so dragging
            	// left or up gives a positive value.
            	float xDiff = prevFirstXFinger - currXFinger;
            	prevFirstXFinger = currXFinger;
            	float currYFinger = e.getY();
            	float yDiff = prevFirstYFinger - currYFinger;
            	prevFirstYFinger = currYFinger;
        		scroll(xDiff, yDiff);
            } else if (mode == TWO_FINGERS_DRAG) {
        		float lastZoom, oldDist = distBetweenFingers;
        		distBetweenFingers = distance(e);
        		// Old spacing over new: spreading the fingers from 100 to 200 pixels gives 0.5,
        		// which halves the visible range, while pinching them together gives more than 1
        		// and widens it.
        		lastZoom = oldDist / distBetweenFingers;
        		zoom(lastZoom);
            }
            break;
            
		default:
			break;
		        }
		// Consuming every event keeps the later move and up events coming to this listener.
		return true;
	}

	private void zoom(float scale) {

		// display zoom button
		zoomingFragment.showZoomButton();
		
		if (alignRight && alignLeft) {
        }
        //zoom
        float rangeSpan = plot.getCalculatedMaxY().floatValue() - plot.getCalculatedMinY().floatValue();
        // Zoom keeps the midpoint fixed: a range of -10 to 10 with scale 0.5 gives span 20,
        // midpoint 0 and offset 5, so the new bounds are -5 to 5.
        float rangeMidPoint = plot.getCalculatedMaxY().floatValue() - rangeSpan / 2;
        float offset = (rangeSpan * scale) / 2;
        
        // maintain fixed point around mid point:
        float showMinYValue = (rangeMidPoint - offset);
        float showMaxYValue = (rangeMidPoint + offset);

    	// Clearing these two limits lets a fixed range fall inside any minimum band that was set
    	// through them.
    	plot.setRangeBottomMax(null);
    	plot.setRangeTopMin(null);

    	plot.setRangeBoundaries(showMinYValue, showMaxYValue, BoundaryMode.FIXED);
    	plot.redraw();        	

	}
	
    /**
     * scroll chart up/down/left/right
     * @param xDiff left/right
     * @param yDiff up/down
     */
	private void scroll(float xDiff, float yDiff) {

		// display zoom button
		zoomingFragment.showZoomButton();
		

		float domainSpan = showMaxXValue - showMinXValue;
        float step = domainSpan / plot.getWidth();
        float offset = xDiff * step ;
        if (xBlocking == true) {
        }
    	showMinXValue = showMinXValue + offset;
    	showMaxXValue = showMaxXValue + offset;
        // -----------------------------------
    	domainSpan = plot.getCalculatedMaxY().floatValue() - plot.getCalculatedMinY().floatValue();
		step = domainSpan / plot.getHeight();
		
		// The pixel delta times units per pixel gives the shift: with span 20 and height 400,
		// dragging down 40 pixels gives offset -2, which turns -10 to 10 into -8 to 12.
		offset = yDiff * domainSpan / plot.getHeight();
        if (yBlocking == true) {
        }
		float showMinYValue = plot.getCalculatedMinY().floatValue() - offset;
    	// Max is the new min plus the unchanged span, so scrolling never changes the zoom level.
    	float showMaxYValue = showMinYValue + domainSpan;
    	
    	plot.setRangeBottomMax(null);
    	plot.setRangeTopMin(null);
    	plot.setRangeBoundaries(showMinYValue, showMaxYValue, BoundaryMode.FIXED);
    	plot.redraw();
	}


    private float distance(MotionEvent event) {
        // With a single pointer the previous spacing is returned, so a move's ratio is 1 and the
        // range stays the same.
        if (event.getPointerCount() < 2) {
            //when onActionPointerDown function misses first MotionEvent.ACTION_DOWN
        	//  e.getPointerCount() reports only 1 pointer
        	return distBetweenFingers;
        } else {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float)Math.sqrt(x * x + y * y);
        }
    }


    //previous finger position used for scrolling
    private float prevFirstXFinger;
    private float prevFirstYFinger;

	/**
	 * Does nothing when no Zoomable was supplied.
	 */
	public void showZoomOutButton() {
		if (zoomingFragment != null) {
			zoomingFragment.showZoomButton();
		}
	}

}
