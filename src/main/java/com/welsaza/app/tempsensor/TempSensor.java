/*
 * Reads temperature from a tagged sensor over NFC and shows it on a gauge, a graph and three LEDs.
 * onCreate requests a tag and shows a touch dialog, and onTagDetectedAction then writes a
 * register, sets GPIO direction and builds a SICForeverThread. That thread's pre step asks for
 * logged samples and plots them, its loop polls the ADC each cycle, and its post step lights red.
 * The static timerFailed counter is shared by the loop condition, the loop body and the logo tap
 * that restarts polling.
 */
package com.welsaza.app.tempsensor;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.welsaza.app.SIC4310Service;
import com.welsaza.app.SICForeverThread;
import com.welsaza.demo.R;
import com.welsaza.demo.util.GraphPanel;
import com.welsaza.demo.util.TouchTagDialog;
import com.welsaza.library.nfc.tech.chip.mcu.STM32Commands;
import com.welsaza.library.utils.SwipeAnimation;

public class TempSensor extends SIC4310Service {
	/**
	 * Count of consecutive bad replies that ends polling: from 0, three in a row make
	 * onLoopCondition false.
	 */
	private static final int MAXIMUM_FAIL = 3;
	private static final int FULL_LENGTH_DATA_RECEIVE = 4;

	private static TouchTagDialog ttl;

	private static RoundGauge meter;
	private static FrameLayout layoutGraph;
	private static RelativeLayout layoutGauge;
	private static ViewFlipper flipper;

	private static ImageView sic;

	/**
	 * Starts at MAXIMUM_FAIL, so a logo tap can start polling before any run; each run resets it
	 * to 0.
	 */
	private static int timerFailed = MAXIMUM_FAIL;
	private static float temperature;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_temp_activity);

		mNfc.requestTag();
		
		ttl = new TouchTagDialog(this);
		ttl.show();

		findViewById();
		setActionListener();
	}

	@Override
	protected void checkInfoBoard() {}

	@Override
	protected void onTagDetectedAction() {
		ttl.foundTag();

		BrightLED.offLED();
		updateLED(BrightLED.OFF_LEDs_ALL);

		mNfc.writeRegister((byte)0x04, (byte)0x00);
		mNfc.setPinGPIOInputDirection(0x40);
		setTimerRunning();
	}

	private void setTimerRunning() {
		mForeverThread = new SICForeverThread() {
			@Override
			protected void onForeverThread() {
				try {
					mNfc.uartCommunicate(STM32Commands.ADC);
					Thread.sleep(512);
					
					// All LEDs go dark each cycle before the reply sets green or yellow, so they
					// blink once per poll.
					updateLED(BrightLED.OFF_LEDs_ALL);
					
					byte[] receive = mNfc.receiveDataFromUART();
					if(mNfc.isSendCompleted()){
						if(receiveData(receive)){
							timerFailed = 0;
							updateScreen(temperature);
							updateLED(BrightLED.ON_LEDs_GREEN);
						}else if (timerFailed < MAXIMUM_FAIL){
							timerFailed++;
							updateLED(BrightLED.ON_LEDs_YELLOW);
						}
					}else{
						// A send that did not complete stops the loop without changing
						// timerFailed.
						stop();
					}
					
					
				} catch (InterruptedException e) {
					// Forcing the limit ends the loop and lets the logo tap start a new run.
					timerFailed = MAXIMUM_FAIL;
					stop();
				}
			}

			@Override
			protected void onPreForeverThread() {
				try{
					timerFailed = 0;
					// This read's result is dropped, so only the read after the attribute request
					// is plotted.
					mNfc.receiveDataFromUART();
					mNfc.uartCommunicate(STM32Commands.SET_ATTRIBUTE, new byte[]{0x2D});
					Thread.sleep(512);
					
					byte[] receive = mNfc.receiveDataFromUART();
					if(mNfc.isSendCompleted()){
						generateDataLogger(receive);
					}
				}catch(InterruptedException e){
					timerFailed = MAXIMUM_FAIL;
				}
			}

			@Override
			protected void onPostForeverThread() {
				updateLED(BrightLED.ON_LEDs_RED);
			}

			@Override
			protected boolean onLoopCondition() {
				return timerFailed < MAXIMUM_FAIL;
			}
		};
	}

	private void findViewById() {
		meter = (RoundGauge) findViewById(R.id.ctm_round_gauge);

		layoutGraph = (FrameLayout) findViewById(R.id.lay_graph);
		layoutGauge = (RelativeLayout) findViewById(R.id.lay_gauge);
		flipper = (ViewFlipper) findViewById(R.id.tss_flipper);
		sic = (ImageView) findViewById(R.id.sic_logo);
		
		GraphPanel.setmHeader("temperature ( degree celsius : sample )");
		GraphPanel.setmBaselineAligned(false);
		GraphPanel.setmDrawBackground(false);
		GraphPanel.setmManualYAxisBounds(-20, 100);
		GraphPanel.setmViewPort(0, 30);
		GraphPanel.setGraph(getApplicationContext(), layoutGraph);
		
		BrightLED.setView(this);

		SwipeAnimation.SetViewFlipper(this, flipper);
		SwipeAnimation.addLayout(layoutGauge);
		SwipeAnimation.addLayout(layoutGraph);
		
		sic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restarts only after a run has reached the fail limit, repeating the setup from
				// onTagDetectedAction.
				if(timerFailed >= MAXIMUM_FAIL){
					BrightLED.offLED();
					updateLED(BrightLED.OFF_LEDs_ALL);
					mNfc.writeRegister((byte)0x04, (byte)0x00);
					mNfc.setPinGPIOInputDirection(0x40);
					setTimerRunning();
				}
			}
		});
	}

	private void setActionListener() {
		// A long press, so the tap keeps the restart that findViewById set.
		sic.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mNfc.setResponseTime(0);
				mNfc.setPinGPIOLogicLow(0x20);
				mNfc.setPinGPIOLogicLow((byte)0x80);
				mNfc.setPinGPIOLogicHigh((byte)0x80);
				mNfc.writeRegister((byte)0x04, (byte)0x00);
				// Returning true consumes the long press, so the tap listener does not also fire.
				return true;
			}
		});
	}

	private void generateDataLogger(final byte[] buffer){
		// Needs at least four bytes with 0x29 at index 1 and 0x2D at index 2. From index 3 each
		// pair is plotted as an int: 25 and 7 give 25.7, drawn as 25. An odd trailing byte is
		// skipped, and temperature ends at the last sample.
		if(buffer.length >= FULL_LENGTH_DATA_RECEIVE
				&& buffer[1] == 0x29
				&& buffer[2] == 0x2D){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GraphPanel.resetGraph();
					// Samples come as byte pairs: integer part, then tenths
					for(int i = 3; i + 1 < buffer.length; i++)
						GraphPanel.updateGraph((int)(temperature = buffer[i++] + (float)(buffer[i]/10.)));
				}
			});
		}
	}
	
	private boolean receiveData(byte[] buffer) {
		if(buffer.length >= FULL_LENGTH_DATA_RECEIVE
				&& buffer[1] == 0x2D
				){
			// Integer part at index 2, tenths at index 3, so 23 and 4 give 23.4; a failed check
			// leaves temperature unchanged.
			temperature = buffer[2] + (float)(buffer[3]/10.);
			Log.i("Tempsensor$receiveData", "temp : " + temperature);
			return true;
		}
		return false;
	}
	
	private void updateScreen(final float temp){
		// Posts to the UI thread because the polling thread calls it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				meter.setPointer(temp);
				GraphPanel.updateGraph((int)temp);
			}
		});
	}

	private void updateLED(final int num) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch(num){
				case BrightLED.ON_LEDs_ALL:
					BrightLED.onLED();
					break;
				case BrightLED.ON_LEDs_RED:
					BrightLED.onRed();
					// The red state also moves the gauge pointer to -273.
					meter.setPointer(-273);
					break;
				case BrightLED.ON_LEDs_YELLOW:
					BrightLED.onYellow();
					break;
				case BrightLED.ON_LEDs_GREEN:
					BrightLED.onGreen();
					break;
				case BrightLED.OFF_LEDs_ALL:
					BrightLED.offLED();
					break;
				}
			}
		});
	}
}
