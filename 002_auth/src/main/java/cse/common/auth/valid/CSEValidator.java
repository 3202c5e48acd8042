/*
 * Checks whether a caller may make write requests. GET and null methods always pass. Every other
 * method needs a role list, no role named "readonly", passing the real-name check, and at least
 * one role from WRITABLE_ROLES. The validator always returns a success or a deny, never
 * indeterminate, so any validator ordered after it does not run.
 */
package cse.common.auth.valid;

import cse.common.auth.RealNameVerify;
import cse.common.auth.TokenPool;
import cse.common.token.Token;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.Json;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CSEValidator implements RoleValidator {
  private static final List<String> WRITABLE_ROLES = Arrays.asList("te_admin",
      "svcstg_adm", "svcstg_dev", "servicestage_dev", "cse_adm", "op_service");

  @Value("${cse.server.verify:true}")
  private boolean verify;

  @Value("${paas.region:}")
  private String region;

  @Override
  public int order() {
    // Runs after validators with a lower order, such as PhysicalEngineValidator at 1.
    return 3;
  }

  @Override
  public Future<ValidResult> valid(MultiMap headers, HttpMethod method, String path, String remoteAddr,
                                   TokenPair tokenPair) {
    ValidResult validResult = checkRoles(method, tokenPair);
    LOGGER.debug("{} result is {}", getClass().getSimpleName(), Json.encode(validResult));
    return Future.succeededFuture(validResult);
  }

  private ValidResult checkRoles(HttpMethod method, TokenPair tokenPair) {
    if (method == null || method == HttpMethod.GET) {
      return ValidResult.success();
    }

    List<Token.IdAndNamePair> roles = tokenPair.getToken().getToken().getRoles();
    if (roles == null) {
      return ValidResult.fail("User is readonly!");
    }

    // A "readonly" role denies the request even when the user also holds a writable role.
    if (roles.stream().anyMatch(pair -> "readonly".equals(pair.getName()))) {
      return ValidResult.fail("User is readonly!");
    }

    // When checkToken returns true, the token's pool key is reported through verifyErrorTime
    // before the deny. The check is skipped entirely when cse.server.verify is false.
    if (verify &&
        RealNameVerify.getVerify(region).checkToken(tokenPair.getToken())) {
      TokenPool.verifyErrorTime(tokenPair.getToken().getTokenKey());
      return ValidResult.fail("User has not been verified!");
    }

    if (roles.stream().noneMatch(pair -> WRITABLE_ROLES.contains(pair.getName()))) {
      return ValidResult.fail("User is readonly!");
    }

    return ValidResult.success();
  }
}
