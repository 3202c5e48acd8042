/*
 * Receives the end of one tracked call: the response, or the cause when it failed.
 */
package cse.common.http;

public interface ClientTracker<T> {

  void complete(T response, Throwable cause);
}
