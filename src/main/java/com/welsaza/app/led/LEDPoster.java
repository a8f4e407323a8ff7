/*
 * Controls six LEDs on an NFC tag's GPIO pins, laid out as two rows of three buttons. onCreate
 * binds the views and the click toggles; a tag touch makes the pins outputs, replays the stored
 * states and builds a worker thread that pulses the lit LEDs at a rate taken from the first seek
 * bar while the tag is present. State lives in static fields shared by every instance, and the
 * second seek bar is hidden and never read.
 */
package com.welsaza.app.led;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welsaza.app.SIC4310Service;
import com.welsaza.app.SICForeverThread;
import com.welsaza.demo.R;
import com.welsaza.demo.util.TouchTagDialog;

public class LEDPoster extends SIC4310Service
{
	/**
	 * Masks for bits 1 to 6, one per LED in [row][column] order; their OR is 126, the value
	 * findViewById gives PIN_LED_ALL.
	 */
	private static final byte[][] PIN_LED =
		{
			{2, 4, 8},
			{16, 32, 64}};
	
	/**
	 * Sized 3x3, but only rows 0 and 1 are bound and used, matching the two rows of onLED.
	 */
	private static TextView[][] textStatus = new TextView[3][3];
	private static ImageButton[][] pressLED = new ImageButton[3][3];
	private static boolean[][] onLED = { {false, false, false},{false, false, false}};
	/**
	 * Grid bounds for every loop; the three-element rows of onLED and PIN_LED must stay in step
	 * with them.
	 */
	private static int LED_MATRIX_X = 3;
	private static int LED_MATRIX_Y = 2;

	private static byte PIN_LED_ALL = 0;
	
	private static final int MAX_FREQ = 500;
	private static SeekBar seekFreq1;
	private static SeekBar seekFreq2;
	private static TouchTagDialog ttl = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_ledp_activity);
		
		mNfc.requestTag();
		ttl = new TouchTagDialog(this);
		ttl.show();		
		
		// Cleared here, then set to the full six-pin mask in findViewById.
		PIN_LED_ALL = 0;
		
		findViewById();
		setActionListener();
	}
	
	@Override
	protected void checkInfoBoard() 
	{
	
	}
	
	// Called when Tag was touched //
	@Override
	protected void onTagDetectedAction()
	{
		ttl.foundTag();
		
		// Makes all six pins outputs, then replays each stored state with a 125 ms pause, about
		// 750 ms in all.
		mNfc.setPinGPIOOutputDirection(PIN_LED_ALL);
		for (int i=0;i<LED_MATRIX_Y;i++)
		{
			for (int j=0;j<LED_MATRIX_X;j++)
			{
				if (onLED[i][j])
					mNfc.setPinGPIOLogicHigh(PIN_LED[i][j]);
				else
					mNfc.setPinGPIOLogicLow(PIN_LED[i][j]);
				try{
					Thread.sleep(125);
				}
				catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
		
		startWorkerThread();
	}
	
	// Set action listener for the objects //
	private void setActionListener()
	{
		for (int i=0;i<LED_MATRIX_Y;i++)
		{
			for (int j=0;j<LED_MATRIX_X;j++)
			{
				final int x = j;
				final int y = i;
				pressLED[i][j].setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Flips the state, waits 500 ms, then writes only this LED's pin; the
						// worker thread reads the same array on its next iteration.
						onLED[y][x] = !onLED[y][x];
						try
						{
							Thread.sleep(500);
							if (onLED[y][x])
								mNfc.setPinGPIOLogicHigh(PIN_LED[y][x]);
							else
								mNfc.setPinGPIOLogicLow(PIN_LED[y][x]);
							Thread.sleep(62);
						}
						catch(InterruptedException e){
							e.printStackTrace();
						}				
						updateView();			
					}
				});
			}
		}
	}
	
	protected void updateView()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				for (int i=0;i<LED_MATRIX_Y;i++)
				{
					for (int j=0;j<LED_MATRIX_X;j++)
					{
						if (onLED[i][j])
						{
							pressLED[i][j].setImageResource(R.drawable.led_on_yellow);
							textStatus[i][j].setText("ON");
						}
						else
						{
							pressLED[i][j].setImageResource(R.drawable.led_off_yellow);
							textStatus[i][j].setText("OFF");
						}
					}
				}
			}
		});
	}
	
	private void startWorkerThread()
	{
		mForeverThread =  new SICForeverThread()
		{
			@Override
			protected boolean onLoopCondition()
			{
				return mNfc.isTagAlive();
			}
			
			@Override
			protected void onPreForeverThread()
			{
				for (int i=0;i<LED_MATRIX_Y;i++)
				{
					for (int j=0;j<LED_MATRIX_X;j++)
					{
						if (onLED[i][j])
							mNfc.setPinGPIOLogicHigh(PIN_LED[i][j]);
						else
							mNfc.setPinGPIOLogicLow(PIN_LED[i][j]);
					}
				}
			}
			
			@Override
			protected void onForeverThread()
			{
				// An interrupt during either sleep is caught and ignored, ending only the current
				// iteration.
				try
				{
					// Only the first seek bar sets the rate.
					int delay = seekFreq1.getProgress();
					
					// With all six states off there is nothing to pulse, so the pins are left
					// unchanged.
					if (!onLED[0][0] && !onLED[0][1] && !onLED[0][2] && !onLED[1][0] && !onLED[1][1] && !onLED[1][2])
						return;

					byte value = 0;
					for (int i=0;i<LED_MATRIX_Y;i++)
					{
						for (int j=0;j<LED_MATRIX_X;j++)
						{
							if (onLED[i][j])
								value |= PIN_LED[i][j];
						}
					}

					// Low for MAX_FREQ - delay + 3 ms, then lit pins high for MAX_FREQ - delay + 1
					// ms: delay 250 gives 253 ms off and 251 ms on, and delay 0 writes nothing.
					if (delay > 0)
					{
						mNfc.setPinGPIOLogicLow(PIN_LED_ALL);
						Thread.sleep(MAX_FREQ - delay  + 1 + 2 );
						mNfc.setPinGPIOLogicHigh(value);
						Thread.sleep(MAX_FREQ - delay + 1);
					}
				}
				catch(InterruptedException e){
				}
			}
			
			@Override
			protected void onPostForeverThread()
			{
				try
				{
					// Turns the LEDs off and then closes the connection; an exception from either
					// is only logged, so close is skipped if the first call throws.
					mNfc.setPinGPIOLogicLow(PIN_LED_ALL);
					mNfc.close();
				}
				catch(Exception e)
				{
					Log.d("LED$startLEDs", "NFC service exception");
				}
			}
		};
		updateView();
	}
	
	private void findViewById()
	{
		seekFreq1 = (SeekBar) findViewById(R.id.skb_freq1);
		seekFreq1.setMax(MAX_FREQ);
		seekFreq2 = (SeekBar) findViewById(R.id.skb_freq2);
		seekFreq2.setMax(MAX_FREQ);
		// The second seek bar is removed from the layout, and nothing reads it.
		seekFreq2.setVisibility(View.GONE);
		
			// 126 as a byte is the OR of all six masks in PIN_LED.
			PIN_LED_ALL = 126;
			LED_MATRIX_Y = 2;
			LED_MATRIX_X = 3;
			pressLED[0][0] = (ImageButton) findViewById(R.id.ibn_led_00);
			pressLED[0][1] = (ImageButton) findViewById(R.id.ibn_led_01);
			pressLED[0][2] = (ImageButton) findViewById(R.id.ibn_led_02);
			pressLED[1][0] = (ImageButton) findViewById(R.id.ibn_led_10);
			pressLED[1][1] = (ImageButton) findViewById(R.id.ibn_led_11);
			pressLED[1][2] = (ImageButton) findViewById(R.id.ibn_led_12);
			textStatus[0][0] = (TextView) findViewById(R.id.txt_led_00);
			textStatus[0][1] = (TextView) findViewById(R.id.txt_led_01);
			textStatus[0][2] = (TextView) findViewById(R.id.txt_led_02);
			textStatus[1][0] = (TextView) findViewById(R.id.txt_led_10);
			textStatus[1][1] = (TextView) findViewById(R.id.txt_led_11);
			textStatus[1][2] = (TextView) findViewById(R.id.txt_led_12);
	}
}
