package com.cydavel.codelib.crypto.hash;

import com.cydavel.ccreading.reader.hash.Md5Utils;

/**
 * The "sign" request param: lower-case hex MD5 of the UTF-8 text (channel id + salt + value).
 */
public class SignUtils {

	public static String sign(String text) {
		return Md5Utils.stringMd5(text);
	}

	public static String md5(String text) {
		return Md5Utils.stringMd5(text);
	}
}
