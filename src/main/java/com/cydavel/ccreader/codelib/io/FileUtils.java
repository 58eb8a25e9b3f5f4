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
 * Reads and writes whole files: by path, or (with a Context) in the app's internal files dir.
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
}
