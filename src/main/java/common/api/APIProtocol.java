/*
 * Transports that APIFactory can build servers and clients for.
 */
package common.api;

public enum APIProtocol {
    HTTP, WEBSOCKET, GRPC, THRIFT
}
