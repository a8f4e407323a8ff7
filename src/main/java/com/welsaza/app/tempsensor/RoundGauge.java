/*
 * Draws a circular dial gauge whose scale, ranges, colours and titles come from XML attributes
 * read once in the constructor, while setPointer stores a new reading and asks for a redraw.
 * Notches, range arcs and the needle all turn values into canvas angles through angleOf. onDraw
 * centres the canvas and paints the face, range arcs, scale, titles and needle in that order, each
 * over the one before. All steps share one Paint, and its style, colour, size and alignment carry
 * over from step to step.
 */
package com.welsaza.app.tempsensor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welsaza.demo.R;

/**
 * Round gauge: totalNotches small notches go round the whole dial with scaleCenterValue at the
 * top, each worth incrementPerSmallNotch. The scale is drawn from scaleMinValue to scaleMaxValue
 * (labels on every incrementPerLargeNotch), the range arcs under it, the titles inside and the
 * needle on the value given to setPointer, held inside the scale.
 */
public class RoundGauge extends View {
	private int totalNotches, incrementPerLargeNotch, incrementPerSmallNotch;
	private int scaleCenterValue, scaleMinValue, scaleMaxValue;
	private int scaleColor, rangeColor, rangeCoolColor, rangeNormalColor, rangeHotColor;
	private float rangeMinValue, rangeMaxValue, rangeCoolMinValue, rangeCoolMaxValue;
	private float rangeNormalMinValue, rangeNormalMaxValue, rangeHotMinValue, rangeHotMaxValue;
	private String upperTitle, lowerTitle, unitTitle, valueTitle;
	private float value;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public RoundGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundGauge);
		totalNotches = a.getInt(R.styleable.RoundGauge_totalNotches, 120);
		incrementPerLargeNotch = a.getInt(R.styleable.RoundGauge_incrementPerLargeNotch, 10);
		incrementPerSmallNotch = a.getInt(R.styleable.RoundGauge_incrementPerSmallNotch, 2);
		scaleColor = a.getColor(R.styleable.RoundGauge_scaleColor, Color.DKGRAY);
		scaleCenterValue = a.getInt(R.styleable.RoundGauge_scaleCenterValue, 40);
		scaleMinValue = a.getInt(R.styleable.RoundGauge_scaleMinValue, -20);
		scaleMaxValue = a.getInt(R.styleable.RoundGauge_scaleMaxValue, 100);
		rangeColor = a.getColor(R.styleable.RoundGauge_rangeColor, Color.LTGRAY);
		// These defaults are the scale ends read just above, so scaleMinValue and scaleMaxValue
		// must be read before them.
		rangeMinValue = a.getFloat(R.styleable.RoundGauge_rangeMinValue, scaleMinValue);
		rangeMaxValue = a.getFloat(R.styleable.RoundGauge_rangeMaxValue, scaleMaxValue);
		rangeCoolColor = a.getColor(R.styleable.RoundGauge_rangeCoolColor, Color.BLUE);
		rangeCoolMinValue = a.getFloat(R.styleable.RoundGauge_rangeCoolMinValue, scaleMinValue);
		rangeCoolMaxValue = a.getFloat(R.styleable.RoundGauge_rangeCoolMaxValue, 15);
		rangeNormalColor = a.getColor(R.styleable.RoundGauge_rangeNormalColor, Color.GREEN);
		rangeNormalMinValue = a.getFloat(R.styleable.RoundGauge_rangeNormalMinValue, 15);
		rangeNormalMaxValue = a.getFloat(R.styleable.RoundGauge_rangeNormalMaxValue, 35);
		rangeHotColor = a.getColor(R.styleable.RoundGauge_rangeHotColor, Color.RED);
		rangeHotMinValue = a.getFloat(R.styleable.RoundGauge_rangeHotMinValue, 35);
		rangeHotMaxValue = a.getFloat(R.styleable.RoundGauge_rangeHotMaxValue, scaleMaxValue);
		upperTitle = a.getString(R.styleable.RoundGauge_upperTitle);
		lowerTitle = a.getString(R.styleable.RoundGauge_lowerTitle);
		unitTitle = a.getString(R.styleable.RoundGauge_unitTitle);
		valueTitle = a.getString(R.styleable.RoundGauge_valueTitle);
		a.recycle();
		value = scaleMinValue;
	}

	/**
	 * Stores the raw reading without clamping it: the text shows it as given, and only the needle
	 * is held inside the scale.
	 */
	public void setPointer(float pointer) {
		value = pointer;
		invalidate();
	}

	/**
	 * Canvas angle of a value: clockwise from the top, where scaleCenterValue sits.
	 */
	private float angleOf(float v) {
		// With the defaults a full turn is 120 * 2 = 240 units, 1.5 degrees each, so 40 maps to
		// -90 (top), -20 to -180 (left) and 100 to 0 (right); the default scale fills the upper
		// half. The -90 moves Canvas's zero angle from three o'clock to the top.
		return (v - scaleCenterValue) * 360f / (totalNotches * incrementPerSmallNotch) - 90;
	}

	private void drawRange(Canvas canvas, float r, int color, float min, float max) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(r * 0.08f);
		paint.setColor(color);
		oval.set(-r * 0.8f, -r * 0.8f, r * 0.8f, r * 0.8f);
		// The sweep is the difference of the two angles, so a max below min gives a negative
		// sweep, drawn anticlockwise.
		canvas.drawArc(oval, angleOf(min), angleOf(max) - angleOf(min), false, paint);
	}

	private void drawTitle(Canvas canvas, String text, float y, float size) {
		if (text == null) return;
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(size);
		canvas.drawText(text, 0, y, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = Math.min(getWidth(), getHeight()) / 2f;
		// save/restore undoes both the centring translate and the needle's rotate.
		canvas.save();
		canvas.translate(getWidth() / 2f, getHeight() / 2f);
		// Face and rim
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(0, 0, r * 0.98f, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(r * 0.03f);
		paint.setColor(scaleColor);
		canvas.drawCircle(0, 0, r * 0.98f, paint);
		// Ranges
		drawRange(canvas, r, rangeColor, rangeMinValue, rangeMaxValue);
		// The coloured bands are drawn after the full range arc, so they cover it where they
		// overlap.
		drawRange(canvas, r, rangeCoolColor, rangeCoolMinValue, rangeCoolMaxValue);
		drawRange(canvas, r, rangeNormalColor, rangeNormalMinValue, rangeNormalMaxValue);
		drawRange(canvas, r, rangeHotColor, rangeHotMinValue, rangeHotMaxValue);
		// Scale: notches and the labels of the large ones
		paint.setColor(scaleColor);
		// The CENTER alignment and scaleColor set here also hold for every drawTitle call below,
		// which draws at x = 0.
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(r * 0.1f);
		for (int v = scaleMinValue; v <= scaleMaxValue; v += incrementPerSmallNotch) {
			// Java's remainder is zero for negative multiples too, so -20 counts as large; with
			// the defaults the loop draws 61 notches and 13 labels.
			boolean large = v % incrementPerLargeNotch == 0;
			double a = Math.toRadians(angleOf(v));
			float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(r * (large ? 0.015f : 0.008f));
			float inner = r * (large ? 0.84f : 0.88f);
			canvas.drawLine(inner * cos, inner * sin, r * 0.93f * cos, r * 0.93f * sin, paint);
			if (large) {
				paint.setStyle(Paint.Style.FILL);
				// Labels sit at 0.68 r, inside the notches, and the 0.035 r drop lowers the
				// baseline by about half the 0.1 r text size.
				canvas.drawText(String.valueOf(v), r * 0.68f * cos, r * 0.68f * sin + r * 0.035f, paint);
			}
		}
		// Titles and the value
		drawTitle(canvas, upperTitle, -r * 0.3f, r * 0.12f);
		drawTitle(canvas, valueTitle, r * 0.3f, r * 0.09f);
		// Formatted in the default locale, so the decimal separator may be a comma; a null
		// unitTitle adds nothing.
		drawTitle(canvas, String.format("%.1f", value) + (unitTitle == null ? "" : unitTitle), r * 0.45f, r * 0.12f);
		drawTitle(canvas, lowerTitle, r * 0.6f, r * 0.08f);
		// Needle
		float shown = Math.max(scaleMinValue, Math.min(scaleMaxValue, value));
		// After the rotation +x points at the value, so the needle is built along the x axis: tip
		// at 0.78 r, tail 0.1 r behind the centre.
		canvas.rotate(angleOf(shown));
		Path needle = new Path();
		needle.moveTo(r * 0.78f, 0);
		needle.lineTo(-r * 0.1f, -r * 0.03f);
		needle.lineTo(-r * 0.1f, r * 0.03f);
		needle.close();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		canvas.drawPath(needle, paint);
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(0, 0, r * 0.05f, paint);
		canvas.restore();
	}
}
