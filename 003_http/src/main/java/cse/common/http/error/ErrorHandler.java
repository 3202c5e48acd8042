package cse.common.http.error;

import cse.common.http.ResponseFailException;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

public interface ErrorHandler {

  /**
   * Ends the response with the status and a JSON body holding the error code and message.
   */
  static void rawResponse(RoutingContext context, int httpStatus, int errorCode, String message) {
    context.response().setStatusCode(httpStatus)
        .putHeader("Content-Type", "application/json;charset=utf-8")
        .end(new JsonObject().put("errorCode", errorCode).put("errorMessage", message).encode());
  }

  default boolean useResponseStatusCode() {
    return false;
  }

  /**
   * Wraps the cause, which getCause() then gives, with the cause's status where it has one and 500
   * otherwise.
   */
  default ResponseFailException matchThrowable(Throwable cause, boolean skipErrorMatch) {
    int status = cause instanceof ResponseFailException ? ((ResponseFailException) cause).getStatusCode()
        : HttpResponseStatus.INTERNAL_SERVER_ERROR.code();
    return new ResponseFailException(cause, status);
  }
}
