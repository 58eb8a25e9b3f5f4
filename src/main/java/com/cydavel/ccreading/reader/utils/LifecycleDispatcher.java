/*
 * Fans payment outcomes out to registered LifecycleListener objects. getInstance hands out one
 * lazily created instance, but the listener list is static, so it is shared across the whole
 * process. Each dispatch method calls the matching callback on every listener in the order they
 * were added.
 */
package com.cydavel.ccreading.reader.utils;

import android.content.Context;

import java.util.ArrayList;

public class LifecycleDispatcher {
    private static final ArrayList<LifecycleListener> listeners = new ArrayList<LifecycleListener>();
    private static LifecycleDispatcher instance;
    private Context context;

    private LifecycleDispatcher(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's Context is kept; Contexts passed on later calls are ignored.
     */
    public synchronized static LifecycleDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new LifecycleDispatcher(context);
        }
        return instance;
    }

    public void dispatchPaymentSucceeded() {
        for (LifecycleListener l : LifecycleDispatcher.listeners) {
            l.onPaymentSucceeded();
        }
    }

    public void dispatchPaymentFailed() {
        for (LifecycleListener l : LifecycleDispatcher.listeners) {
            l.onPaymentFailed();
        }
    }

    public void dispatchPaymentCanceled() {
        for (LifecycleListener l : LifecycleDispatcher.listeners) {
            l.onPaymentCanceled();
        }
    }

    /**
     * Listeners are compared with equals, so adding the same one twice leaves a single entry and
     * one callback per dispatch.
     */
    public void addListener(LifecycleListener l) {
        if (!LifecycleDispatcher.listeners.contains(l)) {
            LifecycleDispatcher.listeners.add(l);
        }
    }

    public void removeListener(LifecycleListener l) {
        if (LifecycleDispatcher.listeners.contains(l)) {
            LifecycleDispatcher.listeners.remove(l);
        }
    }
}
