/*
 * Stand-in for the ad server, for tests and the example only; it is not the real ad service.
 * A small HTTP server on the JDK's com.sun.net.httpserver, on 127.0.0.1. The SDK's fixed hosts
 * reach it through the JVM's proxy setting (http.proxyHost/http.proxyPort), so they are never
 * called. A POST gets the ad list of its ad space ("as") from <data>/ads/<as>.json; a GET of
 * /files/<name> gets <data>/files/<name> or 404; everything else gets an empty 200. Every request
 * is recorded.
 */
package com.calroza.adsdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AdServerStub {
    private final HttpServer server;
    private final File[] dataDirs;
    private final List<String> received = new ArrayList<>();

    /** Data folders are searched in order; the first that holds a file serves it. */
    public AdServerStub(File... dataDirs) throws IOException {
        this.dataDirs = dataDirs;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points the JVM's HTTP proxy at this server. */
    public AdServerStub useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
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
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            received.add(method + " " + exchange.getRequestURI() + ("POST".equals(method) ? " " + body : ""));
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
