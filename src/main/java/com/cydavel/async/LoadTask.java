package com.cydavel.async;

/**
 * A piece of loading work that runs off the UI thread and can be cancelled.
 */
public interface LoadTask {
    void start();

    void cancel();
}
