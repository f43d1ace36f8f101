package com.torsarex.bdl.stubs;

import com.couchbase.mock.BucketConfiguration;
import com.couchbase.mock.CouchbaseMock;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Starts the stand-ins for the hosts that are programs of their own: Couchbase (CouchbaseMock with
 * one bucket, on fixed HTTP and key-value ports), Kafka (a real embedded broker on a fixed port,
 * with the operation topics), the Kubernetes API server (KubernetesApiStub), AWS (AwsStub) and
 * Google Cloud (GoogleCloudStub and the gRPC ClusterManagerStub).
 */
@Configuration
public class HostsStubs {

  @Bean(destroyMethod = "stop")
  public CouchbaseMock couchbaseMock(@Value("${stubs.couchbase.httpPort}") int httpPort,
                                     @Value("${stubs.couchbase.kvPort}") int kvPort,
                                     @Value("${stubs.couchbase.bucket}") String bucket,
                                     @Value("${stubs.couchbase.password}") String password) throws Exception {
    BucketConfiguration bucketConfiguration = new BucketConfiguration();
    bucketConfiguration.name = bucket;
    bucketConfiguration.password = password;
    bucketConfiguration.numNodes = 1;
    bucketConfiguration.numReplicas = 0;
    bucketConfiguration.bucketStartPort = kvPort;
    bucketConfiguration.hostname = "127.0.0.1";
    CouchbaseMock couchbaseMock = new CouchbaseMock(httpPort, Collections.singletonList(bucketConfiguration));
    couchbaseMock.start();
    couchbaseMock.waitForStartup();
    return couchbaseMock;
  }

  @Bean
  public EmbeddedKafkaBroker embeddedKafkaBroker(@Value("${stubs.kafka.port}") int port,
                                                 @Value("${stubs.kafka.topics}") List<String> topics) {
    // Spring starts the broker through its afterPropertiesSet().
    return new EmbeddedKafkaBroker(1, false, 1, topics.toArray(new String[0])).kafkaPorts(port);
  }

  @Bean(initMethod = "start", destroyMethod = "stop")
  public KubernetesApiStub kubernetesApiStub(@Value("${stubs.kubernetes.port}") int port,
                                             @Value("${stubs.kubernetes.httpsPort}") int httpsPort) throws Exception {
    return new KubernetesApiStub(port, httpsPort);
  }

  @Bean(initMethod = "start", destroyMethod = "stop")
  public AwsStub awsStub(@Value("${stubs.aws.port}") int port, @Value("${stubs.aws.account}") String account,
                         @Value("${stubs.aws.clusterEndpoint}") String clusterEndpoint) throws Exception {
    return new AwsStub(port, account, clusterEndpoint);
  }

  @Bean(initMethod = "start", destroyMethod = "stop")
  public GoogleCloudStub googleCloudStub(@Value("${stubs.google.host}") String host, @Value("${stubs.google.port}") int port) throws Exception {
    return new GoogleCloudStub(host, port);
  }

  @Bean(initMethod = "start", destroyMethod = "stop")
  public ClusterManagerStub clusterManagerStub(@Value("${stubs.google.clusterManagerHost}") String host,
                                               @Value("${stubs.google.clusterManagerPort}") int port,
                                               @Value("${stubs.google.clusterEndpoint}") String clusterEndpoint) throws Exception {
    return new ClusterManagerStub(host, port, clusterEndpoint);
  }
}
