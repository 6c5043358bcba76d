package com.selnerio.PSMdebug;

class CancelConnection
        extends Thread {

    public CancelConnection() {
    }

    public void run() {

        while (true) {

            // Each resume() sends exactly one cancel, then the thread parks again.
            suspend();  // Until resume is called
            JFunc.sendCancel();
            PSMdebug.wakeThread(1, 3, 4);
        }
    }
}
