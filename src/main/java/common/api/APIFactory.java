/*
 * Maps an APIProtocol to a new concrete server or client implementation. A null protocol returns
 * null.
 */
package common.api;

import common.api.impl.grpc.GRPCClient;
import common.api.impl.grpc.GRPCServer;
import common.api.impl.http.HTTPClient;
import common.api.impl.http.HTTPServer;
import common.api.impl.thrift.ThriftClient;
import common.api.impl.thrift.ThriftServer;
import common.api.impl.websocket.WSClient;
import common.api.impl.websocket.WSServer;

import java.net.URI;

public class APIFactory {
    
    public static APIServer createAPIServer(APIProtocol prot){
        
        if(prot == null)
            return null;
        
        // Each of the four APIProtocol constants has a case, so every non-null protocol gets a
        // new, unconfigured server.
        switch(prot){
            case HTTP:
                return new HTTPServer();
            case WEBSOCKET:
                return new WSServer();
            case GRPC:
                return new GRPCServer();
            case THRIFT:
                return new ThriftServer();
        }
        return null;
    }
    
    /**
     * type is passed through to the client as its response element type.
     */
    public static <V> APIClient<V> createAPIClient(APIProtocol prot, String uri, Class<V> type){
        if(prot == null)
            return null;
        
        // A malformed uri makes new URI throw URISyntaxException. That exception, or one from a
        // client constructor, is printed and null is returned.
        try{
            switch(prot){
                case HTTP:
                    return new HTTPClient<>(new URI(uri), type);
                case WEBSOCKET:
                    return new WSClient<>(new URI(uri), type);
                case GRPC:
                    return new GRPCClient<>(new URI(uri), type);
                case THRIFT:
                    return new ThriftClient<>(new URI(uri), type);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
          
        return null;
    }
}
