/*
 * Builds a runtime ParameterizedType for List<T>, whose single type argument is the class passed
 * in, so that Gson.fromJson can return a typed list.
 */
package common.api.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * The type "List of T", to hand to Gson.fromJson.
 */
public class ListOfJson<T> implements ParameterizedType {

	private final Class<?> wrapped;

	public ListOfJson(Class<T> wrapper) {
		this.wrapped = wrapper;
	}

	@Override
	public Type[] getActualTypeArguments() {
		return new Type[] { wrapped };
	}

	@Override
	public Type getRawType() {
		return List.class;
	}

	@Override
	public Type getOwnerType() {
		return null;
	}
}
