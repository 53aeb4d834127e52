/*
 * Sends create, read, update, delete and query calls for one kind of model to a remote HTTP
 * endpoint and turns each JSON reply into an APIResponse. Every operation opens its own
 * HttpURLConnection from the base URL given to the constructor. Create posts to the base URL,
 * while get, update and delete append "/" and the id. Bodies and query values are produced with
 * the shared Gson instance, and every operation passes its connection to readResponse to parse the
 * reply. Any exception, including an HTTP error status surfacing as an IOException from the input
 * stream, is printed and returned as an ERROR response instead of being thrown.
 */
package common.api.impl.http;

import com.google.gson.Gson;

import common.api.APIModel;
import common.api.APIModelService;
import common.api.APIResponse;
import common.api.APIStatus;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HTTPAPIService<K, V extends APIModel<K>> extends APIModelService<K, V> {

	private final static Gson gson = new Gson();

	/**
	 * Base endpoint; ids are appended after a "/" and query strings after a "?", so a value that
	 * already ends in "/" produces a double slash.
	 */
	private String url;

	public HTTPAPIService(String url) {
		super();
		this.url = url;
	}

	/**
	 * Reads the whole body line by line and joins the lines with no separator, so line breaks
	 * inside the JSON are dropped before Gson parses it into an APIResponse; an empty body makes
	 * Gson return null.
	 */
	private APIResponse readResponse(HttpURLConnection connection) throws IOException {
		StringBuilder result = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				result.append(inputLine);
			}
		}
		String returnData = result.toString();

		return gson.fromJson(returnData, APIResponse.class);
	}

	@Override
	public APIResponse create(V e) {
		try {
			// The entity is serialized first so its byte length can be sent in Content-Length
			// before the body is written.
			String content = gson.toJson(e);

			URL url = new URL(this.url);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// Redirects are not followed, so a 3xx reply is read as the answer rather than chased
			// to another URL.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("charset", "utf-8");
			// The length comes from the same getBytes call used for writing, so the header and the
			// body agree.
			connection.setRequestProperty("Content-Length", "" + Long.toString(content.getBytes().length));
			connection.setUseCaches(false);
			try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
				wr.write(content.getBytes());
				wr.flush();
			}

			// Reading the response completes the exchange; the status and body are fetched only
			// here.
			return readResponse(connection);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new APIResponse<>(APIStatus.ERROR, "Internal error: " + ex.getMessage());
		}

	}

	@Override
	public APIResponse get(K id) {
		try {
			URL url = new URL(this.url + "/" + id);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("charset", "utf-8");

			return readResponse(connection);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new APIResponse<>(APIStatus.ERROR, "Internal error: " + ex.getMessage());
		}
	}

	@Override
	public APIResponse update(K id, V e) {
		try {
			String content = gson.toJson(e);

			URL url = new URL(this.url + "/" + id);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setInstanceFollowRedirects(false);
			// Same body handling as create, but sent as PUT to the id path.
			connection.setRequestMethod("PUT");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("charset", "utf-8");
			connection.setRequestProperty("Content-Length", "" + Long.toString(content.getBytes().length));
			connection.setUseCaches(false);
			try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
				wr.write(content.getBytes());
				wr.flush();
			}

			return readResponse(connection);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new APIResponse<>(APIStatus.ERROR, "Internal error: " + ex.getMessage());
		}
	}

	@Override
	public APIResponse delete(K id) {
		try {
			URL url = new URL(this.url + "/" + id);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("DELETE");
			connection.setRequestProperty("charset", "utf-8");

			return readResponse(connection);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new APIResponse<>(APIStatus.ERROR, "Internal error: " + ex.getMessage());
		}
	}

	@Override
	public APIResponse query(V obj, long offset, long limit, boolean reverse) {
		try {
			// The filter object travels as JSON in the "q" parameter alongside the paging values;
			// because a HashMap holds them, the order of the four parameters in the URL is not
			// fixed.
			Map<String, Object> q = new HashMap<>();
			q.put("q", gson.toJson(obj));
			q.put("offset", offset);
			q.put("limit", limit);
			q.put("reverse", reverse);

			Object[] arr = q.entrySet().toArray();
			String urlParameters = "";

			// Each entry becomes key=value with the value URL-encoded as UTF-8, and "&" goes
			// between entries but not after the last; for example offset 0 and limit 20 yield
			// pieces such as "offset=0" and "limit=20".
			for (int i = 0; i < arr.length; i++) {
				Map.Entry<String, String> ent = (Map.Entry<String, String>) arr[i];
				urlParameters += ent.getKey() + "=" + URLEncoder.encode(String.valueOf(ent.getValue()), "UTF-8");
				
				if (i < arr.length - 1) {
					urlParameters += "&";
				}
			}

			// The whole query, including the JSON filter, is carried in the URL, so a large filter
			// object makes a long URL.
			URL url = new URL(this.url + "?" + urlParameters);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("charset", "utf-8");

			return readResponse(connection);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new APIResponse<>(APIStatus.ERROR, "Internal error: " + ex.getMessage());
		}
	}

}
