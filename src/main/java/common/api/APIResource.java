/*
 * Named endpoint whose actions are keyed by a name that APIContainer matches against the request
 * method. The constructor scans the runtime class for APIMethod-annotated methods and wraps each
 * in an ActionHandler that invokes it reflectively on this instance. setAction can add or replace
 * entries afterwards.
 */
package common.api;

import common.api.annotation.APIMethod;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class APIResource {

    public final String name;
    
    public final Map<String, APIActionHandler> actionMap;
    
    /**
     * Refers to the same object as APIResource.this; ActionHandler uses it as the invocation
     * target.
     */
    private final APIResource self;
    
    /**
     * The wrapped method must take an APIRequest and an APIResponder, in that order. Otherwise
     * invoke throws and the exception is printed, not passed on.
     */
    public class ActionHandler implements APIActionHandler{

        private Method method;
        
        public ActionHandler(Method method){
            this.method = method;
            this.method.setAccessible(true);
        }
        
        @Override
        public void handle(APIRequest request, APIResponder responder) {
            try{
                // Anything the handler method throws arrives wrapped in InvocationTargetException
                // and is only printed. Callers never see the failure, and nothing is sent to the
                // responder from here.
                method.invoke(self, request, responder);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        
    }
    
    public APIResource(String name) {
        this.name = name;
        
        actionMap = new HashMap<>();
        self = this;
        
        // Scans only methods declared on the runtime class, not its superclasses. If two methods
        // share an action name, the one scanned last wins, and getDeclaredMethods gives no fixed
        // order.
        Method[] declaredMethods = this.getClass().getDeclaredMethods();
        
        for(Method method : declaredMethods){
            Annotation[] annotations = method.getAnnotations();
            
            for(Annotation annotation : annotations) {
                if(annotation instanceof APIMethod) {
                    String actionName = ((APIMethod)annotation).name();
                    actionMap.put(actionName, new ActionHandler(method));
                }
            }
            
        }
    }
    
    public void setAction(String action, APIActionHandler actionHandler){
        actionMap.put(action, actionHandler);
    }
    
    public APIActionHandler getAction(String action){
        APIActionHandler handler = actionMap.get(action);
        // Action "" acts as a catch-all. For example, a resource with only a "" entry handles both
        // GET and POST.
        return handler != null ? handler : actionMap.get("");
    }
    
}
