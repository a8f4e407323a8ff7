/*
 * Shows a splash screen, then prepares the work folder and hands over to MainPage. A background
 * thread waits between two fades, starts MainPage, then copies bundled raw resources into the work
 * folder and finishes this activity. When the file "115" is missing or empty, older numbered files
 * and hex files are deleted first. Fades go through setAnime on the UI thread, using the static
 * layout.
 */
package com.welsaza.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.welsaza.library.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TitlePage extends Activity {

	/**
	 * Static so the UI-thread runnable in setAnime can reach it; assigned in onCreate before the
	 * first animation.
	 */
	private static RelativeLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dem_title);
		layout = (RelativeLayout) findViewById(R.id.lay_relative);

		this.setAnime(R.anim.fade_out);

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(2500);
					setAnime(R.anim.fade_in);
					Thread.sleep(1500);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}

				// MainPage starts before the file work below; this thread keeps copying and calls
				// finish() only after the last copy.
				startActivity(new Intent(getApplicationContext(),
						MainPage.class));

				// if the log file is missing, remove old log and firmware files
				if (!FileUtils.checkIfFileExistAndNotEmpty(FileUtils.DEFAULT_WORK_FOLDER + "115")) {
					// Since filedump skips non-empty targets, deleting 4310_full.hex and
					// eink_v1_10.hex here lets them be rewritten from the bundled resources below.
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "114");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "113");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "112");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "111");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "110");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "109");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "108");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "107");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "106");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "105");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "104");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "103");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "102");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "101");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "100");

					//Firmwares for device SIC4310
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "4310_full.hex");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "4310_epd.hex");
					FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + "eink_v1_10.hex");
				}

				// The folders must exist before filedump, whose FileOutputStream fails with an
				// IOException in a missing folder.
				if (!FileUtils.checkIfFolderExists(FileUtils.DEFAULT_WORK_FOLDER)) {
					FileUtils.createFolder(FileUtils.DEFAULT_WORK_FOLDER);
				}
				if (!FileUtils.checkIfFolderExists(FileUtils.DEFAULT_TMP_FOLDER)) {
					FileUtils.createFolder(FileUtils.DEFAULT_TMP_FOLDER);
				}
				// dump console log file
				filedump("115", R.raw.log);

				//Firmwares for SIC4310
				filedump("4310_full.hex", R.raw.full);
				filedump("eink_v1_10.hex", R.raw.epd);

				//Demo images for file transfer
				filedump("baby.jpg", R.raw.image0);
				filedump("tree.jpg", R.raw.image1);
				// Runs on the worker thread once every copy has been attempted, removing the
				// splash from the back stack.
				finish();
			}
		}).start();
	}

	/**
	 * Copies a raw resource into the work folder only when the target is missing or empty, so
	 * existing non-empty files are kept. On an IOException the partial file is removed, so the next
	 * start copies it again.
	 */
	protected void filedump(String filename, int Resourceid) {
		InputStream input = null;
		boolean checkExist = FileUtils.checkIfFileExistAndNotEmpty(FileUtils.DEFAULT_WORK_FOLDER + filename);

		try {
			if (!checkExist) {
				File path = new File(FileUtils.DEFAULT_WORK_FOLDER + filename);
				input = this.getResources().openRawResource(Resourceid);

				OutputStream myOutput = new FileOutputStream(path);
				byte[] buf = new byte[1024];
				int len;
				// Copies in 1024-byte chunks until read returns -1; a 2500-byte resource is
				// written as 1024, 1024 and 452 bytes.
				while ((len = input.read(buf)) > 0) {
					myOutput.write(buf, 0, len);
				}
				myOutput.close();
				input.close();
			}
		} catch (IOException e) {
			FileUtils.deleteFile(FileUtils.DEFAULT_WORK_FOLDER + filename);
		}

	}

	/**
	 * Called from the worker thread, so the animation is posted to the UI thread; it returns at
	 * once, leaving the caller's sleeps to set the gap between fades.
	 */
	protected void setAnime(final int Resid) {
		runOnUiThread(new Runnable() {
			public void run() {
				Animation mLoadAnimation = AnimationUtils.loadAnimation(
						getApplicationContext(), Resid);
				layout.startAnimation(mLoadAnimation);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}

			}
		});
	}
}
