/*
 * Declares a Spring MVC contract for reading one credential by owner id and credential name under
 * a versioned internal path.
 */
package com.torsarex.bdl.credentials.common.api;

import com.torsarex.bdl.credentials.common.model.Credential;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping(path = CredentialsInternalApi.internalApiPath)
public interface CredentialsInternalApi {
    String internalApiPath = "/internal-api/v1/credentials";

    /**
     * The class prefix and two path segments combine, so
     * /internal-api/v1/credentials/7/db-password gives userOwnerId 7 and credentialName
     * "db-password".
     */
    @GetMapping("/{userOwnerId}/{credentialName}")
    @ResponseBody
    Credential get(@PathVariable("userOwnerId") Integer userOwnerId,
                   @PathVariable("credentialName") String credentialName);
}
