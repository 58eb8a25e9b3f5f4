package com.cydavel.ccreading.reader.utils;

/**
 * Callbacks fired by LifecycleDispatcher in registration order.
 */
public interface LifecycleListener {
    void onStart2();

    void onPause2();

    void onResume2();
}
