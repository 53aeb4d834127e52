/*
 * Response statuses paired with their HTTP-style numeric codes.
 */
package common.api;

public enum APIStatus {
    OK(200), INVALID(400), NOT_FOUND(404), EXISTED(409), ERROR(500), FORBIDDEN(403), UNAUTHORIZED(401);
    
    public final int value;
    
    APIStatus(int v){
        value = v;
    }
    
    /**
     * Linear search from code to constant. It returns null for an unlisted code such as 418.
     */
    public static APIStatus findByValue(int v){
        APIStatus[] values = values();
        
        for(APIStatus status : values){
            if(status.value == v)
                return status;
        }
        
        return null;
    }
}
