/*
 * Each test gets its own service in BeforeEach and stops it in AfterEach, so written rows never
 * carry into another test and counts start from the same seven customers. The ok helper fails the
 * test unless the shell exits with 0, and it returns the printed output. Writes print a header
 * line and then one id per affected row; the tests count these lines or read the rows back with
 * SELECT.
 */
package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.BusinessCentralService;

/** INSERT, UPDATE and DELETE (ODataLoader), run through the shell against a fresh stand-in each time, read back with SELECT. */
class ModifyTest {
	BusinessCentralService service;
	String api;

	@BeforeEach
	void start() throws Exception {
		service = BusinessCentralService.start(0, "admin", "secret");
		api = "OrganizationUrl=http://localhost:" + service.port() + "/v2.0/production/api/v2.0;AuthScheme=AccessKey;User=admin;AccessKey=secret;Company=CRONUS USA, Inc.;";
	}

	@AfterEach
	void stop() {
		service.stop();
	}

	String ok(String... sql) {
		String[] r = ShellTest.shell(api, sql);
		assertEquals("0", r[0], r[1]);
		return r[1];
	}

	@Test
	void insertUpdateAndDeleteARow() {
		String id = ok("INSERT INTO customers (displayName, number) VALUES ('New One', '99')").split("\n")[1];
		assertTrue(id.matches("[0-9a-f-]{36}"), id);
		assertEquals("displayName\nNew One\n", ok("SELECT displayName FROM customers WHERE id = '" + id + "'"));
		// An UPDATE by key prints the id of the row it changed.
		assertEquals("id\n" + id + "\n", ok("UPDATE customers SET displayName = 'Renamed' WHERE id = '" + id + "'"));
		assertEquals("displayName\nRenamed\n", ok("SELECT displayName FROM customers WHERE number = '99'"));
		ok("DELETE FROM customers WHERE id = '" + id + "'");
		// Deleting the inserted row brings the count back to the starting seven.
		assertEquals("COUNT(*)\n7\n", ok("SELECT COUNT(*) FROM customers"));
	}

	@Test
	void anInsertNamesTheTypeWithAHashFromODataV4On() throws ODataException {
		Hashtable<String, EdmProperty> none = new Hashtable<String, EdmProperty>();
		// Only the version argument differs: 3 gives odata.type with the plain name, and 4 gives
		// @odata.type with a # prefix.
		assertEquals("{\"odata.type\":\"NAV.customer\"}", EntityBodyBuilder.buildJson("", "", "", "NAV", "customer", none, 3, null, false, "insert"));
		assertEquals("{\"@odata.type\":\"#NAV.customer\"}", EntityBodyBuilder.buildJson("", "", "", "NAV", "customer", none, 4, null, false, "insert"));
	}

	@Test
	void severalRowsGoInOneBatchAndAWhereWithoutTheKeyChangesTheRowsItMatches() {
		// A header plus one id per row makes 3 lines for two rows, and the count rises from 7 to
		// 9.
		assertEquals(3, ok("INSERT INTO customers (displayName, number) VALUES ('A', '91'), ('B', '92')").split("\n").length);
		assertEquals("COUNT(*)\n9\n", ok("SELECT COUNT(*) FROM customers"));
		// Without the key, LIKE '9_' matches 91 and 92, and each matched row is updated.
		assertEquals(3, ok("UPDATE customers SET blocked = 'Ship' WHERE number LIKE '9_'").split("\n").length);
		assertEquals("number\n91\n92\n", ok("SELECT number FROM customers WHERE blocked = 'Ship' AND number LIKE '9%' ORDER BY number"));
	}

	@Test
	void childRowsArePostedUnderTheirParent() {
		// Each line goes under the invoice named by its own DocumentId, and the read-back pairs Y
		// and Z with their parents.
		ok("INSERT INTO salesInvoiceLines (DocumentId, description, quantity) VALUES ('e4c6a8b0-5555-4f1a-8b2c-000000000003', 'Z', 1), ('e4c6a8b0-5555-4f1a-8b2c-000000000002', 'Y', 2)");
		assertEquals("description\tdocumentId\nY\te4c6a8b0-5555-4f1a-8b2c-000000000002\nZ\te4c6a8b0-5555-4f1a-8b2c-000000000003\n",
				ok("SELECT description, documentId FROM salesInvoiceLines WHERE description = 'Y' OR description = 'Z' ORDER BY description"));
	}

	@Test
	void dimensionSetLinesAreWrittenThroughTheirParent() {
		// parentId and parentType together pick one parent's lines. The other parent's line,
		// counted at the end, stays untouched.
		String where = " WHERE parentId = 'e4c6a8b0-5555-4f1a-8b2c-000000000001' AND parentType = 'salesInvoices'";
		ok("INSERT INTO dimensionSetLines (parentId, parentType, code, valueCode) VALUES ('e4c6a8b0-5555-4f1a-8b2c-000000000001', 'salesInvoices', 'DEPT', 'SALES')");
		ok("UPDATE dimensionSetLines SET valueCode = 'ADM'" + where);
		assertEquals("code\tvalueCode\nDEPT\tADM\n", ok("SELECT code, valueCode FROM dimensionSetLines" + where));
		ok("DELETE FROM dimensionSetLines" + where);
		assertEquals("COUNT(*)\n0\n", ok("SELECT COUNT(*) FROM dimensionSetLines" + where));
		assertEquals("COUNT(*)\n1\n", ok("SELECT COUNT(*) FROM dimensionSetLines WHERE parentId = 'e4c6a8b0-5555-4f1a-8b2c-000000000002' AND parentType = 'salesInvoices'"));
	}

	@Test
	void errorsOfTheServiceAndOfTheTable() {
		// An id the service doesn't know comes back as a 404 error and exit code 1.
		String[] r = ShellTest.shell(api, "DELETE FROM customers WHERE id = 'a3f1c2d4-1111-4e5f-8a9b-00000000dead' AND etag = '*'");
		assertEquals("1", r[0]);
		assertTrue(r[1].startsWith("[262146] The remote server returned an error: (404) Resource not found for the segment 'customers'."), r[1]);
		// A stale etag is refused with status 412.
		r = ShellTest.shell(api, "UPDATE customers SET displayName = 'x' WHERE id = 'a3f1c2d4-1111-4e5f-8a9b-000000000001' AND etag = 'W/\"stale\"'");
		assertTrue(r[1].contains("(412) Another user has already changed the record."), r[1]);
		assertEquals("1|The table [generalLedgerEntries] does not allow UPDATE.\n", String.join("|", ShellTest.shell(api, "UPDATE generalLedgerEntries SET debitAmount = 1")));
		// Writing dimensionSetLines without parentId and parentType in the WHERE is refused before
		// any request.
		assertTrue(ShellTest.shell(api, "UPDATE dimensionSetLines SET code = 'X' WHERE id = 'a'")[1].contains("The required columns 'parentId,parentType' need to be set first."));
	}
}
