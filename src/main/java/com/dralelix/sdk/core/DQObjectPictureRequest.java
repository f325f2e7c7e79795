package com.dralelix.sdk.core;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.InputStream;

class DQObjectPictureRequest implements RemoteRequestListener {

	private final static String TAG = DQObjectPictureRequest.class.getSimpleName();
	public static final int REQ_THUMB=0;
	public static final int REQ_PICTURE=1;
	private int requestType;
	DQObjectPictureRequestListener listener=null;
	private DQObjectPicture dqObjectPicture=null;
	private RemoteRequest request=null;
	private int requestTimeout;
	private DQObjectPictureRequestTimersHendler timers=null;
	
	int getRequestType(){
		return requestType;
	}

	DQObjectPictureRequest(DQObjectPicture dqObjectPicture, int requestType, DQObjectPictureRequestListener listener) {
		this.listener = listener;
		this.dqObjectPicture=dqObjectPicture;
		// The timers run on the main looper, so a timeout error is delivered on the main thread.
		timers = new DQObjectPictureRequestTimersHendler(this, dqObjectPicture);
    	requestTimeout = DQObjectPictureRequestTimersHendler.T_DEFAULT_REQ;
    	this.requestType=requestType;
    	// REQ_THUMB and unknown types leave request null, so performRequest returns false and
    	// nothing is sent. Every type uses T_DEFAULT_REQ, which is 10000 ms, or 10 s.
    	switch(requestType) {
    	case REQ_THUMB:
    		// thumbnails are not requested from the server
    		request=null;
    	break;
    	case REQ_PICTURE:
    		request = new RemoteRequest(new HttpGet(Defs.NET_PICTURE_URL + this.dqObjectPicture.id), this);
   		 	requestTimeout = DQObjectPictureRequestTimersHendler.T_DEFAULT_REQ;
    		break;
    	default:
    	request=null;}
    }
	
	/**
     * Performs the HTTP request and starts the timeout timer
     *
     */

 boolean performRequest() {
    	// With no HTTP request built, no timer is started either.
    	if(request==null)
    		return false;
    	else {
    	/**
    	 * Dispatch the HttpRequest
    	 */
    	request.performRequest();
    	/**
    	 * Start the request timeout timer
    	 */
    	 timers.startRequestTimer(requestTimeout);
    	/**
    	 * Return "true" to indicate the request has been dispatched
    	 */
    	 return true;
    	}
    }
	

	@Override
	public void onResponseReceived(String objectId, HttpResponse response) {
		// The timer is stopped before the response is handled, so a later timeout cannot report an
		// error after a result has been delivered.
		timers.stopRequestTimer();
		try { 
			InputStream is = response.getEntity().getContent();
			String entityName = "dqobj-" + dqObjectPicture.id;
			// createFromStream may return null for data it cannot decode. That null is passed on
			// to the listener as the drawable.
			Drawable draw;
			try {
				draw = Drawable.createFromStream(is, entityName);
			} finally {
				is.close();
			}
			listener.onPictureReceived(dqObjectPicture, draw );
		}catch(Exception e){
			// Any failure reading or decoding the body is reported with code Integer.MAX_VALUE and
			// the exception message.
			listener.onRequestError(dqObjectPicture, this, new DQError(Integer.MAX_VALUE, e.getMessage()));
		}
		
	}
	
	@Override	
    public void onRequestFailed(String objectId, String description) {
        timers.stopRequestTimer();
        DQError error = new DQError(Integer.MAX_VALUE, description);
        listener.onRequestError(dqObjectPicture, this, new DQError(Integer.MAX_VALUE, error.getMessage()));
    }
	
	class DQObjectPictureRequestTimersHendler {
		private DQObjectPictureRequestTimersHendler() {
			super();
		}

		DQObjectPictureRequestTimersHendler(DQObjectPictureRequest request, DQObjectPicture picture) {
			super();
			dqObjectPictureRequestRunnable= new DQObjectPictureRequestTimeoutRunnable(request,picture);
			dqObjectPictureRequestHandler= new Handler(Looper.getMainLooper());
		}
		private Handler dqObjectPictureRequestHandler = null;
		private DQObjectPictureRequestTimeoutRunnable dqObjectPictureRequestRunnable = null;
		/**
		 * Timeout values are in milliseconds, as passed to postDelayed.
		 */
		static final int T_DEFAULT_REQ = 10000;
		static final int T_THUMB_REQ = 10000;
		static final int T_PICTURE_REQ = 20000;
			
		/**
		 * Removing the runnable before reposting keeps at most one pending timeout per request,
		 * and a restart begins a new full interval.
		 */
		private void startTimer(Handler handler, DQObjectPictureRequestTimeoutRunnable runnable, int timeout) {

			/**
			 * If was yet started remove it and restart to prevent to have more
			 * than one running timer instance
			 */
			handler.removeCallbacks(runnable);

			/**
			 * Start the timer. After timeout milliseconds the associated
			 * DQObjectPictureRequestTimeoutRunnable Runnable will run and a notification of
			 * error will be sent to the request listener
			 */
			handler.postDelayed(runnable, timeout);
		}
		
		void startRequestTimer(int timeout) {
			startTimer(dqObjectPictureRequestHandler, dqObjectPictureRequestRunnable, timeout);
		}

		void stopRequestTimer() {
			dqObjectPictureRequestHandler.removeCallbacks(dqObjectPictureRequestRunnable);
		}
		
		/**
		 * DQObjectPictureRequestTimeoutRunnable class describe a Runnable object that
		 * implement the timeout of each DQObjectPictureRequest instance.
		 * <p>
		 * Runnable notifies an error event to the request's listener
		 */

		class DQObjectPictureRequestTimeoutRunnable implements Runnable {
			protected final DQObjectPictureRequest request;
			protected final DQObjectPicture picture;

			DQObjectPictureRequestTimeoutRunnable(DQObjectPictureRequest request, DQObjectPicture picture) {
				this.request = request;
				this.picture = picture;
			}

			/**
			 * A timeout is reported with code 1, which sets it apart from the Integer.MAX_VALUE
			 * used for response and transport failures.
			 */
			@Override
			public void run() {
				if (request.listener != null)
					request.listener.onRequestError(picture, this.request, new DQError(1," DQObjectPictureRequest.performRequest()"));
			}
		}
	}
	interface DQObjectPictureRequestListener {
        void onPictureReceived(DQObjectPicture picture, Drawable drawable);
 
        void onRequestError(DQObjectPicture picture, DQObjectPictureRequest request, DQError error);

    }
    
}
