package com.torsarex.bdl.stubs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Stand-in program for the hosts the datalakes API needs and that this machine lacks: Couchbase,
 * Kafka, Vault, the Kubernetes API server and the credentials, permissions, projects and jobs
 * services. One command starts them all; tests start them in-process with start().
 * Its settings are stubs.yml.
 */
@SpringBootApplication
public class StubsServer {

  public static ConfigurableApplicationContext start(String... args) {
    return new SpringApplicationBuilder(StubsServer.class).properties("spring.config.name=stubs").run(args);
  }

  public static void main(String[] args) {
    start(args);
  }
}
