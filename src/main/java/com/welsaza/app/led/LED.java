/*
 * Drives up to four LEDs wired to GPIO pins of an NFC tag from a grid of buttons, with a blink
 * rate taken from a seek bar. onCreate reads the launch extra, binds views for either a single-LED
 * or a 2x2 layout, and wires the listeners. When a tag is touched, onTagDetectedAction sets the
 * pin directions, replays the stored on/off states and builds a worker thread that pulses the lit
 * LEDs while the tag stays present. All state sits in static fields, so toggles made before a tag
 * is found are applied once it is; eleven header taps turn the plus and minus texts into NDEF
 * write and clear actions.
 */
package com.welsaza.app.led;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welsaza.app.SIC4310NDEFService;
import com.welsaza.app.SICForeverThread;
import com.welsaza.demo.R;
import com.welsaza.demo.util.TouchTagDialog;
import com.welsaza.library.utils.Tools;

public class LED extends SIC4310NDEFService
{

	/**
	 * One bit mask per LED in [row][column] order; -128 as a byte is bit 7, and ORing all four
	 * masks gives -16, the value the 2x2 layout assigns to PIN_LED_ALL.
	 */
	private static final byte[][] PIN_LED =
		{
			{64, 32},
			{-128, 16}};
	
	private static TextView[][] textStatus = new TextView[2][2];
	private static ImageButton[][] pressLED = new ImageButton[2][2];
	/**
	 * Requested on/off state per LED; onCreate does not reset it, so because the field is static
	 * the states from an earlier run of the activity carry over.
	 */
	private static boolean[][] onLED = { {false, false},{false, false}};
	/**
	 * Integer extra read at launch: 4 selects the single-LED layout, red images and the extra
	 * bit-7 pulse, while any other value, or -1 when there are no extras, selects the 2x2 layout.
	 */
	private static int valueExtras = -1;
	/**
	 * Side of the grid in use, 1 or 2; every loop runs LED_MATRIX by LED_MATRIX, so in the single
	 * layout only PIN_LED[0][0] is driven.
	 */
	private static int LED_MATRIX = 2;
	private static byte PIN_LED_ALL = 0;
	/**
	 * Counts taps on the header text; NDEF mode is switched on by the tap that finds it at 10.
	 */
	private static int writeNDEF = 0;
	
	private static final int MAX_FREQ = 500;
	private static SeekBar seekFreq;
	private static TextView textHeader;
	private static TextView textPlus;
	private static TextView textMinus;
	private static TouchTagDialog ttl = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_leds_activity);
		
		mNfc.requestTag();
		ttl = new TouchTagDialog(this);
		ttl.show();
		
		// These static fields outlive the activity, so they are reset here before findViewById
		// sets them again; the extra has to be read first because findViewById branches on it.
		PIN_LED_ALL = 0;
		valueExtras = -1;
		LED_MATRIX = 2;
		writeNDEF = 0;
		Bundle bun = getIntent().getExtras(); 
		if (bun != null)
		{
			valueExtras = bun.getInt("applicaction");
		}

		findViewById();
		setActionListener();
	}
	
	
	@Override
	protected void checkInfoBoard() 
	{
	
	}
	
	// Called when Tag was touched //
	@Override
	public void onTagDetectedAction() 
	{
		ttl.foundTag();
		
		// In NDEF mode the pin setup and the worker thread are skipped, leaving the tag to the
		// NDEF write and clear actions.
		if (isNDEFEnable() == true) return;
		
		mNfc.setPinGPIOOutputDirection(PIN_LED_ALL);
		if (valueExtras == 4)
		{
			// Single layout only: makes bit 7 an output and drives it high then low before the
			// states are replayed; onBackPressed drives it in the reverse order.
			mNfc.setPinGPIOOutputDirection((byte) -128);
			mNfc.setPinGPIOLogicHigh((byte) -128);
			mNfc.setPinGPIOLogicLow((byte) -128);
		}
		
		// Replays each stored state one pin at a time with a 125 ms pause per pin, so the 2x2
		// layout takes about half a second before the worker is built.
		for (int i=0;i<LED_MATRIX;i++)
		{
			for (int j=0;j<LED_MATRIX;j++)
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
	
	// Set the LED pins low before leaving //
	@Override
	public void onBackPressed()
	{
		// Drives every pin in the layout's mask low so no LED stays lit after the activity
		// finishes.
		mNfc.setPinGPIOLogicLow(PIN_LED_ALL);
		if (valueExtras == 4)
		{
			mNfc.setPinGPIOOutputDirection((byte) -128);
			mNfc.setPinGPIOLogicLow((byte) -128);
			mNfc.setPinGPIOLogicHigh((byte) -128);
		}
		finish();
	}
	
	// Set action listener for the objects //
	private void setActionListener()
	{
		for (int i=0;i<LED_MATRIX;i++)
		{
			for (int j=0;j<LED_MATRIX;j++)
			{
				// Copies of the loop indices, because the anonymous listener can only capture
				// final locals.
				final int x = j;
				final int y = i;
				pressLED[i][j].setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Flips the stored state first, then writes only this LED's pin after a
						// 500 ms wait; the worker thread reads onLED too, so its next pulse uses
						// the new state.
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
		
		// Listener for header text on LED //
		textHeader.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The post-increment compares the old count, so the eleventh tap enables NDEF and
				// later taps count past 10 without effect.
				if (writeNDEF++ == 10)
				{
					setNDEFEnable(true);
					Tools.showToast(getActivity(), "NDEF Active.\n 0 Hz is clear tag.\n 60 Hz is write NDEF.");
				}
			}
		});
		
		// Listener for seek bar (plus text) //
		textPlus.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// In NDEF mode plus writes the NDEF message; otherwise it raises the seek bar by
				// one, capped at MAX_FREQ.
				if(isNDEFEnable())
				{
					onWriteNDEF();
				}
				else
					seekFreq.setProgress(Math.min(MAX_FREQ, seekFreq.getProgress() + 1));
			}
		});
		
		// Listener for seek bar (minus text) //
		textMinus.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// In NDEF mode minus clears the tag; otherwise it lowers the seek bar by one,
				// floored at 0.
				if(isNDEFEnable())
				{
					onCleanNDEF();
				}
				else
					seekFreq.setProgress(Math.max(0, seekFreq.getProgress() - 1));
			}
		});
	}
	
	 // Handler for changing view //  
	protected void updateView()
	{
		// Turn on or off LED, change text or image base on the condition //
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				for (int i=0;i<LED_MATRIX;i++)
				{
					for (int j=0;j<LED_MATRIX;j++)
					{
						if (onLED[i][j])
						{
							if (valueExtras == 4)
								pressLED[i][j].setImageResource(R.drawable.led_on_red);
							else
								pressLED[i][j].setImageResource(R.drawable.led_on_yellow);
							textStatus[i][j].setText("ON");
						}
						else
						{
							if (valueExtras == 4)
								pressLED[i][j].setImageResource(R.drawable.led_off_red);
							else
								pressLED[i][j].setImageResource(R.drawable.led_off_yellow);
							textStatus[i][j].setText("OFF");
						}
					}
				}
			}
		});
	}
	
	// To create thread for turning on LED (turn on with frequency value) //
	private void startWorkerThread()
	{
		mNfc.setTimeout(100);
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
				// Applies the current states once, without the 125 ms pauses used in
				// onTagDetectedAction.
				for (int i=0;i<LED_MATRIX;i++)
				{
					for (int j=0;j<LED_MATRIX;j++)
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
				try
				{
					int delay = seekFreq.getProgress();
					
					// With all four stored states off, the iteration returns without touching the
					// pins.
					if (!onLED[0][0] && !onLED[0][1] && !onLED[1][0] && !onLED[1][1])
						return;

					// ORs the masks of every lit LED into one byte so they can all be set high in
					// a single call.
					byte value = 0;
					for (int i=0;i<LED_MATRIX;i++)
					{
						for (int j=0;j<LED_MATRIX;j++)
						{
							if (onLED[i][j])
								value |= PIN_LED[i][j];
						}
					}
					
					// Each cycle holds the pins low for MAX_FREQ - delay + 3 ms, then the lit pins
					// high for MAX_FREQ - delay + 1 ms, so a higher seek value blinks faster:
					// delay 500 gives 3 ms off and 1 ms on, delay 100 gives 403 ms and 401 ms, and
					// at delay 0 the pins keep whatever the click or onPreForeverThread set.
					if (delay > 0)
					{
						mNfc.setPinGPIOLogicLow(PIN_LED_ALL);
						Thread.sleep(MAX_FREQ - delay  + 1 + 2 );
						mNfc.setPinGPIOLogicHigh(value);
						Thread.sleep(MAX_FREQ - delay + 1);
					}	
				}
				catch(InterruptedException e){
					// An interrupt during either sleep stops the thread instead of being ignored.
					stop();
				}
			}
			
			@Override
			protected void onPostForeverThread()
			{
				// Turns every LED in the layout off when the loop ends.
				mNfc.setPinGPIOLogicLow(PIN_LED_ALL);
			}
		};
		updateView();
	}
	
	// Find all view in the view layer //
	private void findViewById()
	{
		seekFreq = (SeekBar) findViewById(R.id.skb_freq);
		// With progress capped at MAX_FREQ, both sleep times in onForeverThread stay at 1 ms or
		// more.
		seekFreq.setMax(MAX_FREQ);
		textHeader = (TextView) findViewById(R.id.txt_header);
		textPlus = (TextView) findViewById(R.id.txt_plus);
		textMinus = (TextView) findViewById(R.id.txt_minus);
		
		// Single LED layout //
		if (valueExtras == 4)
		{
			// Single layout: only bit 6 (64) is driven, through the standalone button, and the
			// four grid views are removed from the layout.
			PIN_LED_ALL = 64;
			LED_MATRIX = 1;
			pressLED[0][0] = (ImageButton) findViewById(R.id.ibn_led_alone);
			textStatus[0][0] = (TextView) findViewById(R.id.txt_led_alone);
			((ImageButton) findViewById(R.id.ibn_led_00)).setVisibility(View.GONE);
			((ImageButton) findViewById(R.id.ibn_led_01)).setVisibility(View.GONE);
			((ImageButton) findViewById(R.id.ibn_led_10)).setVisibility(View.GONE);
			((ImageButton) findViewById(R.id.ibn_led_11)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.txt_led_00)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.txt_led_01)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.txt_led_10)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.txt_led_11)).setVisibility(View.GONE);
		}
		else
		{
			// 2x2 layout: -16 as a byte covers all four masks in PIN_LED (64, 32, 128 and 16); the
			// standalone views are made invisible but keep their space.
			PIN_LED_ALL = -16;
			LED_MATRIX = 2;
			pressLED[0][0] = (ImageButton) findViewById(R.id.ibn_led_00);
			pressLED[0][1] = (ImageButton) findViewById(R.id.ibn_led_01);
			pressLED[1][0] = (ImageButton) findViewById(R.id.ibn_led_10);
			pressLED[1][1] = (ImageButton) findViewById(R.id.ibn_led_11);
			textStatus[0][0] = (TextView) findViewById(R.id.txt_led_00);
			textStatus[0][1] = (TextView) findViewById(R.id.txt_led_01);
			textStatus[1][0] = (TextView) findViewById(R.id.txt_led_10);
			textStatus[1][1] = (TextView) findViewById(R.id.txt_led_11);
			
			// hide object //
			((ImageButton) findViewById(R.id.ibn_led_alone)).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.txt_led_alone)).setVisibility(View.INVISIBLE);
		}
	}
}
