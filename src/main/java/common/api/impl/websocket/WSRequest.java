/*
 * Holds one request read from JSON sent over a web socket and answers the APIRequest accessors
 * straight from its public fields. The params, headers and connection-data maps are returned live,
 * not copied. The socket and the attribute map are transient, so serializers that honour the
 * modifier, such as Gson by default, skip them.
 */
package common.api.impl.websocket;

import common.api.APIRequest;

import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;

/**
 * The plain request sent as JSON over a web socket.
 */
public class WSRequest extends APIRequest {

	public String resource;
	public String method;
	public String content;
	public String callback;
	/**
	 * These maps start empty, so a lookup for a missing name returns null instead of failing.
	 */
	public Map<String, String> params = new HashMap<String, String>();
	public Map<String, String> headers = new HashMap<String, String>();
	public Map<String, String> permanentData = new HashMap<String, String>();

	/**
	 * Stays null when the request is built with the no-arg constructor.
	 */
	public transient WebSocket conn;
	private transient Map<String, Object> attrs = new HashMap<String, Object>();

	public WSRequest() {
	}

	public WSRequest(WebSocket conn) {
		this.conn = conn;
	}

	@Override
	public String getResource() {
		return resource;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getParams(String name) {
		return params.get(name);
	}

	@Override
	public Map<String, String> getParams() {
		return params;
	}

	@Override
	public String getHeader(String name) {
		return headers.get(name);
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public void putAttribute(String name, Object value) {
		attrs.put(name, value);
	}

	@Override
	public Object getAttribute(String name) {
		return attrs.get(name);
	}

	@Override
	public void putConnectionData(String key, String value) {
		// Writes into permanentData, which is serialized with the request, unlike attrs.
		permanentData.put(key, value);
	}

	@Override
	public String getConnectionData(String key) {
		return permanentData.get(key);
	}

	@Override
	public Map<String, String> getConnectionData() {
		return permanentData;
	}

	@Override
	public String getCallback() {
		return callback;
	}
}
