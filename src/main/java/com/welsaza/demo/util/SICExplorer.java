package com.welsaza.demo.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welsaza.library.utils.FileHandler;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Static file picker over the work folder. The listing and the chosen name are shared
 * process-wide.
 */
public class SICExplorer {

	private static String[] mFileList;

	private static String mChosenFile = "";

	/**
	 * Load File List of Default Working Folder
	 */
	public static void loadFileList() {
		loadFileList(FileHandler.DEFAULT_WORK_FOLDER);
	}

	/**
	 * Load File List of Append Working Folder
	 * @param path
	 */
	public static void loadFileList(String path) {
		File mPath = new File(path);
		try {
			// Creates the folder if it is missing. A SecurityException is ignored, and exists()
			// decides the outcome.
			mPath.mkdirs();
		} catch (SecurityException e) {
		}
		if (mPath.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File filefolder, String filename) {
					File sel = new File(filefolder, filename);
					for (FileHandler.FileType type : FileHandler.FileType.values()) {
						// A match anywhere in the name counts, not only at the end. Directories
						// are always accepted.
						if (filename.contains(type.getType())) {
							return true;
						}
					}
					return sel.isDirectory();
				}
			};
			// list returns null when the path cannot be listed. onCreateDialog handles a null
			// list.
			mFileList = mPath.list(filter);
		} else {
			mFileList = new String[0];
		}
	}

	/**
	 * Load File List of Default Working Folder by FilenameFilter
	 * @param filter
	 */
	public static void loadFileList(FilenameFilter filter) {
		String path = FileHandler.DEFAULT_WORK_FOLDER;
		// The type-filtered listing runs first, then is overwritten by the caller's filter.
		loadFileList(path);	
		File mPath = new File(path);
		try {
			mPath.mkdirs();
		} catch (SecurityException e) {
		}
		if (mPath.exists()) {
			
			mFileList = mPath.list(filter);
		} else {
			mFileList = new String[0];
		}
	}

	/**
	 *  button callback of Explorer
	 * @param id
	 * @param context
	 * @return
	 */
	public static Dialog onCreateDialog(int id, Context context) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		switch (id) {
		// Only id 1000 gets a title and items. A null list returns a created but unshown dialog.
		case 1000:
			builder.setTitle("Choose your file");
			if (mFileList == null) {
				dialog = builder.create();
				break;
			}
			builder.setItems(mFileList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// mFileList is read at click time, so reloading while the dialog is open
					// changes what which points to.
					setmChosenFile(mFileList[which]);
				}
			});
			// falls through to show the file list
		default:
			dialog = builder.show();
			break;
		}
		return dialog;
	}

	/**
	 *  Provide Chosen File String
	 * @see {@link String} mChosenFile
	 * @return
	 */
	public static String getmChosenFile() {
		return mChosenFile;
	}

	/**
	 * Force set Chosen File.
	 * @param mChosenFile
	 */
	public static void setmChosenFile(String mChosenFile) {
		SICExplorer.mChosenFile = mChosenFile;
	}
}
