package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The rest state: no protocol session. When the link comes up it greets the unit with a CIAO and
 * waits for the unit's CIAO, then moves on to authentication.
 */
class IdleState extends DQV2ProtocolManagerState
{
	private static final int TIMEOUT_WAIT_FOR_CIAO = 4000;

	private HandlerThread mHandlerThread;
	private Handler mHandler;

	IdleState(DQV2ProtocolManager protocolManager)
	{
		super(protocolManager);
	}

	@Override
	boolean onConnectionEstablished()
	{
		mHandlerThread = new HandlerThread(IdleState.class.getName()+".mHandlerThread");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
		mHandler.postDelayed(mWaitingForCiaoTimeout, TIMEOUT_WAIT_FOR_CIAO);
		return mProtocolManager.sendMessage(new CiaoMessage());
	}

	@Override
	boolean onCiaoReceived(CiaoMessage message)
	{
		stopWaiting();
		mProtocolManager.setState(new UnauthState(mProtocolManager));
		return true;
	}

	@Override
	boolean onDisconnectionOccurred()
	{
		stopWaiting();
		return true;
	}

	private void stopWaiting()
	{
		if (mHandler != null) {
			mHandler.removeCallbacks(mWaitingForCiaoTimeout);
			mHandlerThread.quit();
			mHandler = null;
			mHandlerThread = null;
		}
	}

	private Runnable mWaitingForCiaoTimeout = new Runnable()
	{
		@Override
		public void run()
		{
			stopWaiting();
			mProtocolManager.onTimeoutWaitingForCiao();
		}
	};
}
