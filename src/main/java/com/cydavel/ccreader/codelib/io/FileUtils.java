package com.cydavel.ccreader.codelib.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes whole files: by path, or (with a Context) in the app's internal files dir;
 * makes, empties and deletes folders.
 */
public class FileUtils {

	public static String readFile(String path) throws IOException {
		return new String(readAll(new FileInputStream(path)), "UTF-8");
	}

	/** Reads the internal file name; null when it is missing or unreadable. */
	public static String readFile(String name, Context context) {
		try {
			return new String(readAll(context.openFileInput(name)), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public static String readInternal(String name, Context context) {
		return readFile(name, context);
	}

	public static void writeFile(String path, byte[] data, boolean append) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			write(new FileOutputStream(file, append), data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Replaces the internal file name with data. */
	public static void writeFile(String name, byte[] data, Context context) {
		try {
			write(context.openFileOutput(name, Context.MODE_PRIVATE), data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeInternal(String name, byte[] data, Context context) {
		writeFile(name, data, context);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void write(OutputStream out, byte[] data) throws IOException {
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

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
