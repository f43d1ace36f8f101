/*
 * Starts the datalakes API as a Spring Boot application that registers with a Eureka discovery
 * server. It builds Feign clients for the jobs, credentials, projects and permissions internal
 * APIs by scanning the packages of those four client interfaces, and imports Vault configuration
 * taken from environment properties.
 */
package com.torsarex.bdl.datalakes;

import com.torsarex.bdl.credentials.common.client.CredentialsInternalApiClient;
import com.torsarex.bdl.jobs.common.client.JobsInternalApiClient;
import com.torsarex.bdl.permissions.common.client.PermissionsInternalApiClient;
import com.torsarex.bdl.projects.common.client.ProjectsInternalApiClient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Import;
import org.springframework.vault.config.EnvironmentVaultConfiguration;

@SpringBootApplication
@EnableEurekaClient
@EnableFeignClients(basePackageClasses = {JobsInternalApiClient.class, CredentialsInternalApiClient.class,
    ProjectsInternalApiClient.class, PermissionsInternalApiClient.class })
@Import({ EnvironmentVaultConfiguration.class })
@EnableAutoConfiguration
public class DatalakeApiServer {
  public static void main(String[] args) {
    // Passes the command-line arguments to Spring, where they can override configured properties.
    SpringApplication.run(DatalakeApiServer.class, args);
  }
}
