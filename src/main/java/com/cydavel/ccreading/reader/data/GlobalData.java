package com.cydavel.ccreading.reader.data;

/**
 * App-wide values set at run time.
 */
public class GlobalData {
	/** 1 when the registered phone may use China Mobile login and billing (CmccAuthHelper). */
	public static int cmccFlag = 0;
}
