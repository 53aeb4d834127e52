/*
 * Declares an interface with no methods, so any class can implement it.
 */
package common.api.gateway;

public interface APIOutputAdapter {
}
