package com.dralelix.sdk.core;

import android.graphics.drawable.Drawable;

/**
 * Class whose instances represent pictures of the related {@link DQObject}
 * instantiated trough the SDK.
 * 
 * Pictures are retrieved from the network and encoded as Android Drawable.
 */
public class DQObjectPicture implements DQObjectPictureRequest.DQObjectPictureRequestListener {
	String id;
	int w, h;
	String dominantColor;
	String url;
	private DQObjectPictureListener listener = null;
	Drawable thumbnail, picture;

	/**
	 * Create a DQObjectPicture.
	 * 
	 * @param id identifier of the DQObject's picture, used to build the picture url
	 * 
	 * @param dominantColor {@link String} containing the color code related to the dominant
	 * color in this DQObject's picture
	 * 
	 * @param w picture width
	 * @param h picture height
	 */
	public DQObjectPicture(String id, String dominantColor, int w, int h) {
		super();
		this.id = id;
		this.dominantColor = dominantColor;
		this.w = w;
		this.h = h;
		thumbnail=null;
		picture=null;
		// url is built only when id is non-null. Otherwise it stays null.
		if (id != null)
			this.url = Defs.NET_PICTURE_URL + id;
		
	}
	/**
	 * Request the thumbnail; it is fetched with a picture request.
	 * 
	 * @param listener notified with the result
	 * @return true if the request has been started
	 */
	public boolean requestThumbDrawable(DQObjectPictureListener listener) {
		// The listener field is overwritten on every request, so results from a request still
		// pending go to the most recently set listener.
		this.listener = listener;
		return new DQObjectPictureRequest(this, DQObjectPictureRequest.REQ_PICTURE,
		        this).performRequest();
	}

	public boolean requestPicDrawable(DQObjectPictureListener listener) {
		this.listener = listener;

		return new DQObjectPictureRequest(this, DQObjectPictureRequest.REQ_PICTURE,
		        this).performRequest();

	}

	public String getDominantColor() {
		return dominantColor;
	}

	public int getWidth() {
		return w;
	}

	public int getHeight() {
		return h;
	}

	@Override
	public void onPictureReceived(DQObjectPicture picture, Drawable drawable) {
		// The result is stored in picture whichever request produced it.
		this.picture = drawable;
		if (listener != null) {
			listener.onPicReceived(picture, drawable);
		}

	}
	@Override
	public void onRequestError(DQObjectPicture picture, DQObjectPictureRequest request, DQError error) {
		if (listener != null) {
			// Both request methods use REQ_PICTURE, so their errors arrive through
			// onPicRequestError.
			if(request.getRequestType()!= DQObjectPictureRequest.REQ_THUMB)
				listener.onPicRequestError(picture,error);
			else
				listener.onThumbRequestError(picture,error);
		}
	}
	
}
