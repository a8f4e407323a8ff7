package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle;

/**
 * Stand-in for GraphView 3's LineGraphView (com.jjoe64.graphview), which no registry serves;
 * GraphView 4 has another API. Joins the points with a line, optionally filling the area below.
 */
public class LineGraphView extends GraphView {
	private boolean drawBackground;

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
	}

	@Override
	protected void drawSeries(Canvas canvas, float[] points, float bottom, GraphViewSeriesStyle style) {
		if (points.length == 0) return;
		Path line = new Path();
		line.moveTo(points[0], points[1]);
		for (int i = 2; i < points.length; i += 2)
			line.lineTo(points[i], points[i + 1]);
		if (drawBackground) {
			Path area = new Path(line);
			area.lineTo(points[points.length - 2], bottom);
			area.lineTo(points[0], bottom);
			area.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(style.color & 0x00FFFFFF | 0x40000000);
			canvas.drawPath(area, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(style.thickness);
		paint.setColor(style.color);
		canvas.drawPath(line, paint);
		// The points themselves, so a single point shows too.
		paint.setStrokeWidth(style.thickness * 2);
		canvas.drawPoints(points, paint);
	}
}
