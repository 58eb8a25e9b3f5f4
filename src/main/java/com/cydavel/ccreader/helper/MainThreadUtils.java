/*
 * Offers static helpers shared by loader classes: running a Runnable on the UI thread, reaching
 * the application Context, and a LoadCallback contract with a no-op EmptyCallback implementation.
 */
package com.cydavel.ccreader.helper;

import android.content.Context;
import android.os.Looper;

import com.cydavel.ccreader.application.ReaderApplication;

public class MainThreadUtils {
    /**
     * 在UI线程执行 runnable，已在UI线程时直接执行
     */
    public static void runOnUiThread(final Runnable runnable) {
        if (runnable != null) {
            // Compares the current thread with the main Looper's thread. On the main thread the
            // runnable runs synchronously before this method returns.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                runnable.run();
            } else {
                // Off the main thread the runnable is queued on the application's handler and runs
                // later. This method returns before it does.
                ReaderApplication.getHandler().post(runnable);
            }
        }
    }


    /**
     * 获取Context
     */
    public static Context getAppContext() {
        return ReaderApplication.getContext();
    }

    /**
     * Results travel as varargs, so each implementer must know the order in which callers pass
     * their arguments.
     */
    public interface LoadCallback {

        void onLoaded(Object... args);

        boolean isCancelled();

        void onError(Object... args);
    }

    /**
     * Ignores every result, and isCancelled always reports false.
     */
    public static class EmptyCallback implements LoadCallback {

        @Override
        public void onLoaded(Object... args) {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void onError(Object... args) {
        }

    }
}
