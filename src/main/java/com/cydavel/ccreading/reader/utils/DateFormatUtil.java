/*
 * Converts a millisecond epoch timestamp held in a string to date text in the device's default
 * time zone.
 */
package com.cydavel.ccreading.reader.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {
	public static String formatTime(String timeStamp,String format){
		if (timeStamp == null
				|| timeStamp.isEmpty()
				|| timeStamp.equals("null")) {
			return "";
		}

		if (format == null || format.isEmpty()) {
			format = "yyyy-MM-dd HH:mm:ss";
		}

			// Non-numeric text makes Long.valueOf throw NumberFormatException here.
			return new SimpleDateFormat(format)
					.format(new Date(Long.valueOf(timeStamp)));
	}
}
