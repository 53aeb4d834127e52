namespace java common.api.impl.thrift

enum Status {
    OK = 200,
    INVALID = 400,
    UNAUTHORIZED = 401,
    FORBIDDEN = 403,
    NOT_FOUND = 404,
    EXISTED = 409,
    ERROR = 500
}
