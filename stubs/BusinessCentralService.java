// Stand-in for the Business Central OData v4 service, for tests and local runs; not the real service.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Minimal in-memory Business Central web service: API form and ODataV4 (web services) form. */
public class BusinessCentralService {
    static final String API = "api", WS = "ODataV4";
    static final String JSON = "application/json; odata.metadata=minimal";
    static final String GUID = "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final byte[] basicCredentials;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final JsonArray companies;
    private final byte[] metadata;
    /** Entity types of $metadata by qualified name, and the entity type of each entity set. */
    private final Map<String, EType> types = new HashMap<>(), sets = new HashMap<>();
    /** First member of each enum type: a new row's value. */
    private final Map<String, String> enums = new HashMap<>();
    /** Non-nullable parameters of each function import of $metadata. */
    private final Map<String, List<String>> functions = new HashMap<>();
    /** How many times $metadata was read, so that a test can see a client's cache. */
    public int metadataReads;

    /** Parsed request path: form (API or WS), base path, company key, entity set, entity key, navigation, /$count. */
    record Target(String form, String base, boolean metadata, String companyKey, String entitySet, String entityKey, String navigation, boolean count) {}

    /** Entity or complex type: qualified name, properties (name -> type), collection and single-valued navigations (name -> qualified type). */
    record EType(String name, Map<String, String> properties, Map<String, String> navigations, Map<String, String> singles) {}

    /** A request refused with a status (400 unless given) and the given error code. */
    static class BadRequest extends RuntimeException {
        final int status;
        final String code;
        BadRequest(String code, String message) { this(400, code, message); }
        BadRequest(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    /**
     * The company data is read from the file once, and every write changes only this in-memory
     * copy, so writes are lost when the process ends; Business Central stores them.
     */
    private BusinessCentralService(int port, String user, String key, String dataFile, String metadataFile) throws IOException {
        basicCredentials = (user + ":" + key).getBytes(StandardCharsets.UTF_8);
        try (Reader r = Files.newBufferedReader(Path.of(dataFile), StandardCharsets.UTF_8)) {
            companies = new Gson().fromJson(r, JsonObject.class).getAsJsonArray("companies");
        }
        metadata = Files.exists(Path.of(metadataFile)) ? Files.readAllBytes(Path.of(metadataFile)) : null;
        if (metadata != null) readModel();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            try {
                serve(ex);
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

    /** Answers a request (or a request of a $batch), one at a time: refusals become JSON errors. */
    void serve(HttpExchange ex) throws IOException {
        try {
            // The lock on companies makes requests run one at a time, including the parts of a
            // $batch, which re-enter it on the same thread. Business Central serves concurrent
            // requests in parallel.
            synchronized (companies) { handle(ex); }
        } catch (BadRequest e) {
            error(ex, e.status, e.code, e.getMessage());
        } catch (Exception e) {
            try { error(ex, 500, "Internal_ServerError", "Unexpected error: " + e); } catch (Exception ignored) { }
        }
    }

    /** Single entry point for all requests: reads, writes (POST, PATCH, DELETE) and $batch. */
    void handle(HttpExchange ex) throws IOException {
        if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"BC\"");
            error(ex, 401, "Authentication_InvalidCredentials", "The server has rejected the client credentials.");
            return;
        }
        String raw = ex.getRequestURI().getRawPath(), m = ex.getRequestMethod();
        if (m.equals("POST") && decode(raw).matches("/v2\\.0/[^/]+/(api/v2\\.0|ODataV4)/\\$batch/?")) { batch(ex); return; }
        if (m.equals("GET") && decode(raw).matches("/v2\\.0/[^/]+/(api/v2\\.0|ODataV4)/?")) { // the service document: the entity sets of $metadata
            JsonArray list = new JsonArray();
            sets.keySet().stream().sorted().forEach(n -> { JsonObject e = new JsonObject(); e.addProperty("name", n); e.addProperty("kind", "EntitySet"); e.addProperty("url", n); list.add(e); });
            json(ex, 200, collection("http://" + host(ex) + raw.replaceAll("/$", "") + "/$metadata", list));
            return;
        }
        Target t = parse(raw);
        if (t == null) { notFound(ex); return; }
        String last = t.navigation() == null ? t.entityKey() : splitKey(t.navigation())[1]; // key of the row addressed, if any
        String allow = t.metadata() || t.entitySet() == null || t.count() ? "GET" : last == null ? "GET, POST" : "GET, PATCH, DELETE";
        if (!Arrays.asList(allow.split(", ")).contains(m)) {
            ex.getResponseHeaders().set("Allow", allow);
            error(ex, 405, "BadRequest_MethodNotAllowed", "The HTTP method is not allowed for this resource.");
            return;
        }
        if (t.metadata()) {
            metadataReads++;
            if (metadata == null) { notFound(ex); return; }
            ex.getResponseHeaders().set("Content-Type", "application/xml");
            send(ex, 200, metadata);
            return;
        }
        String ctx = "http://" + host(ex) + t.base() + "/$metadata#";
        boolean api = t.form().equals(API);
        if (t.companyKey() == null) { // company list, with the navigations that $expand names
            JsonArray list = new JsonArray();
            Map<String, String> q = options(ex.getRequestURI().getRawQuery());
            for (JsonElement c : companies) {
                JsonObject o = api ? companyFields(c.getAsJsonObject()) : wsCompany(c.getAsJsonObject());
                if (api) expand(o, o, q, sets.get("companies"), c.getAsJsonObject().has("entities") ? c.getAsJsonObject().getAsJsonObject("entities") : new JsonObject());
                list.add(o);
            }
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
        if (m.equals("GET") && t.navigation() == null && functions.containsKey(t.entitySet())) { function(ex, t, ctx, entities); return; }
        JsonArray rows = entities == null ? null : entities.getAsJsonArray(t.entitySet());
        if (rows == null && m.equals("POST") && entities != null && sets.containsKey(t.entitySet())) rows = new JsonArray(); // kept by the POST
        if (rows == null) { notFound(ex); return; }
        EType type = sets.get(t.entitySet());
        Map<String, String> q = options(ex.getRequestURI().getRawQuery());
        String path = ctx + companyPath + "/" + t.entitySet(), key = t.entityKey(), segment = t.entitySet(), link = null, parent = null;
        if (t.navigation() != null) { // the rows of the set named as the navigation whose link property holds the parent's key
            int i = find(rows, key, null, null);
            if (i < 0) throw missing(segment);
            String[] n = splitKey(t.navigation());
            if (member(ex, m, type, rows.get(i).getAsJsonObject(), n[0])) return;
            EType child = type == null ? null : types.get(type.navigations().get(n[0]));
            if (child == null) { notFound(ex); return; }
            link = link(type, child);
            parent = key;
            rows = entities.has(n[0]) ? entities.getAsJsonArray(n[0]) : new JsonArray();
            type = child;
            segment = n[0];
            key = n[1];
            path += "(" + parent + ")/" + n[0];
        }
        if (!m.equals("GET")) { write(ex, m, entities, rows, type, path, segment, key, link, parent); return; }
        if (key != null) { // a single row
            int i = find(rows, key, link, parent);
            if (i < 0) throw missing(segment);
            JsonObject row = rows.get(i).getAsJsonObject(), o = new JsonObject();
            o.addProperty("@odata.context", path + "/$entity");
            out(row, select(q, type), type, path).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
            expand(o, row, q, type, entities);
            json(ex, 200, o);
            return;
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement r : rows) if (link == null || parent.equalsIgnoreCase(text(value(r.getAsJsonObject(), link)))) list.add(r.getAsJsonObject());
        read(ex, t, q, path, list, type, entities);
    }

    /** POST of a row to a set or to a row's navigation; PATCH or DELETE of a row, If-Match required. */
    void write(HttpExchange ex, String method, JsonObject entities, JsonArray rows, EType type, String path, String segment, String key, String link, String parent) throws IOException {
        JsonObject body = method.equals("DELETE") ? null : body(ex), row = new JsonObject();
        if (method.equals("POST")) {
            if (type != null) type.properties().forEach((n, edm) -> row.add(n, initial(edm)));
            merge(row, body, type);
            if (value(body, "id") == null && (type == null || "Edm.Guid".equals(type.properties().get("id")))) row.addProperty("id", UUID.randomUUID().toString());
            if (link != null) row.addProperty(link, parent);
            if ("parentId".equals(link)) row.addProperty("parentType", path.replaceAll(".*/(\\w+)\\([^)]*\\)/\\w+$", "$1")); // the parent's set, as its URL names it
            String id = text(value(row, "id"));
            if (find(rows, id, null, null) >= 0) throw new BadRequest("Internal_EntityWithSameKeyExists", "The record already exists: id='" + id + "'.");
            rows.add(row);
            if (!entities.has(segment)) entities.add(segment, rows);
            ex.getResponseHeaders().set("Location", path.replace("/$metadata#", "/") + "(" + (id.matches(GUID + "|-?\\d+") ? id : "'" + id.replace("'", "''") + "'") + ")");
            entity(ex, 201, path, row, type);
            return;
        }
        int i = find(rows, key, link, parent);
        if (i < 0) throw missing(segment);
        String match = String.join(",", ex.getRequestHeaders().getOrDefault("If-Match", List.of())).trim(), tag = etag(rows.get(i).getAsJsonObject()).substring(2);
        if (match.isEmpty()) throw new BadRequest(428, "Request_PreconditionRequired", "An If-Match header is required: the record's @odata.etag, or *.");
        if (!match.equals("*") && Arrays.stream(match.split(",")).noneMatch(e -> e.trim().replaceFirst("^W/", "").equals(tag)))
            throw new BadRequest(412, "Request_EntityChanged", "Another user has already changed the record.");
        if (body == null) {
            rows.remove(i);
            send(ex, 204, new byte[0]);
            return;
        }
        rows.get(i).getAsJsonObject().entrySet().forEach(e -> row.add(e.getKey(), e.getValue().deepCopy()));
        merge(row, body, type);
        if (!key.equalsIgnoreCase(text(value(row, "id")))) throw bad("The key 'id' cannot be changed.");
        rows.set(i, row);
        entity(ex, 200, path, row, type);
    }

    /** A row written: the entity with @odata.context, @odata.etag and an ETag header. */
    static void entity(HttpExchange ex, int status, String path, JsonObject row, EType type) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("@odata.context", path + "/$entity");
        out(row, null, type, path).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        ex.getResponseHeaders().set("ETag", etag(row));
        json(ex, status, o);
    }

    /** Copies the body's properties, each checked against the type, onto the row. */
    static void merge(JsonObject row, JsonObject body, EType type) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) // but instance annotations such as @odata.etag
            if (!e.getKey().contains("@")) row.add(property(type, e.getKey()), e.getValue().deepCopy());
    }

    /** A new row's value of a property not given: "", 0, false, the first enum member, a zero GUID or date; complex: of its properties. */
    JsonElement initial(String edm) {
        EType complex = types.get(edm);
        if (complex != null) {
            JsonObject o = new JsonObject();
            complex.properties().forEach((n, t) -> o.add(n, initial(t)));
            return o;
        }
        if (edm.matches("Edm\\.(Decimal|Double|Single|Int\\d+|S?Byte)")) return new JsonPrimitive(0);
        if (edm.equals("Edm.Boolean")) return new JsonPrimitive(false);
        String v = enums.containsKey(edm) ? enums.get(edm) : Map.of("Edm.String", "", "Edm.Guid", "00000000-0000-0000-0000-000000000000",
                "Edm.Date", "0001-01-01", "Edm.DateTimeOffset", "0001-01-01T00:00:00Z").get(edm);
        return v == null ? JsonNull.INSTANCE : new JsonPrimitive(v);
    }

    static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (text.trim().startsWith("<")) return atomEntry(text);
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (Exception ignored) { }
        throw bad("The request body must be a JSON object or an Atom entry.");
    }

    /** The m:properties of an Atom entry as a JSON object: m:null as null, m:type Edm.Boolean and numeric types as such, else text. */
    static JsonObject atomEntry(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        JsonObject o = new JsonObject();
        NodeList properties = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagNameNS("*", "properties");
        for (org.w3c.dom.Node n = properties.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element p)) continue;
            String type = p.getAttribute("m:type"), v = p.getTextContent();
            o.add(p.getLocalName(), p.getAttribute("m:null").equals("true") ? JsonNull.INSTANCE : type.equals("Edm.Boolean") ? new JsonPrimitive(Boolean.parseBoolean(v))
                    : type.matches("Edm\\.(Decimal|Double|Single|Int\\d+|S?Byte)") ? new JsonPrimitive(new BigDecimal(v)) : new JsonPrimitive(v));
        }
        return o;
    }

    /** Index of the row whose id is the key (and, under a navigation, whose link property holds the parent's key), else -1. */
    static int find(JsonArray rows, String key, String link, String parent) {
        for (int i = 0; i < rows.size(); i++) {
            JsonObject r = rows.get(i).getAsJsonObject();
            if (key.equalsIgnoreCase(text(value(r, "id"))) && (link == null || parent.equalsIgnoreCase(text(value(r, link))))) return i;
        }
        return -1;
    }

    static BadRequest missing(String segment) {
        return new BadRequest(404, "BadRequest_NotFound", "Resource not found for the segment '" + segment + "'.");
    }

    /** Under a row: POST of the bound action Microsoft.NAV.post of a sales invoice (Draft becomes Open), GET of a stream
     *  property (its bytes, base64 in the data) or of property/$value (as text); false if the segment is none of them. */
    static boolean member(HttpExchange ex, String method, EType type, JsonObject row, String segment) throws IOException {
        // Here posting only turns a Draft status into Open. Business Central's post action posts
        // the invoice and creates the posted document and its entries, which this leaves out.
        if (method.equals("POST") && segment.equals("Microsoft.NAV.post") && type != null && type.name().equals("Microsoft.NAV.salesInvoice")) {
            if (!"Draft".equals(value(row, "status"))) throw new BadRequest("Application_DialogException", "The action can be applied to a draft invoice only.");
            row.addProperty("status", "Open");
            send(ex, 204, new byte[0]);
            return true;
        }
        String name = segment.replaceFirst("/\\$value$", ""), edm = type == null ? null : type.properties().get(name);
        if (!method.equals("GET") || edm == null || !edm.equals("Edm.Stream") && name.equals(segment)) return false;
        Object v = value(row, name);
        ex.getResponseHeaders().set("Content-Type", edm.equals("Edm.Stream") ? "application/octet-stream" : "text/plain");
        send(ex, v == null ? 204 : 200, v == null ? new byte[0] : edm.equals("Edm.Stream") ? Base64.getDecoder().decode(text(v)) : text(v).getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /** An unbound function, customerBalance(customerNumber='..',asOfDate=..): the total of the customer's Open invoices (of
     *  asOfDate or before). Parameters: 'text' ('' a quote) or bare; those non-nullable in $metadata are required. */
    void function(HttpExchange ex, Target t, String ctx, JsonObject entities) throws IOException {
        // Every function import of $metadata is answered here with this customer-balance sum,
        // whatever its name, while Business Central runs each function's own code.
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=('(?:[^']|'')*'|[^,]*)").matcher(t.entityKey() == null ? "" : t.entityKey());
        while (m.find()) if (!m.group(2).equals("null")) p.put(m.group(1), m.group(2).matches("'.*'") ? m.group(2).substring(1, m.group(2).length() - 1).replace("''", "'") : m.group(2));
        for (String name : functions.get(t.entitySet()))
            if (!p.containsKey(name)) throw bad("The parameter '" + name + "' of the function '" + t.entitySet() + "' is not nullable and must be given.");
        String asOf = p.get("asOfDate");
        if (asOf != null && !asOf.matches("\\d{4}-\\d\\d-\\d\\d")) throw bad("Invalid value '" + asOf + "' for the parameter 'asOfDate' of type Edm.Date.");
        JsonArray none = new JsonArray(), customers = entities != null && entities.has("customers") ? entities.getAsJsonArray("customers") : none;
        BigDecimal sum = BigDecimal.ZERO;
        for (JsonElement c : customers)
            if (p.get("customerNumber").equals(value(c.getAsJsonObject(), "number")))
                for (JsonElement i : entities.has("salesInvoices") ? entities.getAsJsonArray("salesInvoices") : none) {
                    JsonObject r = i.getAsJsonObject();
                    if (equal(value(r, "customerId"), value(c.getAsJsonObject(), "id")) && "Open".equals(value(r, "status"))
                            && (asOf == null || text(value(r, "invoiceDate")).compareTo(asOf) <= 0)) sum = sum.add((BigDecimal) value(r, "totalAmountIncludingTax"));
                }
        JsonObject o = new JsonObject();
        o.addProperty("@odata.context", ctx + "Edm.Decimal");
        o.addProperty("value", sum);
        json(ex, 200, o);
    }

    /** The property of the child type that holds its parent's key: <parent type>Id, journalId, parentId or appliesToId if it has one, else documentId; none for a company's rows. */
    static String link(EType parent, EType child) {
        if (parent.name().endsWith(".company")) return null;
        for (String link : List.of(parent.name().replaceAll(".*\\.", "") + "Id", "journalId", "parentId", "appliesToId"))
            if (child != null && child.properties().containsKey(link)) return link;
        return "documentId";
    }

    static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";\\s]+)");

    /** $batch (multipart/mixed): each application/http part is served as a request of its own, each changeset all or nothing. */
    void batch(HttpExchange ex) throws IOException {
        Matcher b = BOUNDARY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) throw bad("A $batch request must be multipart/mixed with a boundary.");
        String id = "batchresponse_" + UUID.randomUUID();
        StringBuilder out = new StringBuilder();
        for (String part : parts(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), b.group(1))) {
            String[] h = head(part);
            Matcher c = BOUNDARY.matcher(h[0]);
            String answer = "", set = "", cs = "changesetresponse_" + UUID.randomUUID();
            if (!c.find()) answer = call(ex, part).part();
            else { // a changeset: its first failure is its only answer, and undoes the rest
                JsonArray before = companies.deepCopy();
                for (String request : parts(h[1], c.group(1))) {
                    Call call = call(ex, request);
                    if (call.status >= 400) { answer = call.part(); break; }
                    set += "--" + cs + "\r\n" + call.part();
                }
                if (!answer.isEmpty()) for (int i = 0; i < before.size(); i++) companies.set(i, before.get(i));
                else answer = "Content-Type: multipart/mixed; boundary=" + cs + "\r\n\r\n" + set + "--" + cs + "--\r\n";
            }
            out.append("--").append(id).append("\r\n").append(answer);
        }
        ex.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=" + id);
        ex.getResponseHeaders().set("OData-Version", "4.0");
        send(ex, 200, out.append("--").append(id).append("--\r\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Serves an application/http part (MIME headers, blank line, request line, headers, blank line, body) with the batch's
     *  credentials, its URL taken relative to the batch's. */
    Call call(HttpExchange batch, String part) throws IOException {
        String[] mime = head(part), http = head(mime[1].stripLeading()), lines = http[0].split("\\r?\\n"), line = lines[0].split("\\s+");
        URI uri = null;
        try {
            uri = URI.create("http://" + host(batch) + batch.getRequestURI().getRawPath()).resolve(line.length > 1 ? line[1] : " ");
        } catch (IllegalArgumentException ignored) { }
        Call call = new Call(line[0].toUpperCase(), uri, header(mime[0], "Content-ID"), http[1].getBytes(StandardCharsets.UTF_8));
        for (String l : Arrays.copyOfRange(lines, 1, lines.length))
            if (l.contains(":")) call.request.add(l.substring(0, l.indexOf(':')).trim(), l.substring(l.indexOf(':') + 1).trim());
        for (String h : List.of("Authorization", "Host"))
            if (!call.request.containsKey(h) && batch.getRequestHeaders().containsKey(h)) call.request.set(h, batch.getRequestHeaders().getFirst(h));
        if (uri == null) error(call, 400, "BadRequest", "Invalid request line '" + lines[0] + "' in $batch.");
        else serve(call);
        return call;
    }

    /** The body parts between "--boundary" delimiter lines (RFC 2046), without preamble and epilogue. */
    static List<String> parts(String body, String boundary) {
        String[] s = ("\r\n" + body).split("\\r?\\n--" + Pattern.quote(boundary) + "(?=--|[ \\t]*(\\r?\\n|$))", -1);
        List<String> parts = new ArrayList<>();
        for (int i = 1; i < s.length && !s[i].startsWith("--"); i++) parts.add(s[i].replaceFirst("^[ \\t]*\\r?\\n", ""));
        return parts;
    }

    /** {header lines up to the first empty line, the rest}. */
    static String[] head(String text) {
        String[] s = ("\n" + text).split("\\r?\\n\\r?\\n", 2);
        return new String[] {s[0].trim(), s.length > 1 ? s[1] : ""};
    }

    static String header(String lines, String name) {
        Matcher m = Pattern.compile("(?im)^" + name + ":[ \\t]*(.*?)[ \\t]*$").matcher(lines);
        return m.find() ? m.group(1) : "";
    }

    /** A request of a $batch, served like any other; its response stays here. */
    static final class Call extends HttpExchange {
        final String method, contentId;
        final URI uri;
        final byte[] body;
        final Headers request = new Headers(), response = new Headers();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status;

        Call(String method, URI uri, String contentId, byte[] body) { this.method = method; this.uri = uri; this.contentId = contentId; this.body = body; }

        /** The response as an application/http part: MIME headers, blank line, status line, headers, blank line, body. */
        String part() {
            StringBuilder s = new StringBuilder("Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n");
            if (!contentId.isEmpty()) s.append("Content-ID: ").append(contentId).append("\r\n");
            s.append("\r\nHTTP/1.1 ").append(status).append(switch (status) {
                case 200 -> " OK"; case 201 -> " Created"; case 204 -> " No Content"; case 400 -> " Bad Request"; case 401 -> " Unauthorized";
                case 404 -> " Not Found"; case 405 -> " Method Not Allowed"; case 412 -> " Precondition Failed"; case 428 -> " Precondition Required";
                default -> " Internal Server Error"; }).append("\r\n");
            response.forEach((k, v) -> v.forEach(x -> s.append(Pattern.compile("(^|-)[a-z]").matcher(k).replaceAll(m -> m.group().toUpperCase()) // Content-Type
                    .replace("Odata", "OData").replace("Etag", "ETag")).append(": ").append(x).append("\r\n")));
            return s.append("\r\n").append(out.toString(StandardCharsets.UTF_8)).append("\r\n").toString();
        }

        public Headers getRequestHeaders() { return request; }
        public Headers getResponseHeaders() { return response; }
        public URI getRequestURI() { return uri; }
        public String getRequestMethod() { return method; }
        /**
         * getHttpContext, getRemoteAddress and getLocalAddress give null here, whereas an exchange
         * of the JDK's HttpServer returns its context and the peer and local addresses.
         */
        public HttpContext getHttpContext() { return null; }
        /**
         * close does nothing here, while the JDK's exchange closes its streams and ends the
         * exchange.
         */
        public void close() { }
        /**
         * Each call gives a fresh stream from the start of the body, whereas the JDK's exchange
         * hands back one stream that reading uses up.
         */
        public InputStream getRequestBody() { return new ByteArrayInputStream(body); }
        public OutputStream getResponseBody() { return out; }
        /**
         * Only the status is kept here and the length is ignored. The JDK's exchange sends the
         * status line and headers at this point, and a length of -1 there means no body.
         */
        public void sendResponseHeaders(int code, long length) { status = code; }
        public InetSocketAddress getRemoteAddress() { return null; }
        public int getResponseCode() { return status; }
        public InetSocketAddress getLocalAddress() { return null; }
        public String getProtocol() { return "HTTP/1.1"; }
        /**
         * Attributes are not stored here, so getAttribute gives null even after setAttribute,
         * unlike the JDK's exchange, which keeps them.
         */
        public Object getAttribute(String name) { return null; }
        public void setAttribute(String name, Object value) { }
        /**
         * The given streams are ignored here, whereas the JDK's exchange uses them in place of its
         * own, as filters do when they wrap it.
         */
        public void setStreams(InputStream in, OutputStream out) { }
        public HttpPrincipal getPrincipal() { return null; }
    }

    /**
     * The rows of the set named as the navigation whose link property holds the row's id; of a single-valued navigation,
     * the row of its type's set whose id the row's <navigation>Id holds; null if no such navigation.
     */
    List<JsonObject> children(JsonObject entities, EType type, String navigation, JsonObject row) {
        String child = type == null ? null : type.navigations().get(navigation), single = type == null ? null : type.singles().get(navigation);
        if (child == null && single == null) return null;
        String set = single == null ? navigation : sets.entrySet().stream().filter(s -> s.getValue() != null && s.getValue().name().equals(single)).map(Map.Entry::getKey).findFirst().orElse("");
        String link = single == null ? link(type, types.get(child)) : "id", key = String.valueOf(text(value(row, single == null ? "id" : navigation + "Id")));
        List<JsonObject> list = new ArrayList<>();
        JsonArray all = entities.has(set) ? entities.getAsJsonArray(set) : new JsonArray();
        for (JsonElement r : all) if (link == null || key.equalsIgnoreCase(text(value(r.getAsJsonObject(), link)))) list.add(r.getAsJsonObject());
        return list;
    }

    /** $expand=navigation($select=..;$filter=..;$orderby=..;$expand=..): the row's navigation, with those options. */
    void expand(JsonObject o, JsonObject row, Map<String, String> q, EType type, JsonObject entities) {
        String e = q.getOrDefault("$expand", "").trim();
        if (e.isEmpty()) return;
        Matcher m = Pattern.compile("(\\w+)(?:\\((.*)\\))?").matcher(e);
        if (!m.matches()) throw bad("Invalid $expand '" + e + "'.");
        Map<String, String> inner = new HashMap<>();
        for (String option : m.group(2) == null ? new String[0] : m.group(2).split(";(?![^(]*\\))")) inner.put(option.replaceAll("=.*", ""), option.replaceAll("^[^=]*=", ""));
        List<JsonObject> rows = children(entities, type, m.group(1), row);
        if (rows == null) throw new BadRequest("BadRequest_NotFound", "Could not find a navigation property named '" + m.group(1) + "' on type '" + type.name() + "'.");
        EType child = types.get(type.navigations().getOrDefault(m.group(1), type.singles().get(m.group(1))));
        if (inner.containsKey("$filter")) rows = rows.stream().filter(new Filter(inner.get("$filter"), child).parse()).toList();
        JsonArray value = new JsonArray();
        for (JsonObject r : rows.stream().sorted(order(inner, child)).toList()) {
            JsonObject c = out(r, select(inner, child), child, null);
            expand(c, r, inner, child, entities);
            value.add(c);
        }
        o.add(m.group(1), type.singles().containsKey(m.group(1)) ? value.isEmpty() ? JsonNull.INSTANCE : value.get(0) : value);
    }

    /** Query options on a collection, paged by Prefer: odata.maxpagesize. */
    void read(HttpExchange ex, Target t, Map<String, String> q, String context, List<JsonObject> rows, EType type, JsonObject entities) throws IOException {
        if (q.containsKey("$filter")) rows = rows.stream().filter(new Filter(q.get("$filter"), type).parse()).toList();
        if (t.count()) {
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            send(ex, 200, String.valueOf(rows.size()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Comparator<JsonObject> order = order(q, type);
        Set<String> select = select(q, type);
        int skip = number(q, "$skip", 0), top = number(q, "$top", Integer.MAX_VALUE), from = number(q, "$skiptoken", 0), max = maxPageSize(ex);
        List<JsonObject> page = rows.stream().sorted(order).skip(skip).limit(top).skip(from).toList();
        boolean more = max > 0 && page.size() > max;
        JsonObject o = new JsonObject();
        o.addProperty("@odata.context", context);
        if ("true".equals(q.get("$count"))) o.addProperty("@odata.count", rows.size());
        JsonArray value = new JsonArray();
        for (JsonObject r : more ? page.subList(0, max) : page) {
            JsonObject row = out(r, select, type, context);
            expand(row, r, q, type, entities);
            value.add(row);
        }
        o.add("value", value);
        if ("atom".equals(q.get("$format"))) { atom(ex, t.entitySet(), value); return; }
        if (more) o.addProperty("@odata.nextLink", nextLink(ex, from + max));
        if (max > 0) ex.getResponseHeaders().set("Preference-Applied", "odata.maxpagesize=" + max);
        json(ex, 200, o);
    }

    /** A feed in Atom ($format=atom): its title, and an entry per row with the row's primitive properties as d:name elements. */
    static void atom(HttpExchange ex, String title, JsonArray rows) throws IOException {
        StringBuilder b = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"http://docs.oasis-open.org/odata/ns/data\" xmlns:m=\"http://docs.oasis-open.org/odata/ns/metadata\"><title>" + title + "</title>");
        for (JsonElement r : rows) {
            b.append("<entry><content type=\"application/xml\"><m:properties>");
            r.getAsJsonObject().entrySet().stream().filter(e -> e.getValue().isJsonPrimitive() && !e.getKey().contains("@")).forEach(e -> b.append("<d:" + e.getKey()
                    + (e.getValue().getAsJsonPrimitive().isString() ? "" : " m:type=\"Edm." + (e.getValue().getAsJsonPrimitive().isBoolean() ? "Boolean" : "Decimal") + "\"") + ">"
                    + e.getValue().getAsString().replace("&", "&amp;").replace("<", "&lt;") + "</d:" + e.getKey() + ">"));
            b.append("</m:properties></content></entry>");
        }
        ex.getResponseHeaders().set("Content-Type", "application/atom+xml");
        send(ex, 200, b.append("</feed>").toString().getBytes(StandardCharsets.UTF_8));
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
        if (rest.size() == 1 && rest.get(0).equals("$metadata")) return new Target(form, base, true, null, null, null, null, false);
        if (rest.isEmpty() || rest.size() > 4) return null;
        String[] c = splitKey(rest.get(0));
        if (!c[0].equals(form.equals(API) ? "companies" : "Company")) return null;
        if (c[1] == null) return rest.size() == 1 ? new Target(form, base, false, null, null, null, null, false) : null;
        if (rest.size() == 1) return new Target(form, base, false, c[1], null, null, null, false);
        String[] e = splitKey(rest.get(1));
        // set | set(key) | set/$count | set(key)/navigation | set(key)/navigation/$count | set(key)/property/$value
        boolean count = rest.size() > 2 && rest.get(rest.size() - 1).equals("$count"), value = rest.size() == 4 && rest.get(3).equals("$value");
        int navs = rest.size() - 2 - (count || value ? 1 : 0);
        if (navs > 1 || navs == 1 && e[1] == null || navs == 0 && count && e[1] != null) return null;
        return new Target(form, base, false, c[1], e[0], e[1], navs == 1 ? rest.get(2) + (value ? "/$value" : "") : null, count);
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
        // A bearer token is accepted when it equals a string given to addToken. Unlike Business
        // Central, there is no check of a signed OAuth access token's signature, issuer or expiry.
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
        // Evaluation_Company is always false here, whereas Business Central reports each company's
        // own setting.
        o.add("Evaluation_Company", new JsonPrimitive(false));
        return o;
    }

    static JsonObject collection(String context, JsonArray rows) {
        JsonObject o = new JsonObject();
        o.addProperty("@odata.context", context);
        o.add("value", rows);
        return o;
    }

    /** Entity types and entity sets of $metadata; if it is unreadable, properties go unchecked. */
    void readModel() {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(metadata)).getDocumentElement();
            Map<String, List<String>> required = new HashMap<>(); // of each function by qualified name
            for (Element s : elements(root, "Schema")) {
                String ns = s.getAttribute("Namespace") + ".";
                for (String tag : List.of("EntityType", "ComplexType"))
                    for (Element e : elements(s, tag)) {
                        EType t = new EType(ns + e.getAttribute("Name"), new LinkedHashMap<>(), new HashMap<>(), new HashMap<>());
                        for (Element p : elements(e, "Property")) t.properties().put(p.getAttribute("Name"), p.getAttribute("Type"));
                        for (Element n : elements(e, "NavigationProperty"))
                            (n.getAttribute("Type").startsWith("Collection(") ? t.navigations() : t.singles()).put(n.getAttribute("Name"), n.getAttribute("Type").replaceAll("Collection\\((.*)\\)", "$1"));
                        types.put(t.name(), t);
                    }
                for (Element e : elements(s, "EnumType"))
                    enums.put(ns + e.getAttribute("Name"), elements(e, "Member").stream().map(m -> m.getAttribute("Name")).findFirst().orElse(""));
                for (Element f : elements(s, "Function"))
                    required.put(ns + f.getAttribute("Name"), elements(f, "Parameter").stream().filter(p -> p.getAttribute("Nullable").equals("false")).map(p -> p.getAttribute("Name")).toList());
            }
            for (Element s : elements(root, "EntitySet")) sets.put(s.getAttribute("Name"), types.get(s.getAttribute("EntityType")));
            for (Element f : elements(root, "FunctionImport")) functions.put(f.getAttribute("Name"), required.getOrDefault(f.getAttribute("Function"), List.of()));
        } catch (Exception e) {
            System.err.println("Unreadable $metadata: " + e);
        }
    }

    static List<Element> elements(Element parent, String tag) {
        NodeList l = parent.getElementsByTagName(tag);
        List<Element> r = new ArrayList<>();
        for (int i = 0; i < l.getLength(); i++) r.add((Element) l.item(i));
        return r;
    }

    /** Query string -> decoded options ('+' is a space). */
    static Comparator<JsonObject> order(Map<String, String> q, EType type) {
        Comparator<JsonObject> order = (a, b) -> 0;
        for (String by : q.getOrDefault("$orderby", "").split(",")) {
            String[] p = by.trim().split("\\s+");
            if (by.isBlank()) continue;
            if (p.length > 2 || p.length == 2 && !p[1].matches("asc|desc")) throw bad("Invalid $orderby item '" + by.trim() + "'.");
            String name = property(type, p[0]);
            Comparator<JsonObject> c = Comparator.comparing(r -> value(r, name), Comparator.nullsFirst(BusinessCentralService::compare));
            order = order.thenComparing(p.length == 2 && p[1].equals("desc") ? c.reversed() : c);
        }
        return order;
    }

    static Map<String, String> options(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        for (String p : rawQuery == null ? new String[0] : rawQuery.split("&"))
            q.put(URLDecoder.decode(p.replaceAll("=.*", ""), StandardCharsets.UTF_8), URLDecoder.decode(p.replaceAll("^[^=]*=?", ""), StandardCharsets.UTF_8));
        return q;
    }

    static Set<String> select(Map<String, String> q, EType type) {
        String s = q.getOrDefault("$select", "*").trim();
        return s.equals("*") ? null : Arrays.stream(s.split(",")).map(n -> property(type, n.trim())).collect(Collectors.toSet());
    }

    /** Checks a property name (or path a/b) against the entity type, when the type is known. */
    static String property(EType type, String name) {
        if (!name.matches("[A-Za-z_]\\w*(/[A-Za-z_]\\w*)*")) throw bad("Invalid property name '" + name + "'.");
        String first = name.split("/")[0];
        if (type != null && !type.properties().containsKey(first))
            throw new BadRequest("BadRequest_NotFound", "Could not find a property named '" + first + "' on type '" + type.name() + "'.");
        return name;
    }

    static int number(Map<String, String> q, String option, int otherwise) {
        String v = q.get(option);
        if (v != null && !v.matches("\\d{1,9}")) throw bad("Invalid value '" + v + "' for " + option + ".");
        return v == null ? otherwise : Integer.parseInt(v);
    }

    /** N of "Prefer: odata.maxpagesize=N" (among other preferences), else 0. */
    static int maxPageSize(HttpExchange ex) {
        String prefer = String.join(",", ex.getRequestHeaders().getOrDefault("Prefer", List.of()));
        Matcher m = Pattern.compile("(?i)\\bodata\\.maxpagesize\\s*=\\s*(\\d{1,9})\\b").matcher(prefer);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** The same request with $skiptoken = rows of the $skip/$top window sent so far. */
    String nextLink(HttpExchange ex, int skiptoken) {
        String raw = ex.getRequestURI().getRawQuery();
        return "http://" + host(ex) + ex.getRequestURI().getRawPath() + "?" + (raw == null ? "" : Arrays.stream(raw.split("&"))
                .filter(p -> !p.matches("(\\$|%24)skiptoken=.*")).map(p -> p + "&").collect(Collectors.joining())) + "$skiptoken=" + skiptoken;
    }

    /** The row's etag (a hash of the row, like BC's W/"JzE7Jyc=") and its (selected) properties; a stream property not as
     *  its content but as its @odata.mediaReadLink under the set's URL (none without it). */
    static JsonObject out(JsonObject row, Set<String> select, EType type, String set) {
        JsonObject o = new JsonObject();
        o.addProperty("@odata.etag", etag(row));
        Predicate<String> stream = n -> type != null && "Edm.Stream".equals(type.properties().get(n));
        row.entrySet().forEach(e -> { if ((select == null || select.contains(e.getKey())) && !stream.test(e.getKey())) o.add(e.getKey(), e.getValue()); });
        if (type != null && set != null) type.properties().keySet().forEach(n -> { if (stream.test(n) && (select == null || select.contains(n)))
            o.addProperty(n + "@odata.mediaReadLink", set.replace("/$metadata#", "/") + "(" + text(value(row, "id")) + ")/" + n); });
        return o;
    }

    static String etag(JsonObject row) {
        String tag = "'" + (row.toString().hashCode() & 0x7fffffff) + ";'";
        return "W/\"" + Base64.getEncoder().encodeToString(tag.getBytes(StandardCharsets.UTF_8)) + "\"";
    }

    /** Value of a property (or path a/b): BigDecimal, Boolean, String or null. */
    static Object value(JsonObject row, String path) {
        JsonElement e = row;
        for (String p : path.split("/")) e = e != null && e.isJsonObject() ? e.getAsJsonObject().get(p) : null;
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) return e.toString();
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isNumber() ? p.getAsBigDecimal() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
    }

    static String text(Object v) { return v instanceof BigDecimal d ? d.toPlainString() : String.valueOf(v); }

    /** Numbers numerically, booleans, GUIDs ignoring case, the rest as strings; both non-null. */
    static int compare(Object a, Object b) {
        if (a instanceof BigDecimal x && b instanceof BigDecimal y) return x.compareTo(y);
        if (a instanceof Boolean x && b instanceof Boolean y) return x.compareTo(y);
        String s = text(a), u = text(b);
        return s.matches(GUID) && u.matches(GUID) ? s.compareToIgnoreCase(u) : s.compareTo(u);
    }

    static boolean equal(Object a, Object b) { return a == null || b == null ? a == b : compare(a, b) == 0; }

    static BadRequest bad(String message) { return new BadRequest("BadRequest", message); }

    /** $filter as a predicate on rows: eq ne gt ge lt le, in, and/or/not, parentheses, contains/startswith/endswith, tolower/toupper. */
    static final class Filter {
        interface E { Object at(JsonObject row); }
        final List<String> tokens = new ArrayList<>();
        final EType type;
        int i;

        Filter(String text, EType type) {
            this.type = type;
            Matcher m = Pattern.compile("\\s*('(?:[^']|'')*'|[(),]|[^\\s(),']+)").matcher(text);
            int end = 0;
            while (m.find() && m.start() == end) { tokens.add(m.group(1)); end = m.end(); }
            if (!text.substring(end).isBlank()) throw bad("Syntax error at position " + end + " in $filter.");
        }

        Predicate<JsonObject> parse() {
            Predicate<JsonObject> p = or();
            if (i < tokens.size()) throw bad("Syntax error at '" + tokens.get(i) + "' in $filter.");
            return p;
        }

        Predicate<JsonObject> or() {
            Predicate<JsonObject> p = and();
            while (accept("or")) p = p.or(and());
            return p;
        }

        Predicate<JsonObject> and() {
            Predicate<JsonObject> p = not();
            while (accept("and")) p = p.and(not());
            return p;
        }

        /** not x, (x), a in (b, c), a op b, or a boolean operand such as contains(a, b). */
        Predicate<JsonObject> not() {
            if (accept("not")) return not().negate();
            if (accept("(")) {
                Predicate<JsonObject> p = or();
                expect(")");
                return p;
            }
            E left = operand();
            if (accept("in")) {
                List<E> values = list();
                return r -> values.stream().anyMatch(v -> equal(left.at(r), v.at(r)));
            }
            String op = i < tokens.size() ? tokens.get(i) : "";
            if (!op.matches("eq|ne|gt|ge|lt|le")) return r -> Boolean.TRUE.equals(left.at(r));
            i++;
            E right = operand();
            return r -> {
                Object a = left.at(r), b = right.at(r);
                if (op.matches("eq|ne")) return equal(a, b) == op.equals("eq");
                if (a == null || b == null) return false;
                int c = compare(a, b);
                return (c < 0 ? "lt le" : c > 0 ? "gt ge" : "ge le").contains(op); // the operators that hold
            };
        }

        /** A function call, a literal ('text', number, true/false/null, GUID, date, datetime) or a property. */
        E operand() {
            if (i >= tokens.size()) throw bad("Unexpected end of $filter.");
            String t = tokens.get(i++);
            if (t.matches("tolower|toupper|contains|startswith|endswith") && i < tokens.size() && tokens.get(i).equals("(")) {
                List<E> a = list();
                return r -> {
                    Object x = a.get(0).at(r), y = a.size() > 1 ? a.get(1).at(r) : "";
                    if (x == null || y == null) return null;
                    String s = text(x), u = text(y);
                    return t.equals("tolower") ? s.toLowerCase() : t.equals("toupper") ? s.toUpperCase()
                            : t.equals("contains") ? s.contains(u) : t.equals("startswith") ? s.startsWith(u) : s.endsWith(u);
                };
            }
            Object literal = t.startsWith("'") ? t.substring(1, t.length() - 1).replace("''", "'")
                    : t.matches("true|false") ? (Object) Boolean.valueOf(t)
                    : t.matches("[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?") ? new BigDecimal(t)
                    : t.matches(GUID + "|\\d{4}-\\d\\d-\\d\\d(T[\\d:.]+(Z|[+-]\\d\\d:\\d\\d)?)?") ? t : null;
            if (literal != null || t.equals("null")) return r -> literal;
            String name = property(type, t);
            return r -> value(r, name);
        }

        List<E> list() { // ( operand, ... )
            expect("(");
            List<E> l = new ArrayList<>();
            do l.add(operand()); while (accept(","));
            expect(")");
            return l;
        }

        boolean accept(String token) {
            boolean yes = i < tokens.size() && tokens.get(i).equals(token);
            if (yes) i++;
            return yes;
        }

        void expect(String token) {
            if (!accept(token)) throw bad("Expected '" + token + "' in $filter.");
        }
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
        String user = null, key = null, token = null, signin = null, data = "stubs/data.json", meta = "stubs/metadata.xml";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--user" -> user = args[i + 1];
                case "--key" -> key = args[i + 1];
                case "--token" -> token = args[i + 1];
                case "--data" -> data = args[i + 1];
                case "--metadata" -> meta = args[i + 1];
                case "--signin" -> signin = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        if (user == null || key == null) {
            System.err.println("Usage: --port N --user U --key K [--token T] [--data FILE] [--metadata FILE] [--signin PORT]");
            System.exit(2);
        }
        BusinessCentralService s = start(port, user, key, data, meta);
        if (token != null) s.addToken(token);
        System.out.println("Business Central stand-in listening on http://localhost:" + s.port());
        if (signin != null) System.out.println("Sign-in stand-in listening on http://localhost:" + SignInService.start(Integer.parseInt(signin), s).port() + "/");
    }
}
