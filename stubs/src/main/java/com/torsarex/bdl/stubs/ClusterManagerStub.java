/*
 * Serves four GKE ClusterManager calls over gRPC from an in-memory map keyed "project/zone/name".
 * Unlike GKE, each call finishes before it returns: every Operation comes back DONE, and a new
 * cluster is RUNNING at once instead of provisioning.
 */
package com.torsarex.bdl.stubs;

import com.google.container.v1.Cluster;
import com.google.container.v1.CreateClusterRequest;
import com.google.container.v1.DeleteClusterRequest;
import com.google.container.v1.GetClusterRequest;
import com.google.container.v1.MasterAuth;
import com.google.container.v1.NodePool;
import com.google.container.v1.Operation;
import com.google.container.v1.SetNodePoolSizeRequest;

import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the GKE ClusterManager gRPC service (container.googleapis.com), over TLS: clusters
 * are created, read, resized and deleted in memory and run at once. Every cluster is the
 * Kubernetes stand-in: its endpoint, reached with basic credentials and the stand-ins' certificate.
 * The service google.container.v1.ClusterManager is defined here from its messages, since no
 * served package holds its server side.
 */
public class ClusterManagerStub {

  private final Map<String, Cluster> clusters = new ConcurrentHashMap<>();
  private final Server server;
  private final String clusterEndpoint;

  public ClusterManagerStub(String host, int port, String clusterEndpoint) throws Exception {
    this.clusterEndpoint = clusterEndpoint;
    server = NettyServerBuilder.forAddress(new InetSocketAddress(host, port))
        .sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(StubsTls.keyManagerFactory())).build())
        .addService(ServerServiceDefinition.builder("google.container.v1.ClusterManager")
            .addMethod(method("CreateCluster", CreateClusterRequest.getDefaultInstance()), ServerCalls.asyncUnaryCall(this::createCluster))
            .addMethod(method("GetCluster", GetClusterRequest.getDefaultInstance(), Cluster.getDefaultInstance()), ServerCalls.asyncUnaryCall(this::getCluster))
            .addMethod(method("SetNodePoolSize", SetNodePoolSizeRequest.getDefaultInstance()), ServerCalls.asyncUnaryCall(this::setNodePoolSize))
            .addMethod(method("DeleteCluster", DeleteClusterRequest.getDefaultInstance()), ServerCalls.asyncUnaryCall(this::deleteCluster))
            .build())
        .build();
  }

  private static <Q extends com.google.protobuf.Message> MethodDescriptor<Q, Operation> method(String name, Q request) {
    return method(name, request, Operation.getDefaultInstance());
  }

  private static <Q extends com.google.protobuf.Message, R extends com.google.protobuf.Message> MethodDescriptor<Q, R> method(String name, Q request, R response) {
    return MethodDescriptor.<Q, R>newBuilder().setType(MethodDescriptor.MethodType.UNARY)
        .setFullMethodName("google.container.v1.ClusterManager/" + name)
        .setRequestMarshaller(ProtoUtils.marshaller(request))
        .setResponseMarshaller(ProtoUtils.marshaller(response))
        .build();
  }

  public void start() throws Exception {
    server.start();
  }

  public void stop() {
    server.shutdownNow();
  }

  /**
   * The clusters the stand-in holds, as "PROJECT/ZONE/NAME".
   */
  public Set<String> clusters() {
    return clusters.keySet();
  }

  public void createCluster(CreateClusterRequest request, StreamObserver<Operation> responseObserver) {
    String key = request.getProjectId() + "/" + request.getZone() + "/" + request.getCluster().getName();
    Cluster cluster;
    try {
      // Every cluster gets the same endpoint, the user "admin" with a random password, and an
      // added default-pool built from the request's initial node count and node config.
      cluster = request.getCluster().toBuilder()
          .setStatus(Cluster.Status.RUNNING)
          .setEndpoint(clusterEndpoint)
          .setCurrentNodeCount(request.getCluster().getInitialNodeCount())
          .addNodePools(NodePool.newBuilder().setName("default-pool").setInitialNodeCount(request.getCluster().getInitialNodeCount())
              .setConfig(request.getCluster().getNodeConfig()))
          .setMasterAuth(MasterAuth.newBuilder().setUsername("admin").setPassword(UUID.randomUUID().toString())
              .setClusterCaCertificate(Base64.getEncoder().encodeToString(StubsTls.certificatePem().getBytes(StandardCharsets.UTF_8))))
          .build();
    } catch (Exception ex) {
      responseObserver.onError(Status.INTERNAL.withDescription(ex.getMessage()).asRuntimeException());
      return;
    }
    if (clusters.putIfAbsent(key, cluster) != null) {
      responseObserver.onError(Status.ALREADY_EXISTS.withDescription("Already exists: " + key).asRuntimeException());
      return;
    }
    done(responseObserver, Operation.Type.CREATE_CLUSTER);
  }

  public void getCluster(GetClusterRequest request, StreamObserver<Cluster> responseObserver) {
    Cluster cluster = clusters.get(request.getProjectId() + "/" + request.getZone() + "/" + request.getClusterId());
    if (cluster == null) {
      responseObserver.onError(Status.NOT_FOUND.withDescription("Not found: " + request.getClusterId()).asRuntimeException());
      return;
    }
    responseObserver.onNext(cluster);
    responseObserver.onCompleted();
  }

  public void setNodePoolSize(SetNodePoolSizeRequest request, StreamObserver<Operation> responseObserver) {
    // Unlike GKE, this ignores the node pool named in the request. It only sets the cluster's
    // currentNodeCount, so an unknown pool does not give NOT_FOUND.
    Cluster cluster = clusters.computeIfPresent(request.getProjectId() + "/" + request.getZone() + "/" + request.getClusterId(),
        (key, found) -> found.toBuilder().setCurrentNodeCount(request.getNodeCount()).build());
    if (cluster == null) {
      responseObserver.onError(Status.NOT_FOUND.withDescription("Not found: " + request.getClusterId()).asRuntimeException());
      return;
    }
    done(responseObserver, Operation.Type.SET_NODE_POOL_SIZE);
  }

  public void deleteCluster(DeleteClusterRequest request, StreamObserver<Operation> responseObserver) {
    if (clusters.remove(request.getProjectId() + "/" + request.getZone() + "/" + request.getClusterId()) == null) {
      responseObserver.onError(Status.NOT_FOUND.withDescription("Not found: " + request.getClusterId()).asRuntimeException());
      return;
    }
    done(responseObserver, Operation.Type.DELETE_CLUSTER);
  }

  private void done(StreamObserver<Operation> responseObserver, Operation.Type type) {
    responseObserver.onNext(Operation.newBuilder().setName("operation-" + UUID.randomUUID()).setOperationType(type)
        .setStatus(Operation.Status.DONE).build());
    responseObserver.onCompleted();
  }
}
