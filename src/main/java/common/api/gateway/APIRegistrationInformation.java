/*
 * Holds a protocol, host and port as public mutable fields, with no checks.
 */
package common.api.gateway;

import common.api.APIProtocol;

public class APIRegistrationInformation {
	public APIProtocol protocol;
	public String host;
	public int port;
}
