/*
 * Declares the shared Vert.x instance and binds settings groups to beans by prefix. The named
 * ClientProperties beans are chosen by @Qualifier, so EtcdKVStore takes "etcd". Relaxed binding
 * lets --cse.server.fresh-port set freshPort.
 */
package cse.config.server;

import cse.common.auth.bean.PaasAdminKey;
import cse.common.http.ClientProperties;
import cse.common.http.server.ServerProperties;

import io.vertx.core.Vertx;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ServerConfiguration {

  /**
   * Spring calls close when the context shuts down, which stops the Vert.x servers and timers.
   */
  @Bean(destroyMethod = "close")
  public Vertx vertx() {
    return Vertx.vertx();
  }

  @Bean
  @ConfigurationProperties("cse.server")
  public ServerProperties serverProperties() {
    return new ServerProperties();
  }

  @Bean("iam")
  @ConfigurationProperties("iam")
  public ClientProperties iam() {
    return new ClientProperties();
  }

  @Bean("iamproxy")
  @ConfigurationProperties("iamproxy")
  public ClientProperties iamProxy() {
    return new ClientProperties();
  }

  @Bean("alarm")
  @ConfigurationProperties("alarm")
  public ClientProperties alarm() {
    return new ClientProperties();
  }

  @Bean("etcd")
  @ConfigurationProperties("etcd")
  public ClientProperties etcd() {
    return new ClientProperties();
  }

  @Bean("paasAdminKey")
  @ConfigurationProperties("paas.admin")
  public PaasAdminKey paasAdminKey() {
    return new PaasAdminKey();
  }
}
