/*
 * Shows one of five states on three LED images, red, yellow and green. Each method sets all three
 * drawables, so nothing from an earlier state carries over. setView must run first with an
 * activity holding the three image IDs, because every other method uses the static views; it
 * leaves red lit. The int codes are the values TempSensor.updateLED switches on.
 */
package com.welsaza.app.tempsensor;

import android.app.Activity;
import android.widget.ImageView;

import com.welsaza.demo.R;

public class BrightLED {
	protected static final int 
						OFF_LEDs_ALL = 0,
						ON_LEDs_ALL = 1,
						ON_LEDs_RED = 2,
						ON_LEDs_YELLOW = 3,
						ON_LEDs_GREEN = 4;

	private static ImageView red, yellow, green;

	protected static void setView(Activity activity){
		red = (ImageView) activity.findViewById(R.id.img_red);
		yellow = (ImageView) activity.findViewById(R.id.img_yellow);
		green = (ImageView) activity.findViewById(R.id.img_green);
		onRed();
	}
	
	protected static void onRed(){
		red.setImageResource(R.drawable.led_on_red);
		yellow.setImageResource(R.drawable.led_off_yellow);
		green.setImageResource(R.drawable.led_off_green);
	}

	protected static void onYellow(){
		red.setImageResource(R.drawable.led_off_red);
		yellow.setImageResource(R.drawable.led_on_yellow);
		green.setImageResource(R.drawable.led_off_green);
	}

	protected static void onGreen(){
		red.setImageResource(R.drawable.led_off_red);
		yellow.setImageResource(R.drawable.led_off_yellow);
		green.setImageResource(R.drawable.led_on_green);
	}
	
	protected static void onLED(){
		red.setImageResource(R.drawable.led_on_red);
		yellow.setImageResource(R.drawable.led_on_yellow);
		green.setImageResource(R.drawable.led_on_green);
	}

	protected static void offLED(){
		red.setImageResource(R.drawable.led_off_red);
		yellow.setImageResource(R.drawable.led_off_yellow);
		green.setImageResource(R.drawable.led_off_green);
	}
}
