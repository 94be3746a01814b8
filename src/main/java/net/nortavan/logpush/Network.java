/*
 * Sends one JSON POST over HttpURLConnection and reads the whole answer into an HttpResponse.
 * Error statuses are returned, not thrown, so callers decide what a 4xx or 5xx means; only a
 * missing answer raises IOException.
 */
package net.nortavan.logpush;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class Network {
    private static final String UTF_8 = "UTF-8";

    private Network() {
    }

    /**
     * POSTs the JSON and returns the answer, whatever its status.
     * @throws IOException where no answer comes.
     */
    static HttpResponse postJson(URL url, JSONObject json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body below is encoded as UTF-8, matching the charset declared here.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(json.toString().getBytes(UTF_8));
            } finally {
                out.close();
            }
            // getResponseCode blocks until the status line arrives and throws IOException when
            // none comes.
            int status = connection.getResponseCode();
            // From 400 up, getInputStream throws, so the error stream is read instead; it can be
            // null when the server sent no body, which becomes the empty string.
            InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(status, in == null ? "" : read(in));
        } finally {
            // disconnect in finally releases the connection even when writing or reading throws.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // The bytes are decoded only after all are collected, so a multi-byte UTF-8 character
            // split across two reads stays whole.
            return body.toString(UTF_8);
        } finally {
            in.close();
        }
    }
}
