/*
 * Lets an admin act on a datalake whose current operation has failed, either by re-running the
 * failed stage or by skipping it. Both endpoints run the same checks in order: the Authorization
 * header must belong to an admin, the datalake must exist, it must have a current operation
 * status, and that status must be marked failed. The first check that fails throws a
 * ValidationException. Both then build a provisioner for the datalake and call the handler for its
 * current operation with the stage stored in that status.
 */
package com.torsarex.bdl.datalakes.api.controller;

import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerFactory;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;
import com.torsarex.bdl.security.common.model.InternalUser;

import javax.validation.ValidationException;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${bdl.adminApiPath}")
public class DatalakeAdminApiController {

    /**
     * Supplies the permissions client and the database service that both endpoints use.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private DatalakeService datalakeService;

    @Autowired
    public DatalakeAdminApiController(DatalakeService datalakeService) {
        this.datalakeService = datalakeService;
    }

    @PutMapping(value = "/{datalakeName}/retryOperation")
    public void retryOperation(@PathVariable String datalakeName,
                               @RequestHeader(name="Authorization") @NotNull String authorizationHeader) throws Exception {
        // A null user means the holder of the header has no admin access, and nothing is read or
        // changed before this check.
        InternalUser user = datalakeService.getPermissionsInternalApiClient().userHasAdminAccess(authorizationHeader);
        if (user == null)
            throw new ValidationException("User not authorized.");

        Datalake datalake = datalakeService.getDatabaseService().get(datalakeName);
        if(datalake == null)
            throw new ValidationException("A datalake with the given name (" + datalakeName + ") doesn't exist.");

        // Without a status there is no stage to act on, and the getters below would hit a null.
        if(datalake.getDatalakeCurrentOperationStatus() == null)
            throw new ValidationException("The datalake doesn't have an ongoing provision.");

        if(!datalake.getDatalakeCurrentOperationStatus().getHasFailed())
            throw new ValidationException("The datalake isn't currently failed, it will retry itself most probably");

        // Options are passed as null because the provisioner is only used here to reach the
        // current operation's handler.
        InfrastructureProviderDatalakeProvisioner provisioner = InfrastructureProviderDatalakeProvisionerFactory.getProvisioner(
                datalake, datalakeService, null);
        provisioner.getHandlerForCurrentOperation().retryStage(
                datalake.getDatalakeCurrentOperationStatus().getStage(),
                datalake.getDatalakeCurrentOperationStatus().getNumberOfRetries() + 1);
    }

    @PutMapping(value = "/{datalakeName}/skipStage")
    public void skipStage(@PathVariable String datalakeName,
                          @RequestHeader(name="Authorization") @NotNull String authorizationHeader) throws Exception {
        InternalUser user = datalakeService.getPermissionsInternalApiClient().userHasAdminAccess(authorizationHeader);
        if (user == null)
            throw new ValidationException("User not authorized.");

        Datalake datalake = datalakeService.getDatabaseService().get(datalakeName);
        if(datalake == null)
            throw new ValidationException("A datalake with the given name (" + datalakeName + ") doesn't exist.");

        if(datalake.getDatalakeCurrentOperationStatus() == null)
            throw new ValidationException("The datalake doesn't have an ongoing provision.");

        if(!datalake.getDatalakeCurrentOperationStatus().getHasFailed())
            throw new ValidationException("The datalake isn't currently failed, it will retry itself most probably");

        InfrastructureProviderDatalakeProvisioner provisioner = InfrastructureProviderDatalakeProvisionerFactory.getProvisioner(
                datalake, datalakeService, null);
        // Unlike retry, no count is passed here; only the stored stage goes to the handler.
        provisioner.getHandlerForCurrentOperation().skipStage(
                datalake.getDatalakeCurrentOperationStatus().getStage());
    }

}
