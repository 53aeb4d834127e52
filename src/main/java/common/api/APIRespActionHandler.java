/*
 * Hook run after a request, given the request, the responder and the produced response.
 */
package common.api;

public interface APIRespActionHandler {
    public void handle(APIRequest request, APIResponder resp, APIResponse respContent);
}
