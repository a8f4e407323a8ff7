/*
 * Sends an image and up to two text lines from an Android screen to an e-ink board over NFC. A tag
 * tap starts a background wait for the tag's supercap to charge, then calls the send path
 * automatically, which the send button can also trigger. The send path checks the tag, reads the
 * board's app ID and, for IDs 49 or 50, streams packets on a worker thread. Each packet waits for
 * the board's GPIO 0x80 ready signal before the UART write. The image picker fills the shared
 * imageXBM buffer that the image transfer later slices into packets.
 */
package com.welsaza.app.eink;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsaza.app.SIC4310Service;
import com.welsaza.demo.R;
import com.welsaza.demo.util.TouchTagDialog;
import com.welsaza.library.nfc.tech.chip.mcu.STM32Commands;
import com.welsaza.library.utils.Tools;

import java.io.BufferedReader;
import java.io.FileReader;

public class EInkLabel extends SIC4310Service {

	public static final int PICK_IMAGE_REQUEST_CODE = 0x1600;

	/**
	 * Largest UART payload per packet; text packets carry 58 characters of it, leaving room within
	 * the 60 for their extra header bytes.
	 */
	private static final int MAX_SIZE_FOR_8L_VERSION 	= 60;
	private static final int EINK_2_7_IMAGE_WIDTH 		= 264;
	private static final int EINK_2_7_IMAGE_HEIGHT 		= 138;
	/**
	 * 264 * 138 / 8 = 4554 bytes, the image area sent when text is also drawn.
	 */
	private static final int EINK_2_7_IMAGE_FULL_SIZE 	= EINK_2_7_IMAGE_WIDTH * EINK_2_7_IMAGE_HEIGHT / 8;
	private static final int EINK_2_7_WIDTH				= 264;
	private static final int EINK_2_7_HEIGHT			= 176;
	/**
	 * 264 * 176 / 8 = 5808 bytes, the whole panel at one bit per pixel and the size of imageXBM.
	 */
	private static final int EINK_2_7_FULL_SIZE			= EINK_2_7_WIDTH * EINK_2_7_HEIGHT / 8;
	/**
	 * Counted in polls of the ready pin, not in milliseconds.
	 */
	private static final int EINK_TIMEOUT				= 225;

	/**
	 * The views are static, so every instance shares them; they are null until findViewById runs
	 * after setContentView.
	 */
	private static ProgressBar 	mProgress;

	private static Button		mBtnEink;

	private static CheckBox		mCbxImage;
	private static CheckBox		mCbxDetail;
	private static CheckBox		mCbxPrice;

	private static EditText		mEdtDetail;
	private static EditText		mEdtPrice;

	private static ImageView	mImgLogo;
	private static TextView		mDText;
	/**
	 * Packed bitmap shared by the picker and the image transfer; it is reset to all zeros when
	 * decoding fails.
	 */
	private static byte[]		imageXBM = new byte[EINK_2_7_FULL_SIZE];
	private static TouchTagDialog ttl;

	boolean powerReady;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_eilb_activity);

		// The tag request and the dialog come before findViewById, so the view fields are only
		// assigned afterwards.
		mNfc.requestTag();
		
		
		ttl = new TouchTagDialog(EInkLabel.this);
		ttl.show();
		
		findViewById();
	}

	@Override
	protected void checkInfoBoard() {
		// checkAppID refreshes mAppID, which onClickSendMethod switches on right after this call.
		checkAppID();
		switch(mAppID) {
		case 48:
			Tools.showToast(getActivity(),"Unsupported this version");
			break;
		case 49:
			Tools.showToast(getActivity(),"E-Ink for STM8L");

			break;
		case 50:
			Tools.showToast(getActivity(),"E-Ink price tag");

			break;
		default:
			break;
		}
	}

	@Override
	protected void onTagDetectedAction() {
		// The GPIO direction and the register setup must happen before the worker polls the
		// supercap.
		ttl.foundTag();

		mNfc.setPinGPIOInputDirection(1);
		setupXVDDReady();

		updateProgress(0);
		new Thread(new Runnable() {

			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			@Override
			public void run() {
				// The worker gives up after 1001 polls or if the tag drops, and re-enables the
				// controls in both cases.
				int counter = 0;		
				powerReady = false;
				setButtonState(false);
				Tools.showToast(getActivity(), "Charging power");
				while(!mNfc.isPowerSuperCapReady()) {
					if (counter > 1000) {
						Tools.showToast(getActivity(), "Changing is too long. please re-tap tag.");
						setButtonState(true);
						return;
					}
					if (!mNfc.isTagAlive()) {
						Tools.showToast(getActivity(), "Tag was lost");	
						setButtonState(true);
						return;
					}
					counter++;
				}

				try {
					// The settle delay grows with the charge time: 50 polls gives 1000 + 50 * 10 =
					// 1500 ms.
					Thread.sleep(1000 + (counter * 10));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				powerReady = true;

				// Runs the send path on this worker thread, passing null for the view.
				onClickSendMethod(null);
			}
		}).start();

	}

	private void findViewById() {

		mBtnEink 	= (Button) 		findViewById(R.id.btn_eink);
		mImgLogo	= (ImageView)	findViewById(R.id.img_photo);
		mDText	 	= (TextView)	findViewById(R.id.txt_descript);
		mProgress 	= (ProgressBar) findViewById(R.id.pgb_load);
		mCbxImage	= (CheckBox)	findViewById(R.id.cbx_send_image);
		mCbxDetail	= (CheckBox)	findViewById(R.id.cbx_send_detail);
		mCbxPrice	= (CheckBox)	findViewById(R.id.cbx_send_price);
		mEdtDetail	= (EditText)	findViewById(R.id.edt_text);
		mEdtPrice	= (EditText)	findViewById(R.id.edt_price);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

		switch(requestCode) { 
		case PICK_IMAGE_REQUEST_CODE:
			if(resultCode == RESULT_OK){  
				Uri selectedImage = imageReturnedIntent.getData();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};

				// Resolves the picked content URI to a filesystem path through the MediaStore DATA
				// column; a null path ends with a toast.
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				Log.i("File path", String.valueOf(filePath));
				cursor.close();
				if (filePath == null) {
					Tools.showToast(getActivity(), "File is not found, Please select image file from local storage.");
					return;
				}

				mImgLogo.setBackgroundColor(Color.TRANSPARENT);
				// check file xbm or other
				if (filePath.lastIndexOf(".xbm") > 0 || filePath.lastIndexOf(".XBM") > 0) {

					try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
						String line;
						int xPos = 0;

						// first 3 line is header
						br.readLine();
						br.readLine();
						br.readLine();

						while ((line = br.readLine()) != null) {
							// Strips commas, spaces, 0x, braces and semicolons, so a line such as
							// 0x0f, 0xa0, becomes the hex string 0fa0.
							byte[] b = Tools.parseHexStringToByteArray(line.replace(",", "").trim().replace(" ", "").trim().replace("0x", "").trim().replace("}", "").trim().replace(";", "").trim());
							for (int i=0;i<b.length;i++) {
								// Bytes are stored inverted and from the end backwards: a first
								// byte of 0x0F lands in imageXBM[5807] as 0xF0.
								imageXBM[EINK_2_7_FULL_SIZE - (xPos+i) - 1] = (byte) ~b[i];
							}
							xPos += b.length;
						}
						mImgLogo.setImageDrawable(null);
						mImgLogo.setBackgroundColor(Color.WHITE);
					} catch (Exception e) {
						mImgLogo.setImageDrawable(null);
						imageXBM = new byte[EINK_2_7_FULL_SIZE];
						e.printStackTrace();
					}

				} else {
					try {
						Bitmap img = EInkImage.decodeSampledBitmapFromFile(filePath, EINK_2_7_WIDTH, EINK_2_7_HEIGHT);

						// The bitmap is scaled, converted to grayscale, shown, and then packed
						// into imageXBM by prepareXBM.
						img = EInkImage.resizedBitmap(img, EINK_2_7_HEIGHT, EINK_2_7_WIDTH);
						img = EInkImage.toGrayscale(img);

						mImgLogo.setImageBitmap(img);

						imageXBM = EInkImage.prepareXBM(img, EINK_2_7_WIDTH, EINK_2_7_HEIGHT);
					} catch (Exception e) {
						mImgLogo.setImageDrawable(null);
						imageXBM = new byte[EINK_2_7_FULL_SIZE];
						e.printStackTrace();
					} 
				}
			}
		}
	} 

	public void onClickSelectImageMethod(View v) {
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), PICK_IMAGE_REQUEST_CODE);
	}

	public void onClickSendMethod(View v) {

		// The flags are cleared first so the following tag and UART checks are not affected by
		// earlier results.
		mNfc.clearFlagsRegister();

		if (!mNfc.isTagAlive() || mNfc.isUARTFail()) {
			Tools.showToast(getActivity(), "Please re-tap a tag.");
			return;
		} 

		if (!mNfc.isPowerXVDDReady()) {
			Tools.showToast(getActivity(), "Please wait until power is ready");
			return;
		}

		checkInfoBoard();
		// Only app IDs 49 and 50 lead to a transfer; 48 and any other ID end with a "not founded"
		// toast.
		switch (mAppID) {

		case 49:
		case 50:
			SendToEinkV231();
			break;

		default:
			Tools.showToast(getActivity(), "Eink board is not founded.");
			break;
		}

	}

	private void setupXVDDReady() {
		mNfc.writeRegister((byte) 14, (byte) 1);
		mNfc.writeRegister((byte) 13, (byte) 1);
	}

	private void SendToEinkV231() {

		// The worker disables the controls, sends the checked parts in order (image, detail,
		// price) and re-enables them whether it succeeds or fails.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Tools.showToast(getActivity(), "Start send to E-Ink V2.31");

				mNfc.setPinGPIOInputDirection((byte) 0x80);
				setButtonState(false);
				try {

					if (mCbxImage.isChecked()) {
						updateText("Transfer image to E-Ink.");
						EinkTransferImage();
					}

					if (mCbxDetail.isChecked()) {
						updateText("Transfer text to E-Ink.");
						// Detail text goes to position 0x02, 0x94 and price to 0x19, 0x94; the
						// price gets a leading "$".
						EinkTransferText(mEdtDetail.getText().toString(), 0x02, 0x94);
					}	

					if (mCbxPrice.isChecked()) {
						updateText("Transfer price to E-Ink.");
						EinkTransferText("$" + mEdtPrice.getText().toString(), 0x19, 0x94);
					}

					int timeout = 0;
					// After the last packet the code waits for the ready pin again, then sends the
					// 0xFF command that ends the transfer.
					while (mNfc.getPinGPIO((byte) 0x80) == (byte)0x00) {
						if (timeout >= EINK_TIMEOUT) {
							Tools.showToast(getActivity(), "MCU is not response.");
							throw new Exception();
						}
						timeout ++;
					}

					mNfc.uartCommunicate(STM32Commands.EINK, Tools.parseFixIntToByteArray(0xFF));
					updateText("Completed.");
				} catch (Exception e) {
					// Any exception from a transfer helper ends up here, so one failed packet
					// stops the remaining parts.
					updateText("Failed.");
				}

				setButtonState(true);

			}
		}).start();
	}


	/**
	 * Both UI helpers post to the UI thread and do nothing until the views exist.
	 */
	public void updateProgress(final int current) {

		if (mProgress != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					mProgress.setProgress(current);
				}
			});
		}
	}

	public void updateText(final String text) {

		if (mDText != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					mDText.setText(text);
				}
			});
		}
	}

	public void setButtonState(final boolean status) {

		runOnUiThread(new Runnable() {
			public void run() {
				mBtnEink.setEnabled(status);

				mCbxImage.setEnabled(status);
				mCbxDetail.setEnabled(status);
				mCbxPrice.setEnabled(status);

				mEdtDetail.setEnabled(status);
				mEdtPrice.setEnabled(status);

			}
		});
	}


	private void EinkTransferImage() throws Exception {

		int maxSendPacket;
		// When text is also sent, only the 4554-byte image area is streamed: 4554 / 60 = 75 full
		// packets plus 1, with the last holding 4554 % 60 = 54 bytes. An image alone needs 97
		// packets, the last holding 48 bytes.
		if (mCbxDetail.isChecked() || mCbxPrice.isChecked()) {
			maxSendPacket = (EINK_2_7_IMAGE_FULL_SIZE / MAX_SIZE_FOR_8L_VERSION) + 1;
		} else {
			maxSendPacket = (EINK_2_7_FULL_SIZE / MAX_SIZE_FOR_8L_VERSION) + 1;
		}

		try {

			updateProgress(0);
			mProgress.setMax(maxSendPacket);

			for (int i=0; i<maxSendPacket; i++) {
				int packetSize;
				if (i + 1 == maxSendPacket) {
					if (mCbxDetail.isChecked() || mCbxPrice.isChecked()) {
						packetSize = (EINK_2_7_IMAGE_FULL_SIZE % MAX_SIZE_FOR_8L_VERSION);
					} else {
						packetSize = (EINK_2_7_FULL_SIZE % MAX_SIZE_FOR_8L_VERSION);
					}
					if (packetSize == 0) {
						packetSize = MAX_SIZE_FOR_8L_VERSION;
					}
				} else {
					packetSize = MAX_SIZE_FOR_8L_VERSION;
				}
				byte[] dataToSend = new byte[1 + packetSize];
				// Byte 0 is the packet index, so the board can place the 60-byte slice at offset i
				// * 60.
				dataToSend[0] = (byte) i;
				System.arraycopy(imageXBM, i * MAX_SIZE_FOR_8L_VERSION, dataToSend, 1, packetSize);

				int timeout = 0;
				// The loop busy-polls the ready pin up to 225 times; on timeout it resets the
				// board and aborts the transfer.
				while (mNfc.getPinGPIO((byte) 0x80) == (byte)0x00) {
					if (timeout >= EINK_TIMEOUT) {
						Tools.showToast(getActivity(), "MCU is not response.");
						resetSTM8L();
						throw new Exception();
					}
					timeout ++;
				}

				mNfc.uartCommunicate(STM32Commands.EINK, dataToSend);

				// A send that is not reported complete aborts the whole transfer rather than
				// retrying.
				if (!mNfc.isSendCompleted()) {
					Tools.showToast(getActivity(), "packet " + i + " error, send again.");
					throw new Exception();
				}

				updateProgress(i + 1);
			}

			Tools.showToast(getActivity(), "Send Completed");
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is rethrown so that SendToEinkV231 reports "Failed."
			throw new Exception();
		}
	}

	private void EinkTransferText(String s, int x, int y) throws Exception {

		int packetSize;

		// always terminate the text, padding it to at least 10 characters
		do {
			// At least one NUL is always appended: "abc" becomes 10 characters, which fit in one
			// 58-character packet with packetSize 10 % 58 = 10.
			s += '\0';
		} while (s.length() < 10);

		// This is ceiling division by 58: a 59-character string needs 2 packets, the second
		// holding 1 character.
		int maxSendPacket = ((s.length() + (MAX_SIZE_FOR_8L_VERSION - 2) - 1) / (MAX_SIZE_FOR_8L_VERSION - 2));
		try {

			updateProgress(0);
			mProgress.setMax(maxSendPacket);

			for (int i=0; i<maxSendPacket; i++) {
				if (i + 1 == maxSendPacket) {
					packetSize = s.length() % (MAX_SIZE_FOR_8L_VERSION - 2);
					if (packetSize == 0) {
						packetSize = (MAX_SIZE_FOR_8L_VERSION - 2);
					}
				} else {
					packetSize = (MAX_SIZE_FOR_8L_VERSION - 2);
				}
				byte[] dataToSend = new byte[3 + packetSize]; // 3 bytes header (CMD + X + Y) 
				// Every packet repeats the 0xF7 command and the same x, y position ahead of its
				// slice of text.
				dataToSend[0] = (byte) 0xF7;
				dataToSend[1] = (byte) x; 
				dataToSend[2] = (byte) y; 
				// The whole string is converted on each pass, and only the slice at i * 58 is
				// copied.
				byte[] text = Tools.parseASCIIStringToByteArray(s);
				System.arraycopy(text, i * (MAX_SIZE_FOR_8L_VERSION - 2), dataToSend, 3, packetSize);

				int timeout = 0;
				while (mNfc.getPinGPIO((byte) 0x80) == (byte)0x00) {
					if (timeout >= EINK_TIMEOUT) {
						Tools.showToast(getActivity(), "MCU is not response.");
						resetSTM8L();
						throw new Exception();
					}
					timeout ++;
				}

				mNfc.uartCommunicate(STM32Commands.EINK, dataToSend);

				if (!mNfc.isSendCompleted()) {
					Tools.showToast(getActivity(), "packet " + i + " failed.");
					throw new Exception();
				}

				updateProgress(i + 1);
			}

			Tools.showToast(getActivity(), "Send Completed");
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception();
		}
	}

}
