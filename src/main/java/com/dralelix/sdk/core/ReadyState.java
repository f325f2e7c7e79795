/*
 * Protocol state entered once the unit is configured. It owns one background handler thread and
 * passes the connection notice, every incoming update and every outgoing data message through it,
 * so they run one at a time in the order posted. Disconnection stops that thread, after which
 * every forwarding method returns false.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

class ReadyState extends DQV2ProtocolManagerState
{
	private HandlerThread mHandlerThread = new HandlerThread(ReadyState.class.getName()+".mHandlerThread");
	private Handler mHandler;

	ReadyState(DQV2ProtocolManager protocolManager) {
		super(protocolManager);
		// The thread has to be started first, because getLooper returns null for a thread that is
		// not yet running.
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
		postToHandler(new Runnable() {
			@Override
			public void run()
			{
				mProtocolManager.onProtocolConnected();
			}
		});
	}

	@Override
	boolean onDisconnectionOccurred() {
		// quit drops any messages still queued, and clearing the handler then makes postToHandler
		// refuse new work.
		boolean returnValue = mHandlerThread.quit();
		mHandler = null;
		return returnValue;
	}

	@Override
	boolean onValueUpdated(final ValueUpdatedMessage message) {
		return postToHandler(new Runnable() {
			@Override
			public void run()
			{
				mProtocolManager.onValueUpdated(message);
			}
		});
	}

	@Override
	boolean onTimeBufferedValueUpdated(final TimeBufferedDataRequestMessage message)
	{
		return postToHandler(new Runnable() {
			@Override
			public void run()
			{
				mProtocolManager.onTimeBufferedValueUpdated(message);
			}
		});
	}

	@Override
	boolean onFastStructuredUpdate(final FastStructuredDataMessage message)
	{
		return postToHandler(new Runnable() {
			@Override
			public void run()
			{
				mProtocolManager.onFastStructuredUpdate(message);
			}
		});
	}

	@Override
	boolean sendDataMessage(final DQV2Message message) {
		return postToHandler(new Runnable() {
			@Override
			public void run()
			{
				mProtocolManager.sendMessage(message);
			}
		});
	}

	private boolean postToHandler(Runnable r) {
		if (mHandler == null)
			return false;
		return mHandler.post(r);
	}
}
