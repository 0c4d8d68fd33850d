package com.hc.mymjdm;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A home-automation server stand-in on 127.0.0.1 that logs each request's URI and Authorization. */
class RequestLog implements AutoCloseable {
    private final HttpServer server;
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    RequestLog() throws IOException {
        // Port 0 takes any free port, and backlog 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A request without Authorization is logged with "null" after the URI.
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            // Length -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /** The address a server entry uses to reach this listener. */
    String address() {
        // Host and port only, with no scheme.
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next request as "<uri> <Authorization>", or null when none comes within the wait. */
    String next(long millis) throws InterruptedException {
        // A thread-safe queue, because the handler runs on the server's thread, not the test's.
        return requests.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        // Stops without waiting for open exchanges.
        server.stop(0);
    }
}
