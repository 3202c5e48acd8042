/*
 * Asynchronous yes-or-no health check that callers select by a mode string.
 */
package cse.common.health;

import io.vertx.core.Future;

public interface HealthChecker {

  Future<Boolean> isHealthy(String mode);
}
