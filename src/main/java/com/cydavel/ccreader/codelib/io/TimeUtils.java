package com.cydavel.ccreader.codelib.io;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

	/** Now as yyyyMMddHHmmss digits: the shelf stores it unquoted, sorts by it and parses it back in that pattern. */
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
