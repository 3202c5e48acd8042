/*
 * Builds IAM v3 request bodies and turns the answers into tokens and secret keys. Password and
 * AK/SK logins both go through requestToken, which posts {"auth": ...} to /v3/auth/tokens and
 * pairs the X-Subject-Token header with the token parsed from the body. getSecretKey reads
 * credential.secret using an admin token. Each method returns a future that is completed from the
 * request's body handler or failed from its error handler.
 */
package cse.common.auth;

import cse.common.http.AbstractClient;
import cse.common.http.ClientProperties;
import cse.common.http.options.ClientRequestOptions;
import cse.common.sign.SignerUtils;
import cse.common.token.Token;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Asks IAM for tokens and secret keys.
 */
@Component
public class IAMClient extends AbstractClient {

  @Autowired
  @Qualifier("iam")
  private ClientProperties properties;

  @Override
  public ClientProperties getClientProperties() {
    return properties;
  }

  /**
   * The password login returns only the raw token; the map drops the parsed body.
   */
  public Future<String> getTokenByPwd(char[] user, char[] pwd, String domain) {
    JsonObject password = new JsonObject().put("user", new JsonObject().put("name", new String(user))
        .put("password", new String(pwd)).put("domain", new JsonObject().put("name", domain)));
    return requestToken(new JsonObject().put("identity", new JsonObject()
        .put("methods", new JsonArray().add("password")).put("password", password)))
        .map(TokenPair::getRawToken);
  }

  public Future<String> getSecretKey(String adminToken, String ak) {
    Future<String> future = Future.future();
    request(ClientRequestOptions.builder()
        .get()
        .url("/v3/credentials/" + ak)
        .putHeader("X-Auth-Token", adminToken)
        .bodyHandler(body -> future.complete(body.toJsonObject().getJsonObject("credential").getString("secret")))
        .errorHandler(future::fail)
        .build());
    return future;
  }

  /**
   * A token scoped to the project, for the AK signed with its secret key.
   */
  public Future<TokenPair> getTokenPairByAKSKProject(String ak, String secretKey, String project) {
    // The signature is the hex HMAC-SHA256 of the AK keyed by the secret key, which is the same
    // value callers send as ShaAKSK.
    JsonObject aksk = new JsonObject().put("access", ak).put("signature", SignerUtils.sha256Encode(secretKey, ak));
    return requestToken(new JsonObject()
        .put("identity", new JsonObject().put("methods", new JsonArray().add("aksk")).put("aksk", aksk))
        .put("scope", new JsonObject().put("project", new JsonObject().put("name", project))));
  }

  private Future<TokenPair> requestToken(JsonObject auth) {
    Future<TokenPair> future = Future.future();
    request(ClientRequestOptions.builder()
        .post()
        .url("/v3/auth/tokens")
        .body(new JsonObject().put("auth", auth).encode())
        .bodyHeaderHandler((body, headers) -> future.complete(
            new TokenPair(headers.get("X-Subject-Token"), Token.createToken(body.toString()))))
        .errorHandler(future::fail)
        .build());
    return future;
  }
}
