package com.torsarex.bdl.datalakes.api.config;

import feign.Contract;
import feign.MethodMetadata;

import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.openfeign.support.SpringMvcContract;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * The internal API interfaces carry their path prefix in a type-level @RequestMapping, which both
 * their controllers and their Feign clients use. This contract starts each client call at that
 * prefix, the method mappings then add their own paths. The same annotation would make Spring MVC
 * serve the clients as controllers, so the clients are left out of the handlers.
 */
@Configuration
public class FeignConfig {

    @Bean
    public Contract feignContract() {
        return new SpringMvcContract() {
            @Override
            protected void processAnnotationOnClass(MethodMetadata data, Class<?> clz) {
                RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(clz, RequestMapping.class);
                if (requestMapping != null && requestMapping.value().length > 0) {
                    data.template().uri(requestMapping.value()[0]);
                }
            }
        };
    }

    @Bean
    public WebMvcRegistrations feignClientsAreNotHandlers() {
        return new WebMvcRegistrations() {
            @Override
            public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
                return new RequestMappingHandlerMapping() {
                    @Override
                    protected boolean isHandler(Class<?> beanType) {
                        return super.isHandler(beanType) && !AnnotatedElementUtils.hasAnnotation(beanType, FeignClient.class);
                    }
                };
            }
        };
    }
}
