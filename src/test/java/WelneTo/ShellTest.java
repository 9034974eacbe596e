/*
 * Drives BusinessCentralShell as a command line and checks its exit code and printed text. Its
 * shell helper is the entry point the other test classes reuse. One local service, started with a
 * registered bearer token, serves two roots: api stands for the api/v2.0 endpoint and web for the
 * ODataV4 one. The cases cover the sys_schemas listing, CompanySchemaLoader called directly,
 * sys_connect with key and bearer authentication, connection property errors, and statements the
 * front end rejects.
 */
package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.BusinessCentralService;

/** The jobs of the start, run through BusinessCentralShell against the Business Central stand-in. */
class ShellTest {
	static BusinessCentralService service;
	static String api;
	static String web;

	@BeforeAll
	static void start() throws Exception {
		service = BusinessCentralService.start(0, "admin", "secret");
		// Registers the token the bearer case sends, so only that token is accepted.
		service.addToken("token-1");
		String base = "http://localhost:" + service.port() + "/v2.0/production/";
		// api and web share the base and differ only in the service path.
		api = "OrganizationUrl=" + base + "api/v2.0;";
		web = "OrganizationUrl=" + base + "ODataV4/;";
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	/** Runs the shell; returns the exit code, then what it printed. */
	static String[] shell(String connection, String... sql) {
		// One buffer takes both output and error streams, so messages from either appear in the
		// order written.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Argument 0 is the connection string, and each statement follows in its own slot.
		String[] args = new String[sql.length + 1];
		args[0] = connection;
		System.arraycopy(sql, 0, args, 1, sql.length);
		// Autoflush makes everything written reach the buffer before run returns.
		int code = BusinessCentralShell.run(args, new PrintStream(out, true), new PrintStream(out, true));
		return new String[] { String.valueOf(code), out.toString() };
	}

	@Test
	void listSchemasGivesOneRowPerCompany() {
		String[] r = shell(api + "AuthScheme=AccessKey;User=admin;AccessKey=secret", "SELECT * FROM sys_schemas");
		assertEquals("0", r[0], r[1]);
		String[] lines = r[1].split("\n");
		// The header shows the columns sys_schemas returns, the company id and name columns first.
		assertEquals("other:companyId\tother:companyName\tBaseSchemaName\tBaseCatalogName", lines[0]);
		assertEquals("6d1b4c1e-3f2a-4b8e-9c71-2a5e0f4d8b10\tCRONUS USA, Inc.\tCRONUS USA, Inc.\tD365BusinessCentral", lines[1]);
		// Three lines are the header and the two companies.
		assertEquals(3, lines.length);
	}

	@Test
	void listSchemasOfWebServicesWithCompanySetStillListsAll() {
		// With UseSimpleNames the schema name is simplified; for example "CRONUS USA, Inc."
		// becomes CRONUS_USA_Inc. Company=My Company does not narrow the list.
		String[] r = shell(web + "AuthScheme=AccessKey;User=admin;AccessKey=secret;Company=My Company;UseSimpleNames=true",
				"SELECT * FROM [sys_schemas]");
		assertEquals("0", r[0], r[1]);
		assertTrue(r[1].contains("\tCRONUS USA, Inc.\tCRONUS_USA_Inc\t"), r[1]);
		assertTrue(r[1].contains("\tMy Company\tMy_Company\t"), r[1]);
	}

	@Test
	void loadSchemasLimitsToTheCompanyOnlyWhenAsked() throws ODataException {
		Hashtable<String, Object> objects = new Hashtable<String, Object>();
		objects.put("connection", new ConnectionManager(api + "AuthScheme=AccessKey;User=admin;AccessKey=secret;Company=My Company"));
		// The channel is built by hand with only the connection object; pushing sys_schemas sets
		// the operation the context reports.
		OperationChannel channel = new OperationChannel(objects, null, null, null);
		channel.operationNames.push("sys_schemas");
		DataStore context = new RssOperationContext(channel);
		// With false, both companies load even though Company is set; with true, only My Company
		// does.
		assertEquals(2, CompanySchemaLoader.loadSchemas(context, false).length);
		assertEquals(1, CompanySchemaLoader.loadSchemas(context, true).length);
	}

	@Test
	void testConnectionSucceedsWithBasicAndBearer() {
		// One check is key-based sign-in, the other a bearer token with InitiateOAuth=OFF; both
		// print OK with exit code 0.
		assertEquals("0|OK\n", String.join("|", shell(api + "AuthScheme=AccessKey;User=admin;AccessKey=secret", "SELECT * FROM sys_connect")));
		assertEquals("0|OK\n", String.join("|", shell(api + "OAuthAccessToken=token-1;InitiateOAuth=OFF", "SELECT * FROM sys_connect")));
	}

	@Test
	void testConnectionSurfacesTheServiceRefusal() {
		String[] r = shell(api + "AuthScheme=AccessKey;User=admin;AccessKey=wrong", "SELECT * FROM sys_connect");
		assertEquals("1", r[0]);
		// A wrong key brings back the service's 401 text with exit code 1.
		assertTrue(r[1].contains("(401) The server has rejected the client credentials."), r[1]);
		// A token the service never registered is refused in the same way.
		assertTrue(shell(api + "OAuthAccessToken=other;InitiateOAuth=OFF", "SELECT * FROM sys_connect")[1].contains("(401)"));
	}

	@Test
	void connectionErrorsOfTheConnector() {
		// Each missing property is reported before any request, with exit code 1.
		assertEquals("1|The OrganizationUrl connection property is required.\n",
				String.join("|", shell("AuthScheme=AccessKey;User=admin;AccessKey=secret", "SELECT * FROM sys_connect")));
		assertEquals("1|OAuthAccessToken is required for InitiateOAuth=OFF.\n",
				String.join("|", shell(api + "InitiateOAuth=OFF", "SELECT * FROM sys_connect")));
		assertEquals("1|The 'AccessKey' connection property is required when the 'AuthScheme' is set to AccessKey.\n",
				String.join("|", shell(api + "AuthScheme=AccessKey;User=admin", "SELECT * FROM sys_connect")));
	}

	@Test
	void statementsTheFrontEndDoesNotRead() {
		String[] r = shell(api, "DROP TABLE x");
		assertEquals("1", r[0]);
		// The message starts with the statement text.
		assertTrue(r[1].startsWith("Unsupported statement: DROP TABLE x."), r[1]);
		// With no statement at all the exit code is 2.
		assertEquals("2", shell(api)[0]);
	}
}
