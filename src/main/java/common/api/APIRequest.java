/*
 * Protocol-neutral view of an incoming request. Subclasses supply the resource path, method,
 * parameters, headers, body, attributes and connection data. Path variables found during
 * APIContainer routing are kept in this class.
 */
package common.api;

import java.util.HashMap;
import java.util.Map;

public abstract class APIRequest{
    
    /**
     * Filled by APIContainer.getRouter through putVar. A repeated name overwrites the earlier
     * value.
     */
    private Map<String, String> vars = new HashMap<>();
    
    public abstract String getResource();
    public abstract String getMethod();
    
    public abstract String getParams(String name);
    public abstract Map<String, String> getParams();
    
    public abstract String getHeader(String name);
    public abstract Map<String, String> getHeaders();
    
    public abstract String getContent();
    
    public void putVar(String name, String value){
        vars.put(name, value);
    }
    
    public String getVar(String name){
        return vars.get(name);
    }
    
    public abstract void putAttribute(String name, Object value);
    public abstract Object getAttribute(String name);
    
    public abstract void putConnectionData(String key, String value);
    public abstract String getConnectionData(String key);
    public abstract Map<String, String> getConnectionData();
    
    
    /**
     * Returns null unless a subclass overrides it.
     */
    public String getCallback() {
        return null;
    }
}
