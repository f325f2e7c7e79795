package com.dralelix.sdk.core;

import android.util.Base64;

import org.apache.http.HttpRequest;

/**
 * Holds the OAuth access token the app hands to the SDK and signs the server requests with it
 * (while it is valid), or else with the SDK's own server credentials.
 */
enum AuthHelper {
	MAIN_INSTANCE;

	private String accessToken = null;
	private long expiresAtMillis = 0;

	synchronized boolean setOAuthAccessToken(String token, long expiresInSecs) {
		if (token == null || token.length() == 0 || expiresInSecs <= 0)
			return false;
		accessToken = token;
		expiresAtMillis = System.currentTimeMillis() + expiresInSecs * 1000;
		return true;
	}

	/** Returns false when there was no token to reset. */
	synchronized boolean resetOAuthAccessToken() {
		boolean hadToken = accessToken != null;
		accessToken = null;
		expiresAtMillis = 0;
		return hadToken;
	}

	synchronized void authorize(HttpRequest request) {
		if (accessToken != null && System.currentTimeMillis() < expiresAtMillis) {
			request.setHeader("Authorization", "Bearer " + accessToken);
		} else {
			String credentials = Defs.NET_SERVER_USERNAME + ":" + Defs.NET_SERVER_PASSWORD;
			request.setHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
		}
	}
}
