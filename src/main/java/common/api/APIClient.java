/*
 * Base for protocol-specific clients that are bound to an endpoint URI and a response element
 * type. Subclasses implement blocking calls, callback calls and close.
 */
package common.api;

import java.net.URI;

public abstract class APIClient<V> {
    
    protected Class<V> type;
    protected URI uri;
    
    public APIClient(URI endpointURI, Class<V> type) {
        this.type = type;
        this.uri = endpointURI;
    }
    
    public abstract APIResponse call(APIRequest req);
    public abstract void callAsync(APIRequest req, APIResponseHandler cb);
    
    public abstract void close();
}
