package cse.common.auth.valid;

import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One link of the validation chain, run in ascending order().
 */
public interface RoleValidator {

  Logger LOGGER = LoggerFactory.getLogger(RoleValidator.class);

  int order();

  Future<ValidResult> valid(MultiMap headers, HttpMethod method, String path, String remoteAddr,
      TokenPair tokenPair);
}
