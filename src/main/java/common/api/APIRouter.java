/*
 * Node of APIContainer's routing tree. Literal children are keyed by exact segment text and
 * variable children by the variable name without braces. A node may also carry a resource handler;
 * nodes without one are only path steps.
 */
package common.api;

import java.util.HashMap;
import java.util.Map;

public class APIRouter {

    public final String segment;

    public final Map<String, APIRouter> route;

    public final Map<String, APIRouter> varSegments;

    public APIResource handler;

    public APIRouter(String seg) {
        this.segment = seg;
        this.route = new HashMap<>();
        this.varSegments = new HashMap<>();
    }
}
