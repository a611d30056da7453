package com.dallalin;

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

/** A test server on 127.0.0.1 that serves the bodies put in it by path, honouring Range. */
class LocalServer {
    final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    final List<Headers> requests = new CopyOnWriteArrayList<>();
    /** Each answer waits for this gate first. */
    volatile CountDownLatch gate = new CountDownLatch(0);
    /** When set, the next answer sends only this many bytes of its body and drops the connection. */
    volatile int cutAfter = -1;
    /** When set, Range is ignored. */
    volatile boolean ignoreRange;
    private final HttpServer server;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    void stop() { gate.countDown(); server.stop(0); }

    private void answer(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestHeaders());
        try { gate.await(); } catch (InterruptedException e) { return; }
        byte[] body = bodies.get(ex.getRequestURI().getPath());
        String range = ignoreRange ? null : ex.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        if (body == null || from >= body.length) {
            ex.sendResponseHeaders(body == null ? 404 : 416, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
        int length = cutAfter >= 0 ? cutAfter : body.length - from;
        cutAfter = -1;
        ex.getResponseBody().write(body, from, length);
        ex.getResponseBody().flush();
        ex.close();
    }
}
