package com.torsarex.bdl.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for a Kubernetes API server: a generic in-memory object store for whatever kinds are
 * sent to it, core (/api/v1/...) and grouped (/apis/GROUP/VERSION/...), cluster-scoped or
 * namespaced. It creates (POST), reads, lists (with a metadata.namespace field selector), replaces
 * (PUT) and deletes (DELETE) objects, and answers 409 "Conflict" and 404 "Not Found" with those
 * reason phrases, which the clients match on. /apis/GROUP describes an API group. It answers over
 * HTTP and, with the stand-ins' certificate, over HTTPS.
 */
public class KubernetesApiStub {

  private final ObjectMapper objectMapper = new ObjectMapper();
  private final Map<String, Map<String, Object>> objects = new ConcurrentHashMap<>();
  private final HttpServer server;
  private final HttpServer httpsServer;

  public KubernetesApiStub(int port, int httpsPort) throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    httpsServer = StubsTls.httpsServer("127.0.0.1", httpsPort, this::handle);
  }

  public void start() {
    server.start();
    httpsServer.start();
  }

  public void stop() {
    server.stop(0);
    httpsServer.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      List<String> segments = new ArrayList<>(Arrays.asList(exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/")));
      String group;
      if (segments.get(0).equals("api") && segments.size() > 2) {
        group = "";
        segments = segments.subList(2, segments.size());
      } else if (segments.get(0).equals("apis") && segments.size() == 2) {
        respond(exchange, 200, apiGroup(segments.get(1)));
        return;
      } else if (segments.get(0).equals("apis") && segments.size() > 3) {
        group = segments.get(1);
        segments = segments.subList(3, segments.size());
      } else {
        respond(exchange, 404, status(404, "NotFound", "the server could not find the requested resource"));
        return;
      }
      // namespaces/NS/PLURAL[/NAME] is namespaced; PLURAL[/NAME] is cluster-scoped, or all
      // namespaces when listing a namespaced kind.
      String namespace = "";
      if (segments.size() > 2 && segments.get(0).equals("namespaces")) {
        namespace = segments.get(1);
        segments = segments.subList(2, segments.size());
      }
      String plural = segments.get(0);
      String name = segments.size() > 1 ? segments.get(1) : null;
      String method = exchange.getRequestMethod();
      if (name == null && method.equals("GET")) {
        respond(exchange, 200, list(group, plural, namespace, fieldSelectorNamespace(exchange)));
      } else if (name == null && method.equals("POST")) {
        create(exchange, group, plural, namespace);
      } else {
        String key = group + "/" + plural + "/" + namespace + "/" + name;
        if (!objects.containsKey(key)) {
          respond(exchange, 404, status(404, "NotFound", plural + " \"" + name + "\" not found"));
        } else if (method.equals("GET")) {
          respond(exchange, 200, objects.get(key));
        } else if (method.equals("PUT")) {
          Map<String, Object> object = readObject(exchange);
          metadata(object).put("namespace", namespace.isEmpty() ? null : namespace);
          objects.put(key, object);
          respond(exchange, 200, object);
        } else if (method.equals("DELETE")) {
          objects.remove(key);
          respond(exchange, 200, status(200, null, null));
        } else {
          respond(exchange, 405, status(405, "MethodNotAllowed", method + " is not supported"));
        }
      }
    } catch (Exception ex) {
      respond(exchange, 500, status(500, "InternalError", ex.getMessage()));
    }
  }

  private void create(HttpExchange exchange, String group, String plural, String namespace) throws IOException {
    Map<String, Object> object = readObject(exchange);
    Map<String, Object> metadata = metadata(object);
    String name = (String) metadata.get("name");
    String key = group + "/" + plural + "/" + namespace + "/" + name;
    if (objects.containsKey(key)) {
      respond(exchange, 409, status(409, "AlreadyExists", plural + " \"" + name + "\" already exists"));
      return;
    }
    if (!namespace.isEmpty()) {
      metadata.put("namespace", namespace);
    }
    metadata.put("uid", UUID.randomUUID().toString());
    metadata.put("resourceVersion", "1");
    objects.put(key, object);
    respond(exchange, 201, object);
  }

  private Map<String, Object> list(String group, String plural, String namespace, String selectedNamespace) {
    String prefix = group + "/" + plural + "/";
    List<Map<String, Object>> items = objects.entrySet().stream()
        .filter(entry -> entry.getKey().startsWith(namespace.isEmpty() ? prefix : prefix + namespace + "/"))
        .map(Map.Entry::getValue)
        .filter(object -> selectedNamespace == null || selectedNamespace.equals(metadata(object).get("namespace")))
        .collect(Collectors.toList());
    Map<String, Object> list = new HashMap<>();
    list.put("kind", "List");
    list.put("metadata", new HashMap<>());
    list.put("items", items);
    return list;
  }

  private String fieldSelectorNamespace(HttpExchange exchange) {
    String query = exchange.getRequestURI().getRawQuery();
    if (query == null) {
      return null;
    }
    for (String parameter : query.split("&")) {
      String value = URLDecoder.decode(parameter, StandardCharsets.UTF_8);
      if (value.startsWith("fieldSelector=metadata.namespace=")) {
        return value.substring("fieldSelector=metadata.namespace=".length());
      }
    }
    return null;
  }

  private Map<String, Object> apiGroup(String group) {
    Map<String, Object> version = new HashMap<>();
    version.put("groupVersion", group + "/v1alpha1");
    version.put("version", "v1alpha1");
    Map<String, Object> apiGroup = new HashMap<>();
    apiGroup.put("kind", "APIGroup");
    apiGroup.put("apiVersion", "v1");
    apiGroup.put("name", group);
    apiGroup.put("versions", List.of(version));
    apiGroup.put("preferredVersion", version);
    return apiGroup;
  }

  private Map<String, Object> status(int code, String reason, String message) {
    Map<String, Object> status = new HashMap<>();
    status.put("kind", "Status");
    status.put("apiVersion", "v1");
    status.put("status", code < 400 ? "Success" : "Failure");
    status.put("code", code);
    status.put("reason", reason);
    status.put("message", message);
    return status;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> metadata(Map<String, Object> object) {
    return (Map<String, Object>) object.computeIfAbsent("metadata", key -> new HashMap<String, Object>());
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> readObject(HttpExchange exchange) throws IOException {
    return objectMapper.readValue(exchange.getRequestBody(), Map.class);
  }

  private void respond(HttpExchange exchange, int code, Object body) throws IOException {
    byte[] bytes = objectMapper.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream outputStream = exchange.getResponseBody()) {
      outputStream.write(bytes);
    }
  }
}
