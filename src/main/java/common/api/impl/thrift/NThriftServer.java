/*
 * Runs a Thrift thread-pool server with framed transport on a dedicated thread. The subclass
 * supplies the processor through applyProcessor, and run builds and serves the server.
 * startThriftServer starts that thread and waits on the shared active flag. With no port it keeps
 * trying random ones.
 */
package common.api.impl.thrift;

import java.io.IOException;
import java.util.Date;

import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;

public abstract class NThriftServer implements Runnable
{
	private final String threadName, serviceName;
	private int port;
	private final int minWorker, maxWorker;
	
	private Thread thread;
	/**
	 * Written by the server thread and polled by startThriftServer, hence volatile.
	 */
	private volatile boolean active;
	
	public NThriftServer(String _serviceName, String _threadName, int _port, int _minWorker, int _maxWorker)
	{
		this.threadName = _threadName;
		this.serviceName = _serviceName;
		
		this.port = _port;
		
		this.minWorker = _minWorker;
		this.maxWorker = _maxWorker;
		this.thread = null;
		
		this.active = false;
	}

	@Override
	public void run()
	{
		try
		{
			TServerSocket serverTransport = new TServerSocket(this.port);
			TThreadPoolServer.Args options = new TThreadPoolServer.Args(serverTransport);
			
			applyProcessor(options);

			options.transportFactory(new TFramedTransport.Factory());
			options.minWorkerThreads = this.minWorker;
			options.maxWorkerThreads = this.maxWorker;
			
			TThreadPoolServer server = new TThreadPoolServer(options);
			
			System.out.println("[" + this.serviceName + "] " + new Date().toString() + " - Starting at port: " + this.port);
			
			// Set only after the TServerSocket is built, so the port is held when the starter sees
			// it.
			this.active = true;
			
			server.serve();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			
			// A bound port or other setup failure ends up here, and the thread then exits.
			this.active = false;
		}		
	}	
	
	public abstract void applyProcessor(TThreadPoolServer.Args options);
	
	public void startThriftServer() throws InterruptedException, IOException
	{
		// Once a thread exists, further calls do nothing.
		if(this.thread!=null) return;
			
		if(this.port > 0)
		{
			this.thread = new Thread(this);
			this.thread.setName(this.threadName);
			this.thread.start();
			// wait until the port is bound or the server thread has failed
			while(!this.active && this.thread.isAlive())
				Thread.sleep(10);
			if(!this.active)
				throw new IOException("[" + this.serviceName + "] Cannot start at port: " + this.port);
		}
		else
			// no port configured: keep trying random ports until one starts
			while(!this.active)
			{
				// Yields 10000 to 49999; a failed try's thread simply ends, and active is checked
				// again after the 2-second sleep.
				this.port = (int)(Math.random() * 40000) + 10000;
				
				this.thread = new Thread(this);
				this.thread.setName(this.threadName);
				this.thread.start();
				
				Thread.sleep(2000);
			}
	}
	
	/**
	 * After a random-port start this reports the port that was chosen.
	 */
	public int getPort() { return port; }
}
