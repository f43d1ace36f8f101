/*
 * Provisions an EKS datalake on AWS as a fixed chain of named stages, running one stage per
 * executeStage call. The constructor fills followingStage so each stage name maps to its
 * successor. executeStage looks up that successor and hands it to the matching stage method, and
 * each method calls addNextStage with it only as its last step, so a stage that throws never
 * queues the next one. Stages pass no values to each other: each one fetches the owner's
 * credential and the provider configuration again and rebuilds resource names from the datalake
 * through EKSNameFactory. The shared state is the datalake object, whose created-resource map,
 * shared-bucket details and RAM and core totals are updated and saved through the database service
 * as the chain runs.
 */
package com.torsarex.bdl.datalakes.core.backends.providers.EKS.handler;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration.EKSConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.credentials.EKSCredentials;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.common.model.DatalakeSharedBucketInformation;
import com.torsarex.bdl.datalakes.common.model.FirewallRule;
import com.torsarex.bdl.datalakes.core.backends.providers.common.handler.CommonCreateHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;
import com.torsarex.bdl.eks.NodeInstanceTypeConfiguration;
import com.torsarex.bdl.eks.NodeInstanceTypeConfigurationFactory;
import com.torsarex.bdl.eks.account.AccountOperations;
import com.torsarex.bdl.eks.cloudformation.CloudFormationOperations;
import com.torsarex.bdl.eks.cluster.ClusterOperations;
import com.torsarex.bdl.eks.firewall.FirewallOperations;
import com.torsarex.bdl.eks.kubernetes.ConfigMap;
import com.torsarex.bdl.eks.naming.EKSNameFactory;
import com.torsarex.bdl.eks.naming.EKSResources;
import com.torsarex.bdl.eks.role.RoleOperations;
import com.torsarex.bdl.eks.storage.StorageOperations;
import com.torsarex.bdl.kubernetes.common.client.ApiClientBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfig;
import com.torsarex.bdl.kubernetes.core.service.ConfigMapService;
import com.torsarex.bdl.kubernetes.core.service.StorageClassService;

import io.kubernetes.client.ApiClient;
import io.kubernetes.client.apis.CoreV1Api;
import io.kubernetes.client.apis.StorageV1Api;
import io.kubernetes.client.models.V1ConfigMapBuilder;
import io.kubernetes.client.models.V1ConfigMapFluent;
import io.kubernetes.client.models.V1StorageClassBuilder;
import io.kubernetes.client.models.V1StorageClassFluent;

import java.util.HashMap;

/**
 * Uses the datalake, datalakeService, provisioner, options and followingStage members it inherits
 * from CommonCreateHandler. Stage methods that are called here but not declared here come from
 * that superclass too.
 */
public class EKSCreateHandler extends CommonCreateHandler {

    /**
     * Each stage constant below appears both as a followingStage key or value and as an
     * executeStage case label. A renamed constant therefore changes both places at once, but a
     * stage added to only one of them breaks the chain.
     */
    protected static final String CREATE_ROLE = "createRole";

    protected static final String ATTACH_POLICIES_TO_ROLE = "attachPoliciesToRole";

    protected static final String CREATE_VPC_STACK = "createVpcStack";

    protected static final String WAIT_FOR_VPC_STACK = "waitForVpcStack";

    protected static final String CREATE_CLUSTER = "createCluster";

    protected static final String WAIT_FOR_CLUSTER = "waitForCluster";

    protected static final String CREATE_WORKERS_STACK = "createWorkersStack";

    protected static final String WAIT_FOR_WORKERS_STACK = "waitForWorkersStack";

    protected static final String CREATE_CONFIG_MAP_FOR_WORKERS = "createConfigMapForWorkers";

    protected static final String CREATE_GP2_STORAGE_CLASS = "createGP2StorageClass";

    protected static final String CREATE_IO1_STORAGE_CLASS = "createIO1StorageClass";

    protected static final String CREATE_ST1_STORAGE_CLASS = "createST1StorageClass";

    protected static final String CREATE_SC1_STORAGE_CLASS = "createSC1StorageClass";

    protected static final String CREATE_USER_FOR_SHARED_BUCKET = "createUserForSharedBucket";

    protected static final String CREATE_USER_KEY_FOR_SHARED_BUCKET = "createUserKeyForSharedBucket";

    protected static final String CREATE_BUCKET_POLICY = "createBucketPolicy";

    protected static final String CREATE_FIREWALL_RULE = "createFirewallRule";

    protected static final String CREATE_CLIENT_FIREWALL_RULES = "createClientFirewallRules";
    
    public EKSCreateHandler(Datalake datalake,
                            DatalakeService datalakeService,
                            InfrastructureProviderDatalakeProvisioner provisioner,
                            InfrastructureProviderDatalakeProvisionerOptions options)
    {
        super(datalake, datalakeService, provisioner, options);
        // Replaces the inherited successor map with the full EKS order. The double-brace
        // initializer builds an anonymous HashMap subclass and fills it in its instance
        // initializer. Each key's value is the stage that runs after it, so the chain is a
        // straight line with no branches.
        followingStage = new HashMap<String, String>() {{
            // "setDatalakeOwner" is the only name that never appears as a value, so it is where
            // the chain starts.
            put("setDatalakeOwner", CREATE_ROLE);
            put(CREATE_ROLE, ATTACH_POLICIES_TO_ROLE);
            put(ATTACH_POLICIES_TO_ROLE, CREATE_VPC_STACK);
            put(CREATE_VPC_STACK, WAIT_FOR_VPC_STACK);
            // The cluster is created only after the VPC stack has finished, because createCluster
            // reads the VPC stack by its derived name.
            put(WAIT_FOR_VPC_STACK, CREATE_CLUSTER);
            put(CREATE_CLUSTER, WAIT_FOR_CLUSTER);
            put(WAIT_FOR_CLUSTER, CREATE_WORKERS_STACK);
            put(CREATE_WORKERS_STACK, WAIT_FOR_WORKERS_STACK);
            // The aws-auth map and the storage classes need a reachable cluster API, so they come
            // after the worker stack wait.
            put(WAIT_FOR_WORKERS_STACK, CREATE_CONFIG_MAP_FOR_WORKERS);
            put(CREATE_CONFIG_MAP_FOR_WORKERS, CREATE_GP2_STORAGE_CLASS);
            put(CREATE_GP2_STORAGE_CLASS, CREATE_IO1_STORAGE_CLASS);
            put(CREATE_IO1_STORAGE_CLASS, CREATE_ST1_STORAGE_CLASS);
            put(CREATE_ST1_STORAGE_CLASS, CREATE_SC1_STORAGE_CLASS);
            // "createSharedBucket" keeps the superclass stage name, but this class overrides the
            // method, so the EKS version runs.
            put(CREATE_SC1_STORAGE_CLASS, "createSharedBucket");
            put("createSharedBucket", CREATE_USER_FOR_SHARED_BUCKET);
            put(CREATE_USER_FOR_SHARED_BUCKET, CREATE_USER_KEY_FOR_SHARED_BUCKET);
            put(CREATE_USER_KEY_FOR_SHARED_BUCKET, CREATE_BUCKET_POLICY);
            // The bucket policy needs both the bucket and its user, so it follows both creation
            // stages.
            put(CREATE_BUCKET_POLICY, CREATE_FIREWALL_RULE);
            put(CREATE_FIREWALL_RULE, CREATE_CLIENT_FIREWALL_RULES);
            // The namespace and addon stages from here on use methods inherited from
            // CommonCreateHandler.
            put(CREATE_CLIENT_FIREWALL_RULES, "createSystemNamespace");
            put("createSystemNamespace", "installAddonsIntoSystemNamespace");
            put("installAddonsIntoSystemNamespace", "createServicesNamespace");
            put("createServicesNamespace", "grantAddonsAccessToServicesNamespace");
            // "setDatalakeAsRunning" is never a key, so the chain ends there.
            put("grantAddonsAccessToServicesNamespace", "setDatalakeAsRunning");
        }};
    }

    /**
     * Runs exactly one stage. Every case except the last passes the name returned by
     * getFollowingStageOf for its own key, so the successor comes from the map filled in the
     * constructor. A null stageName makes the String switch throw NullPointerException before any
     * case is tried.
     */
    @Override
    public void executeStage(String stageName) throws Exception {
        switch (stageName)
        {
            case "setDatalakeOwner":
                setDatalakeOwner(getFollowingStageOf("setDatalakeOwner"));
                break;
            case CREATE_ROLE:
                createRole(getFollowingStageOf(CREATE_ROLE));
                break;
            case ATTACH_POLICIES_TO_ROLE:
                attachPoliciesToRole(getFollowingStageOf(ATTACH_POLICIES_TO_ROLE));
                break;
            case CREATE_VPC_STACK:
                createVpcStack(getFollowingStageOf(CREATE_VPC_STACK));
                break;
            case WAIT_FOR_VPC_STACK:
                waitForVpcStack(getFollowingStageOf(WAIT_FOR_VPC_STACK));
                break;
            case CREATE_CLUSTER:
                createCluster(getFollowingStageOf(CREATE_CLUSTER));
                break;
            case WAIT_FOR_CLUSTER:
                waitForCluster(getFollowingStageOf(WAIT_FOR_CLUSTER));
                break;
            case CREATE_WORKERS_STACK:
                createWorkersStack(getFollowingStageOf(CREATE_WORKERS_STACK));
                break;
            case WAIT_FOR_WORKERS_STACK:
                waitForWorkersStack(getFollowingStageOf(WAIT_FOR_WORKERS_STACK));
                break;
            case CREATE_CONFIG_MAP_FOR_WORKERS:
                createConfigMapForWorkers(getFollowingStageOf(CREATE_CONFIG_MAP_FOR_WORKERS));
                break;
            case CREATE_GP2_STORAGE_CLASS:
                createGP2StorageClass(getFollowingStageOf(CREATE_GP2_STORAGE_CLASS));
                break;
            case CREATE_IO1_STORAGE_CLASS:
                createIO1StorageClass(getFollowingStageOf(CREATE_IO1_STORAGE_CLASS));
                break;
            case CREATE_ST1_STORAGE_CLASS:
                createST1StorageClass(getFollowingStageOf(CREATE_ST1_STORAGE_CLASS));
                break;
            case CREATE_SC1_STORAGE_CLASS:
                createSC1StorageClass(getFollowingStageOf(CREATE_SC1_STORAGE_CLASS));
                break;
            case "createSharedBucket":
                createSharedBucket(getFollowingStageOf("createSharedBucket"));
                break;
            case CREATE_USER_FOR_SHARED_BUCKET:
                createUserForSharedBucket(getFollowingStageOf(CREATE_USER_FOR_SHARED_BUCKET));
                break;
            case CREATE_USER_KEY_FOR_SHARED_BUCKET:
                createUserKeyForSharedBucket(getFollowingStageOf(CREATE_USER_KEY_FOR_SHARED_BUCKET));
                break;
            case CREATE_BUCKET_POLICY:
                createBucketPolicy(getFollowingStageOf(CREATE_BUCKET_POLICY));
                break;
            case CREATE_FIREWALL_RULE:
                createFirewallRule(getFollowingStageOf(CREATE_FIREWALL_RULE));
                break;
            case CREATE_CLIENT_FIREWALL_RULES:
                createClientFirewallRules(getFollowingStageOf(CREATE_CLIENT_FIREWALL_RULES));
                break;
            case "createSystemNamespace":
                createSystemNamespace(getFollowingStageOf("createSystemNamespace"));
                break;
            case "installAddonsIntoSystemNamespace":
                installAddonsIntoSystemNamespace(getFollowingStageOf("installAddonsIntoSystemNamespace"));
                break;
            case "createServicesNamespace":
                createServicesNamespace(getFollowingStageOf("createServicesNamespace"));
                break;
            case "grantAddonsAccessToServicesNamespace":
                grantAddonsAccessToServicesNamespace(getFollowingStageOf("grantAddonsAccessToServicesNamespace"));
                break;
            // The terminal stage gets no successor argument, matching its missing entry in
            // followingStage.
            case "setDatalakeAsRunning":
                setDatalakeAsRunning();
                break;
            // Any name without a case, including an entry misspelled in followingStage, fails here
            // with the class name and the stage name in the message.
            default:
                throw new IllegalArgumentException("Unknown stage name for " + this.getClass().getName() + ": " + stageName);
        }
    }

    /**
     * Creates the role that createCluster later uses, under the name EKSNameFactory derives from
     * this datalake.
     */
    protected void createRole(String nextStep) throws Exception {
        // Each stage looks the credential up again by owner id and credential name. It casts the
        // inner credentials to EKSCredentials, so a stored credential of another provider type
        // fails with ClassCastException.
        EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName()).getCredentials();
        // The cast assumes the datalake was configured for EKS. Any other configuration type
        // throws ClassCastException here.
        EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
        String roleName = EKSNameFactory.roleName(this.datalake);
        String roleDescription = "Role created for EKS for datalake " + datalake.getName();
        RoleOperations.createRole(credential, configuration, roleName, roleDescription);
        // The role is recorded only after createRole returns, so a failed creation leaves no entry
        // in the created-resource map.
        datalake.getCreatedResources().put(EKSResources.ROLE, roleName);
        // The datalake is saved before the next stage is queued, so the stored record already
        // lists the role if a later stage fails.
        datalakeService.getDatabaseService().update(datalake);
        this.addNextStage(nextStep);
    }

    /**
     * Recomputes the role name instead of reading the created-resource map, so
     * EKSNameFactory.roleName must return the same name it gave in createRole.
     */
    protected void attachPoliciesToRole(String nextStep) throws Exception {
        EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName()).getCredentials();
        EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
        String roleName = EKSNameFactory.roleName(datalake);
        RoleOperations.attachEKSPolicies(credential, configuration, roleName);
        this.addNextStage(nextStep);
    }

    /**
     * Starts the VPC stack but records nothing. The stack enters the created-resource map only in
     * waitForVpcStack.
     */
    protected void createVpcStack(String nextStep) throws Exception {
        EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName()).getCredentials();
        EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
        String vpcStackName = EKSNameFactory.vpcStackName(datalake);
        CloudFormationOperations.createVpcStack(credential, configuration, vpcStackName);
        this.addNextStage(nextStep);
    }

    /**
     * The wait is given 10 and 30000. The worker stack wait uses 10 and 60000 instead.
     */
    protected void waitForVpcStack(String nextStep) throws Exception {
        EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName()).getCredentials();
        EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
        String stackName = EKSNameFactory.vpcStackName(datalake);
        CloudFormationOperations.waitForCreateComplete(credential, configuration, stackName, 10, 30000);
        // The VPC stack is recorded only once the wait returns, so a stack that fails or times out
        // is never listed.
        datalake.getCreatedResources().put(EKSResources.VPC_STACK, stackName);
        datalakeService.getDatabaseService().update(datalake);
        this.addNextStage(nextStep);
    }

    /**
     * Depends on two earlier stages: it reads the VPC stack and the role by their derived names.
     */
    protected void createCluster(String nextStep) throws Exception {
        EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName()).getCredentials();
        EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
        String vpcStackName = EKSNameFactory.vpcStackName(datalake);
        String eksRoleName = EKSNameFactory.roleName(datalake);
        String clusterName = EKSNameFactory.clusterName(datalake);
        ClusterOperations.createCluster(credential, configuration, vpcStackName, eksRoleName, clusterName);
        this.addNextStage(nextStep);
    }

    /**
     * Cluster readiness is polled with 10 and 60000, and the cluster is recorded and saved only
     * after waitForActive returns.
     */
    protected void waitForCluster(String nextStep) throws Exception {
        EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName()).getCredentials();
        EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
        String clusterName = EKSNameFactory.clusterName(datalake);
        ClusterOperations.waitForActive(credential, configuration, clusterName, 10, 60000);
        datalake.getCreatedResources().put(EKSResources.CLUSTER, clusterName);
        datalakeService.getDatabaseService().update(datalake);
        this.addNextStage(nextStep);
    }

    /**
     * The worker stack is tied to both the cluster and the VPC stack through their derived names,
     * so both must already exist.
     */
    protected void createWorkersStack(String nextStep) throws Exception {
        EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName()).getCredentials();
        EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
        String workersStackName = EKSNameFactory.workersStackName(datalake);
        String clusterName = EKSNameFactory.clusterName(datalake);
        String vpcStackName = EKSNameFactory.vpcStackName(datalake);
        CloudFormationOperations.createWorkersStack(credential, configuration, workersStackName, clusterName, vpcStackName);
        this.addNextStage(nextStep);
    }

    /**
     * Besides recording the worker stack, this stage sets the datalake's capacity totals from the
     * node type.
     */
    protected void waitForWorkersStack(String nextStep) throws Exception {
        EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName()).getCredentials();
        EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
        String stackName = EKSNameFactory.workersStackName(datalake);
        CloudFormationOperations.waitForCreateComplete(credential, configuration, stackName, 10, 60000);
        NodeInstanceTypeConfiguration nodeConfiguration
                = NodeInstanceTypeConfigurationFactory.getConfigurationForInstanceNodeType(configuration.getNodeInstanceType());
        datalake.getCreatedResources().put(EKSResources.WORKERS_STACK, stackName);
        // Totals are per-node values times node count. For example, a type with 16 GB and 4 cores
        // at a node count of 3 gives 48 GB and 12 cores.
        datalake.setTotalGbOfRam(nodeConfiguration.getGbOfRam() * configuration.getNodeCount());
        datalake.setTotalNumberOfCores(nodeConfiguration.getNumberOfCores() * configuration.getNodeCount());
        // One save persists the worker stack entry together with both totals.
        datalakeService.getDatabaseService().update(datalake);
        this.addNextStage(nextStep);
    }

    /**
     * Keeps the whole Credential because getKubeConfig takes the wrapper, while the map data is
     * built from the inner EKSCredentials.
     */
    protected void createConfigMapForWorkers(String nextStep) throws Exception {
        Credential originalCredential = datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName());
        EKSCredentials credential = (EKSCredentials) originalCredential.getCredentials();
        EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
        String workersStackName = EKSNameFactory.workersStackName(this.datalake);
        // Builds the mapRoles text for the nodes of the worker stack, so this stage must run after
        // that stack exists.
        String data = ConfigMap.generateDataForWorkers(credential, configuration, workersStackName);

        KubeConfig kubeConfig = provisioner.getKubeConfig(originalCredential);
        // Each Kubernetes stage builds its own ApiClient from a fresh kubeconfig, and no client is
        // kept between stages.
        ApiClient apiClient = new ApiClientBuilder(kubeConfig).build();

        CoreV1Api coreV1Api = new CoreV1Api(apiClient);
        ConfigMapService configMapService = new ConfigMapService(coreV1Api);
        // In EKS, the aws-auth ConfigMap in kube-system maps IAM roles to cluster identities
        // through its mapRoles key. This entry is what lets the worker nodes join the cluster.
        configMapService.createIfNotExists("kube-system", new V1ConfigMapBuilder()
                .withNewMetadata().withName("aws-auth").endMetadata()
                .addToData("mapRoles", data)
                .build()
        );

        this.addNextStage(nextStep);
    }

    /**
     * Creates four EBS-backed StorageClasses, one per stage. Each class is named after its EBS
     * volume type: gp2, io1, st1 or sc1.
     */
    protected void createGP2StorageClass(String nextStep) throws Exception {
        Credential originalCredential = datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName());

        KubeConfig kubeConfig = provisioner.getKubeConfig(originalCredential);
        ApiClient apiClient = new ApiClientBuilder(kubeConfig).build();

        StorageV1Api storageV1Api = new StorageV1Api(apiClient);
        StorageClassService storageClassService = new StorageClassService(storageV1Api);

        HashMap<String, String> annotations = new HashMap<>();
        // Only gp2 carries the default-class annotation. Claims that name no storage class are
        // therefore provisioned as gp2.
        annotations.put("storageclass.beta.kubernetes.io/is-default-class", "true");

        HashMap<String, String> parameters = new HashMap<>();
        // The "type" parameter selects the EBS volume type that kubernetes.io/aws-ebs provisions.
        parameters.put("type", "gp2");

        storageClassService.createIfNotExists(new V1StorageClassBuilder()
                .withNewMetadata().withAnnotations(annotations).withName("gp2").endMetadata()
                .withProvisioner("kubernetes.io/aws-ebs")
                .withParameters(parameters)
                .withReclaimPolicy("Delete")
                .build()
        );

        this.addNextStage(nextStep);
    }

    /**
     * Same pattern as gp2, but without the default-class annotation, so io1 is used only when a
     * claim asks for it by name.
     */
    protected void createIO1StorageClass(String nextStep) throws Exception {
        Credential originalCredential = datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName());

        KubeConfig kubeConfig = provisioner.getKubeConfig(originalCredential);
        ApiClient apiClient = new ApiClientBuilder(kubeConfig).build();

        StorageV1Api storageV1Api = new StorageV1Api(apiClient);
        StorageClassService storageClassService = new StorageClassService(storageV1Api);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("type", "io1");

        storageClassService.createIfNotExists(new V1StorageClassBuilder()
                .withNewMetadata().withName("io1").endMetadata()
                .withProvisioner("kubernetes.io/aws-ebs")
                .withParameters(parameters)
                .withReclaimPolicy("Delete")
                .build()
        );

        this.addNextStage(nextStep);
    }

    /**
     * Same as io1, with type and name set to st1.
     */
    protected void createST1StorageClass(String nextStep) throws Exception {
        Credential originalCredential = datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName());

        KubeConfig kubeConfig = provisioner.getKubeConfig(originalCredential);
        ApiClient apiClient = new ApiClientBuilder(kubeConfig).build();

        StorageV1Api storageV1Api = new StorageV1Api(apiClient);
        StorageClassService storageClassService = new StorageClassService(storageV1Api);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("type", "st1");

        storageClassService.createIfNotExists(new V1StorageClassBuilder()
                .withNewMetadata().withName("st1").endMetadata()
                .withProvisioner("kubernetes.io/aws-ebs")
                .withParameters(parameters)
                .withReclaimPolicy("Delete")
                .build()
        );

        this.addNextStage(nextStep);
    }

    /**
     * Same as io1, with type and name set to sc1. It is the last storage stage before the shared
     * bucket.
     */
    protected void createSC1StorageClass(String nextStep) throws Exception {
        Credential originalCredential = datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName());

        KubeConfig kubeConfig = provisioner.getKubeConfig(originalCredential);
        ApiClient apiClient = new ApiClientBuilder(kubeConfig).build();

        StorageV1Api storageV1Api = new StorageV1Api(apiClient);
        StorageClassService storageClassService = new StorageClassService(storageV1Api);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("type", "sc1");

        storageClassService.createIfNotExists(new V1StorageClassBuilder()
                .withNewMetadata().withName("sc1").endMetadata()
                .withProvisioner("kubernetes.io/aws-ebs")
                .withParameters(parameters)
                .withReclaimPolicy("Delete")
                .build()
        );

        this.addNextStage(nextStep);
    }

    /**
     * Creates the bucket, records it and stores its URI on the datalake in a single save.
     */
    @Override
    protected void createSharedBucket(String nextStep) throws Exception {
        EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName()).getCredentials();
        EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
        String bucketName = EKSNameFactory.sharedBucketName(datalake);
        String url = StorageOperations.createBucket(credential, configuration, bucketName);
        DatalakeSharedBucketInformation datalakeSharedBucketInformation = new DatalakeSharedBucketInformation();
        // The URI is the returned url and the bucket name joined with no separator added. For
        // example, url "base/" and bucket "b1" give "base/b1".
        datalakeSharedBucketInformation.setBucketUri(url + bucketName);
        datalake.getCreatedResources().put(EKSResources.SHARED_BUCKET, bucketName);
        // A new DatalakeSharedBucketInformation is set, replacing any earlier one on this
        // datalake.
        datalake.setDatalakeSharedBucketInformation(datalakeSharedBucketInformation);
        datalakeService.getDatabaseService().update(datalake);
        this.addNextStage(nextStep);
    }

    /**
     * Creates the account user that will own access to the shared bucket, and records it once
     * creation returns.
     */
    protected void createUserForSharedBucket(String nextStep) throws Exception {
        EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName()).getCredentials();
        EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
        String userName = EKSNameFactory.sharedBucketUser(datalake);
        AccountOperations.createUser(credential, configuration, userName);
        datalake.getCreatedResources().put(EKSResources.SHARED_USER, userName);
        datalakeService.getDatabaseService().update(datalake);
        this.addNextStage(nextStep);
    }

    /**
     * The new key is not put in the created-resource map or the database. It is written only
     * through the vault service, keyed by the datalake name.
     */
    protected void createUserKeyForSharedBucket(String nextStep) throws Exception {
        EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName()).getCredentials();
        EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
        String userName = EKSNameFactory.sharedBucketUser(datalake);
        // The returned key comes back typed as EKSCredentials, the same type as the owner
        // credential.
        EKSCredentials accountCredential = AccountOperations.createUserKey(credential, configuration, userName);
        datalakeService.getVaultService().writeDatalakeSharedBucketCredential(datalake.getName(), accountCredential);
        this.addNextStage(nextStep);
    }

    /**
     * Grants the shared-bucket user access to the bucket. Both names are rederived, so the bucket
     * and user stages must have run first.
     */
    protected void createBucketPolicy(String nextStep) throws Exception {
        EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName()).getCredentials();
        EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
        String bucketName = EKSNameFactory.sharedBucketName(datalake);
        String userName = EKSNameFactory.sharedBucketUser(datalake);
        StorageOperations.createBucketPolicy(credential, configuration, bucketName, userName);
        this.addNextStage(nextStep);
    }

    /**
     * Opens all protocols from the configured IP list on the worker stack's network.
     */
    protected void createFirewallRule(String nextStep) throws Exception {
        EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName()).getCredentials();
        EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
        String workersStackName = EKSNameFactory.workersStackName(datalake);
        FirewallRule firewallRule = new FirewallRule();
        firewallRule.setDescription("Acme access for datalake " + datalake.getName());
        firewallRule.setProtocol("all");
        // The configured IPs are joined into one comma-separated string. For example, ["a", "b"]
        // becomes "a,b".
        firewallRule.setIps(String.join(",", options.getIpsForFirewall()));
        FirewallOperations.createFirewallRule(credential, configuration, firewallRule, workersStackName);
        this.addNextStage(nextStep);
    }

    /**
     * Applies the user-supplied firewall rules unchanged, one call each, against the worker stack.
     */
    protected void createClientFirewallRules(String nextStep) throws Exception {
        EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(
                datalake.getUserOwnerId(),
                datalake.getCredentialsName()).getCredentials();
        EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
        String workersStackName = EKSNameFactory.workersStackName(datalake);
        // Null rules skip the loop and an empty array runs it zero times. Either way the next
        // stage is still queued.
        if (this.datalake.getFirewallRules() != null) {
            FirewallRule[] firewallRules = datalake.getFirewallRules();
            for (int i = 0; i < firewallRules.length; i++) {
                FirewallRule firewallRule = firewallRules[i];
                // If one rule fails, the rules before it stay created and the exception ends the
                // stage before addNextStage.
                FirewallOperations.createFirewallRule(credential, configuration, firewallRule, workersStackName);
            }
        }
        this.addNextStage(nextStep);
    }

}
