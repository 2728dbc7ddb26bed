/*
 * Stand-in for the AChartEngine chart library, which no registry serves: only the members that
 * SignalChart calls. A renderer is not rebuilt here.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Points of one series: X is the time in ms. Minimum and maximum come from the points held; with no
 * points they are Double.MAX_VALUE and -Double.MAX_VALUE.
 */
public class TimeSeries {
	private final String title;
	private final List<double[]> items = new ArrayList<double[]>();

	public TimeSeries(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void add(Date x, double y) {
		items.add(new double[] { x.getTime(), y });
	}

	public void remove(int index) {
		items.remove(index);
	}

	public void clear() {
		items.clear();
	}

	public int getItemCount() {
		return items.size();
	}

	public double getX(int index) {
		return items.get(index)[0];
	}

	public double getY(int index) {
		return items.get(index)[1];
	}

	public double getMinX() {
		return extreme(0, 1);
	}

	public double getMaxX() {
		return extreme(0, -1);
	}

	public double getMinY() {
		return extreme(1, 1);
	}

	public double getMaxY() {
		return extreme(1, -1);
	}

	/** sign 1 gives the minimum of column, -1 the maximum. */
	private double extreme(int column, int sign) {
		double result = sign * Double.MAX_VALUE;
		for (double[] item : items) {
			if (sign * item[column] < sign * result) {
				result = item[column];
			}
		}
		return result;
	}
}
