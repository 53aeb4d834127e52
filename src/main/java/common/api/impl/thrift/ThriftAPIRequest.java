/*
 * Adapts the Thrift APIRequest struct to the common APIRequest type. Reads go to the wrapped
 * struct, per-request attributes live in a local map, and connection data maps onto the struct's
 * permanent data.
 */
package common.api.impl.thrift;

import java.util.HashMap;
import java.util.Map;

public class ThriftAPIRequest extends common.api.APIRequest {

	Map<String,Object> attrs;
	APIRequest req;
	
	public ThriftAPIRequest(APIRequest req)
	{
		this.req=req;
		this.attrs = new HashMap<String, Object>();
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
		// When the struct has no params map this returns null rather than failing; header and
		// connection-data lookups below do the same.
		Map<String, String> params = req.getParams();
		
		if(params == null)
			return null;
		
		return params.get(query);
	}

	@Override
	public Map<String, String> getParams() {
		return req.getParams();
	}

	@Override
	public String getHeader(String name) {
		Map<String, String> header = req.getHeaders();
		
		if(header == null)
			return null;
		
		return header.get(name);
	}

	@Override
	public Map<String, String> getHeaders() {
		return req.getHeaders();
	}

	@Override
	public String getContent() {
		return req.getContent();
	}

	@Override
	public void putAttribute(String name, Object value) {
		// Attributes stay in this wrapper and are never written to the struct.
		this.attrs.put(name, value);
	}

	@Override
	public Object getAttribute(String name) {
		return this.attrs.get(name);
	}
	
	@Override
	public void putConnectionData(String name, String value)
	{
		req.putToPermanentData(name, value);
	}
	
	@Override
	public String getConnectionData(String name)
	{
		Map<String, String> permanentData = req.getPermanentData();
		
		if(permanentData == null)
			return null;
		
		return permanentData.get(name);
	}

	@Override
	public Map<String, String> getConnectionData()
	{
		return req.getPermanentData();
	}
}
