/*
 * Adapts WSRawClient to the APIClient contract, passing the client's model type so that response
 * data arrives converted to V.
 */
package common.api.impl.websocket;

import common.api.APIClient;
import common.api.APIRequest;
import common.api.APIResponse;
import common.api.APIResponseHandler;

import java.net.URI;

public class WSClient<V> extends APIClient<V> {

	private WSRawClient client;

	public WSClient(URI endpointURI, Class<V> type) {
		super(endpointURI, type);
		client = new WSRawClient(endpointURI);
	}

	/**
	 * Blocks for up to ten seconds inside WSRawClient.call and returns null if no reply came in
	 * that time.
	 */
	@Override
	public APIResponse<V> call(APIRequest req) {
		return client.call(req, type);
	}

	@Override
	public void callAsync(APIRequest req, APIResponseHandler handler) {
		client.callAsync(req, handler, type);
	}

	@Override
	public void close() {
		client.close();
	}

}
