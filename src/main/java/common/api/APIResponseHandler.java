/*
 * Callback that receives the response of an asynchronous client call.
 */
package common.api;

public interface APIResponseHandler {
    public void handle(APIResponse resp);
}
