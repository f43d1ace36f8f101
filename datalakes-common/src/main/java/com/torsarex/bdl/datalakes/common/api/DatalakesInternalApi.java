/*
 * Declares internal HTTP endpoints, via Spring MVC mapping annotations, for looking up datalakes,
 * their kubeconfig and a user's shared buckets, and for creating a datalake.
 */
package com.torsarex.bdl.datalakes.common.api;

import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfig;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Each method's mapping path is appended to this base path.
 */
@RequestMapping(DatalakesInternalApi.internalApiPath)
public interface DatalakesInternalApi {

    /**
     * Interface fields are implicitly static final, so this is a compile-time constant the
     * annotation can use.
     */
    String internalApiPath = "/internal-api/v1/datalakes";

    @GetMapping("/{datalakeName}")
    @ResponseBody
    Datalake get(@PathVariable String datalakeName);

    /**
     * Both path segments must be present for the route to match.
     */
    @GetMapping("/datalakes-for-credentials/{userOwnerId}/{credentialName}")
    @ResponseBody
    List<Datalake> getForCredentials(@PathVariable Integer userOwnerId, @PathVariable String credentialName);

    @GetMapping("/kubeconfig/{datalakeName}")
    @ResponseBody
    KubeConfig getKubeConfig(@PathVariable String datalakeName) throws Exception;

    @GetMapping("/sharedBuckets/{userId}")
    @ResponseBody
    List<String> getSharedBucketsForUser(@PathVariable Integer userId);

    /**
     * Maps POST to the base path plus a trailing slash, with the request body bound to a Datalake.
     */
    @PostMapping("/")
    @ResponseBody
    Datalake create(@RequestBody Datalake datalake) throws Exception;

}
