/*
 * Builds an achartengine time chart with four series, total acceleration and its X, Y and Z parts,
 * and feeds it one sample at a time. getChartView must run first, because it creates the renderer,
 * dataset and series that setTitle, changeValues and reset then use. Each changeValues call drops
 * the oldest point once more than 100 are held, adds the new sample to all four series, and widens
 * the Y range to cover every value and at least -10 to 10. It resets the X maximum when the newest
 * data crosses the right edge of the visible range or after a zoom reset.
 */
package com.milanor.vibration.monitoring;

import android.content.Context;
import android.graphics.Color;

import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Time chart of the total acceleration and its X, Y and Z components.
 */
public class SignalChart {
  private XYMultipleSeriesRenderer renderer;
  private XYMultipleSeriesDataset dataset;
  /**
   * Set by a zoom reset, or when a new sample passes the visible X maximum while the previous one
   * was inside it. changeValues applies it once and then clears it.
   */
  private boolean moveChart = false;
  private String[] titles;
  private TimeSeries seriesTotal;
  private TimeSeries seriesX;
  private TimeSeries seriesY;
  private TimeSeries seriesZ;
  private double prevTotal = -1;
  private Context context;

  public SignalChart(Context context) {
      this.context = context;
  }

  public void setTitle(String name) {
      renderer.setChartTitle(name);
  }

  public GraphicalView getChartView() {
    // Renderers pair with series by index in the order the series are added: total is red, X
    // green, Y yellow, Z white.
    int[] colors = new int[] { Color.RED, Color.GREEN, Color.YELLOW, Color.WHITE};
    PointStyle[] styles = new PointStyle[] { PointStyle.POINT, PointStyle.POINT, PointStyle.POINT, PointStyle.POINT};
        
    renderer = new XYMultipleSeriesRenderer();
    renderer.setAxisTitleTextSize(16);
    renderer.setChartTitleTextSize(20);
    renderer.setLabelsTextSize(15);
    renderer.setPointSize(5);
    renderer.setMargins(new int[] { 20, 25, 10, 10});
    int length = colors.length;
    for (int i = 0; i < length; i++) {
        XYSeriesRenderer r = new XYSeriesRenderer();
      r.setColor(colors[i]);
      r.setPointStyle(styles[i]);
      r.setLineWidth(3);
      r.setDisplayChartValues(false);
      renderer.addSeriesRenderer(r);
    }
    renderer.setYTitle("m/s^2");
    // Zoom works on the X axis only, and panning is off on both axes.
    renderer.setZoomEnabled(true, false);
    renderer.setAntialiasing(true);
    renderer.setShowGrid(true);
    // This 0 to 100 Y range lasts only until the first changeValues call replaces it.
    renderer.setYAxisMin(0);
    renderer.setYAxisMax(100);
    renderer.setPanEnabled(false, false);
    renderer.setShowLegend(false);

    titles = new String[] {"total", "X", "Y", "Z"};

    dataset = new XYMultipleSeriesDataset();
    seriesTotal = new TimeSeries(titles[0]);
    seriesX = new TimeSeries(titles[1]);
    seriesY = new TimeSeries(titles[2]);
    seriesZ = new TimeSeries(titles[3]);

    dataset.addSeries(seriesTotal);
    dataset.addSeries(seriesX);
    dataset.addSeries(seriesY);
    dataset.addSeries(seriesZ);

    // "hh" in the time pattern is the 12-hour clock field.
    GraphicalView view = ChartFactory.getTimeChartView(context, dataset, renderer, "hh:mm:ss");
    view.addZoomListener(new ZoomListener() 
    {
        public void zoomApplied(ZoomEvent e)
        {
        }

        public void zoomReset()
        {
        	// A zoom reset makes the next sample reset the X axis maximum, so the chart follows
        	// new data again.
        	moveChart = true;
        }
    }, true, false);
    return view;
  }
 
 
  public void changeValues(long currentTimeMillis, GraphicalView view, double total, double valueX, double valueY, double valueZ) {
    Date dateNow = new Date(currentTimeMillis); 
    // The check runs before the add, so a series grows to 101 points and then stays there: 101
    // points drop to 100, and the add brings the count back to 101.
    if (seriesTotal.getItemCount() > 100) {
	    if (renderer.getXAxisMax() == - Double.MAX_VALUE) {
	    	renderer.setXAxisMin(Double.MAX_VALUE);
	    }
	    // drop the oldest point so the chart keeps only the latest values
	    seriesTotal.remove(0);
	    seriesX.remove(0);
	    seriesY.remove(0);
	    seriesZ.remove(0);
	}
	double valueOld = seriesTotal.getMaxX();
	double axisValue = renderer.getXAxisMax();
	double currentTime = dateNow.getTime();
	// Example: axis max 10:00:05, last point 10:00:04, new sample 10:00:06, so the view was
	// following the data and must move.
	if (valueOld < axisValue && currentTime > axisValue) {
		moveChart = true;
	}
	
    seriesTotal.add(dateNow, total);
    seriesX.add(dateNow, valueX);
    seriesY.add(dateNow, valueY);
    seriesZ.add(dateNow, valueZ);

    double xMin = seriesTotal.getMinX();
    double xMax = seriesTotal.getMaxX();
    double yValMin = Math.min(seriesTotal.getMinY(), seriesX.getMinY());
    yValMin = Math.min(seriesY.getMinY(), yValMin);
    yValMin = Math.min(seriesZ.getMinY(), yValMin);
    // The floor keeps at least -10 visible: a minimum of -3 gives -10, while -15 stays -15. The
    // ceiling below works the same way with +10.
    yValMin = yValMin < -10 ? yValMin : -10;
    
    double yValMax = Math.max(seriesTotal.getMaxY(), seriesX.getMaxY());
    yValMax = Math.max(seriesY.getMaxY(), yValMax);
    yValMax = Math.max(seriesZ.getMaxY(), yValMax);
    yValMax = yValMax > 10 ? yValMax : 10;
    
    double[] range = new double[]{xMin, xMax, yValMin, yValMax};
    // The full data range is stored as the initial range, and the same Y limits are also applied
    // directly to the axis.
    renderer.setInitialRange(range);
    renderer.setYAxisMin(yValMin);
    renderer.setYAxisMax(yValMax);
    
    renderer.setXLabels(3);
    
    if(moveChart) {
    	// -Double.MAX_VALUE is the value that the trimming step above checks as an X maximum that
    	// is not set.
    	renderer.setXAxisMax(-Double.MAX_VALUE, 0);
    	moveChart = false;
    }
    
    view.invalidate();
	// Stores the last total; no other shown method reads it.
	prevTotal = total;
  }

  /**
   * Builds a XY multiple time dataset using the provided values.
   *
   * @param titles the series titles
   * @param xValues the values for the X axis
   * @param yValues the values for the Y axis
   * @return the XY multiple time dataset
   */
  protected XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date[]> xValues,
      List<double[]> yValues) {
    // xValues and yValues run in step with titles, one array pair per title. Each yV must hold at
    // least as many values as its xV, and each list needs at least titles.length entries, or an
    // index exception follows.
    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    int length = titles.length;
    for (int i = 0; i < length; i++) {
      TimeSeries series = new TimeSeries(titles[i]);
      Date[] xV = xValues.get(i);
      double[] yV = yValues.get(i);
      int seriesLength = xV.length;
      for (int k = 0; k < seriesLength; k++) {
        series.add(xV[k], yV[k]);
      }
      dataset.addSeries(series);
    }
    return dataset;
  }

  /**
   * Only the points are cleared. The renderer's ranges stay until the next changeValues call works
   * them out again.
   */
  public void reset(GraphicalView view) {
	  seriesTotal.clear();
	  seriesX.clear();
	  seriesY.clear();
	  seriesZ.clear();
	  view.invalidate();
  }
}
