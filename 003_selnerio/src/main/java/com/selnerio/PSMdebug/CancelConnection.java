package com.selnerio.PSMdebug;

class CancelConnection
        extends Thread {

    // A wake that comes while the thread is busy or not yet waiting stays as a permit, so it is
    // not lost.
    final java.util.concurrent.Semaphore wakeups = new java.util.concurrent.Semaphore(0);

    public CancelConnection() {
    }

    public void run() {

        while (true) {

            // Each wake sends exactly one cancel, then the thread waits again.
            wakeups.acquireUninterruptibly();  // Until wakeThread is called
            JFunc.sendCancel();
            PSMdebug.wakeThread(1, 3, 4);
        }
    }
}
