package com.cydavel.ccreading.reader.utils;

/**
 * Payment outcome callbacks fired by LifecycleDispatcher in registration order.
 */
public interface LifecycleListener {
    void onPaymentSucceeded();

    void onPaymentFailed();

    void onPaymentCanceled();
}
