/*
 * Carries asynchronous request/response calls over one WebSocket connection, which it opens on
 * construction and reopens after any close it did not request. Every outgoing request gets a
 * callback key that maps to its handler; onMessage matches replies by that key and hands each one
 * to its handler. Requests made while the socket is down wait in a queue that onOpen drains. The
 * blocking call variants wrap callAsync in a sleep that the handler interrupts.
 */
package common.api.impl.websocket;

import com.google.gson.Gson;

import common.api.APIRequest;
import common.api.APIResponse;
import common.api.APIResponseHandler;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WSRawClient extends WebSocketClient {
	private static final Logger LOGGER = Logger.getLogger(WSRawClient.class);
	private static final Gson GSON = new Gson();
	// callback key -> the response handler
	private final Map<String, QueueHandler> handlerMap = new ConcurrentHashMap<String, QueueHandler>();
	//the request queue, wait for connecting
	private final Queue<WSRequest> queue = new ConcurrentLinkedQueue<WSRequest>();
	/**
	 * True while a reconnect thread is pending, so a burst of close and error events starts only
	 * one.
	 */
	private boolean connecting = false;
	/**
	 * Set by close so that the following onClose skips the reconnect; onClose then clears it.
	 */
	private boolean forceClose = false;
	private final Map<String, String> attrs = new HashMap<String, String>();

	public WSRawClient(URI serverURI) {
		super(serverURI);
		connect();
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		while (!queue.isEmpty()) {
			WSRequest request = queue.poll();
			this.send(GSON.toJson(request));
		}
	}

	@Override
	public void onMessage(String message) {
		APIResponse resp = GSON.fromJson(message, APIResponse.class);
		resp.setRawText(message);
		if (resp.callback != null) {
			// Removing the entry means a handler runs at most once; a reply with no callback or an
			// unknown key is dropped.
			QueueHandler q = handlerMap.remove(resp.callback);
			if (q != null) {
				// Each element is turned back into JSON and parsed as the requested type, because
				// the first parse did not know that type.
				if (q.dataType != null && resp.data != null && !resp.data.isEmpty()) {
					//try to convert the original data to correct data type
					List list = new ArrayList();
					for (Object o : resp.data) {
						list.add(GSON.fromJson(GSON.toJson(o), q.dataType));
					}
					resp.data = list;
				}
				resp.setRawText(message);
				q.handler.handle(resp);
			}
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		if(forceClose) {
			forceClose = false;
			return;
		}
		tryReconnect();
	}
	
	/**
	 * Sleeps one second on a new thread and then reconnects; the flag is cleared before reconnect
	 * so that a failure during it can schedule another attempt.
	 */
	private void tryReconnect() {
		if (connecting) {
			return;
		}
		connecting = true;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					connecting = false;
					reconnect();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
                }
			}
		});
		t.start();
	}

	@Override
	public void onError(Exception ex) {
		LOGGER.error(uri + " " + ex.getMessage(), ex);
		if (!isOpen() && !isConnecting() && !connecting) {
			tryReconnect();
		}
	}

	public Map<String, String> getAttributes() {
		return attrs;
	}

	private static class QueueHandler<V> {
		public APIResponseHandler handler;
		public Class<V> dataType;
	}

	/**
	 * If a type is given, Gson is used to convert the response data to it.
	 */
	public <V> void callAsync(APIRequest data, APIResponseHandler handler, Class<V> type) {
		WSRequest input = new WSRequest(null);
		input.method = data.getMethod();
		input.content = data.getContent();
		input.params = data.getParams();
		input.resource = data.getResource();

		// The key joins the current time in milliseconds with a random number below 1000000, e.g.
		// "<millis>-123456.78", which makes it very likely that concurrent calls get distinct
		// keys.
		String callbackKey = System.currentTimeMillis() + "-" + Math.random() * 1000000;
		QueueHandler<V> q = new QueueHandler<V>();
		q.handler = handler;
		if (type != null) {
			q.dataType = type;
		}
		handlerMap.put(callbackKey, q);
		input.callback = callbackKey;
		if (isOpen()) {
			send(GSON.toJson(input));
		} else {
			queue.add(input);
		}
	}

	public <V> void callAsync(APIRequest data, APIResponseHandler handler) {
		callAsync(data, handler, null);
	}

	private static class SyncResponse<V> {
		public V resp;
	}

	//in case a thread never halts in a request    
	public <V> APIResponse<V> call(APIRequest data, final Class<V> type) {
		final Thread current = Thread.currentThread();
		final SyncResponse<APIResponse<V>> syncr = new SyncResponse<APIResponse<V>>();

		callAsync(data, new APIResponseHandler() {
			@Override
			public void handle(APIResponse response) {
				syncr.resp = response;
				current.interrupt();
			}
		}, type);

		try {
			Thread.sleep(10000L);
		} catch (Exception e) {
		}
		return syncr.resp;
	}

	public APIResponse call(APIRequest data) {
		final Thread current = Thread.currentThread();
		final SyncResponse<APIResponse> syncr = new SyncResponse<APIResponse>();

		callAsync(data, new APIResponseHandler() {
			@Override
			public void handle(APIResponse response) {
				syncr.resp = response;
				current.interrupt();
			}
		}, null);

		try {
			Thread.sleep(10000L);
		} catch (Exception e) {
		}
		return syncr.resp;
	}

	@Override
	public void close() {
		// Marks the close as intentional before the library fires onClose.
		forceClose = true;
		super.close();
	}

	public void setAttribute(String name, String value) {
		attrs.put(name, value);
	}

	public String getAttribute(String name) {
		return attrs.get(name);
	}
}
