/*
 * Adapts a Simple framework request and its paired response to the APIRequest interface, so
 * handlers can read the path, method, parameters, headers, body and attributes without touching
 * the framework. Connection data is mapped onto cookies. Values are read from the incoming
 * request's cookies and written as cookies on the outgoing response. As a result, a value put
 * during one request is visible to getConnectionData only on a later request that sends the cookie
 * back.
 */
package common.api.impl.http;

import common.api.APIRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.http.Address;
import org.simpleframework.http.Cookie;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class HTTPRequest extends APIRequest {

	private final Request req; 
	private final Response resp;
	public HTTPRequest(Request req, Response resp) {
		super();
		this.req = req;
		this.resp = resp;
	}
	
	@Override
	public String getResource() {
		Address adr = req.getAddress();
		// Only the path part of the address is returned; the query string is exposed separately
		// through getParams.
		return adr.getPath().toString();
	}

	@Override
	public String getMethod() {
		return req.getMethod();
	}

	@Override
	public String getParams(String query) {
		return req.getParameter(query);
	}

	@Override
	public String getHeader(String name) {
		 return req.getValue(name);
	}

	@Override
	public String getContent() {
		try {
			return req.getContent();
		} catch (IOException ex) {
			ex.printStackTrace();
			// A read failure is printed and reported as null, which callers see the same way as
			// having no body.
			return null;
		}
	}

	@Override
	public Map<String, String> getParams() {
		 return req.getQuery();
	}
	
	@Override
	public void putAttribute(String name, Object value) {
		req.getAttributes().put(name, value);
	}
	
	@Override
	public Object getAttribute(String name) {
		return req.getAttribute(name);
	}
	
	@Override
	public void putConnectionData(String name, String value) {
		resp.setCookie(name, value);
	}
	
	@Override
	public String getConnectionData(String name) {
		Cookie cookie = req.getCookie(name);
		if (cookie == null) {
			return null;
		}
		
		return cookie.getValue();
	}
	
	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> map = new HashMap<>();
		
		// Each name is stored once with the single value getValue returns for it, so repeated
		// headers collapse to one entry.
		List<String> names = req.getNames();
		for (String name : names) {
			map.put(name, req.getValue(name));
		}
		
		return map;
	}

	@Override
	public Map<String, String> getConnectionData() {
		Map<String, String> map = new HashMap<>();
		
		List<Cookie> cookies = req.getCookies();
		for (Cookie c : cookies) {
			map.put(c.getName(), c.getValue());
		}
		
		return map;
	}

	
}
