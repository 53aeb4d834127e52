package common.api.impl.thrift;

import org.apache.thrift.TEnum;

/**
 * Values are HTTP-style codes; findByValue must list every constant.
 */
public enum Status implements TEnum {
  OK(200),
  INVALID(400),
  UNAUTHORIZED(401),
  FORBIDDEN(403),
  NOT_FOUND(404),
  EXISTED(409),
  ERROR(500);

  private final int value;

  private Status(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find a the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static Status findByValue(int value) { 
    switch (value) {
      case 200:
        return OK;
      case 400:
        return INVALID;
      case 401:
        return UNAUTHORIZED;
      case 403:
        return FORBIDDEN;
      case 404:
        return NOT_FOUND;
      case 409:
        return EXISTED;
      case 500:
        return ERROR;
      default:
        // Unknown codes give null, so callers that dereference the result need a listed code.
        return null;
    }
  }
}
