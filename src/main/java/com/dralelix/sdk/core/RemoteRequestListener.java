/*
 * Callbacks for RemoteRequest; each call carries the URL string of its request.
 */
package com.dralelix.sdk.core;

import org.apache.http.HttpResponse;

public interface RemoteRequestListener
{
	void onRequestFailed(String urlString, String error);
	void onResponseReceived(String urlString, HttpResponse response);
}
