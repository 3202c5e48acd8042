/*
 * Starts the websocket refresh server in Vert.x once Spring has injected this bean's Vert.x
 * instance, server properties and token handler.
 */
package cse.config.server.websocket;

import cse.common.auth.TokenHandler;
import cse.common.http.server.ServerProperties;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WebsocketDeploy implements InitializingBean {

    private static final int DEFAULT_INSTANCES = 1;

    @Autowired
    private Vertx vertx;

    @Autowired
    private ServerProperties serverProperties;

    @Autowired
    private TokenHandler tokenHandler;

    @Override
    public void afterPropertiesSet() throws Exception {
        DeploymentOptions deployoptions = new DeploymentOptions();
        deployoptions.setInstances(DEFAULT_INSTANCES);
        // The supplier builds each verticle with the shared properties and token handler. The
        // deployment result is not awaited, so initialisation returns before the server is
        // listening.
        vertx.deployVerticle(() -> new WebsocketVerticle(serverProperties, tokenHandler), deployoptions);
    }
}
