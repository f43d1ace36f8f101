/*
 * Builds Compute Engine ingress firewall rules from a FirewallRule model, then creates, replaces
 * or deletes them in the project named by the GKE credential. Each method gets its own Compute
 * client from GKEClientFactory and reads the project id from the credential, which must hold
 * GKECredentials or the cast throws ClassCastException. Create and update build the same request
 * body: the name, the description, direction INGRESS, one allowed entry chosen from protocol and
 * ports, and source ranges split from a comma-separated IP list. Delete treats a 404 as a rule
 * that is already gone.
 */
package com.torsarex.bdl.gke.firewall;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.credentials.GKECredentials;
import com.torsarex.bdl.datalakes.common.model.FirewallRule;
import com.torsarex.bdl.gke.client.GKEClientFactory;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.compute.Compute;
import com.google.api.services.compute.model.Firewall;

import java.util.Arrays;

public class FirewallOperations {
    public static void createFirewallRule(Credential credential, FirewallRule firewallRule, String firewallName) throws Exception {
        Compute computeService = GKEClientFactory.getComputeClient(credential);
        GKECredentials googleCredentials = (GKECredentials) credential.getCredentials();
        String projectId = googleCredentials.getProjectId();

        Firewall requestBodyFirewall = new Firewall();
        requestBodyFirewall.setName(firewallName);
        requestBodyFirewall.setDescription(firewallRule.getDescription());
        requestBodyFirewall.setDirection("INGRESS");

        // Protocol "all" allows every protocol and ignores ports. getProtocol must not be null, or
        // equals throws NullPointerException.
        if (firewallRule.getProtocol().equals("all")) {
            requestBodyFirewall.setAllowed(Arrays.asList(
                    new Firewall.Allowed().setIPProtocol("all")
            ));
        } else if (firewallRule.getPorts() != null && !firewallRule.getPorts().equals("all")) {
            // Ports are a comma-separated string, e.g. "80,443" becomes ["80", "443"]; entries are
            // not trimmed. Ports "all" sends no ports list, which allows every port.
            requestBodyFirewall.setAllowed(Arrays.asList(
                    new Firewall.Allowed()
                            .setIPProtocol(firewallRule.getProtocol())
                            .setPorts(Arrays.asList(firewallRule.getPorts().split(",")))
            ));
        } else {
            // Reached when ports are null or "all": protocol "tcp" with ports null gives tcp with
            // no port list, so every tcp port is open.
            requestBodyFirewall.setAllowed(Arrays.asList(
                    new Firewall.Allowed().setIPProtocol(firewallRule.getProtocol())
            ));
        }

        requestBodyFirewall.setSourceRanges(Arrays.asList(firewallRule.getIps().split(",")));

        // execute returns the Operation, which is dropped, so the method does not wait for the
        // rule to finish applying.
        computeService.firewalls().insert(projectId, requestBodyFirewall).execute();
    }

    public static void deleteFirewallRule(Credential credential, String firewallName) throws Exception {
        Compute computeService = GKEClientFactory.getComputeClient(credential);
        GKECredentials googleCredentials = (GKECredentials) credential.getCredentials();
        String projectId = googleCredentials.getProjectId();

        try {
            computeService.firewalls().delete(projectId, firewallName).execute();
        } catch (GoogleJsonResponseException ex) {
            // A 404 means no rule has this name, so deleting twice succeeds; every other error
            // status is rethrown.
            if (ex.getDetails().getCode() != 404) {
                throw ex;
            }
        }
    }

    /**
     * The request is addressed to oldFirewallName while the body carries firewallName, so the
     * caller passes both the current and the new name.
     */
    public static void updateFirewallRule(Credential credential, FirewallRule firewallRule, String firewallName, String oldFirewallName) throws Exception {
        Compute computeService = GKEClientFactory.getComputeClient(credential);
        GKECredentials googleCredentials = (GKECredentials) credential.getCredentials();
        String projectId = googleCredentials.getProjectId();
        Firewall requestBodyFirewall = new Firewall();
        requestBodyFirewall.setName(firewallName);
        requestBodyFirewall.setDescription(firewallRule.getDescription());
        requestBodyFirewall.setDirection("INGRESS");
        // Same allowed-list choice as creation: "all" protocol, an explicit port list, or protocol
        // only.
        if (firewallRule.getProtocol().equals("all")) {
            requestBodyFirewall.setAllowed(Arrays.asList(
                    new Firewall.Allowed().setIPProtocol("all")
            ));
        } else if (firewallRule.getPorts() != null && !firewallRule.getPorts().equals("all")) {
            requestBodyFirewall.setAllowed(Arrays.asList(
                    new Firewall.Allowed()
                            .setIPProtocol(firewallRule.getProtocol())
                            .setPorts(Arrays.asList(firewallRule.getPorts().split(",")))
            ));
        } else {
            requestBodyFirewall.setAllowed(Arrays.asList(
                    new Firewall.Allowed().setIPProtocol(firewallRule.getProtocol())
            ));
        }
        requestBodyFirewall.setSourceRanges(Arrays.asList(firewallRule.getIps().split(",")));
        // The whole body is sent, so the description, allowed entry and source ranges are all
        // taken from firewallRule rather than merged with the existing rule.
        computeService.firewalls().update(projectId, oldFirewallName, requestBodyFirewall).execute();
    }
}
