package com.dralelix.dquidpmp2.btrouter.command;

import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.interfaces.BTRouterCommandDispatcherListener;
import com.dralelix.dquidpmp2.utils.DQPMP2Log;
import com.dralelix.sdk.core.DQData;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * BTRouterCommandDispatcher is the class that is used in the BTRouter to queue commands and send them one at a time to an attached DQ-BTRouterD unit, waiting for a reply or a timeout before sending the next one.
 * This class does not take into account the type of the command that is sent or the type of the reply.
 */
public class BTRouterCommandDispatcher {

    private static final String TAG = "BTRouterCommandDispatch";

    private volatile boolean runThread = true;

    private BTRouterCommandDispatcherListener mListener;
    private int mCommunicationTimeout;
    private final BlockingQueue<BTRouterCommand> mRequestBlockingQueue;
    /**
     * Starts with no permits. Each reply adds one. Permits left by a reply that arrives after its
     * command timed out are drained before the next command is sent.
     */
    private volatile Semaphore mSemaphore = new Semaphore(0);

    /**
     * The constructor of the class
     * @param listener The listener to listen to the requests/replies to the DQ-BTRouterD
     * @param communicationTimeout The amount of timeout to be accepted for the DQ-BTRouterD to respond to a request
     */
    public BTRouterCommandDispatcher(BTRouterCommandDispatcherListener listener, int communicationTimeout) {

        this.mListener = listener;
        this.mCommunicationTimeout = communicationTimeout;
        mRequestBlockingQueue = new LinkedBlockingQueue<BTRouterCommand>();

        // A single worker thread means at most one command is awaiting a reply, and commands go
        // out in queue order.
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                while(runThread) {
                    sendNextRequest();
                }
            }
        });
    }

    /**
     * Method to get the timeout for DQ-BTRouterD responses
     * @return The amount of timeout for DQ-BTRouterD responses
     */
    public int getCommunicationTimeout() {
        return mCommunicationTimeout;
    }

    /**
     * Method to set the timeout for DQ-BTRouterD responses
     * @param communicationTimeout The timeout to be set
     */
    public void setCommunicationTimeout(int communicationTimeout) {
        // Read in milliseconds by the worker. A new value applies from the next wait onward.
        this.mCommunicationTimeout = communicationTimeout;
    }

    /**
     * Method to send a command to the DQ-BTRouterD
     * @param commandId The id of the command that needs to be sent
     * @return true if the command has been successfully added to the queue, false if adding the command to the queue failed
     */
    public boolean sendCommandToBTRouter(int commandId) {
        return addCommandToQueue(new BTRouterCommand(commandId));
    }

    /**
     * Method to send a command to the DQ-BTRouterD
     * @param commandId The id of the command that needs to be sent
     * @param params The parameters of the command that needs to be sent
     * @return true if the command has been successfully added to the queue, false if adding the command to the queue failed
     */
    public boolean sendCommandToBTRouter(int commandId, Collection<Integer> params) {
        return addCommandToQueue(new BTRouterCommand(commandId, params));
    }

    /**
     * Method to send a command to the DQ-BTRouterD
     * @param commandId The id of the command that needs to be sent
     * @param data The byte array of the command that needs to be sent
     * @return true if the command has been successfully added to the queue, false if adding the command to the queue failed
     */
    public boolean sendCommandToBTRouter(int commandId, byte[] data) {
        return addCommandToQueue(new BTRouterCommand(commandId, data));
    }

    /**
     * Method to be called when receiving a command reply from the DQ-BTRouterD to release the permit for the next command to be sent
     * @param reply The command reply received by the DQ-BTRouterD
     */
    public void receivedCommandReply(BTRouterCommandReply reply) {
        // The reply's content and id are not checked. Any reply frees the wait for whichever
        // command is pending.
        mSemaphore.release();
    }

    /**
     * The added command will get sent to the DQ-BTRouterD by the dispatcher thread
     * @param command The command to be added to the queue
     * @return true if the command has been successfully added to the queue, false if adding the command to the queue failed
     */
    private boolean addCommandToQueue(BTRouterCommand command) {
        if(command == null) {
            return false;
        }

        try {
            // The queue is unbounded, so put only fails when the calling thread is interrupted.
            mRequestBlockingQueue.put(command);
        } catch (InterruptedException e) {
            DQPMP2Log.error(TAG, e.getMessage());

            return false;
        }

        return true;
    }

    /**
     * The method for the dispatcher thread that sends the next command and waits for its reply
     */
    private void sendNextRequest() {
        BTRouterCommand command = null;

        try {
            // Blocks the worker until a command is queued.
            command = mRequestBlockingQueue.take();
        } catch (InterruptedException e) {
            DQPMP2Log.error(TAG, e.getMessage());
            // Returning goes back to the run loop, which calls again while runThread is true.
            return;
        }

        mSemaphore.drainPermits();

        if(mListener != null && command != null) {
            // The send happens before the wait. A reply released during this call is still counted
            // by the semaphore.
            mListener.onCommandDispatcherNeedsToSendDQDataToUnit(new DQData(command.getPacket()));
        }

        boolean permitAcquired = false;
        try {
            // Waits for a reply for up to the timeout, in milliseconds.
            permitAcquired = mSemaphore.tryAcquire(mCommunicationTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            DQPMP2Log.error(TAG, e.getMessage());
            return;
        }

        // A timed-out command is not resent. The listener is told, and the next queued command is
        // sent after it.
        if(!permitAcquired) {
            if(mListener != null && command != null) {
                mListener.onTimeoutFiredForCommand(command);
            }
        }
    }
}
