/*
 * Turns connection properties into connection settings for one service, and classifies each URL as
 * a common, web or custom service by its path. configureConnection is the entry point: it
 * validates the organization URL, rewrites URLs on the non-API host into API URLs through
 * resolveUrl, picks the company, maps the auth scheme, then writes url, company, OData version and
 * retry settings. resolveUrl may lower the instance's OData version, which getODataVersion later
 * reports, and configureConnection may set companyInUrl, so both fields are per-instance state
 * filled during configuration. Static helpers build company path segments and look up company
 * names and table metadata. A fixed table maps write commands to relative URL templates.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.Hashtable;

public class BusinessCentralConnector extends BaseConnector {

	/**
	 * Kinds returned by getServiceKind; WEB_SERVICES is the fallback for a URL with no "/api/"
	 * segment.
	 */
	public enum ServiceKind {
		COMMON_SERVICES, WEB_SERVICES, CUSTOM_SERVICES
	}

	/**
	 * Starts at "4.0"; resolveUrl lowers it to "3.0" for hosted URLs containing "/ODataV3", and
	 * getODataVersion returns it as is.
	 */
	private String odataVersion = "4.0";
	/**
	 * Set true by configureConnection once a custom-service table query gets a company URL
	 * parameter; nothing in this class sets it back to false.
	 */
	private boolean companyInUrl = false;
	/**
	 * Maps lower-case command keys to relative paths with {name} placeholders; filled once by the
	 * constructor and read through getUrlTemplate and hasUrlTemplate.
	 */
	private Hashtable urlTemplates = new Hashtable();

	
	/**
	 * Passed with getClientSecret to OAuthHelper.configure when the auth scheme falls through to
	 * OAuth.
	 */
	@Override
	public String getPrimaryKey() {
		return "OrM+XXDiSgLTY2tEz3bkC3WtZJWy9anSm4NQzmVNqCS5UYGbiDpsr2dK+bcoJ0Rm";
	}

	@Override
	public String getClientSecret() {
		return "5OCPUGLz4RRW3t8fXosPcdJS5tqOlzjbVbAdn8kpW8aqMRfVsG9X5tunq0uPofjU";
	}

	protected BusinessCentralConnector() {
		super();
		this.urlTemplates.put("salesinvoicelines_insert", "salesInvoices({DocumentId})/");
		this.urlTemplates.put("dimensionsetlines_insert", "{parenttype}({ParentId})/");
		this.urlTemplates.put("dimensionsetlines_delete",
				"{parenttype}({ParentId})/dimensionSetLines({id})");
		this.urlTemplates.put("dimensionsetlines_update",
				"{parenttype}({ParentId})/dimensionSetLines({id})");
	}

	/**
	 * True for any "/api/" URL that has neither the "/api/v2.0" nor the "/api/v1.0" segment, so a
	 * path such as /api/pub/grp/v1.0 counts as custom because it lacks the exact "/api/v1.0" text.
	 */
	public static boolean isCustomService(String url) {
		return StringUtils.contains(url, "/api/", false) && !StringUtils.contains(url, "/api/v2.0", false)
				&& !StringUtils.contains(url, "/api/v1.0", false);
	}

	public static boolean isCommonService(String url) {
		return StringUtils.contains(url, "/api/v2.0", false) || StringUtils.contains(url, "/api/v1.0", false);
	}

	/**
	 * Custom is tested first, so the two tests never overlap: a URL with "/api/v2.0" fails the
	 * custom test and lands on common, and one with no "/api/" at all falls to WEB_SERVICES.
	 */
	public static ServiceKind getServiceKind(String url) {
		if (isCustomService(url)) {
			return ServiceKind.CUSTOM_SERVICES;
		} else if (isCommonService(url)) {
			return ServiceKind.COMMON_SERVICES;
		}
		return ServiceKind.WEB_SERVICES;
	}

	/**
	 * Returns the company segment that goes before an entity path: web services quote the name
	 * from "other:companyName", common services use "other:companyId" unquoted, and custom
	 * services get an empty string.
	 */
	public static String buildCompanyPath(PropertyBag props, String url) {
		ServiceKind kind = getServiceKind(url);
		String companyUrlPart = "";
		if (kind == ServiceKind.WEB_SERVICES) {
			// Single quotes are doubled for the quoted literal before URL encoding, then each '+'
			// in the encoded text becomes %20; a name A'B Ltd becomes Company('A%27%27B%20Ltd')/
			// when the encoder writes quotes as %27 and spaces as +.
			companyUrlPart = "Company('" + StringUtils.replace(StringUtils.urlEncode(StringUtils.replace(props.get("other:companyName"), "'", "''")), "+", "%20") + "')/";
		} else if (kind == ServiceKind.COMMON_SERVICES) {
			companyUrlPart = "companies(" + props.get("other:companyId") + ")/";
		}
		return companyUrlPart;
	}

	@Override
	public void configureConnection(DataStore context, ConnectionSettings connectionSettings) throws ODataException {
		// The same connection object is read as ConnectionProperties here and cast to
		// ConnectionManager for getCompanyName, so it must be both.
		ConnectionProperties props = (ConnectionProperties) context.getObject("connection");
		ConfigParser.requireProperty(props, "OrganizationUrl");

		String OrganizationUrl = props.get("OrganizationUrl");
		validateOrganizationUrl(OrganizationUrl);

		// Must run before the odataversion setting below, since resolveUrl can change the version
		// that getODataVersion returns.
		String resolvedUrl = resolveUrl(OrganizationUrl, props);
		boolean isCustomService = isCustomService(resolvedUrl);

		String company = getCompanyName(context, (ConnectionManager) props);

		// Custom services carry the company as a URL query parameter instead of a path segment.
		if (isCustomService) {
			Settings query = (Settings) context.getObject("query");
			SqlStatement statement = query != null ? query.getStatement() : null;

			// An empty company falls back to the query's table schema; with no query statement
			// nothing is thrown, so company can still be empty when it is written below.
			if (StringUtils.isNullOrEmpty(company) && statement != null) {
				company = statement.getTable().getSchema();
				if (StringUtils.isNullOrEmpty(company)) {
					throw QueryException.create(327683, "Unable to detect the company/schema when building the URL for the Custom Service Type.");
				}
			}
			// Only a query on a table other than companies, subscriptions or entitydefinitions
			// gets the company parameter.
			if (statement != null && !isMetadataPath(statement.getTableName())) {
				UrlBuilder urlBuilder = ConfigParser.getTableInfo(props, statement.getTable().getCatalog(),
						statement.getTable().getSchema(), statement.getTableName(), true, false);
				// The encoded name comes from the table info for the queried catalog, schema and
				// table, not from the company variable above.
				connectionSettings.set("customurlparams", "company=" + StringUtils.urlEncode(urlBuilder.get("other:companyName")));
				companyInUrl = true;
			}
		}

		// This app-type value switches on the callback flags in addition to the auth setup below.
		if (StringUtils.equalsIgnoreCase(props.get("CDataApp"), "CloudHub")) {
			connectionSettings.set("UseCDataCallback", "true");
			connectionSettings.set("ISCDataApp", "true");
		}

		// Runs before the scheme mapping, so with the AccessKey scheme the first branch below
		// always sees a non-empty AccessKey and user.
		validateAuthProperties(props);

		// Schemes map to BASIC with the access key as password, NTLM, Negotiate, or NONE plus
		// OAuth for anything else, including an empty authscheme.
		if (!StringUtils.isNullOrEmpty(props.get("AccessKey")) && StringUtils.equalsIgnoreCase(props.get("authscheme"), "accesskey")) {
			connectionSettings.set("authscheme", "BASIC");
			connectionSettings.set("password", props.get("AccessKey"));
		} else if (StringUtils.equalsIgnoreCase(props.get("authscheme"), "NTLM")) {
			connectionSettings.set("authscheme", "NTLM");
		} else if (StringUtils.equalsIgnoreCase(props.get("authscheme"), "Negotiate")) {
			connectionSettings.set("authscheme", "Negotiate");
		} else {
			connectionSettings.set("authscheme", "NONE");
			// With InitiateOAuth OFF the token must be supplied up front, so its absence fails
			// here.
			if (StringUtils.isNullOrEmpty(props.get("oauthaccesstoken"))
					&& StringUtils.equalsIgnoreCase(props.get("initiateoauth"), "OFF")) {

				throw QueryException.wrap(QueryException.builder(196610, "OAuthAccessToken is required for InitiateOAuth=OFF.")
						.setCategory(ErrorCategory.OAUTH).build());
			}
			OAuthHelper.configure(props, connectionSettings, getPrimaryKey(), getClientSecret());
		}

		connectionSettings.set("company", company);

		// Tested on the resolved URL, so a non-API URL rewritten onto the hosted API host is also
		// rejected for access-key auth.
		if (StringUtils.contains(resolvedUrl, "api.businesscentral.dynamics.com", true)
				&& StringUtils.equalsIgnoreCase(props.get("authscheme"), "accesskey")) {
			throw QueryException.create(327683, "Online SaaS version of Business Central does not support Basic Authentication.");
		}
		connectionSettings.set("odataversion", this.getODataVersion(context));
		connectionSettings.set("url", resolvedUrl);
		connectionSettings.set("useragent", "Data Provider Engine - www.provider.example");
		connectionSettings.set("retryHeaderTimeToWaitName", "Retry-After");
		connectionSettings.set("retryHeaderTimeUnit", "second");
	}

	@Override
	public String getODataVersion(DataStore dataStore) throws ODataException {
		return odataVersion;
	}

	/**
	 * URLs already starting with the hosted API prefix are kept, only switching to OData 3.0 when
	 * they contain "/ODataV3"; the prefix test is case-sensitive, and every other URL goes to
	 * resolveEndpointUrl.
	 */
	public String resolveUrl(String url, ConnectionProperties props) throws ODataException {
		if (url.startsWith("https://api.businesscentral.dynamics.com")) {
			if (url.contains("/ODataV3")) {
				this.odataVersion = "3.0";
			}
			return url;
		} else {
			return resolveEndpointUrl(url, props);
		}
	}

	/**
	 * Only URLs on the non-API host followed by a slash are rewritten; any other URL is returned
	 * unchanged. EndpointType chooses the target form, defaults to CSProduction, and an unknown
	 * value throws.
	 */
	public static String resolveEndpointUrl(String url, ConnectionProperties props)
			throws ODataException {
		String resultUrl = url;

		if (url.indexOf("://businesscentral.dynamics.com/") > -1) {
			String endPointType = props.get("EndpointType");
			if (StringUtils.isNullOrEmpty(endPointType)) {
				endPointType = "CSProduction";
			}

			String urlWithoutProtocol;
			if (url.toLowerCase().startsWith("http://")) {
				urlWithoutProtocol = url.substring(7);
			} else {
				urlWithoutProtocol = url.substring(8);
			}

			// After the protocol, segment 0 is the host, 1 the tenant and 2 the environment:
			// host/T/E/... gives tenant T and environment E, while host/T leaves environment null.
			String[] parts = urlWithoutProtocol.split("/");
			String tenant = null;
			String environment = null;
			if (parts.length >= 2) {
				tenant = parts[1];
			}
			if (parts.length >= 3) {
				environment = parts[2];
			}

			if (StringUtils.equalsIgnoreCase(endPointType, "CSProduction")) {
				// CSProduction uses only the environment; without one, UseSandbox picks the v2.0
				// sandbox path or the v1.0 path, and a UseSandbox value that fails to parse counts
				// as false.
				if (environment != null) {
					resultUrl = StringUtils.format(
							"https://api.businesscentral.dynamics.com/v2.0/{0}/api/v2.0",
							environment);
				} else {
					boolean sandbox = false;
					try {
						sandbox = StringUtils.toBoolean(props.get("UseSandbox"), false);
					} catch (Exception ignored) {
					}

					if (sandbox) {
						resultUrl = "https://api.businesscentral.dynamics.com/v2.0/sandbox/api/v2.0";
					} else {
						resultUrl = "https://api.businesscentral.dynamics.com/v1.0/api/v2.0";
					}
				}
			} else if (StringUtils.equalsIgnoreCase(endPointType, "CSTesting")) {
				// CSTesting also puts the tenant in the path, so tenant T and environment E give
				// .../v2.0/T/E/api/v2.0.
				if (environment != null) {
					resultUrl = StringUtils.formatAll(
							"https://api.businesscentral.dynamics.com/v2.0/{0}/{1}/api/v2.0",
							new String[]{tenant, environment});
				} else {
					boolean sandbox = false;
					try {
						sandbox = StringUtils.toBoolean(props.get("UseSandbox"), false);
					} catch (Exception ignored) {
					}

					if (sandbox) {
						resultUrl = StringUtils.format(
								"https://api.businesscentral.dynamics.com/v2.0/{0}/sandbox/api/v2.0",
								tenant);
					} else {
						resultUrl = StringUtils.format(
								"https://api.businesscentral.dynamics.com/v1.0/{0}/api/v2.0",
								tenant);
					}
				}
			} else if (StringUtils.equalsIgnoreCase(endPointType, "WSProduction")) {
				// WSProduction ignores tenant and environment; WSTesting below adds the tenant
				// after v1.0.
				resultUrl = "https://api.businesscentral.dynamics.com/v1.0/ODataV4/";
			} else {
				if (!StringUtils.equalsIgnoreCase(endPointType, "WSTesting")) {
					throw QueryException.create(327683, "Unrecognized EndpointType [{0}]", endPointType);
				}

				resultUrl = StringUtils.format(
						"https://api.businesscentral.dynamics.com/v1.0/{0}/ODataV4/", tenant);
			}
		}

		return resultUrl;
	}

	/**
	 * Checks in order the connection's company property, then the context's SchemaName, then the
	 * context's company, and returns the last lookup when all are empty; a null connection is
	 * fetched from the context's "connection" object.
	 */
	public static String getCompanyName(DataStore context, ConnectionManager connection)
			throws ODataException {
		ConnectionManager props = connection;
		if (connection == null) {
			props = (ConnectionManager) context.getObject("connection");
		}

		String company = props.get("company");
		if (StringUtils.isNullOrEmpty(company)) {
			company = context.getString("SchemaName");
			if (StringUtils.isNullOrEmpty(company)) {
				company = context.getString("company");
			}
		}
		return company;
	}

	/**
	 * Falls back to the table's own schema when getCompanyName finds nothing, and throws instead
	 * of requesting table info without a schema.
	 */
	public static UrlBuilder getTableMetadata(ConnectionManager connection,
			DataStore context, SortOption table) throws ODataException {
		ConnectionManager props = connection;
		if (connection == null) {
			props = (ConnectionManager) context.getObject("connection");
		}

		String company = getCompanyName(context, props);
		if (StringUtils.isNullOrEmpty(company)) {
			company = table.getSchema();
		}

		if (!StringUtils.isNullOrEmpty(company)) {
			return ConfigParser.getTableInfo(props, props.getCatalog(), company, table.getName(), true, false);
		} else {
			throw QueryException.create(327683, "Unable to detect the schema for table [{0}]."
					, table.getName());
		}
	}

	private void validateOrganizationUrl(String webAddress) throws ODataException {
		if (!webAddress.toLowerCase().startsWith("http://")
				&& !webAddress.toLowerCase().startsWith("https://")) {
			throw QueryException.create(327683, "The specified Organization URL is " +
					"invalid. The url must start with https:// or http://.");
		} else if (StringUtils.equalsIgnoreCase(webAddress, "https://businesscentral.dynamics.com/")
				|| StringUtils.equalsIgnoreCase(webAddress, "https://businesscentral.dynamics.com")
				|| StringUtils.equalsIgnoreCase(webAddress, "http://businesscentral.dynamics.com/")
				|| StringUtils.equalsIgnoreCase(webAddress, "http://businesscentral.dynamics.com")) {
			throw QueryException.create(327683, "The specified URL is incomplete for a " +
					"Business Central connection. Please go to " +
					"http://home.dynamics.com. Then click on your Business Central application. Use " +
					"the URL created in the browser to connect.");
		}
	}

	/**
	 * Returns null for a command with no template; keys match exactly, so callers must pass the
	 * lower-case form.
	 */
	public String getUrlTemplate(String command) {
		return (String) this.urlTemplates.get(command);
	}

	public boolean hasUrlTemplate(String command) {
		return this.urlTemplates.containsKey(command);
	}

	/**
	 * Case-insensitive match on the three service-level tables, which configureConnection leaves
	 * without the company URL parameter.
	 */
	public static boolean isMetadataPath(String tableName) {
		return StringUtils.equalsIgnoreCase(tableName, "companies") || StringUtils.equalsIgnoreCase(tableName, "subscriptions")
				|| StringUtils.equalsIgnoreCase(tableName, "entitydefinitions");
	}

	/**
	 * Only the AccessKey scheme is checked. Missing AccessKey and user are collected so that one
	 * exception names every gap: singular wording for one name, plural with both names joined by
	 * commas for two.
	 */
	private static void validateAuthProperties(ConnectionProperties props) throws ODataException {
		String authscheme = props.get("authscheme");
		ArrayList<String> errors = new ArrayList<String>();
		if (StringUtils.equalsIgnoreCase(authscheme, "AccessKey")) {
			String accesskey = props.get("AccessKey");
			String user = props.get("user");

			if (StringUtils.isNullOrEmpty(accesskey)) {
				errors.add(StringUtils.format("'{0}'", "AccessKey"));
			}

			if (StringUtils.isNullOrEmpty(user)) {
				errors.add(StringUtils.format("'{0}'", "user"));
			}
		}

		if (errors.size() == 1) {
			throw ExceptionUtil.wrap(ErrorBuilder
					.create(327683, "The {0} connection property is " +
									"required when the 'AuthScheme' is set to {1}."
							, errors.get(0), "AccessKey").build());
		} else if (errors.size() > 1) {
			throw ExceptionUtil.wrap(ErrorBuilder
					.create(327683, "The {0} connection properties are " +
									"required when the 'AuthScheme' is set to {1}."
							, StringUtils.join(", ", errors), "AccessKey").build());
		}
	}

	public boolean isCompanyInUrl() {
		return this.companyInUrl;
	}
}
