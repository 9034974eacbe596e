/*
 * Covers reading the model from a FeedURL, listing tables from the service document, sending Atom
 * entry bodies, and fetching a form digest before a write. Shell tests join the exit code and the
 * printed output with "|". The run helper instead invokes a Job directly and flattens its rows to
 * text. Two tests start their own HttpServer on a free port to serve a fixed feed or contextinfo
 * reply, and stop it before asserting.
 */
package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Hashtable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.BusinessCentralService;

/** The model read from a feed (FeedURL), the service document's tables, Atom entry bodies and SharePoint's contextinfo. */
class FeedPathTest {
	static BusinessCentralService service;
	/**
	 * All three are built in start from the service port. customers is one company's customers
	 * URL, and connection is a shell connection string naming a company, to which tests append
	 * FeedURL.
	 */
	static String root, customers, connection;

	@BeforeAll
	static void start() throws Exception {
		service = BusinessCentralService.start(0, "admin", "secret");
		root = "http://localhost:" + service.port() + "/v2.0/production/api/v2.0/";
		customers = root + "companies(6d1b4c1e-3f2a-4b8e-9c71-2a5e0f4d8b10)/customers";
		connection = "OrganizationUrl=" + root + ";AuthScheme=AccessKey;User=admin;AccessKey=secret;Company=CRONUS USA, Inc.;";
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	/** Runs the job with the connection's request settings and those given (name, value...): the values of its rows. */
	static String run(Job job, String names, String... settings) throws ODataException {
		Hashtable<String, Object> objects = new Hashtable<String, Object>();
		objects.put("connection", new ConnectionManager("OrganizationUrl=" + root + ";AuthScheme=AccessKey;User=admin;AccessKey=secret"));
		OperationChannel channel = new OperationChannel(objects, null, null, null);
		channel.operationNames.push("job");
		DataStore context = new RssOperationContext(channel);
		ConnectionSettings input = context.createEmptyItem();
		new BusinessCentralConnector().configureConnection(context, input);
		input.set("user", "admin");
		// Settings are read in name/value pairs, so their count must be even. add rather than set
		// lets a name such as propertyname repeat, one value per property in order.
		for (int i = 0; i < settings.length; i += 2) {
			input.add(settings[i], settings[i + 1]);
		}
		StringBuilder rows = new StringBuilder();
		for (ConnectionSettings row : context.invokeWithFeed(job, input)) {
			for (String name : names.split(",")) {
				// TableName is followed by a space and every other value by "|", so one loadTables
				// row reads "customers /customers|EntitySet|".
				rows.append(row.getValue(name)).append(name.equals("TableName") ? " " : "|");
			}
		}
		// Replacing the service root with "/" keeps the expected strings independent of the chosen
		// port.
		return rows.toString().replace(root, "/");
	}

	/** A job of ODataClient, run as an operation. */
	interface Job extends Navigable {
		/**
		 * As the only abstract method, run lets a lambda or a method reference such as
		 * ODataClient::loadTables serve as a Job, and execute hands it a new ODataClient over the
		 * store.
		 */
		void run(ODataClient client) throws ODataException;

		default void execute(DataStore store) throws ODataException {
			run(new ODataClient(store));
		}

		default String getName() {
			return "";
		}
	}

	/**
	 * The feed URL's last segment becomes a view named customers. With $format=atom its rows are
	 * found under /feed/entry, otherwise under /json/value.
	 */
	@Test
	void feedUrlListsTheFeedAsAView() {
		String sql = "SELECT TableName, TableType, [other:feedpotentialxpath] FROM sys_tables WHERE TableType = 'VIEW'";
		assertEquals("0|TableName\tTableType\tother:feedpotentialxpath\ncustomers\tVIEW\t/feed/entry\n",
				String.join("|", ShellTest.shell(connection + "FeedURL=" + customers + "?$format=atom", sql)));
		assertEquals("0|TableName\tTableType\tother:feedpotentialxpath\ncustomers\tVIEW\t/json/value\n", String.join("|", ShellTest.shell(connection + "FeedURL=" + customers, sql)));
	}

	@Test
	void selectReadsTheFeedsEntriesAndEvaluatesOnThem() throws Exception {
		String entry = "<entry><content><m:properties><d:code>%s</d:code><d:price m:type='Edm.Decimal'>%s</d:price></m:properties></content></entry>";
		byte[] body = ("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:d='urn:d' xmlns:m='urn:m'>" + String.format(entry + entry + entry, "P-1", "12.5", "P-2", "3", "P-3", "40")
				+ "</feed>").getBytes();
		HttpServer feed = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Every path gets the same three-entry Atom feed. The filter price > 5 drops P-2 at 3, and
		// the descending sort puts 40 before 12.5, both applied to the parsed entries.
		feed.createContext("/", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		feed.start();
		String[] r = ShellTest.shell(connection + "FeedURL=http://localhost:" + feed.getAddress().getPort() + "/products",
				"SELECT code, price FROM products WHERE price > 5 ORDER BY price DESC");
		feed.stop(0);
		assertEquals("0|code\tprice\nP-3\t40\nP-1\t12.5\n", String.join("|", r));
	}

	/**
	 * TableNameFilter limits the list to the two names. With FeedURL set, only that feed is
	 * listed, and its href keeps the query string.
	 */
	@Test
	void serviceDocumentListsTheTables() throws ODataException {
		assertEquals("customers /customers|EntitySet|items /items|EntitySet|",
				run(ODataClient::loadTables, "TableName,other:TableHref,other:TableKind", "TableNameFilter", "customers,items"));
		assertEquals("customers " + customers.replace(root, "/") + "?$format=atom|", run(ODataClient::loadTables, "TableName,other:TableHref", "FeedURL", customers + "?$format=atom"));
	}

	@Test
	void insertSendsAnAtomEntry() throws ODataException {
		// The property settings match up by position, so only the third property, email, is
		// flagged null. The output begins with the 36-character id and its separator, hence
		// substring(37). The read-back shows the & and < survive the Atom body and email is stored
		// as NULL.
		String id = run(c -> {
			c.setFormat("XML");
			c.insert("POST");
		}, "id,displayName,creditLimit,email", "customUrl", customers, "propertyname", "displayName", "propertyvalue", "Atom & <Co>", "propertytype", "Edm.String",
				"propertyname", "creditLimit", "propertyvalue", "1200.5", "propertytype", "Edm.Decimal", "propertyname", "email", "propertyvalue", "null",
				"propertytype", "Edm.String", "propertyisnull", "false", "propertyisnull", "false", "propertyisnull", "true");
		assertEquals("Atom & <Co>|1200.5|null|", id.substring(37));
		assertEquals("0|COUNT(*)\n1\n", String.join("|", ShellTest.shell(connection, "SELECT COUNT(*) FROM customers WHERE displayName = 'Atom & <Co>' AND email IS NULL")));
	}

	@Test
	void sharePointDigestGoesWithTheRequest() throws Exception {
		List<String> digests = new ArrayList<String>();
		HttpServer sharePoint = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		sharePoint.createContext("/", ex -> {
			// Records each request's digest header, null when absent. The contextinfo call carries
			// none, and the insert after it carries the FormDigestValue from that reply.
			digests.add(ex.getRequestHeaders().getFirst("X-RequestDigest"));
			byte[] body = (ex.getRequestURI().getPath().endsWith("contextinfo") ? "<d:GetContextWebInformation xmlns:d='urn:d'><d:FormDigestTimeoutSeconds>"
					+ "1800</d:FormDigestTimeoutSeconds><d:FormDigestValue>0xAB</d:FormDigestValue></d:GetContextWebInformation>" : "{}").getBytes();
			ex.sendResponseHeaders(201, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		sharePoint.start();
		run(c -> c.insert("POST"), "id", "customUrl", "http://localhost:" + sharePoint.getAddress().getPort() + "/_api/items", "usesponlineauth", "true");
		sharePoint.stop(0);
		assertEquals("[null, 0xAB]", digests.toString());
	}

	@Test
	void contextInfoWithADoctypeIsRefused() throws Exception {
		// The entity names a file that exists, so the refusal comes from the DOCTYPE itself and
		// not from a missing file.
		Path file = Files.createTempFile("entity", ".txt");
		String data = "<!DOCTYPE d [<!ENTITY e SYSTEM '" + file.toUri() + "'>]><d><a>&e;</a></d>";
		assertThrows(ODataException.class, () -> new ContextInfoParser().parse(data));
		Files.delete(file);
	}
}
