/*
 * Base model with a generic id plus creation and last-update timestamps.
 */
package common.api;

import java.util.Date;

public class APIModel<K> { 
    
    public K id;
    
    public Date createdTime;
    public Date lastUpdatedTime;
}
