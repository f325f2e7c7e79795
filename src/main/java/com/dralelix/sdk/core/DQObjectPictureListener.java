/*
 * Has one success callback, which carries the drawable, and separate error callbacks for the full
 * picture and for the thumbnail.
 */
package com.dralelix.sdk.core;

import android.graphics.drawable.Drawable;

/**
 * Receives the result of {@link DQObjectPicture#requestPicDrawable(DQObjectPictureListener)} and
 * {@link DQObjectPicture#requestThumbDrawable(DQObjectPictureListener)}.
 */
public interface DQObjectPictureListener {

	void onPicReceived(DQObjectPicture picture, Drawable drawable);

	void onPicRequestError(DQObjectPicture picture, DQError error);

	void onThumbRequestError(DQObjectPicture picture, DQError error);
}
