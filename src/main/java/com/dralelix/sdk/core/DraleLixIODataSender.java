/*
 * Sends outgoing packet blocks and queues the ones that require an acknowledgement for a
 * stop-and-wait worker. txThread sends one queued block at a time and waits up to ACK_TIMEO ms for
 * receivedAck before moving on, so only one block awaits an ack at any moment. Each finished block
 * goes to notifyCallbackQ. A second thread then reports success or an error to the block's
 * listener, which keeps listener code off the sending thread.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.util.concurrent.LinkedBlockingQueue;

public enum DraleLixIODataSender {
    INSTANCE;

    private static final String TAG = "DraleLixIODataSender";

    /**
     * Milliseconds txThread waits for an ack; Q_LENGTH caps how many ack-requiring blocks can be
     * pending.
     */
    private static final int ACK_TIMEO = 2000;
    private static final int Q_LENGTH = 16;

    private volatile Object ackLock = new Object();
    private volatile DraleLixIOSenderBlock senderBlock;

    private LinkedBlockingQueue<DraleLixIOSenderBlock> txQ = new LinkedBlockingQueue<>(Q_LENGTH);
    private LinkedBlockingQueue<DraleLixIOSenderBlock> notifyCallbackQ = new LinkedBlockingQueue<>();


    /**
     * Instance field initialisers run before this body, so both threads already exist when they
     * are started here.
     */
    DraleLixIODataSender() {
        txThread.start();
        notifyCallbackThread.start();
    }

    void sendAck(DriverModuleListener listener, DQUnit dqUnit, byte[] packet) {
        listener.sendData(dqUnit, packet);
    }

    /**
     * Blocks without an ack request are sent on the caller's thread and return send's result;
     * others return false when the queue of 16 is full.
     */
    boolean sendData(DraleLixIOSenderBlock senderBlock) {
        if (senderBlock == null || !senderBlock.isReady()) { return false; }

        if (senderBlock.requiresAck()) {
            return txQ.offer(senderBlock);
        } else {
            return senderBlock.send();
        }
    }

    /**
     * The ack's content is not inspected: it marks whichever block is currently waiting, and it is
     * ignored when none is.
     */
    void receivedAck(byte[] ack) {
        synchronized (ackLock) {
            if (senderBlock != null) {
                senderBlock.wasAcked = true;
                ackLock.notify();
            }
        }
    }


    private Thread txThread = new Thread( new Runnable() {
        private int txRetry;

        @Override
        public void run() {
            while (true) {
                try {
                    DraleLixIOSenderBlock block = txQ.take();

                    synchronized (ackLock) {

                        if (!block.isReady()) {
                            DQLog.w(TAG, "Packet cannot be sent!");
                            continue;
                        }
                        senderBlock = block;
                        // The block is sent while ackLock is held, so an ack arriving meanwhile
                        // blocks on the lock until wait releases it and cannot slip in before the
                        // wait starts.
                        block.send();

                        ackLock.wait(ACK_TIMEO); // notified by receivedAck()
                        senderBlock = null;
                        if (!block.wasAcked) {
                            // Blocks that time out carry DQError(1) to the listener's onACKError.
                            block.error = new DQError(1);
                        }

                        notifyCallbackQ.put(block);
                    }

                } catch (InterruptedException ie) {
                }
            }
        }
    });


    private Thread notifyCallbackThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    DraleLixIOSenderBlock block = notifyCallbackQ.take();

                    DriverModuleListener listener = block.getListener();
                    if (listener != null) {
                        if (block.wasAcked) {
                            listener.onACKReceived(block.getDQObject(),
                                    block.getDQRequest());
                        } else {
                            listener.onACKError(block.getDQObject(),
                                    block.getDQRequest(), block.error);
                        }
                    }

                } catch (InterruptedException ie) {
                }
            }
        }
    });

}
