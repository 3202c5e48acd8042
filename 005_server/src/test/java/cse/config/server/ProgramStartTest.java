package cse.config.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProgramStartTest {

  @BeforeClass
  public static void start() throws Exception {
    Program.start();
  }

  @Test
  public void apiWebsocketAndHealthListen() throws Exception {
    assertTrue(Program.call(Program.HOST, "GET", "/v3/p/configuration/items", null).startsWith("401 "));
    // Only connects and closes, so this proves a listener on that port but sends no handshake.
    new Socket(Program.HOST, Program.freshPort).close();
    // The whole reply is compared, so the status and body, including its spacing, must match
    // exactly.
    assertEquals("200 {\"info\":\"health server\", \"status\": \"UP\"}",
        Program.call("127.0.0.1", "GET", "/healthz", null));
  }
}
