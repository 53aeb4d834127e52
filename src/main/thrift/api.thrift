namespace java common.api.impl.thrift

include "status.thrift"

struct APIRequest {
    1: string resource,
    2: string method,
    3: map<string, string> params,
    4: map<string, string> headers,
    5: string content,
    6: map<string, string> permanentData
}

struct APIResponse {
    1: status.Status status,
    2: string message,
    3: string content,
    4: map<string, string> headers,
    5: optional i64 total,
    6: map<string, string> permanentData
}

service APIService {
    APIResponse call(1: APIRequest request)
}
