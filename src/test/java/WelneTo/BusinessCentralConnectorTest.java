/*
 * Checks how the connector turns a connection string into a service endpoint, a service kind, a
 * company path and request settings, through its static helpers and through configureConnection.
 * endpoint resolves a URL against a ConnectionManager built from the string. configure puts a
 * ConnectionManager into an OperationChannel's object table, wraps the channel in an
 * RssOperationContext and lets configureConnection fill an empty settings item. Every assertion
 * compares exact strings, so any change in URL or message format shows up here.
 */
package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;

/** The connection rules of BusinessCentralConnector. */
class BusinessCentralConnectorTest {
	/**
	 * A web-client address: host, then a tenant path segment, then an environment segment. The
	 * expected API URLs below are built from these two segments.
	 */
	static final String WEB_CLIENT = "https://businesscentral.dynamics.com/tenant1/Sandbox1";

	static String endpoint(String url, String connection) throws ODataException {
		return BusinessCentralConnector.resolveEndpointUrl(url, new ConnectionManager(connection));
	}

	/** Configures a request for the connection string and returns the request's settings. */
	static ConnectionSettings configure(String connection) throws ODataException {
		// The ConnectionManager goes under the key "connection" in the table handed to the
		// channel. The channel's other three arguments stay null.
		Hashtable<String, Object> objects = new Hashtable<String, Object>();
		objects.put("connection", new ConnectionManager(connection));
		DataStore context = new RssOperationContext(new OperationChannel(objects, null, null, null));
		// The item comes from the same context and starts empty, so every value the assertions
		// read was set by configureConnection.
		ConnectionSettings settings = context.createEmptyItem();
		new BusinessCentralConnector().configureConnection(context, settings);
		return settings;
	}

	@Test
	void webClientUrlResolvesPerEndpointType() throws ODataException {
		// With no EndpointType, the tenant is dropped and the URL becomes
		// v2.0/<environment>/api/v2.0. CSTesting keeps the tenant before the environment. Both WS
		// types point at ODataV4 under v1.0, and only WSTesting keeps the tenant.
		assertEquals("https://api.businesscentral.dynamics.com/v2.0/Sandbox1/api/v2.0", endpoint(WEB_CLIENT, ""));
		assertEquals("https://api.businesscentral.dynamics.com/v2.0/tenant1/Sandbox1/api/v2.0", endpoint(WEB_CLIENT, "EndpointType=CSTesting"));
		assertEquals("https://api.businesscentral.dynamics.com/v1.0/ODataV4/", endpoint(WEB_CLIENT, "EndpointType=WSProduction"));
		assertEquals("https://api.businesscentral.dynamics.com/v1.0/tenant1/ODataV4/", endpoint(WEB_CLIENT, "EndpointType=WSTesting"));
		// A URL with only a tenant has no environment segment. UseSandbox=true puts "sandbox" in
		// that place. Without it and without EndpointType, the result is v1.0/api/v2.0 with no
		// tenant.
		assertEquals("https://api.businesscentral.dynamics.com/v2.0/tenant1/sandbox/api/v2.0",
				endpoint("https://businesscentral.dynamics.com/tenant1", "EndpointType=CSTesting;UseSandbox=true"));
		assertEquals("https://api.businesscentral.dynamics.com/v1.0/api/v2.0", endpoint("https://businesscentral.dynamics.com/tenant1", ""));
		// EndpointType=Other leaves a URL as given, but the same type on the web-client URL fails
		// with the message checked next.
		assertEquals("http://localhost:1/ODataV4/", endpoint("http://localhost:1/ODataV4/", "EndpointType=Other"));
		assertEquals("Unrecognized EndpointType [Other]", assertThrows(ODataException.class, () -> endpoint(WEB_CLIENT, "EndpointType=Other")).getMessage());
	}

	@Test
	void serviceKindsAndCompanyPath() {
		// The kind is read from the path: api/v2.0 is common services,
		// api/<publisher>/<group>/<version> is custom, and ODataV4 is web services.
		assertEquals(BusinessCentralConnector.ServiceKind.COMMON_SERVICES, BusinessCentralConnector.getServiceKind("http://h/v2.0/p/api/v2.0"));
		assertEquals(BusinessCentralConnector.ServiceKind.CUSTOM_SERVICES, BusinessCentralConnector.getServiceKind("http://h/v2.0/p/api/contoso/app/v1.0"));
		assertEquals(BusinessCentralConnector.ServiceKind.WEB_SERVICES, BusinessCentralConnector.getServiceKind("http://h/v2.0/p/ODataV4/"));
		// The list holds name/value pairs. companyId feeds companies(c1)/ for the API path,
		// companyName feeds Company('…')/ for ODataV4, and custom services get an empty path.
		PropertyBag company = new SchemaDescriptor("c", "CRONUS", Arrays.asList("other:companyId", "c1", "other:companyName", "CRONUS"));
		assertEquals("companies(c1)/", BusinessCentralConnector.buildCompanyPath(company, "http://h/api/v2.0"));
		assertEquals("Company('CRONUS')/", BusinessCentralConnector.buildCompanyPath(company, "http://h/ODataV4/"));
		assertEquals("", BusinessCentralConnector.buildCompanyPath(company, "http://h/api/contoso/app/v1.0"));
	}

	@Test
	void authenticationSettings() throws ODataException {
		// The shared prefix ends in ";" so each case can append its own properties.
		String url = "OrganizationUrl=http://localhost:1/v2.0/p/api/v2.0;Company=CRONUS;";
		ConnectionSettings basic = configure(url + "AuthScheme=AccessKey;User=u;AccessKey=k");
		// AccessKey becomes BASIC with the key as the password. The company, OData version 4.0 and
		// organization URL pass through.
		assertEquals("BASIC|k|CRONUS|4.0|http://localhost:1/v2.0/p/api/v2.0", String.join("|", basic.getValue("authscheme"),
				basic.getValue("password"), basic.getValue("company"), basic.getValue("odataversion"), basic.getValue("url")));
		assertEquals("NTLM", configure(url + "AuthScheme=NTLM").getValue("authscheme"));
		// NTLM keeps its case, and a lower-case "negotiate" comes back as "Negotiate".
		assertEquals("Negotiate", configure(url + "AuthScheme=negotiate").getValue("authscheme"));
		// With InitiateOAuth=OFF, a given access token is passed on as it is.
		assertEquals("t", configure(url + "OAuthAccessToken=t;InitiateOAuth=OFF").getValue("oauthaccesstoken"));
		assertEquals("The 'AccessKey', 'user' connection properties are required when the 'AuthScheme' is set to AccessKey.",
				assertThrows(ODataException.class, () -> configure(url + "AuthScheme=AccessKey")).getMessage());
		// Basic authentication is refused on the online API host even when both credentials are
		// present.
		assertEquals("Online SaaS version of Business Central does not support Basic Authentication.",
				assertThrows(ODataException.class, () -> configure("OrganizationUrl=https://api.businesscentral.dynamics.com/v2.0/p/api/v2.0;"
						+ "AuthScheme=AccessKey;User=u;AccessKey=k")).getMessage());
		assertEquals("The specified Organization URL is invalid. The url must start with https:// or http://.",
				assertThrows(ODataException.class, () -> configure("OrganizationUrl=ftp://h")).getMessage());
	}
}
