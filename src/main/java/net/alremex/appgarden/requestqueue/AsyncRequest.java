package net.alremex.appgarden.requestqueue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.UUID;

import net.alremex.appgarden.asyncqueue.PersistentEntry;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue entry whose stored form is written by hand in writeObject and read back in readObject. The
 * field order used there is the storage format.
 */
public abstract class AsyncRequest implements PersistentEntry {

	/**
	 * persistent request storage
	 */
	protected static final long serialVersionUID = 3L;

	public static final String ACTION_INFOS = "INFOS";
	public static final String ACTION_EVENT = "EVENT";
	public static final String ACTION_NEW_SESSION = "NEW_SESSION";

	// base entry attributes
	private long timestamp;
	/**
	 * Set from a random UUID in the constructor and restored from the stream. hashCode
	 * dereferences it, so it must not be null.
	 */
	private String hashKey;

	/**
	 * Returns the time when this request was instantiated as milliseconds since January 1, 1970 00:00:00 UTC.
	 * <p>
	 * 
	 * @return Timestamp recorded on first instantiation of this object
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns unique identifier of request.
	 * 
	 * @return unique id of request
	 */
	public String getHashKey() {
		return hashKey;
	}

	/**
	 * Not written by writeObject, so it is null after a request is read back. The queue consumer
	 * sets it from the queue's context key just before sending.
	 */
	private String sessionKey;

	/**
	 * Returns the sessionKey which is the private data provided by the server during the new session request.
	 * 
	 * @return private sessionKey used to identify the session
	 */
	public String getSessionKey() {
		return sessionKey;
	}

	protected void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	/**
	 * Type of request.
	 */
	public enum Type {
		NEW_SESSION, JSON
	}

	private Type type = Type.JSON;

	/**
	 * return the request type : NEW_SESSION and JSON are not interpreted the same
	 * <p>
	 * 
	 * @return the request type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * sets the request type
	 * 
	 * @see getType
	 */
	protected void setType(Type type) {
		this.type = type;
	}

	/**
	 * Status of request.
	 */
	public enum Status {
		PENDING, // request is waiting to be sent
		ANSWERED, // request is correctly executed
		ERROR // request or its response is malformed
	}

	private Status status = Status.PENDING;

	/**
	 * returns the status of the request
	 * 
	 * @return status of the request
	 * @see Status
	 */
	public Status getStatus() {
		return status;
	}

	protected void setStatus(Status status) {
		this.status = status;
	}

	private String action = null;

	/**
	 * queued request action variable.
	 * 
	 * @return action
	 */
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	private String protocol;

	/**
	 * queued request protocol
	 * 
	 * @return protocol
	 */
	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * Transient, yet still persisted: writeObject stores it as JSON text and readObject parses it
	 * back.
	 */
	private transient JSONObject jsonRequest;

	public JSONObject getJsonRequest() {
		return jsonRequest;
	}

	public void setJsonRequest(JSONObject jsonRequest) {
		this.jsonRequest = jsonRequest;
	}

	private transient JSONObject jsonResponse;

	public JSONObject getJsonResponse() {
		return jsonResponse;
	}

	protected void setJsonResponse(JSONObject jsonResponse) {
		this.jsonResponse = jsonResponse;
	}

	private AsyncRequestResponseListener listener = null;

	public AsyncRequestResponseListener getListener() {
		return listener;
	}

	public void setListener(AsyncRequestResponseListener listener) {
		this.listener = listener;
	}

	/**
	 * use hashKey member to return unique Hash
	 * 
	 * @return hashcode
	 */
	@Override
	public int hashCode() {
		// Two requests hash alike only when their UUID strings match.
		return hashKey.hashCode();
	}

	@Override
	public String toString() {
		return "AsyncRequest [timestamp=" + timestamp + ", hashKey=" + hashKey + ", sessionKey=" + sessionKey
				+ ", type=" + type + ", status=" + status + ", action=" + action + ", url=" + url + ", proto=" + protocol
				+ ", jsonRequest=" + jsonRequest + ", jsonResponse=" + jsonResponse + "]";
	}

	/**
	 * Sets the values of the default Properties
	 */
	public AsyncRequest() {
		timestamp = (new Date()).getTime();
		hashKey = UUID.randomUUID().toString();
	}

	/**
	 * Create and returns a StringEntity with the JSON content of the service request.
	 * 
	 * @return an initialized basic HttpEntity to be attached to the HttpPost for this request
	 */
	protected HttpEntity getHttpEntity() throws JSONException {
		JSONObject json = new JSONObject();
		// A NEW_SESSION request carries the fixed action and no session key. Every other type
		// sends the current session and action.
		if (type != Type.NEW_SESSION) {
			json.put("session", sessionKey);
			json.put("action", action);
		} else {
			json.put("action", ACTION_NEW_SESSION);
		}
		json.put("proto", protocol);
		// The ordinal is sent, not the name: NEW_SESSION is 0 and JSON is 1. Reordering the enum
		// changes what the server receives.
		json.put("type", type.ordinal());
		json.put("timestamp", timestamp);
		// With org.json, putting a null value leaves the key out. A missing session, action or
		// payload is therefore omitted rather than sent as null.
		json.put("json", jsonRequest);
		try {
			return new StringEntity(json.toString(), "UTF-8");
		} catch (Exception ex) {
			throw new JSONException(ex.toString());
		}
	}

	/**
	 * Must stay in the same order as readObject. The listener is written as an object, so its
	 * implementations have to be serializable.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeLong(timestamp);
		out.writeObject(hashKey);
		out.writeObject(type);
		out.writeObject(status);
		out.writeObject(action);
		out.writeObject(url);
		out.writeObject(protocol);
		out.writeObject(listener);
		// convert jsonRequest to String
		if (jsonRequest == null) {
			// A null placeholder is written so that readObject still finds one entry per field.
			out.writeObject(null);
		} else {
			out.writeObject(jsonRequest.toString());
		}
		// convert jsonResponse to String
		if (jsonResponse == null) {
			out.writeObject(null);
		} else {
			out.writeObject(jsonResponse.toString());
		}
	}

	/**
	 * Reads fields in writeObject's order. A stored JSON string that no longer parses makes the
	 * whole entry fail to load with JSONException.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, JSONException {
		timestamp = in.readLong();
		hashKey = (String) in.readObject();
		type = (Type) in.readObject();
		status = (Status) in.readObject();
		action = (String) in.readObject();
		url = (String) in.readObject();
		protocol = (String) in.readObject();
		listener = (AsyncRequestResponseListener) in.readObject();
		// convert String jsonRequest to object
		String jsonText = (String) in.readObject();
		if (jsonText == null) {
			jsonRequest = null;
		} else {
			jsonRequest = new JSONObject(jsonText);
		}
		// convert String jsonResponse to object
		jsonText = (String) in.readObject();
		if (jsonText == null) {
			jsonResponse = null;
		} else {
			jsonResponse = new JSONObject(jsonText);
		}
	}

}
