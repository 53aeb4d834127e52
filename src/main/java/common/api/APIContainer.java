/*
 * Builds a tree of APIRouter nodes from path strings and resolves incoming requests against it.
 * addBlueprint and addResource split each path on "/" and use initRouter to create literal or
 * "{var}" nodes, then attach the resource as the end node's handler. getActionHandler splits the
 * request resource the same way and walks the tree with getRouter. That walk records variable
 * segment values on the request, and the action is then picked by the request method. Every
 * registration shares the single root router, whose segment is empty.
 */
package common.api;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class APIContainer {
    
    private final APIRouter router = new APIRouter("");
    
    private final List<APIBlueprint> blueprintList = new ArrayList<>();
    
    public boolean debug;
    
    public APIContainer(){
        this(false);
    }
    
    public APIContainer(boolean debug){
        this.debug = debug;
    }
    
    public APIContainer addBlueprint(APIBlueprint bp){
        
        // List.contains uses equals, which APIBlueprint does not override, so only the same
        // instance is skipped. Two distinct blueprints with one name both mount, and the later one
        // overwrites handlers on shared paths.
        if(blueprintList.contains(bp))
            return this;
        
        blueprintList.add(bp);
        
        String bpPath = bp.name;
        
        // The blueprint name becomes the path prefix. For example, "v1/users" creates
        // root→v1→users. An empty name skips every part and leaves the root selected.
        APIRouter selectedRouter = initRouter(bpPath, router);
        
        Map<String, APIResource> resources = bp.getResources();
        Set<Map.Entry<String, APIResource>> entrySet = resources.entrySet();
        
        
        if(debug)
            System.out.println("SETUP RESOURCE FOR BP " + bpPath + " RES=" + entrySet);
        
        for(Map.Entry<String, APIResource> entry : entrySet){
            
            String subPath = entry.getKey();
            APIResource res = entry.getValue();
                        
            // The resource name is mounted below the prefix. For example, blueprint "api" with
            // resource "items/{id}" ends at root→api→items→variable node "id".
            APIRouter endRouter = initRouter(subPath, selectedRouter);
            
            // Overwrites any handler already set on that node.
            endRouter.handler = res;
        }
        
        return this;
    }
    
    public APIContainer addResource(APIResource res){
        
        // Unlike a blueprint resource, this one is mounted directly under the root. A name of ""
        // or "/" attaches it to the root itself, which serves as the fallback below.
        APIRouter endRouter = initRouter(res.name, router);
        
        endRouter.handler = res;
        
        if(debug)
            System.out.println("SETUP RESOURCE " + res.name + " RES=" + res);
        return this;
    }
    
    public APIActionHandler getActionHandler(APIRequest req){
        
        String resource = req.getResource();
        
        
        if(debug)
         System.out.println("CHECK RESOURCE " + resource);
        
        
        // A leading slash yields an empty first element: "/api/items/42" gives ["", "api",
        // "items", "42"]. getRouter skips empty elements.
        String[] parts = resource.split("\\/");
        
        List<String> array = new ArrayList<>();
        
        // The list is copied into an ArrayList because getRouter removes elements from it, and
        // Arrays.asList is fixed-size.
        array.addAll(Arrays.asList(parts));

        APIRouter target = getRouter(array, router, req);

        if(debug)
            System.out.println("TARGET " + target + " " + target.handler);
        
        // getRouter returns a non-null node when started from the root. The else branch therefore
        // runs when the matched node has no handler.
        if(target != null && target.handler != null) {
            APIActionHandler actionHandler = target.handler.getAction(req.getMethod());
            
            if(debug)
             System.out.println("ACTION " + actionHandler + " METHOD=" + req.getMethod());
            
            // If the matched node has a handler but getAction finds no action, the method returns
            // null and does not fall back to the root.
            if(actionHandler != null)
                return actionHandler;
               
        }else{
            
            if(router.handler == null)
                return null;
            
            // Falls back to a resource attached at the root path; getAction itself further falls
            // back to the "" action.
            return router.handler.getAction(req.getMethod());
        }
        
        
        return null;
    }
    
    /**
     * Walks one segment at a time, preferring a literal child over a variable child, and remembers
     * the deepest node passed that has a handler. When a segment matches nothing, it returns that
     * remembered node, which starts as rootRouter. It never returns null if rootRouter is
     * non-null.
     */
    private APIRouter getRouter(List<String> array, APIRouter rootRouter, APIRequest req){
        
        APIRouter lastAvailableRouter = rootRouter;
                   
        APIRouter selectedRouter = rootRouter;
        
        // Loops over a copy because array shrinks inside the loop and is handed to recursive
        // calls.
        List<String> parts = new ArrayList<>();
        parts.addAll(array);
        
        if(debug)
            System.out.println("PARTS " + new Gson().toJson(array));
        
        for(String part : parts){
            
            if(debug)
                System.out.println("PART = " + part);
            
            if(part.isEmpty()) continue;
            
            APIRouter next = null;
            
            // Removes the head of array once per non-empty segment, since empty segments were
            // skipped above.
            array.remove(0);
            
            next = selectedRouter.route.get(part);
            
            if(debug)
                System.out.println("NEXT GET ROUTE " + next);
            
            if(next != null)
                selectedRouter = next;
            else{
                // Variable children are tried in HashMap order, each with a copy of the remaining
                // list. A recursive call returns at least its own start node, so the first entry
                // always yields a non-null result and is the one taken.
                if(selectedRouter.varSegments.size() > 0){
                    
                    Set<Map.Entry<String, APIRouter>> entrySet = selectedRouter.varSegments.entrySet();
                    
                    for(Map.Entry<String, APIRouter> entry : entrySet){
                        next = getRouter(new ArrayList<>(array), entry.getValue(), req);
                        if(next != null){
                            
                            if(debug)
                                System.out.println("PUT VAR " + part);
                            
                            selectedRouter = next;
                            // Stores the raw segment under the variable name. With "{id}"
                            // registered and "42" requested, getVar("id") returns "42".
                            req.putVar(entry.getKey(), part);
                            break;
                        }
                    }
                       
                }
            }

            // Neither a literal nor a variable child matched, so the walk stops here.
            if(next == null)
                return lastAvailableRouter;

            if(selectedRouter.handler != null){
                lastAvailableRouter = selectedRouter;       
            }
        }
        
        if(selectedRouter == null)
            return lastAvailableRouter;
        
        return selectedRouter;
    }
    
    /**
     * Creates any missing nodes along path and returns the last one. Existing nodes are reused, so
     * registrations share common prefixes. A path of "" or "/" returns rootRouter itself.
     */
    private APIRouter initRouter(String path, APIRouter rootRouter){
        String[] parts = path.split("\\/");
        
        APIRouter selectedRouter = rootRouter;
        
        for(String part : parts){
            
            if(part.isEmpty()) continue;
            
            APIRouter newRouter = null;
            
            if(part.startsWith("{") && part.endsWith("}")){
                
                // Strips the braces, so "{id}" is stored in varSegments under "id". "{}" gives an
                // empty name.
                String varName = part.substring(1, part.length() -1);
                
                newRouter = selectedRouter.varSegments.get(varName);
                if(newRouter == null){
                    newRouter = new APIRouter(varName);
                    selectedRouter.varSegments.put(varName, newRouter);
                }
            }else{
            
                newRouter = selectedRouter.route.get(part);
                if(newRouter == null){
                    newRouter = new APIRouter(part);
                    selectedRouter.route.put(part, newRouter);
                }
            }
            
            selectedRouter = newRouter;
        }
        
        return selectedRouter;
    }
}
