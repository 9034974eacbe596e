/*
 * Checks two things: that the shell runs statements in order and prints each result before the
 * next statement, and that ResultCollector keeps a request's input values together with its
 * resource. The api field comes from StandInTest.
 */
package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** The shell hands each executed statement's result to ExecuteStatement, which prints it. */
class ConnectionPartsTest extends StandInTest {
	@Test
	void eachResultIsPrintedBeforeTheNextStatementRuns() {
		String[] r = ShellTest.shell(api, "SELECT displayName FROM customers ORDER BY displayName LIMIT 1", "SELECT * FROM missing#TEMP");
		assertEquals("1", r[0]);
		// The header, the one row and then the second statement's error appear in that order.
		// Carriage returns are stripped so the line-ending style does not matter.
		assertEquals("displayName\nAdatum Corporation\nThe #TEMP table [missing#TEMP] does not exist.\n", r[1].replace("\r", ""));
	}

	@Test
	void collectorKeepsEachRequestsInputWithItsResourceAndMethod() throws Exception {
		ItemData input = new ItemData();
		input.put("TableName", "customers");
		input.put("method", "POST");
		// The properties say GET while the input says POST. The collected item shows POST, so the
		// input's values are used and only the resource comes from the properties.
		RequestContext request = new RequestContext(null, 1);
		request.setProperties(new Hashtable<String, Object>());
		request.getProperties().put("resource", "sys_tables.rsd");
		request.getProperties().put("method", "GET");
		request.getProperties().put("input", input);
		ResultCollector collector = new ResultCollector();
		collector.collect(request);
		ConnectionSettings item = collector.getItems().get(0);
		assertEquals("customers POST sys_tables.rsd", item.get("TableName") + " " + item.get("method") + " " + item.get("resource"));
	}
}
