/*
 * Stand-in for the ad server, for tests and the example only; it is not the real ad service.
 * A small HTTP server on the JDK's com.sun.net.httpserver, on 127.0.0.1. The SDK's fixed hosts
 * reach it through the JVM's proxy settings, so they are never called: http.proxyHost/http.proxyPort
 * for http, and https.proxyHost/https.proxyPort for https, where a tunnel answers CONNECT, speaks TLS
 * as the named host with a certificate of a test authority that only the JVM running it trusts
 * (okhttp-tls makes both), and hands the requests on to the HTTP server. A POST gets the ad list of its ad space ("as") from <data>/ads/<as>.json; a GET of
 * /files/<name> gets <data>/files/<name> or 404; everything else gets an empty 200. Every request
 * is recorded.
 */
package com.calroza.adsdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class AdServerStub {
    private final HttpServer server;
    private final File[] dataDirs;
    private final List<String> received = new ArrayList<>();
    private final ServerSocket tunnel;
    private final HeldCertificate authority = new HeldCertificate.Builder().certificateAuthority(0).build();
    private final Map<String, HandshakeCertificates> hostCertificates = new HashMap<>();

    /** Data folders are searched in order; the first that holds a file serves it. */
    public AdServerStub(File... dataDirs) throws IOException {
        this.dataDirs = dataDirs;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    daemon(() -> serveTunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** Points the JVM's HTTP and HTTPS proxies at this server, and has the JVM trust its certificates. */
    public AdServerStub useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(authority.certificate()).build().sslSocketFactory());
        return this;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    /** Each request as "METHOD absolute-uri" with " body" after it for a POST. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** The recorded requests that contain every given part. */
    public List<String> received(String... parts) {
        List<String> found = new ArrayList<>();
        for (String request : received()) {
            boolean all = true;
            for (String part : parts) {
                all &= request.contains(part);
            }
            if (all) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        // A proxied http request names its URL whole; one from the tunnel names only the path.
        String url = uri.isAbsolute() ? uri.toString() : "https://" + exchange.getRequestHeaders().getFirst("Host") + uri;
        synchronized (this) {
            received.add(method + " " + url + ("POST".equals(method) ? " " + body : ""));
        }
        byte[] answer = new byte[0];
        int status = 200;
        if ("POST".equals(method)) {
            File ads = find("ads/" + formValue(body, "as") + ".json");
            if (ads != null) {
                answer = Files.readAllBytes(ads.toPath());
            }
        } else if (path.startsWith("/files/")) {
            File file = find(path.substring(1));
            if (file != null) {
                answer = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Answers "CONNECT host:port", then speaks TLS as that host and passes the bytes on to the HTTP server. */
    private void serveTunnel(Socket client) {
        try (client; Socket plain = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            String host = head.toString(StandardCharsets.ISO_8859_1).split(" ")[1].split(":")[0];
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            SSLSocket tls = (SSLSocket) certificatesFor(host).sslSocketFactory().createSocket(client, host, client.getPort(), false);
            tls.setUseClientMode(false);
            daemon(() -> pipe(plain, tls));
            pipe(tls, plain);
        } catch (IOException ignored) {
        }
    }

    private synchronized HandshakeCertificates certificatesFor(String host) {
        return hostCertificates.computeIfAbsent(host, name -> new HandshakeCertificates.Builder()
                .heldCertificate(new HeldCertificate.Builder().addSubjectAlternativeName(name).signedBy(authority).build(),
                        authority.certificate())
                .build());
    }

    /** Copies from one socket to the other until the first ends, then closes the second. */
    private static void pipe(Socket from, Socket to) {
        try (to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private File find(String name) {
        for (File dir : dataDirs) {
            File file = new File(dir, name);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private static String formValue(String form, String key) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
