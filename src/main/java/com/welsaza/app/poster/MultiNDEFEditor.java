/*
 * Lets the user type up to eight links, each paired with a checkbox, and writes the ticked ones to
 * the board over the tag's UART link. Typing into a field ticks its box while the field holds
 * text. A send click calls checkAppID and goes on only when mAppID is 68. A worker thread then
 * shortens each ticked link with cutLink and sends it with sendLinkIntoCapSense. Each result is
 * shown as a toast and, on failure, in txtFailed. A detected tag only triggers interruptSTM8L.
 */
package com.welsaza.app.poster;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welsaza.app.SIC4310Service;
import com.welsaza.demo.R;
import com.welsaza.library.nfc.tech.chip.mcu.STM32Commands;
import com.welsaza.library.utils.Tools;

import java.util.Locale;

public class MultiNDEFEditor extends SIC4310Service {
	//UI
	EditText[] edtLink = new EditText[8];
	/**
	 * Indexed in step with edtLink. Box i is ticked automatically while field i holds text, and it
	 * decides whether field i is sent.
	 */
	CheckBox[] cbxLink = new CheckBox[8];
	TextView txtFailed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_pole_activity);
		// Must run after setContentView so the views exist, and before setActionListener, which
		// attaches a watcher to every element of edtLink.
		findViewById();
		setActionListener();
	}

	@Override
	protected void onTagDetectedAction() {
		interruptSTM8L();
	}

	@Override
	protected void checkInfoBoard() { }

	private void findViewById()	{
		edtLink[0] = (EditText) findViewById(R.id.edt_link_1);
		edtLink[1] = (EditText) findViewById(R.id.edt_link_2);
		edtLink[2] = (EditText) findViewById(R.id.edt_link_3);
		edtLink[3] = (EditText) findViewById(R.id.edt_link_4);
		edtLink[4] = (EditText) findViewById(R.id.edt_link_5);
		edtLink[5] = (EditText) findViewById(R.id.edt_link_6);
		edtLink[6] = (EditText) findViewById(R.id.edt_link_7);
		edtLink[7] = (EditText) findViewById(R.id.edt_link_8);

		cbxLink[0] = (CheckBox) findViewById(R.id.cbx_link_1);
		cbxLink[1] = (CheckBox) findViewById(R.id.cbx_link_2);
		cbxLink[2] = (CheckBox) findViewById(R.id.cbx_link_3);
		cbxLink[3] = (CheckBox) findViewById(R.id.cbx_link_4);
		cbxLink[4] = (CheckBox) findViewById(R.id.cbx_link_5);
		cbxLink[5] = (CheckBox) findViewById(R.id.cbx_link_6);
		cbxLink[6] = (CheckBox) findViewById(R.id.cbx_link_7);
		cbxLink[7] = (CheckBox) findViewById(R.id.cbx_link_8);

		txtFailed = (TextView) findViewById(R.id.txt_failed);
	}

	public void setActionListener() {
		for (int i = 0; i < 8; i++) {
			final int index = i;
			edtLink[index].addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Any edit re-derives the tick from emptiness alone, so a box the user
					// unticked by hand is ticked again by the next keystroke in a non-empty field.
					boolean check = false;

					if(s.length() != 0)
						check = true;

					cbxLink[index].setChecked(check);
				}

				@Override
				public void afterTextChanged(Editable s) { }
			});
		}
	}

	public void onClickSendLinkMethod(View v) {
		try {
			setTextFailed("");
			// Blocks the calling thread for 256 ms before checkAppID runs and mAppID is read. If
			// the sleep is interrupted, the whole send is skipped without a message.
			Thread.sleep(256);
			checkAppID();

			// 68: board is in setting mode
			if(mAppID == 68) {
				Tools.showToast(getActivity(), "Enter to setting mode");
				mNfc.setResponseTime(9);

				// Links go out one at a time in index order, and each send waits for its reply.
				// resetSTM8L is called twice, only after all eight slots have been processed.
				new Thread(new Runnable() {
					public void run() {
						for (int i = 0; i < 8; i++) {
							String link = edtLink[i].getText().toString();
							link = cutLink(link);

							if (link.length() != 0 && cbxLink[i].isChecked())
								sendLinkIntoCapSense(link, i);
						}

						resetSTM8L();
						resetSTM8L();
					}
				}).start();
			} else {
				Tools.showToast(getActivity(), "Illegal state, Please click again.");
			}
		} catch (InterruptedException e) { }
	}

	protected String cutLink(String link) {
		String minified = link.toLowerCase(Locale.US).replace('/', '\\').trim();

		if (minified.contains("http:\\\\"))
			minified = minified.replace("http:\\\\", "");

		if (minified.contains("https:\\\\"))
			minified = minified.replace("https:\\\\", "");

		if (minified.contains("www."))
			minified = minified.replace("www.", "");
		return minified;
	}

	private void sendLinkIntoCapSense(String link, int index) {
		// The frame is length + 4 bytes: 68, the link length, the slot index, the ASCII bytes,
		// then a checksum. For example, "ab.c" in slot 2 gives [68, 4, 2, 'a', 'b', '.', 'c',
		// sum].
		byte[] data = new byte[link.length() + 4];

		data[0] = 68;
		data[1] = (byte) link.length();
		data[2] = (byte) index;

		System.arraycopy(Tools.parseASCIIStringToByteArray(link), 0, data, 3, link.length());
		// The checksum is Tools.checkSum called with 1 and data.length - 1 as its bounds.
		data[data.length - 1] = Tools.checkSum(data, 1, data.length - 1);

		// Called for its effect on the reader before the command is sent; the bytes it returns are
		// not used.
		mNfc.receiveDataFromUART();

		byte[] buffer = mNfc.uartCommunicateWithReceiver(STM32Commands.SET_ATTRIBUTE, data);

		// A missing reply, or one shorter than two bytes, counts as a transmission error.
		// Otherwise a second byte of 41 means the link was accepted, and any other value is
		// reported as a failure.
		if (buffer != null && buffer.length >= 2) {
			if ( buffer[1] == 41) {
				Tools.showToast(getActivity(), "Link " + (index + 1) + " completed");
			}else{
				Tools.showToast(getActivity(), "Link " + (index + 1) + " failed");
				setTextFailed("Link " + (index + 1) + " failed");
			}
		}else
			Tools.showToast(getActivity(), "Transmission error");

		try {
			// A 32 ms pause after each link, whatever the outcome, before the next slot is sent.
			Thread.sleep(32);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the change to the UI thread because sendLinkIntoCapSense calls this from the worker
	 * thread. The click handler also calls it with "" to clear the last failure.
	 */
	private void setTextFailed(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				txtFailed.setText(text);
			}
		});
	}
}
