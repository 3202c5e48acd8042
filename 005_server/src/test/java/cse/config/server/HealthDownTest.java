/*
 * Points the etcd client at a port where nothing listens, so the store read fails and the tests
 * expect /healthz to answer 500 with an empty body.
 */
package cse.config.server;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class HealthDownTest {

  @BeforeClass
  public static void start() throws Exception {
    Program.start("--etcd.port=" + Program.freePort());
  }

  @Test
  public void healthFailsWhenEtcdCannotBeReached() throws Exception {
    assertEquals("500 ", Program.call("127.0.0.1", "GET", "/healthz", null));
  }
}
