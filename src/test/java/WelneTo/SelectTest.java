/*
 * Runs SELECT statements through ShellTest.shell and checks both the rows printed and the entity
 * URLs the connector asked for. It reads those URLs from a temporary log file. Together the cases
 * show which parts of a WHERE, ORDER BY, LIMIT and OFFSET go into OData query options, which are
 * evaluated locally, and how COUNT(*), paging and company choice by schema are handled. They also
 * show how tables keyed by a parent, navigation views and nested expansions are read through their
 * parents' URLs, and which errors come from unknown tables, unknown columns and a missing company.
 */
package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.BusinessCentralService;

/** SELECT on Business Central tables (ExecuteSearch), run through the shell against the stand-in. */
class SelectTest {
	/**
	 * Started once for the class; base holds the service root, and each run appends either the
	 * api/v2.0 or the ODataV4 path.
	 */
	static BusinessCentralService service;
	static String base;
	/**
	 * Appended ahead of per-test settings so a test can add more properties after it.
	 */
	static final String CRONUS = "Company=CRONUS USA, Inc.;";
	/**
	 * Invoice id used as the DocumentId key in the parent-key cases.
	 */
	static final String INVOICE2 = "e4c6a8b0-5555-4f1a-8b2c-000000000002";

	@BeforeAll
	static void start() throws Exception {
		service = BusinessCentralService.start(0, "admin", "secret");
		base = "http://localhost:" + service.port() + "/v2.0/production/";
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	/** Runs the statement; returns the exit code, the output and the decoded URLs of the entity reads, one a line. */
	static String[] run(String settings, String sql) throws Exception {
		// A fresh log file per run keeps requests from earlier statements out of the URLs
		// collected here.
		Path log = Files.createTempFile("select", ".log");
		// Logfile is placed before the caller's settings, so a test's own properties come last in
		// the connection string.
		String[] r = ShellTest.shell("OrganizationUrl=" + base + "api/v2.0;AuthScheme=AccessKey;User=admin;AccessKey=secret;Logfile=" + log + ";" + settings, sql);
		// The regex reduces a "GET url -> status" line to just the URL.
		List<String> gets = Files.readAllLines(log).stream().map(l -> l.replaceAll(".*\tGET (\\S+) -> \\d+", "$1"))
				.filter(u -> !u.endsWith("$metadata") && !u.endsWith("companies?")).map(u -> URLDecoder.decode(u, StandardCharsets.UTF_8)).collect(Collectors.toList());
		Files.delete(log);
		// Element 0 is the exit code, 1 is the printed output, and 2 is the request URLs joined by
		// newlines.
		return new String[] { r[0], r[1], String.join("\n", gets) };
	}

	@Test
	void selectAllGivesEveryColumnOfEveryRow() throws Exception {
		String[] r = run(CRONUS, "SELECT * FROM customers");
		assertEquals("0", r[0], r[1]);
		String[] lines = r[1].split("\n");
		// The address structure appears as the flattened columns address_street and address_city.
		assertEquals("id\tnumber\tdisplayName\temail\taddress_street\taddress_city\tbalanceDue\tcreditLimit\ttaxLiable\tblocked\tlastModifiedDateTime", lines[0]);
		// Eight lines are one header plus seven customers of this company.
		assertEquals(8, lines.length);
		assertTrue(lines[1].startsWith("a3f1c2d4-1111-4e5f-8a9b-000000000001\t10000\tAdatum Corporation\trobert.townes@example.com\t192 Market Square\tAtlanta\t1499.03"), lines[1]);
	}

	@Test
	void theServiceAnswersWhereOrderLimitAndOffset() throws Exception {
		String[] r = run(CRONUS, "SELECT id, displayName FROM customers WHERE displayName LIKE 'A%' AND balanceDue > 10 ORDER BY displayName DESC LIMIT 2 OFFSET 1");
		assertEquals("0|id\tdisplayName\na3f1c2d4-1111-4e5f-8a9b-000000000004\tAlpine Ski House\na3f1c2d4-1111-4e5f-8a9b-000000000001\tAdatum Corporation\n",
				r[0] + "|" + r[1]);
		// Worked case: LIKE 'A%' becomes startswith(displayName,'A'), > becomes gt, DESC passes
		// through, OFFSET 1 becomes $skip=1 and LIMIT 2 becomes $top=2, so the service alone
		// decides the two rows.
		assertTrue(r[2].endsWith("/customers?$select=id,displayName&$filter=startswith(displayName,'A') and balanceDue gt 10&$orderby=displayName desc&$skip=1&$top=2"), r[2]);
	}

	@Test
	void whereToFilterRules() throws Exception {
		String[] r = run(CRONUS, "SELECT number FROM customers WHERE blocked IN ('Ship', 'All') OR NOT (number <> '10000')");
		assertEquals("0|number\n10000\n60000\n60010\n", r[0] + "|" + r[1]);
		// IN expands into an or of eq comparisons, <> becomes ne and NOT becomes not, with each
		// group kept in parentheses.
		assertTrue(r[2].contains("$filter=((blocked eq 'Ship' or blocked eq 'All') or not (number ne '10000'))"), r[2]);
		// what $filter cannot say stays out of it, the rest goes; the rows are then evaluated here
		r = run(CRONUS, "SELECT displayName FROM customers WHERE displayName LIKE 'A_l%' AND taxLiable = false");
		assertEquals("0|displayName\nAtlas Office Supply\n", r[0] + "|" + r[1]);
		// The _ wildcard in 'A_l%' has no startswith form, so only taxLiable eq false is sent, and
		// the pattern is checked on the returned rows.
		assertTrue(r[2].endsWith("/customers?$filter=taxLiable eq false&$skip=0"), r[2]);
		// under NOT, leaving a side of the AND out would narrow the filter: the NOT stays out of it
		r = run(CRONUS, "SELECT COUNT(*) FROM customers WHERE NOT (displayName LIKE 'A_l%' AND taxLiable = false)");
		// The whole NOT is evaluated locally, giving 6 rows.
		assertEquals("0|COUNT(*)\n6\n", r[0] + "|" + r[1]);
		r = run(CRONUS, "SELECT COUNT(*) FROM customers WHERE displayName LIKE 'A_l%' OR balanceDue = 0");
		assertEquals("0|COUNT(*)\n3\n", r[0] + "|" + r[1]);
		// One side of the OR cannot be sent, so no $filter is sent at all and every customer is
		// read and filtered locally, leaving 3.
		assertTrue(r[2].endsWith("/customers?$skip=0"), r[2]);
	}

	@Test
	void countIsAskedOfTheService() throws Exception {
		String[] r = run(CRONUS, "SELECT COUNT(*) FROM customers WHERE taxLiable = true");
		assertEquals("0|COUNT(*)\n5\n", r[0] + "|" + r[1]);
		// The count comes from the /$count path with the filter attached, not from reading and
		// counting rows.
		assertTrue(r[2].endsWith("/customers/$count?$filter=taxLiable eq true"), r[2]);
	}

	@Test
	void pagingFollowsTheNextLinks() throws Exception {
		// PageSize=3 makes the service page its answers.
		String[] r = run(CRONUS + "PageSize=3", "SELECT number FROM customers");
		// Eight lines are the header and seven rows.
		assertEquals(8, r[1].split("\n").length, r[1]);
		assertEquals(3, r[2].split("\n").length, r[2]);
		// Worked case: seven rows at three per page take pages of 3, 3 and 1. The third request
		// follows the next link, which carries $skiptoken=6.
		assertTrue(r[2].split("\n")[2].endsWith("$skiptoken=6"), r[2]);
	}

	@Test
	void theSchemaChoosesTheCompanyAndWebServicesNameItInTheUrl() throws Exception {
		// No Company property is given, so the bracketed schema alone picks My Company, whose
		// single customer is returned.
		String[] r = run("", "SELECT displayName FROM [My Company].customers");
		assertEquals("0|displayName\nO'Brien Supplies\n", r[0] + "|" + r[1]);
		// The ODataV4 web-services root also takes the company from the schema, including a name
		// with a comma, and counts that company's seven customers.
		r = ShellTest.shell("OrganizationUrl=" + base + "ODataV4/;AuthScheme=AccessKey;User=admin;AccessKey=secret", "SELECT COUNT(*) FROM [CRONUS USA, Inc.].customers");
		assertEquals("0|COUNT(*)\n7\n", String.join("|", r));
	}

	@Test
	void parentKeyTablesAreReadThroughTheirParents() throws Exception {
		String[] r = run(CRONUS, "SELECT description FROM salesInvoiceLines WHERE DocumentId = '" + INVOICE2 + "'");
		assertEquals("0|description\nPARIS Guest Chair, black\nAssembly\n", r[0] + "|" + r[1]);
		// Equality on DocumentId reads the one parent invoice by key and expands its lines with
		// the key repeated as documentId in the filter.
		assertTrue(r[2].contains("/salesInvoices(" + INVOICE2 + ")?$skip=0&$expand=salesInvoiceLines($filter=documentId eq " + INVOICE2 + ")"), r[2]);
		r = run(CRONUS, "SELECT COUNT(*) FROM salesInvoiceLines WHERE NOT (DocumentId = '" + INVOICE2 + "')");
		assertEquals("0|COUNT(*)\n3\n", r[0] + "|" + r[1]);
		// Under NOT the key cannot select one parent, so every invoice is read with its lines
		// expanded and filtered locally, leaving 3.
		assertTrue(r[2].contains("/salesInvoices?$skip=0&$expand=salesInvoiceLines"), r[2]);
		r = run(CRONUS, "SELECT * FROM dimensionSetLines");
		// A table needing both parentId and parentType fails with exit code 1 when neither is
		// given.
		assertEquals("1|This Table can not be queried directly. The required columns 'parentId,parentType' need to be set first.\n", r[0] + "|" + r[1]);
	}

	@Test
	void navigationViewsReadTheNavigationOfEachParentOrOfTheOneNamed() throws Exception {
		String[] r = run(CRONUS + "NavigationPropertiesAsViews=true", "SELECT customers_displayName, number FROM customers_salesInvoices ORDER BY number");
		assertEquals("0|customers_displayName\tnumber\nAdatum Corporation\t103001\nAlpine Ski House\t103002\nAdatum Corporation\t103003\n", r[0] + "|" + r[1]);
		// In the view, the parent's columns carry the customers_ prefix. ORDER BY on a child
		// column goes into the expansion as $orderby.
		assertTrue(r[2].endsWith("/customers?$skip=0&$expand=salesInvoices($orderby=number)"), r[2]);
		r = run(CRONUS + "NavigationPropertiesAsViews=true", "SELECT customers_id, number FROM customers_salesInvoices WHERE customers_id = 'a3f1c2d4-1111-4e5f-8a9b-000000000004'");
		assertEquals("0|customers_id\tnumber\na3f1c2d4-1111-4e5f-8a9b-000000000004\t103002\n", r[0] + "|" + r[1]);
		// Equality on the parent key switches to reading that one customer's salesInvoices path
		// directly.
		assertTrue(r[2].endsWith("/customers(a3f1c2d4-1111-4e5f-8a9b-000000000004)/salesInvoices?$skip=0"), r[2]);
		r = run(CRONUS + "NavigationPropertiesAsViews=true", "SELECT number FROM customers_salesInvoices WHERE customers_displayName = 'Adatum Corporation' AND number > '103001' ORDER BY customers_displayName");
		assertEquals("0|number\n103003\n", r[0] + "|" + r[1]);
		// The child comparison goes into the expansion's $filter, while the parent-column filter
		// and ORDER BY on it stay out of the URL.
		assertTrue(r[2].endsWith("/customers?$skip=0&$expand=salesInvoices($filter=number gt '103001')"), r[2]);
	}

	@Test
	void singleValuedAndCompaniesNavigationViewsReadTheirParents() throws Exception {
		String[] r = run(CRONUS + "NavigationPropertiesAsViews=true", "SELECT salesInvoices_number, displayName FROM salesInvoices_customer");
		assertEquals("0|salesInvoices_number\tdisplayName\n103001\tAdatum Corporation\n103002\tAlpine Ski House\n103003\tAdatum Corporation\n", r[0] + "|" + r[1]);
		// A single-valued navigation is expanded the same way; parent columns get the
		// salesInvoices_ prefix.
		assertTrue(r[2].endsWith("/salesInvoices?$skip=0&$expand=customer"), r[2]);
		r = run(CRONUS + "NavigationPropertiesAsViews=true", "SELECT COUNT(*) FROM companies_customers");
		assertEquals("0|COUNT(*)\n8\n", r[0] + "|" + r[1]);
		// Worked case: companies_customers reads the company list with customers expanded and
		// counts across both companies, 7 from CRONUS plus 1 from My Company, giving 8.
		assertTrue(r[2].endsWith("/api/v2.0/companies?$skip=0&$expand=customers"), r[2]);
	}

	@Test
	void applyVendorEntriesAreReadThroughTheVendorPaymentsOfTheJournals() throws Exception {
		String[] r = run(CRONUS, "SELECT vendorPaymentId, applyvendorentries_remainingAmount FROM applyVendorEntries WHERE applyvendorentries_remainingAmount > 150");
		assertEquals("0|vendorPaymentId\tapplyvendorentries_remainingAmount\nc1d2e3f4-7777-4a1b-9c2d-000000000001\t300\nc1d2e3f4-7777-4a1b-9c2d-000000000001\t200\n", r[0] + "|" + r[1]);
		// Two levels of expansion reach the entries; the remainingAmount filter is placed in the
		// innermost expansion, and the column is named with the applyvendorentries_ prefix.
		assertTrue(r[2].endsWith("/vendorPaymentJournals?$skip=0&$expand=vendorPayments($expand=applyVendorEntries($filter=remainingAmount gt 150))"), r[2]);
	}

	@Test
	void unknownTablesAndColumnsAreErrors() throws Exception {
		String[] r = run(CRONUS, "SELECT * FROM nosuch");
		assertEquals("1|The table [nosuch] does not exist.\n", r[0] + "|" + r[1]);
		assertEquals("1|The column [nosuch] does not exist in the table [customers].\n", String.join("|", ShellTest.shell(
				"OrganizationUrl=" + base + "api/v2.0;AuthScheme=AccessKey;User=admin;AccessKey=secret;" + CRONUS, "SELECT displayName FROM customers WHERE nosuch = 1")));
		r = run("", "SELECT * FROM customers");
		// Without Company or a schema the table has no company, so resolution fails.
		assertEquals("1|Unable to detect the schema for table [customers].\n", r[0] + "|" + r[1]);
	}
}
