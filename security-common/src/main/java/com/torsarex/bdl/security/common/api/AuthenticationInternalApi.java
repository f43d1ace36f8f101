/*
 * Declares an internal HTTP contract: a POST whose body is the raw API key string, answered with
 * an InternalUser.
 */
package com.torsarex.bdl.security.common.api;

import com.torsarex.bdl.security.common.model.InternalUser;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping(AuthenticationInternalApi.internalApiPath)
public interface AuthenticationInternalApi {

    String internalApiPath = "/internal-api/v1/authentication";

    /**
     * The class-level prefix makes the full path
     * /internal-api/v1/authentication/authenticateWithApiKey.
     */
    @PostMapping("/authenticateWithApiKey")
    InternalUser authenticateWithApiKey(
            @RequestBody String apiKey);
}
