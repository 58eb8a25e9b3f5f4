package com.cydavel.ccreader.codelib.io;

import java.io.File;

/**
 * Folder helpers.
 */
public class FileUtils2 {

	public static void makeDirs(String path) {
		new File(path).mkdirs();
	}

	/** Deletes everything inside the folder path; the folder itself stays. */
	public static void cleanDirectory(String path) {
		File[] children = new File(path).listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
	}

	/**
	 * Deletes file; a folder goes with all it holds. Mode 1 is used for a book's folder, 2 for a
	 * single file: both are removed the same way.
	 */
	public static void clean(File file, int mode) {
		delete(file);
	}

	private static void delete(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		}
		file.delete();
	}
}
