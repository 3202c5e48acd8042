/*
 * How finely a ClientAddress key is built; the cache manager keys by ENDPOINT.
 */
package cse.common.http.options;

public enum ClientAddressCacheDimension {
  HOST, ENDPOINT, ADDRESS
}
