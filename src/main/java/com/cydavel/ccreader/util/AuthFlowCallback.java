package com.cydavel.ccreader.util;

/**
 * The answer of an AuthFlowHelper dialog: 1 when the user agreed, 0 when the user declined.
 */
public interface AuthFlowCallback {
	void onResult(int result);
}
