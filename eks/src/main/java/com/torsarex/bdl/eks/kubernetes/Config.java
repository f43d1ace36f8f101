/*
 * Builds a kubeconfig that lets a client reach one EKS cluster. makeKubeConfig calls
 * describeCluster to get the API endpoint and certificate authority data, then gets a bearer token
 * from generateAuthenticationToken. That method runs an external authenticator binary and polls
 * until it exits. The result holds one cluster, one user named "admin" and one context joining
 * them, and that context is set as the current one.
 */
package com.torsarex.bdl.eks.kubernetes;

import com.amazonaws.services.eks.AmazonEKS;
import com.amazonaws.services.eks.model.Cluster;
import com.amazonaws.services.eks.model.DescribeClusterRequest;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration.EKSConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.credentials.EKSCredentials;
import com.torsarex.bdl.eks.client.EKSClientFactory;
import com.torsarex.bdl.kubernetes.common.client.config.ClusterBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.ClusterInfo;
import com.torsarex.bdl.kubernetes.common.client.config.ClusterInfoBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.Context;
import com.torsarex.bdl.kubernetes.common.client.config.ContextBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.ContextInfo;
import com.torsarex.bdl.kubernetes.common.client.config.ContextInfoBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfig;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfigBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.User;
import com.torsarex.bdl.kubernetes.common.client.config.UserBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.UserInfo;
import com.torsarex.bdl.kubernetes.common.client.config.UserInfoBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class Config {

    public static KubeConfig makeKubeConfig(EKSCredentials credential, EKSConfiguration configuration,
                                            String clusterName,String authenticatorPath ) throws Exception {
        AmazonEKS eksClient = EKSClientFactory.getEksClient(credential, configuration.getRegion());

        Cluster cluster = eksClient.describeCluster(
                new DescribeClusterRequest()
                        .withName(clusterName)
        ).getCluster();

        // With 10 retries and 100 ms between them, the token command gets about one second: each
        // unfinished wait takes one retry, and the tenth unfinished wait ends the attempt with an
        // exception.
        String token=generateAuthenticationToken(credential,clusterName,authenticatorPath,10,100);
        ClusterInfo clusterInfo= new ClusterInfoBuilder().
                withCertificateAuthorityData(cluster.getCertificateAuthority().getData()).
                withServer(cluster.getEndpoint()).
                build();
        UserInfo userInfo= new UserInfoBuilder().withToken(token).build();
        com.torsarex.bdl.kubernetes.common.client.config.Cluster kubeCluster=new ClusterBuilder().
                withClusterInfo(clusterInfo).withName(clusterName).
                build();
        User kubeUser=new UserBuilder().withName("admin").withUserInfo(userInfo).
                build();
        // The cluster "dev" gives the context name "dev admin". The context refers to the cluster
        // and the user only by name, so these names must match the entries built above.
        String contextName=kubeCluster.getName()+" "+kubeUser.getName();
        ContextInfo contextInfo= new ContextInfoBuilder().withCluster(kubeCluster.getName()).
                withUser(kubeUser.getName())
                .build();
        Context context=new ContextBuilder().withContextInfo(contextInfo).withName(contextName).
                build();
        return new KubeConfigBuilder().withApiVersion("v1").withClusters(Collections.singletonList(kubeCluster)).
                withContexts(Collections.singletonList(context)).withCurrentContext(contextName).withKind("Config")
                .withUsers(Collections.singletonList(kubeUser)).build();

    }

    private static String generateAuthenticationToken(EKSCredentials credential,String clusterName,String authenticatorPath,
                                                     Integer retries, Integer timeoutBetweenRetries) throws Exception {
        // The command's standard output is taken as the token itself, so anything else printed
        // there would become part of the token.
        String[] command={authenticatorPath,"token","-i",clusterName,"--token-only"};
        // When an environment array is given, Runtime.exec uses it in place of the inherited
        // environment. The child process therefore sees only these two variables and no PATH or
        // other settings.
        String[] environment={"AWS_ACCESS_KEY_ID="+credential.getAccessKeyId(),"AWS_SECRET_ACCESS_KEY="+credential.getSecretAccessKey()};
        Boolean finished=false;
        Process p=Runtime.getRuntime().exec(command,environment);
        // waitFor with a timeout returns true as soon as the process has exited, so a fast command
        // leaves the loop after the first wait.
        while(!finished){
            finished=p.waitFor(timeoutBetweenRetries,TimeUnit.MILLISECONDS);
            if(!finished){
                retries--;
                // A process killed at this point has its streams read to their end so that
                // whatever it printed can go into the message.
                if(retries==0){
                    // stop the process so reading its streams reaches the end
                    p.destroyForcibly();
                    String output=new BufferedReader(new InputStreamReader(p.getInputStream())).lines()
                            .collect(Collectors.joining("\n"));
                    String error=new BufferedReader(new InputStreamReader(p.getErrorStream())).lines()
                            .collect(Collectors.joining("\n"));
                    throw new Exception("Obtaining the token took longer than expected."+
                            "Output: "+output+" and error: "+error);
                }
            }
        }
        // The output is read only after the process has exited. BufferedReader.lines drops line
        // terminators, so a token printed with a trailing newline comes back without it.
        String output=new BufferedReader(new InputStreamReader(p.getInputStream())).lines()
                .collect(Collectors.joining("\n"));
        String error=new BufferedReader(new InputStreamReader(p.getErrorStream())).lines()
                .collect(Collectors.joining("\n"));

        // A nonzero exit code is treated as failure even if something was printed, and both
        // streams are included in the message.
        if(p.exitValue()!=0){
           throw new Exception("Obtaining the token via exec failed with exit code "+
                    p.exitValue()+" and the following written to output: "+
                   output+" and to error: "+error);
        }
        return output;
    }

}
