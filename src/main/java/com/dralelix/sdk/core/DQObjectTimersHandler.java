package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.utils.DQLog;

/**
 * Contains {@link android.os.Handler} and {@link android.os.HandlerThread} instances associated with the whole lifecycle of this DQObject. They are not bound with the connection/disconnection phases, so they may have longer life.
 * Connection and Disconnection timers
 */
class DQObjectTimersHandler {

	private static final String TAG = "DQObjectTimersHandler";

	/**
	 * Both delays are in milliseconds: 15 s to complete a connection, 10 s to complete a
	 * disconnection.
	 */
	private static final int T_CONNECT = 15000;
	private static final int T_DISCONNECT = 10000;
	
	/**
	 * Each timer has its own looper thread, so a slow timeout callback on one cannot delay the
	 * other. Both threads are started once, by the first object, and every object's timers share
	 * them.
	 */
	private static HandlerThread mConnectHandlerThread;
	private static HandlerThread mDisconnectHandlerThread;
	
	private Handler connectHandler;
	private Handler disconnectHandler;
	
	private ConnectTimeoutRunnable connectRunnable = null;
	private DisconnectTimeoutRunnable disconnectRunnable = null;
	
	private DQObjectTimersHandler() {
		
	}
	
	/**
	 * Initializes the Timers containing Runnables to be run depending on the happening of the Timer timeout
	 * @param dqObject 		the DQObject associated
	 */
	DQObjectTimersHandler (final DQObject dqObject) {
		synchronized (DQObjectTimersHandler.class) {
			if (mConnectHandlerThread == null) {
				mConnectHandlerThread = new HandlerThread("com.dralelix.sdk.core.DQObjectTimersHandler.mConnectHandlerThread");
				mDisconnectHandlerThread = new HandlerThread("com.dralelix.sdk.core.DQObjectTimersHandler.mDisconnectHandlerThread");
				mConnectHandlerThread.start();
				mDisconnectHandlerThread.start();
			}
		}
		// getLooper() is called after start(), so the thread's looper exists when each Handler is
		// built.
		connectHandler = new Handler(mConnectHandlerThread.getLooper());
		disconnectHandler = new Handler(mDisconnectHandlerThread.getLooper());

		// A single runnable instance per timer lets removeCallbacks() find and cancel exactly the
		// one that was posted.
		connectRunnable = new ConnectTimeoutRunnable(dqObject);
		disconnectRunnable = new DisconnectTimeoutRunnable(dqObject);
	}
	
	private void startTimer(Handler handler, DQObjectTimeoutRunnable runnable, int delayMillis){
		// Cancelling first makes a restart push the deadline back instead of queuing a second run.
		// Starting at 0 s and again at 5 s fires once, at 20 s.
		handler.removeCallbacks(runnable); //In order to put the previous callback on another delay
		handler.postDelayed(runnable, delayMillis);
	}
	
	/**
	 * Starts the timer associated with the DQObject connection
	 */
	void startConnectTimer() {
		DQLog.i(TAG, "startConnectTimer");
		startTimer(connectHandler, connectRunnable, T_CONNECT);
	}
	
	/**
	 * Stops the timer associated with the DQObject connection
	 */
	void stopConnectTimer() {
		DQLog.i(TAG, "stopConnectTimer");
		connectHandler.removeCallbacks(connectRunnable);
	}

	/**
	 * Starts the timer associated with the DQObject disconnection
	 */
	void startDisconnectTimer() {
		DQLog.i(TAG, "startDisconnectTimer");
		startTimer(disconnectHandler, disconnectRunnable, T_DISCONNECT);
	}
	
	/**
	 * Stops the timer associated with the DQObject disconnection
	 */
	void stopDisconnectTimer() {
		DQLog.i(TAG, "stopDisconnectTimer");
		disconnectHandler.removeCallbacks(disconnectRunnable);
	}

	abstract class DQObjectTimeoutRunnable implements Runnable{
		
		protected final DQObject dqObject;

		DQObjectTimeoutRunnable(DQObject dqObject){
			this.dqObject = dqObject;
		}
	}

	/**
	 * Set all the units disconnected and the respective DQObject, resetting its state
	 */
	class DisconnectTimeoutRunnable extends DQObjectTimeoutRunnable {
		
		DisconnectTimeoutRunnable(DQObject dqObject) {
			super(dqObject);
		}

		@Override
		public void run() {
			// Runs on the disconnect timer thread, so listener and manager callbacks arrive on
			// that thread, not the main thread.
			for (DQUnit unit : dqObject.dralelixUnits)
				unit.connected = false;
			dqObject.connected = false;   

			DQError timeoutError = new DQError(1, "DQObject.disconnect()");
			// The listener gets onDisconnection before onErrorOccurred. The manager is notified
			// even when no listener is set.
			if(dqObject.listener != null){
				dqObject.listener.onDisconnection();
				dqObject.listener.onErrorOccurred(timeoutError);
			}
			DQManager.MAIN_INSTANCE.onObjectDisonnected(dqObject, timeoutError);

		}
		
	}
	
	/**
	 * Notifies the listener and the manager that the connection did not complete in time
	 */
	class ConnectTimeoutRunnable extends DQObjectTimeoutRunnable {
		
		ConnectTimeoutRunnable(DQObject dqObject) {
			super(dqObject);
		}
		
		@Override
		public void run() {
			// Both timeouts use error code 1. Only the message tells connect from disconnect.
			DQError timeoutError = new DQError(1, "DQObject.connect()");

			if(dqObject.listener != null){
				dqObject.listener.onConnectionFailed(timeoutError);
			}
			DQManager.MAIN_INSTANCE.onObjectConnectionFail(dqObject, timeoutError);
		}				
	}
	
}
