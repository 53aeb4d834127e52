/*
 * Base for a named action whose handle method receives the socket, the request and a responder.
 */
package common.api.impl.websocket;

import org.java_websocket.WebSocket;

public abstract class WSAction {
	public final String name;
	
	public WSAction(String actionName) {
		name = actionName;
	}
	
	public abstract void handle(WebSocket conn, WSRequest req, WSResponder responder);
}
