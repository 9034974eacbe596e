// Stand-in for the Business Central OData v4 service, for tests and local runs; not the real service.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    /** How many times $metadata was read, so that a test can see a client's cache. */
    public int metadataReads;

    /** Parsed request path: form (API or WS), base path, company key, entity set, entity key, navigation, /$count. */
    record Target(String form, String base, boolean metadata, String companyKey, String entitySet, String entityKey, String navigation, boolean count) {}

    /** Entity type: qualified name, property names, collection navigations (name -> qualified type). */
    record EType(String name, Set<String> properties, Map<String, String> navigations) {}

    /** A request refused with 400 and the given error code. */
    static class BadRequest extends RuntimeException {
        final String code;
        BadRequest(String code, String message) { super(message); this.code = code; }
    }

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
                handle(ex);
            } catch (BadRequest e) {
                error(ex, 400, e.code, e.getMessage());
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
        EType type = sets.get(t.entitySet());
        Map<String, String> q = options(ex.getRequestURI().getRawQuery());
        String path = ctx + companyPath + "/" + t.entitySet(), key = t.entityKey();
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement r : rows) list.add(r.getAsJsonObject());
        if (key != null) { // single row by id, or a collection navigation of it
            JsonObject row = list.stream().filter(r -> r.has("id") && r.get("id").getAsString().equalsIgnoreCase(key)).findFirst().orElse(null);
            if (row == null) { notFound(ex); return; }
            if (t.navigation() == null) {
                JsonObject o = new JsonObject();
                o.addProperty("@odata.context", path + "/$entity");
                out(row, select(q, type)).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
                expand(o, row, q, type, entities);
                json(ex, 200, o);
                return;
            }
            list = children(entities, type, t.navigation(), key);
            if (list == null) { notFound(ex); return; }
            type = types.get(type.navigations().get(t.navigation()));
            path += "(" + key + ")/" + t.navigation();
        }
        read(ex, t, q, path, list, type, entities);
    }

    /** The rows of the set named as the navigation whose <parent type>Id (else documentId) is the key; null if no such navigation. */
    List<JsonObject> children(JsonObject entities, EType type, String navigation, String key) {
        String child = type == null ? null : type.navigations().get(navigation);
        if (child == null) return null;
        String link = type.name().replaceAll(".*\\.", "") + "Id";
        if (types.get(child) == null || !types.get(child).properties().contains(link)) link = "documentId";
        List<JsonObject> list = new ArrayList<>();
        JsonArray all = entities.has(navigation) ? entities.getAsJsonArray(navigation) : new JsonArray();
        for (JsonElement r : all) if (key.equalsIgnoreCase(text(value(r.getAsJsonObject(), link)))) list.add(r.getAsJsonObject());
        return list;
    }

    /** $expand=navigation($select=..;$filter=..;$orderby=..): the row's collection navigation, with those options. */
    void expand(JsonObject o, JsonObject row, Map<String, String> q, EType type, JsonObject entities) {
        String e = q.getOrDefault("$expand", "").trim();
        if (e.isEmpty()) return;
        Matcher m = Pattern.compile("(\\w+)(?:\\((.*)\\))?").matcher(e);
        if (!m.matches()) throw bad("Invalid $expand '" + e + "'.");
        Map<String, String> inner = new HashMap<>();
        for (String option : m.group(2) == null ? new String[0] : m.group(2).split(";")) inner.put(option.replaceAll("=.*", ""), option.replaceAll("^[^=]*=", ""));
        List<JsonObject> rows = children(entities, type, m.group(1), text(value(row, "id")));
        if (rows == null) throw new BadRequest("BadRequest_NotFound", "Could not find a navigation property named '" + m.group(1) + "' on type '" + type.name() + "'.");
        EType child = types.get(type.navigations().get(m.group(1)));
        if (inner.containsKey("$filter")) rows = rows.stream().filter(new Filter(inner.get("$filter"), child).parse()).toList();
        JsonArray value = new JsonArray();
        for (JsonObject r : rows.stream().sorted(order(inner, child)).toList()) value.add(out(r, select(inner, child)));
        o.add(m.group(1), value);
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
            JsonObject row = out(r, select);
            expand(row, r, q, type, entities);
            value.add(row);
        }
        o.add("value", value);
        if (more) o.addProperty("@odata.nextLink", nextLink(ex, from + max));
        if (max > 0) ex.getResponseHeaders().set("Preference-Applied", "odata.maxpagesize=" + max);
        json(ex, 200, o);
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
        // set | set(key) | set/$count | set(key)/navigation | set(key)/navigation/$count
        boolean count = rest.size() > 2 && rest.get(rest.size() - 1).equals("$count");
        int navs = rest.size() - 2 - (count ? 1 : 0);
        if (navs > 1 || navs == 1 && e[1] == null || navs == 0 && count && e[1] != null) return null;
        return new Target(form, base, false, c[1], e[0], e[1], navs == 1 ? rest.get(2) : null, count);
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

    /** Entity types and entity sets of $metadata; if it is unreadable, properties go unchecked. */
    void readModel() {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(metadata)).getDocumentElement();
            for (Element s : elements(root, "Schema"))
                for (Element e : elements(s, "EntityType")) {
                    EType t = new EType(s.getAttribute("Namespace") + "." + e.getAttribute("Name"), new HashSet<>(), new HashMap<>());
                    for (Element p : elements(e, "Property")) t.properties().add(p.getAttribute("Name"));
                    for (Element n : elements(e, "NavigationProperty"))
                        if (n.getAttribute("Type").startsWith("Collection(")) t.navigations().put(n.getAttribute("Name"), n.getAttribute("Type").replaceAll("Collection\\((.*)\\)", "$1"));
                    types.put(t.name(), t);
                }
            for (Element s : elements(root, "EntitySet")) sets.put(s.getAttribute("Name"), types.get(s.getAttribute("EntityType")));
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
        if (type != null && !type.properties().contains(first))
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

    /** The row's etag (a hash of the row, like BC's W/"JzE7Jyc=") and its (selected) properties. */
    static JsonObject out(JsonObject row, Set<String> select) {
        JsonObject o = new JsonObject();
        String tag = "'" + (row.toString().hashCode() & 0x7fffffff) + ";'";
        o.addProperty("@odata.etag", "W/\"" + Base64.getEncoder().encodeToString(tag.getBytes(StandardCharsets.UTF_8)) + "\"");
        row.entrySet().forEach(e -> { if (select == null || select.contains(e.getKey())) o.add(e.getKey(), e.getValue()); });
        return o;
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
