/*
 * Stand-in for the SDK's own backend servers, which cannot be had here. It answers, over HTTPS on
 * 127.0.0.1:443, the routes of https://sdk.cloud-data.example, https://global.versions.example and
 * https://cn.versions.example in the shapes the SDK parses, and keeps what it is sent. The start
 * and the tests point those host names at loopback with -Djdk.net.hosts.file=stubs/hosts; the
 * certificate is made at start and handed to the JVM as its trust store. Its catalog-like data
 * (latest version, cross-promotion list, redeem codes) comes from stubs/data/backend.json.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendStandIn {
    public static final String[] HOSTS = {"sdk.cloud-data.example", "global.versions.example", "cn.versions.example"};
    private static BackendStandIn running;

    private final JSONObject catalog;
    private final Map<String, JSONObject> cloudData = new HashMap<>();
    private final Map<String, Integer> cloudVersions = new HashMap<>();
    private final Map<String, String> unionIds = new HashMap<>();
    private final Set<String> policyAccepted = new HashSet<>();
    private final Set<String> deletedUsers = new HashSet<>();
    private final Map<String, String> savedTokens = new HashMap<>();
    private final Set<String> redeemedCodes = new HashSet<>();
    private JSONObject latestVersion;

    private BackendStandIn() throws Exception {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/stubdata/backend.json")) {
            catalog = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        latestVersion = catalog.getJSONObject("latest_version");
    }

    /**
     * Starts the stand-in once per JVM and returns it.
     */
    public static synchronized BackendStandIn start() throws Exception {
        if (running != null) return running;
        BackendStandIn backend = new BackendStandIn();
        HeldCertificate.Builder certificate = new HeldCertificate.Builder()
                .commonName("backend stand-in").duration(1, TimeUnit.DAYS);
        for (String host : HOSTS) certificate.addSubjectAlternativeName(host);
        HeldCertificate held = certificate.build();
        trust(held);
        HttpsServer server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(held).build().sslContext()));
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        try {
            server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443), 0);
        } catch (BindException e) {
            throw new IllegalStateException("127.0.0.1:443 is taken; another backend stand-in may be running", e);
        }
        server.start();
        running = backend;
        return backend;
    }

    private static void trust(HeldCertificate held) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("backend-stand-in", held.certificate());
        File file = File.createTempFile("backend-stand-in", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "stand-in".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> params = params(exchange);
            synchronized (this) {
                answer = route(exchange.getRequestURI().getPath(), params).toString();
            }
        } catch (Exception e) {
            answer = "{\"code\":500,\"errorCode\":500,\"errorMessage\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject route(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/data-v1/get-data":
                return getData(p.get("app_id") + "/" + p.get("uid"), p.get("keys"));
            case "/data-v1/set-data":
                return setData(p.get("app_id") + "/" + p.get("uid"), p.get("ver_code"), p.get("data"), p.get("force"));
            case "/user/save-token":
                savedTokens.put(p.get("uid"), p.get("token"));
                return ok("code", "saved");
            case "/upversion":
                return new JSONObject().put("version", String.valueOf(latestVersion.getInt("code")))
                        .put("update", "force".equals(latestVersion.optString("type")) ? "1" : "0");
            case "/user/union":
                return unionUser(p.get("user_type"), p.get("user_id"), p.get("user_name"), p.get("user_avatar"));
            case "/user/policy":
                if ("yes".equals(p.get("accept"))) policyAccepted.add(p.get("user_id"));
                return ok("code", new JSONObject().put("is_show", policyAccepted.contains(p.get("user_id")) ? 0 : 1));
            case "/user/delete":
                return deleteUser(p.get("user_id"));
            case "/app/version":
                return ok("errorCode", latestVersion);
            case "/app/crossing":
                return ok("errorCode", catalog.getJSONObject("crossing"));
            case "/app/redeem":
                return redeem(p.get("redeem_code"), p.get("uuid"));
            default:
                return new JSONObject().put("code", 404).put("errorCode", 404).put("errorMessage", "no route " + path);
        }
    }

    private static JSONObject ok(String codeName, Object data) throws Exception {
        return new JSONObject().put(codeName, 0).put("data", data);
    }

    private JSONObject getData(String owner, String keys) throws Exception {
        JSONObject stored = cloudData.getOrDefault(owner, new JSONObject());
        if ("all".equals(keys)) return ok("code", stored);
        JSONArray wanted = new JSONArray(keys);
        JSONObject found = new JSONObject();
        for (int i = 0; i < wanted.length(); i++) {
            String key = wanted.getString(i);
            if (stored.has(key)) found.put(key, stored.get(key));
        }
        return ok("code", found);
    }

    /**
     * A client without a version code (-1) meets saved data with 99 (cover); a stale version code
     * meets 98 (conflict); both answer the server's version code. force "yes" always writes.
     */
    private JSONObject setData(String owner, String verCode, String data, String force) throws Exception {
        int serverVersion = cloudVersions.getOrDefault(owner, 0);
        int clientVersion = Integer.parseInt(verCode);
        if (!"yes".equals(force)) {
            if (clientVersion == -1 && serverVersion > 0) {
                return new JSONObject().put("code", 99).put("data", new JSONObject().put("ver_code", String.valueOf(serverVersion)));
            }
            if (clientVersion != -1 && clientVersion <= serverVersion) {
                return new JSONObject().put("code", 98).put("data", new JSONObject().put("ver_code", String.valueOf(serverVersion)));
            }
        }
        JSONObject incoming = new JSONObject(data);
        JSONObject stored = cloudData.computeIfAbsent(owner, k -> new JSONObject());
        JSONArray keys = new JSONArray();
        for (Iterator<String> it = incoming.keys(); it.hasNext(); ) {
            String key = it.next();
            stored.put(key, incoming.get(key));
            keys.put(key);
        }
        int newVersion = Math.max(clientVersion, serverVersion + 1);
        cloudVersions.put(owner, newVersion);
        return ok("code", new JSONObject().put("ver_code", String.valueOf(newVersion)).put("keys", keys));
    }

    private JSONObject unionUser(String type, String userId, String name, String avatar) throws Exception {
        if (userId == null || userId.isEmpty()) {
            return new JSONObject().put("code", 1).put("data", new JSONObject().put("msg", "user_id is required"));
        }
        String openId = unionIds.computeIfAbsent(type + ":" + userId, k -> "union-" + (unionIds.size() + 1));
        deletedUsers.remove(userId);
        return ok("code", new JSONObject().put("open_id", openId).put("name", name).put("avatar", avatar));
    }

    private JSONObject deleteUser(String userId) throws Exception {
        boolean known = unionIds.keySet().removeIf(key -> key.endsWith(":" + userId));
        if (!known) return new JSONObject().put("code", 1).put("data", "unknown user");
        deletedUsers.add(userId);
        return ok("code", "deleted");
    }

    private JSONObject redeem(String code, String uid) throws Exception {
        JSONObject codes = catalog.getJSONObject("redeem_codes");
        if (code == null || !codes.has(code)) {
            return new JSONObject().put("errorCode", 68020).put("errorMessage", "Unknown redeem code.");
        }
        if (!redeemedCodes.add(code)) {
            return new JSONObject().put("errorCode", 68021).put("errorMessage", "This code has already been redeemed.");
        }
        return ok("errorCode", new JSONObject().put("code", code).put("uid", uid).put("data", codes.getJSONArray(code)));
    }

    private static Map<String, String> params(HttpExchange exchange) throws Exception {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json")) {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                params.put(key, json.getString(key));
            }
        } else {
            parseForm(text, params);
        }
        return params;
    }

    /**
     * A name sent twice keeps its last value.
     */
    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    // What the stand-in keeps, for the start and the tests to read and set.

    public synchronized void setLatestVersion(int code, String name, String type) throws Exception {
        latestVersion = new JSONObject().put("code", code).put("name", name).put("type", type);
    }

    public synchronized String savedToken(String uid) {
        return savedTokens.get(uid);
    }

    public synchronized boolean policyAccepted(String userId) {
        return policyAccepted.contains(userId);
    }

    public synchronized boolean userDeleted(String userId) {
        return deletedUsers.contains(userId);
    }
}
