/*
 * Issues arbitrary APIRequest calls against an endpoint URI over HttpURLConnection and converts
 * the replies into typed APIResponse objects. call builds the URL from the base URI, the request
 * resource and its encoded parameters. It then applies the method, default and caller headers,
 * writes a body when one is present, and hands the connection to readResponse. readResponse parses
 * the JSON, rebuilds each data element as an instance of the client's type, and copies the raw
 * text and reply headers onto the response. Failures are printed and returned as an ERROR
 * response.
 */
package common.api.impl.http;

import com.google.gson.Gson;

import common.api.APIClient;
import common.api.APIRequest;
import common.api.APIResponse;
import common.api.APIResponseHandler;
import common.api.APIStatus;
import common.api.utils.ListOfJson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPClient<K> extends APIClient<K> {

	private final static Gson GSON = new Gson();

	private ListOfJson<K> listType;

	public HTTPClient(URI endpointURI, Class<K> type) {
		super(endpointURI, type);
		listType = new ListOfJson<>(type);
	}

	private APIResponse<K> readResponse(HttpURLConnection connection) throws IOException {
		StringBuilder result = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				result.append(inputLine);
			}
		}
		String returnData = result.toString();

		// Gson cannot know the element type here, so data elements arrive as generic structures;
		// each is written back to JSON and read again as type. For example, a map with id and name
		// becomes a K object with those fields. An empty or absent data list is left as it is.
		APIResponse resp = GSON.fromJson(returnData, APIResponse.class);
		if (resp.data != null && !resp.data.isEmpty()) {
			List<K> list = new ArrayList<>();
			for (Object o : resp.data) {
				list.add(GSON.fromJson(GSON.toJson(o), type));
			}
			resp.data = list;
		}

		resp.setRawText(returnData);

		Map<String, List<String>> headerFields = connection.getHeaderFields();
		Set<Map.Entry<String, List<String>>> entrySet = headerFields.entrySet();
		if (entrySet != null && !entrySet.isEmpty()) {
			for (Map.Entry<String, List<String>> entry : entrySet) {
				// Only the first value of each header is kept, so repeated headers such as several
				// Set-Cookie lines are reduced to one.
				resp.setHeader(entry.getKey(), entry.getValue().get(0));
			}
		}

		return resp;
	}

	@Override
	public APIResponse call(APIRequest req) {
		try {
			String urlParameters = "";
			Set<Map.Entry<String, String>> entrySet = req.getParams().entrySet();
			if (!entrySet.isEmpty()) {
				Object[] arr = entrySet.toArray();
				for (int i = 0; i < arr.length; i++) {
					Map.Entry<String, String> ent = (Map.Entry<String, String>) arr[i];
					urlParameters += ent.getKey() + "=" + URLEncoder.encode(String.valueOf(ent.getValue()), "UTF-8");
					if (i < arr.length - 1) {
						urlParameters += "&";
					}
				}
			}

			// The base URI and resource are concatenated with no separator inserted between them;
			// "?" is added only when there are parameters.
			URL url = new URL(this.uri + req.getResource() + (entrySet.isEmpty() ? "" : "?" + urlParameters));

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod(req.getMethod());
			connection.setRequestProperty("charset", "utf-8");
			// Defaults are set before the caller's headers, so a header of the same name in the
			// request overrides them.
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

			Map<String, String> headers = req.getHeaders();
			entrySet = headers.entrySet();
			for (Map.Entry<String, String> entry : entrySet) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}

			String content = req.getContent();
			// Only a non-empty body is written; with no content, nothing follows the headers.
			if (content != null && !content.isEmpty()) {
				connection.setRequestProperty("Content-Length", "" + Long.toString(content.getBytes().length));
				connection.setUseCaches(false);
				try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
					wr.write(content.getBytes());
					wr.flush();
				}
			}

			return readResponse(connection);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new APIResponse<>(APIStatus.ERROR, "Internal error: " + ex.getMessage());
		}
	}

	@Override
	public void callAsync(APIRequest req, APIResponseHandler handler) {
		handler.handle(call(req));
	}

	/**
	 * Each call opens its own connection and nothing is held between calls, so there is nothing to
	 * release.
	 */
	@Override
	public void close() {

	}

}
