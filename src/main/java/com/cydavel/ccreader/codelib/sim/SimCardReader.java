package com.cydavel.ccreader.codelib.sim;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reads the SIM card. Each method returns null when no usable SIM is in the phone or the
 * phone-state permission is missing.
 */
public class SimCardReader {

	/** The SIM's IMSI (subscriber id). */
	public static String getImsi(Context context) {
		TelephonyManager tm = readySim(context);
		if (tm == null) {
			return null;
		}
		try {
			return emptyToNull(tm.getSubscriberId());
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String readSimInfo(Context context) {
		return getImsi(context);
	}

	/** The SIM's serial number (ICCID). */
	public static String getSimSerial(Context context) {
		TelephonyManager tm = readySim(context);
		if (tm == null) {
			return null;
		}
		try {
			return emptyToNull(tm.getSimSerialNumber());
		} catch (SecurityException e) {
			return null;
		}
	}

	private static TelephonyManager readySim(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
			return null;
		}
		return tm;
	}

	private static String emptyToNull(String value) {
		return value == null || value.length() == 0 ? null : value;
	}
}
