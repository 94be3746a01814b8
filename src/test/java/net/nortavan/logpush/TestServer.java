/*
 * Local HTTP server on a free loopback port that records each POST's path and JSON body at the
 * same index in two lists, and answers with status and an empty body. Requests are handled on the
 * server's threads, so recording and posts share the instance lock, and the fields that tests set
 * are volatile.
 */
package net.nortavan.logpush;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LogPush server's place in the tests: keeps each POST and answers with {@link #status}.
 */
final class TestServer {
    final List<String> paths = new ArrayList<>();
    final List<JSONObject> bodies = new ArrayList<>();
    volatile int status = 200;
    /** Runs while a POST waits for its answer. */
    volatile Runnable whileAnswering;
    private final HttpServer server;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1; ) {
                    body.write(b);
                }
                // Inside the lambda this is the TestServer, so this block and posts lock the same
                // monitor.
                synchronized (this) {
                    paths.add(exchange.getRequestURI().getPath());
                    bodies.add(new JSONObject(body.toString("UTF-8")));
                }
                // Runs after the POST is recorded but before any answer, while the client is still
                // blocked.
                if (whileAnswering != null) {
                    whileAnswering.run();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    int port() {
        return server.getAddress().getPort();
    }

    synchronized List<JSONObject> posts(String path) {
        List<JSONObject> posts = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i).equals(path)) {
                posts.add(bodies.get(i));
            }
        }
        return posts;
    }

    void stop() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
