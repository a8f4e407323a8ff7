/*
 * Reads the EEPROM at a hex address typed by the user. The complete button validates the address
 * field and pads a one-digit entry. It then sends READ_EEPROM with that address on a new thread
 * and posts showDetail with a running counter through UIHandler. Views live in static fields that
 * each onCreateView overwrites.
 */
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

public class ReadEEPROMFragment extends AwesomeFragment {
	private static View mContentView;
	private static EditText edtAddr;
	private static Button btnComplete;
	private static TextView txtScript;
	/**
	 * Counter handed to showDetail and incremented after each result; it is static, so it is
	 * shared by all instances.
	 */
	private static int mNumber = 0;
	
	public static ReadEEPROMFragment newInstance() {
		ReadEEPROMFragment fragment = new ReadEEPROMFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        
        return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.app_cmds_tab_read_eeprom, container, false);		
		setViewID();
		setActionListener();

		return mContentView;
	}

	private void setViewID() {
		btnComplete = (Button) mContentView.findViewById(R.id.cmd_btn_complete);
		edtAddr = (EditText) mContentView.findViewById(R.id.cmd_edt_addr);
		txtScript = (TextView) mContentView.findViewById(R.id.cmd_txt_scripts);
		txtScript.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	private void setActionListener() {
		btnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A false result has already shown a toast, so nothing is sent.
				if( checkParameter() ) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// mData was set by checkParameter just before the thread started, so
							// this sends the padded address, e.g. "0A".
							mReceive = mNfc.nfcCommunicate(Commands.READ_EEPROM, Tools.parseHexStringToByteArray(mData));
							runUI();					
						}
						
						private void runUI() {
							UIHandler.post(new Runnable() {
								@Override
								public void run() {
						    		showDetail(txtScript, mNumber ++);
								}
							});
						}				
					}).start();								
				}
			}
		});		
	}
	
	/**
	 * 
	 * @return true if the address input is not empty (padded to two hex digits), otherwise displays a message
	 */
	private boolean checkParameter() {
		mData = edtAddr.getText().toString();
		try {
			Preconditions.checkNotZeroSize(mData.length());
			// 0x00 is the int 0, so + concatenates and "A" becomes "0A", a full hex byte. Input of
			// two or more characters is passed on unchanged.
			if( mData.length() == 1 ) mData = (0x00 + mData);					
		} catch( NullPointerException e ) {
			Tools.showToast(getActivity(), "Please check data input.");
			return false;			
		}
		return true;
	}

}
