package com.orange.fr.cloudorange.common.support;

import com.orange.fr.cloudorange.common.h.exception.MediationException;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.HttpClientFactory;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads a URL through the app's HTTP client. openStream answers the body of a 200 response,
 * keeps the status code for subclasses and the length for getContentLength; cancel aborts the
 * request in flight and disconnect releases the client.
 */
public class HttpDownloader {
	private static final AppLogger logger = AppLogger.forClass(HttpDownloader.class);

	protected int statusCode;

	private int timeout = 0;
	private long contentLength = -1;
	private volatile boolean cancelled = false;
	private HttpClient httpClient;
	private HttpGet request;

	/**
	 * Read timeout in milliseconds; 0 keeps the client's default.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public InputStream openStream(String url) throws IOException, HttpException, MediationException {
		disconnect();
		cancelled = false;
		contentLength = -1;
		httpClient = HttpClientFactory.createHttpClient();
		if (timeout > 0) {
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
		}
		request = new HttpGet(url);
		HttpResponse response = httpClient.execute(request);
		statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			throw new HttpException("HTTP status " + statusCode);
		}
		contentLength = response.getEntity().getContentLength();
		return response.getEntity().getContent();
	}

	public long getContentLength() {
		return contentLength;
	}

	public void cancel() {
		logger.info("cancel", "Cancel download");
		cancelled = true;
		if (request != null) {
			request.abort();
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void disconnect() {
		HttpClientFactory.closeHttpClient(httpClient);
		httpClient = null;
		request = null;
	}
}
