/*
 * Runs a websocket server that accepts refresh-watch connections. It checks each connection's
 * path, dimension parameter and token, then adds accepted sockets to WatcherPool. A close handler
 * is set before the asynchronous token check and shares a flag with it, so a socket closed at any
 * point ends up out of the pool. The start future completes only once the server is bound.
 */
package cse.config.server.websocket;

import cse.common.auth.TokenHandler;
import cse.common.auth.valid.ValidResult;
import cse.common.http.server.HttpServerOptionFactory;
import cse.common.http.server.ServerProperties;
import cse.config.server.watcher.WatcherPool;

import io.netty.handler.codec.http.QueryStringDecoder;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.ServerWebSocket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketVerticle extends AbstractVerticle {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebsocketVerticle.class);

    private ServerProperties serverPro;

    private TokenHandler tokenHandler;

    public WebsocketVerticle(ServerProperties serverProperties, TokenHandler tokenHandler){
        this.serverPro = serverProperties;
        this.tokenHandler = tokenHandler;
    }
    @Override
    public void start(Future<Void> startFuture) {
        HttpServerOptions options = HttpServerOptionFactory.buildOptions(serverPro);
        // This port replaces whatever port the shared options carry.
        options.setPort(serverPro.getFreshPort());
        HttpServer server = vertx.createHttpServer(options);

        server.websocketHandler(ws -> {
            LOGGER.info("web socket {} create on path {}", ws.remoteAddress(), ws.path());
            // Two path forms pass: the exact v2 path, or any path starting with /v3 and ending in
            // /configuration/refresh/items, such as /v3/x/configuration/refresh/items. Anything
            // else is rejected.
            if(!"/configuration/v2/refresh/items".equals(ws.path()) && !(ws.path().startsWith("/v3") && ws.path().endsWith("/configuration/refresh/items"))){
                ws.reject();
                return;
            }
            QueryStringDecoder queryStringDecoder = new QueryStringDecoder(ws.uri());
            Map<String, List<String>> prms = queryStringDecoder.parameters();
            // Only the first dimensionsInfo value is used, both here and in every later register
            // and unRegister call, so the keys match.
            List<String> dimensionInfo = prms.get("dimensionsInfo");
            if(null == dimensionInfo || dimensionInfo.isEmpty()){
                LOGGER.error("config watch without dimension, reject {}", ws.remoteAddress());
                ws.reject();
                return;
            }
            AtomicBoolean closed = new AtomicBoolean();
            // This is set before the token check. For a socket closed after a failed check it
            // still runs, and unRegister then finds nothing to remove.
            ws.closeHandler(v -> {
                LOGGER.info("web socket {} close", ws.remoteAddress());
                closed.set(true);
                WatcherPool.unRegister(dimensionInfo.get(0), ws);
            });

            // The token is checked for a GET on the socket's path from the client host. The result
            // arrives later, after this handler has returned.
            tokenHandler.tokenValid(ws.headers(), HttpMethod.GET,
                    ws.path(),
                    ws.remoteAddress().host(),
                    null)
                    .setHandler(ar -> {
                        // A failed check and a non-OK result both close the socket without
                        // registering it.
                        if(ar.failed()){
                            LOGGER.error("web socket {} token valid fail", ws.remoteAddress(), ar.cause());
                            ws.close();
                            return;
                        }
                        if(ValidResult.Result.OK.equals(ar.result().getValidResult())){
                            WatcherPool.register(dimensionInfo.get(0), ws);
                            // A socket closed while its token was checked has had its close handler
                            // run already, so it is taken out again here.
                            if (closed.get()) {
                                WatcherPool.unRegister(dimensionInfo.get(0), ws);
                            }
                        } else {
                            LOGGER.error("web socket {} token invalid", ws.remoteAddress());
                            ws.close();
                        }
                    });

        }).listen(ar -> {
            if (ar.failed()) {
                LOGGER.error("websocket listen fail", ar.cause());
                // Failing the start future makes the deployment of this verticle fail.
                startFuture.fail(ar.cause());
                return;
            }
            // The host comes from the options, while the port comes from the bound server. The two
            // can differ, for example when port 0 asks for any free port.
            LOGGER.info("websocket listen on {}:{}", options.getHost(), ar.result().actualPort());
            startFuture.complete();
        });
    }
}
