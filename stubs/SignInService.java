// Stand-in for the OAuth sign-in (token endpoint) service, for tests and local runs; not the real service.
package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Minimal Microsoft identity platform sign-in, for any tenant: {tenant}/oauth2/v2.0/authorize answers 302 to the
 *  redirect URI with a new code (no user to sign in), and {tenant}/oauth2/v2.0/token exchanges a code (once) or a
 *  refresh token for tokens; each access token is given to the OData stand-in, which then accepts it. */
public class SignInService {
    private final HttpServer server;
    private final BusinessCentralService odata;
    /** Codes issued -> client id and redirect URI asked for; refresh tokens issued -> client id. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    private SignInService(int port, BusinessCentralService odata) throws IOException {
        this.odata = odata;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            try {
                serve(ex);
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    public static SignInService start(int port, BusinessCentralService odata) throws IOException {
        return new SignInService(port, odata);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/oauth2/v2.0/authorize") && ex.getRequestMethod().equals("GET")) {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            // This stub ignores response_type, scope and any PKCE challenge, and redirects for any
            // client_id and redirect_uri; the real authorize endpoint requires response_type and
            // scope and only accepts registered clients and redirect URIs.
            String client = q.get("client_id"), redirect = q.get("redirect_uri"), code = "code-" + UUID.randomUUID();
            if (client == null || redirect == null) { error(ex, "invalid_request", "client_id and redirect_uri are required."); return; }
            codes.put(code, new String[] { client, redirect });
            ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                    + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8) : ""));
            ex.sendResponseHeaders(302, -1);
        } else if (path.endsWith("/oauth2/v2.0/token") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String client = f.get("client_id"), grant = f.get("grant_type");
            if ("authorization_code".equals(grant)) {
                // Codes here stay valid until used, whereas the real service lets them expire
                // after a short time.
                String[] issued = f.containsKey("code") ? codes.remove(f.get("code")) : null;
                if (issued == null) error(ex, "invalid_grant", "The code is unknown or was already used.");
                else if (!issued[0].equals(client) || !issued[1].equals(f.get("redirect_uri"))) error(ex, "invalid_grant", "The client_id or redirect_uri is not the one of the code.");
                else tokens(ex, client);
            } else if ("refresh_token".equals(grant)) {
                // No client secret or PKCE code_verifier is checked here, unlike the real token
                // endpoint.
                if (client == null || !client.equals(refreshTokens.get(String.valueOf(f.get("refresh_token"))))) error(ex, "invalid_grant", "The refresh token is unknown.");
                else tokens(ex, client);
            } else error(ex, "unsupported_grant_type", "The grant_type must be authorization_code or refresh_token.");
        } else BusinessCentralService.notFound(ex);
    }

    void tokens(HttpExchange ex, String client) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("token_type", "Bearer");
        // The access token here is an opaque random string, not a signed JWT as the real service
        // issues.
        o.addProperty("access_token", "at-" + UUID.randomUUID());
        o.addProperty("refresh_token", "rt-" + UUID.randomUUID());
        o.addProperty("expires_in", 3600);
        odata.addToken(o.get("access_token").getAsString());
        refreshTokens.put(o.get("refresh_token").getAsString(), client);
        send(ex, 200, o);
    }

    static void error(HttpExchange ex, String error, String description) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        send(ex, 400, o);
    }

    static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        BusinessCentralService.send(ex, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The name=value pairs of a query string or form body, decoded. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String p : s == null || s.isEmpty() ? new String[0] : s.split("&"))
            m.put(URLDecoder.decode(p.replaceFirst("=.*", ""), StandardCharsets.UTF_8), URLDecoder.decode(p.contains("=") ? p.substring(p.indexOf('=') + 1) : "", StandardCharsets.UTF_8));
        return m;
    }
}
