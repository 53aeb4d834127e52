/*
 * Runs an HTTP server on the Simple framework and routes each incoming request to an action
 * handler chosen by the configured APIContainer. It falls back to a default handler and answers
 * 404 when neither exists. An address (or a host for startRandomPort) and a container must be set
 * before starting. For each request, handle creates a ProcessState flag shared by the
 * HTTPResponder, the before-request hook, the action handler and a timeout thread; the first reply
 * clears it, so later replies are ignored. Replies are JSON or text, gzip-compressed when the
 * client accepts it, and carry an X-Execution-Time header.
 */
package common.api.impl.http;

import com.google.gson.Gson;

import common.api.APIActionHandler;
import common.api.APIContainer;
import common.api.APIInputConverter;
import common.api.APIRequest;
import common.api.APIRespActionHandler;
import common.api.APIResponder;
import common.api.APIResponse;
import common.api.APIServer;
import common.api.APIStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;

public class HTTPServer implements APIServer, Container {

	private static class ProcessState {
		
		/**
		 * True from the start of handle until the first reply is written; every respond method
		 * checks it, so only one reply is sent per request.
		 */
		public boolean isProcessing;
		
		public ProcessState() {
			super();
		}
	}
	
	private final static Gson gson = new Gson();
	
	String host = null;
	int port = 0;
	APIContainer container = null;
	InetSocketAddress address = null;
	Connection connection;
	APIActionHandler beforeRequestHandler = null;
	APIRespActionHandler afterRequestHandler = null;
	APIActionHandler defaultHandler = null;
	APIInputConverter inputConverter = null;
	/**
	 * Milliseconds to wait before answering an unanswered request with an error; zero or less
	 * disables the timeout thread.
	 */
	Long timeout = 10000L;
	
	public HTTPServer() {
	}

	@Override
	public void setConfiguration(String host, int port) {		
		this.host = host;
		this.port = port;		
		address = new InetSocketAddress(host, port);
	}

	@Override
	public void setContainer(APIContainer container) {
		this.container = container;
	}

	@Override
	public void start() throws IOException {
		// Both checks run before any socket is opened, so a misconfigured server fails with an
		// IOException to the caller.
		if (address == null) {
			throw new IOException("Must init address(host:port) before start server.");
		}
		
		if (container == null) {
			throw new IOException("Must init container before start server.");
		}
		
		Server server = new ContainerServer(this);
		connection = new SocketConnection(server);
		connection.connect(address);
		 
		System.out.println("[Web API Server] Start new instance at " + host + ":" + port);
	}
	
	@Override
	public int startRandomPort() {
		
		// Unlike start, missing setup is reported by printing a stack trace and returning 0 rather
		// than throwing.
		if (host == null) {
			new Exception("Must init 'host' before start server.").printStackTrace();
			return 0;
		}
		
		if (container == null) {
			new Exception("Must init container before start server.").printStackTrace();
			return 0;
		}
		
		// Picks a port from 10000 to 64999: Math.random is below 1, so the added part is at most
		// 54999; for example 0.5 gives 10000 + 27500 = 37500.
		int port = 10000 + (int) (Math.random() * (55000) );
		
		// Retries with a new random port after each IOException and has no attempt limit, so it
		// returns only once a bind succeeds.
		while (true) {			
			try {
				address = new InetSocketAddress(host, port);
				Server server = new ContainerServer(this);
				connection = new SocketConnection(server);
				connection.connect(address);
				 
				System.out.println("[Web API Server] Start new instance at " + host + ":" + port);			
				return port;
			} catch (IOException e) {
				// Port unavailable, try another one
				port = 10000 + (int) (Math.random() * (55000) );
			}	
		}		
	}

	@Override
	public void setBeforeRequest(APIActionHandler actionHandler) {
		beforeRequestHandler = actionHandler;
	}
	
	@Override
	public void setAfterRequest(APIRespActionHandler actionHandler) {
		afterRequestHandler = actionHandler;
	}

	@Override
	public void setDefaultHandler(APIActionHandler actionHandler) {
		defaultHandler = actionHandler;
	}
	
	private class HTTPResponder implements APIResponder {
		
		ProcessState state;
		APIRequest request;
		Response resp;
		long start;
		/**
		 * Decided once from the client's Accept-Encoding header; any value containing "gzip"
		 * enables compressed output.
		 */
		final boolean gzip;
		
		public HTTPResponder(ProcessState _state, APIRequest _req, Response _resp, long _start) {
			state = _state;
			request = _req;
			resp = _resp;
			start = _start;
			
			String encoding = _req.getHeader("Accept-Encoding");
			gzip = encoding != null && encoding.contains("gzip");
		}

		/**
		 * Clears the processing flag first, so a later timeout or second respond call finds the
		 * request already answered, then lets the after-request hook see the result. Headers
		 * carried by the result are copied to the HTTP response and then set to null so they are
		 * not serialized into the JSON body.
		 */
		private void initResponse(APIResponse apiResult) {
			state.isProcessing = false;
			
			if (apiResult != null && afterRequestHandler != null) {
				afterRequestHandler.handle(request, this, apiResult);
			}
			
			if (apiResult != null) {
				Map<String, String> headers = apiResult.getHeaders();

				if (headers != null) {
					// Copy all headers in the response to HTTP
					Set<Map.Entry<String, String>> entrySet = headers.entrySet();
					for (Map.Entry<String, String> entry : entrySet) {
						resp.setValue(entry.getKey(), entry.getValue());
					}

					apiResult.headers = null;
				}
			}
			
			// Status is always 200, even for error results, with the outcome carried in the body.
			// Elapsed nanoseconds are divided by 1000 for microseconds and then by 1000.0 for
			// milliseconds, so 2,500,000 ns is written as "2.5 ms".
			resp.setStatus(Status.OK);
			long time = (System.nanoTime() - start) / 1000;				
			resp.setValue("X-Execution-Time", (time / 1000.0) + " ms");
		}		
		
		@Override
		public void respond(APIResponse apiResult) {		
			if (!state.isProcessing) {
				return;
			}
			
			initResponse(apiResult);
			
			try {				
				resp.setValue("Content-Type", "application/json; charset=utf-8");
				
				byte[] b = gson.toJson(apiResult).getBytes();
				
				if (gzip) {
					resp.setValue("Content-Encoding", "gzip");
					// Closing the gzip stream finishes the compressed data and closes the response
					// stream, which completes the reply.
					try (GZIPOutputStream stream = new GZIPOutputStream(resp.getPrintStream())) {
						stream.write(b);
					}
				} else {
					try (OutputStream os = resp.getOutputStream()) {
						os.write(b);
					}						
				}
				
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void respondText(String text) {
			if (!state.isProcessing) {
				return;
			}
			
			// Passing null skips the after-request hook and the header copy, since a text reply
			// has no APIResponse.
			initResponse(null);
			
			try {
				resp.setValue("Content-Type", "text/html; charset=utf-8");
				byte[] b = text.getBytes();
				if (gzip) {
					resp.setValue("Content-Encoding", "gzip");
					try (GZIPOutputStream stream = new GZIPOutputStream(resp.getPrintStream())) {
						stream.write(b);
					}					
				} else {
					try (OutputStream os = resp.getOutputStream()) {
						os.write(b);
					}						
				}				
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
				
		@Override
		public void respondJSON(Object jsonObj) {
			if (!state.isProcessing) {
				return;
			}
			
			initResponse(null);
			try {
				resp.setValue("Content-Type", "application/json; charset=utf-8");	
				byte[] b = gson.toJson(jsonObj).getBytes();
				if (gzip) {
					resp.setValue("Content-Encoding", "gzip");
					try (GZIPOutputStream stream = new GZIPOutputStream(resp.getPrintStream())) {
						stream.write(b);
					}					
				} else {
					try (OutputStream os = resp.getOutputStream()) {
						os.write(b);
					}						
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		
	}
		
	@Override
	public void handle(Request req, Response resp) {
		try {
			// A configured converter replaces the default HTTPRequest wrapper.
			APIRequest request = inputConverter != null ? inputConverter.convert(req) : new HTTPRequest(req, resp);
							
			long start = System.nanoTime();		
			// Stored on the request so handlers and hooks can read when processing began.
			request.putAttribute("startTime", start);
			
			APIActionHandler actionHandler = container.getActionHandler(request);

			ProcessState state = new ProcessState();
			state.isProcessing = true;

			APIResponder responder = new HTTPResponder(state, request, resp, start);
			
			if (actionHandler == null) {		
				actionHandler = defaultHandler;
			}
			
			if (actionHandler != null) {
				if (beforeRequestHandler != null) {
					// The hook may reply itself, for example to reject a request; that clears the
					// flag, and the action handler is then skipped.
					beforeRequestHandler.handle(request, responder);
				}
								
				if (state.isProcessing) {
					actionHandler.handle(request, responder);
				}
				
				// When the handler returns without replying, for instance because it answers later
				// from another thread, a watchdog thread waits timeout milliseconds. If no reply
				// has been sent by then, it sends an error reply.
				if (state.isProcessing && timeout > 0) {
					final long delay = timeout;
					Thread thread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								Thread.sleep(delay);	
								if (state.isProcessing) {
									responder.respond(new APIResponse<>(APIStatus.ERROR, "Request timeout. Try again later."));
								}												
							} catch (InterruptedException e) {
							}
						}
					});
					thread.start();
				}			
						
			} else {
				// With no route and no default handler, the reply is a bare 404 with no body.
				resp.setStatus(Status.NOT_FOUND);				
				try {
					resp.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
	
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception while routing, or thrown by a hook or handler, ends the request with a
			// 500 and closes the response.
			resp.setStatus(Status.INTERNAL_SERVER_ERROR);
			try {
				resp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setInputConverter(APIInputConverter converter) {
		inputConverter = converter;		
	}

	@Override
	public void setTimeout(Long time) {
		timeout = time;
	}

	@Override
	public Long getTimeout() {
		return timeout;
	}

	
}
