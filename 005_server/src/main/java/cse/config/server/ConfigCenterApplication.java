package cse.config.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The configuration center: every component under package cse, on the settings of
 * application.properties.
 */
@SpringBootApplication(scanBasePackages = "cse")
public class ConfigCenterApplication {

  public static void main(String[] args) {
    SpringApplication.run(ConfigCenterApplication.class, args);
  }
}
