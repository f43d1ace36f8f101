/*
 * Serves the internal datalakes API: it looks datalakes up by name or by owner and credential,
 * builds a Kubernetes config, lists shared bucket URIs and creates datalakes. Reads go straight to
 * the database service, while getKubeConfig and create also build a provisioner from the factory.
 * Creation resets the client-supplied state, checks the owner's credential against the datalake's
 * provider configuration and stores the datalake. Only then does it send the first stage of the
 * create operation through the Kafka service.
 */
package com.torsarex.bdl.datalakes.api.controller;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.api.DatalakesInternalApi;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.common.model.DatalakeCurrentOperationStatus;
import com.torsarex.bdl.datalakes.core.backends.handler.DatalakeOperationStageHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerFactory;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller used for the internal communication between the user facing api and the actual controller on each Infrastructure Provider.
 */
@RestController
public class DatalakeInternalApiController implements DatalakesInternalApi {

    @SuppressWarnings("FieldCanBeLocal")
    private DatalakeService datalakeService;

    /**
     * Only getKubeConfig passes these injected options to the factory; create passes null.
     */
    private InfrastructureProviderDatalakeProvisionerOptions options;

    @Autowired
    public DatalakeInternalApiController(DatalakeService datalakeService, InfrastructureProviderDatalakeProvisionerOptions options) {
        this.datalakeService = datalakeService;
        this.options = options;
    }

    @Override
    public Datalake get(@PathVariable String datalakeName) {
        Datalake datalake = datalakeService.getDatabaseService().get(datalakeName);
        // An unknown name becomes a ValidationException instead of a null body.
        if (datalake == null)
            throw new ValidationException("A datalake with the given name (" + datalakeName + ") doesn't exist.");
        return datalake;
    }

    @Override
    public List<Datalake> getForCredentials(@PathVariable Integer userOwnerId, @PathVariable String credentialName) {
        // There is no existence check here; whatever the database service returns for the owner id
        // and credential name is passed back as is.
        return datalakeService.getDatabaseService().getAllForCredentials(userOwnerId, credentialName);
    }

    @Override
    public KubeConfig getKubeConfig(@PathVariable String datalakeName) throws Exception {
        Datalake datalake = datalakeService.getDatabaseService().get(datalakeName);
        if(datalake == null)
            throw new ValidationException("A datalake with the given name (" + datalakeName + ") doesn't exist.");

        // The credential is read with the datalake's own owner id and credential name, so the
        // config is always built from the owner's credential, whoever the caller is.
        Credential credential = datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(), datalake.getCredentialsName());

        InfrastructureProviderDatalakeProvisioner provisioner = InfrastructureProviderDatalakeProvisionerFactory.getProvisioner(datalake, datalakeService, options);
        return provisioner.getKubeConfig(credential);
    }

    @Override
    @ResponseBody
    public List<String> getSharedBucketsForUser(@PathVariable Integer userId){
        List<String> ownedDatalakes = datalakeService.getPermissionsInternalApiClient().getOwnedDatalakes(userId);
        List<String> managedDatalakes = datalakeService.getPermissionsInternalApiClient().getManagedDatalakes(userId);
        List<String> accesibleDatalakes = datalakeService.getPermissionsInternalApiClient().getSharedBucketAccesibleDatalakes(userId);

        HashSet<String> uniqueDatalakes = new HashSet<>();
        uniqueDatalakes.addAll(ownedDatalakes);
        uniqueDatalakes.addAll(managedDatalakes);
        uniqueDatalakes.addAll(accesibleDatalakes);
        ArrayList<String> sharedBuckets = new ArrayList<>();
        for(String datalakeName : uniqueDatalakes){
            sharedBuckets.add("bdl://" + datalakeName);
        }
        return sharedBuckets;
    }

    @Override
    @ResponseBody
    public Datalake create(@RequestBody Datalake datalake) throws Exception {
        // The provisioner is built for the incoming datalake before anything is stored, and
        // options are null because only its create handler is used.
        InfrastructureProviderDatalakeProvisioner provisioner =
                InfrastructureProviderDatalakeProvisionerFactory.getProvisioner(datalake, datalakeService, null);
        DatalakeOperationStageHandler createHandler = provisioner.getCreateHandler();

        // These server-side fields are overwritten, so any values the client sends for them are
        // ignored. The operation status starts at the create handler's first stage and carries its
        // stage count.
        datalake.setStatus(Datalake.DATALAKE_STATUS_CREATING);
        datalake.setTotalGbOfRam(0.0);
        datalake.setTotalNumberOfCores(0);
        datalake.setDatalakeSharedBucketInformation(null);
        datalake.setDatalakeCurrentOperationStatus(new DatalakeCurrentOperationStatus(null, createHandler.firstStageSuffix(),
                0, 1, createHandler.numberOfStages(),false));
        datalake.setCreatedResources(new HashMap<>());

        //check credentials for correctness
        Credential credentials;
        // The credential is read before the datalake is stored, so a credential lookup that fails
        // leaves nothing in the database.
        try{
            credentials= datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(),datalake.getCredentialsName());
        }
        catch(Exception ex){
            ex.printStackTrace();
            throw new ValidationException("Error while obtaining credentials information.");
        }
        // The match must be exact: the credential's configuration class has to be the very class
        // of the datalake's provider configuration, and a subclass does not match.
        if(!credentials.getCredentials().associatedInfrastructureProviderDatalakeConfiguration().equals(datalake.getInfrastructureProviderConfiguration().getClass())){
            throw new ValidationException("The credentials are not for the chosen infrastructure provider for the datalake.");
        }

        // From here on the stored instance is used, and the Kafka send, the failure update and the
        // response all work with it.
        datalake = datalakeService.getDatabaseService().create(datalake);

        // A failed send marks the operation failed, so an admin can retry its first stage, and the
        // error reaches the caller.
        try {
            datalakeService.getKafkaService().sendOperationSynchronously(createHandler.stagePrefix(), datalake.getName(), createHandler.firstStageSuffix(), "0");
        } catch (Exception e) {
            e.printStackTrace();
            datalake.getDatalakeCurrentOperationStatus().setHasFailed(true);
            datalakeService.getDatabaseService().update(datalake);
            throw e;
        }
        return datalake;
    }
}
