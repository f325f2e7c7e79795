/*
 * First protocol step: on creation it sends an AuthCapaReq and arms a 4000 ms timeout on its own
 * handler thread. A reply cancels the timeout, stops the thread, sends AuthOk and moves the
 * manager to UnconfiguredState. Without a reply, the timeout stops the thread and tells the
 * manager.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

class UnauthState extends DQV2ProtocolManagerState
{
	private static final int TIMEOUT_WAIT_FOR_AUTH_CAPA_REP = 4000;

	private HandlerThread mHandlerThread;
	private Handler mHandler;

	UnauthState(DQV2ProtocolManager protocolManager)
	{
		super(protocolManager);
		AuthCapaReqMessage authCapaReq = new AuthCapaReqMessage();
		mProtocolManager.sendMessage(authCapaReq);
		waitForAuthCapaRep();
	}

	@Override
	boolean onAuthCapaRepReceived(AuthCapaRepMessage message)
	{
		mHandler.removeCallbacks(mWaitingForAuthCapaRepTimeout);
		mHandlerThread.quit();
		mHandler = null;
		mHandlerThread = null;
		/* Authorization ok: move on to channel configuration */
		AuthOkMessage authOk = new AuthOkMessage();
		mProtocolManager.sendMessage(authOk);
		mProtocolManager.setState(new UnconfiguredState(mProtocolManager));
		return true;
	}

	/***************** AuthCapaRep timeout ********************************/
	private boolean waitForAuthCapaRep()
	{
		mHandlerThread = new HandlerThread(UnauthState.class.getName()+".mHandlerThread");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
		return mHandler.postDelayed(mWaitingForAuthCapaRepTimeout, TIMEOUT_WAIT_FOR_AUTH_CAPA_REP);
	}

	/**
	 * Set by a field initializer, so it already exists when the constructor calls
	 * waitForAuthCapaRep.
	 */
	private Runnable mWaitingForAuthCapaRepTimeout = new Runnable()
	{
		@Override
		public void run()
		{
			mHandlerThread.quit();
			mProtocolManager.onTimeoutWaitingForAuthCapaRep();
		}
	};
}
