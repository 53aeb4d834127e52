package common.api.gateway;

import common.api.APIRequest;

/**
 * A specific adapter for incoming message format and standard common.api.APIRequest format.
 */
public interface APIInputAdapter {
	/**
	 * Input type is unconstrained; each implementation decides what it accepts.
	 */
	APIRequest transformRequest(Object input);
}
