package WelneTo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import stubs.BusinessCentralService;

/** Tests that run the shell against the OData stand-in, started for each test class on a free port. */
abstract class StandInTest {
	static BusinessCentralService service;
	/** The connection string of the stand-in's API, with its company; more settings may follow it. */
	static String api;

	@BeforeAll
	static void startStandIn() throws Exception {
		service = BusinessCentralService.start(0, "admin", "secret");
		api = "OrganizationUrl=http://localhost:" + service.port() + "/v2.0/production/api/v2.0;AuthScheme=AccessKey;User=admin;AccessKey=secret;Company=CRONUS USA, Inc.;";
	}

	@AfterAll
	static void stopStandIn() {
		service.stop();
	}
}
