/*
 * Contract for code that handles one routed request and replies through the given responder.
 */
package common.api;

public interface APIActionHandler {
    public void handle(APIRequest request, APIResponder resp);
}
