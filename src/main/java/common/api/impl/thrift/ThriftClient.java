/*
 * Sends common API requests to a remote Thrift APIService and converts the answers back. call
 * copies the request into the Thrift struct and sends it through BaseThriftClient, which inherits
 * pooling and retries from NThriftClient. It then maps status, headers, total and message and
 * parses the JSON content with the type built from K. Every failure comes back as an ERROR
 * response instead of an exception.
 */
package common.api.impl.thrift;

import com.google.gson.Gson;

import common.api.APIClient;
import common.api.APIResponseHandler;
import common.api.APIStatus;
import common.api.utils.ListOfJson;

import java.net.URI;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class ThriftClient<K> extends APIClient<K> {
	
	/**
	 * Returns null from call when every retry attempt failed.
	 */
	private class BaseThriftClient extends NThriftClient<APIService.Client> implements APIService.Iface 
	{
		  private BaseThriftClient()
		  {
			  super("Thrift API Client");
		  }
			
		  @Override
		  protected APIService.Client onCreateClient(TProtocol protocol) 
		  {
			  return new APIService.Client(protocol); 
		  }
			
		  @Override
		  public APIResponse call(final APIRequest request) 
		  {
			  return excute(
				new NThriftFunction<APIService.Client, APIResponse>()
				{
					@Override
					public APIResponse run(APIService.Client client) throws TException 
					{
						return client.call(request);
					}	
				});
		  }
	}
	
	private static final Gson GSON = new Gson();
	BaseThriftClient client = new BaseThriftClient();
	ListOfJson<K> listType;
	
	public ThriftClient(URI endpointURI, Class<K> type)
	{
		super(endpointURI, type);
		// A URI without a host leaves the host null, so the creator refuses every connection and
		// calls return ERROR.
		client.init(endpointURI.getHost(), endpointURI.getPort());
		listType = new ListOfJson<K>(type);
	}
	
	@Override
	public common.api.APIResponse<K> call(common.api.APIRequest req)
	{
		try
		{
			// Only content, resource, method, params, headers and connection data are copied;
			// attributes stay local.
			APIRequest thriftReq = new APIRequest();
			thriftReq.setContent(req.getContent());
			thriftReq.setResource(req.getResource());
			thriftReq.setMethod(req.getMethod());
			thriftReq.setParams(req.getParams());
			thriftReq.setHeaders(req.getHeaders());
			thriftReq.setPermanentData(req.getConnectionData());
			
			
			APIResponse thriftResp = client.call(thriftReq);
			if(thriftResp == null)
				return new common.api.APIResponse<K>(APIStatus.ERROR, "Fail to call endpoint API.");
			
			common.api.APIResponse<K> resp = new common.api.APIResponse<K>();
			resp.setStatus(APIStatus.findByValue(thriftResp.getStatus().getValue()));
			resp.headers = thriftResp.headers;
			// Absent or empty content leaves data unset.
			if(thriftResp.content != null && !thriftResp.content.isEmpty())
				resp.data = GSON.fromJson(thriftResp.content, listType);
			// Total is copied only when the server set it.
			if(thriftResp.isSetTotal()) resp.total = thriftResp.total;
			resp.message = thriftResp.getMessage();
			return resp;
		}
		catch(Exception ex)
		{
			// Any exception, including a Gson parse error, becomes an ERROR response.
			ex.printStackTrace();
			return new common.api.APIResponse<K>(APIStatus.ERROR, "Fail to call endpoint API.");
		}
	}

	@Override
	public void callAsync(common.api.APIRequest req, APIResponseHandler handler) {
		// Runs synchronously: the handler is invoked on the calling thread after call returns.
		handler.handle(call(req));
	}
	
	@Override
	public void close()
	{
		client.close();
	}
}
