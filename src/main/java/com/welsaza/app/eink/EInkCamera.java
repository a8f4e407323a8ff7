/*
 * Takes a camera photo, turns it into a dithered 264x176 one-bit image packed into a byte buffer,
 * and streams that buffer over NFC to an E-Ink board. onActivityResult fills imageXBM and sets
 * imageReady. Tag detection waits for the supercap to charge and then clicks the E-Ink button.
 * onClick checks power and the board's app ID, then one of two senders transmits packets on a
 * worker thread. Progress and button updates go through runOnUiThread. Views, image and readiness
 * flags are static and are shared between these calls.
 */
package com.welsaza.app.eink;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsaza.app.SIC4310Service;
import com.welsaza.demo.R;
import com.welsaza.library.nfc.tech.chip.mcu.STM32Commands;
import com.welsaza.library.utils.FileUtils;
import com.welsaza.library.utils.Tools;

import java.io.File;

public class EInkCamera extends SIC4310Service implements View.OnClickListener {

	public static final int CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE = 1777;

	private static ProgressBar progress;
	private static TextView text;
	public static Button btnTake, btnEink;
	public static ImageView pic;
	private static Bitmap binarized;
	/**
	 * 264 × 176 = 46464 pixels at one bit each gives the 5808-byte full size.
	 */
	private static final int EINK_2_7_HEIGHT = 176, EINK_2_7_WIDTH = 264,
			EINK_2_7_FULL_SIZE = 5808;
	/**
	 * 60 is the payload per packet that SendToEinkV231 uses.
	 */
	private static final int MAX_SIZE_FOR_8L_VERSION = 60,
			MAX_SIZE_FOR_32_VERSION = 48;
	/**
	 * This counts GPIO polls, not milliseconds. Packet index 2 gets ten times this limit.
	 */
	private static final int EINK_TIMEOUT = 100;
	public static final String FILE_LOCATION = FileUtils.DEFAULT_TMP_FOLDER
			+ "image.jpg";
	/**
	 * Both senders read this buffer without checking imageReady.
	 */
	private static byte[] imageXBM = new byte[EINK_2_7_FULL_SIZE];
	private static boolean imageReady = false;

	/**
	 * Set by the tag-detection thread once the supercap reports ready. When it is false, onClick
	 * asks before forcing a send.
	 */
	private static boolean powerReady = false;
	private static final boolean CHECK_XOR_CHECKSUM = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_eink_activity);
		btnTake = (Button) findViewById(R.id.btn_take);
		btnEink = (Button) findViewById(R.id.btn_eink);
		pic = (ImageView) findViewById(R.id.img_photo);
		text = (TextView) findViewById(R.id.txt_descript);
		progress = (ProgressBar) findViewById(R.id.pgb_load);

		btnTake.setOnClickListener(this);
		btnEink.setOnClickListener(this);

		// Opens the camera as soon as the activity is created.
		shoot();
	}

	@Override
	protected void checkInfoBoard() {
		checkAppID();
		switch (mAppID) {
		case (byte) 0x30:
			Tools.showToast(getActivity(), "E-Ink for STM32");
			break;

		case (byte) 0x31:
			Tools.showToast(getActivity(), "E-Ink for STM8L");
			break;

		// This case falls through into default, which only breaks.
		case (byte) 0x32:
			Tools.showToast(getActivity(), "E-Ink for STM8L (Price Tag)");

		default:
			break;
		}
	}

	@Override
	protected void onTagDetectedAction() {

		mNfc.setPinGPIOInputDirection(1);
		setupXVDDReady();
		if (imageReady)
			updateProgress(0);

		new Thread(new Runnable() {

			@Override
			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			public void run() {
				powerReady = false;
				setButtonState(false);
				Tools.showToast(getActivity(), "Charging power");

				// The loop has no sleep, so the limit is 2001 failed checks. How long that takes
				// depends on how long each NFC call takes.
				int counter = 0;
				while (!mNfc.isPowerSuperCapReady()) {
					if (counter > 2000) {
						Tools.showToast(getActivity(),
								"Changing is too long. please re-tap tag.");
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
				powerReady = true;

				// callOnClick runs the onClick flow on this worker thread. That is why the dialog
				// there is shown through runOnUiThread.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					btnEink.callOnClick();
			}
		}).start();

	}

	public void shoot() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(FILE_LOCATION)));
		startActivityForResult(intent,
				CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE);
	}

	@Override
	public void onClick(final View v) {
		mNfc.clearFlagsRegister();
		if (v.getId() == R.id.btn_eink) {
			// The first else pairs with the power check. The second pairs with the tag-alive/UART
			// check.
			if (mNfc.isTagAlive() && !mNfc.isUARTFail())
				if (mNfc.isPowerXVDDReady() && powerReady)
					checkEinkVersionForTransmit();
				else {
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							this);
					alertDialog.setMessage("Power is not ready, "
							+ "Do you want to force send?");
					// The negative button, labelled "Yes", forces the send. The positive button,
					// "No", only re-enables the buttons.
					alertDialog.setNegativeButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									checkEinkVersionForTransmit();
									setButtonState(true);
								}
							});

					alertDialog.setPositiveButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									Tools.showToast(getActivity(),
											"Please wait until power is ready");
									setButtonState(true);
								}
							});
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							alertDialog.show();
						}
					});

				}
			else {
				Tools.showToast(getActivity(), "Please re-tap a tag.");
				setButtonState(true);
			}
		}

		if (v.getId() == R.id.btn_take) {
			shoot();
		}

	}

	private void checkEinkVersionForTransmit() {
		// Any ID other than 0x31 is read again through checkInfoBoard before the sender is chosen.
		if (mAppID != (byte) 0x31)
			checkInfoBoard();

		switch (mAppID) {
		case (byte) 0x30:
			SendToEinkV110();
			break;
		case (byte) 0x31:
		case (byte) 0x32:
			SendToEinkV231();
			break;
		default:
			Tools.showToast(getActivity(), "E-ink board is not founded.");
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// Decoding errors that surface as a NullPointerException end up in the catch below,
			// which closes the activity.
			if (requestCode == CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
				if (!FileUtils.checkIfFolderExists(FileUtils.DEFAULT_TMP_FOLDER)) {
					FileUtils.createFolder(FileUtils.DEFAULT_TMP_FOLDER);
				}

				// 1. access
				File file = new File(FILE_LOCATION);

				// 2. Correct Orientation or View
				Bitmap bmp = EInkImage.decodeSampledBitmapFromFile(
						file.getAbsolutePath(), 320, 240);
				// The photo is decoded at a reduced sample size, rotated by its reported
				// orientation, and then cropped to the 264x176 panel.
				int degree = EInkImage.getCameraPhotoOrientation(
						getApplicationContext(), Uri.fromFile(file),
						FILE_LOCATION);
				Bitmap rotatedBitmap = EInkImage.cropImage(
						EInkImage.rotateImage(bmp, degree), EINK_2_7_WIDTH,
						EINK_2_7_HEIGHT);

				// 3. Binarize
				binarized = EInkImage.Dithering(rotatedBitmap);

				// 4. View
				pic.setImageBitmap(binarized);
				text.setText("Size = " + binarized.getWidth() + " x "
						+ binarized.getHeight() + " degree  " + degree);
				// A portrait photo is rotated back for viewing only. The buffer keeps the cropped
				// orientation.
				if (degree == 90 || degree == 270) {
					pic.setRotation(90);
				} else
					pic.setRotation(0);

				// 5. Prepare to display
				imageXBM = EInkImage.prepareXBM(binarized, EINK_2_7_WIDTH,
						EINK_2_7_HEIGHT);
				// The flag is only ever set to true. A new tag detection resets the progress bar
				// when an image exists.
				imageReady = true;

			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			finish();
		}
	}

	private void setupXVDDReady() {
		mNfc.writeRegister((byte) 14, (byte) 1);
		mNfc.writeRegister((byte) 13, (byte) 1);
	}

	private void SendToEinkV231() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Tools.showToast(getActivity(), "Start send to E-Ink V2.30");

				mNfc.setPinGPIOInputDirection((byte) 0x80);

				try {
					int maxSendPacket;
					int maxSizePerPacket;
					// 5808 % 60 = 48, so (5808 − 48) / 60 + 1 = 97 packets.
					maxSendPacket = ((EINK_2_7_FULL_SIZE - (EINK_2_7_FULL_SIZE % MAX_SIZE_FOR_8L_VERSION)) / MAX_SIZE_FOR_8L_VERSION) + 1;

					interruptSTM8L();
					updateProgress(0);
					setButtonState(false);
					progress.setMax(maxSendPacket);

					// Transmit Data
					for (int i = 0; i < maxSendPacket; i++) {
						maxSizePerPacket = MAX_SIZE_FOR_8L_VERSION;
						if (i + 1 == maxSendPacket) {
							// For the 97th packet this gives 5808 − 60 × 96 = 48 bytes.
							maxSizePerPacket = EINK_2_7_FULL_SIZE
									- (maxSizePerPacket * (maxSendPacket - 1));
							if (maxSizePerPacket == 0) {
								maxSizePerPacket = MAX_SIZE_FOR_8L_VERSION;
							}
						}
						// The leading byte carries the packet index. 0 to 96 fits in a signed
						// byte.
						byte[] data = new byte[maxSizePerPacket + 1];
						data[0] = (byte) i;
						System.arraycopy(imageXBM, i * MAX_SIZE_FOR_8L_VERSION,
								data, 1, maxSizePerPacket);

						// Wait until the MCU is ready for the next packet
						int counter = 0;
						// Waits until GPIO bit 0x80 reads non-zero before each packet.
						while (mNfc.getPinGPIO((byte) 0x80) == 0) {
							boolean timesup;
							if (i == 2)
								timesup = counter < EINK_TIMEOUT * 10;
							else
								timesup = counter < EINK_TIMEOUT;

							if (!timesup) {
								Tools.showToast(getActivity(),
										"MCU not response.");
								setButtonState(true);
								return;
							}
							counter++;
						}

						// Send Packet
						mNfc.uartCommunicate(STM32Commands.EINK, data);
						// A failed packet aborts the whole transfer, and nothing is resent.
						if (!mNfc.isSendCompleted()) {
							Tools.showToast(getActivity(), "packet " + i
									+ " error, send again.");
							setButtonState(true);
							return;
						}
						updateProgress(i + 1);

					}

					Tools.showToast(getActivity(), "Send Completed");
				} catch (Exception e) {
					Tools.showToast(getActivity(), "Tag was lost");
				}
				setButtonState(true);
			}
		}).start();
	}

	private void SendToEinkV110() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Tools.showToast(getActivity(), "Start send to E-Ink V1.10");
				int INTERRUPT_SPI_SLAVE = 0x01;
				int RESET_EINK = 0x08;

				int MAX_SIZE_PER_PACKET = 50;
				int MAX_DATA_SIZE = 48;
				// ceil(5808 / 48) = 121, and 121 × 48 = 5808 exactly, so the last packet reads up
				// to index 5807.
				int MAX_SEND_PACKET = (int) Math.ceil((double) EINK_2_7_FULL_SIZE / MAX_DATA_SIZE);

				// Each packet holds 'B', the index, and 48 payload bytes, 50 bytes in all. The
				// array is reused for every packet.
				byte[] data = new byte[MAX_SIZE_PER_PACKET];

				try {
					setButtonState(false);
					// Pins 0x01 and 0x08 become outputs. The interrupt pin stays high for the
					// transfer and is lowered and returned to input afterwards.
					mNfc.setPinGPIOOutputDirection(RESET_EINK
							| INTERRUPT_SPI_SLAVE);
					// reset
					mNfc.setPinGPIOLogicHigh(INTERRUPT_SPI_SLAVE);
					Thread.sleep(100);
					mNfc.setPinGPIOLogicHigh(RESET_EINK);
					mNfc.setPinGPIOLogicLow(RESET_EINK);
					updateProgress(0);
					// send packet size 50
					for (int i = 0; i < MAX_SEND_PACKET; i++) {
						data[0] = (byte) 'B';
						data[1] = (byte) i;

						for (int j = 0; j < MAX_DATA_SIZE; j++)
							data[j + 2] = imageXBM[i * MAX_DATA_SIZE + j];

						mNfc.uartCommunicate(STM32Commands.SET_ATTRIBUTE, data);
						if (!mNfc.isSendCompleted()) {
							Tools.showToast(getActivity(), "send error, Try again.");
							// break skips the remaining packets but still releases the interrupt
							// pin below.
							break;
						}
						updateProgress(i + 1);

					}
					mNfc.setPinGPIOLogicLow(INTERRUPT_SPI_SLAVE);
					mNfc.setPinGPIOInputDirection(INTERRUPT_SPI_SLAVE);

				} catch (Exception e) {
					e.printStackTrace();
					Tools.showToast(getActivity(), "Tag was lost");
				}
				setButtonState(true);
			}
		}).start();

	}

	public void updateProgress(final int current) {
		// progress is static and assigned only in onCreate, so it can still be null here.
		if (progress != null)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setProgress(current);
				}
			});
	}

	public void setButtonState(final boolean state) {
		// The senders call this from worker threads, so the view changes are posted to the UI
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				btnEink.setEnabled(state);
				btnTake.setEnabled(state);
			}
		});

	}

}
