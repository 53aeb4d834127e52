/*
 * Sends APIRequests over a blocking gRPC stub and turns each reply into an APIResponse. The
 * constructor opens a plaintext channel to the URI's host and port. call copies the request into a
 * protobuf builder, blocks until the server answers, and decodes the JSON content using a
 * ListOfJson<V> type token built from the element class. close shuts the channel down, so the
 * client cannot be used after that.
 */
package common.api.impl.grpc;

import com.google.gson.Gson;

import common.api.APIClient;
import common.api.APIRequest;
import common.api.APIResponse;
import common.api.APIResponseHandler;
import common.api.APIStatus;
import common.api.utils.ListOfJson;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.net.URI;

public class GRPCClient<V> extends APIClient<V> {
	private static final Gson GSON = new Gson();
	private APIServiceGrpc.APIServiceBlockingStub stub;
	private ListOfJson<V> token;
	private ManagedChannel channel;

	public GRPCClient(URI endpointURI, Class<V> type) {
		super(endpointURI, type);
		// usePlaintext(true) disables TLS, so the server must also accept unencrypted connections.
		this.channel = ManagedChannelBuilder.forAddress(endpointURI.getHost(), endpointURI.getPort()).usePlaintext(true).build();
		this.stub = APIServiceGrpc.newBlockingStub(this.channel);
		this.token = new ListOfJson<>(type);
	}
	
	@Override
	public APIResponse call(APIRequest req) {
		GRPCAPI.APIRequest.Builder builder = GRPCAPI.APIRequest.newBuilder();
		builder.setResource(req.getResource())
				.setMethod(req.getMethod())
				.putAllHeaders(req.getHeaders())
				.putAllParams(req.getParams())
				.putAllPermanentData(req.getConnectionData());
		// Protobuf setters throw on null, so content is set only when present and otherwise stays
		// an empty string.
		if (req.getContent() != null) {
			builder.setContent(req.getContent());
		}
		GRPCAPI.APIRequest rpcReq = builder.build();
		GRPCAPI.APIResponse apiResp = this.stub.call(rpcReq);

		APIResponse resp = new APIResponse();
		resp.status = APIStatus.findByValue(apiResp.getStatus().getNumber());
		resp.data = GSON.fromJson(apiResp.getContent(), this.token);
		resp.message = apiResp.getMessage();
		resp.headers = apiResp.getHeadersMap();
		// Proto3 cannot tell an unset int from 0, so a total of 0 is reported as null, meaning no
		// total.
		resp.total = (apiResp.getTotal() != 0 )?apiResp.getTotal():null;
		return resp;
	}

	@Override
	public void callAsync(APIRequest req, APIResponseHandler handler) {
		// Not actually asynchronous: the request blocks the caller's thread, and the handler runs
		// before this method returns.
		APIResponse resp = this.call(req);
		handler.handle(resp);
	}

	@Override
	public void close() {
		this.channel.shutdown();
	}
}
