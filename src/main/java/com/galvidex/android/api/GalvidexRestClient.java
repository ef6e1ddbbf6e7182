/*
 * Sends GET, POST and DELETE requests through one shared asynchronous client, prefixing each
 * relative path with the base URL or with the system property read in getAbsoluteUrl when it is
 * set. Every handler passes through hold, which adds it to the pending set and returns a wrapper
 * that forwards each callback to it unchanged. After forwarding the finish message, the wrapper
 * queues the handler's removal from the set on the main thread.
 */
package com.galvidex.android.api;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Requests to the API, relative to its base URL. The system property galvidex.api points the app
 * at another server.
 */
public class GalvidexRestClient {
	private static final String BASE_URL = "http://api.jobs.example/";

	/**
	 * One client serves every request, so any setting applied to it affects all calls.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * loopj reaches a handler's callbacks through a weak reference, so each handler is held here
	 * until its finish message has been handled.
	 */
	private static final Set<AsyncHttpResponseHandler> pending = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(url), params, hold(responseHandler));
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, hold(responseHandler));
	}

	public static void delete(String url, AsyncHttpResponseHandler responseHandler) {
		client.delete(getAbsoluteUrl(url), hold(responseHandler));
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		// The base ends in a slash, so paths are given without a leading one; a value set through
		// the property needs its own trailing slash, or the path is glued straight onto it.
		return System.getProperty("galvidex.api", BASE_URL) + relativeUrl;
	}

	private static ResponseHandlerInterface hold(final AsyncHttpResponseHandler h) {
		// Added before the request is handed to the client, so the handler is strongly held from
		// the start.
		pending.add(h);
		return new ResponseHandlerInterface() {
			public void sendResponseMessage(HttpResponse response) throws IOException {
				h.sendResponseMessage(response);
			}

			public void sendStartMessage() {
				h.sendStartMessage();
			}

			public void sendFinishMessage() {
				h.sendFinishMessage();
				// Removal is queued on the main looper after sendFinishMessage has run rather than
				// done at once, so the handler stays in the set until the messages queued ahead of
				// it there have been handled.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						pending.remove(h);
					}
				});
			}

			public void sendProgressMessage(int bytesWritten, int bytesTotal) {
				h.sendProgressMessage(bytesWritten, bytesTotal);
			}

			public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
				h.sendSuccessMessage(statusCode, headers, responseBody);
			}

			public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				h.sendFailureMessage(statusCode, headers, responseBody, error);
			}

			public void sendRetryMessage() {
				h.sendRetryMessage();
			}

			public URI getRequestURI() {
				return h.getRequestURI();
			}

			public Header[] getRequestHeaders() {
				return h.getRequestHeaders();
			}

			public void setRequestURI(URI requestURI) {
				h.setRequestURI(requestURI);
			}

			public void setRequestHeaders(Header[] requestHeaders) {
				h.setRequestHeaders(requestHeaders);
			}

			public void setUseSynchronousMode(boolean useSynchronousMode) {
				h.setUseSynchronousMode(useSynchronousMode);
			}
		};
	}
}
