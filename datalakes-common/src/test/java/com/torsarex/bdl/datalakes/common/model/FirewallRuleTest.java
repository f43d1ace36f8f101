/*
 * Checks the bean-validation rules on FirewallRule's ports field through the default Validator.
 * Each case builds an otherwise complete rule, so a violation can only come from the ports value
 * under test.
 */
package com.torsarex.bdl.datalakes.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

class FirewallRuleTest {

    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    private static FirewallRule rule(String ports) {
        FirewallRule firewallRule = new FirewallRule();
        firewallRule.setName("allow-web");
        firewallRule.setDescription("web");
        firewallRule.setProtocol("tcp");
        firewallRule.setPorts(ports);
        // The IPs are a comma-separated CIDR list, so the field is valid and cannot add a
        // violation of its own.
        firewallRule.setIps("10.0.0.0/16,1.2.3.4/32");
        return firewallRule;
    }

    @Test
    void allOnePortAndRangePass() {
        assertTrue(validator.validate(rule("all")).isEmpty());
        assertTrue(validator.validate(rule("443")).isEmpty());
        assertTrue(validator.validate(rule("8000-8100")).isEmpty());
    }

    @Test
    void otherPortsAreRejected() {
        // Only the first violation is read; this holds only while "http" breaks the ports rule
        // alone, and the property path must then be exactly "ports".
        assertEquals("ports", validator.validate(rule("http")).iterator().next().getPropertyPath().toString());
    }
}
