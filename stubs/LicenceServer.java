// Stand-in for the licence server, which can't be had here. It serves HTTPS on localhost with the
// self-signed certificate beside it (stubs/localhost.p12) and always refuses: every request gets 403
// with a small JSON error. Run it by itself from the project's root: java stubs/LicenceServer.java
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenceServer {
  public static void main(String[] args) throws Exception {
    start(8443);
    System.out.println("Licence server stand-in on https://localhost:8443, refusing every request");
  }

  public static HttpsServer start(int port) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/localhost.p12")) { keys.load(in, password); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
      byte[] answer = "{\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(403, answer.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
    });
    server.start();
    return server;
  }
}
