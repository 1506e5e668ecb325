package net.alremex.appgarden.requestqueue;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.alremex.appgarden.asyncqueue.AndroidFilePersistentQueue;
import net.alremex.appgarden.asyncqueue.PersistentEntry;
import net.alremex.appgarden.asyncqueue.PersistentQueue;
import net.alremex.appgarden.sdk.AppGardenAgent;
import net.alremex.appgarden.sdk.tools.Dlog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal class used by appGarden to store {@link AsyncRequest} objects in a {@link PersistentQueue} and send them to the web
 * service.
 * <p>
 * Callers add {@link AsyncRequest} objects to the queue and immediately return. A consumer thread processes the enqueued
 * requests until a stop is requested. This is implemented as a singleton with methods for appGarden Agent use.
 */

public class AsyncRequestQueue {

	/**
	 * keep a reference to the singleton instance of the queue.
	 */
	static AsyncRequestQueue instance = null;

	/**
	 * implement singleton constructor, create and configure PersistentQueue.
	 * 
	 */
	private AsyncRequestQueue() throws IOException {
		consumerThread = null;
		// Each session name gets its own file. For example, session name "sync" gives
		// "/appgarden.sync.queue", and no name gives "/appgarden.queue".
		String queueName = "/appgarden";
		if (AppGardenAgent.getSessionName() != null) {
			queueName += "." + AppGardenAgent.getSessionName();
		}
		queueName += ".queue";
		requestQueue = new AndroidFilePersistentQueue(queueName);
		requestQueue.setDefragmentIntervalTime(20000);
	}

	/**
	 * check if singleton is correctly created.
	 * 
	 * @return singleton instance of {@link AsyncRequestQueue}
	 */
	public static AsyncRequestQueue getInstance() {
		// Creation and starting the consumer thread both happen under the class lock.
		synchronized (AsyncRequestQueue.class) {
			/*
			 * check if instance exists, singleton + queue creation
			 */
			if (instance == null) {
				try {
					instance = new AsyncRequestQueue();
				} catch (EOFException e) {
					Dlog.e("unable to read queue : " + e.toString(), e);
					return instance;
				} catch (Exception e) {
					Dlog.e("unable to create queue : " + e.toString(), e);
					instance = null;
					return null;
				}
			}
			// A pending stop() is cancelled here, so each consumer runs until the next stop().
			instance.stopRequested = false;
			// Starts a consumer when none exists or the previous one has ended, for example after
			// stop().
			if (instance.consumerThread == null || !instance.consumerThread.isAlive()) {
				/*
				 * check if thread was already initialized or had already ended
				 */
				instance.consumerThread = new Thread(new Runnable() {
					@Override
					public void run() {
						instance.consumerThreadRun();
					}
				});
				instance.consumerThread.start();
			}
		}
		return instance;
	}

	/**
	 * queue for Requests created by this singleton.
	 */
	private PersistentQueue requestQueue;

	/**
	 * Put an {@link AsyncRequest} in the internal Queue for processing later.
	 * 
	 * @param request
	 *            Request to enqueue for later processing.
	 * @throws IOException
	 *             if unable to enqueue request for any reason.
	 */
	public void add(AsyncRequest request) throws IOException {
		if (requestQueue == null) {
			throw new IOException("no requestQueue available");
		}
		requestQueue.add(request);
	}

	/**
	 * internal {@link Thread} used to empty out queue.
	 */
	private Thread consumerThread = null;

	/**
	 * Has a stop of Consumer Thread been requested ?
	 * <p>
	 * This boolean is checked by Consumer Thread after each loop iteration.
	 */
	volatile boolean stopRequested = false;

	/**
	 * Set Stop Flag to true, Consumer Thread will automatically die.
	 */
	public void stop() {
		// The consumer only notices this after its current iteration, which may include a 5-second
		// idle sleep or a backoff sleep.
		stopRequested = true;
	}

	/**
	 * Extracts requests from the queue and sends them to the service by Http, until a stop is requested.
	 */
	final void consumerThreadRun() {

		// Backoff in seconds. It is reset to 0 after every completed HTTP exchange.
		int delay = 0;

		// One client and one cookie store serve the thread's whole lifetime, so server cookies
		// carry over between requests.
		HttpClient httpClient = new DefaultHttpClient();
		BasicCookieStore cookieStore = new BasicCookieStore();
		HttpContext httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		do {
			// The entry is peeked, not removed. It stays in the persistent queue until handled, so
			// a send failing with IOException is retried with the same entry.
			PersistentEntry entry = requestQueue.peek();
			if (entry == null) {
				/*
				 * queue is empty, sleep for 5 seconds before checking again
				 */
				try {
					Thread.sleep(5000L);
				} catch (InterruptedException e) {
				}
			} else if (!(entry instanceof AsyncRequest)) {
				/*
				 * discard invalid entry
				 */
				try {
					requestQueue.remove();
				} catch (IOException e) {
				}
				Dlog.d("entry is not an AsyncRequest");
			} else {
				/*
				 * entry is a valid AsyncRequest, attach the current session key
				 */
				AsyncRequest request = (AsyncRequest) entry;
				// The key comes from the queue at send time. Requests queued before a NEW_SESSION
				// answer therefore still get the key that answer stores.
				request.setSessionKey(requestQueue.getContextKey());
				HttpPost postMethod = new HttpPost(request.getUrl());
				/*
				 * create and attach StringEntity containing JSON of AsyncRequest. This will fail if JSON conversion was not done for
				 * any reason before this call.
				 */

				try {
					postMethod.setHeader("Content-type", "application/json");
					postMethod.setEntity(request.getHttpEntity());
				} catch (JSONException e) {
					/*
					 * Incorrect JSON is considered a permanent failure, the request will never be sent: remove request from queue
					 * and log it.
					 */
					request.setStatus(AsyncRequest.Status.ERROR);
					try {
						requestQueue.remove();
					} catch (IOException er) {
					}
					Dlog.e("invalid request : " + request.toString());
					// continue still evaluates stopRequested in the loop condition.
					continue;
				}
				try {
					Dlog.d("AsyncRequestQueue requesting POST " + postMethod.getURI().toString() + " with content ["
							+ request.getJsonRequest().toString() + "]");
					HttpResponse response = httpClient.execute(postMethod, httpContext);
					HttpEntity resEntity = response.getEntity();
					if (resEntity != null) {
						String responseText = convertStreamToString(resEntity.getContent());
						// An empty or missing body still removes the request below, and the
						// listener is not called.
						if (responseText.length() == 0) {
							Dlog.e("consumerThreadRun : empty response of " + request.getUrl());
						} else {
							try {
								Dlog.d("AsyncRequestQueue response from POST " + postMethod.getURI().toString() + " with content ["
										+ responseText + "]");
								request.setJsonResponse(new JSONObject(responseText));
								request.setStatus(AsyncRequest.Status.ANSWERED);
								if (request.getType() == AsyncRequest.Type.NEW_SESSION) {
									/*
									 * this is a new session request, we must store the received private sessionKey.
									 */
									if (request.getJsonResponse().has("hashkey")) {
										requestQueue.setContextKey(request.getJsonResponse().getString("hashkey"));
									}
								}
							} catch (JSONException e) {
								/*
								 * This is an unexpected server error (execution error, not normal).
								 */
								request.setStatus(AsyncRequest.Status.ERROR);
								Dlog.e("consumerThreadRun : invalid json response of " + request.getUrl());
							}
							// Called after both ANSWERED and ERROR outcomes, but only when the
							// body was not empty.
							if (request.getListener() != null) {
								request.getListener().onResponse(request);
							}
						}
					} else {
						Dlog.e("consumerThreadRun : invalid response of " + request.getUrl());
					}
					// Removal happens whenever the exchange completes, whatever the HTTP status.
					// Only an IOException keeps the entry for another attempt.
					requestQueue.remove();
					delay = 0;
				} catch (IOException e) {
					Dlog.e("unable to send request ", e);
					/*
					 * keep trying, server is probably unavailable: delay increases by 5 seconds for each failure, up to 20 seconds.
					 */
					if (delay < 20) {
						delay += 5;
					}
					if (delay > 0) {
						try {
							Thread.sleep(delay * 1000);
						} catch (InterruptedException ei) {
						}
					}
				}
			}
		} while (!consumerStopped());
		httpClient.getConnectionManager().shutdown();

	}

	private boolean consumerStopped() {
		synchronized (AsyncRequestQueue.class) {
			if (stopRequested && consumerThread == Thread.currentThread()) {
				consumerThread = null;
			}
			return stopRequested;
		}
	}

	/**
	 * Generic stream reading routine using the default charset; line separators are dropped.
	 * 
	 * @param byteStream
	 *            Stream to be converted to String.
	 * @return Stream converted to String.
	 * @throws IOException
	 *             if an unhandled IO error has occurred.
	 */
	private String convertStreamToString(InputStream byteStream) throws IOException {
		try {
			// Lines are joined without separators. The stream is closed in every case, including
			// when reading fails.
			BufferedReader reader = new BufferedReader(new InputStreamReader(byteStream), 32767);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} finally {
			try {
				byteStream.close();
			} catch (IOException e) {
				// Ignore IOExceptions
				// when closing.
			}
		}
	}

}
