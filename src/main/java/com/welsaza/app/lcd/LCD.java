/*
 * Sends text to an LCD on the NFC-connected chip in one of three radio-selected modes: typed text,
 * the current date and time, or a send counter. A static state machine drives it: IDLE without a
 * tag, READY with one, and SEND while the worker loop runs. Tag detection, the Send, Reset and
 * real-time controls, and the loop itself all change that state. In real-time (ALWAYS) mode the
 * loop calls TransmitLCD repeatedly with a mode-dependent pause. In ONCE mode each Send press
 * transmits a single time. The nested Timer holds the counters and the pause shared by the UI
 * thread and the loop.
 */
package com.welsaza.app.lcd;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welsaza.app.SIC4310Service;
import com.welsaza.app.SICForeverThread;
import com.welsaza.demo.R;
import com.welsaza.demo.util.TouchTagDialog;
import com.welsaza.library.utils.Tools;

import java.io.IOException;

public class LCD extends SIC4310Service {

	private enum Method {
		ONCE_METHOD, ALWAYS_METHOD
	};

	private enum State {
		IDLE_STATE, READY_STATE, SEND_STATE
	};

	private static final int TEXT_MODE = R.id.rdb_text;
	private static final int CURRENT_TIME_MODE = R.id.rdb_current_time;
	private static final int TIME_COUNTER_MODE = R.id.rdb_time_counter;
	/**
	 * Number of consecutive failed sends, counted only while the tag is gone, that drops the state
	 * to IDLE.
	 */
	private static final int TIME_LOST = 3;
	
	private static TouchTagDialog ttl;
	private static EditText inputText;
	private static RadioGroup radioGroup;
	private static Button sendButton;
	private static Button resetButton;
	private static CheckBox realtimeCheckBox;
	private static TextView descriptView;
	private static String currentText = "This is NULL String.";
	private static State state = State.IDLE_STATE;
	private static Method method = Method.ALWAYS_METHOD;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_lcdt_activity);

		/* request tag in order to access to NFC chip */
		mNfc.requestTag();
		/* create touch tag dialog */
		ttl = new TouchTagDialog(this);
		ttl.show();
		/* initial state machine */
		state = State.IDLE_STATE;
		method = Method.ALWAYS_METHOD;
		/* initial view objects and set action listener */
		findViewById();
		setActionListener();
	}

	@Override
	protected void checkInfoBoard() {
		/* NOTE:: this time has no operation for info-board */
	}

	@Override
	protected void onTagDetectedAction() {
		// This is read before foundTag, so it is true only while the dialog is still showing,
		// which is the first detection.
		boolean firstTime = ttl.isShowing();
		ttl.foundTag();
		// Resetting this makes the next text generated in ALWAYS mode differ from it, so the next
		// TransmitLCD sends again.
		currentText = "This is s a Initial String.";
		switch (state) {
		case IDLE_STATE:
			if (firstTime) {
				state = State.SEND_STATE;
				updateButton("Pause");
				startWorkerThread();
			} else {
				state = State.READY_STATE;
			}
			break;
		case SEND_STATE:
			// A new detection during SEND in ALWAYS mode transmits at once. READY needs no action.
			if (method.equals(Method.ALWAYS_METHOD))
				TransmitLCD();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// These are static and would otherwise carry over into the next instance of the activity.
		state = State.IDLE_STATE;
		method = Method.ALWAYS_METHOD;
		finish();
	}

	private void findViewById() {
		inputText = (EditText) findViewById(R.id.edt_texture);
		radioGroup = (RadioGroup) findViewById(R.id.rdb_group);
		sendButton = (Button) findViewById(R.id.btn_send);
		resetButton = (Button) findViewById(R.id.btn_reset);
		realtimeCheckBox = (CheckBox) findViewById(R.id.cbx_realtime);
		descriptView = (TextView) findViewById(R.id.txt_detail);
		descriptView.setMovementMethod(ScrollingMovementMethod.getInstance());
		realtimeCheckBox.setChecked(true);
	}

	private void setActionListener() {
		inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (state) {
				case IDLE_STATE:
					updateScreen("Tag not found.");
					break;
				case READY_STATE:
				case SEND_STATE:
					if (!mNfc.isTagAlive()) {
						updateScreen("Tag was lost.");
						state = State.IDLE_STATE;
						break;
					}
					// In ONCE mode the editor action sends nothing, and the Send button does the
					// sending. Returning false leaves the editor's default handling in place.
					if (method.equals(Method.ALWAYS_METHOD))
						TransmitLCD();
					break;
				}
				return false;
			}
		});

		// Send toggles. From READY it starts the worker, or in ONCE mode sends once; from SEND it
		// returns to READY, which ends the loop.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (state) {
				case IDLE_STATE:
					updateScreen("Tag not found.");
					break;
				case READY_STATE:
					if (!mNfc.isTagAlive()) {
						updateScreen("Tag was lost.");
						state = State.IDLE_STATE;
						break;
					}
					if (method.equals(Method.ONCE_METHOD)) {
						TransmitLCD();
						break;
					}
					state = State.SEND_STATE;
					updateButton("Pause");
					startWorkerThread();
					break;
				case SEND_STATE:
					if (!mNfc.isTagAlive()) {
						updateScreen("Tag was lost.");
						state = State.IDLE_STATE;
						break;
					}
					updateButton("Send");
					state = State.READY_STATE;
					break;
				}
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// updateScreen posts only outside ALWAYS mode, so in real-time mode this clear has
				// no visible effect.
				updateScreen("", true);
				inputText.setText("");
				if (!mNfc.isTagAlive()) {
					state = State.IDLE_STATE;
				} else {
					state = State.READY_STATE;
				}
				// With counter at 0, the next counter-mode send shows "Total send: 1". Delay 0
				// lasts only until TransmitLCD sets it again.
				Timer.counter = 0;
				Timer.delay = 0;
				updateButton("Send");
			}
		});

		realtimeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// This runs before method changes, so under updateScreen's rule the message
					// appears only when switching away from ONCE mode.
					updateScreen("sending text automatically.");
					method = Method.ALWAYS_METHOD;
				} else {
					method = Method.ONCE_METHOD;
				}
			}
		});
	}

	/**
	 * Start thread to transmit information to LCD.
	 */
	protected void startWorkerThread() {
		mForeverThread = new SICForeverThread() {
			@Override
			protected boolean onLoopCondition() {
				// The loop ends when Send is pressed again, real-time mode is unchecked, the tag
				// is lost, or repeated failures set IDLE.
				return state.equals(State.SEND_STATE)
						&& method.equals(Method.ALWAYS_METHOD)
						&& mNfc.isTagAlive();
			}

			@Override
			protected void onPreForeverThread() {
				Timer.date = Tools.getDateAndTimeString();
				Timer.failed = 0;
			}

			@Override
			protected void onForeverThread() {
				try {
					TransmitLCD();
					// The pause is whatever the TransmitLCD just run chose for the current mode.
					Thread.sleep(Timer.delay);
				} catch (InterruptedException e) {
					stop();
				}
			}

			@Override
			protected void onPostForeverThread() {
				// Restores the Send label and READY so that Send can start a new loop.
				updateButton("Send");
				state = State.READY_STATE;
			}
		};
	}

	/**
	 * Get string from activity which LCD should display.<br>
	 * Determine whether need to send parameters to LCD or not.<br>
	 * Set parameter to LCD
	 */
	protected void TransmitLCD() {
		String text = "";
		int index = radioGroup.getCheckedRadioButtonId();
		/* statistic count number */
		Timer.counter++;

		/* check which mode been selected */
		if (index == TEXT_MODE) {
			text = inputText.getText().toString();
			// For example, 10 characters give 32 * 10 + 768 = 1088 ms.
			Timer.delay = 32 * text.length() + 768;
		}
		if (index == CURRENT_TIME_MODE) {
			Timer.delay = 1024;
			text = Tools.getDateAndTimeString();

			/* pad with spaces to 32 characters */
			while (text.length() < 32)
				text += ' ';
		}
		if (index == TIME_COUNTER_MODE) {
			Timer.delay = 2048;
			// For example, "Total send: 5" has 13 characters, so three spaces are added.
			text = "Total send: " + Timer.counter;

			/* pad with spaces to 16 characters */
			while (text.length() < 16)
				text += ' ';
		}

		// ALWAYS mode sends only when the text changed, while ONCE mode always sends. With no
		// radio button checked, the text is empty.
		if (!currentText.equals(text) || !method.equals(Method.ALWAYS_METHOD)) {
			currentText = text;
			try {
				mNfc.setLCDText(currentText);
				Timer.failed = 0;
				updateScreen("Set LCD Text : " + currentText);
			} catch (IOException e) {
				// A failure is counted only if the tag is also gone. A success resets the count,
				// so only consecutive failures reach TIME_LOST.
				if (!mNfc.isTagAlive()) {
					Timer.failed++;
					updateScreen("Set LCD text is failed!!");
				}
			}

			/* too many failures while sending data to LCD */
			if (Timer.failed >= TIME_LOST)
				state = State.IDLE_STATE;

			/* once method uses a short delay */
			if (method.equals(Method.ONCE_METHOD))
				Timer.delay = 10;
		}
	}

	/**
	 * Print some information on the detail text view
	 * 
	 * @param text
	 */
	private void updateScreen(final String text) {
		updateScreen(text, false);
	}

	/**
	 * Print some information on the detail text view
	 * 
	 * @param text
	 * @param isSetText
	 */
	private void updateScreen(final String text, final boolean isSetText) {
		// Messages are shown only outside ALWAYS mode. In real-time mode every status line,
		// including the reset clear, is dropped.
		if (!method.equals(Method.ALWAYS_METHOD)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isSetText) {
						// isSetText replaces the log, while the default appends a line.
						descriptView.setText(text + '\n');
					} else {
						descriptView.append(text + '\n');
					}
					try {
						int scrollAmount = descriptView
								.getLayout()
								.getLineTop(
										descriptView.getLineCount()) - descriptView.getHeight();
						if (scrollAmount > 0)
							descriptView.scrollTo(0, scrollAmount);
						else
							descriptView.scrollTo(0, 0);
					} catch (NullPointerException e) {
					}
				}
			});
		}
	}

	private void updateButton(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sendButton.setText(text);
			}
		});
	}

	/**
	 * Static values read and written by both the UI listeners and the loop thread. delay is the
	 * pause in milliseconds and starts at 1024.
	 */
	protected static class Timer {
		static String date;
		static int failed;
		static int counter = 0;
		static int delay = 1024;
	}
}
