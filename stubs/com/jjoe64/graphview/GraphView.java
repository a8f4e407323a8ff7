/*
 * Draws the whole chart in onDraw from the added series. It takes the x and y ranges of all
 * points, then uses the viewport instead when its size is above 0, and the manual Y bounds when
 * they differ. An empty or single-valued range is widened to one unit, so no point is divided by
 * zero. The labels and title fix the graph area, and each series is mapped into that area and
 * passed as x,y coordinates to the subclass's drawSeries.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.LinearLayout;

import com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle;

import java.util.ArrayList;

/**
 * Stand-in for GraphView 3's GraphView (com.jjoe64.graphview), which no registry serves; GraphView
 * 4 has another API under the same names. Only the members that GraphPanel uses: draws its title,
 * grid, labels, series (over the viewport, or all x when its size is 0, and over the manual Y
 * bounds, or the data's when none were set or they are equal) and legend.
 */
public abstract class GraphView extends LinearLayout {
	private static final int NUM_VERTICAL_LABELS = 5;

	public static class GraphViewData {
		public final double valueX, valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String title;
	private final ArrayList<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private GraphViewStyle style = new GraphViewStyle(Color.WHITE, Color.WHITE, Color.DKGRAY);
	private double viewportStart, viewportSize, manualMaxY, manualMinY;
	private boolean manualYAxis, showLegend;
	private float legendWidth = 120;

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
		setWillNotDraw(false);
	}

	/**
	 * Draws one series, given as x,y pairs of view coordinates, inside the graph area.
	 */
	protected abstract void drawSeries(Canvas canvas, float[] points, float bottom, GraphViewSeriesStyle style);

	public GraphViewStyle getGraphViewStyle() {
		return style;
	}

	public void setGraphViewStyle(GraphViewStyle style) {
		this.style = style;
	}

	public void setManualYAxisBounds(double max, double min) {
		manualMaxY = max;
		manualMinY = min;
		manualYAxis = true;
	}

	public void setViewPort(double start, double size) {
		viewportStart = start;
		viewportSize = size;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public void setLegendWidth(float legendWidth) {
		this.legendWidth = legendWidth;
	}

	public void addSeries(GraphViewSeries s) {
		series.add(s);
		invalidate();
	}

	public void removeAllSeries() {
		series.clear();
		invalidate();
	}

	public void redrawAll() {
		invalidate();
	}

	private static String label(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float text = 12 * getResources().getDisplayMetrics().density;
		paint.setTextSize(text);
		paint.setStrokeWidth(1);
		// Ranges of the data, then of the view
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (GraphViewSeries s : series)
			for (GraphViewData d : s.values) {
				minX = Math.min(minX, d.valueX);
				maxX = Math.max(maxX, d.valueX);
				minY = Math.min(minY, d.valueY);
				maxY = Math.max(maxY, d.valueY);
			}
		if (viewportSize > 0) {
			minX = viewportStart;
			maxX = viewportStart + viewportSize;
		}
		if (manualYAxis && manualMaxY != manualMinY) {
			minY = manualMinY;
			maxY = manualMaxY;
		}
		if (minX >= maxX) maxX = (minX = minX == Double.MAX_VALUE ? 0 : minX) + 1;
		if (minY >= maxY) maxY = (minY = minY == Double.MAX_VALUE ? 0 : minY) + 1;
		// Graph area: vertical labels on the left, title above, horizontal labels below
		float labelWidth = Math.max(paint.measureText(label(maxY)), paint.measureText(label(minY)));
		float left = labelWidth + text, top = text * 1.5f, right = getWidth() - text / 2, bottom = getHeight() - text * 1.5f;
		float gw = right - left, gh = bottom - top;
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i < NUM_VERTICAL_LABELS; i++) {
			float y = top + gh * i / (NUM_VERTICAL_LABELS - 1);
			paint.setColor(style.gridColor);
			canvas.drawLine(left, y, right, y, paint);
			paint.setColor(style.verticalLabelsColor);
			canvas.drawText(label(maxY - (maxY - minY) * i / (NUM_VERTICAL_LABELS - 1)), left - text / 3, y + text / 3, paint);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		int numH = Math.max(2, style.numHorizontalLabels);
		for (int i = 0; i < numH; i++) {
			float x = left + gw * i / (numH - 1);
			paint.setColor(style.gridColor);
			canvas.drawLine(x, top, x, bottom, paint);
			paint.setColor(style.horizontalLabelsColor);
			canvas.drawText(label(minX + (maxX - minX) * i / (numH - 1)), x, bottom + text * 1.2f, paint);
		}
		if (title != null)
			canvas.drawText(title, getWidth() / 2f, text * 1.1f, paint);
		// Series, clipped to the graph area
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (GraphViewSeries s : series) {
			float[] points = new float[s.values.length * 2];
			for (int i = 0; i < s.values.length; i++) {
				points[2 * i] = left + (float) ((s.values[i].valueX - minX) / (maxX - minX) * gw);
				points[2 * i + 1] = bottom - (float) ((s.values[i].valueY - minY) / (maxY - minY) * gh);
			}
			drawSeries(canvas, points, bottom, s.style);
		}
		canvas.restore();
		// Legend in the top right corner
		if (showLegend && !series.isEmpty()) {
			float lx = right - legendWidth - text / 2, ly = top + text / 2;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x80808080);
			canvas.drawRect(lx, ly, lx + legendWidth, ly + series.size() * text * 1.5f + text / 2, paint);
			paint.setTextAlign(Paint.Align.LEFT);
			for (int i = 0; i < series.size(); i++) {
				float y = ly + text / 2 + i * text * 1.5f;
				paint.setColor(series.get(i).style.color);
				canvas.drawRect(lx + text / 2, y, lx + text * 1.5f, y + text, paint);
				paint.setColor(Color.BLACK);
				canvas.drawText(series.get(i).description, lx + text * 2, y + text * 0.85f, paint);
			}
		}
	}
}
