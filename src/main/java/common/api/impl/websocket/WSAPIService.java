package common.api.impl.websocket;

import com.google.gson.Gson;

import common.api.APIModel;
import common.api.APIModelService;
import common.api.APIResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Web socket implementation of APIModelService.
 *
 * It is responsible for the communication to a remote API.
 * @param <K> the type of model's key field
 * @param <V> the type of model class
 */
public class WSAPIService<K, V extends APIModel<K>> extends APIModelService<K, V> {
	
	/**
	 * One Gson instance serves every request body and query condition built by this service.
	 */
	private static final Gson GSON = new Gson();
	
/**
 * The main {@link common.api.impl.websocket.WSRawClient} communication implementation
 */
	private WSRawClient client;
	private String resource;
	
	/**
	 * Constructor
	 * @param uri the address of the api endpoint that this service is going to call to.
	 * @param resource the name of resource
	 * @throws URISyntaxException if the specified value does not fulfill the URI syntax rules.
	 */
	public WSAPIService(String uri, String resource) throws URISyntaxException {
		// The client starts connecting as soon as it is built; requests made before the socket
		// opens are queued and sent once it opens.
		client = new WSRawClient(new URI(uri));
		this.resource = resource;
	}

	/** 
	 * Try to create a new instance of the model, with the POST request type.
	 * @param newInstance the instance to be created
	 * @return an API response, with a return status to show if the instance has been created successfully.
	 */
	@Override
	public APIResponse create(V newInstance) {
		WSRequest req = new WSRequest();
		req.resource = this.resource;
		req.method = "POST";
		req.content = GSON.toJson(newInstance);
		// Blocks for up to ten seconds waiting for the reply, and returns null if none arrives in
		// that time.
		return client.call(req);
	}

	/**
	 * Try to get an instance of the model, by id(primary key).
	 * @param id the id of the instance to get
	 * @return an API response, with a return status to show if the instance exists(NOT_FOUND otherwise); the instance itself would be in data field if return status was ok.
	 */
	@Override
	public APIResponse get(K id) {
		WSRequest req = new WSRequest();
		// The id becomes a single path segment through String.valueOf, so a null id gives
		// "resource/null".
		req.resource = this.resource + "/" + String.valueOf(id);
		req.method = "GET";
		return client.call(req);
	}
	
	/**
	 * Try to update an instance of the model, by id(primary key).
	 * @param id the id of the instance to update
	 * @param updater the instance that contains the fields to update(fields that are the same will be ignored)
	 * @return an API response, with a return status to show the instance exists; 
	 * inside the data field would be the model instance after the updating; 
	 * would be NOT_FOUND otherwise.
	 */
	@Override
	public APIResponse update(K id, V updater) {
		WSRequest req = new WSRequest();
		req.resource = this.resource + "/" + String.valueOf(id);
		req.method = "PUT";
		req.content = GSON.toJson(updater);
		return client.call(req);
	}

	/** 
	 * Try to delete an instance of the model, by id(primary key).
	 * @param id the id of the instance to delete
	 * @return an API response, with a return status to show if the instance exists(NOT_FOUND otherwise).
	 */
	@Override
	public APIResponse delete(K id) {
		WSRequest req = new WSRequest();
		req.resource = this.resource + "/" + String.valueOf(id);
		req.method = "DELETE";
		return client.call(req);
	}

	/** 
	 * Get a list of instances, with conditions and other options.
	 * @param obj The conditions of the request, it is serialized to JSON and sent as the "q" parameter.
	 * @param offset the offset: start from the nth result
	 * @param limit maximal results to return
	 * @param reverse whether the results are reversed
	 * @return an API response, with a return status to show if the search succeeds(some other problem otherwise), 
	 * and if that is true, the instances would be in the data field as a list(possibly empty). 
	 */
	@Override
	public APIResponse query(V obj, long offset, long limit, boolean reverse) {
		// Every option ends up as a string param. The conditions are sent as JSON text, and the
		// numbers and flag go through String.valueOf, e.g. offset 20 becomes "20" and reverse
		// false becomes "false".
		Map<String, Object> q = new HashMap<String, Object>();
		q.put("q", GSON.toJson(obj));
		q.put("offset", offset);
		q.put("limit", limit);
		q.put("reverse", reverse);

		WSRequest req = new WSRequest();
		req.resource = this.resource;
		req.method = "GET";

		// HashMap iteration order is unspecified, so the params are added in no fixed order.
		Set<Map.Entry<String, Object>> entrySet = q.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			req.params.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return client.call(req);
	}
}
