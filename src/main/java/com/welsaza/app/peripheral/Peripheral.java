/*
 * Lets the user type bytes in one of five formats and send them to a board on the tag over the
 * chosen STM32Commands interface, logging each transfer. The five checkboxes act as one radio
 * group. A click parses the current text with the format that was checked before, and if that
 * succeeds it rewrites the same bytes in the new base and swaps the key filter. Each send button
 * re-parses the text with the checked format and passes it to mNfc.uartCommunicate. On success,
 * showDetail appends a numbered entry to the scrolling log.
 */
package com.welsaza.app.peripheral;

import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welsaza.app.SIC4310Service;
import com.welsaza.demo.R;
import com.welsaza.demo.util.TouchTagDialog;
import com.welsaza.library.nfc.tech.chip.mcu.SIC431xForST;
import com.welsaza.library.nfc.tech.chip.mcu.STM32Commands;
import com.welsaza.library.utils.Tools;

public class Peripheral extends SIC4310Service
{
	private static EditText inputText;
	/**
	 * Slots 0 to 4 must hold cbx_str, cbx_hex, cbx_dec, cbx_oct and cbx_bin in that order, since
	 * the click handler matches a box by id and then checks it by index.
	 */
	private static CheckBox[] cbxFormat = new CheckBox[5];
	private static Button uartButton, spiButton, i2cButton;
	private static TouchTagDialog ttl;
	private static TextView txtRange, txtScript;
	/**
	 * Entry number for the log; static, so onCreate resets it to 0.
	 */
	private static int number = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_peri_activity);
		
		mNfc.requestTag();
		ttl = new TouchTagDialog(this);
		ttl.show();
		// The fields are static and outlive an activity, so each new instance gets a fresh array
		// and counter before views are bound.
		cbxFormat = new CheckBox[5];
		number = 0;
		
		// Settings GUI surface.
		findViewById();
		setActionListener();
	}
	
	@Override
	protected void checkInfoBoard()
	{ }
	
	@Override
	protected void onTagDetectedAction()
	{ ttl.foundTag(); }
	
	private void findViewById()
	{
		// Button.
		uartButton = (Button) findViewById(R.id.btn_uart);
		spiButton = (Button) findViewById(R.id.btn_spi);
		i2cButton = (Button) findViewById(R.id.btn_i2c);
		
		// EditText.
		inputText = (EditText) findViewById(R.id.edt_input);
		
		// TextView.
		txtRange = (TextView) findViewById(R.id.txt_range);
		txtScript = (TextView) findViewById(R.id.txt_detail);
		
		// Checkbox.
		cbxFormat[0] = (CheckBox) findViewById(R.id.cbx_str);
		cbxFormat[1] = (CheckBox) findViewById(R.id.cbx_hex);
		cbxFormat[2] = (CheckBox) findViewById(R.id.cbx_dec);
		cbxFormat[3] = (CheckBox) findViewById(R.id.cbx_oct);
		cbxFormat[4] = (CheckBox) findViewById(R.id.cbx_bin);
		
		// Only UART and SPI sends are offered; the I2C listener is attached but the button stays
		// disabled.
		i2cButton.setEnabled(false);
		txtScript.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	private void setActionListener()
	{
		for(CheckBox cbx : cbxFormat)
		{
			cbx.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					String showText = inputText.getText().toString();
					// The box has already toggled when onClick runs, so excluding its id makes the
					// parse use the previously checked format; e.g. with hex checked, clicking dec
					// reads the text as hex and the resulting bytes are rewritten in base 10.
					byte[] parseData = getParseText(view.getId());
			
					if(parseData != null)
					{
						// Clearing every box and re-checking only the clicked one keeps exactly
						// one format active.
						for(CheckBox cbx : cbxFormat)
							cbx.setChecked(false);
						
						int asciiInput = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER
								| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
						
						if(view.getId() == R.id.cbx_str)
						{
							cbxFormat[0].setChecked(true);
							inputText.setInputType(asciiInput);
							showText = Tools.parseByteArrayToASCIIString(parseData);
							txtRange.setText("(ASCII Code)");
						}

						if(view.getId() == R.id.cbx_hex)
						{
							cbxFormat[1].setChecked(true);
							// The digit filter limits typing to hex digits, and setRawInputType
							// then sets the keyboard type without replacing that filter.
							inputText.setKeyListener(DigitsKeyListener.getInstance("0123456789ABCDEFabcdef"));
							inputText.setRawInputType(asciiInput);
							showText = Tools.parseByteArrayToString(parseData, 16);
							// Each label is the byte range 0 to 255 in that base, e.g. 255 is FF,
							// 377 octal and 11111111 binary.
							txtRange.setText("(00 - FF)");
						}

						if(view.getId() == R.id.cbx_dec)
						{
							cbxFormat[2].setChecked(true);
							inputText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
							showText = Tools.parseByteArrayToString(parseData, 10);
							txtRange.setText("(000 - 255)");
						}
						
						if(view.getId() == R.id.cbx_oct)
						{
							cbxFormat[3].setChecked(true);
							inputText.setKeyListener(DigitsKeyListener.getInstance("01234567"));
							showText = Tools.parseByteArrayToString(parseData, 8);
							txtRange.setText("(000 - 377)");
						}

						if(view.getId() == R.id.cbx_bin)
						{
							cbxFormat[4].setChecked(true);
							inputText.setKeyListener(DigitsKeyListener.getInstance("01"));
							showText = Tools.parseByteArrayToString(parseData, 2);
							txtRange.setText("(00000000 - 11111111)");
						}
						
						inputText.setText(showText);
					}
					else
					{
						// Parsing failed, or the clicked box was the checked one, so the text is
						// left as it was and the clicked box is shown checked again.
						if(!((CheckBox) view).isChecked())
							((CheckBox) view).setChecked(true);
					}
				}
			});
		}
		
		uartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A send needs a live tag; otherwise the user is only told to touch it.
				if(mNfc.isTagAlive())
					sendDataViaUART(STM32Commands.UART);
				else
					Tools.showToast(getActivity(), "Please touch tag.");
			}
		});
		
		spiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mNfc.isTagAlive())
					sendDataViaUART(STM32Commands.SPI);
				else
					Tools.showToast(getActivity(), "Please touch tag.");
			}
		});

		i2cButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mNfc.isTagAlive())
					sendDataViaUART(STM32Commands.I2C);
				else
					Tools.showToast(getActivity(), "Please touch tag.");
			}
		});
	}
	
	protected void sendDataViaUART(STM32Commands dataInterface)
	{
		// An exclude id of 0 matches no box, since resource ids are nonzero, so the text is parsed
		// with whichever format is checked.
		byte[] data = getParseText(0);
		
		if(data != null && data.length > 0)
		{
			mNfc.uartCommunicate(dataInterface, data);
			
			// An entry is logged only when mNfc reports the send completed, always in hex whatever
			// format was typed.
			if(mNfc.isSendCompleted() == false)
				Tools.showToast(getActivity(), "Transceive Failed.");
			else
				showDetail(Tools.parseByteArrayToHexString(data), dataInterface);
		}
		else
			Tools.showToast(this, "Please check data input.");
	}
	
	protected static void showDetail(String data, STM32Commands dataInterface)
	{
		number += 1;
		
		txtScript.append("Number : " + number + " " + dataInterface + "\n");
		txtScript.append("Transmission (Hex) : " + data + "\n");
		
		// Flags come from the tag's last response; if the tag is gone after the send, the entry
		// records the loss instead.
		if(mNfc.isTagAlive())
			txtScript.append("Flags : " + SIC431xForST.getShortFlag(mNfc.getResponseFlags()) + "\n\n");
		else
			txtScript.append("Tag was lost.\n\n");
		
		// getLayout() is null until the view has been laid out; the resulting NullPointerException
		// is swallowed and scrolling is skipped.
		try
		{
			// Bottom of the last line minus view height is the scroll that puts the newest entry
			// at the bottom, e.g. 12 lines of 20 px in a 200 px view give 240 - 200 = 40; text
			// that fits scrolls to 0.
			int scrollAmount = txtScript.getLayout().getLineTop(txtScript.getLineCount()) - txtScript.getHeight();
			if(scrollAmount > 0)
				txtScript.scrollTo(0, scrollAmount);
			else
				txtScript.scrollTo(0, 0);
		}
		catch(NullPointerException npe)
		{ }
	}
	
	/**
	 * Returns the input parsed with the format of the last checked box whose id differs from
	 * excludeID, or null when no box qualifies (clicking the only checked box unchecks it) or a
	 * Tools parser returns null.
	 */
	protected byte[] getParseText(int excludeID)
	{
		byte[] converter = null;
		// Get text from input text.
		String showText = inputText.getText().toString();
		
		for(CheckBox cbx : cbxFormat)
		{
			if(cbx.isChecked() && cbx.getId() != excludeID)
			{
				if(cbx.getId() == R.id.cbx_str)
					converter = Tools.parseASCIIStringToByteArray(showText);

				if(cbx.getId() == R.id.cbx_hex)
					converter = Tools.parseStringToByteArray(showText, 16);

				if(cbx.getId() == R.id.cbx_dec)
					converter = Tools.parseStringToByteArray(showText, 10);

				if(cbx.getId() == R.id.cbx_oct)
					converter = Tools.parseStringToByteArray(showText, 8);

				if(cbx.getId() == R.id.cbx_bin)
					converter = Tools.parseStringToByteArray(showText, 2);
			}
		}
		
		return converter;
	}
}
