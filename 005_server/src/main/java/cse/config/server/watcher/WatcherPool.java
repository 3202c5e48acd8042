/*
 * Keeps one process-wide registry of open websockets, grouped by watch key. Register and
 * unRegister both rebuild the keys from the same dimension string and the socket's handshake
 * headers, so a socket is removed under the same keys it was added under. Each key holds a
 * copy-on-write list. getWatchers hands back that list for one key, and getAllWatchers gathers the
 * sockets under every key.
 */
package cse.config.server.watcher;

import cse.common.datastore.Environment;
import cse.common.https.ContextUtil;
import cse.common.identity.Identity;
import cse.common.util.IllegalInputException;
import cse.config.multidimen.DimensionUtil;
import cse.config.server.items.ItemUtil;

import io.vertx.core.MultiMap;
import io.vertx.core.http.ServerWebSocket;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WatcherPool {

    private static final Logger LOGGER = LoggerFactory.getLogger(WatcherPool.class);

    /**
     * Static and concurrent, so every verticle instance in the process shares one registry. Lists
     * are created only on the first register for a key.
     */
    private static Map<String, List<ServerWebSocket>> watchers = new ConcurrentHashMap<>();

    private WatcherPool(){

    }

    /**
     * One socket is added under every key unfolded from the dimension. If the headers are invalid,
     * the socket is closed and no key is registered, because all keys are built before any are
     * added.
     */
    public static void register(String dimension, ServerWebSocket ws){
        try {
            socketKey(dimension, ws.headers()).forEach(key -> {
                List<ServerWebSocket> serviceWatchers = watchers.get(key);
                if(null == serviceWatchers){
                    serviceWatchers = new CopyOnWriteArrayList<>();
                    watchers.put(key, serviceWatchers);
                }
                serviceWatchers.add(ws);
            });
        } catch (IllegalInputException e) {
            LOGGER.error("watcher {} register fail, reason: {}", ws.remoteAddress(), e.getMessage());
            ws.close();
        }

    }

    /**
     * Identity and environment are read from the headers, and either step can throw
     * IllegalInputException. The dimension is unfolded into one or more dimensions, and each
     * becomes a key with an empty item key.
     */
    private static List<String> socketKey(String dimension, MultiMap headers) throws IllegalInputException {
        Identity identity = Identity.create(headers);
        Environment env = Environment.parse(ContextUtil.getEnvironment(headers));

        return DimensionUtil.unfold(dimension)
                            .stream()
                            .map((d) -> ItemUtil.joinKey(identity.getDomain(), identity.getProject(), env, d, ""))
                            .collect(Collectors.toList());
    }

    public static void unRegister(String dimension, ServerWebSocket ws){
        try {
            socketKey(dimension, ws.headers()).forEach((key) -> {
                // Keys never registered are skipped. A list emptied here stays in the map.
                if (watchers.containsKey(key)) {
                    watchers.get(key).remove(ws);
                }
            });
        } catch (IllegalInputException e) {
            // The socket is not closed here, unlike in register, because callers reach this for
            // sockets that are already closing or closed.
            LOGGER.error("watcher {} unRegister fail, reason: {}", ws.remoteAddress(), e.getMessage());
        }

    }

    public static List<ServerWebSocket> getWatchers(String wKey){
        List<ServerWebSocket> keyWatchers = watchers.get(wKey);
        // An absent key gives an immutable empty list instead of null, so callers can iterate
        // without a check.
        return null == keyWatchers ? Collections.emptyList() : keyWatchers;
    }

    public static Set<ServerWebSocket> getAllWatchers(){
        // A socket registered under several keys appears once, because the set drops duplicates.
        // Each call builds a new set.
        Set<ServerWebSocket> allWatchers = new HashSet<>();
        watchers.values().forEach(keyWatchers -> {
            allWatchers.addAll(keyWatchers);
        } );
        return allWatchers;
    }
}
