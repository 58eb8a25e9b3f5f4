package com.cydavel.ccreader.codelib.io;

import android.text.TextUtils;

/**
 * Decides whether the phone can use China Mobile's login and billing: 1 when the SIM's IMSI is a
 * China Mobile one (MCC 460, MNC 00/02/04/07/08), the network is known and a phone number is
 * given; otherwise 0.
 */
public class CmccAuthHelper {
	private static final String[] CMCC_PREFIXES = {"46000", "46002", "46004", "46007", "46008"};

	public static int checkCmccLogin(String sim, String network, String phone) {
		if (TextUtils.isEmpty(sim) || TextUtils.isEmpty(network) || TextUtils.isEmpty(phone)) {
			return 0;
		}
		for (String prefix : CMCC_PREFIXES) {
			if (sim.startsWith(prefix)) {
				return 1;
			}
		}
		return 0;
	}

	public static int checkLogin(String sim, String network, String phone) {
		return checkCmccLogin(sim, network, phone);
	}

	public static int authenticate(String sim, String network, String phone) {
		return checkCmccLogin(sim, network, phone);
	}
}
