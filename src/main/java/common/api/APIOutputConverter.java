/*
 * Turns an APIResponse into the protocol-specific object sent back to the caller.
 */
package common.api;

public interface APIOutputConverter {
    public Object convert(APIResponse resp);
}
