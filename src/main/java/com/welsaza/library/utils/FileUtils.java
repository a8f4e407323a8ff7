/*
 * Builds the app's work and tmp folder paths under external storage and wraps java.io.File checks,
 * folder creation and deletion as one-call helpers that take path strings.
 */
package com.welsaza.library.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {
	public static final String DEFAULT_WORK_FOLDER = Environment.getExternalStorageDirectory().getPath()
			+ File.separator + "SIC4310" + File.separator;
	public static final String DEFAULT_TMP_FOLDER = DEFAULT_WORK_FOLDER + "tmp" + File.separator;

	public static boolean checkIfFileExistAndNotEmpty(String path) {
		File file = new File(path);
		return file.isFile() && file.length() > 0;
	}

	public static boolean checkIfFolderExists(String path) {
		return new File(path).isDirectory();
	}

	public static boolean createFolder(String path) {
		// Also false when the folder already exists.
		return new File(path).mkdirs();
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	public static String getFileNameFromFilePath(String path) {
		// Without a separator the whole path comes back; a trailing separator gives "".
		return path.substring(path.lastIndexOf(File.separatorChar) + 1);
	}
}
