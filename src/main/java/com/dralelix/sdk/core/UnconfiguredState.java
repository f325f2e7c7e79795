package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;

class UnconfiguredState extends DQV2ProtocolManagerState
{
	private static final int TIMEOUT_WAIT_FOR_SUPPORTED_CH_REP = 4000;

	private HandlerThread mHandlerThread;
	private Handler mHandler;

	UnconfiguredState(DQV2ProtocolManager protocolManager)
	{
		super(protocolManager);
		SupportedChReqMessage supportedChReq = new SupportedChReqMessage();
		mProtocolManager.sendMessage(supportedChReq);
		waitForSupportedChRep();
	}

	@Override
	boolean onSupportedChRepReceived(SupportedChRepMessage message)
	{
		/* Stop the time counting for SupportedChRep */
		mHandler.removeCallbacks(mWaitForSupportedChRepTimeout);
		mHandlerThread.quit();
		mHandler = null;
		mHandlerThread = null;
		/* Filter the supported channels by our implementation */
		HashMap<Integer, DQV2Channel> availableChannels = new HashMap<Integer, DQV2Channel>();
		for (DQV2Channel channel : message.supportedChannels.values()) {
			if (mProtocolManager.getSupportedChannels().contains(channel.channelType)) {
				availableChannels.put(new Integer(channel.channelId), channel);
			}
		}
		/* Filtered channels are translatable, so we are in a ready state */
		if (availableChannels.size() != 0) {
			mProtocolManager.availableChannels = availableChannels;
			mProtocolManager.setState(new ReadyState(mProtocolManager));
			return true;
		}
		/* Filtered channels contain nothing that we can translate to
		 * something within the SDK and so both the state and the
		 * device should be disconnected */
		mProtocolManager.sendMessage(new CloseMessage());
		mProtocolManager.setState(new IdleState(mProtocolManager));
		return false;
	}

	/***************** SupportedChRep timeout ********************************/
	private boolean waitForSupportedChRep()
	{
		mHandlerThread = new HandlerThread(UnconfiguredState.class.getName()+".mHandlerThread");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
		return mHandler.postDelayed(mWaitForSupportedChRepTimeout, TIMEOUT_WAIT_FOR_SUPPORTED_CH_REP);
	}

	private Runnable mWaitForSupportedChRepTimeout = new Runnable()
	{
		@Override
		public void run()
		{
			mHandlerThread.quit();
			mProtocolManager.onTimeoutWaitingForSupportedChRep();
		}
	};
}
