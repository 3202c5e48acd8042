package cse.common.http.options;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Remembers the endpoints that failed, so that requests try the others first.
 */
@Component
public class ClientAddressCacheManager {

  private final Set<String> unhealthy = ConcurrentHashMap.newKeySet();

  public void cacheUnhealthyAddress(ClientAddress address) {
    unhealthy.add(address.clientAddressKey(ClientAddressCacheDimension.ENDPOINT));
  }

  public void notifyHealthy(ClientAddress address) {
    unhealthy.remove(address.clientAddressKey(ClientAddressCacheDimension.ENDPOINT));
  }

  /**
   * Moves the unhealthy addresses behind the others; the sort is stable, so the order is otherwise
   * kept.
   */
  public void sort(LinkedList<ClientAddress> addresses) {
    addresses.sort(Comparator.comparing(
        address -> unhealthy.contains(address.clientAddressKey(ClientAddressCacheDimension.ENDPOINT))));
  }
}
