/*
 * Logging entry points whose bodies are all empty, so every call produces no output.
 */
package com.cydavel.ccreading.reader.utils;

public class LogUtil {

	public static void log(String str){
	}
	
	public static void log(String tag,String str){
	}
	
	public static void logTagged(String str,String tag){
	}
	
	public static void logEnabled(String str,String tag, boolean enabled){
	}
}
