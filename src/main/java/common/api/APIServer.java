/*
 * Contract for a protocol server. It takes a host and port and an APIContainer for routing. It
 * also takes hooks run before and after requests, a default handler, an input converter and a
 * timeout, and is then started.
 */
package common.api;

import java.io.IOException;

public interface APIServer {
    
    public void setConfiguration(String host, int port);
    
    public void setContainer(APIContainer container);
    
    public void start() throws IOException;
    
    public int startRandomPort();
    
    public void setBeforeRequest(APIActionHandler handler);
    public void setAfterRequest(APIRespActionHandler handler);
    public void setDefaultHandler(APIActionHandler handler);
    public void setInputConverter(APIInputConverter converter);
    
    public void setTimeout(Long timeout);
    public Long getTimeout();
}
