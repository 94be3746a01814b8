/*
 * Stand-in for the LogPush API server, which can't be had here: a small working replacement
 * that serves the POSTs of the library's tasks on 127.0.0.1. JDK only; run it as
 *   java stubs/server/LogPushServer.java PORT
 * It keeps, per application, the registered tokens, each token's tags and opens, the features
 * and the errors, and prints one line per request with what it now holds.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each POST body is parsed by the nested JSON reader into maps and lists, then routed by path
 * through one synchronized handler, so requests touch the shared maps one at a time. A token must
 * first be posted to /token for its application id before /tags or /open can find it; otherwise
 * the handler answers 400. Features are kept per application id, and errors go into one list for
 * all applications. A parse failure or missing field gives 400 with the exception message, and an
 * unknown path gives 404.
 */
public class LogPushServer {
    record Device(Map<String, String> tags, List<String> opens) {
    }

    /** Application id, then token. */
    private static final Map<String, Map<String, Device>> devices = new LinkedHashMap<>();
    private static final Map<String, Object> features = new LinkedHashMap<>();
    private static final List<String> errors = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", LogPushServer::handle);
        server.start();
        System.out.println("LogPush server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        try {
            Map<String, Object> body = Json.object(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = switch (path) {
                case "/token" -> {
                    String token = field(body, "token", "application_id", "secret_key", "environment");
                    devices.computeIfAbsent((String) body.get("application_id"), app -> new LinkedHashMap<>())
                            .putIfAbsent(token, new Device(new LinkedHashMap<>(), new ArrayList<>()));
                    yield describe(body);
                }
                case "/tags" -> {
                    Device device = device(body, "tags");
                    for (Object change : (List<?>) body.get("tags")) {
                        Map<?, ?> tag = (Map<?, ?>) change;
                        String name = field(tag, "name", "type");
                        switch ((String) tag.get("type")) {
                            case "string", "datetime" -> device.tags().put(name, field(tag, "value"));
                            case "delete" -> device.tags().remove(name);
                            default -> throw new IllegalArgumentException("unknown tag type: " + tag.get("type"));
                        }
                    }
                    yield describe(body);
                }
                case "/open" -> {
                    device(body, "push_token").opens().add((String) body.get("push_token"));
                    yield describe(body);
                }
                case "/feature" -> {
                    features.put(field(body, "application_id", "secret_key", "environment", "features"), body.get("features"));
                    yield "app=" + body.get("application_id") + " features=" + body.get("features");
                }
                case "/error" -> {
                    errors.add(field(body, "error"));
                    yield "errors=" + errors.size() + " last=" + errors.get(errors.size() - 1).lines().findFirst().orElse("");
                }
                default -> {
                    status = 404;
                    yield "unknown path";
                }
            };
        } catch (RuntimeException e) {
            status = 400;
            answer = e.getMessage();
        }
        System.out.println("POST " + path + " " + status + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Checks that the body has the fields; returns the first. */
    private static String field(Map<?, ?> body, String... names) {
        for (String name : names) {
            if (body.get(name) == null) {
                throw new IllegalArgumentException("missing " + name);
            }
        }
        return String.valueOf(body.get(names[0]));
    }

    private static Device device(Map<String, Object> body, String field) {
        String token = field(body, "token", "application_id", "secret_key", field);
        Device device = devices.getOrDefault((String) body.get("application_id"), Map.of()).get(token);
        if (device == null) {
            throw new IllegalArgumentException("token never registered: " + token);
        }
        return device;
    }

    private static String describe(Map<String, Object> body) {
        Device device = devices.get((String) body.get("application_id")).get((String) body.get("token"));
        return "app=" + body.get("application_id") + " token=" + body.get("token") + " tags=" + device.tags()
                + " opens=" + device.opens();
    }

    /** Reads JSON into maps, lists, strings, numbers, booleans and nulls. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            Json json = new Json(text);
            Object value = json.value();
            if (!(value instanceof Map) || json.skip() != text.length()) {
                throw new IllegalArgumentException("body is no JSON object");
            }
            return (Map<String, Object>) value;
        }

        private int skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return at;
        }

        private char next() {
            if (skip() == text.length()) {
                throw new IllegalArgumentException("JSON ends early");
            }
            return text.charAt(at++);
        }

        private Object value() {
            char c = next();
            switch (c) {
                case '{':
                    Map<String, Object> map = new LinkedHashMap<>();
                    if (skip() < text.length() && text.charAt(at) == '}') {
                        at++;
                        return map;
                    }
                    do {
                        if (next() != '"') {
                            throw new IllegalArgumentException("JSON key expected at " + at);
                        }
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (next() == ',');
                    at--;
                    expect('}');
                    return map;
                case '[':
                    List<Object> list = new ArrayList<>();
                    if (skip() < text.length() && text.charAt(at) == ']') {
                        at++;
                        return list;
                    }
                    do {
                        list.add(value());
                    } while (next() == ',');
                    at--;
                    expect(']');
                    return list;
                case '"':
                    return string();
                default:
                    int start = --at;
                    while (at < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(at)) < 0) {
                        at++;
                    }
                    String word = text.substring(start, at);
                    switch (word) {
                        case "true": return true;
                        case "false": return false;
                        case "null": return null;
                        default:
                            try {
                                return Double.parseDouble(word);
                            } catch (NumberFormatException e) {
                                throw new IllegalArgumentException("bad JSON value: " + word);
                            }
                    }
            }
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + at);
            }
        }

        private String string() {
            StringBuilder s = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"'; ) {
                if (c == '\\') {
                    c = text.charAt(at++);
                    switch (c) {
                        case 'n': s.append('\n'); break;
                        case 't': s.append('\t'); break;
                        case 'r': s.append('\r'); break;
                        case 'b': s.append('\b'); break;
                        case 'f': s.append('\f'); break;
                        case 'u': s.append((char) Integer.parseInt(text.substring(at, at += 4), 16)); break;
                        default: s.append(c);
                    }
                } else {
                    s.append(c);
                }
            }
            return s.toString();
        }
    }
}
