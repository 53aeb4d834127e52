/*
 * Sends a reply as an APIResponse, as plain text, or as an object to be rendered as JSON.
 */
package common.api;

public interface APIResponder {
    public void respond(APIResponse resp);
    
    public void respondText(String resp);
   
    public void respondJSON(Object resp);

}
