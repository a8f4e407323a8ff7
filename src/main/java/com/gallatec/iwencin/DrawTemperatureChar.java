/*
 * Draws a temperature chart and its grid on two SurfaceView holders and tints the main layout's
 * background to match the latest reading. startDraw redraws the whole series from the seventh
 * element of each sample list, while drawMoveChat and SimplerDraw draw flat lists of values. Most
 * drawing methods post the canvas themselves, so the caller must pass a canvas it locked from the
 * matching holder (sfh or bottomSfh). The paint, the color array and the pen position oldX/oldY
 * are shared between calls, and oldY is static, so every instance shares it.
 */
package com.gallatec.iwencin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.SurfaceHolder;

import com.quavaVo.widget.CurveColorChoice;

import java.util.ArrayList;
import java.util.List;

public class DrawTemperatureChar {
	/**
	 * Static, so any instance that draws moves the same pen height.
	 */
	private static float oldY = 0F;
	private Paint mPaint;
	private SurfaceHolder sfh;
	private SurfaceHolder bottomSfh;
	private int oldX = 0;
	private CurveColorChoice colorChoice;
	private int[] colorValue;
	
	/**
	 * getLinearGradient overwrites the first two entries on each call, so this array keeps the
	 * colors of the last gradient built.
	 */
	int mColors[] = new int[] { Color.RED, Color.GREEN, Color.BLUE, Color.GRAY };
    float mPostions[] = new float[]{0f, 0.5F, 0.8F, 1f};
	
	public DrawTemperatureChar(SurfaceHolder sfh,SurfaceHolder bottomSfh) {
		this.sfh = sfh;
		this.bottomSfh = bottomSfh;
		
		mPaint = new Paint();
		colorChoice = new CurveColorChoice();

	}

	public void drawText(Canvas canvas, int startHeigth, int width,
			int surfaceViewHeigth) {
		// Right edge of the grid: the width rounded down to a multiple of 30, less one 30 px cell.
		// For example, a width of 200 gives 180 - 30 = 150.
		int length = width / 30 * 30 - 30;
		mPaint.setStrokeWidth(6);
		mPaint.setTextSize(20);
		mPaint.setColor(Color.GRAY);

		mPaint.setColor(Color.rgb(168, 168, 255));
		// The three labels sit at fixed offsets from the middle line: 45 px below, 5 px above and
		// 55 px above it.
		canvas.drawText("32°C", length - 30,
				startHeigth + 45, mPaint);
		canvas.drawLine(length - 10, startHeigth
				+ 45, length, startHeigth
				+ 45, mPaint);

		mPaint.setColor(Color.rgb(168, 255, 168));
		canvas.drawText("37°C", length - 30, startHeigth - 5, mPaint);
		canvas.drawLine(length - 10, startHeigth - 5, length, startHeigth - 5, mPaint);

		mPaint.setColor(Color.rgb(255, 168, 168));
		canvas.drawText("42°C", length - 30,
				startHeigth - 55, mPaint);
		canvas.drawLine(length - 10, startHeigth
				- 55, length, startHeigth
				- 55, mPaint);

		mPaint.setColor(Color.WHITE);
		// Only multiples of 240 get a tick, and each is labelled i / 90 * 4. So 0 gives "0 m" and
		// 240 gives "8 m". A width of 200 leaves only the label at 0.
		for (int i = 0; i <= length; i++) {
			if (i % 240 == 0) {
				int date = i / 90;
				canvas.drawText(String.valueOf(date * 4) + " m", i + 32,
						surfaceViewHeigth / 30 * 30 - 30, mPaint);
				canvas.drawLine(i + 30, surfaceViewHeigth / 30 * 30 - 30, i + 30,
						surfaceViewHeigth / 30 * 30 - 35, mPaint);
			}
		}
	}

	public void startDraw(Canvas canvas, ArrayList<List<Double>> data, int width,
			int surfaceViewHeigth, boolean startFlag) {
		int startHeigth = surfaceViewHeigth / 2;
		System.out.println("startFlag = " + startFlag);
		mPaint.setStrokeWidth(2);
		mPaint.setColor(Color.rgb(255, 168, 168));
		// The whole series is drawn again each time, so the last curve is wiped first.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		if (data.size() > 0) {
			// Starts the curve so that one pixel per sample ends it at the right grid edge. With a
			// width of 200 and 50 samples it starts at 100, and the last segment ends at 150.
			oldX = width / 30 * 30 - 30 - data.size();
			oldY = (float) (startHeigth - data.get(0).get(6));
			for (int i = 1; i < data.size(); i++) {
				double value = data.get(i).get(6);
				// A value of 0 gives temperatureValue 50 and temperature 37.0; a value of 50 gives
				// 100 and 42.0.
				int temperatureValue = (int) (370.0 + value) - 320;
				float temperature = (float) ((370.0 + value) / 10.0);
				float y = (float) value;
				// A jump of 50 px or more skips the segment and the color and background update, but
				// oldY still follows the point.
				if (Math.abs(oldY - (startHeigth - y)) < 50) {
					// 颜色区分，同时更新背景渐变
					if (temperatureValue >= 0 && temperatureValue <= 90) {
						colorValue = colorChoice.GetTemperatureColor(temperature);
						mPaint.setColor(Color.rgb(colorValue[0], colorValue[1], colorValue[2]));
						// Reads the static Main.mainLinearLayout, so Main must have run its setup
						// before the first draw. The background is replaced for each point drawn.
						Main.setLayoutBackground(GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { Color.rgb(colorValue[0], colorValue[1], colorValue[2]), Color.GRAY },
								Main.mainLinearLayout);
					} else if (temperatureValue > 90) {
						mPaint.setColor(Color.rgb(255, 0, 0));
						Main.setLayoutBackground(GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { Color.rgb(255, 0, 0), Color.GRAY }, Main.mainLinearLayout);
					} else if (temperatureValue < 0) {
						mPaint.setColor(Color.rgb(0, 0, 255));
						Main.setLayoutBackground(GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { Color.rgb(0, 0, 255), Color.GRAY }, Main.mainLinearLayout);
					}
					if (oldX == 0)
						oldX = 30;
					canvas.drawLine(oldX, oldY, oldX + 1, startHeigth - y, mPaint);
				}
				oldY = startHeigth - y;
				oldX++;
			}
		}
		// Posts to sfh, so the canvas must have come from sfh.lockCanvas.
		sfh.unlockCanvasAndPost(canvas);
	}

	/**
	 * Builds a four-stop gradient. Stop 0 is the color of the given temperature, and stop 1 is the
	 * color of a derived one: 3 less below 32, 34.5 between 33 and 37, and 4 less above 37 (40
	 * gives 36). For 32 to 33 and for exactly 37, the derived value stays 0.
	 */
	public LinearGradient getLinearGradient(float temperature, int x0, float y0,int x1,float y1){
		float tempTemperature = 0F;
        if(temperature < 32)
        	tempTemperature = temperature - 3;
        if(temperature > 33 && temperature < 37)
        	tempTemperature = 34.5F;
        if(temperature > 37)
        	tempTemperature = temperature - 4;
        
        int[] colors;
        colors=colorChoice.GetTemperatureColor(temperature);
        mColors[0] = Color.rgb(colors[0],colors[1],colors[2]);
        colors=colorChoice.GetTemperatureColor(tempTemperature);
        mColors[1] = Color.rgb(colors[0],colors[1],colors[2]);
		return new LinearGradient(x0, y0, x1, y1, mColors,mPostions, Shader.TileMode.REPEAT);
	}
	/**
	 * Posts to bottomSfh, so the canvas must have been locked from that holder.
	 */
	public void drawbottomSurfaceViewBack(Canvas canvas){
		mPaint.setColor(Color.BLUE);
		mPaint.setStrokeWidth(4);
		canvas.drawText("test",100,100,mPaint);
		
		bottomSfh.unlockCanvasAndPost(canvas);
	}
	/**
	 * Draws from x = indexForPaint, one pixel per value, around a fixed baseline of 250 px.
	 */
	public void drawMoveChat(Canvas canvas, ArrayList<Double> data, int width, int indexForPaint, int indexForData) {
		oldX = indexForPaint;
		oldY = 250F;

		mPaint.setStrokeWidth(2);
		mPaint.setColor(Color.rgb(255, 0, 0));
		// Reads the values after indexForData, to the end of data.
		int indexForData1 = indexForData + 1;
		data.get(indexForData).doubleValue();
		
		for (int i = oldX + 1; indexForData1 < data.size(); i++) {
			double value = data.get(indexForData1);indexForData1++;
			int temperatureValue = (int) (370.0 + value) - 320;

			if (temperatureValue < 100 && temperatureValue >= 0 ) {
				colorValue = colorChoice.getColor(temperatureValue);
				mPaint.setColor(Color.rgb(colorValue[0], colorValue[1], colorValue[2]));
			} else if (temperatureValue > 100)
				mPaint.setColor(Color.rgb(255, 0, 0));
			else if(temperatureValue <= 0)
				mPaint.setColor(Color.rgb(0, 0, 255));

			float y = (float) value;
			// On a jump of 50 px or more, nothing is drawn and oldX and oldY keep the last point.
			if (Math.abs(oldY - (250F - y)) < 50) {
				// 颜色区分
				canvas.drawLine(oldX, oldY, i, 250F - y,
						mPaint);
				oldX = i;
				oldY = 250F - y;
			}
	}
		sfh.unlockCanvasAndPost(canvas);
}
	/**
	 * Draws the axis lines, then the labels and ticks, onto the bottom surface and posts it.
	 */
	public void drawBottomChart(Canvas canvas, int width, int surfaceViewHeigth) {

		ThreeLineDrawForStart(canvas, width, surfaceViewHeigth);
		drawText(canvas, surfaceViewHeigth / 2, width, surfaceViewHeigth);
		bottomSfh.unlockCanvasAndPost(canvas);
	}

	/**
	 * Draws the full grid of 30 px cells: horizontal lines from x 30 to the right edge, and
	 * vertical lines from y 30 down to the last full row less one cell.
	 */
	void ThreeLineDrawForStop(Canvas canvas, int width, int surfaceViewHeigth) {
		mPaint.setStrokeWidth(1);
		mPaint.setColor(Color.rgb(64, 64, 64));
		int lastLinePosition = width / 30;
		for (int i = 0; i < surfaceViewHeigth / 30; i++) {
			canvas.drawLine(30F, i * 30,
					lastLinePosition * 30 - 30, i * 30, mPaint);

		}
		for (int i = 1; i < lastLinePosition; i++) {
			canvas.drawLine(i * 30, 30, i * 30, surfaceViewHeigth / 30 * 30 - 30,mPaint);

		}
	}

	/**
	 * Draws only the last horizontal and last vertical grid line. A height of 300 gives the row at
	 * 270, and a width of 200 gives the column at 150.
	 */
	void ThreeLineDrawForStart(Canvas canvas, int width, int surfaceViewHeigth) {
		mPaint.setStrokeWidth(1);
		mPaint.setColor(Color.rgb(64, 64, 64));
		int lastLinePosition = width / 30;
		for (int i = surfaceViewHeigth / 30 - 1; i < surfaceViewHeigth / 30; i++) {
			canvas.drawLine(30F, i * 30,
					lastLinePosition * 30 - 30, i * 30, mPaint);

		}
		for (int i = lastLinePosition - 1; i < lastLinePosition; i++) {
			canvas.drawLine(i * 30, 30, i * 30, surfaceViewHeigth / 30 * 30 - 30,mPaint);

		}
	}

	Paint choiceColor(int Value) {
		Paint paint = new Paint();
		if (Value < 100 && Value >= 0 ) {
			// 颜色区分
			colorValue = colorChoice.getColor(Value);
			mPaint.setColor(Color.rgb(colorValue[0], colorValue[1],colorValue[2]));
		} else if (Value > 100)
			mPaint.setColor(Color.rgb(255, 0, 0));
		else if(Value <= 0)
			mPaint.setColor(Color.rgb(0, 0, 255));
		return paint;

	}

	/**
	 * Draws a label and a 10 px tick at the point, then sets the stroke width back to 2 for the
	 * curve drawn after it.
	 */
	void drawTimeX(Canvas canvas, int oldX, float oldY, String Value) {
		mPaint.setStrokeWidth(6);
		mPaint.setTextSize(15);
		canvas.drawText(Value, oldX - 25, oldY - 12, mPaint);
		canvas.drawLine(oldX, oldY, oldX, oldY - 10, mPaint);
		mPaint.setStrokeWidth(2);
	}

	// 画一条水平线
	void ThreeLineDraw(Canvas canvas, Paint mPaint, int maxScalar,
			int colorValue[], int x, int y) {
		mPaint.setStrokeWidth(1);
		// Moves the shared pen to (x, y), which is why SimplerDraw resets oldX afterwards.
		oldX = x;
		oldY = y;
		mPaint.setColor(Color.rgb(colorValue[0], colorValue[1], colorValue[2]));
		canvas.drawLine(30F, oldY, maxScalar, oldY,
				mPaint);
	}

	void drawStartState(Canvas canvas, Paint mPaint, int[] colorValue, int x) {
		mPaint.setStrokeWidth(1);
		mPaint.setColor(Color.rgb(colorValue[0], colorValue[1], colorValue[2]));
		for (int i = 0; i < 500; i++) {
			canvas.drawLine(x, 0, x, 500, mPaint);
		}
	}

	/**
	 * Locks and posts sfh by itself, so it must not be called while a canvas from sfh is still
	 * locked.
	 */
	void ClearDraw() {
		Canvas canvas = sfh.lockCanvas(null);
		canvas.drawColor(Color.BLACK);
		sfh.unlockCanvasAndPost(canvas);
	}

	/**
	 * Draws three reference lines at 220, 250 and 280 px, then the first length samples of music
	 * as a line around 250. Each sample is divided by 1000, so 20000 is drawn at 230. music must
	 * hold at least length items.
	 */
	public void SimplerDraw(Canvas canvas, ArrayList<Short> check, int length,
			ArrayList<Short> music) {
		oldX = 0;
		Paint mPaint = new Paint();
		mPaint.setStrokeWidth(2);
		int[] colorValue = { 128, 128, 128 };
		ThreeLineDraw(canvas, mPaint, 750, colorValue, 0, 250);
		colorValue = new int[] { 128, 0, 0 };
		ThreeLineDraw(canvas, mPaint, 750, colorValue, 0, 220);
		colorValue = new int[] { 0, 0, 128 };
		ThreeLineDraw(canvas, mPaint, 750, colorValue, 0, 280);
		oldX = 0;
		mPaint.setColor(Color.rgb(0, 0, 255));
		oldY = 250 - music.get(0) / 1000;

		for (int i = oldX + 1; i < length; i++) {

			int y = music.get(i) / 1000;
			canvas.drawLine(oldX, oldY, oldX + 1, 250 - y, mPaint);
			oldX = i;
			oldY = 250 - y;
		}
		canvas.drawText("aaaaaa", 0, 10, mPaint);
		sfh.unlockCanvasAndPost(canvas);
	}

}
