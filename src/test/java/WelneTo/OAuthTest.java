package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse.BodyHandlers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.BusinessCentralService;
import stubs.SignInService;

/** The OAuth jobs, run through the shell against the sign-in and Business Central stand-ins. */
class OAuthTest {
	static BusinessCentralService service;
	static SignInService signIn;
	static String conn;

	@BeforeAll
	static void start() throws Exception {
		service = BusinessCentralService.start(0, "admin", "secret");
		signIn = SignInService.start(0, service);
		// The string sets no AuthScheme or key, so queries depend on the OAuth settings each test
		// adds.
		conn = "OrganizationUrl=http://localhost:" + service.port() + "/v2.0/production/api/v2.0;Company=CRONUS USA, Inc.;OAuthServerUrl=http://localhost:"
				+ signIn.port() + "/;AzureTenant=t1;OAuthClientId=app1;OAuthClientSecret=s;CallbackURL=http://localhost/cb;";
	}

	@AfterAll
	static void stop() {
		signIn.stop();
		service.stop();
	}

	/** The exit code and the output of the statement, without the header line. */
	static String run(String settings, String sql) {
		String[] r = ShellTest.shell(conn + settings, sql);
		return r[0] + "|" + (r[0].equals("0") ? r[1].replaceFirst("^[^\n]*\n", "") : r[1]);
	}

	/** A code sent by the sign-in stand-in to the callback URL, for the authorization URL. */
	static String code() throws Exception {
		// substring(2) drops "0|", and trim drops the trailing newline.
		String url = run("", "EXEC GetOAuthAuthorizationUrl").substring(2).trim();
		// A client from newHttpClient does not follow redirects by default, so the redirect
		// response itself is returned and its Location header can be read.
		String location = HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.discarding())
				.headers().firstValue("Location").get();
		// Everything through "code=" is removed, which leaves the code only while it is the last
		// parameter.
		return location.replaceFirst(".*code=", "");
	}

	@Test
	void authorizationAndAdminConsentUrls() {
		String root = "0|http://localhost:" + signIn.port() + "/t1/";
		// The redirect URI and the scope are URL-encoded, and the scope joins the default scope
		// and offline_access with "+".
		assertEquals(root + "oauth2/v2.0/authorize?response_type=code&client_id=app1&redirect_uri=http%3A%2F%2Flocalhost%2Fcb&scope="
				+ "https%3A%2F%2Fapi.businesscentral.dynamics.com%2F.default+offline_access&state=s1&prompt=select_account\n",
				run("", "EXEC GetOAuthAuthorizationUrl CallbackURL='http://localhost/cb', State='s1'"));
		assertEquals(root + "adminconsent?client_id=app1&redirect_uri=http%3A%2F%2Flocalhost%2Fcb&state=s1\n", run("", "EXEC GetAdminConsentUrl State='s1'"));
	}

	@Test
	void codeThenRefreshTokenThenBearerQueries() throws Exception {
		String code = code();
		// Splitting on |, tab and newline gives the exit code, the access token, the refresh token
		// and the expiry, in that order.
		String[] tokens = run("", "EXEC GetOAuthAccessToken AuthMode='WEB', Verifier='" + code + "'").split("[|\t\n]");
		assertEquals("0|3600", tokens[0] + "|" + tokens[3]);
		String[] refreshed = run("", "EXEC RefreshOAuthAccessToken OAuthRefreshToken='" + tokens[2] + "'").split("[|\t\n]");
		assertEquals("0", refreshed[0]);
		String select = "SELECT number FROM customers LIMIT 1";
		assertEquals("0|10000\n", run("OAuthAccessToken=" + tokens[1], select));
		assertEquals("0|10000\n", run("OAuthAccessToken=" + refreshed[1], select));
		// A refresh token on its own is enough for a query, just as either access token is.
		assertEquals("0|10000\n", run("OAuthRefreshToken=" + refreshed[2], select));
		assertTrue(run("OAuthAccessToken=other", select).contains("(401)"));
		// The same code used a second time is refused with exit code 1.
		assertEquals("1|The OAuth token request failed: The code is unknown or was already used.\n",
				run("", "EXEC GetOAuthAccessToken Verifier='" + code + "'"));
	}

	@Test
	void appModeWithoutCodeAndUnknownRefreshToken() {
		assertTrue(run("", "EXEC GetOAuthAccessToken").contains("AuthMode=APP cannot open a browser"));
		assertTrue(run("", "EXEC RefreshOAuthAccessToken OAuthRefreshToken='x'").startsWith("1|The OAuth token request failed: The refresh token is unknown."));
	}
}
