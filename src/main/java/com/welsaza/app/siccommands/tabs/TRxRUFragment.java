package com.welsaza.app.siccommands.tabs;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welsaza.app.siccommands.AwesomeFragment;
import com.welsaza.demo.R;
import com.welsaza.library.nfc.tech.chip.SICCommands;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.Tools;

/**
 * This class, <code>TRxRUFragment</code>, it is demo AwesomeFragment.
 * 
 */
public class TRxRUFragment extends AwesomeFragment {

	/**
	 * All views and state are static, so every instance of this fragment shares them, and each
	 * onCreateView call binds them again.
	 */
	private static Button btnComplete;				// GUI of Complete button

	// GUI of Loop parameters
	private static EditText edtLoop;
	private static CheckBox cbxLoop, cbxTime;

	// GUI of Data and parse parameter
	private static EditText edtData;						
	private static CheckBox[] cbxFormat = new CheckBox[5];	// Convert type
	private static TextView txtScript, txtRange;			// textView field

	private static Spinner spnTime;							// GUI of Time parameter
	private static String mLoop;							// Loop parameters (String)
	/**
	 * mNumber keeps counting across runs and numbers each detail shown. mTime is the spinner
	 * position, or the exponent found by findResponseTime when automatic timing is checked.
	 */
	private static int mNumber = 0, mTime;					// Number = count, mTime = set time value

	// Timer thread
	private static Thread trxruTimerRunning;

	// Stop running
	private static Boolean mWaitingStop = false;

	// A View object. Mainly to initialize and get button, check box and text field controls.
	private static View mContentView;  // The view object.

	/**
	 * Use this factory method to create a new instance of this fragment using the provided parameters.
	 * 
	 * @return A new instance of fragment TRxRUFragment.
	 */
	public static TRxRUFragment newInstance() {
		TRxRUFragment fragment = new TRxRUFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	public TRxRUFragment() {
		// Required empty public constructor.
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create View, "inflater" and inflate it into your layout.
		mContentView = inflater.inflate(R.layout.app_cmds_tab_trxru, container, false);

		setViewID();
		setActionListener();

		return mContentView;
	}

	/**
	 * Link view component. "Must" to register the relationship between program and GUI.
	 */
	private void setViewID() {
		btnComplete = (Button) mContentView.findViewById(R.id.cmd_btn_complete);
		cbxLoop = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_loop);
		cbxTime = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_time);
		edtLoop = (EditText) mContentView.findViewById(R.id.cmd_edt_loop);
		spnTime = (Spinner) mContentView.findViewById(R.id.cmd_spn_time);
		edtData = (EditText) mContentView.findViewById(R.id.cmd_edt_data);
		cbxFormat[0] = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_str);
		cbxFormat[1] = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_hex);
		cbxFormat[2] = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_dec);
		cbxFormat[3] = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_oct);
		cbxFormat[4] = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_bin);
		txtScript = (TextView) mContentView.findViewById(R.id.cmd_txt_scripts);
		txtRange = (TextView) mContentView.findViewById(R.id.cmd_txt_range);

		// Set initial status of GUI.
		if (cbxTime.isChecked()) spnTime.setVisibility(View.INVISIBLE);
		else spnTime.setVisibility(View.VISIBLE);
		if (cbxLoop.isChecked()) edtLoop.setVisibility(View.VISIBLE);
		else edtLoop.setVisibility(View.INVISIBLE);
		// Make txtScripts scrollable.
		txtScript.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	/**
	 * Set GUI listener so that you can respond to user operations.
	 */
	private void setActionListener() {
		// Enable keyboard click off function.
		onKeyCallOnClick(edtData, btnComplete);
		// Enable format transfer function.
		comboBoxFormat(cbxFormat, edtData, txtRange);
		// Action for Loop operation.
		cbxLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle clears the count, so a value typed before unchecking is lost.
				edtLoop.setText("");
				if (isChecked) edtLoop.setVisibility(View.VISIBLE);
				else edtLoop.setVisibility(View.INVISIBLE);
			}
		});
		// Action for setting response time.
		cbxTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When checked, the spinner is hidden because the time will be found
				// automatically.
				if (isChecked) spnTime.setVisibility(View.INVISIBLE);
				else spnTime.setVisibility(View.VISIBLE);
			}
		});
		// Action for an integrated command.
		btnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkParameter()) {					// Check the parameter input by user.
					// A second click while looping only clears the flag. The running thread sees
					// this at its next loop test, then restores the controls itself.
					if(mWaitingStop) {					// Click to WaitingStop
						mWaitingStop = false;
						cbxLoop.setEnabled(true);
						edtData.setEnabled(true);
						btnComplete.setText("Transmit");
					} else {
						// For a single run the button stays unclickable until runUI reaches a
						// count of zero or below.
						btnComplete.setText("Wait");
						btnComplete.setClickable(false);
						// If the Loop function is required.
						if(cbxLoop.isChecked()) {
							mWaitingStop = true;
							btnComplete.setText("Stop");
							cbxLoop.setEnabled(false);
							edtData.setEnabled(false);
							btnComplete.setClickable(true);
						}
						// If the Loop function is required.
						if(cbxLoop.isChecked()) {
							mWaitingStop = true;
							btnComplete.setText("Stop");
							cbxLoop.setEnabled(false);
						}
						// The judgment thread killer.
						if(trxruTimerRunning != null){
							try{
								trxruTimerRunning.interrupt();
								trxruTimerRunning.join();										
							}catch(InterruptedException e){
								e.printStackTrace();
							}					
						}					
						// creat new timer thread.
						trxruTimerRunning = new Thread(new Runnable() {									
							@Override
							public void run() {
								try{
									// One transmission unless looping. With looping, mLoop has
									// been checked to parse as an int.
									int number = 1;
									if (cbxLoop.isChecked()) {
										number = Integer.parseInt(mLoop);
									}
									if (cbxTime.isChecked()) {
										// Retries while the search times out (-1) and the user has
										// not stopped. A failed send (-2) ends it at once. Without
										// looping, mWaitingStop is false, so this runs once. A new
										// click interrupts this thread and waits for it: the next
										// retry then ends the thread through the catch below.
										do {		// Asynchronous Loop waiting .
											if (Thread.interrupted())
												throw new InterruptedException();
											mTime = findResponseTime();
										} while (mTime == -1
												&& mFlags && mWaitingStop);
										// The search uses up one count. With a count of 1 and
										// automatic timing, number becomes 0 and no TRXRU is sent.
										number--;
										runUI(number);
									}
									// Checks mTime against 12 before it is used. The -1 and -2
									// codes from the search fail it and end the thread quietly.
									Preconditions.checkPositionIndex(mTime, 12);
									if (number > 0) {
										// setResponseTime skips negative values.
										setResponseTime(mTime);
										do {		// Asynchronous Loop waiting and setting response time.
											mReceive = mNfc.nfcCommunicate(SICCommands.TRXRU,
													getParseText(cbxFormat,edtData, 0));
											number--;
											runUI(number);
											// Wait a second before the next transmission.
											if(mNfc.isSendCompleted()) {
												// A new click interrupts this sleep, which ends the
												// thread through the catch below.
												Thread.sleep(1000);
											} else {
												break;
											}
										} while (number > 0 && mWaitingStop && mFlags);
									}
									// -1 restores the controls without adding another detail line.
									runUI(-1);
								} catch (InterruptedException | NullPointerException
										| IndexOutOfBoundsException e) {
									// Nothing.
								}
							}
							// Asynchronous updated UI.
							private void runUI(int number) throws NullPointerException {
								// getActivity() is null once the fragment is detached. The
								// NullPointerException reaches the catch in run and ends the
								// thread quietly.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Zero or more prints a detail and shows the remaining
										// count. Zero also unchecks Loop, and its listener then
										// clears edtLoop again.
										if (number >= 0) {
											showDetail(txtScript, mNumber++);
											edtLoop.setText(number + "");
											if (number == 0) cbxLoop.setChecked(false);
										}
										if (number <= 0) {
											btnComplete.setText("Transmit");
											cbxLoop.setEnabled(true);
											edtData.setEnabled(true);
											mWaitingStop = false;
											btnComplete.setClickable(true);
										}
									}
								});
							}			
						});
						trxruTimerRunning.start();
					}
				}
			}
		});
	}

	// Set the response time of hardware.
	private void setResponseTime(int value) {
		// Negative values, the failure codes of findResponseTime, skip both the chip settings and
		// the UI update.
		if (value >= 0) {
			try {
				mNfc.setResponseTime(value);	// Set response time of Cos
			} catch (Exception e) {
				Log.e("SIC431xCommand$setResponseTime", e.getMessage());
			}
			// The timeout is set to 4000 ms even when setting the response time failed.
			mNfc.setTimeout(4000);
			// Asynchronous updated UI.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Unchecking shows the spinner again with the found value selected, so the
					// next run uses it without searching.
					cbxTime.setChecked(false);
					spnTime.setSelection(mTime);
				}
			});
		}
	}

	// Auto find Cos response time.
	private int findResponseTime() {
		mNfc.receiveDataFromUART();
		mNfc.nfcCommunicate(SICCommands.TXRU,
				Tools.parseHexStringToByteArray(mData));
		// Timing starts after the TXRU send returns.
		long start = System.currentTimeMillis(), finish;
		do {																// Monitor data receiving
			mReceive = mNfc.receiveDataFromUART();
			// -2 means the send failed.
			if (!mNfc.isSendCompleted()) {									// If data send unsuccessfully.
				return -2;
			}
			finish = System.currentTimeMillis();
			// -1 means nothing arrived within 2048 ms. The caller may retry.
			if (finish - start >= 2048) {									// If waiting time more 2 seconds.
				setScript(txtScript, "Out of 2 seconds. No data returned.\r\n");
				Log.i("SIC4310Commands$findResponseTime",
						"Out of 2 seconds. No data returned.?");
				return -1;
			}
		} while (mFlags && mNfc.isUplinkFIFOEmpty());
		finish = System.currentTimeMillis();
		long time = finish - start;
		// Rounds up to a power of two. For example, 300 ms gives log2 of about 8.23, so 9 (512
		// ms). Times under 2048 ms give at most 11. A time of 0 ms gives -Infinity, which casts to
		// Integer.MIN_VALUE.
		int responseTime = (int) Math.ceil(Math.log(
				time)/Math.log(2));
		String powerTime = String.valueOf(
				(int) Math.pow(2, responseTime));
		String realTime = String.valueOf(time);
		Log.i("SIC4310Commands$findResponseTime", "Response Time is : "
				+ powerTime + " ms (real: " + realTime + " ms)");
		setScript(txtScript, "Response Time is : " + powerTime
				+ " ms (Time spend: " + realTime + " ms)\r\n");
		return responseTime;
	}

	// Check the parameter input by user.
	private boolean checkParameter() {
		boolean check = false;						// Flag
		mLoop = edtLoop.getText().toString();		// Get Loop number
		// Get data
		mData = Tools.parseByteArrayToHexString(getParseText(cbxFormat, 
				edtData, 0));
		// This spinner position is replaced later when automatic timing runs.
		mTime = spnTime.getSelectedItemPosition();	// Get response time
		try {
			if (cbxLoop.isChecked()) {				// If Loop is checked..
				// An empty count or data field is reported through the NullPointerException caught
				// below, a count that is no int through the NumberFormatException.
				Preconditions.checkNotZeroSize(mLoop.length());
				Integer.parseInt(mLoop);
			}
			Preconditions.checkNotZeroSize(mData.length());
			check = true;
		} catch (NullPointerException | NumberFormatException e) {
			Tools.showToast(getActivity(), "Please check data input.");
		}
		return check;
	}

}
