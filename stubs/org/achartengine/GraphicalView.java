/*
 * Stand-in for the AChartEngine chart library, which no registry serves: only the members that
 * SignalChart calls. A renderer is not rebuilt here.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomListener;

/**
 * A plain view: each series as a line in its renderer's colour, over the renderer's X range (the
 * points' time span while it is not set) and Y range, and the chart title. No zoom.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		setBackgroundColor(Color.BLACK);
	}

	public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		double minX = renderer.getXAxisMin();
		double maxX = renderer.getXAxisMax();
		if (minX >= maxX) {
			minX = Double.MAX_VALUE;
			maxX = -Double.MAX_VALUE;
			for (int i = 0; i < dataset.getSeriesCount(); i++) {
				minX = Math.min(minX, dataset.getSeriesAt(i).getMinX());
				maxX = Math.max(maxX, dataset.getSeriesAt(i).getMaxX());
			}
		}
		double minY = renderer.getYAxisMin();
		double maxY = renderer.getYAxisMax();
		float xScale = (float) (getWidth() / (maxX - minX));
		float yScale = (float) (getHeight() / (maxY - minY));
		for (int i = 0; i < dataset.getSeriesCount() && i < renderer.getSeriesRendererCount(); i++) {
			TimeSeries series = dataset.getSeriesAt(i);
			XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
			paint.setColor(seriesRenderer.getColor());
			paint.setStrokeWidth(seriesRenderer.getLineWidth());
			for (int k = 1; k < series.getItemCount(); k++) {
				canvas.drawLine((float) (series.getX(k - 1) - minX) * xScale, (float) (maxY - series.getY(k - 1)) * yScale,
						(float) (series.getX(k) - minX) * xScale, (float) (maxY - series.getY(k)) * yScale, paint);
			}
		}
		paint.setColor(Color.WHITE);
		paint.setTextSize(renderer.getChartTitleTextSize());
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, renderer.getChartTitleTextSize(), paint);
	}
}
