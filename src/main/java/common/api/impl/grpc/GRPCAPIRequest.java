/*
 * Adapts a protobuf GRPCAPI.APIRequest to the APIRequest interface. Resource, method, params,
 * headers and content are read straight from the wrapped message, and lookups of a missing key
 * return null. Attributes and connection data live in mutable maps owned by this object.
 * permanentData starts as a copy of the request's map, so putConnectionData changes only the copy,
 * which GRPCServer later sends back in the reply.
 */
package common.api.impl.grpc;

import common.api.APIRequest;

import java.util.HashMap;
import java.util.Map;

public class GRPCAPIRequest extends APIRequest {
	private GRPCAPI.APIRequest req;
	/**
	 * Per-request scratch values, such as the startTime set by GRPCServer. They are never sent
	 * over the wire.
	 */
	private Map<String, Object> attrs;
	public Map<String, String> permanentData;

	public GRPCAPIRequest(GRPCAPI.APIRequest request) {
		this.req = request;
		this.attrs = new HashMap<>();
		// Copied into a HashMap because protobuf map getters return unmodifiable maps.
		this.permanentData = new HashMap<>(request.getPermanentDataMap());
	}

	@Override
	public String getResource() {
		return req.getResource();
	}

	@Override
	public String getMethod() {
		return req.getMethod();
	}

	@Override
	public String getParams(String query) {
		return req.getParamsOrDefault(query, null);
	}

	@Override
	public Map<String, String> getParams() {
		return req.getParamsMap();
	}

	@Override
	public String getHeader(String name) {
		return req.getHeadersOrDefault(name, null);
	}

	@Override
	public Map<String, String> getHeaders() {
		return req.getHeadersMap();
	}

	@Override
	public String getContent() {
		return req.getContent();
	}

	@Override
	public void putAttribute(String name, Object value) {
		this.attrs.put(name, value);
	}

	@Override
	public Object getAttribute(String name) {
		return this.attrs.get(name);
	}

	@Override
	public void putConnectionData(String name, String value) {
		this.permanentData.put(name, value);
	}

	@Override
	public String getConnectionData(String name) {
		return this.permanentData.get(name);
	}

	@Override
	public Map<String, String> getConnectionData() {
		// Returns the live map, so changes made by the caller alter what is echoed back in the
		// response.
		return this.permanentData;
	}
}
