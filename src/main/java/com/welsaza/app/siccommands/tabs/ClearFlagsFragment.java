/*
 * Edits a one-byte flag mask in two linked ways and sends it as a CLEAR_FLAGS command: as hex
 * text, and as five checkboxes for bits 0, 2, 3, 4 and 5. A checkbox change rewrites the text with
 * just that bit set or cleared. A text change of two or more characters sets every box from the
 * parsed value. The complete button checks that the text is not empty, runs the command on a new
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.welsaza.app.siccommands.AwesomeFragment;
import com.welsaza.demo.R;
import com.welsaza.library.nfc.tech.chip.SICCommands;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.Tools;

public class ClearFlagsFragment extends AwesomeFragment {
	/**
	 * Views are static, so every onCreateView overwrites them for all instances of this tab.
	 */
	private static View mContentView;
	private static EditText edtCode;
	private static CheckBox cbx01, cbx04, cbx08, cbx10, cbx20;
	private static Button btnComplete;
	private static TextView txtScript;
	private static CompoundButton.OnCheckedChangeListener mListener;
	/**
	 * Passed to showDetail and then incremented, so the first result shown gets 0; being static,
	 * the count carries across new instances.
	 */
	private static int mNumber = 0;
	
	public static ClearFlagsFragment newInstance() {
		ClearFlagsFragment fragment = new ClearFlagsFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.app_cmds_tab_clear_flags, container, false);
		setViewID();
		setActionListener();
		
		return mContentView;
	}

	private void setViewID() {
		btnComplete = (Button) mContentView.findViewById(R.id.cmd_btn_complete);
		edtCode = (EditText) mContentView.findViewById(R.id.cmd_edt_code);
		cbx01 = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_00);
		cbx04 = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_02);
		cbx08 = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_03);
		cbx10 = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_04);
		cbx20 = (CheckBox) mContentView.findViewById(R.id.cmd_cbx_05);
		txtScript = (TextView) mContentView.findViewById(R.id.cmd_txt_scripts);
		txtScript.setMovementMethod(ScrollingMovementMethod.getInstance());	
	}
	
	private void setActionListener() {
		onKeyCallOnClick(edtCode, btnComplete);
		
		/**
		 * Checked Box Action Listener
		 * Listener will handle all check box
		 */
		mListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				byte bCode = 0x00;

				// The current text is read first so that only the one bit changes. If it is empty
				// or not hex, bCode stays 0x00 and the other bits start cleared. Example: text
				// "2C" with box 00 checked gives 0x2C | 0x01 = 0x2D. Bits 1, 6 and 7 have no box
				// and pass through unchanged.
				mData = edtCode.getText().toString();
				try {
					Preconditions.checkNotZeroSize(mData.length());
					// The cast keeps only the low byte, so "1FF" (511) becomes 0xFF.
					bCode = (byte) Integer.parseInt((mData), 16);
				} catch( Exception e ) {}
				
				/**
				 * CheckBox 00 / bit 0
				 */
				if( buttonView.getId() == R.id.cmd_cbx_00 ) {
					if( isChecked )
						bCode = (byte) (bCode | 0x01);
					else 
						bCode = (byte) (bCode & 0xFE);
				}

				/**
				 * CheckBox 02 / bit 2
				 */
				if( buttonView.getId() == R.id.cmd_cbx_02 ) {
					// Unchecking ANDs with the inverted bit, e.g. 0x2D & 0xFB = 0x29, which clears
					// bit 2 and keeps the rest.
					if( isChecked )
						bCode = (byte) (bCode | 0x04);
					else
						bCode = (byte) (bCode & 0xFB);
				}

				/**
				 * CheckBox 03 / bit 3
				 */
				if( buttonView.getId() == R.id.cmd_cbx_03 ) {
					if( isChecked )
						bCode = (byte) (bCode | 0x08);
					else
						bCode = (byte) (bCode & 0xF7);
				}

				/**
				 * CheckBox 04 / bit 4
				 */
				if( buttonView.getId() == R.id.cmd_cbx_04 ) {
					if( isChecked )
						bCode = (byte) (bCode | 0x10);
					else
						bCode = (byte) (bCode & 0xEF);
				}

				/**
				 * CheckBox 05 / bit 5
				 */
				if( buttonView.getId() == R.id.cmd_cbx_05 ) {
					if( isChecked )
						bCode = (byte) (bCode | 0x20);
					else
						bCode = (byte) (bCode & 0xDF);
				}
								
				// Setting the text fires the TextWatcher below, which sets every box from this
				// same value, so boxes and text agree afterwards.
				edtCode.setText(Tools.parseByteToHexString(bCode));
			}
		};
		
		cbx01.setOnCheckedChangeListener(mListener);
		cbx04.setOnCheckedChangeListener(mListener);
		cbx08.setOnCheckedChangeListener(mListener);
		cbx10.setOnCheckedChangeListener(mListener);
		cbx20.setOnCheckedChangeListener(mListener);
		
		/**
		 * Edit Text Code
		 */
		edtCode.addTextChangedListener(new TextWatcher() {			
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}			
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable editable) {
				byte bCode = 0x00;

				mData = editable.toString();
				// A single digit leaves the boxes alone, so typing "2" on the way to "2C" does not
				// clear them first. Text that fails to parse leaves bCode at 0x00 and unchecks all
				// five boxes.
				if( mData.length() >= 2 ) {
					/**
					 * Parse the hex string and check the box of each set flag bit
					 */
					try {
						Preconditions.checkNotZeroSize(mData.length());
						bCode = (byte) Integer.parseInt((mData), 16);
					} catch( Exception e ) {}
					
					// Each box ends up checked exactly when its bit is set; e.g. 0x29 checks boxes
					// 00, 03 and 05.
					cbx01.setChecked((byte) (bCode & 0x01) == 0x01);
					cbx04.setChecked((byte) (bCode & 0x04) == 0x04);
					cbx08.setChecked((byte) (bCode & 0x08) == 0x08);
					cbx10.setChecked((byte) (bCode & 0x10) == 0x10);
					cbx20.setChecked((byte) (bCode & 0x20) == 0x20);		
				}
			}
        });

		/**
		 * Complete Button on Click Action
		 */
		btnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( checkParameter() ) {
					// The command runs on a worker thread, and its display is posted through
					// UIHandler instead of touching views from that thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// mData holds the text checkParameter just read; it is converted to
							// bytes as the command data, and the reply goes to mReceive.
							mReceive = mNfc.nfcCommunicate(SICCommands.CLEAR_FLAGS, Tools.parseHexStringToByteArray(mData));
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
	 * @return true if the data input is not empty, otherwise displays a message
	 */
	private boolean checkParameter() {
		mData = edtCode.getText().toString();
		try {
			// Only a NullPointerException from the size check leads to the toast and false; any
			// other exception is not caught here.
			Preconditions.checkNotZeroSize(mData.length());
		} catch( NullPointerException e ) {
			Tools.showToast(getActivity(), "Please check data input.");
			return false;			
		}
		return true;
	}	
}
