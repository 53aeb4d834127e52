/*
 * Serves the Thrift APIService by routing each call to the handlers of an APIContainer. The
 * processor converts the incoming struct to a common request and stamps its start time. It then
 * runs the before-request handler, then the route's handler or the default handler. It waits up to
 * the timeout for a ThriftResponder to be filled. The responder turns the handler's answer into
 * the Thrift response and adds an execution-time header. start and startRandomPort wrap that
 * processor in an NThriftServer with 5 to 100 workers.
 */
package common.api.impl.thrift;

import com.google.gson.Gson;

import common.api.APIActionHandler;
import common.api.APIContainer;
import common.api.APIInputConverter;
import common.api.APIRespActionHandler;
import common.api.APIResponder;
import common.api.APIServer;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.apache.thrift.server.TThreadPoolServer;

public class ThriftServer implements APIServer {

	/**
	 * One per call; handlers fill resp through a respond method, possibly from another thread, and
	 * the latch wakes the waiting call.
	 */
	private class ThriftResponder implements APIResponder
	{
		common.api.APIRequest req;
		public APIResponse resp;
		/**
		 * A count of 1 means the first respond releases the waiting call.
		 */
		final CountDownLatch answered = new CountDownLatch(1);
		
		public ThriftResponder(common.api.APIRequest req)
		{
			this.req = req;
			this.resp = null;
		}

		@Override
		public void respond(common.api.APIResponse apiResp) 
		{			
			// Only respond runs the after-request handler; it sees the common response before
			// conversion.
			if(afterRequestHandler != null)
				afterRequestHandler.handle(req, this, apiResp);
			resp = new APIResponse();
			// Maps by numeric code: 404 becomes NOT_FOUND; codes outside the seven in Status give
			// null.
			resp.setStatus(Status.findByValue(apiResp.getStatus().value));
			resp.setMessage(apiResp.getMessage());
			// Content is always JSON-encoded; Gson turns null content into the text "null".
			resp.setContent(GSON.toJson(apiResp.getContent()));
			resp.setHeaders(apiResp.getHeaders());
			
			// Needs the startTime attribute the processor sets. Nanoseconds become microseconds,
			// then milliseconds with a fraction: 2,500,000 ns gives "2.5 ms".
			long time = (System.nanoTime()-(Long)req.getAttribute("startTime"))/1000;
			resp.putToHeaders("X-Execution-Time", time / 1000.0 + " ms");
			
			if(apiResp.total != null)
				resp.setTotal(apiResp.total);
			// Connection data is echoed back so the client keeps it across calls.
			resp.setPermanentData(req.getConnectionData());
			answered.countDown();
		}

		@Override
		public void respondText(String text)
		{
			// Status is always OK and the text is sent as is, not JSON-encoded.
			resp = new APIResponse();
			resp.setStatus(Status.OK);
			resp.setContent(text);
			resp.setPermanentData(req.getConnectionData());
			
			long time = (System.nanoTime()-(Long)req.getAttribute("startTime"))/1000;
			resp.putToHeaders("X-Execution-Time", time / 1000.0 + " ms");
			answered.countDown();
		}
		

		@Override
		public void respondJSON(Object jsonObj) {
			resp = new APIResponse();
			resp.setStatus(Status.OK);
			resp.setContent(GSON.toJson(jsonObj));
			resp.setPermanentData(req.getConnectionData());
			
			long time = (System.nanoTime()-(Long)req.getAttribute("startTime"))/1000;
			resp.putToHeaders("X-Execution-Time", time / 1000.0 + " ms");
			
			answered.countDown();
		}

	
	}
	
	private static final Gson GSON = new Gson();
	/**
	 * Milliseconds to wait for an asynchronous answer; zero or less skips the wait.
	 */
	Long timeout = 10000L;
	NThriftServer server;
	APIContainer container;
	int port;
	String host;
			
	APIActionHandler beforeRequestHandler = null,
			   	 	 defaultHandler       = null;
	APIRespActionHandler afterRequestHandler = null;
			   	 
	/**
	 * When null, incoming structs are wrapped in ThriftAPIRequest.
	 */
	APIInputConverter inputConverter = null;
	
	/**
	 * One processor is shared by every worker thread; the handler fields are read per call, so
	 * setters affect later calls.
	 */
	APIService.Processor processor = new APIService.Processor(new APIService.Iface() {
		
		@Override
		public APIResponse call(APIRequest request) throws TException 
		{
			common.api.APIRequest req = inputConverter != null ? inputConverter.convert(request) : new ThriftAPIRequest(request);
			// Stamped before any handler, so the reported time includes the before-request
			// handler.
			req.putAttribute("startTime", System.nanoTime());
			
			// The route is resolved before the before-request handler runs, so its changes to req
			// do not alter routing.
			APIActionHandler actionHandler = container.getActionHandler(req);

			ThriftResponder responder = new ThriftResponder(req);
			if(beforeRequestHandler != null)
				beforeRequestHandler.handle(req, responder);
			// A before-request handler that responds synchronously acts as a filter and the action
			// handler is skipped.
			if(responder.resp != null)
				return responder.resp;
			
			if(actionHandler != null)
				actionHandler.handle(req, responder);
			else if(defaultHandler != null)
				defaultHandler.handle(req, responder);
			else
			{
				responder.resp = new APIResponse();
				responder.resp.status  = Status.NOT_FOUND;
				responder.resp.message = "Resource & method not found.";
			}
			// give an asynchronous handler one timeout period to respond
			if (responder.resp == null && timeout > 0){
				try{
					// Returns early once the latch is counted down; an interrupt is swallowed and
					// falls through to the check.
					responder.answered.await(timeout, TimeUnit.MILLISECONDS);
				}
				catch(InterruptedException e){
				}
				// With the default 10000, a handler silent for 10 s yields ERROR with message
				// "Timeout".
				if (responder.resp == null){
					responder.resp = new APIResponse();
					responder.resp.status  = Status.ERROR;
					responder.resp.message = "Timeout";
				}
			}
			return responder.resp;
		}
	});
		
	@Override
	public void setConfiguration(String host, int port) 
	{
		this.host = host;
		this.port = port;
	}

	@Override
	public void setContainer(APIContainer container) 
	{
		this.container = container;
	}

	@Override
	public void start() throws IOException 
	{
		// Port 0 is rejected here rather than passed on to NThriftServer's random-port mode.
		if(this.port == 0)
			throw new IOException("Must config <port> before start server.");
		
		// Each start builds a new NThriftServer, so that class's guard against starting twice
		// applies only per instance.
		this.server = new NThriftServer("Thrift API Service", "Thrift API Service Thread", this.port, 5, 100) {
			
			@Override
			public void applyProcessor(TThreadPoolServer.Args options)
			{
				options.processor(processor);
			}
		};
		
		try 
		{
			this.server.startThriftServer();
		} 
		catch (InterruptedException ex) 
		{
			throw new IOException("Server thread is interrupted.");
		}
	}

	@Override
	public int startRandomPort() {
		while(true)
		{
			// Picks 15000 to 64999.
			this.port = 15000 + (int)(Math.random() * 50000);	
			this.server = new NThriftServer("Thrift API Service", "Thrift API Service Thread", this.port, 5, 100) {
				
				@Override
				public void applyProcessor(TThreadPoolServer.Args options)
				{
					options.processor(processor);

				}
			};
			
			try 
			{
				// A start that fails to bind throws IOException and the loop retries with another
				// random port.
				this.server.startThriftServer();
				break;
			} 
			catch (InterruptedException | IOException ex) 
			{
				
			}
		}
		
		// The port of the server that started.
		return this.port;
	}

	@Override
	public void setBeforeRequest(APIActionHandler actionHandler) {
		this.beforeRequestHandler = actionHandler;		
	}

	@Override
	public void setAfterRequest(APIRespActionHandler actionHandler) {
		this.afterRequestHandler = actionHandler;		
	}

	@Override
	public void setDefaultHandler(APIActionHandler actionHandler) {
		this.defaultHandler = actionHandler;
	}

	@Override
	public void setInputConverter(APIInputConverter converter) {
		this.inputConverter = converter;
	}
	
	@Override
	public void setTimeout(Long time){
		this.timeout = time;
	}
	
	@Override
	public Long getTimeout(){
		return this.timeout;
	}

}
