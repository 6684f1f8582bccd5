package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.security.auth.x500.X500Principal;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NetworkTest.ShadowHttp.class, NetworkTest.ShadowWebSocket.class})
public class NetworkTest {
  @Implements(HTTPConnectionImpl.class)
  public static class ShadowHttp {
    static final ByteArrayOutputStream body = new ByteArrayOutputStream();

    @Implementation public static void NativeAddResponseHeader(long id, String header) {
      if (header.startsWith("X-"))
        NativeCalls.record("NativeAddResponseHeader", id, header);
    }
    @Implementation public static boolean NativeWriteResult(long id, byte[] data, int size) {
      body.write(data, 0, size);
      return true;
    }
    @Implementation public static void NativeResultStatus(long id, int status) { NativeCalls.record("NativeResultStatus", id, status); }
    @Implementation public static void NativeError(long id, String error, int category) { NativeCalls.record("NativeError", id, category); }
  }

  @Implements(WebSocketClientConnection.class)
  public static class ShadowWebSocket {
    @Implementation public static void NativeOnWebSocketClose(long id, String message) { NativeCalls.record("NativeOnWebSocketClose", id, message); }
    @Implementation public static void NativeOnWebSocketError(long id, String error) { NativeCalls.record("NativeOnWebSocketError", id, error); }
    @Implementation public static void NativeOnWebSocketOnBinaryMessageEvent(long id, byte[] message) { NativeCalls.record("NativeOnWebSocketOnBinaryMessageEvent", id, Arrays.toString(message)); }
    @Implementation public static void NativeOnWebSocketOnMessageEvent(long id, String message) { NativeCalls.record("NativeOnWebSocketOnMessageEvent", id, message); }
    @Implementation public static void NativeOnWebSocketOnOpenEvent(long id) { NativeCalls.record("NativeOnWebSocketOnOpenEvent", id); }
  }

  static File keys;
  static HttpServer http;
  static String url;

  /** A key pair and self-made certificate for localhost, and an HTTP server that echoes requests. */
  @BeforeClass
  public static void startServers() throws Exception {
    keys = File.createTempFile("shop", ".p12");
    keys.delete();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "shop", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
        "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.getPath(),
        "-storepass", "secret", "-keypass", "secret").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    // The device trusts the certificate: it is in the default trust store of every TLS context
    // made from here on.
    System.setProperty("javax.net.ssl.trustStore", keys.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "secret");

    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/old", exchange -> {
      // "/old?relative" answers with a location relative to the server.
      exchange.getResponseHeaders().add("Location", (exchange.getRequestURI().getQuery() != null ? "" : url) + "/new");
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    http.createContext("/new", exchange -> {
      byte[] request = exchange.getRequestBody().readAllBytes();
      byte[] reply = (exchange.getRequestMethod() + " " + new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("X-Order", String.valueOf(exchange.getRequestHeaders().getFirst("X-Order")));
      exchange.sendResponseHeaders(201, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    http.start();
    url = "http://127.0.0.1:" + http.getAddress().getPort();
  }

  @AfterClass
  public static void stopServers() {
    http.stop(0);
    System.clearProperty("javax.net.ssl.trustStore");
    System.clearProperty("javax.net.ssl.trustStorePassword");
  }

  @Before
  public void start() {
    NativeCalls.calls.clear();
    ShadowHttp.body.reset();
    Robolectric.buildActivity(App.class).setup();
  }

  static SSLContext serverTls() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keys)) {
      store.load(in, "secret".toCharArray());
    }
    return serverTls(store);
  }

  /** A key pair and a certificate of its own that nothing trusts, under "shop" (password "secret"). */
  static KeyStore selfMade(String subject, BigInteger serial) throws Exception {
    KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X509V1CertificateGenerator generator = new X509V1CertificateGenerator();
    generator.setSerialNumber(serial);
    generator.setIssuerDN(new X500Principal(subject));
    generator.setSubjectDN(new X500Principal(subject));
    generator.setNotBefore(new Date());
    generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
    generator.setPublicKey(pair.getPublic());
    generator.setSignatureAlgorithm("SHA256withRSA");
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setKeyEntry("shop", pair.getPrivate(), "secret".toCharArray(),
        new Certificate[] {generator.generate(pair.getPrivate())});
    return store;
  }

  static SSLContext serverTls(KeyStore store) throws Exception {
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(store, "secret".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    return tls;
  }

  static void waitFor(int calls) throws InterruptedException {
    for (int i = 0; i < 500 && NativeCalls.calls.size() < calls; i++)
      Thread.sleep(10);
  }

  @Test
  public void postFollowsARedirectWithItsMethodHeadersAndBody() {
    HTTPConnectionImpl request = HTTPConnectionImpl.create(7, url + "/old", "PUT");
    request.addRequestHeader("X-Order", "42");
    request.setBody("abc".getBytes(StandardCharsets.UTF_8));
    request.setRedirectsNum(1);

    request.sendRequest(null, null, false, false, null, null);

    assertEquals(Arrays.asList("NativeResultStatus(7, 201)", "NativeAddResponseHeader(7, X-order: 42)"), NativeCalls.calls);
    assertEquals("PUT abc", ShadowHttp.body.toString());

    HTTPConnectionImpl relative = HTTPConnectionImpl.create(9, url + "/old?relative", "GET");
    relative.setRedirectsNum(1);
    relative.sendRequest(null, null, false, false, null, null);
    assertEquals("NativeResultStatus(9, 201)", NativeCalls.calls.get(2));
  }

  @Test
  public void refusedPortReportsAConnectionError() throws Exception {
    int port;
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = closed.getLocalPort();
    }

    HTTPConnectionImpl.create(8, "http://127.0.0.1:" + port + "/", "GET").sendRequest(null, null, false, false, null, null);

    assertEquals(Arrays.asList("NativeError(8, 7)"), NativeCalls.calls);
  }

  @Test
  public void httpsRequestGoesThroughThePinnedTrust() throws Exception {
    HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(serverTls()));
    https.createContext("/", exchange -> {
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    https.start();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keys)) {
      store.load(in, "secret".toCharArray());
    }
    byte[] thumbprint = MessageDigest.getInstance("SHA-1").digest(store.getCertificate("shop").getEncoded());
    try {
      HTTPConnectionImpl.create(9, "https://localhost:" + https.getAddress().getPort() + "/", "GET")
          .sendRequest(null, null, false, true, new byte[][] {thumbprint}, null);
    } finally {
      https.stop(0);
    }

    assertEquals(Arrays.asList("NativeResultStatus(9, 204)"), NativeCalls.calls);
  }

  @Test
  public void trustedNamesAreNotReusedForOtherNames() throws Exception {
    // Neither the system nor the app's store trusts this server: only a pinned name does.
    HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(serverTls(selfMade("CN=localhost", BigInteger.TEN))));
    https.createContext("/", exchange -> {
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    https.start();
    CryptoStore.keyStore = null;
    byte[] name = new X500Principal("CN=localhost").getEncoded();
    byte[] other = new X500Principal("CN=other").getEncoded();
    String address = "https://localhost:" + https.getAddress().getPort() + "/";
    try {
      HTTPConnectionImpl.create(10, address, "GET").sendRequest(null, null, false, true, null, new byte[][] {name});
      HTTPConnectionImpl.create(11, address, "GET").sendRequest(null, null, false, true, null, new byte[][] {other});
    } finally {
      https.stop(0);
    }

    assertEquals(Arrays.asList("NativeResultStatus(10, 204)", "NativeError(11, 60)"), NativeCalls.calls);
  }

  @Test
  public void tlsSocketWritesAndReadsBackThroughAnEchoServer() throws Exception {
    SSLServerSocket server = (SSLServerSocket) serverTls().getServerSocketFactory()
        .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Thread echo = new Thread(() -> {
      try (Socket client = server.accept()) {
        byte[] buffer = new byte[64];
        int n = client.getInputStream().read(buffer);
        client.getOutputStream().write(buffer, 0, n);
        client.getInputStream().read();
      } catch (Exception ignored) {
      }
    });
    echo.start();
    SimpleSSLSocket socket = new SimpleSSLSocket();
    try {
      assertTrue(socket.Connect("localhost", server.getLocalPort()));
      assertEquals(8, socket.SendBytes("Order 42".getBytes(StandardCharsets.US_ASCII), 8));
      byte[] reply = new byte[8];
      assertEquals(8, socket.ReadBytes(reply, 8));
      assertEquals("Order 42", new String(reply, StandardCharsets.US_ASCII));
      socket.Disconnect();
      echo.join(5000);
      assertFalse(echo.isAlive());
    } finally {
      server.close();
    }
  }

  @Test
  public void webSocketCarriesTextAndBinaryAndReportsTheClose() throws Exception {
    CountDownLatch started = new CountDownLatch(1);
    WebSocketServer server = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
      @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {}
      @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
      @Override public void onError(WebSocket conn, Exception ex) {}
      @Override public void onStart() {
        started.countDown();
      }
      @Override public void onMessage(WebSocket conn, String message) {
        if (message.equals("bye"))
          conn.close(1000, "done");
        else
          conn.send(message.toUpperCase());
      }
      @Override public void onMessage(WebSocket conn, ByteBuffer message) {
        conn.send(message);
      }
    };
    server.start();
    started.await(5, TimeUnit.SECONDS);
    try {
      WebSocketClientConnection socket = WebSocketClientConnection.connect("ws://127.0.0.1:" + server.getPort(), 5);
      waitFor(1);
      socket.send("order 42");
      waitFor(2);
      socket.send(new byte[] {1, 2, 3});
      waitFor(3);
      socket.send("bye");
      waitFor(4);
    } finally {
      server.stop();
    }

    assertEquals(Arrays.asList("NativeOnWebSocketOnOpenEvent(5)", "NativeOnWebSocketOnMessageEvent(5, ORDER 42)",
        "NativeOnWebSocketOnBinaryMessageEvent(5, [1, 2, 3])", "NativeOnWebSocketClose(5, done)"), NativeCalls.calls);
  }

  @Test
  public void importedKeyIsFoundAfterAReloadAndItsSignatureVerifies() throws Exception {
    byte[] container = Files.readAllBytes(keys.toPath());
    KeyStore source = KeyStore.getInstance("PKCS12");
    source.load(new FileInputStream(keys), "secret".toCharArray());
    byte[] certificate = source.getCertificate("shop").getEncoded();

    CryptoStore.keyStore = null;
    assertTrue(CryptoStore.create("orders", "store").importCryptoKeysContainer(container, "secret", "secret".toCharArray()));
    CryptoStore.save("store");
    CryptoStore.keyStore = null;
    CryptoStore store = CryptoStore.create("orders", "store");

    byte[] thumbprint = MessageDigest.getInstance("SHA-1").digest(certificate);
    assertArrayEquals(certificate, store.findByThumbprint(thumbprint));
    Signature signer = store.createSignatureByCertificate(certificate, "SHA256withRSA", null);
    byte[] order = "Order 42".getBytes(StandardCharsets.UTF_8);
    signer.update(order);
    byte[] signature = signer.sign();
    assertTrue(CryptoStore.vs("SHA256", "RSA", certificate, null, order, signature, null));
    assertFalse(CryptoStore.vs("SHA256", "RSA", certificate, null, "Order 43".getBytes(StandardCharsets.UTF_8), signature, null));
  }

  @Test
  public void storeThatCouldNotBeWrittenIsWrittenByTheNextSave() throws Exception {
    File file = new File(Utils.getDataDirectory(), "crypto.store");
    file.delete();
    CryptoStore.keyStore = null;
    assertTrue(CryptoStore.create("orders", "store").importCryptoKeysContainer(Files.readAllBytes(keys.toPath()),
        "secret", "secret".toCharArray()));
    assertTrue(file.mkdirs());

    CryptoStore.save("store");
    assertTrue(file.delete());
    CryptoStore.save("store");

    CryptoStore.keyStore = null;
    // The certificate and its private-key mark.
    assertEquals(2, CryptoStore.create("orders", "store").getCertificates().length);
  }

  @Test
  public void storeListsOnlyItsOwnKeys() throws Exception {
    CryptoStore.keyStore = null;
    assertTrue(CryptoStore.create("orders", "store").importCryptoKeysContainer(Files.readAllBytes(keys.toPath()),
        "secret", "secret".toCharArray()));

    CryptoStore other = CryptoStore.create("archive", "store");

    assertEquals(0, other.getCertificates().length);
    assertEquals(0, other.findAllWithPrivateKey(new Object[1]).length);
  }

  @Test
  public void certificateIsFoundByASerialWhoseFirstByteIsHigh() throws Exception {
    KeyStore container = selfMade("CN=Shop", new BigInteger("80a1", 16));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    container.store(bytes, "secret".toCharArray());
    CryptoStore.keyStore = null;
    CryptoStore store = CryptoStore.create("orders", "store");
    assertTrue(store.importCryptoKeysContainer(bytes.toByteArray(), "secret", "secret".toCharArray()));

    byte[][] found = store.findBySerialNumber(new byte[] {(byte) 0x80, (byte) 0xa1}, "");

    assertEquals(1, found.length);
    assertArrayEquals(container.getCertificate("shop").getEncoded(), found[0]);
  }

  @Test
  public void listedCipherNameEncryptsAndDecrypts() {
    CryptoProvider provider = CryptoProvider.create(null);
    assertTrue(Arrays.asList(provider.getEncryptAlgorithms()).contains("AES256/CBC"));
    byte[] key = new byte[32];
    byte[] iv = new byte[16];
    byte[] block = "Order 42 shipped".getBytes(StandardCharsets.US_ASCII);

    byte[] sealed = provider.ende(provider.gci("AES256/CBC", key, iv, true, false), block);
    byte[] opened = provider.ende(provider.gci("AES256/CBC", key, iv, false, false), sealed);

    assertFalse(Arrays.equals(block, sealed));
    assertArrayEquals(block, opened);
  }
}
