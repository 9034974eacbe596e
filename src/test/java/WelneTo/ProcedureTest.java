package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.BusinessCentralService;

/** EXEC of the service's actions and functions (ProcedureRequestBuilder), the scripts' required inputs and the licence scripts. */
class ProcedureTest {
	BusinessCentralService service;
	String connection;
	Path log;

	@BeforeEach
	void start() throws Exception {
		service = BusinessCentralService.start(0, "admin", "secret");
		log = Files.createTempFile("exec", ".log");
		// The Logfile setting is what lets requests read back the HTTP lines.
		connection = "OrganizationUrl=http://localhost:" + service.port() + "/v2.0/production/api/v2.0;AuthScheme=AccessKey;User=admin;AccessKey=secret;"
				+ "Company=CRONUS USA, Inc.;UseDynamicStoredProcedures=true;Logfile=" + log + ";";
	}

	@AfterEach
	void stop() throws Exception {
		service.stop();
		// The log file is deleted after each test because start creates a new one each time.
		Files.delete(log);
	}

	String run(String sql) throws Exception {
		String[] r = ShellTest.shell(connection, sql);
		return r[0] + "|" + r[1];
	}

	String requests() throws Exception {
		// After decoding, quotes, parentheses and commas appear as typed, so the expected URLs can
		// be written literally.
		return URLDecoder.decode(Files.readString(log), StandardCharsets.UTF_8);
	}

	@Test
	void anUnboundFunctionGetsItsParametersAsLiteralsAndGivesItsResult() throws Exception {
		// The string parameter is quoted in the URL while the date is written bare, even though
		// both are given as quoted literals.
		assertEquals("0|Result\n845.2\n", run("EXEC customerBalance customerNumber = '40000', asOfDate = '2024-02-03'"));
		assertTrue(requests().contains("GET http://localhost:" + service.port()
				+ "/v2.0/production/api/v2.0/companies(6d1b4c1e-3f2a-4b8e-9c71-2a5e0f4d8b10)/customerBalance(customerNumber='40000',asOfDate=2024-02-03) -> 200"), requests());
		run("EXEC customerBalance customerNumber = 'O''Brien', asOfDate = NULL");
		// A doubled quote stays doubled inside the URL literal, and NULL becomes null.
		assertTrue(requests().contains("customerBalance(customerNumber='O''Brien',asOfDate=null)"), requests());
	}

	@Test
	void aBoundActionIsPostedToItsEntity() throws Exception {
		String invoice = "e4c6a8b0-5555-4f1a-8b2c-000000000003";
		// The first post gets 204 and prints OK. Once posted, the invoice reads Open, so a second
		// post is refused with the service's 400 message.
		assertEquals("0|OK\n", run("EXEC post bindingParameter_id = '" + invoice + "'"));
		assertTrue(requests().contains("POST http://localhost:" + service.port() + "/v2.0/production/api/v2.0/companies(6d1b4c1e-3f2a-4b8e-9c71-2a5e0f4d8b10)/salesInvoices("
				+ invoice + ")/Microsoft.NAV.post -> 204"), requests());
		assertEquals("0|status\nOpen\n", run("SELECT status FROM salesInvoices WHERE id = '" + invoice + "'"));
		assertEquals("1|The remote server returned an error: (400) The action can be applied to a draft invoice only.\n", run("EXEC post bindingParameter_id = '" + invoice + "'"));
	}

	@Test
	void aBoundActionGoesToTheTableOfItsBindingParameterWhateverTheOrderOfTheParameters() throws Exception {
		// Replaces the service with one whose metadata MetadataTest.serviceWith alters, adding two
		// bound ship actions that differ only in the collection type of their binding parameter.
		service.stop();
		String action = "<Action Name=\"ship\" IsBound=\"true\"><Parameter Name=\"bindingParameter\" Type=\"Collection(Microsoft.NAV.%s)\"/>"
				+ "<Parameter Name=\"item\" Type=\"Microsoft.NAV.item\"/></Action>";
		service = MetadataTest.serviceWith("<Function Name=\"customerBalance\">", String.format(action, "salesInvoice") + String.format(action, "customer"));
		// Swaps only the first ":port/" in the connection so it points at the new service.
		connection = connection.replaceFirst(":\\d+/", ":" + service.port() + "/");
		// bindingParameter_table comes after item_id, yet it alone chooses salesInvoices, and the
		// POST goes to that collection's path.
		run("EXEC ship item_id = 'b7e2d3f5-2222-4a6b-9c8d-000000000001', bindingParameter_table = 'salesInvoices'");
		assertTrue(requests().contains("POST http://localhost:" + service.port()
				+ "/v2.0/production/api/v2.0/companies(6d1b4c1e-3f2a-4b8e-9c71-2a5e0f4d8b10)/salesInvoices/Microsoft.NAV.ship"), requests());
	}

	@Test
	void aParameterLeftOutIsRefused() throws Exception {
		assertEquals("1|The remote server returned an error: (400) The parameter 'customerNumber' of the function 'customerBalance' is not nullable and must be given.\n",
				run("EXEC customerBalance asOfDate = '2024-02-03'"));
		// A required script input that is left out is refused with the script's own message, not
		// with an HTTP error.
		assertEquals("1|The input [MediaReadLink] of [RequestRawValue.rsb] is required.\n", run("EXEC RequestRawValue FileName = 'x'"));
	}

	@Test
	void theLicenceScriptsAlwaysRefuse() throws Exception {
		Path file = Files.createTempDirectory("licence").resolve("licence.lic");
		assertEquals("1|The operation [coreInstallLicense] is not available.\n", run("EXEC SYS_ACTIVATELICENSE ProductKey = 'ABC-123', FileLocation = '" + file + "'"));
		assertEquals("1|The operation [coreInstallLicense] is not available.\n",
				run("EXEC SYS_INSTALLTRIALLICENSE Name = 'Ann', Email = 'ann@example.com', FileLocation = '" + file + "'"));
		assertFalse(Files.exists(file));
	}

	@Test
	void guidsAndEnumerationsAreWrittenAsTheODataVersionSays() {
		// OData version 3 wraps a Guid as guid'…' and version 4 writes it bare. An enumeration is
		// written as its type name followed by the quoted member.
		assertEquals("guid'1-2'|1-2|Microsoft.NAV.invoiceStatus'Open'", String.join("|",
				ValueFormatter.formatValue("Edm.Guid", "1-2", 3, "", false, null, null, null, null, false),
				ValueFormatter.formatValue("Edm.Guid", "1-2", 4, "", false, null, null, null, null, false),
				ValueFormatter.formatValue("Microsoft.NAV.invoiceStatus", "Open", 4, "Microsoft.NAV.invoiceStatus", false, null, null, null, null, false)));
	}
}
