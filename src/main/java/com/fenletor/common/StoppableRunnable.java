package com.fenletor.common;

/**
 * A Runnable that can be stopped before it runs: once stop() is called, run() does nothing.
 */
public abstract class StoppableRunnable implements Runnable {
    private volatile boolean stopped = false;

    public abstract void stoppableRun();

    public void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        if (!stopped) {
            stoppableRun();
        }
    }
}
