/*
 * Drives the chip's eight GPIO lines as outputs from a row of toggle switches, each mapped to the
 * bit of its index. onCreate reads an application value from the intent extras, which can hide
 * pins 5 to 7, then finds the views and attaches one shared click listener. On tag detection,
 * syncGPIO_MCU sets every pin to output and writes the mask of the checked, visible switches.
 * After that, each click sets or clears only that switch's pin.
 */
package com.welsaza.app.gpio;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welsaza.app.SIC4310Service;
import com.welsaza.demo.R;
import com.welsaza.demo.util.TouchTagDialog;

public class GPIOOutput extends SIC4310Service {

	private static final int MAX_GPIO = 8;
	
	private static TouchTagDialog ttl;
	private static TextView[] text4310 = new TextView[MAX_GPIO];
	private static ToggleButton[] switch4310 = new ToggleButton[MAX_GPIO];
	private static View.OnClickListener listener;
	/**
	 * Marks which pins are visible. Only these contribute to the mask written in syncGPIO_MCU.
	 */
	private static boolean[] switchAlive = new boolean[MAX_GPIO];
	/**
	 * -1 means the activity had no extras, so all eight pins stay visible. 0 hides pins 5 to 7.
	 */
	private static int valueExtras = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_ioop_activity);
		/* request tag in order to access to NFC chip */
		mNfc.requestTag();
		/* reset each object's value */
		text4310 = new TextView[MAX_GPIO];
		switch4310 = new ToggleButton[MAX_GPIO];
		valueExtras = -1;
		/* get current activity's extras values */
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is absent, so extras without "applicaction" also
		// hide pins 5 to 7.
		if (extras != null)
			valueExtras = extras.getInt("applicaction");
		/* create touch tag dialog */
		ttl = new TouchTagDialog(this);
		ttl.show();
		/* initial view objects and set action listener */
		findViewById();
		setActionListener();
	}

	@Override
	protected void onTagDetectedAction() {
		ttl.foundTag();
		syncGPIO_MCU();
	}

	@Override
	protected void checkInfoBoard() {
	}
	
	private void findViewById() {
		switch4310[0] = (ToggleButton) findViewById(R.id.tgb_gpio0);
		switch4310[1] = (ToggleButton) findViewById(R.id.tgb_gpio1);
		switch4310[2] = (ToggleButton) findViewById(R.id.tgb_gpio2);
		switch4310[3] = (ToggleButton) findViewById(R.id.tgb_gpio3);
		switch4310[4] = (ToggleButton) findViewById(R.id.tgb_gpio4);
		switch4310[5] = (ToggleButton) findViewById(R.id.tgb_gpio5);
		switch4310[6] = (ToggleButton) findViewById(R.id.tgb_gpio6);
		switch4310[7] = (ToggleButton) findViewById(R.id.tgb_gpio7);
		text4310[0] = (TextView) findViewById(R.id.txt_gpio0);
		text4310[1] = (TextView) findViewById(R.id.txt_gpio1);
		text4310[2] = (TextView) findViewById(R.id.txt_gpio2);
		text4310[3] = (TextView) findViewById(R.id.txt_gpio3);
		text4310[4] = (TextView) findViewById(R.id.txt_gpio4);
		text4310[5] = (TextView) findViewById(R.id.txt_gpio5);
		text4310[6] = (TextView) findViewById(R.id.txt_gpio6);
		text4310[7] = (TextView) findViewById(R.id.txt_gpio7);

		// These are static and outlive earlier instances of the activity, so every pin is marked
		// alive again before the hiding rule is applied.
		for (int i = 0; i < MAX_GPIO; i++)
			switchAlive[i] = true;

		// hide GPIO5..7 when the activity extras select application 0
		if (valueExtras == 0x00) {
			switch4310[5].setVisibility(View.GONE);
			text4310[5].setVisibility(View.GONE);
			switch4310[6].setVisibility(View.GONE);
			text4310[6].setVisibility(View.GONE);
			switch4310[7].setVisibility(View.GONE);
			text4310[7].setVisibility(View.GONE);
			switchAlive[5] = false;
			switchAlive[6] = false;
			switchAlive[7] = false;
		}
	}

	private void setActionListener() {
		listener = new View.OnClickListener() {
			@Override
			public void onClick(View buttonView) {
				byte gpio = (byte) 0x01;
				/* bit position follows the index of the pressed switch */
				for (int i = 0; i < MAX_GPIO; i++) {
					if (buttonView == switch4310[i]) {
						// For example, switch 3 gives 0x08 and switch 7 gives (byte) 0x80. The
						// 0x01 default remains only if the view matches no switch.
						gpio = (byte) (1 << i);
					}
				}
				// A ToggleButton changes its checked state before its click listener runs, so this
				// reads the new state.
				if (((ToggleButton) buttonView).isChecked()) {
					mNfc.setPinGPIOLogicHigh(gpio);
				} else {
					mNfc.setPinGPIOLogicLow(gpio);
				}
			}
		};

		for (ToggleButton sw : switch4310) {
			sw.setOnClickListener(listener);
		}
	}

	protected void syncGPIO_MCU() {
		byte gpio = (byte) 0x00;
		/* all pins as output */
		mNfc.setPinGPIOOutputDirection(-1);
		// All outputs are driven low first, then set to the mask built below.
		mNfc.setGPIOOut(gpio);
		for (int i = 0; i < MAX_GPIO; i++) {
			// A checked but hidden pin adds nothing. For example, with switches 0, 2 and 6 checked
			// and pins 5 to 7 hidden, the mask is 0x05.
			if (switchAlive[i] && switch4310[i].isChecked()) {
				gpio |= 1 << i;
			}
		}
		mNfc.setGPIOOut(gpio);
	}
}
