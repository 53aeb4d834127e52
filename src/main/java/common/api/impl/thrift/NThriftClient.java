/*
 * Runs calls against a Thrift service over framed binary connections, with a client pool and
 * retries. The constructor builds a creator that opens a TSocket to the host and port given to
 * init and hands the protocol to the subclass's onCreateClient. That creator backs the
 * NObjectPool, and excute runs an NThriftFunction on pooled or newly created clients until one
 * returns a non-null result.
 */
package common.api.impl.thrift;

import common.api.utils.NCreateFunction;
import common.api.utils.NObjectPool;

import org.apache.log4j.Logger;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

public abstract class NThriftClient<V extends TServiceClient>
{
	private final static Logger logger = Logger.getLogger(NThriftClient.class);
	
	/**
	 * The creator reads these at each connection attempt, so init may follow construction but must
	 * come before the first excute.
	 */
	private String  host = null;
	private int     port = 0;

	private NCreateFunction<V> clientCreator;
	private String name;
	protected NObjectPool<V> clientPool;
	
	/**
	 * RETRY counts the extra attempts; TIMEOUT is the pause in milliseconds between them.
	 */
	public int RETRY 	= 3;
	public int TIMEOUT 	= 1666;
	
	public NThriftClient(String _name)
	{
		name = _name;
		
		clientCreator = new NCreateFunction<V>()
		{			
			@Override
			public V create()
			{
				
				
				// Port 0 or a missing host means init was not called; the null return makes excute
				// count a failed attempt.
				if(host == null || host.isEmpty() || port == 0)
				{
					logger.error(name + " invalid [host:port] " + host + ":" + port + ". Need init HOST & PORT.");
					return null;
				}

		        TFramedTransport tfTransport;
		        
		        try {			
		        	TTransport transport = new TSocket(host, port);
		        	// Framing matches the TFramedTransport.Factory that NThriftServer installs.
		        	tfTransport = new TFramedTransport(transport);
		        	tfTransport.open();
				} catch (Exception ex) 
				{
					logger.error(name + " " + ex.getMessage(), ex);
					return null;
				}
				
				TProtocol protocol = new TBinaryProtocol(tfTransport);
				
				return onCreateClient(protocol);
			}
		};
		
		clientPool = new NObjectPool<V>(clientCreator, 10);
	}
	
	protected abstract V onCreateClient(TProtocol protocol);
	
	public void init(String _host, int _port)
	{
		host = _host;
		port = _port;
	}
	
	public void setConnectionPoolSize(int _size)
	{
		clientPool.setMaxSize(_size);
	}
	
	public void close()
	{
	}
	
	
	public <X> X excute(NThriftFunction<V, X> func)
	{
		// Counts down from RETRY to 0 inclusive: with 3 and 1666 that is four attempts and three
		// sleeps, about 5 s, before null.
		for(int retry = RETRY; retry >= 0; retry--)
		{
			V client = null;
			try
			{
				// first attempt uses a pooled client, retries open a fresh connection
				client = (retry==RETRY)? this.clientPool.get() : this.clientCreator.create();
				
				if(client != null)
				{
					X result = func.run(client);
					
					// The client goes back to the pool even when it was created on a retry and
					// even when the result is null.
					clientPool.free(client);
					
					if(result != null)
						return result;
				}
			}
			catch(Exception ex)
			{				
				logger.error(name + " " + ex.getMessage(), ex);
				// A client that threw has its transport closed and is not returned to the pool.
				if(client != null)
					client.getInputProtocol().getTransport().close();
			}
			
			if(retry != RETRY)
				try {Thread.sleep(TIMEOUT);} catch(Exception _ex) {}
		}
		
		return null;
	}
}
