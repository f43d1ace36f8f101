/*
 * REST controller for datalakes: reading one or all of a user's datalakes, creating and deleting
 * them, managing their firewall rules and changing their infrastructure provider configuration.
 * Every handler first resolves the caller from the Authorization header through the permissions
 * client and rejects a null user with a ValidationException; most then load the stored datalake
 * and check its status before acting. Create, delete and configuration change save a new status
 * and a fresh DatalakeCurrentOperationStatus built from the provisioner's stage handler, then
 * synchronously publish that handler's first stage through the Kafka service. Firewall rule
 * handlers instead call the provisioner directly with the owner's credential and then rewrite the
 * datalake's rule array in the database.
 */
package com.torsarex.bdl.datalakes.api.controller;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.backends.configuration.InfrastructureProviderConfiguration;
import com.torsarex.bdl.datalakes.common.backends.credentials.InfrastructureProviderCredentials;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.common.model.DatalakeCurrentOperationStatus;
import com.torsarex.bdl.datalakes.common.model.DatalakeSharedBucketInformation;
import com.torsarex.bdl.datalakes.common.model.FirewallRule;
import com.torsarex.bdl.datalakes.common.model.UserDatalakes;
import com.torsarex.bdl.datalakes.core.backends.handler.DatalakeOperationStageHandler;
import com.torsarex.bdl.datalakes.core.backends.providers.common.handler.CommonChangeHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerFactory;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;
import com.torsarex.bdl.projects.common.model.Project;
import com.torsarex.bdl.security.common.model.InternalUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.validation.Valid;
import javax.validation.ValidationException;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The base path comes from the bdl.publicAPIPath property, so every mapping below is relative to
 * it.
 */
@RestController
@RequestMapping("${bdl.publicAPIPath}")
public class DatalakePublicApiController {

    /**
     * Single collaborator; the permissions, database, vault, credentials, projects and Kafka
     * clients used below are all reached through its getters.
     */
    private DatalakeService datalakeService;

    /**
     * Constructor injection by Spring; the controller keeps no other state, so handlers share
     * nothing between requests beyond this service.
     */
    @Autowired
    public DatalakePublicApiController(DatalakeService datalakeService) {
        this.datalakeService = datalakeService;
    }

    @GetMapping(value = "/{datalakeName}")
    @ResponseBody
    public Datalake get(@PathVariable String datalakeName,
                                  @RequestHeader("Authorization") @NotNull String authorizationHeader) throws Exception {
        // Reading a single datalake needs datalake admin rights, not just a valid token; the
        // permissions client returns the user on success and null otherwise.
        InternalUser user = datalakeService.getPermissionsInternalApiClient().userHasDatalakeAdmin(datalakeName, authorizationHeader);
        if (user == null) {
            throw new ValidationException("User not authorized.");
        }

        // The database service returns null for an unknown name, which is turned into a validation
        // error rather than an empty response.
        Datalake datalake = datalakeService.getDatabaseService().get(datalakeName);
        if (datalake == null) {
            throw new ValidationException("A datalake with the given name (" + datalakeName + ") doesn't exist.");
        }

        // hide credentials name if user isn't the owner
        if (!datalake.getUserOwnerId().equals(user.getUserId())) {
            // Only the returned object is changed; this method never writes it back, so the stored
            // credentials name is untouched.
            datalake.setCredentialsName(null);
        }

        return datalake;
    }

    @GetMapping(value = "/{datalakeName}/sharedBucketInformation")
    @ResponseBody
    public DatalakeSharedBucketInformation getDatalakeSharedBucketInformation(@PathVariable String datalakeName,
                                                      @RequestHeader("Authorization") @NotNull String authorizationHeader) throws Exception {
        // This endpoint uses the shared bucket access permission, which is checked separately from
        // datalake admin rights.
        InternalUser user = datalakeService.getPermissionsInternalApiClient().userHasDatalakeSharedBucketAccess(datalakeName, authorizationHeader);
        if (user == null) {
            throw new ValidationException("User not authorized.");
        }

        Datalake datalake = datalakeService.getDatabaseService().get(datalakeName);
        if (datalake == null) {
            throw new ValidationException("A datalake with the given name (" + datalakeName + ") doesn't exist.");
        }

        // Allowed only in RUNNING or ONGOING_CHANGE status, so a configuration change in progress
        // still lets callers read bucket details, while creating and deleting datalakes are
        // refused.
        if (!datalake.getStatus().equals(Datalake.DATALAKE_STATUS_RUNNING) && !datalake.getStatus().equals(Datalake.DATALAKE_STATUS_ONGOING_CHANGE)) {
            throw new ValidationException("Cannot get shared bucket information for datalakes which are creating or deleting.");
        }

        DatalakeSharedBucketInformation datalakeSharedBucketInformation = datalake.getDatalakeSharedBucketInformation();

        // The bucket credential is not part of the stored datalake; it is read from the vault by
        // datalake name and attached to the bucket information just before it is returned.
        InfrastructureProviderCredentials credentials = datalakeService.getVaultService().readDatalakeSharedBucketCredential(datalake.getName());
        datalakeSharedBucketInformation.setCredential(credentials);
        return datalakeSharedBucketInformation;
    }

    @PostMapping
    @ResponseBody
    public Datalake create(@RequestBody @Valid Datalake datalake,
                           @RequestHeader("Authorization") @NotNull String authorizationHeader) throws Exception {
        // Creation only needs an authenticated user, since no datalake exists yet to hold
        // permissions.
        InternalUser user = datalakeService.getPermissionsInternalApiClient().authorizeUser(authorizationHeader);
        if (user == null) {
            throw new ValidationException("User not authorized.");
        }

        // The provisioner is chosen from the request body's datalake, so the create handler
        // matches the requested infrastructure provider.
        InfrastructureProviderDatalakeProvisioner provisioner = InfrastructureProviderDatalakeProvisionerFactory.getProvisioner(datalake, datalakeService, null);
        DatalakeOperationStageHandler createHandler = provisioner.getCreateHandler();

        // Server-owned fields are overwritten whatever the client sent: the caller becomes owner,
        // resources and totals start at zero, and no shared bucket is set.
        datalake.setUserOwnerId(user.getUserId());
        datalake.setStatus(Datalake.DATALAKE_STATUS_CREATING);
        datalake.setTotalGbOfRam(0.0D);
        datalake.setTotalNumberOfCores(0);
        datalake.setDatalakeSharedBucketInformation(null);
        // The operation status points at the create handler's first stage, carries its total
        // number of stages, and starts with the failed flag false.
        datalake.setDatalakeCurrentOperationStatus(new DatalakeCurrentOperationStatus(null, createHandler.firstStageSuffix(), 0,
                1, createHandler.numberOfStages(), false));
        datalake.setCreatedResources(new HashMap<>());

        Credential credentials;
        try {
            // Credentials are looked up under the caller's own user id, so a datalake can only be
            // created with credentials the caller owns. Any lookup error is printed and replaced
            // with a generic validation message.
            credentials = datalakeService.getCredentialsInternalApiClient().get(user.getUserId(), datalake.getCredentialsName());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ValidationException("Error while obtaining credentials information.");
        }
        // Compares exact classes: the credential type's associated configuration class must be the
        // same class as the datalake's configuration, so a subclass would not match.
        if (!credentials.getCredentials().associatedInfrastructureProviderDatalakeConfiguration().equals(
                datalake.getInfrastructureProviderConfiguration().getClass())
        ) {
            throw new ValidationException("The credentials are not for the chosen infrastructure provider for the datalake.");
        }

        // The record is stored before the first stage is published, and the returned instance
        // replaces the local one so later updates use the stored state.
        datalake = datalakeService.getDatabaseService().create(datalake);

        // If sending fails, the operation is marked failed, so an admin can retry its first stage,
        // and the error reaches the caller.
        try {
            datalakeService.getKafkaService().sendOperationSynchronously(createHandler.stagePrefix(), datalake.getName(),
                    createHandler.firstStageSuffix(), "0");
        } catch (Exception e) {
            // The error is printed, the failed flag is saved so the record does not look like a
            // healthy create in progress, and the original exception is rethrown.
            e.printStackTrace();
            datalake.getDatalakeCurrentOperationStatus().setHasFailed(true);
            datalakeService.getDatabaseService().update(datalake);
            throw e;
        }

        return datalake;
    }

    @DeleteMapping("/{datalakeName}")
    @ResponseBody
    public Datalake delete(@PathVariable String datalakeName,
                              @RequestHeader("Authorization") @NotNull String authorizationHeader) throws Exception {
        // Deletion requires datalake admin rights on the named datalake.
        InternalUser user = datalakeService.getPermissionsInternalApiClient().userHasDatalakeAdmin(datalakeName, authorizationHeader);
        if (user == null) {
            throw new ValidationException("User not authorized.");
        }

        Datalake datalake = datalakeService.getDatabaseService().get(datalakeName);
        if (datalake == null) {
            throw new ValidationException("A datalake with the given name (" + datalakeName + ") doesn't exist.");
        }
        // Only RUNNING datalakes can be deleted, which also blocks deleting while a create, delete
        // or configuration change is in progress.
        if (!datalake.getStatus().equals(Datalake.DATALAKE_STATUS_RUNNING)) {
            throw new ValidationException("Cannot delete a datalake which isn't in running status");
        }

        // Any project still attached to the datalake blocks deletion; the caller must remove
        // projects first.
        List<Project> projects = datalakeService.getProjectsInternalApiClient().getForDatalake(datalakeName);
        if (!projects.isEmpty()) {
            throw new ValidationException("Cannot delete a datalake that has projects. Please delete the projects and try again.");
        }

        // The provisioner is built from the stored datalake, so the delete handler matches its
        // actual provider.
        InfrastructureProviderDatalakeProvisioner provisioner = InfrastructureProviderDatalakeProvisionerFactory.getProvisioner(datalake, datalakeService, null);
        DatalakeOperationStageHandler deleteHandler = provisioner.getDeleteHandler();

        datalake.setStatus(Datalake.DATALAKE_STATUS_DELETING);
        datalake.setDatalakeCurrentOperationStatus(new DatalakeCurrentOperationStatus(null,
                deleteHandler.firstStageSuffix(),
                0, 1, deleteHandler.numberOfStages(), false));
        // The "deleting" status is saved before the first delete stage is published. A failed send
        // marks the operation failed, as with create.
        datalake = datalakeService.getDatabaseService().update(datalake);

        try {
            // Same publish step as create: handler prefix, datalake name, first stage suffix and
            // "0".
            datalakeService.getKafkaService().sendOperationSynchronously(deleteHandler.stagePrefix(), datalake.getName(),
                    deleteHandler.firstStageSuffix(), "0");
        } catch (Exception e) {
            e.printStackTrace();
            datalake.getDatalakeCurrentOperationStatus().setHasFailed(true);
            datalakeService.getDatabaseService().update(datalake);
            throw e;
        }
        return datalake;
    }

    @GetMapping
    @ResponseBody
    public UserDatalakes getAll(@RequestHeader("Authorization") @NotNull String authorizationHeader) throws Exception {
        // Listing needs only an authenticated user; the result is limited to datalakes the
        // permissions service names for that user.
        InternalUser user = datalakeService.getPermissionsInternalApiClient().authorizeUser(authorizationHeader);
        if (user == null) {
            throw new ValidationException("User not authorized.");
        }
        Integer userId = user.getUserId();

        UserDatalakes userDatalakes = new UserDatalakes(userId);
        // The permissions service supplies only names; each is then loaded from the database. A
        // datalake both owned and managed would appear in both lists.
        List<String> ownedDatalakes = datalakeService.getPermissionsInternalApiClient().getOwnedDatalakes(userId);
        List<String> managedDatalakes = datalakeService.getPermissionsInternalApiClient().getManagedDatalakes(userId);
        // Both lists are set to new empty lists, so a user with no datalakes gets empty lists
        // rather than nulls.
        userDatalakes.setOwnedDatalakes(new ArrayList<>());
        userDatalakes.setManagedDatalakes(new ArrayList<>());

        for (String datalakeName : ownedDatalakes) {
            // Unlike get, this path does not clear the credentials name of the loaded datalakes.
            userDatalakes.getOwnedDatalakes().add(datalakeService.getDatabaseService().get(datalakeName));
        }
        for (String datalakeName : managedDatalakes) {
            userDatalakes.getManagedDatalakes().add(datalakeService.getDatabaseService().get(datalakeName));
        }

        return userDatalakes;
    }

    @PostMapping("/{datalakeName}/firewallRules")
    @ResponseBody
    public Datalake createFirewallRule(@RequestBody @Valid FirewallRule firewallRule,
                              @PathVariable String datalakeName,
                              @RequestHeader("Authorization") @NotNull String authorizationHeader) throws Exception {
        // Firewall rule creation needs datalake admin rights.
        InternalUser user = datalakeService.getPermissionsInternalApiClient().userHasDatalakeAdmin(datalakeName, authorizationHeader);
        if (user == null) {
            throw new ValidationException("User not authorized.");
        }

        Datalake datalake = datalakeService.getDatabaseService().get(datalakeName);
        if (datalake == null) {
            throw new ValidationException("A datalake with the given name (" + datalakeName + ") doesn't exist.");
        }

        // Rules can change in RUNNING or ONGOING_CHANGE status, but not while the datalake is
        // being created or deleted.
        if (datalake.getStatus().equals(Datalake.DATALAKE_STATUS_CREATING) || datalake.getStatus().equals(Datalake.DATALAKE_STATUS_DELETING)) {
            throw new ValidationException("Cannot change the firewall rules of a datalake which is creating or deleting");
        }

        // The credential is fetched under the owner's id, not the caller's, so an admin changes
        // rules using the owner's credentials.
        Credential credential = datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(), datalake.getCredentialsName());
        InfrastructureProviderDatalakeProvisioner provisioner = InfrastructureProviderDatalakeProvisionerFactory.getProvisioner(datalake, datalakeService, null);
        // A null array means the datalake has no rules yet; it is treated as an empty list, so the
        // first rule can still be added.
        FirewallRule[] existingFirewallRules = datalake.getFirewallRules();

        Boolean found = false;
        ArrayList<FirewallRule> existingList = new ArrayList<FirewallRule>();
        if (existingFirewallRules != null) {
            existingList.addAll(Arrays.asList(existingFirewallRules));
            String name = firewallRule.getName();

            // check if firewall rule already exists
            for (int i = 0; i < existingFirewallRules.length;  i++) {
                // Names are compared with exact, case-sensitive equality; for example, a rule
                // named "ssh" does not clash with "SSH".
                if (name.equals(existingFirewallRules[i].getName())) {
                    found = true;
                    break;
                }
            }
        }

        if (found) {
            throw new ValidationException("A firewall rule with the given name already exists, update the rule instead of creating it.");
        }

        // The provider is changed before the database. If this call throws, the stored rule list
        // stays as it was.
        provisioner.createFirewallRule(credential, firewallRule);

        existingList.add(firewallRule);
        // The new rule is appended at the end; for example, rules [a, b] plus c are stored as [a,
        // b, c].
        datalake.setFirewallRules(existingList.toArray(new FirewallRule[existingList.size()]));
        datalakeService.getDatabaseService().update(datalake);

        return datalake;
    }

    @DeleteMapping("/{datalakeName}/firewallRules/{firewallRuleName}")
    @ResponseBody
    public Datalake deleteFirewallRule(@PathVariable String datalakeName,
                                       @PathVariable String firewallRuleName,
                                       @RequestHeader("Authorization") @NotNull String authorizationHeader) throws Exception {
        // Deleting a rule has the same admin, status and owner-credential rules as creating one.
        InternalUser user = datalakeService.getPermissionsInternalApiClient().userHasDatalakeAdmin(datalakeName, authorizationHeader);
        if (user == null) {
            throw new ValidationException("User not authorized.");
        }

        Datalake datalake = datalakeService.getDatabaseService().get(datalakeName);
        if (datalake == null) {
            throw new ValidationException("A datalake with the given name (" + datalakeName + ") doesn't exist.");
        }

        if (datalake.getStatus().equals(Datalake.DATALAKE_STATUS_CREATING) || datalake.getStatus().equals(Datalake.DATALAKE_STATUS_DELETING)) {
            throw new ValidationException("Cannot change the firewall rules of a datalake which is creating or deleting");
        }

        Credential credential = datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(), datalake.getCredentialsName());
        InfrastructureProviderDatalakeProvisioner provisioner = InfrastructureProviderDatalakeProvisionerFactory.getProvisioner(datalake, datalakeService, null);
        FirewallRule[] existingFirewallRules = datalake.getFirewallRules();

        // A datalake with a null rule array cannot have a rule deleted and gets its own error
        // message.
        if (existingFirewallRules != null) {
            Boolean found = false;

            for (int i = 0; i < existingFirewallRules.length;  i++) {
                if (firewallRuleName.equals(existingFirewallRules[i].getName())) {
                    // Only the first rule with the matching name is removed from the provider and
                    // from the list.
                    provisioner.deleteFirewallRule(credential, existingFirewallRules[i]);
                    ArrayList<FirewallRule> existingList = new ArrayList<FirewallRule>();
                    existingList.addAll(Arrays.asList(existingFirewallRules));
                    // The int argument selects List.remove by position, not by object; for
                    // example, deleting b from [a, b, c] finds i = 1 and stores [a, c].
                    existingList.remove(i);
                    datalake.setFirewallRules(existingList.toArray(new FirewallRule[existingList.size()]));
                    // The database is updated only after the provider deletion returned normally.
                    datalakeService.getDatabaseService().update(datalake);
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new ValidationException("A firewall rule with the given name wasn't found, so it cannot be deleted.");
            }
        } else {
            throw new ValidationException("Datalake doesn't have any firewall rules.");
        }

        return datalake;
    }

    @PutMapping("/{datalakeName}/firewallRules/{oldFirewallRuleName}")
    @ResponseBody
    public Datalake updateFirewallRule(@RequestBody @Valid FirewallRule firewallRule,
                                       @PathVariable String datalakeName,
                                       @PathVariable String oldFirewallRuleName,
                                       @RequestHeader("Authorization") @NotNull String authorizationHeader) throws Exception {
        // Updating a rule has the same admin, status and owner-credential rules as creating one.
        InternalUser user = datalakeService.getPermissionsInternalApiClient().userHasDatalakeAdmin(datalakeName, authorizationHeader);
        if (user == null) {
            throw new ValidationException("User not authorized.");
        }

        Datalake datalake = datalakeService.getDatabaseService().get(datalakeName);
        if (datalake == null) {
            throw new ValidationException("A datalake with the given name (" + datalakeName + ") doesn't exist.");
        }

        if (datalake.getStatus().equals(Datalake.DATALAKE_STATUS_CREATING) || datalake.getStatus().equals(Datalake.DATALAKE_STATUS_DELETING)) {
            throw new ValidationException("Cannot change the firewall rules of a datalake which is creating or deleting");
        }

        Credential credential = datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(), datalake.getCredentialsName());
        InfrastructureProviderDatalakeProvisioner provisioner = InfrastructureProviderDatalakeProvisionerFactory.getProvisioner(datalake, datalakeService, null);
        FirewallRule[] existingFirewallRules = datalake.getFirewallRules();

        if (existingFirewallRules != null) {
            Boolean found = false;

            // A new name may not be taken by another rule, as on create.
            for (FirewallRule existingFirewallRule : existingFirewallRules) {
                // Renaming to a name another rule already uses is rejected. Keeping the same name
                // skips this check; for example, with rules [a, b], a body named b for old name a
                // is refused, while a body named a is allowed.
                if (!oldFirewallRuleName.equals(firewallRule.getName()) && firewallRule.getName().equals(existingFirewallRule.getName())) {
                    throw new ValidationException("A firewall rule with the given name already exists.");
                }
            }

            // The rename check above runs before the old name is looked up, so an unknown old name
            // can still fail with the duplicate-name error first.
            for (int i = 0; i < existingFirewallRules.length;  i++) {
                if (oldFirewallRuleName.equals(existingFirewallRules[i].getName())) {
                    // The provider receives both the new rule and the existing one so it can apply
                    // the change.
                    provisioner.updateFirewallRule(credential, firewallRule, existingFirewallRules[i]);
                    // The datalake's own array is changed in place at the same index, so the rule
                    // keeps its position in the list.
                    existingFirewallRules[i] = firewallRule;
                    datalake.setFirewallRules(existingFirewallRules);
                    datalakeService.getDatabaseService().update(datalake);
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new ValidationException("A firewall rule with the given name wasn't found, create the rule instead of updating it.");
            }
        } else {
            // With no rules at all, the caller is told to create the rule instead.
            throw new ValidationException("Datalake doesn't have any firewall rules, create the rule instead of updating it.");
        }

        return datalake;
    }

    @PutMapping("/{datalakeName}/infrastructureProviderConfiguration")
    @ResponseBody
    public Datalake updateInfrastructureProviderConfiguration(@RequestBody @Valid InfrastructureProviderConfiguration infrastructureProviderConfiguration,
                              @PathVariable String datalakeName,
                              @RequestHeader("Authorization") @NotNull String authorizationHeader) throws Exception {
        // Changing the configuration needs datalake admin rights.
        InternalUser user = datalakeService.getPermissionsInternalApiClient().userHasDatalakeAdmin(datalakeName, authorizationHeader);
        if (user == null) {
            throw new ValidationException("User not authorized.");
        }

        Datalake datalake = datalakeService.getDatabaseService().get(datalakeName);
        if (datalake == null) {
            throw new ValidationException("A datalake with the given name (" + datalakeName + ") doesn't exist.");
        }

        // Compares exact configuration classes, so the request must use the same provider type as
        // the stored datalake; only its settings may change.
        if (!datalake.getInfrastructureProviderConfiguration().getClass().equals(infrastructureProviderConfiguration.getClass())) {
            throw new ValidationException("Cannot change the infrastructure provider of an existing datalake.");
        }

        // Only RUNNING datalakes accept a change, so two changes cannot overlap and a change
        // cannot start during create or delete.
        if (!datalake.getStatus().equals(Datalake.DATALAKE_STATUS_RUNNING)) {
            throw new ValidationException("Cannot change the infrastructure provider configuration of a datalake which isn't in running status");
        }

        InfrastructureProviderDatalakeProvisioner provisioner = InfrastructureProviderDatalakeProvisionerFactory.getProvisioner(datalake, datalakeService, null);
        // The cast below assumes the provider's change handler is a CommonChangeHandler; any other
        // type fails with a ClassCastException before anything is saved.
        DatalakeOperationStageHandler changeHandler = provisioner.getChangeHandler();

        try {
            ((CommonChangeHandler) changeHandler).checkNewConfiguration(datalake.getInfrastructureProviderConfiguration(), infrastructureProviderConfiguration);
        } catch (ValidationException ex) {
            // A failed check is rethrown as a plain ValidationException with the same message and
            // without the original exception as its cause.
            throw new ValidationException(ex.getMessage());
        }

        // The new configuration and ONGOING_CHANGE status are saved before the first change stage
        // is published, so later stages can read the target configuration from the database.
        datalake.setStatus(Datalake.DATALAKE_STATUS_ONGOING_CHANGE);
        datalake.setInfrastructureProviderConfiguration(infrastructureProviderConfiguration);
        datalake.setDatalakeCurrentOperationStatus(new DatalakeCurrentOperationStatus(null,
                changeHandler.firstStageSuffix(),
                0, 1, changeHandler.numberOfStages(), false));
        datalake = datalakeService.getDatabaseService().update(datalake);

        // As with create, a failed send marks the operation failed and reaches the caller.
        try {
            // Same publish step as create and delete, using the change handler's prefix and first
            // stage suffix.
            datalakeService.getKafkaService().sendOperationSynchronously(changeHandler.stagePrefix(), datalake.getName(),
                    changeHandler.firstStageSuffix(), "0");
        } catch (Exception e) {
            e.printStackTrace();
            datalake.getDatalakeCurrentOperationStatus().setHasFailed(true);
            datalakeService.getDatabaseService().update(datalake);
            throw e;
        }

        return datalake;
    }

}
