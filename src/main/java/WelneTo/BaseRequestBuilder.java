package WelneTo;

import java.util.Locale;

/**
 * The base of an operation that builds one request to the service: the operation's store (settings), the
 * connection, the options of the request as the connector configures them, and the formats of its values.
 */
public abstract class BaseRequestBuilder {
	protected DataStore settings;
	protected ConnectionManager connection;
	protected ConnectionManager requestOptions;
	/** The URL that an operation not bound to a table is called under: the company's URL. */
	protected String baseUrl;
	/**
	 * With the root locale, formatted values do not depend on the machine's locale.
	 */
	protected Locale formatLocale = Locale.ROOT;
	protected Object serializerSettings;
	protected boolean typedNavigation;

	/** Takes the connection and configures the request's options (URL, authentication, OData version) for it. */
	protected void initialize(DataStore context) throws RequestException {
		settings = context;
		connection = (ConnectionManager) context.getObject("connection");
		requestOptions = new ConnectionManager(connection);
		// The context's settings are applied over the connection's before the connector configures
		// the request.
		StringUtils.applySettings(context.getConnection(), requestOptions, true);
		new BusinessCentralConnector().configureConnection(context, requestOptions);
		// This comes after the connector, so requests always ask for JSON whatever the connector
		// set. getContentType then gives JSON unless format is changed later.
		requestOptions.set("format", "JSON");
		UrlBuilder[] tables = connection.getTables(null, BusinessCentralConnector.getCompanyName(context, connection), null);
		// The first table of the company supplies its full URL. When the company has no tables,
		// the request's url is used.
		baseUrl = tables.length > 0 ? tables[0].get("other:fullCompanyUrl") : requestOptions.get("url");
	}

	protected String getDateFormat() throws ODataException {
		return requestOptions.get("dateformat");
	}

	protected String getTimeFormat() throws ODataException {
		return requestOptions.get("timeformat");
	}

	protected String getDateTimeFormat() throws ODataException {
		return requestOptions.get("datetimeformat");
	}

	protected String getTimestampFormat() throws ODataException {
		return requestOptions.get("timestampformat");
	}

	protected double getProtocolVersion() throws ODataException {
		// A missing odataversion counts as 4.0.
		return StringUtils.toDouble(requestOptions.get("odataversion"), 4.0);
	}

	/** The content type of the request bodies: JSON, or Atom XML when the request's format is. */
	protected String getContentType(UrlBuilder table) throws ODataException {
		return StringUtils.equalsIgnoreCase(requestOptions.get("format"), "ATOM") ? "application/atom+xml" : "application/json";
	}
}
