package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the SDK's server which object a unit belongs to and through which hardware and driver
 * modules it is reached (GET units/SERIAL), and what an object is (GET objects/ID). Answers go to
 * CoreLogic, from the request's own thread.
 * An object whose configuration document is cached (the PMP2 library writes one for each unit it
 * finds) is described by that document and needs no server.
 */
enum ServerRequests {
	MAIN_INSTANCE;

	private static final String TAG = "ServerRequests";

	void getDQUnitInfoForSerial(final String serial) {
		performGet(Defs.NET_SERVER_UNITS_URL + serial, new Answer() {
			@Override
			void onJSON(String json) {
				try {
					JSONObject info = new JSONObject(json);
					CoreLogic.MAIN_INSTANCE.onDQUnitInfoReceived(serial, info.getString("objectId"),
							toList(info.getJSONArray("hardwareModules")), toList(info.getJSONArray("driverModules")));
				} catch (JSONException e) {
					CoreLogic.MAIN_INSTANCE.onRequestErrorForSerial(serial, new DQError(DQError.E_GENERIC, e.getMessage()));
				}
			}

			@Override
			void onError(DQError error) {
				CoreLogic.MAIN_INSTANCE.onRequestErrorForSerial(serial, error);
			}
		});
	}

	void getDQObjectInfoForId(final String objectId) {
		final DQObject dqObject = SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId(objectId);
		String cached = SharedObjects.MAIN_INSTANCE.readStringFromCache("DQObject-" + objectId);
		if (cached != null && ConfigurationJSONV1ParsingUtilities.updateDQObjectInfoFromJSON(dqObject, cached) && dqObject.isReady()) {
			CoreLogic.MAIN_INSTANCE.onDQObjectInfoReceived(dqObject);
			return;
		}
		performGet(Defs.NET_SERVER_API_URL + "/objects/" + objectId, new Answer() {
			@Override
			void onJSON(String json) {
				if (ConfigurationJSONV1ParsingUtilities.updateDQObjectInfoFromJSON(dqObject, json))
					CoreLogic.MAIN_INSTANCE.onDQObjectInfoReceived(dqObject);
				else
					CoreLogic.MAIN_INSTANCE.onRequestErrorForDQObjectId(objectId, new DQError(DQError.E_GENERIC, "Invalid object info"));
			}

			@Override
			void onError(DQError error) {
				CoreLogic.MAIN_INSTANCE.onRequestErrorForDQObjectId(objectId, error);
			}
		});
	}

	private static List<Integer> toList(JSONArray array) throws JSONException {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < array.length(); i++)
			list.add(array.getInt(i));
		return list;
	}

	/**
	 * GETs a JSON document. No answer at all is a timeout; an answer whose statusCode is not 200
	 * is a generic error.
	 */
	static void performGet(String url, final Answer answer) {
		HttpGet get = new HttpGet(url);
		AuthHelper.MAIN_INSTANCE.authorize(get);
		new RemoteRequest(get, new RemoteRequestListener() {
			@Override
			public void onRequestFailed(String urlString, String error) {
				DQLog.e(TAG, "No answer from {}: {}", urlString, error);
				answer.onError(new DQError(DQError.E_TIMEOUT, urlString));
			}

			@Override
			public void onResponseReceived(String urlString, HttpResponse response) {
				String json;
				try {
					json = EntityUtils.toString(response.getEntity());
				} catch (Exception e) {
					answer.onError(new DQError(DQError.E_GENERIC, e.getMessage()));
					return;
				}
				int status = ConfigurationJSONV1ParsingUtilities.getStatusCode(json);
				if (status != 200 || response.getStatusLine().getStatusCode() != 200)
					answer.onError(new DQError(DQError.E_GENERIC, urlString + " answered " + response.getStatusLine().getStatusCode()));
				else
					answer.onJSON(json);
			}
		}).performRequest();
	}

	abstract static class Answer {
		abstract void onJSON(String json);

		abstract void onError(DQError error);
	}
}
