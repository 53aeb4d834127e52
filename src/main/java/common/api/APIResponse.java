/*
 * Generic response envelope holding a status, headers, a list of data, a total count, a message
 * and a callback. rawText is kept apart from the serialized fields.
 */
package common.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIResponse<V> {
    
    public APIStatus status;
    public Map<String, String> headers;
    public List<V> data;
    public Long total;
    public String message;
    public String callback;
    
    /**
     * transient keeps this field out of Java serialization and out of Gson output.
     */
    private transient String rawText;
    
    public APIResponse() {}
    
    public APIResponse(APIStatus status, String message) {
        this.status = status;
        this.message = message;
    }
    
    public void setHeader(String name, String value){
        // The header map is created lazily, so getHeaders returns null until a header has been
        // set.
        if(headers == null)
            headers = new HashMap<>();
        headers.put(name, value);
    }
    
    public void setStatus(APIStatus status){
        this.status = status;
    }
    
    /**
     * Copies into a new list, so later changes to the caller's list do not reach this response.
     * The raw List accepts any element type unchecked, and a null argument throws
     * NullPointerException.
     */
    public void setContent(List data){
        this.data = new ArrayList<>();
        this.data.addAll(data);
    }
    
    public void addContent(V data){
        if(this.data == null)
            this.data = new ArrayList<>();
        
        this.data.add(data);
    }
    
    public V getFirst(){
        // Returns null both when data was never set and when it is empty.
        return (data != null && !data.isEmpty()) ? data.get(0) : null;
    }
    
    public void setMessage(String msg){
        this.message = msg;
    }
    
    public void setTotal(Long value){
        this.total = value;
    }
    
    public Map<String, String> getHeaders(){
        return this.headers;
    }
    
    public APIStatus getStatus(){
        // A missing status reads as INVALID (400). For example, a response built with the
        // no-argument constructor and never given a status reports INVALID.
        return (status == null) ? APIStatus.INVALID : status;
    }
    
    public List getContent(){
        return this.data;
    }
    
    public String getMessage(){
        return this.message;
    }
    
    public String getRawText(){
        return rawText;
    }
    
    public void setRawText(String value){
        rawText = value;
    }
    
}
