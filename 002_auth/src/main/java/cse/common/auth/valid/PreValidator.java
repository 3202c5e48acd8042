package cse.common.auth.valid;

import cse.common.token.Token;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;

import org.springframework.stereotype.Component;

/**
 * Order 0: puts the token's identity into the headers and leaves the decision to the validators
 * after it.
 */
@Component
public class PreValidator implements RoleValidator {

  /**
   * Sets X-Domain-Name, X-Project-Name and X-Project-Id from the token, replacing what the caller
   * sent. A token without a project leaves no project headers.
   */
  public static void createHeaders(MultiMap headers, TokenPair tokenPair) {
    Token.Body token = tokenPair.getToken().getToken();
    headers.set("X-Domain-Name", token.getUser().getDomain().getName());
    headers.remove("X-Project-Name").remove("X-Project-Id");
    if (token.getProject() != null) {
      headers.set("X-Project-Name", token.getProject().getName());
      headers.set("X-Project-Id", token.getProject().getId());
    }
  }

  @Override
  public int order() {
    return 0;
  }

  @Override
  public Future<ValidResult> valid(MultiMap headers, HttpMethod method, String path, String remoteAddr,
      TokenPair tokenPair) {
    createHeaders(headers, tokenPair);
    return Future.succeededFuture(ValidResult.indeterminate());
  }
}
