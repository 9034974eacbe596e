/*
 * Runs metadata queries through the shell and turns each printed table into lists of column=value
 * pairs. Assertions can then check a whole row or a subset, while empty columns are ignored. Most
 * tests share one service started for the class. Those that need other metadata start their own,
 * from another file or through serviceWith, and stop it in finally. The shared service's
 * metadataReads counter shows when the metadata cache is used and when it is bypassed.
 */
package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.BusinessCentralService;

/** The metadata jobs (sys_tables, sys_tablecolumns, sys_procedures...), run through the shell against the stand-in. */
class MetadataTest {
	static BusinessCentralService service;
	static String api;

	@BeforeAll
	static void start() throws Exception {
		service = BusinessCentralService.start(0, "admin", "secret");
		// Names no company and ends in ";" so tests can append further settings.
		api = "OrganizationUrl=http://localhost:" + service.port() + "/v2.0/production/api/v2.0;AuthScheme=AccessKey;User=admin;AccessKey=secret;";
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	/** The rows that a statement printed, each as a list of "column=value" for its non-empty values. */
	static List<List<String>> rows(String connection, String sql) {
		String[] r = ShellTest.shell(connection, sql);
		assertEquals("0", r[0], r[1]);
		// Only the first line is taken as the header, so the helper fits output from a single
		// SELECT.
		String[] lines = r[1].split("\n");
		String[] header = lines[0].split("\t");
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 1; i < lines.length; i++) {
			// Limit -1 keeps trailing empty fields, so values has one entry per header column even
			// when the last values are empty.
			String[] values = lines[i].split("\t", -1);
			List<String> row = new ArrayList<String>();
			for (int c = 0; c < header.length; c++) {
				// Empty values are left out, so each row lists only filled columns in header
				// order. The Arrays.asList comparisons below depend on that order.
				if (!values[c].isEmpty()) {
					row.add(header[c] + "=" + values[c]);
				}
			}
			rows.add(row);
		}
		return rows;
	}

	/** A stand-in whose $metadata is the stand-in's with each text of the pairs (where, text) added before where. */
	static BusinessCentralService serviceWith(String... pairs) throws Exception {
		String xml = Files.readString(Path.of("stubs/metadata.xml"));
		for (int i = 0; i < pairs.length; i += 2) {
			// String.replace inserts the text before every occurrence of the marker, not only the
			// first.
			xml = xml.replace(pairs[i], pairs[i + 1] + pairs[i]);
		}
		// The changed metadata goes to a temp file whose path is passed to start. The file is
		// deleted once start returns or throws.
		Path file = Files.writeString(Files.createTempFile("metadata", ".xml"), xml);
		try {
			return BusinessCentralService.start(0, "admin", "secret", "stubs/data.json", file.toString());
		} finally {
			Files.delete(file);
		}
	}

	@Test
	void listTablesGivesEachEntitySetOfEachCompanyAndTheNavigationViews() {
		// 28 rows: ten entity sets for each of two companies, plus eight navigation views.
		List<List<String>> rows = rows(api, "SELECT * FROM sys_tables");
		assertEquals(2 * 10 + 8, rows.size());
		String company = "http://localhost:" + service.port() + "/v2.0/production/api/v2.0/companies(9c4e7a2b-5d3f-4e61-b0a8-3f6c1d2e9a77)/";
		// A company table's href, company id and name come from that company's URL.
		assertTrue(rows.contains(Arrays.asList("IsInsertable=true", "IsUpdateable=true", "IsDeletable=true", "BaseSchemaName=My Company",
				"TableName=customers", "other:TableHref=" + company + "customers", "other:TableKind=EntitySet", "other:fullCompanyUrl=" + company,
				"other:companyId=9c4e7a2b-5d3f-4e61-b0a8-3f6c1d2e9a77", "other:companyName=My Company", "TableType=TABLE", "entity=customers",
				"Org.OData.Capabilities.V1.SortRestrictions:Sortable=true")), rows.toString());
		// salesInvoiceLines requires its parent's DocumentId and is reached by expanding from
		// salesInvoices.
		assertTrue(rows.stream().anyMatch(r -> r.containsAll(Arrays.asList("TableName=salesInvoiceLines", "IsDeletable=false", "TableType=TABLE",
				"other:isParentKeyRequired=true", "other:parentRequiredFieldName=DocumentId",
				"other:expandFromParentHref=" + company + "salesInvoices({DocumentId})/salesInvoiceLines"))), rows.toString());
		assertTrue(rows.stream().anyMatch(r -> r.containsAll(Arrays.asList("TableName=generalLedgerEntries", "IsInsertable=false", "TableType=VIEW"))));
		// A navigation view has no company part in its href and is neither insertable, updateable
		// nor deletable.
		assertTrue(rows.contains(Arrays.asList("IsInsertable=false", "IsUpdateable=false", "IsDeletable=false", "TableName=salesInvoices_customer",
				"other:TableHref=http://localhost:" + service.port() + "/v2.0/production/api/v2.0/salesInvoices/customer",
				"other:TableKind=navigation_single", "TableType=VIEW", "BaseCatalogName=D365BusinessCentral",
				"other:TableRealName=salesInvoices_customer", "other:ParentIsSingle=false", "other:executeAsSP=false", "other:odataversion=4.0")), rows.toString());
	}

	@Test
	void whereConditionsChooseTheRows() {
		// With Company set and conditions on type and schema, nine views remain, in the order the
		// indices below rely on.
		List<List<String>> rows = rows(api + "Company=My Company", "SELECT * FROM sys_tables WHERE TableType = 'VIEW' AND BaseSchemaName = 'My Company'");
		assertEquals(9, rows.size(), rows.toString());
		assertTrue(rows.get(0).contains("TableName=generalLedgerEntries"), rows.toString());
		assertTrue(rows.get(5).contains("TableName=salesInvoices_salesInvoiceLines"), rows.toString());
	}

	@Test
	void clearingTheMetadataCacheReadsMetadataAgain() {
		// Read before the shell runs, so only reads made by these statements count. The first
		// SELECT reads metadata, the second uses the cache, and the one after
		// SYS_CLEARMETADATACACHE reads again: two reads in all.
		int before = service.metadataReads;
		String[] r = ShellTest.shell(api, "SELECT * FROM sys_tables", "SELECT * FROM sys_tables", "EXEC SYS_CLEARMETADATACACHE", "SELECT * FROM sys_tables");
		assertEquals("0", r[0], r[1]);
		assertEquals(before + 2, service.metadataReads);
	}

	@Test
	void metadataThatTheServiceDoesNotHaveIsAnError() throws Exception {
		BusinessCentralService none = BusinessCentralService.start(0, "admin", "secret", "stubs/data.json", "stubs/none.xml");
		try {
			// Only the port is swapped, so the same path and credentials reach the service built
			// on none.xml. Its 404 status shows up in the error text.
			String[] r = ShellTest.shell(api.replace(":" + service.port() + "/", ":" + none.port() + "/"), "SELECT * FROM sys_tables");
			assertEquals("1", r[0]);
			assertTrue(r[1].contains("(404)"), r[1]);
		} finally {
			none.stop();
		}
	}

	@Test
	void metadataWithADoctypeIsRefused() throws Exception {
		Path file = Files.createTempFile("entity", ".txt");
		// Unlike ContextInfoParser, parse does not throw here; the refusal surfaces when
		// getMetadata is called.
		EdmxParser parser = new EdmxParser(null);
		parser.parse("<!DOCTYPE e [<!ENTITY x SYSTEM '" + file.toUri() + "'>]><Edmx Version='4.0'>&x;</Edmx>");
		assertThrows(ODataException.class, parser::getMetadata);
		Files.delete(file);
	}

	@Test
	void listProceduresGivesTheActionsAndFunctionsWhenDynamicProceduresAreOn() {
		// Without UseDynamicStoredProcedures the query prints only OK and no rows.
		assertEquals("0|OK\n", String.join("|", ShellTest.shell(api, "SELECT * FROM sys_procedures")));
		List<List<String>> rows = rows(api + "UseDynamicStoredProcedures=true", "SELECT * FROM sys_procedures");
		assertEquals(Arrays.asList(
				Arrays.asList("BaseCatalogName=D365BusinessCentral", "other:httpmethod=GET", "ProcedureName=customerBalance",
						"other:schemanamespace=Microsoft.NAV", "other:returnsprimitivetype=true", "other:functiontype=function", "other:containsComplexTypeInput=false"),
				Arrays.asList("BaseCatalogName=D365BusinessCentral", "other:httpmethod=POST", "ProcedureName=post",
						"other:schemanamespace=Microsoft.NAV", "other:functiontype=action", "other:containsComplexTypeInput=true")), rows);
	}

	@Test
	void listProcedureParamsGivesInputsResultsAndTheBoundKey() {
		String c = api + "UseDynamicStoredProcedures=true";
		// The bound action's binding parameter is flattened to one column per key field,
		// bindingParameter_id, which is marked as the first bound parameter and tied to
		// salesInvoices.
		assertEquals(Arrays.asList(
				Arrays.asList("BaseCatalogName=D365BusinessCentral", "ProcedureName=post", "ParameterName=bindingParameter_id", "DataTypeName=string",
						"Direction=IN", "other:odataparamname=bindingParameter", "other:odataparamtype=Microsoft.NAV.salesInvoice",
						"other:heirarchy=bindingParameter.id", "other:associatedtable=salesInvoices", "other:isfirstbound=true")),
				rows(c, "SELECT * FROM sys_procedureparameters WHERE ProcedureName = 'post'"));
		List<List<String>> rows = rows(c, "SELECT * FROM sys_procedureparameters WHERE ProcedureName = 'customerBalance'");
		// customerBalance gives three rows: the second is its asOfDate input and the third its
		// decimal Result column.
		assertEquals(3, rows.size());
		assertTrue(rows.get(1).containsAll(Arrays.asList("ParameterName=asOfDate", "DataTypeName=date", "Direction=IN", "other:odataparamtype=Edm.Date")));
		assertTrue(rows.get(2).containsAll(Arrays.asList("ParameterName=Result", "DataTypeName=decimal", "Direction=RESULT_COLUMN")));
	}

	@Test
	void aResultTypeThatRefersToItselfIsListedWithoutItsSelfReference() throws Exception {
		// The pairs add a parent navigation from customer back to customer, a function topCustomer
		// returning a customer, and the import for that function.
		BusinessCentralService s = serviceWith("<NavigationProperty Name=\"salesInvoices\"", "<NavigationProperty Name=\"parent\" Type=\"Microsoft.NAV.customer\"/>",
				"<Function Name=\"customerBalance\">", "<Function Name=\"topCustomer\"><ReturnType Type=\"Microsoft.NAV.customer\"/></Function>",
				"</EntityContainer>", "<FunctionImport Name=\"topCustomer\" Function=\"Microsoft.NAV.topCustomer\"/>");
		try {
			String r = String.join("|", ShellTest.shell(api.replace(":" + service.port() + "/", ":" + s.port() + "/") + "UseDynamicStoredProcedures=true",
					"SELECT ParameterName FROM sys_procedureparameters WHERE ProcedureName = 'topCustomer'"));
			// The listed result columns run from id and number to the salesInvoices navigation.
			assertTrue(r.startsWith("0|ParameterName\nid\nnumber\n") && r.endsWith("\nsalesInvoices\n"), r);
		} finally {
			s.stop();
		}
	}

	@Test
	void proceduresAsViewsTakeSimpleNamesAndTheODataVersion() throws Exception {
		// Adds a function whose name ends in an underscore and returns a collection of sales
		// invoices, with its import.
		BusinessCentralService s = serviceWith("<Function Name=\"customerBalance\">", "<Function Name=\"open_Invoices_\"><ReturnType Type=\"Collection(Microsoft.NAV.salesInvoice)\"/></Function>",
				"</EntityContainer>", "<FunctionImport Name=\"open_Invoices_\" Function=\"Microsoft.NAV.open_Invoices_\"/>");
		try {
			// UseSimpleNames drops the trailing underscore, and this is the only procedure listed
			// as a view.
			assertEquals(Arrays.asList(Arrays.asList("TableName=open_Invoices", "other:odataversion=4.0")),
					rows(api.replace(":" + service.port() + "/", ":" + s.port() + "/") + "UseDynamicStoredProcedures=true;StoredProceduresAsViews=true;UseSimpleNames=true",
							"SELECT TableName, other:odataversion FROM sys_tables WHERE other:executeAsSP = 'true'"));
		} finally {
			s.stop();
		}
	}

	@Test
	void listColumnsGivesTypesKeysAndWhatTheAnnotationsSay() {
		// Eleven customer columns come back in order, and the indices below follow that order.
		List<List<String>> rows = rows(api + "Company=My Company", "SELECT * FROM sys_tablecolumns WHERE TableName = 'customers' AND BaseSchemaName = 'My Company'");
		assertEquals(11, rows.size(), rows.toString());
		// A Guid key is reported as a string of size 36, with the OData type kept in
		// internaldatatype.
		assertTrue(rows.get(0).containsAll(Arrays.asList("baseschemaname=My Company", "columnname=id", "iskey=true", "isnullable=false",
				"datatypename=string", "isreadonly=false", "columnsize=36", "other:entityname=customer", "other:internaldatatype=Edm.Guid")), rows.get(0).toString());
		assertTrue(rows.get(2).containsAll(Arrays.asList("columnname=displayName", "columnsize=100", "description=The customer's name.")));
		// The nested address.street property becomes the flat column address_street.
		assertTrue(rows.get(4).containsAll(Arrays.asList("columnname=address_street", "other:internalcolumnname=address.street")));
		assertTrue(rows.get(6).containsAll(Arrays.asList("columnname=balanceDue", "datatypename=decimal", "other:iscomputed=true")));
		assertTrue(rows.get(7).containsAll(Arrays.asList("columnname=creditLimit", "numericscale=2", "numericprecision=18")));
		assertTrue(rows.get(8).containsAll(Arrays.asList("columnname=taxLiable", "datatypename=bool")));
		assertTrue(rows.get(10).containsAll(Arrays.asList("columnname=lastModifiedDateTime", "datatypename=datetime", "isreadonly=true")));
	}

	@Test
	void listColumnsOfTheBusinessCentralTables() {
		List<List<String>> rows = rows(api + "Company=My Company", "SELECT * FROM sys_tablecolumns WHERE TableName = 'applyVendorEntries' AND BaseSchemaName = 'My Company'");
		// applyVendorEntries begins with a read-only pseudo-column and then its key, named
		// applyvendorentries_id.
		assertTrue(rows.get(0).containsAll(Arrays.asList("columnname=vendorPaymentId", "isreadonly=true", "ispseudocolumn=true")), rows.toString());
		assertTrue(rows.get(1).containsAll(Arrays.asList("columnname=applyvendorentries_id", "iskey=true")));
		rows = rows(api + "Company=My Company", "SELECT * FROM sys_tablecolumns WHERE TableName = 'generalLedgerEntries'");
		// Every column of a view such as generalLedgerEntries is read-only.
		assertTrue(rows.stream().allMatch(r -> r.contains("isreadonly=true")), rows.toString());
		rows = rows(api + "Company=My Company", "SELECT * FROM sys_tablecolumns WHERE TableName = 'salesInvoices' AND BaseSchemaName = 'My Company'");
		// customer_id is a navigation key referencing customers.id.
		assertTrue(rows.get(6).containsAll(Arrays.asList("columnname=customer_id", "references=[customers].[id]", "other:odatacolumntype=NAVIGATIONKEY")), rows.toString());
	}

	@Test
	void indexesAreTheKeyColumnsAndAnUnknownTableIsAnError() {
		// sys_indexes gives one PrimaryKey row per key column.
		assertEquals(Arrays.asList(Arrays.asList("IndexName=PrimaryKey", "ColumnName=id", "CatalogName=D365BusinessCentral", "SchemaName=My Company",
				"TableName=salesInvoices", "IsUnique=true", "IsPrimary=true", "Type=string", "SortOrder=A")),
				rows(api + "Company=My Company", "SELECT * FROM sys_indexes WHERE TableName = 'salesInvoices' AND SchemaName = 'My Company'"));
		// An unknown table fails with exit code 1, even with NavigationPropertiesAsViews on.
		assertEquals("1|The table [nosuch] does not exist.\n", String.join("|",
				ShellTest.shell(api + "NavigationPropertiesAsViews=true", "SELECT * FROM sys_tablecolumns WHERE TableName = 'nosuch'")));
	}
}
