/*
 * Callback whose create() produces a V, used as a pool's source of new objects.
 */
package common.api.utils;

public interface NCreateFunction<V> {
	V create();
}
