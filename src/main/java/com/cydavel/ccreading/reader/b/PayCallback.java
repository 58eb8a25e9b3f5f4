package com.cydavel.ccreading.reader.b;

/**
 * The choice made in the chapter pay dialog.
 */
public interface PayCallback {
    /** payWay 0 is coins, 1 phone bill; refresh asks for the chapter state to be read again. */
    void onPay(int payWay, boolean refresh);

    void onCancel();
}
