/*
 * Shows the chip's eight GPIO input levels as a row of read-only toggles and as a scrolling log of
 * bit rows. onCreate requests the tag and shows the touch dialog. When the tag is detected,
 * onTagDetectedAction sets every pin to input, writes the pull-ups from the pull-up switch, enters
 * READY and builds the polling loop. The loop reads the input byte while the state is READY and
 * the tag is alive, and posts only changed readings to the UI thread through updateText and
 * updateSwitch. The static state and gpioIN, the last reading, are shared by the UI listeners and
 * the loop thread.
 */
package com.welsaza.app.gpio;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welsaza.app.SIC4310Service;
import com.welsaza.app.SICForeverThread;
import com.welsaza.demo.R;
import com.welsaza.demo.util.TouchTagDialog;
import com.welsaza.library.utils.Tools;

public class GPIOInput extends SIC4310Service {

	private enum State {
		IDLE_STATE, READY_STATE
	}

	private static TouchTagDialog ttl;
	private static State state = State.IDLE_STATE;
	private static TextView textView;
	/**
	 * Last reading shown. It starts at 0, so a first reading with every pin low draws nothing and
	 * leaves the toggles unchanged.
	 */
	private static byte gpioIN = (byte) 0x00;
	private static ToggleButton[] tsw;
	private static ToggleButton pu_sw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_ioin_activity);
		/* request tag in order to access to NFC chip */
		state = State.IDLE_STATE;
		gpioIN = (byte) 0x00;
		mNfc.requestTag();
		/* show touch tag dialog */
		ttl = new TouchTagDialog(this);
		ttl.show();
		// find view and set action listener
		findViewById();
		setActionListener();
	}

	@Override
	protected void checkInfoBoard() {
		/* NOTE: It doesn't check info-board this time. */
	}

	@Override
	protected void onTagDetectedAction() {
		/* close touch tag dialog */
		ttl.foundTag();
		/* all pins as input */
		mNfc.setPinGPIOInputDirection(-1);
		if (pu_sw.isChecked()) {
			// 0xFF enables pull-ups on all eight pins and 0x00 disables them. The switch is read
			// only here, at tag detection.
			mNfc.setGPIOPullup((byte) 0xFF);
		} else {
			mNfc.setGPIOPullup((byte) 0x00);
		}
		state = State.READY_STATE;
		startWorkerThread();
	}

	/**
	 * Find view by id. <br>
	 * Initialize some relative variables.
	 */
	private void findViewById() {
		/* view objects */
		tsw = new ToggleButton[8];
		this.tsw[0] = (ToggleButton) findViewById(R.id.tb0);
		this.tsw[1] = (ToggleButton) findViewById(R.id.tb1);
		this.tsw[2] = (ToggleButton) findViewById(R.id.tb2);
		this.tsw[3] = (ToggleButton) findViewById(R.id.tb3);
		this.tsw[4] = (ToggleButton) findViewById(R.id.tb4);
		this.tsw[5] = (ToggleButton) findViewById(R.id.tb5);
		this.tsw[6] = (ToggleButton) findViewById(R.id.tb6);
		this.tsw[7] = (ToggleButton) findViewById(R.id.tb7);
		pu_sw = (ToggleButton) findViewById(R.id.switch1);
		textView = (TextView) findViewById(R.id.description);
		// The toggles only display pin levels, so they cannot be tapped.
		for (ToggleButton s : tsw)
			s.setClickable(false);

		/* e.g. show gpio state */
		textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		// Header whose columns line up with the "0 " and "1 " cells that updateText appends for
		// bits 0 to 7.
		textView.setText("0 1 2 3 4 5 6 7\n");
	}

	private void setActionListener() {
		pu_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Tools.showToast(getActivity(),
						"Please wait a moment.");
				// Leaving READY makes the loop condition false, which stops polling. Pull-ups are
				// written only in onTagDetectedAction, so the new switch setting takes effect on
				// the next detection after the tag is requested again.
				state = State.IDLE_STATE;
				try {
					mNfc.requestTag();
					Thread.sleep(100);
				} catch (Exception e) {
					Tools.showToast(getActivity(),
							"Please retap the phone!");
				}
			}
		});
	}

	private void startWorkerThread() {
		mNfc.setTimeout(500);
		mForeverThread = new SICForeverThread() {

			@Override
			protected boolean onLoopCondition() {
				// Polling continues only while both hold. The pull-up listener ending READY, or a
				// lost tag, ends the loop.
				return state.equals(State.READY_STATE) && mNfc.isTagAlive();
			}

			@Override
			protected void onPreForeverThread() {
			}

			@Override
			protected void onForeverThread() {
				Byte receive = mNfc.getGPIOIn();
				if (mNfc.isSendCompleted()) {
					// The Byte is unboxed for the comparison, so only a changed pin pattern
					// reaches the UI.
					if (receive != gpioIN) {
						gpioIN = receive;
						updateText(Tools.parseByteToHexString(receive));
						updateSwitch(receive);
					}
				} else {
					// An incomplete send is treated as a lost tag, and stop ends the loop.
					Tools.showToast(getActivity(), "Tag was lost!");
					stop();
				}
			}

			@Override
			protected void onPostForeverThread() {
			}
		};
	}

	protected void updateSwitch(final byte receive) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				byte shift = 0x01;
				for (int i = 0; i < 8; i++) {
					// For example, 0x05 checks toggles 0 and 2. At i = 7 the shift becomes (byte)
					// 0x80, which is -128 as an int. It still isolates bit 7 because receive is
					// sign-extended in the same way.
					tsw[i].setChecked((receive & shift) != 0x00);
					shift <<= 1;
				}
			}
		});
	}

	protected void updateText(final String text) {
		if (text == null || text == "")
			return;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The row is built from text, the reading posted, lowest bit first, so 0x05 prints
				// "1 0 1 0 0 0 0 0".
				byte reading = Tools.parseHexStringToByteArray(text)[0];
				for (int i = 0; i < 8; i++) {
					if ((byte) (reading & 0x01) == 1) {
						textView.append("1 ");
					} else {
						textView.append("0 ");
					}
					reading >>= 1;
				}
				textView.append("\n");

				try {
					// The bottom of the last line minus the view height is how far the text
					// overflows. Scrolling by that amount keeps the newest row visible. getLayout
					// can return null before layout, and the caught exception then leaves the view
					// unscrolled.
					int scrollAmount = textView.getLayout().getLineTop(
							textView.getLineCount())
							- textView.getHeight();
					if (scrollAmount > 0)
						textView.scrollTo(0, scrollAmount);
					else
						textView.scrollTo(0, 0);
				} catch (NullPointerException e) {
				}
			}
		});
	}
}
