/*
 * Reads a register page of the chip at a hex address. As the user types, a TextWatcher parses the
 * address and fills a detail view with SIC431x.getRegisterPageString and registerDetail for that
 * byte. The complete button validates and pads the address, sends READ_REGISTER_PAGE on a new
 * thread and posts showDetail with a running counter through UIHandler.
 */
package com.welsaza.app.siccommands.tabs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welsaza.app.siccommands.AwesomeFragment;
import com.welsaza.demo.R;
import com.welsaza.library.nfc.tech.chip.SIC431x;
import com.welsaza.library.nfc.tech.chip.SICCommands;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.Tools;

public class ReadRegisterFragment extends AwesomeFragment {
	private static View mContentView;
	private static EditText edtAddr;
	private static Button btnComplete;
	private static TextView txtDetail;
	private static TextView txtScript;
	private static int mNumber = 0;
		
	public static ReadRegisterFragment newInstance() {
		ReadRegisterFragment fragment = new ReadRegisterFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        
        return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.app_cmds_tab_read_register, container, false);

		setViewID();
		setActionListener();
		
		return mContentView;
	}

	private void setViewID() {
		btnComplete = (Button) mContentView.findViewById(R.id.cmd_btn_complete);
		edtAddr = (EditText) mContentView.findViewById(R.id.cmd_edt_addr);
		txtScript = (TextView) mContentView.findViewById(R.id.cmd_txt_scripts);
		txtDetail = (TextView) mContentView.findViewById(R.id.cmd_txt_detail);
		txtScript.setMovementMethod(ScrollingMovementMethod.getInstance());
	}
	
	private void setActionListener() {
		onKeyCallOnClick(edtAddr, btnComplete);

		edtAddr.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable editable) {
				// -1 marks an unusable address and stays when the field is empty or the text does
				// not parse.
				byte bCode = -1;
				
				mData = editable.toString();
				try {
					Preconditions.checkNotZeroSize(mData.length());
					// Byte.parseByte with radix 16 accepts only -80 to 7F. So "7F" gives 127,
					// while "80" to "FF" throw and leave bCode at -1 for the detail text.
					bCode = Byte.parseByte(mData, 16);
				} catch( Exception e ) {}
				
				// Runs on every edit, including the first digit: typing "5" shows the detail for
				// 0x05.
				txtDetail.setText(SIC431x.getRegisterPageString(bCode) + "\n" + 
                	registerDetail(bCode));
			}
		});

		btnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( checkParameter() ) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// mData here is the address from checkParameter, padded to at least
							// two hex digits; the reply goes to mReceive.
							mReceive = mNfc.nfcCommunicate(SICCommands.READ_REGISTER_PAGE, Tools.parseHexStringToByteArray(mData));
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
			// A one-digit address such as "5" becomes "05" through string concatenation with the
			// int 0.
			if( mData.length() == 1 ) mData = (0x00 + mData);					
		} catch( NullPointerException e ) {
			Tools.showToast(getActivity(), "Please check data input.");
			return false;			
		}
		return true;
	}
}
