package WelneTo;

/** A packet of a wire protocol that cannot be read, with a numeric code. */
public class PacketException extends Exception {
  private final int code;

  public PacketException(int code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
