/*
 * A process-wide registry, reached through getInstance(), that groups AbstractHostHolder instances
 * by host so one host can have several holders.
 */
package cse.common.http;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the holders registered for each host.
 */
public final class HostManage {

  private static final HostManage INSTANCE = new HostManage();

  private final Map<String, List<AbstractHostHolder>> holders = new ConcurrentHashMap<>();

  private HostManage() {
  }

  public static HostManage getInstance() {
    return INSTANCE;
  }

  public void register(String host, AbstractHostHolder holder) {
    // String.valueOf turns a null host into the key "null". The copy-on-write list lets threads
    // add holders to one host without locking.
    holders.computeIfAbsent(String.valueOf(host), k -> new CopyOnWriteArrayList<>()).add(holder);
  }
}
