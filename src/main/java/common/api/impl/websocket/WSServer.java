/*
 * Serves the request framework over a WebSocket server. Each text message becomes a request, goes
 * through an optional beforeRequest hook, and is then dispatched through the container to an
 * action handler. When no handler matches, the default NOT_FOUND handler runs, and a WSResponder
 * carries the reply back. setConfiguration must run before start because it builds the socket
 * server, and a container must also be set.
 */
package common.api.impl.websocket;

import com.google.gson.Gson;

import common.api.APIActionHandler;
import common.api.APIContainer;
import common.api.APIInputConverter;
import common.api.APIOutputConverter;
import common.api.APIRequest;
import common.api.APIRespActionHandler;
import common.api.APIResponder;
import common.api.APIResponse;
import common.api.APIServer;
import common.api.APIStatus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CompletableFuture;

import org.apache.log4j.Logger;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WSServer implements APIServer {

	public static class WSInput {

		public WebSocket ws;
		public String message;

		public WSInput(WebSocket ws, String msg) {
			this.ws = ws;
			this.message = msg;
		}
	}
	private static final Logger PROFILER = Logger.getLogger("profiler");
	protected final Gson gson = new Gson();
	public APIContainer container = null;
	protected String host = null;
	protected int port = 0;
	private WebSocketServer wsServer = null;
	private APIActionHandler beforeRequest = null;
	public APIRespActionHandler afterRequest = null;
	private APIActionHandler defaultHandler = null;
	private APIInputConverter inputConverter = null;
	public APIOutputConverter outputConverter = null;
	/**
	 * Milliseconds an action handler has to reply before a timeout error is sent; the default is
	 * 10000.
	 */
	private Long timeout;
	// completed with true once the server listens, false if it fails to
	private CompletableFuture<Boolean> started;

	public WSServer() {
		defaultHandler = new APIActionHandler() {
			@Override
			public void handle(APIRequest request, APIResponder responder) {
				responder.respond(new APIResponse(APIStatus.NOT_FOUND, "No handler for this resource / action."));
			}
		};
		timeout = 10000l;
	}

	/**
	 * Each call builds a new, unstarted server and a fresh readiness future; if the host cannot be
	 * resolved, any earlier server is kept.
	 */
	private void setupServer() {
		try {
			//keep a reference to this instance
			final WSServer self = this;
			final CompletableFuture<Boolean> ready = new CompletableFuture<>();
			wsServer = new WebSocketServer(new InetSocketAddress(InetAddress.getByName(host), port)) {

				@Override
				public void onOpen(WebSocket conn, ClientHandshake handshake) {
					PROFILER.info("Receive handshake from " + conn.getRemoteSocketAddress());
				}

				@Override
				public void onClose(WebSocket conn, int code, String reason, boolean remote) {
					PROFILER.info("Close connection from " + conn.getRemoteSocketAddress());
				}

				@Override
				public void onMessage(WebSocket conn, String message) {
					APIRequest req = null;
					try {
						// Without a converter the message is parsed as a JSON WSRequest; a message
						// that fails to convert, or converts to null, is dropped with no reply.
						req = (inputConverter != null) ? inputConverter.convert(new WSInput(conn, message)) : gson.fromJson(message, WSRequest.class);
					} catch (Exception ex) {
						PROFILER.error(ex.getMessage(), ex);
					}
					if (req == null) {
						return;
					}
					if (req instanceof WSRequest) {
						((WSRequest) req).conn = conn;
					}
					// Handlers can read these attributes, and the responder uses startTime for its
					// execution-time header.
					req.putAttribute("wsConnection", conn);
					req.putAttribute("startTime", System.nanoTime());

					WSResponder wsapiResponder = new WSResponder(conn, self, req);
					if (beforeRequest != null) {
						beforeRequest.handle(req, wsapiResponder);
					}
					// A beforeRequest hook that has already replied ends the dispatch here.
					if (!wsapiResponder.isProcessing()) {
						return;
					}

					APIActionHandler actionHandler = container.getActionHandler(req);
					if (actionHandler == null) {
						self.defaultHandler.handle(req, wsapiResponder);
						return;
					}
					actionHandler.handle(req, wsapiResponder);
					// If the handler has not replied by the time it returns, a watcher thread
					// waits for the timeout and then sends an ERROR reply if the request is still
					// unanswered; if a reply comes first, the watcher does nothing. The
					// default-handler path above starts no watcher.
					if (wsapiResponder.isProcessing()) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(getTimeout());
								} catch (InterruptedException e) {
								}
								//still processing?
								if (wsapiResponder.isProcessing()) {
									wsapiResponder.respond(new APIResponse(APIStatus.ERROR, "Request timeout."));
								}
							}
						}).start();
					}
				}

				@Override
				public void onStart() {
					ready.complete(true);
				}

				@Override
				public void onError(WebSocket conn, Exception ex) {
					// some errors like port binding failed may not be assignable to a 
					// specific websocket 
					PROFILER.error(ex.getMessage(), ex);
					// A server-level error completes the readiness future with false, so start and
					// startRandomPort stop waiting.
					if (conn == null) {
						ready.complete(false);
					}

					ex.printStackTrace();
				}
			};
			started = ready;
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void start() throws IOException {
		if (wsServer == null) {
			throw new IOException("Must set address(host:port) before start server");
		}
		if (container == null) {
			throw new IOException("Must init container before start server.");
		}
		System.out.println("[Web Socket API Server] Start new instance at " + host + ":" + port);
		wsServer.start();
		// join blocks until onStart or a server-level onError settles the future.
		if (!started.join()) {
			throw new IOException("Cannot start at " + host + ":" + port);
		}
	}

	@Override
	public int startRandomPort() {
		if (container == null) {
			new IOException("Must init container before start server.");
			// Returns 0 without starting when no container is set.
			return 0;
		}
		if (host == null) {
			host = "0.0.0.0";
		}
		while (true) {
			try {
				// Ports fall in 10000 to 64999; e.g. a random value of 0.5 gives 10000 + 27500 =
				// 37500. A failed bind retries with a new port and a newly built server.
				port = 10000 + (int) (Math.random() * 55000d);
				setupServer();
				if (wsServer == null) {
					return 0;
				}
				wsServer.start();
				if (!started.join()) {
					continue;
				}
				System.out.println("[Web Socket API Server] Start new instance at " + host + ":" + port);
				break;
			} catch (Exception e) {
			}
		}
		return port;
	}

	@Override
	public void setConfiguration(String host, int port) {
		this.host = host;
		this.port = port;
		// The socket server is rebuilt for each new address but is not started here.
		setupServer();
	}

	@Override
	public void setContainer(APIContainer container) {
		this.container = container;
	}

	@Override
	public void setBeforeRequest(APIActionHandler actionHandler) {
		this.beforeRequest = actionHandler;
	}

	@Override
	public void setDefaultHandler(APIActionHandler actionHandler) {
		this.defaultHandler = actionHandler;
	}

	@Override
	public void setAfterRequest(APIRespActionHandler actionHandler) {
		this.afterRequest = actionHandler;
	}

	@Override
	public void setInputConverter(APIInputConverter converter) {
		this.inputConverter = converter;
	}

	@Override
	public void setTimeout(Long time) {
		this.timeout = time;
	}

	@Override
	public Long getTimeout() {
		return timeout;
	}
}
