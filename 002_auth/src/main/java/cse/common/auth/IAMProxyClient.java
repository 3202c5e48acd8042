/*
 * Posts a caller's AK, ShaAKSK, project, domain and remote address to /v3/proxy/tokens on the
 * iamproxy endpoint. It returns the X-Subject-Token header together with the raw response body.
 * Unlike IAMClient, it does not parse the body into a Token, leaving that to the caller.
 */
package cse.common.auth;

import cse.common.http.AbstractClient;
import cse.common.http.ClientProperties;
import cse.common.http.options.ClientRequestOptions;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.AbstractMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Asks the IAM proxy for a caller's token by its AK, ShaAKSK and project.
 */
@Component
public class IAMProxyClient extends AbstractClient {

  @Autowired
  @Qualifier("iamproxy")
  private ClientProperties properties;

  @Override
  public ClientProperties getClientProperties() {
    return properties;
  }

  /**
   * The raw token as key, its plain JSON as value.
   */
  public Future<Map.Entry<String, String>> getServiceToken(String ak, String shaAKSK, String project,
      String domain, String remoteAddr) {
    Future<Map.Entry<String, String>> future = Future.future();
    JsonObject body = new JsonObject().put("ak", ak).put("shaAKSK", shaAKSK).put("project", project)
        .put("domain", domain).put("remoteAddr", remoteAddr);
    request(ClientRequestOptions.builder()
        .post()
        .url("/v3/proxy/tokens")
        .body(body.encode())
        .bodyHeaderHandler((rsp, headers) -> future.complete(
            new AbstractMap.SimpleEntry<>(headers.get("X-Subject-Token"), rsp.toString())))
        .errorHandler(future::fail)
        .build());
    return future;
  }
}
