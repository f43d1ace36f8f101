package com.torsarex.bdl.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The one self-signed certificate of the stand-ins (SAN localhost, 127.0.0.1, 127.0.0.2 and the
 * googleapis names): its key store tls/keystore.p12 serves HTTPS, its PEM tls/stubs.pem is what
 * clients are told to trust, and stubs/tls/truststore.p12 holds it for the service's JVM.
 */
public class StubsTls {

  private static final char[] password = "changeit".toCharArray();

  public static KeyManagerFactory keyManagerFactory() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream inputStream = StubsTls.class.getResourceAsStream("/tls/keystore.p12")) {
      keyStore.load(inputStream, password);
    }
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(keyStore, password);
    return keyManagerFactory;
  }

  public static SSLContext sslContext() throws Exception {
    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(keyManagerFactory().getKeyManagers(), null, null);
    return sslContext;
  }

  public static String certificatePem() throws IOException {
    try (InputStream inputStream = StubsTls.class.getResourceAsStream("/tls/stubs.pem")) {
      return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public static HttpsServer httpsServer(String host, int port, HttpHandler handler) throws Exception {
    HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    server.createContext("/", handler);
    return server;
  }
}
