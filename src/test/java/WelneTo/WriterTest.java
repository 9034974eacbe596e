/*
 * Runs each response writer on live query results from the OData service started here and parses
 * what it wrote: Atom XML and HTML through DOM and XPath, JSON and JSONP through Gson, and EDMX
 * metadata for two OData versions. A row whose displayName is NAME is inserted once before all
 * tests and is queried by number 99, so each format must escape markup, quotes and non-ASCII
 * letters. The sql helper builds, parses and executes one statement, and write feeds the resulting
 * cursor to a writer and returns the UTF-8 text collected in memory.
 */
package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import stubs.BusinessCentralService;

/** The response writers, fed by a SELECT or sys_tables, their output parsed back. */
class WriterTest {
	static BusinessCentralService service;
	static ConnectionContext context;
	/**
	 * Holds &, <, >, both kinds of quote and accented letters, each of which some format must
	 * escape.
	 */
	static final String NAME = "Ann & Bob <\"Zoë\"> 'Ünï'";

	@BeforeAll
	static void start() throws Exception {
		service = BusinessCentralService.start(0, "admin", "secret");
		context = new ConnectionContext(new ConnectionManager("OrganizationUrl=http://localhost:" + service.port() + "/v2.0/production/api/v2.0;AuthScheme=AccessKey;User=admin;AccessKey=secret;Company=CRONUS USA, Inc."), DriverRegistry.defaultConfig);
		// Single quotes are doubled to fit in the SQL literal; the tests later find the row by
		// number 99.
		sql("INSERT INTO customers (displayName, number) VALUES ('" + NAME.replace("'", "''") + "', '99')");
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	/**
	 * The connection is set and the SQL parsed before execute, which returns the cursor of the
	 * result.
	 */
	static DbCursor sql(String sql) throws Exception {
		Statement statement = DriverRegistry.buildPipeline(context, LoaderType.TABLE);
		statement.connection = context.getConnection();
		statement.sql = sql;
		statement.parse();
		return statement.execute(new ExecContext());
	}

	/**
	 * Works only for a ResponseContext built on a ByteArrayOutputStream, which every test here
	 * passes.
	 */
	static String write(BaseResponseWriter writer, ResponseContext out, String select) throws Exception {
		writer.write(out, sql(select));
		return ((ByteArrayOutputStream) out.output).toString(StandardCharsets.UTF_8);
	}

	static Document xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	static String xpath(Document doc, String path) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(path, doc);
	}

	@Test
	void atomWritesEscapedValuesInAClosedDocumentAlsoWithoutRows() throws Exception {
		AtomXmlWriter atom = new AtomXmlWriter();
		atom.entitySetName = "customers";
		Document doc = xml(write(atom, new ResponseContext(new ByteArrayOutputStream()), "SELECT number, displayName FROM customers WHERE number = '99'"));
		// Elements are matched by local name, so the checks hold whatever prefix or namespace the
		// writer uses; the XPath string value is the unescaped text.
		assertEquals(NAME, xpath(doc, "/*[local-name()='customers']/*[local-name()='element']/*[local-name()='displayName']"));
		assertEquals("RSSBusDB.customersOutput", xpath(doc, "//*[local-name()='element']/@*[local-name()='type']"));
		atom = new AtomXmlWriter();
		atom.entitySetName = "customers";
		// With no rows the document still parses, and its root has no children.
		assertEquals("0", xpath(xml(write(atom, new ResponseContext(new ByteArrayOutputStream()), "SELECT * FROM customers WHERE number = 'none'")), "count(/*/*)"));
	}

	@Test
	void jsonWritesRowsAsArraysAndJsonpWrapsThemInTheCallback() throws Exception {
		String json = write(new JsonResponseWriter(), new ResponseContext(new ByteArrayOutputStream()), "SELECT number, displayName FROM customers WHERE number >= '60000' ORDER BY number");
		// Rows are arrays of strings in SELECT order, and 99 sorts after 60010 as text. Gson
		// writes NAME's quotes escaped, so the expected text escapes them too.
		assertEquals("[[\"60000\",\"Relecloud\"],[\"60010\",\"Coho Winery\"],[\"99\",\"" + NAME.replace("\"", "\\\"") + "\"]]", JsonParser.parseString(json).getAsJsonObject().get("data").toString());
		ResponseContext out = new ResponseContext(new ByteArrayOutputStream());
		// A callback name makes the writer wrap the JSON in cb( ... ) and record jsonp=true in the
		// settings.
		out.request.callback = "cb";
		String jsonp = write(new JsonResponseWriter(), out, "SELECT displayName FROM customers WHERE number = '99'");
		assertTrue(jsonp.startsWith("cb(") && jsonp.endsWith(")"), jsonp);
		assertEquals(NAME, JsonParser.parseString(jsonp.substring(3, jsonp.length() - 1)).getAsJsonObject().get("data").getAsJsonArray().get(0).getAsJsonArray().get(0).getAsString());
		assertEquals("true", out.getSettings().getValue("jsonp"));
		ResponseContext other = new ResponseContext(new ByteArrayOutputStream());
		// A callback name with a space is rejected with a RequestException before anything is
		// written, so the output stays empty.
		other.request.callback = "my callback";
		assertThrows(RequestException.class, () -> write(new JsonResponseWriter(), other, "SELECT displayName FROM customers WHERE number = '99'"));
		assertEquals("", other.output.toString());
	}

	@Test
	void jsonWritesTheColumnsChosenInTheirOrder() throws Exception {
		JsonResponseWriter writer = new JsonResponseWriter();
		// Clearing the defaults and adding three options limits the output to those columns, in
		// the order they were put, despite SELECT *.
		writer.columnOptions.clear();
		for (String column : new String[] { "number", "displayName", "balanceDue" }) {
			writer.columnOptions.put(column, new BaseResponseWriter.ColumnOption());
		}
		String json = write(writer, new ResponseContext(new ByteArrayOutputStream()), "SELECT * FROM customers WHERE number = '60000'");
		assertEquals("[[\"60000\",\"Relecloud\",\"0\"]]", JsonParser.parseString(json).getAsJsonObject().get("data").toString());
	}

	@Test
	void htmlWritesAnEncodedTablePageAlsoWithoutRows() throws Exception {
		HtmlResponseWriter html = new HtmlResponseWriter();
		ResponseContext out = new ResponseContext(new ByteArrayOutputStream());
		// writeHeaders is called first and sets Content-Type to text/html in the _httpheaders
		// group.
		html.writeHeaders(out);
		Document doc = xml(write(html, out, "SELECT number, displayName FROM customers WHERE number = '99'"));
		// Row 1 holds the headers and row 2 the data; the DOM parse also requires the page to be
		// well-formed with NAME encoded.
		assertEquals("displayName", xpath(doc, "/html/body/table/tr[1]/th[2]"));
		assertEquals(NAME, xpath(doc, "/html/body/table/tr[2]/td[2]"));
		assertEquals("text/html", out.getHeaders("_httpheaders").get("Content-Type"));
		// Without rows no tr is written, not even the header row.
		assertEquals("0", xpath(xml(write(new HtmlResponseWriter(), new ResponseContext(new ByteArrayOutputStream()), "SELECT * FROM customers WHERE number = 'none'")), "count(//tr)"));
	}

	@Test
	void edmxWritesEntityTypesAndTheContainerV4AndAssociationsBeforeV4() throws Exception {
		ResponseContext out = new ResponseContext(new ByteArrayOutputStream());
		// With the default version the output has entity types, navigation properties and an
		// entity container, and creditLimit maps to Edm.Decimal.
		new EdmxMetadataBuilder().write(out.request, context.getConnection(), "CRONUS USA, Inc.");
		Document doc = xml(out.output.toString());
		assertEquals("Edm.Decimal", xpath(doc, "//*[local-name()='EntityType'][@Name='customers']/*[local-name()='Property'][@Name='creditLimit']/@Type"));
		assertEquals("RSSBusDB.customers", xpath(doc, "//*[local-name()='EntityType'][@Name='salesInvoices']/*[local-name()='NavigationProperty']/@Type"));
		assertEquals("RSSBusDB.customers", xpath(doc, "//*[local-name()='EntityContainer']/*[@Name='customers']/@EntityType"));
		assertEquals("application/xml;charset=utf-8", out.getHeaders("_httpheaders").get("Content-Type"));
		EdmxMetadataBuilder v3 = new EdmxMetadataBuilder();
		// Version 3.0 also writes an Association four levels below the root, and an AssociationSet
		// that names it with the schema prefix.
		v3.odataVersion = 3.0;
		out = new ResponseContext(new ByteArrayOutputStream());
		v3.write(out.request, context.getConnection(), "CRONUS USA, Inc.");
		doc = xml(out.output.toString());
		assertEquals("RSSBusDB.RSSBusDB_salesInvoices_customer_1", xpath(doc, "//*[local-name()='AssociationSet']/@Association"));
		assertEquals("RSSBusDB_salesInvoices_customer_1", xpath(doc, "/*/*/*/*[local-name()='Association']/@Name"));
	}

	@Test
	void feedHolderCopyKeepsItsFeed() throws Exception {
		FeedHolder holder = new FeedHolder();
		// The copy is a new object, but it shares the same feed instance rather than a copy of it.
		FeedHolder copy = (FeedHolder) holder.clone();
		assertTrue(copy != holder && copy.getFeed() == holder.getFeed());
		assertEquals("feed", copy.getFeed().getName());
	}
}
