/*
 * Turns a protocol-specific input object into an APIRequest for routing.
 */
package common.api;

public interface APIInputConverter {
    public APIRequest convert(Object input);
}
