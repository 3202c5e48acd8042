/*
 * An unchecked failure that carries an HTTP status alongside its message or cause.
 */
package cse.common.http;

public class ResponseFailException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final int statusCode;

  public ResponseFailException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }

  public ResponseFailException(Throwable cause, int statusCode) {
    // A null cause gives a null message rather than throwing.
    super(cause == null ? null : cause.getMessage(), cause);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
