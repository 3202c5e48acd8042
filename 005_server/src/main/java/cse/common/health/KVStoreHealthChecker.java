/*
 * Judges health by one read of a fixed key through KVStore. A missing key still counts as healthy
 * because the null value maps to true; only a failed read, such as an unreachable store, gives
 * false.
 */
package cse.common.health;

import cse.common.datastore.KVStore;

import io.vertx.core.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Healthy while the store answers a read.
 */
@Component
public class KVStoreHealthChecker implements HealthChecker {

  private static final String HEALTH_KEY = "/config_center/health";

  @Autowired
  private KVStore kvStore;

  @Override
  public Future<Boolean> isHealthy(String mode) {
    // The context is null here, which KVStore allows.
    return kvStore.getValue(null, HEALTH_KEY).map(value -> true).otherwise(false);
  }
}
