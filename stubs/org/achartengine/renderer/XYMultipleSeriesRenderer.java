/*
 * Stand-in for the AChartEngine chart library, which no registry serves: only the members that
 * SignalChart calls. A renderer is not rebuilt here.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the chart title, the series renderers and the axis ranges. An X limit that is not set is
 * Double.MAX_VALUE for the minimum and -Double.MAX_VALUE for the maximum. The settings that only
 * the real library's drawing uses are accepted and dropped.
 */
public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	private String chartTitle = "";
	private float chartTitleTextSize = 15;
	private double xAxisMin = Double.MAX_VALUE;
	private double xAxisMax = -Double.MAX_VALUE;
	private double yAxisMin;
	private double yAxisMax;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public float getChartTitleTextSize() {
		return chartTitleTextSize;
	}

	public void setXAxisMin(double min) {
		xAxisMin = min;
	}

	public double getXAxisMin() {
		return xAxisMin;
	}

	public void setXAxisMax(double max, int scale) {
		xAxisMax = max;
	}

	public double getXAxisMax() {
		return xAxisMax;
	}

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}

	public void setAxisTitleTextSize(float size) {
	}

	public void setLabelsTextSize(float size) {
	}

	public void setPointSize(float size) {
	}

	public void setMargins(int[] margins) {
	}

	public void setYTitle(String title) {
	}

	public void setZoomEnabled(boolean x, boolean y) {
	}

	public void setPanEnabled(boolean x, boolean y) {
	}

	public void setAntialiasing(boolean antialiasing) {
	}

	public void setShowGrid(boolean showGrid) {
	}

	public void setShowLegend(boolean showLegend) {
	}

	public void setInitialRange(double[] range) {
	}

	public void setXLabels(int labels) {
	}
}
