/*
 * Shared base for the command tabs: static helpers that write to a log TextView, tie Enter keys to
 * buttons, switch an input field between number formats, and describe chip registers. The NFC
 * handle and flag come from the hosting SIC4310Commands activity in onActivityCreated. They are
 * stored in static fields, so every tab works on the same objects. getParseText records the bytes
 * it parses as hex in mData, and showDetail later logs that string together with mReceive. All
 * text reaches the log through setScript, which posts to the main looper, so helpers may run on
 * worker threads.
 */
package com.welsaza.app.siccommands;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welsaza.demo.R;
import com.welsaza.library.nfc.tech.chip.SIC431x;
import com.welsaza.library.utils.Tools;

public class AwesomeFragment extends Fragment {
	/**
	 * Static, so each onActivityCreated overwrites the values seen by every tab and every static
	 * helper.
	 */
	protected static SIC431x mNfc;
	protected static boolean mFlags;
	protected static byte[] mReceive;

	/**
	 * Bound to the main looper so setScript and the tabs' workers can post to it, also once the
	 * fragment has left its activity.
	 */
	protected static Handler UIHandler = new Handler(Looper.getMainLooper());
	/**
	 * Hex of the bytes most recently parsed by getParseText, which includes each format switch.
	 * showDetail prints it as the transmission line.
	 */
	protected static String mData = "";

	@Override
	public void onActivityCreated(Bundle mArguments) {
		super.onActivityCreated(mArguments);
		mNfc = ((SIC4310Commands) getActivity()).getNFC();
		mFlags = ((SIC4310Commands) getActivity()).getFlag();
	}

	/**
	 * number is zero-based and printed plus one. Each line is posted separately, and the handler
	 * runs the posts in order, so the entry reads header, flags, then the clear notice.
	 */
	protected static void showDetail(final TextView script, final int number) {
		setScript(script, "Number : " + (number + 1) + "\t\t: " + Tools.getDateAndTimeString() +
				"\nTransmission (Hex) : " + mData +
				"\nReceiver (Hex) : " + Tools.parseByteArrayToHexString(mReceive) + "\n");

		if (mNfc.isTagAlive()) {
			setScript(script, "4310 Flags : " + SIC431x.getShortFlag(mNfc.getResponseFlags()) + "\n\n");

			// Clears the flags when bit 0 or bit 2 is set. For example, 0x05 or 0x04 triggers a
			// clear, while 0x02 does not.
			if ((mNfc.getResponseFlags() & 0x01) == 1 || (mNfc.getResponseFlags() & 0x04) == 4) {
				mNfc.clearFlagsRegister();
				setScript(script, "Clear flags automatically.\n\n");
			}
		} else
			setScript(script, "Tag was lost.\n\n");
	}

	protected static void setScript(final TextView script, final String text) {
		UIHandler.post(new Runnable() {
			@Override
			public void run() {
				script.append(text);

				try {
					// The top of line getLineCount() is the bottom of the text. For example, a
					// text bottom of 1000 in a view 300 high gives 500, so the view scrolls to 700
					// and the last line sits at the view's bottom. A bottom of 450 gives -50 and
					// scrolls to 0. Text up to 200 px taller than the view therefore stays at the
					// top. getLayout() is null before layout, so the NullPointerException is
					// caught and the text is appended without scrolling.
					int scrollAmmount = script.getLayout().getLineTop(script.getLineCount()) - script.getHeight() - 200;

					if (scrollAmmount > 0)
						script.scrollTo(0, scrollAmmount + 200);
					else
						script.scrollTo(0, 0);
				} catch (NullPointerException ignored) { }
			}
		});
	}

	/**
	 * Turns the key-down of Enter or D-pad centre in the field into a click on the button.
	 */
	protected static void onKeyCallOnClick(EditText editText, final Button button) {
		editText.setOnKeyListener(new View.OnKeyListener() {
			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
								button.callOnClick();
							// Consumes the key even below API 15, where callOnClick does not exist
							// and nothing happens. Key-up events and other keys return false and
							// pass through.
							return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * The array order must be string, hex, dec, oct, bin, because indices 0 to 4 are ticked for
	 * those ids. A click has already toggled the box when onClick runs.
	 */
	protected static void comboBoxFormat(final CheckBox[] checkBox, final EditText editText, final TextView textView) {
		for (CheckBox cbx : checkBox) {
			cbx.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View compoundButton) {
					// text class with filter variation and no suggestions
					int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
					String text = editText.getText().toString();

					// Parses the text in the format of the other box that is still ticked. Tapping
					// the box that is already active leaves no other ticked box, so the result is
					// null.
					byte[] charSet = getParseText(checkBox, editText, compoundButton.getId());

					// On success only the clicked format stays ticked. The field then gets that
					// format's allowed characters and range hint, and the same bytes are written
					// out in the new base. For example, text parsed in hex and switched to the
					// string box is shown as ASCII characters.
					if (charSet != null) {
						for (CheckBox cbx : checkBox)
							cbx.setChecked(false);

						if (compoundButton.getId() == R.id.cmd_cbx_str) {
							checkBox[0].setChecked(true);
							editText.setInputType(inputType);
							text = Tools.parseByteArrayToASCIIString(charSet);
							textView.setText("(ASCII Code)");
						}

						if (compoundButton.getId() == R.id.cmd_cbx_hex) {
							checkBox[1].setChecked(true);
							editText.setKeyListener(DigitsKeyListener.getInstance("0123456789ABCDEFabcdef"));
							editText.setRawInputType(inputType);
							text = Tools.parseByteArrayToString(charSet, 16);
							textView.setText("(00 - FF)");
						}

						if (compoundButton.getId() == R.id.cmd_cbx_dec) {
							checkBox[2].setChecked(true);
							editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
							text = Tools.parseByteArrayToString(charSet, 10);
							textView.setText("(000 - 255)");
						}

						if (compoundButton.getId() == R.id.cmd_cbx_oct) {
							checkBox[3].setChecked(true);
							editText.setKeyListener(DigitsKeyListener.getInstance("01234567"));
							text = Tools.parseByteArrayToString(charSet, 8);
							textView.setText("(000 - 377)");
						}

						if (compoundButton.getId() == R.id.cmd_cbx_bin) {
							checkBox[4].setChecked(true);
							editText.setKeyListener(DigitsKeyListener.getInstance("01"));
							text = Tools.parseByteArrayToString(charSet, 2);
							textView.setText("(00000000 - 11111111)");
						}

						// If the clicked id matches none of the five ids, the original text is
						// written back unchanged.
						editText.setText(text);

					} else {
						// Re-ticks the box that the click just unticked, so exactly one format
						// stays selected.
						if (!((CheckBox) compoundButton).isChecked())
							((CheckBox) compoundButton).setChecked(true);
					}
				}
			});
		}
	}

	/**
	 * Skips the box with the given id. When several other boxes are ticked, the last one in array
	 * order decides the parse.
	 */
	protected static byte[] getParseText(final CheckBox[] checkBox, final EditText editText, final int id) {
		String text = editText.getText().toString();
		byte[] charSet = null;

		for (CheckBox cbx : checkBox) {
			if (cbx.isChecked() && cbx.getId() != id) {
				if (cbx.getId() == R.id.cmd_cbx_str)
					charSet = Tools.parseASCIIStringToByteArray(text);

				if (cbx.getId() == R.id.cmd_cbx_hex)
					charSet = Tools.parseStringToByteArray(text, 16);

				if (cbx.getId() == R.id.cmd_cbx_dec)
					charSet = Tools.parseStringToByteArray(text, 10);

				if (cbx.getId() == R.id.cmd_cbx_oct)
					charSet = Tools.parseStringToByteArray(text, 8);

				if (cbx.getId() == R.id.cmd_cbx_bin)
					charSet = Tools.parseStringToByteArray(text, 2);
			}
		}

		// Runs on every call, including a null result, so mData always reflects the latest parse
		// attempt.
		mData = Tools.parseByteArrayToHexString(charSet);
		return charSet;
	}

	/**
	 * Returns a fixed description for register addresses 0x00 to 0x0E and "Address Incorrect." for
	 * anything else.
	 */
	protected static String registerDetail(int addr) {
		String details;

		switch (addr) {
			case 0x00:
				details = "Bit 7 - 6 : RFU \n\nBit 5 : CTS - R/O - Status.\n\t\t0 : CTS function is disable or not ready.\n\t\t1 : External UART device is ready to receive data.\n\nBit 4 : RTS - R/O - Status.\n\t\t0 : RTS function is disable or not ready.\n\t\t1 : UL FIFO is ready to receive data.\n\nBit 3 : DL_FF_EMT - R/O - Status.\n\t\t0 : - \n\t\t1 : Downlink FIFO Empty Indicator flag. \n\nBit 2 : DL_FF_OVF - R/O - Status.\n\t\t0 : - \n\t\t1 : Downlink FIFO Overflow Indicator flag. (Can be clear by command Clear_Flag)\n\nBit 1 : UL_FF_EMT - R/O - Status.\n\t\t0 : - \n\t\t1 : Uplink FIFO Empty Indicator flag. \n\nBit 0 : UL_FF_OVF - R/O - Status.\n\t\t0 : - \n\t\t1 : Uplink FIFO Overflow Indicator flag. (Can be clear by command Clear_Flag)\n\n";
				break;

			case 0x01:
				details = "Bit 7 - 5 : RFU \n\nBit 4 : SCAP_RDY - R/O - Status.\n\t\t0 : - \n\t\t1 : Voltage on pin SCAP is higher than 4.5V.\n\nBit 3 : UART_RDY - R/O - Status.\n\t\t0 : - \n\t\t1 : On-chip oscillator is stable and ready to operate UART communication.\n\nBit 2 : XVDD_RDY - R/O - Status.\n\t\t0 : - \n\t\t1 : Voltage on pin XVDD is higher than XVDD drop level (set from LDO_D_LV).\n\nBit 1 : RSPW_RDY - R/O - Status.\n\t\t0 : - \n\t\t1 :\tReserve power from RF is higher than defined supplying level. (set from RFLM_LV).\n\nBit 0 : LDO_ON - R/O - Status.\n\t\t0 : - \n\t\t1 :\tOn-chip LDO regulator is successfully turned on.\n\n";
				break;

			case 0x02:
				details = "Bit 7 - 0 : RFU \n\n";
				break;

			case 0x03:
				// By this formula, the factory value 4 gives 2^4 = 16 ms, and the maximum of 12
				// gives 4096 ms.
				details = "Bit 7 - 4 : RFU \n\nBit 3 - 0 : TRxRU_Time - R/W - Config\n\t\tTransceive Response Time = ( 2^TRxRU_Time ) x ( 1 ms ). \n\t\tMaximum value of TRxRU_Time is 12. Hence, Maximum response time is 4 s.\n\nFactory Preprogram Register Value\n\t\t0x04 \n\n";
				break;

			case 0x04:
				details = "Bit 7 - 5 : RFU \n\nBit 4 : Stop_Len - R/W - Config\n\t\t0 : 1 stop bit of UART.\n\t\t1 : 2 stop bits of UART.\n\nBit 3 - 0 : Parity - R/W - Config\n\t\t0XX : None parity of UART.\n\t\t100 : Space (0) parity of UART.\n\t\t101 : Mark (1) parity of UART.\n\t\t110 : Even parity of UART.\n\t\t111 : Odd parity of UART.\n\nFactory Preprogram Register Value\n\t\t0x08 \n\n";
				break;

			case 0x05:
				details = "Bit 7 - 6 : RFU \n\nBit 5 - 0 : UART_DIV_m - R/W - Config\n\t\tUART clock to set speed of UART communication. It must be used together with UART_Divisor_n (Reg 0x06).\n\t\t0 : the divisor is 64.\n\nFactory Preprogram Register Value\n\t\t0x01 \n\n";
				break;

			case 0x06:
				details = "Bit 7 - 6 : RFU \n\nBit 5 - 0 : UART_DIV_n - R/W - Config\n\t\tUART clock to set speed of UART communication. It must be used together with UART_Divisor_m (Reg 0x05).\n\t\tIf value is less than 2 : SIC4310 can not perform communication.\n\nFactory Preprogram Register Value\n\t\t0x10 \n\n";
				break;

			case 0x07:
				details = "Bit 7 - 4 : RFU \n\nBit 5 - 0 : OSC_Tuning - R/W\n\t\t0000 : frequency is set to the highest adjustable value.\n\t\t1111 : frequency is set to the lowest adjustable value.\n\nFactory Preprogram Register Value\n\t\t0x08 \n\n";
				break;

			case 0x08:
				details = "Bit 7 - 0 : DIR [7:0] - R/W - Config\n\t\t0 : GPIO input direction.\n\t\t1 : GPIO output direction.\n\nFactory Preprogram Register Value\n\t\t0x03 \n\n";
				break;

			case 0x09:
				details = "Bit 7 - 0 : Mode [7:0] - R/W - Config\n\t\t0 : General Purpose I/O.\n\t\t1 : Special Function.\n\nFactory Preprogram Register Value\n\t\t0x07 \n\n";
				break;

			case 0x0A:
				details = "Bit 7 - 0 : Out [7:0] - R/W - Config\n\t\t0 : GPIO output is logic low.\n\t\t1 : GPIO output is logic high.\n\n\nFactory Preprogram Register Value\n\t\t0x00 \n\n";
				break;

			case 0x0B:
				details = "Bit 7 - 0 : IN [7:0] - R/O - Status\n\t\t0 : GPIO input is logic low.\n\t\t1 : GPIO input is logic high.\n\n";
				break;

			case 0x0C:
				details = "Bit 7 - 0 : PU [7:0] - R/W - Config\n\t\t0 : Disable Pull Up resistor.\n\t\t1 : Enable Pull Up resistor when set to Input.\n\nFactory Preprogram Register Value\n\t\t0x00 \n\n";
				break;

			case 0x0D:
				details = "Bit 7 - 4 : RFU \n\nBit 5 - 4 : PW_LV[1:0] - R/W \ufffd Config\n\t\t00 : Threshold of power: 500 \ufffdA\n\t\t01 : Threshold of power: 1.25 mA\n\t\t10 : Threshold of power: 2.50 mA\n\t\t11 : Threshold of power: 5.00 mA\nBit 3 : RFU \n\nBit 2 : PWCHK_EN - R/W \ufffd Config\n\t\t0 : Disable (on-chip LDO is on immediately without qualifying process).\n\t\t1 : Enable qualifying process.\n\nBit 1 : LDO_EN - R/W \ufffd Config\n\t\t0 : Disable LDO Regulator.\n\t\t1 : Enable LDO Regulator.\n\nBit 0 : OSC_EN - R/W \ufffd Config\n\t\t0 : Disable on-chip oscillator.\n\t\t1 : Enable on-chip oscillator.\n\nFactory Preprogram Register Value\n\t\t0x11 \n\n";
				break;

			case 0x0E:
				details = "Bit 7 - 3 : RFU \n\nBit 2 : LDO_D_LV - R/W - Config\n\t\t0 : Threshold voltage drop level 2.4 volt.\n\t\t1 : Threshold voltage drop level 2.7 volt.\nBit 1 : RFLM_LV - R/W - Config\n\t\t0 : RF limiter level 5.2 volt (maximum of SCAP voltage = 4.8 volt).\n\t\t1 : RF limiter level 6.5 volt (maximum of SCAP voltage = 6.0 volt).\nBit 0 : 2B_FLAG - R/W - Config\n\t\t0 : All response package is set to 1 byte.\n\t\t1 : Some response package is set to 2 bytes.\n\nFactory Preprogram Register Value\n\t\t0x00 \n\n";
				break;

			default:
				details = "Address Incorrect.\n";
				break;
		}

		return details;
	}
}
