package com.welsaza.app.siccommands.tabs;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.welsaza.app.siccommands.AwesomeFragment;
import com.welsaza.demo.R;
import com.welsaza.library.nfc.tech.chip.SICCommands;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.Tools;

/**
 * This class, <code>TxRUFragment</code>, it is demo AwesomeFragment.
 * 
 */
public class TxRUFragment extends AwesomeFragment {

	/**
	 * All views and state are static, so every instance of this fragment shares them, and each
	 * onCreateView call binds them again.
	 */
	private static Button btnComplete;					// GUI of Complete button

	// GUI of Loop parameters
	private static EditText edtLoop;
	private static CheckBox cbxLoop;

	// GUI of Data and parse parameter
	private static EditText edtData;
	private static CheckBox[] cbxFormat = new CheckBox[5];	// Convert type
	private static TextView txtScript, txtRange;			// textView field

	private static String mLoop;					// Loop parameters (String)
	/**
	 * Keeps counting across runs and numbers each detail shown.
	 */
	private static int mNumber = 0;					// Number = count

	// Timer thread
	private static Thread txruTimerRunning;			// Timer thread

	// Stop running
	private static Boolean mWaitingStop = false;	// Stop running

	// A View object. Mainly to initialize and get button, check box and text field controls.
	private static View mContentView;  // The view object.

	/**
	 * Use this factory method to create a new instance of this fragment using the provided parameters.
	 * 
	 * @return A new instance of fragment TxRUFragment.
	 */
	public static TxRUFragment newInstance() {
		TxRUFragment fragment = new TxRUFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	public TxRUFragment() {
		// Required empty public constructor.
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create View, "inflater" and inflate it into your layout.
		mContentView = inflater.inflate(R.layout.app_cmds_tab_txru, container, false);

		setViewID();
		setActionListener();

		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// savedInstanceState is null on first creation, so only a recreated fragment restores the
		// button text and the script log.
		if (savedInstanceState != null) {
			String btnCompleteText = savedInstanceState.getString("btnCompleteText");
			String txtScriptText = savedInstanceState.getString("txtScriptText");

			btnComplete.setText(btnCompleteText);
			txtScript.setText(txtScriptText);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Button text and log are saved so that a recreated fragment shows the same state.
		outState.putString("btnCompleteText", btnComplete.getText().toString());
		outState.putString("txtScriptText", txtScript.getText().toString());

		super.onSaveInstanceState(outState);
	}

	/**
	 * Link view component. "Must" to register the relationship between program and GUI.
	 */
	private void setViewID() {
		btnComplete = (Button) mContentView.findViewById(R.id.cmd_btn_complete);
		cbxLoop = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_loop);
		edtLoop = (EditText) mContentView.findViewById(R.id.cmd_edt_loop);
		edtData = (EditText) mContentView.findViewById(R.id.cmd_edt_data);
		txtScript = (TextView) mContentView.findViewById(R.id.cmd_txt_scripts);
		txtRange = (TextView) mContentView.findViewById(R.id.cmd_txt_range);
		cbxFormat[0] = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_str);
		cbxFormat[1] = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_hex);
		cbxFormat[2] = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_dec);
		cbxFormat[3] = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_oct);
		cbxFormat[4] = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_bin);

		// Set initial status of GUI.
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
						// If the Loop function is required.
						if(cbxLoop.isChecked()) {
							mWaitingStop = true;
							btnComplete.setText("Stop");
							cbxLoop.setEnabled(false);
							edtData.setEnabled(false);
						}
						// The judgment thread killer.
						if(txruTimerRunning != null){
							try{
								txruTimerRunning.interrupt();
								txruTimerRunning.join();										
							}catch(InterruptedException e){
								e.printStackTrace();
							}					
						}					
						// creat new timer thread.
						txruTimerRunning = new Thread(new Runnable() {									
							@Override
							public void run() {
								try{
									// One transmission unless looping. With looping, mLoop has
									// been checked to parse as an int.
									int number = 1;
									if (cbxLoop.isChecked()) {
										number = Integer.parseInt(mLoop);
									}
									// Without looping, mWaitingStop is false, so the body runs
									// exactly once.
									do {								// Asynchronous Loop transmitting.
										// Pin 8 is driven high then low as a pulse before each
										// send, then returned to input.
										mNfc.setPinGPIOOutputDirection(8);
										mNfc.setPinGPIOLogicHigh(8);
										mNfc.setPinGPIOLogicLow(8);
										mNfc.setPinGPIOInputDirection(8);
										mReceive = mNfc.nfcCommunicate(SICCommands.TXRU,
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
									// -1 restores the controls without adding another detail line.
									runUI(-1);
								} catch (InterruptedException
										| NullPointerException e) {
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
										}
									}
								});
							}			
						});
						txruTimerRunning.start();
					}
				}
			}
		});
	}

	// Check the parameter input by user.
	private boolean checkParameter() {
		boolean check = false;						// Flag
		mLoop = edtLoop.getText().toString();		// Get Loop number
		// Get data
		mData = Tools.parseByteArrayToHexString(getParseText(cbxFormat, 
				edtData, 0));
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
