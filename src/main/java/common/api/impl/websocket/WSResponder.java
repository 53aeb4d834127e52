/*
 * Sends the single reply to one request back over the socket the request came on. The first call
 * to respond, respondText or respondJSON clears the socket and server references, so isProcessing
 * turns false and any later reply, such as the server's timeout reply, is ignored. Only respond
 * goes through initResponse, which adds the callback key, an execution-time header and the
 * server's hooks.
 */
package common.api.impl.websocket;

import com.google.gson.Gson;

import common.api.APIRequest;
import common.api.APIResponder;
import common.api.APIResponse;

import org.apache.log4j.Logger;
import org.java_websocket.WebSocket;

public class WSResponder implements APIResponder {
	private static final Gson GSON = new Gson();
	private static final Logger LOGGER = Logger.getLogger(WSResponder.class);
	private WebSocket ws;
	private WSServer server;
	private APIRequest req;

	public WSResponder(WebSocket ws, WSServer server, APIRequest request) {
		this.ws = ws;
		this.server = server;
		this.req = request;
	}

	public boolean isProcessing() {
		return server != null && this.ws != null;
	}
	
	private Object initResponse(APIResponse resp) {
		resp.callback = req.getCallback();
		//Set execution time
		Object start = req.getAttribute("startTime");
		if (start != null && start instanceof Long) {
			// startTime is in nanoseconds; e.g. 2500000 ns elapsed gives 2500 microseconds here
			// and "2.5 ms" in the header.
			long time = (System.nanoTime() - (Long) start) / 1000L;
			resp.setHeader("X-Execution-Time", time / 1000d + " ms");
		}
		// afterRequest can still change resp before it is converted and sent.
		if (server.afterRequest != null) {
			server.afterRequest.handle(req, this, resp);
		}
		Object out = resp;
		if (server.outputConverter != null) {
			out = server.outputConverter.convert(resp);
		}
		return out;
	}

	@Override
	public void respond(APIResponse resp) {
		try {
			if (this.isProcessing()) {
				Object out = initResponse(resp);
				ws.send(GSON.toJson(out));
			}
			//mark it as processed
			this.server = null;
			this.ws = null;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	@Override
	public void respondText(String text) {
		try {
			if (this.isProcessing()) {
				ws.send(text);
			}
			//mark it as processed
			this.server = null;
			this.ws = null;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	@Override
	public void respondJSON(Object jsonObj) {
		try {
			if (this.isProcessing()) {
				ws.send(GSON.toJson(jsonObj));
			}
			//mark it as processed
			this.server = null;
			this.ws = null;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
	}
}
