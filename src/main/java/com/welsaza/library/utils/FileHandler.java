package com.welsaza.library.utils;

public class FileHandler {
	public static final String DEFAULT_WORK_FOLDER = FileUtils.DEFAULT_WORK_FOLDER;

	/**
	 * getType() is the extension a file name ends with (SICExplorer's own listing finds it anywhere in
	 * the name). A picture type's code holds every bit of Image's.
	 * Image is a category, and its type "/" is in no file name.
	 */
	public enum FileType {
		Image("/", 0x10),
		jpg(".jpg", 0x11),
		jpeg(".jpeg", 0x12),
		png(".png", 0x13),
		bmp(".bmp", 0x14),
		gif(".gif", 0x15),
		hex(".hex", 0x20);

		private final String type;
		private final int code;

		FileType(String type, int code) {
			this.type = type;
			this.code = code;
		}

		public String getType() {
			return type;
		}

		public int getCode() {
			return code;
		}
	}
}
