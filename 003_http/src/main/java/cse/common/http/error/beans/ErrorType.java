/*
 * Failure classes: Network for connection trouble, Other for the rest.
 */
package cse.common.http.error.beans;

public enum ErrorType {
  Network, Other
}
