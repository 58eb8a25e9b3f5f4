package com.cydavel.ccreading.reader.utils;

/**
 * Callbacks fired by LifecycleDispatcher in registration order.
 */
public interface LifecycleListener {
    void onStart();

    void onPause2();

    void onResume2();
}
