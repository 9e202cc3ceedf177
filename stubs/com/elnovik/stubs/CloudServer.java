/*
 * Stand-in for the SDK's cloud API server, used by the README's example and the tests.
 * It keeps tokens, handles and sessions in memory and computes every reply from the request.
 */
package com.elnovik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves an in-memory imitation of the cloud API on a loopback port picked at start, so baseUrl
 * works only after start. A client gets a bearer token from GET /bearertoken by matching id and
 * key, asks GET /authorize for a consent URL, and the /consent/allow link redirects to REDIRECT
 * with a user token, while deny redirects with an error; issueUserToken gives a user token for a
 * known bearer without that consent step. /handles and /sessions need both the Authorization
 * bearer and the X-User-Token bound to it. Posted sessions must name the user's own handle ids and
 * are stamped with a createDate, and GET /sessions keeps those created inside an inclusive from/to
 * range. setFailure with a nonzero status makes route answer each request with that status until
 * it is set back to zero, and route and the public accessors are synchronized over the shared maps
 * and counters.
 */
public class CloudServer {
    public static final String REDIRECT = "https://mobile.sdk.example/";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private final String appId;
    private final String appKey;
    private HttpServer server;
    private int failure;
    private final Set<String> bearers = new HashSet<>();
    private final Map<String, String> consents = new HashMap<>();     // consent session -> bearer
    private final Map<String, String> userTokens = new HashMap<>();   // user token -> bearer
    private final Map<String, List<JSONObject>> handles = new HashMap<>();
    private final Map<String, List<JSONObject>> sessions = new HashMap<>();
    private long nextHandleId = 1;
    private long nextSessionId = 1;

    public CloudServer(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void setFailure(int status) {
        failure = status;
    }

    public synchronized String issueUserToken(String bearerToken) {
        if (bearerToken == null || !bearers.contains(bearerToken)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        userTokens.put(token, bearerToken);
        handles.put(token, new ArrayList<JSONObject>());
        sessions.put(token, new ArrayList<JSONObject>());
        return token;
    }

    public synchronized List<JSONObject> sessions(String userToken) {
        return copy(sessions.get(userToken));
    }

    public synchronized List<JSONObject> handles(String userToken) {
        return copy(handles.get(userToken));
    }

    private static List<JSONObject> copy(List<JSONObject> list) {
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String body = readBody(ex.getRequestBody());
            route(ex, method, path, query, body);
        } catch (JSONException | ParseException e) {
            sendJson(ex, 400, error("malformed request: " + e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private synchronized void route(HttpExchange ex, String method, String path, Map<String, String> query, String body)
            throws IOException, JSONException, ParseException {
        if (failure != 0) {
            send(ex, failure, "text/plain", "Simulated server failure " + failure);
        } else if (method.equals("GET") && path.equals("/bearertoken")) {
            bearerToken(ex, query);
        } else if (method.equals("GET") && path.equals("/authorize")) {
            authorize(ex);
        } else if (method.equals("GET") && path.startsWith("/consent")) {
            consent(ex, path, query.get("session"));
        } else if (path.equals("/handles") || path.equals("/sessions")) {
            String userToken = authorizedUser(ex);
            if (userToken == null) {
                sendJson(ex, 401, error("unauthorized"));
            } else if (path.equals("/handles") && method.equals("GET")) {
                sendJson(ex, 200, new JSONArray(handles.get(userToken)).toString());
            } else if (path.equals("/handles") && method.equals("POST")) {
                postHandle(ex, userToken, body);
            } else if (method.equals("POST")) {
                postSessions(ex, userToken, body);
            } else if (method.equals("GET")) {
                getSessions(ex, userToken, query);
            } else {
                sendJson(ex, 404, error("not found"));
            }
        } else {
            sendJson(ex, 404, error("not found"));
        }
    }

    private void bearerToken(HttpExchange ex, Map<String, String> query) throws IOException, JSONException {
        if (!appKey.equals(query.get("key")) || !appId.equals(query.get("id"))) {
            sendJson(ex, 401, error("invalid app credentials"));
            return;
        }
        String token = UUID.randomUUID().toString();
        bearers.add(token);
        sendJson(ex, 200, new JSONObject().put("token", token).toString());
    }

    private void authorize(HttpExchange ex) throws IOException, JSONException {
        String bearer = bearer(ex);
        if (bearer == null) {
            sendJson(ex, 401, error("invalid bearer token"));
            return;
        }
        String session = UUID.randomUUID().toString();
        consents.put(session, bearer);
        String url = baseUrl() + "/consent?session=" + session;
        sendJson(ex, 200, new JSONObject().put("url", url).toString());
    }

    private void consent(HttpExchange ex, String path, String session) throws IOException {
        if (session == null || !consents.containsKey(session)
                || !(path.equals("/consent") || path.equals("/consent/allow") || path.equals("/consent/deny"))) {
            sendJson(ex, 404, error("not found"));
        } else if (path.equals("/consent")) {
            send(ex, 200, "text/html", "<html><body><p>Allow this app to access your data?</p>"
                    + "<a href=\"/consent/allow?session=" + session + "\">Allow</a> "
                    + "<a href=\"/consent/deny?session=" + session + "\">Deny</a></body></html>");
        } else {
            String bearer = consents.remove(session);
            String location = path.equals("/consent/allow")
                    ? REDIRECT + "?token=" + issueUserToken(bearer)
                    : REDIRECT + "?error=access_denied";
            ex.getResponseHeaders().set("Location", location);
            send(ex, 302, null, null);
        }
    }

    private void postHandle(HttpExchange ex, String userToken, String body) throws IOException, JSONException {
        JSONObject in = new JSONObject(body);
        JSONObject handle = new JSONObject()
                .put("id", nextHandleId)
                .put("firmwareVersion", in.getInt("firmwareVersion"))
                .put("type", in.getInt("type"))
                .put("protocolVersion", in.getInt("protocolVersion"))
                .put("localHandleId", in.getString("localHandleId"));
        handles.get(userToken).add(handle);
        sendJson(ex, 200, new JSONObject().put("handleId", nextHandleId++).toString());
    }

    private void postSessions(HttpExchange ex, String userToken, String body) throws IOException, JSONException {
        Set<Long> ownHandles = new HashSet<>();
        for (JSONObject handle : handles.get(userToken)) {
            ownHandles.add(handle.getLong("id"));
        }
        List<JSONObject> received = new ArrayList<>();
        JSONArray in = new JSONArray(body);
        for (int i = 0; i < in.length(); i++) {
            JSONObject session = new JSONObject(in.getJSONObject(i).toString());
            if (!ownHandles.contains(session.getLong("handleId"))) {
                sendJson(ex, 400, error("unknown handleId " + session.get("handleId")));
                return;
            }
            received.add(session);
        }
        String createDate = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
        JSONArray ids = new JSONArray();
        for (JSONObject session : received) {
            session.put("id", nextSessionId).put("createDate", createDate);
            sessions.get(userToken).add(session);
            ids.put(nextSessionId++);
        }
        sendJson(ex, 200, ids.toString());
    }

    private void getSessions(HttpExchange ex, String userToken, Map<String, String> query)
            throws IOException, JSONException, ParseException {
        if (query.get("from") == null) {
            throw new ParseException("missing from", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        Date from = format.parse(query.get("from"));
        Date to = query.get("to") == null ? null : format.parse(query.get("to"));
        JSONArray result = new JSONArray();
        for (JSONObject session : sessions.get(userToken)) {
            Date created = format.parse(session.getString("createDate"));
            if (!created.before(from) && (to == null || !created.after(to))) {
                result.put(session);
            }
        }
        sendJson(ex, 200, new JSONObject().put("sessions", result).toString());
    }

    private String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String token = header.substring("Bearer ".length()).trim();
        return bearers.contains(token) ? token : null;
    }

    private String authorizedUser(HttpExchange ex) {
        String bearer = bearer(ex);
        String userToken = ex.getRequestHeaders().getFirst("X-User-Token");
        return bearer != null && userToken != null && bearer.equals(userTokens.get(userToken)) ? userToken : null;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            result.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return result;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static void sendJson(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json", body);
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
