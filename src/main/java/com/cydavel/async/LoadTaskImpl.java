package com.cydavel.async;

/**
 * Runs execute() once on its own thread. A task cancelled before its thread gets going does not
 * run at all; a running one is interrupted.
 */
public abstract class LoadTaskImpl implements LoadTask {
    private volatile boolean cancelled = false;
    private Thread thread;

    public abstract void execute();

    @Override
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    execute();
                }
            }
        }, "LoadTask");
        thread.start();
    }

    @Override
    public synchronized void cancel() {
        cancelled = true;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
