/*
 * Loads an image file chosen from a file explorer dialog or a gallery picker result, splits it
 * into chunks with mNfc.divideFile, and writes them to an NFC tag on a background loop while
 * showing progress and a preview. All working data lives in static fields shared by the UI thread,
 * the file-loading threads and the worker loop. A State value decides the button label and what a
 * click, long click, tag touch and Back do. Loading a file sets data, fullSize and index, shows
 * the preview, then builds the worker, whose loop runs while the state stays TRANSFER_STATE and
 * reports each step through updateProgress.
 */
package com.welsaza.app.filetransfer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsaza.app.SIC4310Service;
import com.welsaza.app.SICForeverThread;
import com.welsaza.demo.R;
import com.welsaza.demo.util.SICExplorer;
import com.welsaza.demo.util.TouchTagDialog;
import com.welsaza.library.utils.FileHandler;
import com.welsaza.library.utils.FileUtils;
import com.welsaza.library.utils.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileTransfer extends SIC4310Service {
	// const
	private static final int SELECT_PHOTO = 100;

	// Interface variable
	private static State state = State.BLANK_STATE;
	private static Button sendButton;
	private static TextView progressView;
	private static TextView txtNameFile;
	private static ProgressBar progressBar;
	private static ImageView imageView;

	// Data variable
	private static byte[][] data;
	private static String filename;
	/**
	 * Position of the next chunk to send, as returned by fileTansfer; progress treats it as a
	 * count of 64-byte chunks.
	 */
	private static int index = 0;
	/**
	 * Set by Back in the explorer dialog, then read and cleared by the thread that runs when the
	 * dialog closes.
	 */
	private static boolean isCancel = false;
	
	/**
	 * timeStart is taken when the worker begins; timeSpent is computed on completion and shown in
	 * milliseconds divided by 1000.
	 */
	private static long timeStart, timeEnd, timeSpent;
	/**
	 * Total size used as the progress denominator: (chunks - 1) * 64 + last chunk length + 1, so 3
	 * chunks ending in a 10-byte chunk give 2*64 + 10 + 1 = 139.
	 */
	private static int fullSize;

	// Handler on dialog
	private static TouchTagDialog ttl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_ftsf_activity);

		// The tag request is made before the touch prompt is shown; onTagDetectedAction later
		// tells the prompt a tag was found.
		mNfc.requestTag();
		
		ttl = new TouchTagDialog(this);
		ttl.show();
		
		// Don't check tag at first interface.
		// Let it request tag itself.
		state = State.BLANK_STATE;
		// These statics outlive an activity instance, so they are reset on every create.
		isCancel = false;
		index = 0;

		findViewById();
		setActionListener();
	}
	
	/**
	 * Empty override, so no board check runs for this screen.
	 */
	@Override
	protected void checkInfoBoard() {}

	/**
	 * Overriding this method makes a tag touch start or resume the transfer
	 * of the loaded file.
	 */
	@Override
	protected void onTagDetectedAction() {
		ttl.foundTag();

		try {
			// A first touch in BLANK_STATE only moves to IDLE_STATE; ACTIVE or PAUSE starts the
			// worker; IDLE and TRANSFER ignore the touch, and any exception is swallowed.
			switch (state) {
			case BLANK_STATE:
				changeState(State.IDLE_STATE);
				break;
			case ACTIVE_STATE:
				startWorkerThread();
				break;
			case PAUSE_STATE:
				startWorkerThread();
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		// To prevent meaningless Back Button behavior, it can ignore
		// default behavior at some state.
		switch (state) {
		// Back is refused only while sending; every other state finishes normally.
		case TRANSFER_STATE:
			Tools.showToast(this, "File is sending.\nPlease wait just a moment.");
			break;
		default:
			super.onBackPressed();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		case SELECT_PHOTO:
			// A cancelled picker leaves state and data untouched.
			if (resultCode == RESULT_OK) {
				Uri selectedImageURI = imageReturnedIntent.getData();
				final String filePath = getRealPathFromURI(selectedImageURI);
				Log.i(FileTransfer.class.getSimpleName() + "$filepath", filePath);

				// Don't show any progress in here, just put into the background
				// work
				new Thread(new Runnable() {
					@Override
					public void run() {
						filename = filePath;
						data  = mNfc.divideFile(filename);

						// An empty chunk array means the file could not be read, and no transfer
						// starts.
						if (data.length == 0) {
							Tools.showToast(getActivity(),
									"File is not found, Please select image file from local storage.");
						} else {
							fullSize = (data.length - 1) * 64 + data[data.length-1].length + 1;
							index = 0;
							addImageView();
							startWorkerThread();
						}
					}
				}).start();
			}
			break;
		default:
			break;
		}
	}

	/** It convert Uri, which is URL, into real system path. */
	private String getRealPathFromURI(Uri contentURI) {
		String result;
		Cursor cursor = getContentResolver().query(contentURI, null, null,
				null, null);
		// With no cursor from the resolver, the Uri's own path is used instead.
		if (cursor == null) {
			result = contentURI.getPath();
		} else {
			cursor.moveToFirst();
			// The path comes from the DATA column of the first row.
			int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			result = cursor.getString(idx);
			cursor.close();
		}

		return result;
	}

	/** Get all View Object */
	private void findViewById() {
		sendButton = (Button) findViewById(R.id.btn_file_transfer);
		progressView = (TextView) findViewById(R.id.txt_progress);
		progressBar = (ProgressBar) findViewById(R.id.pgb_transfer);
		imageView = (ImageView) findViewById(R.id.img_view);
		txtNameFile = (TextView) findViewById(R.id.txt_name);

		// The progress text stays hidden until updateProgress first shows it.
		progressView.setVisibility(View.INVISIBLE);
	}

	/** Set ActionListener */
	private void setActionListener() {
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// BLANK and IDLE open the chooser, TRANSFER pauses, ACTIVE and PAUSE rebuild the
				// worker to resume from the stored index.
				switch (state) {
				case BLANK_STATE:
				case IDLE_STATE:
					chooseFileDialog();
					break;
				case ACTIVE_STATE:
					startWorkerThread();
					break;
				case TRANSFER_STATE:
					// Leaving TRANSFER_STATE makes onLoopCondition false, so the loop stops after
					// its current step.
					changeState(State.PAUSE_STATE);
					break;
				case PAUSE_STATE:
					startWorkerThread();
					break;
				default:
					break;
				}
			}
		});

		sendButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				switch (state) {
				case BLANK_STATE:
				case IDLE_STATE:
					chooseFileDialog();
					break;
				case TRANSFER_STATE:
				case PAUSE_STATE:
					// Cancel moves to IDLE_STATE, which ends the loop and clears the view; index
					// is left as is until the next file load sets it to 0.
					changeState(State.IDLE_STATE);
					Tools.showToast(getActivity(), "Cancel file.");
					txtNameFile.setText("");
					progressView.setVisibility(View.INVISIBLE);
					progressBar.setProgress(0);
					imageView.setImageDrawable(null);
					break;
				default:
					break;
				}

				// Returning true consumes the touch, so the click handler does not also run with the
				// state just set.
				return true;
			}
		});
	}

	// Worker thread -------------------------------------------------------
	protected void startWorkerThread() {
		// Each call assigns a new SICForeverThread to mForeverThread; its pre hook sets
		// TRANSFER_STATE, the exact state its loop condition requires.
		mForeverThread = new SICForeverThread() {
			@Override
			protected void onPreForeverThread() {
				changeState(State.TRANSFER_STATE);
				
				timeStart = System.currentTimeMillis();
			}

			@Override
			protected void onPostForeverThread() {
				try {
					// A failure to close the tag is only logged.
					mNfc.close();
				} catch (Exception e) {
					Log.d(FileTransfer.class.getSimpleName() + "$TransferThread", "NFC service exception");
				}
			}

			@Override
			protected boolean onLoopCondition() {
				return state.equals(State.TRANSFER_STATE);
			}

			@Override
			protected void onForeverThread() {
				try {

					// The current index is passed in and the returned one stored, so a paused
					// transfer resumes where it stopped.
					index = mNfc.fileTansfer(data, index);
					
				} catch (Exception e) {
					// If the tag is still present, the failing chunk is skipped; if not, the state
					// pauses with index kept so a later touch resumes.
					if (mNfc.isTagAlive())
						index++;
					else
						changeState(State.PAUSE_STATE);
				}

				// Bytes sent are estimated as index * 64; with 3 chunks and fullSize 139, index 3
				// gives 192, which is at least 139 and ends the transfer.
				updateProgress(index * 64);
			}
		};
	}

	/**
	 * This method is need to update GUI ProgressBar, because we can't do on
	 * WorkerThread.
	 * 
	 * @param currentSize number of bytes sent so far
	 */
	public void updateProgress(final int currentSize) {
		if (progressBar != null) {
			// Multiplying before dividing keeps integer precision: max 100, 64 of 139 bytes gives
			// 6400 / 139 = 46.
			final int progress = progressBar.getMax() * currentSize / fullSize;

			// Change to ready state when file is sent fully.
			if (currentSize >= fullSize) {
				// On completion the state goes to BLANK, ending the loop, and the UI runnable
				// below then resets index and moves to IDLE.
				timeEnd = System.currentTimeMillis();
				timeSpent = timeEnd - timeStart;
				
				changeState(State.BLANK_STATE);
				Tools.showToast(this, "File transfer complete.");
			}

			// Show status on animation
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The IDLE branch is reached after a long-click cancel and clears the preview,
					// progress and name.
					if (state.equals(State.IDLE_STATE)) {
						progressView.setVisibility(View.INVISIBLE);
						progressBar.setProgress(0);
						imageView.setImageDrawable(null);
						filename = "";
						txtNameFile.setText(FileUtils.getFileNameFromFilePath(filename));
					} else {
						progressBar.setProgress(progress);
						progressView.setVisibility(View.VISIBLE);
						
						if (currentSize >= fullSize) {
							progressView.setText(""+fullSize+" Bytes.  Time spent : " + ((double)timeSpent/1000) + " sec.");
							
							// Turn back to finish some round.
							index = 0;
							// IDLE makes the next click open the chooser again.
							changeState(State.IDLE_STATE);
						} else
							progressView.setText(""+currentSize+"/"+fullSize+" Bytes.");
					}
				}
			});
		}
	}

	/** Change a internal state and GUI */
	protected void changeState(final State st) {
		// The state changes at once on the calling thread; the posted runnable reads state when it
		// runs, so it shows the latest state, not necessarily st.
		state = st;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (state) {
				case BLANK_STATE:
					sendButton.setText("Choose File");
					break;
				case IDLE_STATE:
					sendButton.setText("Choose File");
					break;
				case ACTIVE_STATE:
					sendButton.setText("Transfer");
					break;
				case TRANSFER_STATE:
					sendButton.setText("Pause/Stop");
					break;
				case PAUSE_STATE:
					// Index 0 means nothing was sent yet, so the user is asked to touch the tag
					// rather than told it paused.
					if (index == 0) {
						sendButton.setText("Transfer/Stop");
						Tools.showToast(getActivity(), "Please touch tag.");
					} else {
						sendButton.setText("Resume/Stop");
						Tools.showToast(getActivity(), "Pause.");
					}
					break;
				default:
					break;
				}
				
				// The name under the button is refreshed on every state change.
				txtNameFile.setText(filename);
			}
		});
	}

	// Back Processing -------------------------------------------------------
	private void chooseFileDialog() {

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				boolean result = false;

				// Accept the file if its name ends with the extension of a
				// known file type that belongs to the image category.
				for (FileHandler.FileType fileType : FileHandler.FileType.values()) {
					if (filename.endsWith(fileType.getType())) {
						// A name is accepted when its ending matches a FileType whose code
						// contains every bit of the Image code.
						if ((fileType.getCode() & FileHandler.FileType.Image.getCode()) == FileHandler.FileType.Image.getCode()) {
							result = true;
							break;
						}
					}
				}

				return result;
			}
		};

		SICExplorer.loadFileList(filter);
		final Dialog dialogFile = SICExplorer.onCreateDialog(1000, this);
		dialogFile.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false lets the dialog still handle Back and close itself.
				if (keyCode == KeyEvent.KEYCODE_BACK)
					isCancel = true;

				return false;
			}
		});

		dialogFile.show();

		// The worker is started from the dismiss listener, so it reads the chosen file only after
		// the dialog has closed.
		final Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread once the explorer dialog has closed. isCancel tells a
				// Back dismissal apart from a file choice.
				if (isCancel)
					isCancel = false;
				else {
					// The explorer's chosen name is relative to the default work folder.
					filename = FileUtils.DEFAULT_WORK_FOLDER + SICExplorer.getmChosenFile();
					data = mNfc.divideFile(filename);

					if (data.length == 0) {
						Tools.showToast(getActivity(),
								"File is not found, Please select image file from local storage.");
						return;
					}
					
					fullSize = (data.length - 1) * 64 + data[data.length-1].length + 1;
					index = 0;
					addImageView();
					startWorkerThread();
				}
			}
		});
		dialogFile.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Every dismissal starts the worker; each dialog gets its own new thread, so each
				// is started only once.
				worker.start();
			}
		});
	}

	/** Load image into imageView according to file path in the filename */
	protected void addImageView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				File imgFile = new File(filename);
				// No preview is shown for a path that does not exist.
				if (imgFile.exists()) {
					// Decode a downsampled bitmap to keep memory use low.
					imageView.setImageBitmap(FileTransfer.decodeFile(imgFile, 1024, 768));

					txtNameFile.setText(FileUtils.getFileNameFromFilePath(filename));
				}
			}
		});
	}

	/** Decode file that can handle over memory issue. */
	public static Bitmap decodeFile(File f, int WIDTH, int HIGHT) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image bounds, without allocating pixels.
			options.inJustDecodeBounds = true;
			FileInputStream bounds = new FileInputStream(f);
			BitmapFactory.decodeStream(bounds, null, options);
			bounds.close();

			final int REQUIRED_WIDTH = WIDTH;
			final int REQUIRED_HIGHT = HIGHT;
			int scale = 1;
			// The scale doubles while half the scaled size stays at least the target on both
			// sides: 4000x3000 with 1024x768 gives scale 2, decoding at 2000x1500.
			while ((options.outWidth / scale / 2 >= REQUIRED_WIDTH)
					&& (options.outHeight / scale / 2 >= REQUIRED_HIGHT))
				scale *= 2;

			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = scale;
			FileInputStream in = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(in, null, options2);
			in.close();
		} catch (IOException e) {
		}
		// Null is returned when reading fails or the stream cannot be decoded.
		return bitmap;
	}

	/** Definition of state */
	private static enum State {
		BLANK_STATE, IDLE_STATE, ACTIVE_STATE, TRANSFER_STATE, PAUSE_STATE
	}

}
