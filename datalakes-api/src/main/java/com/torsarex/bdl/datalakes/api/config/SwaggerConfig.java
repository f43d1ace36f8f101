/*
 * Publishes two Swagger 2 documentation groups, one for the public API and one for the admin API.
 * Each group takes every request handler whose path starts with a configured prefix, and one
 * property switches both groups on or off.
 */
package com.torsarex.bdl.datalakes.api.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@Configuration
@EnableSwagger2
public class SwaggerConfig {

  /**
   * None of these bdl.* properties has a default, so the context does not start if any of them is
   * missing.
   */
  @Value("${bdl.enableSwagger}")
  private Boolean enableSwagger;

  @Value("${bdl.publicAPIPath}")
  private String publicAPIPath;

    @Value("${bdl.adminApiPath}")
    private String adminAPIPath;

    @Value("${bdl.documentationAdminGroup}")
    private String documentationAdminGroup;

   @Bean
    public Docket api() {
        return new Docket(DocumentationType.SWAGGER_2)
                .enable(enableSwagger)
                .select()
                .apis(RequestHandlerSelectors.any())
                .paths(PathSelectors.regex(publicAPIPath + ".*"))
                .build();
    }

    @Bean
    public Docket adminApi() {
        return new Docket(DocumentationType.SWAGGER_2)
                .enable(enableSwagger)
                .groupName(documentationAdminGroup)
                .select()
                .apis(RequestHandlerSelectors.any())
                .paths(PathSelectors.regex(adminAPIPath + ".*"))
                .build();
    }
  
}
