/*
 * Wraps one call on a Thrift client of type U yielding V, with optional initParam.
 */
package common.api.impl.thrift;

import org.apache.thrift.TException;

public abstract class NThriftFunction<U, V>
{
	protected Object initParam;
	
	public NThriftFunction()
	{
		
	}
	
	public NThriftFunction(Object obj)
	{
		initParam = obj;
	}

	public abstract V run(U client) throws TException;		
}
