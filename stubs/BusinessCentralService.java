// Stand-in for the Business Central OData v4 service, for tests and local runs; not the real service.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Minimal in-memory Business Central web service: API form and ODataV4 (web services) form. */
public class BusinessCentralService {
    static final String API = "api", WS = "ODataV4";
    static final String JSON = "application/json; odata.metadata=minimal";

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final byte[] basicCredentials;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final JsonArray companies;
    private final byte[] metadata;
    /** How many times $metadata was read, so that a test can see a client's cache. */
    public int metadataReads;

    /** Parsed request path: form (API or WS), base path, company key, entity set, entity key. */
    record Target(String form, String base, boolean metadata, String companyKey, String entitySet, String entityKey) {}

    private BusinessCentralService(int port, String user, String key, String dataFile, String metadataFile) throws IOException {
        basicCredentials = (user + ":" + key).getBytes(StandardCharsets.UTF_8);
        try (Reader r = Files.newBufferedReader(Path.of(dataFile), StandardCharsets.UTF_8)) {
            companies = new Gson().fromJson(r, JsonObject.class).getAsJsonArray("companies");
        }
        metadata = Files.exists(Path.of(metadataFile)) ? Files.readAllBytes(Path.of(metadataFile)) : null;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                try { error(ex, 500, "Internal_ServerError", "Unexpected error: " + e); } catch (Exception ignored) { }
            } finally {
                ex.close();
            }
        });
        server.setExecutor(pool);
        server.start();
    }

    public static BusinessCentralService start(int port, String user, String accessKey) throws IOException {
        return start(port, user, accessKey, "stubs/data.json", "stubs/metadata.xml");
    }

    public static BusinessCentralService start(int port, String user, String key, String dataFile, String metadataFile) throws IOException {
        return new BusinessCentralService(port, user, key, dataFile, metadataFile);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public void addToken(String bearerToken) { tokens.add(bearerToken); }

    /** Single entry point for all requests; extend here for query options and writes. */
    void handle(HttpExchange ex) throws IOException {
        if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"BC\"");
            error(ex, 401, "Authentication_InvalidCredentials", "The server has rejected the client credentials.");
            return;
        }
        Target t = parse(ex.getRequestURI().getRawPath());
        if (!ex.getRequestMethod().equals("GET")) {
            ex.getResponseHeaders().set("Allow", "GET");
            error(ex, 405, "BadRequest_MethodNotAllowed", "The HTTP method is not allowed for this resource.");
            return;
        }
        if (t == null) { notFound(ex); return; }
        if (t.metadata()) {
            metadataReads++;
            if (metadata == null) { notFound(ex); return; }
            ex.getResponseHeaders().set("Content-Type", "application/xml");
            send(ex, 200, metadata);
            return;
        }
        String ctx = "http://" + host(ex) + t.base() + "/$metadata#";
        boolean api = t.form().equals(API);
        if (t.companyKey() == null) { // company list
            JsonArray list = new JsonArray();
            for (JsonElement c : companies) list.add(api ? companyFields(c.getAsJsonObject()) : wsCompany(c.getAsJsonObject()));
            json(ex, 200, collection(ctx + (api ? "companies" : "Company"), list));
            return;
        }
        JsonObject company = findCompany(t.companyKey(), api ? "id" : "name");
        if (company == null) { notFound(ex); return; }
        String companyPath = api ? "companies(" + t.companyKey() + ")" : "Company('" + URLEncoder.encode(t.companyKey().replace("'", "''"), StandardCharsets.UTF_8).replace("+", "%20") + "')";
        if (t.entitySet() == null) {
            if (!api) { notFound(ex); return; }
            JsonObject o = new JsonObject();
            o.addProperty("@odata.context", ctx + "companies/$entity");
            companyFields(company).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
            json(ex, 200, o);
            return;
        }
        JsonObject entities = company.getAsJsonObject("entities");
        JsonArray rows = entities == null ? null : entities.getAsJsonArray(t.entitySet());
        if (rows == null) { notFound(ex); return; }
        if (t.entityKey() != null) { // single row by id
            for (JsonElement r : rows) {
                JsonObject row = r.getAsJsonObject();
                if (row.has("id") && row.get("id").getAsString().equalsIgnoreCase(t.entityKey())) {
                    JsonObject o = new JsonObject();
                    o.addProperty("@odata.context", ctx + companyPath + "/" + t.entitySet() + "/$entity");
                    row.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
                    json(ex, 200, o);
                    return;
                }
            }
            notFound(ex);
            return;
        }
        json(ex, 200, collection(ctx + companyPath + "/" + t.entitySet(), rows));
    }

    /** Splits /v2.0/{env}/api/v2.0/... or /v2.0/{env}/ODataV4/... into a Target; null if not recognised. */
    static Target parse(String rawPath) {
        List<String> s = new ArrayList<>();
        for (String p : rawPath.split("/")) if (!p.isEmpty()) s.add(decode(p));
        if (s.size() < 3 || !s.get(0).equals("v2.0")) return null;
        String form;
        int i;
        if (s.get(2).equals(API) && s.size() >= 4 && s.get(3).equals("v2.0")) { form = API; i = 4; }
        else if (s.get(2).equals(WS)) { form = WS; i = 3; }
        else return null;
        String base = "/v2.0/" + rawPath.split("/+")[2] + (form.equals(API) ? "/api/v2.0" : "/ODataV4");
        List<String> rest = s.subList(i, s.size());
        if (rest.size() == 1 && rest.get(0).equals("$metadata")) return new Target(form, base, true, null, null, null);
        if (rest.isEmpty() || rest.size() > 2) return null;
        String[] c = splitKey(rest.get(0));
        if (!c[0].equals(form.equals(API) ? "companies" : "Company")) return null;
        if (c[1] == null) return rest.size() == 1 ? new Target(form, base, false, null, null, null) : null;
        if (rest.size() == 1) return new Target(form, base, false, c[1], null, null);
        String[] e = splitKey(rest.get(1));
        return new Target(form, base, false, c[1], e[0], e[1]);
    }

    /** "name(key)" -> {name, key} with quotes stripped and '' unescaped; "name" -> {name, null}. */
    static String[] splitKey(String seg) {
        int open = seg.indexOf('(');
        if (open < 0 || !seg.endsWith(")")) return new String[] {seg, null};
        String key = seg.substring(open + 1, seg.length() - 1);
        if (key.length() >= 2 && key.startsWith("'") && key.endsWith("'"))
            key = key.substring(1, key.length() - 1).replace("''", "'");
        return new String[] {seg.substring(0, open), key};
    }

    static String decode(String s) { // percent-decoding for path segments ('+' stays '+')
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    boolean authorized(String header) {
        if (header == null) return false;
        if (header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                byte[] given = Base64.getDecoder().decode(header.substring(6).trim());
                return MessageDigest.isEqual(given, basicCredentials);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return header.regionMatches(true, 0, "Bearer ", 0, 7) && tokens.contains(header.substring(7).trim());
    }

    JsonObject findCompany(String key, String field) {
        for (JsonElement c : companies) {
            JsonObject o = c.getAsJsonObject();
            if (o.has(field) && o.get(field).getAsString().equalsIgnoreCase(key)) return o;
        }
        return null;
    }

    static JsonObject companyFields(JsonObject c) {
        JsonObject o = c.deepCopy();
        o.remove("entities");
        return o;
    }

    static JsonObject wsCompany(JsonObject c) {
        JsonObject o = new JsonObject();
        o.add("Name", c.get("name"));
        o.add("Display_Name", c.get("displayName"));
        o.add("Id", c.get("id"));
        o.add("Evaluation_Company", new JsonPrimitive(false));
        return o;
    }

    static JsonObject collection(String context, JsonArray rows) {
        JsonObject o = new JsonObject();
        o.addProperty("@odata.context", context);
        o.add("value", rows);
        return o;
    }

    String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h != null ? h : "localhost:" + port();
    }

    static void notFound(HttpExchange ex) throws IOException {
        error(ex, 404, "BadRequest_NotFound", "The requested resource was not found.");
    }

    static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", err);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.getResponseHeaders().set("OData-Version", "4.0");
        send(ex, status, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", JSON);
        ex.getResponseHeaders().set("OData-Version", "4.0");
        send(ex, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        String user = null, key = null, token = null, data = "stubs/data.json", meta = "stubs/metadata.xml";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--user" -> user = args[i + 1];
                case "--key" -> key = args[i + 1];
                case "--token" -> token = args[i + 1];
                case "--data" -> data = args[i + 1];
                case "--metadata" -> meta = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        if (user == null || key == null) {
            System.err.println("Usage: --port N --user U --key K [--token T] [--data FILE] [--metadata FILE]");
            System.exit(2);
        }
        BusinessCentralService s = start(port, user, key, data, meta);
        if (token != null) s.addToken(token);
        System.out.println("Business Central stand-in listening on http://localhost:" + s.port());
    }
}
