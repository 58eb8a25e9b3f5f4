package com.cydavel.ccreading.reader.data;

import android.os.Environment;

/**
 * Server addresses and local folders. Every server URL comes from one setting, see setServer.
 */
public class ApiConfig {

	// Server (no trailing '/'; every path the callers append starts with '/')
	public static String baseUrl;
	public static String BASE_URL;
	public static String SERVER_URL;
	public static String WEB_BASE_URL;
	public static String SHARE_URL;
	public static String SHARE_BASE_URL;

	// Local folders
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CCReader";
	public static final String IMAGE_BASE_PATH = ROOT_PATH + "/image";
	public static final String BOOK_DIR = ROOT_PATH + "/book";
	public static final String BOOK_PATH = BOOK_DIR;
	public static final String DATA_PATH = ROOT_PATH + "/data";
	public static String dataDir = DATA_PATH;
	public static String cacheDir = ROOT_PATH + "/cache";
	public static String downloadDir = ROOT_PATH + "/download";

	// Request param "yxs" of /book/rep.htm
	public static int YXS = 0;

	// Carrier login state, set at login / registration
	public static int cmccLoginState = 0;
	public static int cmccLogin = 0;
	public static int loginType = 0;

	static {
		setServer("http://127.0.0.1:8080");
	}

	/**
	 * Points every server URL at url (e.g. "http://127.0.0.1:8080").
	 */
	public static void setServer(String url) {
		baseUrl = url;
		BASE_URL = url;
		SERVER_URL = url;
		WEB_BASE_URL = url;
		SHARE_URL = url + "/share/book/";
		SHARE_BASE_URL = url;
	}
}
