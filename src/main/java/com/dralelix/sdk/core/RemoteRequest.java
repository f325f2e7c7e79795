/*
 * Runs one Apache HTTP request on a new thread and reports the outcome to a listener. A response
 * goes to onResponseReceived, while SSL, parse or I/O failures are logged and passed to
 * onRequestFailed with the exception text. Which client is used depends on a flag in CoreLogic and
 * on whether the URI scheme is https.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class RemoteRequest
{
	private static final String TAG = "RemoteRequest";
	private HttpUriRequest request = null;
	String urlString = null;
	RemoteRequestListener listener = null;

	/**
	 * Kept private so that no instance can exist without a request.
	 */
	@SuppressWarnings("unused")
	private RemoteRequest() {}
	
	public RemoteRequest(HttpUriRequest request, RemoteRequestListener listener) {
		this.request = request;
		urlString = request.getURI().toString();
		this.listener = listener;
		DQLog.d(TAG, "Creating RemoteRequest for url: "+urlString);
	}
	
	/**
	 * Does nothing at all when no listener was given. Both listener callbacks run on the new
	 * background thread, not on the caller's thread.
	 */
	public void performRequest() {
		if (listener == null)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpResponse response = null;
				// SSLException is a subclass of IOException, so its clause has to come first to be
				// reached at all.
				try {
					if (CoreLogic.MAIN_INSTANCE.allowSSLCertificateHostnameMismatch && request.getURI().getScheme().equals("https")) {
						response = performRequesAllowingSSLHostnameMismatch();
					}
					else {
						response = defaultPerformRequest();
					}
				} catch (SSLException e) {
					DQLog.e(TAG, "SSL Exception for url "+urlString, e);
					listener.onRequestFailed(urlString, e.toString());
					return;
				} catch (ParseException e) {
					DQLog.e(TAG, "Parse Exception for url "+urlString, e);
					listener.onRequestFailed(urlString, e.toString());
					return;
				} catch (IOException e) {
					DQLog.e(TAG, "IO Exception for url "+urlString, e);
					listener.onRequestFailed(urlString, e.toString());
					return;
				}
				listener.onResponseReceived(urlString, response);
			}
		}).start();
	}
	
	final HttpResponse defaultPerformRequest()
			throws SSLException, ParseException, IOException {
		HttpClient httpClient = new DefaultHttpClient();
		return httpClient.execute(request);
	}

	
	/**
	 * Builds a second client on a single-connection manager whose registry holds only an https
	 * scheme on port 443, and reuses the first client's parameters.
	 */
	final HttpResponse performRequesAllowingSSLHostnameMismatch()
			throws SSLException, ParseException, IOException {
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        SchemeRegistry registry = new SchemeRegistry();
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            registry.register(new Scheme("https", socketFactory, 443));
            SingleClientConnManager mgr = new SingleClientConnManager(defaultHttpClient.getParams(), registry);
        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, defaultHttpClient.getParams());

		return httpClient.execute(request);
	}
}
