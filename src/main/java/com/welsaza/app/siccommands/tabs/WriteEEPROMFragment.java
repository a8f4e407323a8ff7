package com.welsaza.app.siccommands.tabs;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welsaza.app.siccommands.AwesomeFragment;
import com.welsaza.demo.R;
import com.welsaza.library.nfc.tech.Commands;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.Tools;

/**
 * This class, <code>WriteEEPROMFragment</code>, it is demo AwesomeFragment.
 * 
 */
public class WriteEEPROMFragment extends AwesomeFragment {

	/**
	 * Views and the counter are static, so every instance of this fragment shares them.
	 */
	private static Button btnComplete;		// GUI of Complete button

	// GUI of Data and parse parameter
	private static EditText edtAddr, edtData;
	private static TextView txtScript;		// TextView field
	/**
	 * Keeps counting across clicks and numbers each detail shown.
	 */
	private static int mNumber = 0;			// Number = count

	// A View object. Mainly to initialize and get button, check box and text field controls.
	private static View mContentView;  // The view object.

	/**
	 * Use this factory method to create a new instance of this fragment using the provided parameters.
	 * 
	 * @return A new instance of fragment WriteEEPROMFragment.
	 */
	public static WriteEEPROMFragment newInstance() {
		WriteEEPROMFragment fragment = new WriteEEPROMFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	public WriteEEPROMFragment() {
		// Required empty public constructor.
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create View, "inflater" and inflate it into your layout.
		mContentView = inflater.inflate(R.layout.app_cmds_tab_write_eeprom, container, false);

		setViewID();
		setActionListener();

		return mContentView;
	}

	/**
	 * Link view component. "Must" to register the relationship between program and GUI.
	 */
	private void setViewID() {
		btnComplete = (Button) mContentView.findViewById(R.id.cmd_btn_complete);
		edtAddr = (EditText) mContentView.findViewById(R.id.cmd_edt_addr);
		edtData = (EditText) mContentView.findViewById(R.id.cmd_edt_data);
		txtScript = (TextView) mContentView.findViewById(R.id.cmd_txt_scripts);
		// Make txtScripts scrollable.
		txtScript.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	/**
	 * Set GUI listener so that you can respond to user operations.
	 */
	private void setActionListener() {
		// Action for an integrated command.
		btnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each valid click starts its own thread. Nothing here waits for an earlier one.
				if (checkParameter()) {				// Check the parameter input by user.
					// creat new timer thread.
					new Thread(new Runnable() {									
						@Override
						public void run() {
							// mData is the address followed by the data, as one hex string.
							mReceive = mNfc.nfcCommunicate(Commands.WRITE_EEPROM, 
									Tools.parseHexStringToByteArray(mData));
							runUI();				
						}
						// Asynchronous updated UI.
						private void runUI() {
							UIHandler.post(new Runnable() {
								@Override
								public void run() {
									showDetail(txtScript, mNumber++);
								}
							});
						}
					}).start();
				}
			}
		});
	}

	// Check the parameter input by user.
	private boolean checkParameter() {
		boolean check = false;						// Flag
		mData = edtAddr.getText().toString();
		try {
			Preconditions.checkNotZeroSize(mData.length());
			// A one-digit address is padded to two characters, so "5" becomes "05".
			if (mData.length() == 1) mData = '0' + mData;	// Packaging data
			mData += edtData.getText().toString();			// Packaging datas
			// Address and data together need at least 10 characters. For example, "05" followed by
			// "11223344" is exactly 10.
			if (mData.length() < 10) {
				Tools.showToast(getActivity(), "Please check data input.");
			} else {
				check = true;
			}
		} catch (NullPointerException e) {
			// An empty address is reported here through the NullPointerException from the size
			// check.
			Tools.showToast(getActivity(), "Please check data input.");
		}
		return check;
	}

}
