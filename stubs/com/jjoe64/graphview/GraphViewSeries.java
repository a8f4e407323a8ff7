package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

/**
 * Stand-in for GraphView 3's GraphViewSeries (com.jjoe64.graphview), which no registry serves;
 * GraphView 4 has another API. A described line of points in ascending x; only the members that
 * GraphPanel uses.
 */
public class GraphViewSeries {
	/**
	 * Line color and thickness; GraphPanel passes null, which gives this default.
	 */
	public static class GraphViewSeriesStyle {
		public int color = 0xFF0077CC;
		public int thickness = 3;
	}

	final String description;
	final GraphViewSeriesStyle style;
	GraphViewData[] values;

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewData[] values) {
		this.description = description;
		this.style = style == null ? new GraphViewSeriesStyle() : style;
		this.values = values;
	}

	public void resetData(GraphViewData[] values) {
		this.values = values;
	}

	/**
	 * Adds a point after the others. The callers pass scrollToEnd false and move the viewport
	 * themselves, so it is not acted on.
	 */
	public void appendData(GraphViewData value, boolean scrollToEnd) {
		GraphViewData[] newValues = new GraphViewData[values.length + 1];
		System.arraycopy(values, 0, newValues, 0, values.length);
		newValues[values.length] = value;
		values = newValues;
	}
}
