package com.cydavel.ccreader.util;

public class StringUtils {

	/** A bookmark's text for one list line: null becomes "", runs of white space one space. */
	public static String convert(String text) {
		if (text == null) {
			return "";
		}
		return text.replaceAll("\\s+", " ").trim();
	}
}
