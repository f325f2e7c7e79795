package com.dralelix.sdk.core;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Uploads one value of a property to the SDK's server (POST data, JSON body). The request id is
 * the reference handed back to the listener.
 */
class DataUploadRequest {

	private static final AtomicLong lastId = new AtomicLong(0);

	/** Returns the id of the upload request, or -1 when nothing was sent. */
	static long uploadData(final DQDataUploadRequestListener listener, DQObject dqObject, DQProperty prop, DQData data, boolean isPhoneID) {
		if (!Defs.ENABLE_DATA_UPLOAD || listener == null || dqObject == null || prop == null || data == null)
			return -1;
		final long id = lastId.incrementAndGet();
		HttpPost post = new HttpPost(Defs.DATA_UPLOAD_URL);
		try {
			JSONObject body = new JSONObject();
			body.put("reference", id);
			body.put("objectId", dqObject.getObjectId());
			body.put("propertyName", prop.getName());
			body.put("value", data.getStringValue());
			body.put("raw", data.toHexString());
			body.put("timestamp", data.getTimestamp());
			body.put("isPhoneID", isPhoneID);
			post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
		} catch (JSONException e) {
			return -1;
		}
		AuthHelper.MAIN_INSTANCE.authorize(post);
		new RemoteRequest(post, new RemoteRequestListener() {
			@Override
			public void onRequestFailed(String urlString, String error) {
				listener.onRequestFailed(String.valueOf(id), error);
			}

			@Override
			public void onResponseReceived(String urlString, HttpResponse response) {
				listener.onResponseReceived(String.valueOf(id), response);
			}
		}).performRequest();
		return id;
	}
}
