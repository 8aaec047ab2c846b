package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the school's web API, for runs and tests on this machine (127.0.0.1 only). The
 * real servers can't be had here.
 * <p>
 * It answers each path only from the data a run or test gives it ({@link #answer}, or a data file
 * of {path: reply} read by {@link #load}); a path it was given nothing for gets 404 with a
 * message naming the path. A key
 * "path|field=value" answers only requests whose parameters hold that value, so one path can
 * answer several "method"s. {@link #keep} makes what the app posts to one path part of the list
 * that another path returns, where the app reads back what it wrote. Every request is recorded
 * ({@link #requests}) so a run can read what the app sent. "{{server}}" in a reply stands for this
 * stand-in's own base URL, for replies that carry server URLs. A reply "HTTP 500 {body}" is sent
 * with that status, for a server that fails a call.
 */
public class SchoolServer {
    /** One request as the app sent it: its parameters are the JSON body, the form or the query. */
    public static class Request {
        public final String method;
        public final String path;
        public final String body;
        public final JSONObject params;
        public final String authorization;

        Request(String method, String path, String body, JSONObject params, String authorization) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.params = params;
            this.authorization = authorization;
        }

        @Override
        public String toString() {
            return method + " /" + path + " " + params;
        }
    }

    private final HttpServer server;
    private final Map<String, String> answers = new LinkedHashMap<>();
    private final Map<String, String> kept = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();

    private SchoolServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a stand-in on a free port of 127.0.0.1. */
    public static SchoolServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        SchoolServer stub = new SchoolServer(http);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    /** The base URL the app's server setting takes, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Gives the reply of a path (no leading slash), or of "path|field=value". */
    public synchronized SchoolServer answer(String key, String replyJson) {
        answers.put(key, replyJson);
        return this;
    }

    /** Reads a data file holding {key: reply} and gives each reply. */
    public SchoolServer load(Path dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            answer(key, data.get(key).toString());
        }
        return this;
    }

    /**
     * What the app posts to writePath is added to the "result.list" that readKey answers with,
     * so a later read returns it.
     */
    public synchronized SchoolServer keep(String writePath, String readKey) {
        kept.put(writePath, readKey);
        return this;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The last request sent to a path, or null. */
    public synchronized Request last(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) {
                return requests.get(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "");
        String body = read(exchange.getRequestBody());
        JSONObject params = params(exchange.getRequestURI().getRawQuery(), body);
        Request request = new Request(exchange.getRequestMethod(), path, body, params,
                exchange.getRequestHeaders().getFirst("Authorization"));
        String reply;
        synchronized (this) {
            requests.add(request);
            keepPost(request);
            reply = reply(request);
        }
        boolean answered = reply != null;
        if (reply == null) {
            reply = "{\"message\":\"the stand-in was given no data for /" + path + "\"}";
        }
        int status = answered ? 200 : 404;
        if (reply.startsWith("HTTP ")) {
            status = Integer.parseInt(reply.substring(5, 8));
            reply = reply.substring(9);
        }
        byte[] bytes = reply.replace("{{server}}", url()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String reply(Request request) {
        for (Map.Entry<String, String> entry : answers.entrySet()) {
            String[] parts = entry.getKey().split("\\|");
            if (parts[0].equals(request.path) && parts.length > 1 && matches(parts, request.params)) {
                return entry.getValue();
            }
        }
        return answers.get(request.path);
    }

    /** Every field=value holds in the "para" the app's requests wrap them in, else in the parameters. */
    private static boolean matches(String[] parts, JSONObject params) {
        JSONObject para = params.optJSONObject("para");
        for (int i = 1; i < parts.length; i++) {
            String[] condition = parts[i].split("=", 2);
            String value = para != null && para.has(condition[0]) ? para.optString(condition[0])
                    : params.optString(condition[0], null);
            if (condition.length < 2 || !condition[1].equals(value)) {
                return false;
            }
        }
        return true;
    }

    private void keepPost(Request request) {
        String readKey = kept.get(request.path);
        if (readKey == null) {
            return;
        }
        try {
            JSONObject reply = new JSONObject(answers.containsKey(readKey) ? answers.get(readKey) : "{}");
            JSONObject result = reply.optJSONObject("result");
            if (result == null) {
                result = new JSONObject();
                reply.put("result", result);
            }
            JSONArray list = result.optJSONArray("list");
            if (list == null) {
                list = new JSONArray();
                result.put("list", list);
            }
            list.put(request.params);
            answers.put(readKey, reply.toString());
        } catch (JSONException e) {
            throw new IllegalStateException("reply of " + readKey + " is not JSON", e);
        }
    }

    /** A JSON body as it is; a form body or a query as its fields. */
    private static JSONObject params(String query, String body) {
        JSONObject params = new JSONObject();
        try {
            if (body.trim().startsWith("{")) {
                return new JSONObject(body);
            }
            addForm(params, query);
            addForm(params, body);
        } catch (JSONException | IllegalArgumentException ignored) {
        }
        return params;
    }

    private static void addForm(JSONObject params, String form) throws JSONException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
