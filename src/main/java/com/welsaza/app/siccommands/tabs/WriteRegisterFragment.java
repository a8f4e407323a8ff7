/*
 * Lets the user write one chip register over NFC from an address field and a data field, both
 * typed as hex. Each edit of the address shows that register's page string and detail in
 * txtDetail. On a tap of the complete button, checkParameter joins both fields into the shared
 * mData hex string. A background thread then sends it with WRITE_REGISTER_PAGE, stores the reply
 * in mReceive and posts showDetail to the UI handler. The views sit in static fields, so setViewID
 * must bind them before setActionListener attaches listeners that read them.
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

public class WriteRegisterFragment extends AwesomeFragment{
	/**
	 * Static, so each new onCreateView replaces the views that every instance sees.
	 */
	private static View mContentView;
	
	private static EditText edtAddr, edtData;
	private static TextView txtScript, txtDetail;

	private static Button btnComplete;

	/**
	 * Sequence number given to showDetail; it is incremented on the UI thread after each send.
	 */
	private static int mNumber = 0;

	public static WriteRegisterFragment newInstance(){
		WriteRegisterFragment cmdWriteRegisterFragment = new WriteRegisterFragment();
		Bundle args = new Bundle();
		cmdWriteRegisterFragment.setArguments(args);
		return cmdWriteRegisterFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.app_cmds_tab_write_register, container, false);
		setViewID();
		setActionListener();
		return mContentView;
	}

	private void setViewID() {
		btnComplete = (Button) mContentView.findViewById(R.id.cmd_btn_complete);

		edtAddr = (EditText) mContentView.findViewById(R.id.cmd_edt_addr);
		edtData = (EditText) mContentView.findViewById(R.id.cmd_edt_data);

		txtScript = (TextView) mContentView.findViewById(R.id.cmd_txt_scripts);
		txtDetail = (TextView) mContentView.findViewById(R.id.cmd_txt_detail);
		txtScript.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	private void setActionListener(){
		onKeyCallOnClick(edtAddr, btnComplete);
		onKeyCallOnClick(edtData, btnComplete);

		edtAddr.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Sets mData to the address text alone; checkParameter overwrites it with address
				// plus data before any send.
				mData = s.toString();
				// Stays 0xFF when the field is empty or the text does not parse; radix-16
				// Byte.parseByte takes "1A" as 26 but rejects "80" to "FF", which exceed 127.
				byte bAddr = (byte) 0xFF;
				try {
					Preconditions.checkNotZeroSize(mData.length());
					bAddr = Byte.parseByte(mData, 16);
				} catch (Exception e) {}
				txtDetail.setText(
						SIC431x.getRegisterPageString(bAddr)
						+ "\n" 
						+ registerDetail(bAddr)
						);
			}
		});

		btnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// checkParameter must fill mData here, on the UI thread, before the worker thread
				// reads it.
				if(checkParameter()){
					new Thread(new Runnable() {
						@Override
						public void run() {
							mReceive = mNfc.nfcCommunicate(SICCommands.WRITE_REGISTER_PAGE, Tools.parseHexStringToByteArray(mData));
							runUI();
						}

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

	/**
	 * Pads each one-character field with a leading zero and joins them, so address "5" and data
	 * "A" give mData "050A"; longer text is kept as typed. It returns false with a toast only when
	 * a NullPointerException is caught, and mData then keeps its earlier value.
	 */
	private boolean checkParameter() {
		String addr = edtAddr.getText().toString();
		String data = edtData.getText().toString();

		try {
			Preconditions.checkNotZeroSize(addr.length());
			if(addr.length() == 1)
				addr = '0' + addr;

			Preconditions.checkNotZeroSize(data.length());
			if(data.length() == 1)
				data = '0' + data;

			mData = addr + data;
		} catch (NullPointerException e) {
			Tools.showToast(getActivity(), "Please check data input.");
			return false;
		}
		return true;
	}
}
