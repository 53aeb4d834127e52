/*
 * Abstract CRUD and query service over APIModel subclasses, where each operation returns an
 * APIResponse. Subclasses can use validate and updateAttr, which read field annotations
 * reflectively. CreationRequire marks fields that must be set, and Updatable marks fields a
 * partial update may change. Only annotations kept at runtime are visible to getAnnotations.
 */
package common.api;

import common.api.annotation.CreationRequire;
import common.api.annotation.Updatable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public abstract class APIModelService<K, V extends APIModel<K>>{
    
    public abstract APIResponse create(V newInstance);
    public abstract APIResponse get(K id);
    public abstract APIResponse update(K id, V updatedInstance);
    public abstract APIResponse delete(K id);
    public abstract APIResponse query(V example, long offset, long limit, boolean ascending);
    
    /**
     * Returns false if any CreationRequire field on the instance's runtime class is null, and true
     * when no field is annotated. getDeclaredFields leaves out inherited fields, so APIModel's id
     * and timestamps are never checked. A field that cannot be read is treated as valid.
     */
    public boolean validate(V instance) {
        Field[] fields = instance.getClass().getDeclaredFields();
        
        boolean valid = true;
        for(Field f : fields){
            Annotation[] annotations = f.getAnnotations();
            
            for(Annotation annotation : annotations){
                
                if(annotation instanceof CreationRequire){
                    
                    try{
                        
                        f.setAccessible(true);
                        Object fieldValue = f.get(instance);
                        
                        if (fieldValue == null)
                            valid = false;
                        
                    }catch(Exception ex){
                        // DO NOTHING
                    }
                }
            }
        }
        
        return valid;
    }
    
    /**
     * Copies each non-null Updatable field from newInstance onto old, so null means leave
     * unchanged. This also means a field cannot be cleared to null here. The method returns true
     * if at least one field was copied.
     */
    protected boolean updateAttr(V old, V newInstance) {
        
        // Fields come from newInstance's runtime class. If old lacks such a field, f.set throws,
        // the exception is swallowed, and that field is not counted.
        Field[] fields = newInstance.getClass().getDeclaredFields();
        
        boolean hasUpdated = false;
        
        for(Field f : fields){
            Annotation[] annotations = f.getAnnotations();
            
            for(Annotation annotation : annotations){
                
                if(annotation instanceof Updatable){
                    
                    try{
                        
                        f.setAccessible(true);
                        Object fieldValue = f.get(newInstance);
                        
                        if (fieldValue != null) {
                            f.set(old, fieldValue);
                            hasUpdated = true;
                        }
                        
                    }catch(Exception ex){
                        // DO NOTHING
                    }
                }
            }
        }
        
        return hasUpdated;
    }
}
