/*
 * Flashes firmware to a board through the NFC chip's UART link. The user either picks a hex file
 * from the work folder or chooses an entry from a remote list. The file is loaded into
 * BootloaderBuffer, and startBootloader then runs on a worker thread. BootloaderState is a switch
 * whose cases fall through in order: prepare, initialize, erase, write, optional read and verify,
 * then jump. It records its step in mBoot and its block position in index, so a paused run
 * re-enters the bootloader and continues from the stored step. The UI state lives in mState, and
 * changeState mirrors it onto the buttons. Progress figures sit in the static Statistic and Time
 * holders, which updateScreen and updateDialog draw.
 */
package com.welsaza.app.bootloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welsaza.app.SIC4310Service;
import com.welsaza.demo.R;
import com.welsaza.demo.util.GraphPanel;
import com.welsaza.demo.util.SICExplorer;
import com.welsaza.demo.util.TouchTagDialog;
import com.welsaza.library.nfc.tech.chip.mcu.SIC431xForST;
import com.welsaza.library.nfc.tech.chip.mcu.STM32Commands;
import com.welsaza.library.nfc.tech.chip.mcu.STM32Registers;
import com.welsaza.library.utils.BootloaderBuffer;
import com.welsaza.library.utils.FileHandler;
import com.welsaza.library.utils.FileUtils;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Bootloader extends SIC4310Service {
	/**
	 * Firmware list location; the body is read line by line in onClickRemoteMethod.
	 */
	private static final String URL_FIRMWARE = "http://firmware.example/firmware?attredirects=0&d=1";
	/**
	 * Caps the number of remote entries parsed; later entries in the list are ignored.
	 */
	private static final int MAX_ONLINE_FW = 32;

	/**
	 * Write block length used when the bootloader GET reply is longer than 10 bytes.
	 */
	private static final int BlockDataOfSTM32 = 256;
	/**
	 * Write block length used for short GET replies; it is also the starting value of mBlockData.
	 */
	private static final int BlockDataOfSTM8L = 128;

	private ProgressDialog mProgressDialog;

	private static TextView detail, description;
	private static Button resetButton, bootloaderButton, fileButton, remoteButton;
	private static FrameLayout graphLayout;
	private static Dialog dialog;
	private static TouchTagDialog ttl;

	private static String filename, firmware;

	/**
	 * index is the current block or chunk in data/address, and maximumIndex is their count. Both
	 * are shared between the worker thread and the UI runnables.
	 */
	private static int index, maximumIndex;

	/**
	 * Parsed remote entries; only the first mRemoteSize slots hold valid entries.
	 */
	private static Remote[] mRemote = new Remote[MAX_ONLINE_FW];
	private static int mRemoteSize = 0;
	/**
	 * Record number passed to every BootloaderBuffer query; in this class it is only ever set to
	 * 0.
	 */
	private static int mIndex = 0;

	/**
	 * Chosen by the verify prompt; it decides whether the READ and VERIFY cases do any work.
	 * Downloads from the server always clear it.
	 */
	private static boolean isVerify;
	
	/**
	 * mState is assigned at once on the calling thread, so later checks on the worker thread see
	 * it immediately; only the button changes are posted to the UI thread. IDLE and READY also
	 * reset mBoot, so the next run starts from its first step and does not resume.
	 */
	protected void changeState(STATE state){
		mState = state;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (mState) {
				case IDLE:
					bootloaderButton.setText("Download");
					bootloaderButton.setEnabled(false);
					resetButton.setText("Reset");
					fileButton.setEnabled(true);
					remoteButton.setEnabled(true);
					mBoot = BOOT_STATE.IDLE;
					break;
				case READY:
					bootloaderButton.setText("Download");
					bootloaderButton.setEnabled(true);
					resetButton.setText("Reset");
					fileButton.setEnabled(true);
					remoteButton.setEnabled(true);
					mBoot = BOOT_STATE.IDLE;
					break;
				// While flashing, file and remote selection are disabled and the reset button acts
				// as Stop.
				case BOOTLOADER:
					bootloaderButton.setText("Pause");
					bootloaderButton.setEnabled(true);
					resetButton.setText("Stop");
					fileButton.setEnabled(false);
					remoteButton.setEnabled(false);
					break;
				case PAUSE:
					bootloaderButton.setText("Resume");
					bootloaderButton.setEnabled(true);
					resetButton.setText("Stop");
					fileButton.setEnabled(true);
					remoteButton.setEnabled(true);
					break;
				// Used while a file or remote entry is being chosen or fetched; every action
				// except reset is disabled.
				case DOWNLOAD:
					bootloaderButton.setText("Download");
					bootloaderButton.setEnabled(false);
					resetButton.setText("Reset");
					fileButton.setEnabled(false);
					remoteButton.setEnabled(false);
					break;
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_boot_activity);
		// The dialog below asks the user to touch a tag; onTagDetectedAction tells it when one is
		// found.
		mNfc.requestTag(); // trigger nfc service reading data NFC tag.

		ttl = new TouchTagDialog(this);
		ttl.show();

		mState = STATE.IDLE;
		mBoot = BOOT_STATE.IDLE;
		// Start with no blocks. The first updateScreen then has maximumIndex zero, its percentage
		// division throws, and it only clears the graph.
		data = new byte[0][];
		address = new byte[0][];

		// Summary dialog shown by updateDialog after a completed run; tapping its text closes it.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.app_boot_dialog);
		dialog.setCanceledOnTouchOutside(true);

		findViewById();
		setActionListener();

		// Puts the buttons, counters and buffer into the idle state before any tag is read.
		onClickResetMethod(null);

	}

	@Override
	protected void onTagDetectedAction() {
		ttl.foundTag();
		try {
			int counter = 0;
			while (mBoardID == 0) {
				Thread.sleep(128);
				mNfc.clearFlagsRegister();
				checkInfoBoard();
				if (mBoardID == 0) {
					if (counter++ > 2) {
						askKindOfBoard();
						break;
					}
				}
			}
		} catch (InterruptedException e) {
			askKindOfBoard();
		}
	}

	@Override
	protected void checkInfoBoard() {
		checkBoardID();
		switch (mBoardID) {
		case 16:
			Tools.showToast(getActivity(), "found STM32F0xx");
			break;
		case 32:
			Tools.showToast(getActivity(), "found C8051F30x");
			Tools.showToast(getActivity(), "unsopported");
			break;
		case 17:
			Tools.showToast(getActivity(), "found STM32L15x");
			Tools.showToast(getActivity(), "unsopported");
			break;
		case 20:
			Tools.showToast(getActivity(), "found STM8L15x");
			break;
		case 18:
			Tools.showToast(getActivity(), "found STM32F4xx");
			Tools.showToast(getActivity(), "unsopported");
			break;
		default:
			mBoardID = 0x00;
			break;
		}
	}

	@Override
	public void onBackPressed() {

		// Back is refused while flashing. During a pick or fetch it only returns the state to
		// IDLE, and the activity stays open.
		switch (mState) {
		case BOOTLOADER:
			Tools.showToast(this, "Bootloader is running.\nPlease wait just a moment.");
			break;
		case DOWNLOAD:
			Tools.showToast(this, "Abort command.");
			changeState(STATE.IDLE);
			break;
		default:
			super.onBackPressed();
			break;
		}

	}

	private void findViewById() {
		graphLayout = (FrameLayout) this.findViewById(R.id.lay_graph);
		fileButton = (Button) this.findViewById(R.id.btn_choose_file);
		bootloaderButton = (Button) this.findViewById(R.id.btn_bootloader);
		resetButton = (Button) this.findViewById(R.id.btn_reset);
		remoteButton = (Button) this.findViewById(R.id.btn_remote);
		detail = (TextView) this.findViewById(R.id.txt_detail);
		// Same view ID, but looked up in the summary dialog's layout, not the activity's.
		description = (TextView) dialog.findViewById(R.id.txt_detail);

		// The Y axis is fixed at 0 to 3000, so higher speeds in bytes per second go off the top.
		GraphPanel.setmManualYAxisBounds(0, 3000);
		GraphPanel.setmHeader("data transfer ( speed : byte )");
		GraphPanel.setmBaselineAligned(true);
		GraphPanel.setmDrawBackground(true);
		GraphPanel.setGraph(getApplicationContext(), graphLayout);
		graphLayout.addView(detail);
	}

	private void setActionListener() {

		description.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
	}

	public void onClickChooseFileMethod(View v) {

		// Set first, because the dismiss listener below loads a file only while the state is still
		// DOWNLOAD.
		changeState(STATE.DOWNLOAD);
		
		int count = 0;
		File f = new File(FileUtils.DEFAULT_WORK_FOLDER);
		String list[] = f.list();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				// A name that contains the extension anywhere counts here, while the list shown
				// below keeps only names ending with it.
				if (list[i].contains(FileHandler.FileType.hex.getType())) {
					count++;
				}
			}
		}
		if (count == 0) {
			Tools.showToast(this, "please input hex file into path : " + FileUtils.DEFAULT_WORK_FOLDER + ".");
			return;
		}

		FilenameFilter onlyHex = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(FileHandler.FileType.hex.getType());
			}
		};

		SICExplorer.loadFileList(onlyHex);
		Dialog dialogFile = SICExplorer.onCreateDialog(1000, this);
		dialogFile.setCancelable(true);
		// Cancelling keeps READY if a file name is already set, otherwise it falls back to IDLE.
		dialogFile.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(filename == null || filename == ""){
					changeState(STATE.IDLE);
				} else {
					changeState(STATE.READY);
				}
			}

		});
		// Dismiss also fires after a cancel. Because the cancel listener has already changed
		// mState on this thread, the state check skips loading in that case.
		dialogFile.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mState.equals(STATE.DOWNLOAD)) {
					filename = SICExplorer.getmChosenFile();
					try {
						BootloaderBuffer.storeFileToBuffer(filename);
						Tools.showToast(getActivity(), filename + '\n' + "File size:\t" + BootloaderBuffer.getFileSize() + '\n'
								+ "Data size:\t" + BootloaderBuffer.getAllDataLengthRecords());
						changeState(STATE.READY);
					} catch (Exception e) {
						Tools.showToast(getActivity(), "File Exception.");
						changeState(STATE.IDLE);
						e.printStackTrace();
					}

					// The graph's X range is the record's byte count. This runs even when loading
					// failed.
					GraphPanel.setmViewPort(0, BootloaderBuffer.getDataLengthRecord(mIndex));
					updateScreen(0);
				}
			}

		});
		
	}

	public void onClickDownloadMethod(View v) {
		switch (mState) {
		default:
			break;
		case READY:
			// A fresh run: counters are cleared and the start date is stamped before the verify
			// prompt.
			Statistic.clear();
			
			Time.date = Tools.getDateAndTimeString();
			
			// The button labels are swapped against Android's negative and positive roles: "Yes"
			// is the negative button. Each handler sets isVerify to match its label before
			// starting the worker.
			new AlertDialog.Builder(this).setMessage("Are you want to verify memory?")
					.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isVerify = true;

							dialog.cancel();
							setThreadRunning();
						}
					}).setPositiveButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isVerify = false;
							dialog.cancel();
							setThreadRunning();
						}
					}).show();
			
			break;
		// Pausing only changes mState; the write, read or verify loop sees this after its current
		// block and returns, keeping index and mBoot for the resume.
		case BOOTLOADER:
			changeState(STATE.PAUSE);
			break;
		// Resume starts a new worker, which runs PREPARE and INITIALIZE again and then continues
		// at mBoot.
		case PAUSE:
			setThreadRunning();
			break;
		}

	}

	public void onClickRemoteMethod(View v) {
		onClickResetMethod(null);
		changeState(STATE.DOWNLOAD);
		createPGDialog();
		// Shown before the list is fetched: askFileFromServerDialog offers the list only while it shows.
		mProgressDialog.show();

		// Refreshes the board's app ID, board ID and version over UART. It runs alongside the list
		// fetch, and askFileFromServerDialog filters by these values.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mNfc.setResponseTime(7);
				mNfc.receiveDataFromUART();
				checkAppID();
				checkBoardID();
				checkVersion();
			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// One second each for connecting and for waiting on data.
					int timeoutConnection = 1000;
					int timeoutSocket = 1000;

					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

					HttpGet httpGet = new HttpGet(URL_FIRMWARE);
					HttpResponse response = httpClient.execute(httpGet);

					BufferedHttpEntity buf = new BufferedHttpEntity(response.getEntity());

					BufferedReader r = new BufferedReader(new InputStreamReader(buf.getContent()));

					// Each entry is six lines: link, name, then version, board ID and app ID in
					// hex, then a comment line. For example, the line "10" parses to board ID 16.
					// Parsing stops at an empty link or at a parse error. At the end of the stream
					// readLine gives null, parseInt throws, and that partial entry is not counted.
					mRemoteSize = 0;
					for (int i = 0; i < MAX_ONLINE_FW; i++) {
						try {
							mRemote[i] = new Remote();
							mRemote[i].link = r.readLine();
							mRemote[i].name = r.readLine();
							mRemote[i].version = Integer.parseInt(r.readLine(), 16);
							mRemote[i].boardId = Integer.parseInt(r.readLine(), 16);
							mRemote[i].appId = Integer.parseInt(r.readLine(), 16);
							// skip the comment line
							r.readLine();

							if (mRemote[i].link != null && mRemote[i].link.length() != 0)
								mRemoteSize++;
							else
								break;
						} catch (Exception e) {
							break;
						}
					}

					// Shows the list only if the progress dialog was not cancelled meanwhile.
					askFileFromServerDialog();

				} catch (MalformedURLException e) {
					// MalformedURLException extends IOException, so it has to be caught before the
					// general I/O case.
					Tools.showToast(getActivity(), "URL Exception, please contract to ACME.");
					mProgressDialog.dismiss();
					changeState(STATE.IDLE);
				} catch (IOException e) {
					Tools.showToast(getActivity(), "Please check internet connection.");
					mProgressDialog.dismiss();
					changeState(STATE.IDLE);
				}

			}
		}).start();
	}

	public void onClickResetMethod(View v) {
		// Clears the file name, block positions, counters and loaded buffer. Going to IDLE also
		// sets mBoot back to IDLE.
		filename = "";
		index = 0;
		maximumIndex = 0;
		mIndex = 0;
		Statistic.clear();
		changeState(STATE.IDLE);
		BootloaderBuffer.clearBuffer();
		Statistic.percent = 0;
		updateScreen(0);
	}

	protected void setThreadRunning() {
		// The bootloader steps block on NFC transfers and sleeps, so they run off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				startBootloader();
			}
		}).start();
	}

	/**
	 * spend is the duration in milliseconds of the last block operation; 0 means the graph is
	 * reset. Example: maximumIndex 10, index 3, mBlockData 256, 256-byte blocks, spend 200. This
	 * gives 30 percent, 1792 bytes remaining, 768 bytes done, 1280 bytes/sec and 1.4 s remaining.
	 */
	private void updateScreen(final long spend) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (index > maximumIndex)
					GraphPanel.resetGraph();
				
				try {
					double spendTime = spend / 1000d;
					Preconditions.checkNotDivideByZero(maximumIndex);
					// Integer division truncates; index 3 of 7 shows 42 percent.
					Statistic.percent = index * 100 / maximumIndex;
					
					Preconditions.checkNotDivideByZero((int) spend);
					Statistic.dataRemainning = (maximumIndex - index) * mBlockData;
					Preconditions.checkPositionIndex(index, data.length);
					// When index equals the block count, data[index] is past the end. The catch
					// then clears the graph and returns without redrawing the text.
					Statistic.data = index * data[index].length;
					Statistic.speed = (double) data[index].length / spendTime;
					Statistic.timeRemainning = (double) Statistic.dataRemainning / Statistic.speed;
					
				} catch (Exception e) {
					GraphPanel.resetGraph();
					return;
				}

				if (spend != 0)
					GraphPanel.fastUpdateGraph((int) Statistic.data, (int) Statistic.speed);
				else
					GraphPanel.resetGraph();

				graphLayout.addView(detail);
				detail.setText("\nFile:\t" + filename + "\n\nCommand:\t" + Statistic.command + "\n"
						+ Statistic.percent + "% Complete.\n" + "Data:\t"
						+ String.format("%.2f", Statistic.data / 1024d) + "\tkbytes\n" + "Speed:\t"
						+ String.format("%.2f", Statistic.speed) + "\tbytes/sec\n" + "Time remaining:\t"
						+ String.format("%.2f", Statistic.timeRemainning) + "\tsec\n" + "Data remaining:\t"
						+ String.format("%.2f", Statistic.dataRemainning / 1024d) + "\tkbytes\n");
			}
			
		});
	}

	protected void updateDialog() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Wrong bytes as a share of all record bytes; for example, 12 of 4800 gives 0.25
				// percent.
				double error = (double) Statistic.wrongData / (double) BootloaderBuffer.getAllDataLengthRecords() * 100d;
				description.setText("\nFile name:\t" + filename + "\n" + "File size:\t\t" + BootloaderBuffer.getFileSize()
						+ "\tbytes\n" + "Data size:\t"
						+ (BootloaderBuffer.getDataLengthRecord(mIndex) * 2)
						+ "\tbytes\n" + "Data size of send:\t" + BootloaderBuffer.getDataLengthRecord(mIndex)
						+ "\tbytes\n" + "Data ratio:\t"
						+ String.format("%.2f",
								BootloaderBuffer.getAllDataLengthRecords() * 2.0
										/ BootloaderBuffer.getFileSize())
						+ "\n" + "Verify:\t" + isVerify + "\n" + "\n" + "Current time:" + Time.date + "\n"
						+ "Finish time:\t" + Tools.getDateAndTimeString() + "\n"
						+ "Prepare time:\t"
						+ String.format("%.3f", (double) Statistic.prepareTime / 1000d) + "\t sec\n"
						+ "Erase time:\t\t\t" + String.format("%.3f", (double) Statistic.eraseTime / 1000d) + "\t sec\n"
						+ "Write time:\t\t\t" + String.format("%.3f", (double) Statistic.writeTime / 1000d) + "\t sec\n"
						+ "Read time:\t\t\t" + String.format("%.3f", (double) Statistic.readTime / 1000d) + "\t sec\n"
						+ "Verify time:\t\t" + String.format("%.3f", (double) Statistic.verifyTime / 1000d) + "\t sec\n"
						+ "\n" + "Wrong data:\t" + Statistic.wrongData + "\t bytes\n"
						+ "percent of error data:\t" + String.format("%.2f", error) + " %\n"
						+ "\n" + "Total Time:\t\t"
						+ String.format("%.2f", (double) Time.spend / 1000d) + "\t sec\n");
				// The text above has already captured filename and Statistic, so the reset that
				// clears them must come after it.
				onClickResetMethod(null);
				dialog.show();
			}
			
		});
	}
	
	public void startBootloader() {
		try {
			mNfc.close();
			// Applies Time.timeout to the NFC transfers before any bootloader command.
			mNfc.setTimeout(Time.timeout);
			mNfc.clearFlagsRegister();
			
			mNfc.writeRegister((byte) 4, (byte) 0x06);

			// Board-specific line setup before entering the bootloader. ID 20 also sends a
			// bootloader-on command over UART and waits 64 ms.
			switch (mBoardID) {
				case 16:
				case 17:
				case 18:
				case 32:
					mNfc.setPinGPIOInputDirection(89);
					mNfc.setPinGPIOOutputDirection(-96);
					break;
				
				case 20:
					interruptSTM8L();
					mNfc.uartCommunicate(STM32Commands.SET_BOOTLOADER_ON); // set bootloader in STM32 side.
					Thread.sleep(64);
					mNfc.setPinGPIOInputDirection(-39);
					break;
			}
			
			// PREPARE falls through to INITIALIZE and returns there. Only if both succeed does the
			// stored step run, and on success the summary dialog is shown.
			if (BootloaderState(BOOT_STATE.PREPARE)) {
				if (BootloaderState(mBoot)) {
					updateDialog(); 
					Tools.showToast(this, "Bootloader Complete!!");
				} else {
					// mBoot is back at IDLE only if changeState moved to IDLE or READY during the
					// run, for example through reset.
					if(mBoot.equals(BOOT_STATE.IDLE)){
						onClickResetMethod(null);
					}
				}
			}
			
			// Restores the board lines after each attempt, whether the run succeeded or failed.
			switch (mBoardID) {
				case 16:
				case 17:
				case 18:
				case 32:
					mNfc.setPinGPIOLogicLow(32);
					mNfc.setPinGPIOInputDirection(-128);
					break;
			
				case 20:
					resetSTM8L();
					resetSTM8L();
					break;
			}
			
			mNfc.writeRegister((byte) 4, (byte) 0x00);
			mNfc.setPinFUNCOutputDirection(1);
			mNfc.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Bootloader$startBootloader", "NFC service exception");
		}
	}

	/**
	 * Cases fall through on purpose: ERASE continues into WRITE, READ, VERIFY and GO. A paused run
	 * re-enters at the step saved in mBoot. Returns false on any failed command or pause, and true
	 * when a step completes.
	 */
	protected boolean BootloaderState(BOOT_STATE downloadState) {
		Log.i("Bootloader$BootloaderState", downloadState.toString());
		switch (downloadState) {
		default:
			break;
		case IDLE:
			mBoot = BOOT_STATE.IDLE;
			Statistic.command = "nothing";
			return true;
		case PREPARE:
			Statistic.command = "Preparing bootloader";
			Time.start = System.currentTimeMillis();
			// Moves mBoot forward only from IDLE, so a resumed run keeps its later step.
			if (mBoot.equals(BOOT_STATE.IDLE)) {
				mBoot = BOOT_STATE.PREPARE;
			}

			switch (mBoardID) {
			case 16:
			case 17:
			case 18:
			case 32:
				mNfc.setPinGPIOLogicHigh(32);
				mNfc.setPinGPIOLogicLow(-128);
				mNfc.setPinGPIOLogicHigh(-128);
				break;

			case 20:
				resetSTM8L();
				resetSTM8L();
				break;
			}
			

		// Entered by fall-through from PREPARE. It sends the enter command, then GET, and this
		// case ends the call.
		case INITIALIZE:
			Statistic.command = "Initialize bootloader";
			if (mBoot.equals(BOOT_STATE.PREPARE)) {
				mBoot = BOOT_STATE.INITIALIZE;
			}
			Time.start = System.currentTimeMillis();
			mNfc.setResponseTime(6);
			mNfc.receiveDataFromUART();
			mNfc.uartCommunicateWithReceiver(STM32Commands.ENTER_BOOTLOADER);
			if (!mNfc.isBootloaderSuccess()) {
				Tools.showToast(this, "Bootloader Failed\r\n("
						+ SIC431xForST.getShortFlag(mNfc.getResponseFlags()) + ")");
				Time.end = System.currentTimeMillis();
				Statistic.prepareTime += Time.end - Time.start;
				return false;
			}
			byte[] get = mNfc.uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_GET); // get bootloader version
			// The version byte read from GET decides below which erase command is used.
			mBootVersion = get[3];
			Log.i("Bootloader$BootloaderState", "Bootloader Version : 0x" + Tools.parseByteToHexString((byte) mBootVersion));
			
			// The GET reply length selects the block size: 10 bytes or fewer gives 128-byte
			// blocks, anything longer gives 256.
			if (get.length<=10){
				mBlockData = BlockDataOfSTM8L;
				Log.i("Bootloader$BootloaderState", " STM8L ");
			}else{
				mBlockData = BlockDataOfSTM32;
				Log.i("Bootloader$BootloaderState", " STM32 ");
			}
			
			// This second check covers the GET exchange.
			if (mNfc.isBootloaderSuccess()) {
				changeState(STATE.BOOTLOADER);
				Tools.showToast(this, "Enter to bootloader mode.");
				if (mBoot.equals(BOOT_STATE.INITIALIZE)) {
					mBoot = BOOT_STATE.ERASE;
				}
			} else {
				Tools.showToast(this, "Initialize Bootloader Failed\r\n("
						+ SIC431xForST.getShortFlag(mNfc.getResponseFlags()) + ")");
				Time.end = System.currentTimeMillis();
				Statistic.prepareTime += Time.end - Time.start;
				return false;
			}
			Time.end = System.currentTimeMillis();
			Statistic.prepareTime += Time.end - Time.start;
			return true;

		case ERASE:
			
			Statistic.command = "Erase memory";
			Time.startCMD = System.currentTimeMillis();
			mBoot = BOOT_STATE.ERASE;
			mNfc.setResponseTime(10);
			mNfc.receiveDataFromUART();
			// The byte is compared only against the value 0x20: above it, the extended global
			// erase is sent, otherwise the older total erase.
			if(mBootVersion>0x20)
				mNfc.uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_EXTENDED_ERASE_MEMORY, STM32Registers.EXTENDED_EREASE_MEMORY_GLOBAL_MASS);
			else
				mNfc.uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_ERASE_MEMORY, STM32Registers.EREASE_MEMORY_TOTAL_MASS);
			if (mNfc.isBootloaderSuccess()) {
				Time.end = System.currentTimeMillis();
				Time.eraseSpend = Time.end - Time.startCMD;
				Statistic.eraseTime = Time.eraseSpend;
				updateScreen(Time.eraseSpend);
				// After a successful erase, the record is split into write blocks and the graph
				// restarts at block 0.
				separateWriteData();
				index = 0;
				updateScreen(0);	
			} else {
				Tools.showToast(this, "Erase memory failed.");
				changeState(STATE.READY);
				return false;
			}

		case WRITE:
			Statistic.command = "Write memory";
			Time.start = System.currentTimeMillis();
			mBoot = BOOT_STATE.WRITE;
			mNfc.setResponseTime(3);
			Time.failedCounter = 0;
			// Writes one block per pass from the current index, so a resume continues where it
			// stopped. A failed send is retried by re-reading the UART reply only while the uplink
			// FIFO is empty and failedCounter is below 3. After three failed retries, the next
			// failure pauses the run.
			while (index < maximumIndex) {
				Time.startCMD = System.currentTimeMillis();
				mNfc.uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_MEMORY, address[index], data[index]);
				Time.end = System.currentTimeMillis();
				if (mNfc.isBootloaderSuccess()) {
					Time.writeSpend = Time.end - Time.startCMD;
					updateScreen(Time.writeSpend);
					Time.failedCounter = 0;
					index++;
				} else if (mNfc.isUplinkFIFOEmpty() && Time.failedCounter < 3) {
					mNfc.receiveDataFromUART();
					if (mNfc.isBootloaderSuccess()) {
						Time.writeSpend = Time.end - Time.startCMD;
						updateScreen(Time.writeSpend);
						Time.failedCounter = 0;
						index++;
					} else {
						Time.failedCounter++;
					}
				} else {
					Tools.showToast(this, "Write memory failed.");
					changeState(STATE.PAUSE);
				}
				// Checked after every block, so a Pause or Stop pressed on the UI thread ends the
				// loop here with index kept.
				if (!mState.equals(STATE.BOOTLOADER)) {
					Statistic.writeTime += Time.end - Time.start;
					return false;
				}
			}
			Time.end = System.currentTimeMillis();
			Statistic.writeTime += Time.end - Time.start;
			// The blocks are re-split into 60-byte chunks for reading and verifying, even when
			// verify is off.
			separateReadData();
			index = 0;
			updateScreen(0);
		// Reads each 60-byte chunk back into data[index], copying from offset 2 of the reply.
		// Without verify this case and the next do nothing and fall through to GO.
		case READ:
			if (isVerify) {
				Statistic.command = "Read memory";
				Time.start = System.currentTimeMillis();
				mBoot = BOOT_STATE.READ;
				mNfc.setResponseTime(1);
				while (index < maximumIndex) {
					Time.startCMD = System.currentTimeMillis();
					byte size=60;
					byte[] receiveData = mNfc.uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_READ_MEMORY, address[index], new byte[] { size });
					Time.end = System.currentTimeMillis();
					if (mNfc.isBootloaderSuccess()) {
						System.arraycopy(receiveData, 2, data[index], 0, size);
					} else {
						Tools.showToast(this, "Read memory failed.");
						changeState(STATE.PAUSE);
					}
					if (!mState.equals(STATE.BOOTLOADER)) {
						Statistic.readTime += Time.end - Time.start;
						return false;
					}
					Time.end = System.currentTimeMillis();
					Time.readSpend = Time.end - Time.startCMD;
					updateScreen(Time.readSpend);
					index++;
				}
				Statistic.readTime += Time.end - Time.start;
				index = 0;
				updateScreen(0);
			}
		case VERIFY:
			if (isVerify) {
				Statistic.command = "Verify memory";
				Time.start = System.currentTimeMillis();
				mBoot = BOOT_STATE.VERIFY;
				mNfc.setResponseTime(3);
				// Compares each read-back byte with the buffer at bIndex = index*60 + indexByte;
				// chunk 2, byte 5 gives 125. The check stops at the record's end, because the last
				// chunk can run past it.
				while (index < maximumIndex) {
					for (int indexByte = 0; indexByte < data[index].length; indexByte++) {
						int bIndex = (index * 60) + indexByte;
						if (bIndex >= BootloaderBuffer.getDataLengthRecord(mIndex)) {
							break;
						}
						
						byte specficData = BootloaderBuffer.getDataRecord(mIndex)[bIndex];
						if (specficData != data[index][indexByte]) {
							Statistic.wrongData++;
							Log.i("BootloaderState$VerifyMemory", "Re-writring index:" + bIndex
									+ " from " + data[index][indexByte] + " to " + specficData);
							Time.startCMD = System.currentTimeMillis();
							
							// A mismatch re-writes up to four bytes starting at that byte. With a
							// 130-byte record and bIndex 128, only 2 bytes are sent.
							int addr1byte = Tools.parseByteArrayToInt(BootloaderBuffer.getAddrRecord(mIndex)) + bIndex;
							byte[] addr = Tools.parseFixIntToByteArray(addr1byte, mMaxAddress);
							int length = Math.min(4, BootloaderBuffer.getDataLengthRecord(mIndex) - bIndex);
							// This local array hides the static data only inside this block, so
							// the loop condition still reads the verified chunks.
							byte[] data = new byte[length];
							System.arraycopy(BootloaderBuffer.getDataRecord(mIndex), bIndex, data, 0, length);
							mNfc.uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_MEMORY, addr, data);
							
							if (!mNfc.isBootloaderSuccess()) {
								Tools.showToast(this, "Re-write memory failed.");
								changeState(STATE.PAUSE);
								// changeState has already set PAUSE, so this returns and keeps
								// index for a resume.
								if (!mState.equals(STATE.BOOTLOADER)) {
									Statistic.verifyTime += Time.end - Time.start;
									return false;
								}
							}
						}
					}
					Time.end = System.currentTimeMillis();
					Time.verifySpend = Time.end - Time.startCMD;
					updateScreen(Time.verifySpend);
					index++;
				}
				Statistic.verifyTime += Time.end - Time.start;
				index = 0;
			}
		case GO:
			Statistic.command = "Jump address";
			Time.start = System.currentTimeMillis();
			mBoot = BOOT_STATE.GO;

			// Jumps to the start address stored with the record. The total time is summed only
			// when this succeeds.
			mNfc.uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_GO, BootloaderBuffer.getJumpRecord(mIndex));
			if (mNfc.isBootloaderSuccess()) {
				Time.spend = Statistic.prepareTime + Statistic.eraseTime + Statistic.writeTime
						+ Statistic.readTime + Statistic.verifyTime;
			} else {
				Tools.showToast(this, "Jump address failed");
				changeState(STATE.PAUSE);
				return false;
			}
			
			if (!mState.equals(STATE.BOOTLOADER)) {
				return false;
			}
			Time.end = System.currentTimeMillis();
			Statistic.prepareTime += Time.end - Time.start;
			return true;
		}
		// Reached only through the default case.
		return true;
	}

	/**
	 * Splits the record into blocks of mBlockData bytes with matching addresses. Example: 600
	 * bytes at 256 per block gives 3 blocks holding 256, 256 and 88 bytes, at base, base+256 and
	 * base+512. Each array is a full block, so the last one ends in zero bytes.
	 */
	private void separateWriteData() {

		// get all data for write
		index = 0;
		// Rounds up so that a partial last block is still written.
		maximumIndex = (int) Math.ceil((double) BootloaderBuffer.getDataLengthRecord(mIndex)
				/ (double) mBlockData);
		data = new byte[maximumIndex][];
		address = new byte[maximumIndex][];
		for (int i = 0; i < maximumIndex; i++) {
			int dataLength = Math.min(BootloaderBuffer.getDataLengthRecord(mIndex) - index, mBlockData);
			data[i] = new byte[mBlockData];

			int addr1byte = Tools.parseByteArrayToInt(BootloaderBuffer.getAddrRecord(mIndex)) + index;
			// Each address is mMaxAddress bytes long, built from the record's base address plus
			// the offset so far.
			address[i] = Tools.parseFixIntToByteArray(addr1byte, mMaxAddress);

			System.arraycopy(BootloaderBuffer.getDataRecord(mIndex), index, data[i], 0, dataLength);

			index += dataLength;
		}
		index = 0;
	}

	/**
	 * Builds 60-byte chunks and addresses only; the byte arrays stay zero until READ fills them.
	 * Example: 130 bytes gives 3 chunks covering 180 bytes, and VERIFY stops at byte 130.
	 */
	private void separateReadData() {

		// get all data for read
		index = 0;
		maximumIndex = (int) Math.ceil((double) BootloaderBuffer.getDataLengthRecord(mIndex)
				/ 60.0);
		data = new byte[maximumIndex][];
		address = new byte[maximumIndex][];
		for (int i = 0; i < maximumIndex; i++) {
			int dataLength = 60;
			data[i] = new byte[dataLength];

			int addr1byte = Tools.parseByteArrayToInt(BootloaderBuffer.getAddrRecord(mIndex)) + index;
			address[i] = Tools.parseFixIntToByteArray(addr1byte, mMaxAddress);

			index += dataLength;
		}
		index = 0;
	}

	/**
	 * Manual fallback when no known ID was read; the dialog cannot be dismissed without a choice.
	 * It is shown through the UI thread because the caller may be the tag thread.
	 */
	private void askKindOfBoard() {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage("Unknown board, please select a kind of board?");
		alertDialog.setCancelable(false);
		alertDialog.setNegativeButton("STM32F0xx", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBoardID = 16;
				Tools.showToast(getActivity(), "Bootloader for 'STM32F0xx'");
			}
		});
		alertDialog.setPositiveButton("STM8L15x", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBoardID = 20;
				Tools.showToast(getActivity(), "Bootloader for 'STM8L15x'");
			}
		});

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alertDialog.show();
			}
		});
	}

	/**
	 * Does nothing if the progress dialog was already closed. Otherwise the dialog is made
	 * uncancelable so the download cannot be abandoned halfway. "Yes" downloads the chosen link,
	 * and "No" returns to IDLE.
	 */
	private void askConfirmToDownloadDialog(String message) {
		if (mProgressDialog.isShowing()) {
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(message);
			alertDialog.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startDownloadFile(firmware);
				}
			});
			alertDialog.setPositiveButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mProgressDialog.dismiss();
					changeState(STATE.IDLE);
				}
			});

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					alertDialog.show();
				}
			});
		}
	}

	private void askFileFromServerDialog() {
		if (mProgressDialog.isShowing()) {
			final AlertDialog.Builder alertDialog;
			// The version byte is shown in three fields: bits 7-6, 5-3 and 2-0. For example, 0x4A
			// reads as 1.1.2.
			int ver0 = (mVersion & 0xC0) >> 6;
			int ver1 = (mVersion & 0x38) >> 3;
			int ver2 = (mVersion & 0x7);
			String ver = ver0 + "." + ver1 + "." + ver2;
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.select_dialog_singlechoice);

			// Lists an entry if its board ID matches and the upper nibble of its app ID matches,
			// or lists every entry when the board is unknown (0). Listed entries get consecutive
			// list positions in index, and hidden ones get -1. If entries 0 and 2 are shown, they
			// become positions 0 and 1.
			for (int i = 0, x = 0; i < mRemoteSize; i++) {
				if (mRemote[i].boardId == mBoardID) {
					if ((mRemote[i].appId & 0xF0) == (mAppID & 0xF0))
						arrayAdapter.add(mRemote[i].name);
					else {
						mRemote[i].index = -1;
						continue;
					}
				} else {
					if (mBoardID == 0) {
						arrayAdapter.add(mRemote[i].name);
					} else {
						mRemote[i].index = -1;
						continue;
					}
				}
				mRemote[i].index = x++;
			}

			alertDialog = new AlertDialog.Builder(this);
			if (mVersion == 0x00) {
				alertDialog.setTitle("UNKNOWN Firmware");
			} else {
				alertDialog.setTitle("Currrent Version: " + ver);
			}

			alertDialog.setCancelable(false);
			alertDialog.setNegativeButton("Cancel", new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mProgressDialog.dismiss();
					changeState(STATE.IDLE);
				}
			});

			// The click gives a list position; the loop turns it back into an array slot before
			// the entry is read.
			alertDialog.setAdapter(arrayAdapter, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					String sVer;
					if (mProgressDialog.isShowing()) {
						// map the list position back to the remote entry
						for (int i = 0; i < mRemoteSize; i++) {
							if (mRemote[i].index == index) {
								index = i;
								break;
							}
						}
						int ver0 = (mRemote[index].version & 0xC0) >> 6;
						int ver1 = (mRemote[index].version & 0x38) >> 3;
						int ver2 = (mRemote[index].version & 0x7);
						sVer = ver0 + "." + ver1 + "." + ver2;
						firmware = mRemote[index].link;
						filename = mRemote[index].name;

						if (mBoardID == 0) {
							askConfirmToDownloadDialog("Unknown type, Do you want to download?");
						} else if (mBoardID == mRemote[index].boardId) {
							// Here the full app ID is compared, so an entry that passed the nibble
							// filter can still be flagged as a different application.
							if (mAppID != mRemote[index].appId) {
								Log.i("Difference", mAppID + " " + mRemote[index].appId);
								askConfirmToDownloadDialog("Firmware is different application.\nDo you want to download?");
								return;
							}

							if (mVersion < mRemote[index].version)
								askConfirmToDownloadDialog("NEW Version (" + sVer + ")\nDo you want to upgrade?");
							else if (mVersion > mRemote[index].version)
								askConfirmToDownloadDialog("OLD Version (" + sVer + ")\nDo you want to downgrade?");
							else
								askConfirmToDownloadDialog("CURRENT Version, already (" + sVer
										+ ")\nDo you want to download again?");
						} else {
							Tools.showToast(getActivity(), "Error, this board is not compatible!");
						}
					}
				}
			});

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					alertDialog.show();
				}
			});

		}
	}

	private void createPGDialog() {
		// The dialog stays cancelable, and a cancel returns to IDLE, until a download is
		// confirmed.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage("Please wait... \nDownloading file from server.");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				changeState(STATE.IDLE);
			}
		});
	}

	private void startDownloadFile(final String file) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isInsideWorkFolder(filename)) {
					Tools.showToast(getActivity(), "Invalid file name.");
					mProgressDialog.dismiss();
					changeState(STATE.IDLE);
					return;
				}
				if(FileUtils.checkIfFileExistAndNotEmpty(FileUtils.DEFAULT_WORK_FOLDER+filename)) // if file is exist.
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER+filename); // delete file.
				new DownloadFileFromURL().execute(file);
			}
			
		});
	}

	/**
	 * Compares canonical paths, so a name like "../x.hex" is rejected. The separator is appended,
	 * so the folder itself and sibling folders sharing its prefix both fail. A null name, an empty
	 * name or an I/O error returns false.
	 */
	private static boolean isInsideWorkFolder(String name) {
		if (name == null || name.length() == 0)
			return false;
		try {
			File base = new File(FileUtils.DEFAULT_WORK_FOLDER).getCanonicalFile();
			File target = new File(FileUtils.DEFAULT_WORK_FOLDER + name).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * One remote list entry; index is its list position, or -1 when it is hidden.
	 */
	class Remote {
		String link, name;
		int version, boardId, appId, index;
		String sVer;

		Remote() {
			link = "";
			name = "";
			version = 0x00;
			boardId = 0x00;
			appId = 0x00;
			index = 0x00;
			sVer = "0.0.0";
		}
	}

	class DownloadFileFromURL extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... f_url) {
			int count;
			try {
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				int lenghtOfFile = conection.getContentLength();
				InputStream input = new BufferedInputStream(url.openStream(), 8192);
				OutputStream output = new FileOutputStream(FileUtils.DEFAULT_WORK_FOLDER + filename);
				byte data[] = new byte[1024];
				int total = 0;

				mProgressDialog.setMax(lenghtOfFile);
				while ((count = input.read(data)) != -1) {
					total += count;
					publishProgress("" + total);
					output.write(data, 0, count);
					mProgressDialog.setProgress(total);
				}
				output.flush();
				output.close();
				input.close();
				return f_url[0];
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String file_url) {
			mProgressDialog.dismiss();
			isVerify = false;
			changeState(STATE.READY);

			try {
				if (file_url == null)
					throw new IOException("Download failed: " + filename);
				BootloaderBuffer.storeFileToBuffer(filename);
				GraphPanel.setmViewPort(0, BootloaderBuffer.getDataLengthRecord(mIndex));
				updateScreen(0);
				setThreadRunning();
				Tools.showToast(getActivity(), "Download completed!");
			} catch (IOException e) {
				e.printStackTrace();
				Tools.showToast(getActivity(), "Download failed!");
				changeState(STATE.IDLE);
			}
		}
	}

	/**
	 * The write block length is replaced in INITIALIZE from the GET reply length.
	 */
	private static int mBlockData = BlockDataOfSTM8L;
	private static int mBootVersion = 0x00;
	/**
	 * Byte width of the addresses built for write, read and rewrite commands.
	 */
	private static int mMaxAddress = 4;
	/**
	 * The order matches the fall-through order of the cases in BootloaderState.
	 */
	private enum BOOT_STATE {
		IDLE, PREPARE, INITIALIZE, ERASE, WRITE, READ, VERIFY, GO
	};

	private static BOOT_STATE mBoot = BOOT_STATE.IDLE; // save the current boot-state.
	/**
	 * During writing these hold mBlockData-byte blocks; during reading and verifying they hold
	 * 60-byte chunks.
	 */
	private static byte[][] data = new byte[][] {}, address = new byte[][] {}; // save the current data and address.

	/**
	 * UI states, mirrored onto the buttons by changeState.
	 */
	private enum STATE {
		IDLE, READY, BOOTLOADER, PAUSE, DOWNLOAD
	}

	private static STATE mState = STATE.IDLE;

	/**
	 * Run figures shared by the worker thread and the UI runnables; clear() zeroes them at reset
	 * and before each new run.
	 */
	static class Statistic {
		static String command;
		static int wrongData, percent;
		static double speed, timeRemainning;
		static long prepareTime, eraseTime, readTime, writeTime, verifyTime, data, dataRemainning;

		public static void clear() {
			command = "nothing";
			wrongData = percent = 0;
			speed = timeRemainning = 0;
			prepareTime = eraseTime = readTime = writeTime = verifyTime = data = dataRemainning = 0;
		}
	}

	/**
	 * start and end are reused by every phase. timeout is applied to the NFC link, and
	 * failedCounter counts write retries.
	 */
	static class Time {
		static String date;
		static long start, end, startCMD, eraseSpend, writeSpend, readSpend, verifySpend, spend;
		static int timeout = 1500;
		static int respTime = 6;
		static int failedCounter = 0;
	}

}
