/*
 * Groups resources under one path prefix, the blueprint's name. A subclass declares fields whose
 * type is an APIResource and annotates them with APIRoute. The constructor builds one resource per
 * such annotation, passing the route path, and stores it in resourceMap keyed by the resource's
 * name. The annotated fields themselves are not assigned. APIContainer.addBlueprint later reads
 * getResources and mounts each resource below the blueprint's name.
 */
package common.api;

import common.api.annotation.APIRoute;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class APIBlueprint {

    public final String name;
    
    private final Map<String, APIResource> resourceMap;
    
    public APIBlueprint(String name) {
        this.name = name;
        
        resourceMap = new HashMap<>();
        
        // getClass gives the runtime subclass, so its fields are scanned. getDeclaredFields leaves
        // out inherited fields, so fields declared on a superclass between APIBlueprint and the
        // subclass are not seen.
        Field[] declaredFields = this.getClass().getDeclaredFields();
        for(Field field : declaredFields){
            Class<?> type = field.getType();
            if(APIResource.class.isAssignableFrom(type)) {
               
                
                Annotation[] annotations = field.getAnnotations();
                
                for(Annotation annotation : annotations) {
                     if(annotation instanceof APIRoute) {
                         try {
                            APIRoute route = (APIRoute) annotation;
                            // The field's type needs a public constructor taking one String. If it
                            // has none, or the constructor throws, the exception is printed and
                            // that field is skipped.
                            Constructor<?> constructor = type.getConstructor(String.class);
                            APIResource res = (APIResource) constructor.newInstance(route.path());
                             
                            this.addResouce(res);
                        }catch(Exception ex) {
                            ex.printStackTrace();
                        }
                     }
                }
            }
        }
    }

    public Map<String, APIResource> getResources() {
        return resourceMap;
    }
    
    public APIBlueprint addResouce(APIResource res){
        // Keyed by res.name, so a second resource with the same name replaces the first.
        resourceMap.put(res.name, res);
        return this;
    }
    
   
}
