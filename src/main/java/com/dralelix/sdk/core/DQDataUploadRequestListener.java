/*
 * Callback pair that reports, by reference, either an upload's HTTP response or its failure.
 */
package com.dralelix.sdk.core;

import org.apache.http.HttpResponse;

public interface DQDataUploadRequestListener {

	void onResponseReceived(String reference,HttpResponse response);
	
	void onRequestFailed(String reference,String response);
}
