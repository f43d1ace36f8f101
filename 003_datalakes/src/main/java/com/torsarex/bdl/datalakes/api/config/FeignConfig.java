package com.torsarex.bdl.datalakes.api.config;

import feign.Contract;
import feign.MethodMetadata;

import org.springframework.cloud.openfeign.support.SpringMvcContract;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The internal API interfaces carry their path prefix in a type-level @RequestMapping, which both
 * their controllers and their Feign clients use. This contract starts each client call at that
 * prefix, the method mappings then add their own paths.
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
}
