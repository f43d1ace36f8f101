/*
 * Contract for a cluster component: one-time install, then per-namespace grant and revoke of
 * access.
 */
package com.torsarex.bdl.kubernetes.core.addon;

import io.kubernetes.client.ApiException;

public interface Addon {
    void install() throws ApiException;
    void grantAccessToNamespace(String namespaceName) throws ApiException;
    void revokeAccessToNamespace(String namespaceName) throws ApiException;
}
