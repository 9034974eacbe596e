package WelneTo;

import java.util.HashSet;
import java.util.Hashtable;

/**
 * ODataClient is the main client class for working with the Open Data Protocol RESTful API.
 * 
 */
public class ODataClient {

	/**
	 * The data store holding the tool's inputs and outputs.
	 */
	protected DataStore dataStore;
	/**
	 * The properties of the entity being written, keyed by property name.
	 */
	protected Hashtable<String, EdmProperty> entityTypes = new Hashtable<String, EdmProperty>();
	/*
	 * The charset that we are currently operating in.
	 */
	protected String charset = "utf-8";

	/**
	 * The default service url to use for this connection.
	 */
	protected String serviceUrl = "";

	/*
	 * The format to use for the request.
	 */
	protected String format = "";

	/**
	 * The date format to use when inserting date fields.
	 */
	protected String dateFormat = "yyyy-MM-dd";
	/**
	 * The time format to use when inserting time fields.
	 */
	protected String timeFormat = "HH:mm:ss";
	/**
	 * The date time format to use when inserting datetime fields.
	 */
	protected String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * The date time format to use when inserting datetimeoffset fields.
	 */
	protected String dateTimeOffsetFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
	/**
	 * When using a timezone translation, convert the incoming datetime offset to this
	 * timezone.
	 */
	protected String convertToTimezone = null;

	/**
	 * The OData version to use for the service call, -1 means auto.
	 */
	protected double odataVersion = -1;

	/*
	 * Metadata information.
	 */
	private Metadata metadata = null;

	/*
	 * The UTF8 BOM header
	 */
	private static final byte[] utf8Bom = { -17, -69, -65 };

	/*
	 * Public constructor that creates ODataClient objects. The DataStore is custom to each tool
	 *  and must be passed to all tool specific classes
	 */
	public ODataClient() throws ODataException {
	}

	public ODataClient(DataStore store) throws ODataException {

		this.dataStore = store;

		// Each format setting overrides its default only when non-empty.
		if (!StringUtils.isEmpty(dataStore.get("TimeFormat"))) {
			this.timeFormat = dataStore.get("TimeFormat");
		}

		if (!StringUtils.isEmpty(dataStore.get("DateTimeFormat"))) {
			this.dateTimeFormat = dataStore.get("DateTimeFormat");
		}

		if (!StringUtils.isEmpty(dataStore.get("DateFormat"))) {
			this.dateFormat = dataStore.get("DateFormat");
		}

		if (!StringUtils.isEmpty(dataStore.get("DateTimeOffsetFormat"))) {
			this.dateTimeOffsetFormat = dataStore.get("DateTimeOffsetFormat");
		}

		if (!StringUtils.isEmpty(dataStore.get("ConvertToTimezone"))) {
			this.convertToTimezone = dataStore.get("ConvertToTimezone");
		}

	}

	/**
	 * Runs the query against the service. When only the count is requested, the count
	 * is written to the output.
	 * 
	 * @param url
	 *            The url to the operation's namespace
	 * @param operation
	 *            The operation to perform
	 * @param method
	 *            The HTTP method to use, GET if empty
	 */
	public void query(String url, final String operation, final String method) throws ODataException {

		// get the charset set up

		setCharset(dataStore.get("charset"));

		HttpRequest req = new HttpRequest(dataStore.getConnection(), ConfigParser.getHttpConfig(dataStore));
		req.setLogger((Logger) dataStore.getObject("logger"));

		String httpMethod = "POST";

		if (StringUtils.isEmpty(method)) {
			httpMethod = "GET";
		} else {
			httpMethod = method.toUpperCase();
		}

		String countType = dataStore.get("count");

		String urlPath = "";

		// The base url is copied into the serviceUrl field, so it also drives later metadata,
		// insert and batch calls on this instance.
		if (StringUtils.isEmpty(serviceUrl) && !StringUtils.isEmpty(dataStore.get("baseurl"))) {
			serviceUrl = dataStore.get("baseurl");
		}

		// Test the URL
		if ((operation.equals("search")) || (operation.equals("id")) || (operation.equals("entityhref"))) {

			// search, id and entityhref prefer the stored service url over the url argument. Other
			// operations use the argument after only the http(s) check.
			if (!StringUtils.isEmpty(serviceUrl)) {
				urlPath = buildUrl(serviceUrl, operation);
			} else {
				urlPath = buildUrl(url, operation);
			}

		} else {
			urlPath = validateUrl(url);
		}

		// Add standard Odata Query Paramenters to the request

		RequestOptions options = new RequestOptions(dataStore);

		// The slash is added after urlPath was built, so it only affects later uses of serviceUrl.
		if (!StringUtils.isEmpty(serviceUrl) && !serviceUrl.endsWith("/")) {
			serviceUrl = serviceUrl = serviceUrl + "/";
		}

		// A request by id returns a single entity.

		if (operation.equals("id")) {
			options.singleResult = true;
		}

		if ("Singleton".equals(dataStore.get("kind"))) {
			options.singleton = true;
		}

		if (!StringUtils.isEmpty(dataStore.get("collectionformat"))) {
			options.collectionFormat = dataStore.get("collectionformat").toLowerCase();
		}

		if (!StringUtils.isEmpty(dataStore.get("pushOnNavigation"))) {
			options.pushOnNavigation = dataStore.get("pushOnNavigation");
			options.nestedNavigation = dataStore.get("nestedExpandNavigationName");
		}

		// With countonly no Accept header is set here, so the request carries only the headers it
		// already has.
		if ((StringUtils.isEmpty(countType) || !countType.toLowerCase().equals("countonly"))) {
			// Set the accept header here so we override the libraries one
			this.setAcceptHeader(req);
		}

		// Set the OData versioning headers

		this.setODataVersionHeaders(req);

		// An XML-escaped quote in the url becomes a literal quote: Name eq &apos;a&apos; becomes
		// Name eq 'a'.
		String theFinalUrl = StringUtils.replace(urlPath, "&apos;", "'");

		ServiceResponse response = null;
		byte[] contentBytes = null;

		String postData = null;

		postData = dataStore.get("postdata");

		if (StringUtils.isEmpty(postData)) {
			postData = "";
		}

		/*
		 * Detect the HTTP method of the request
		 */
		if (httpMethod.equals("POST")) {
			// Make post request
			response = sendRequest(theFinalUrl, postData, req, options, "POST", false, operation);
		} else if (httpMethod.equals("GET")) {
			// Make get request
			response = sendRequest(theFinalUrl, "", req, options, "GET", false, operation);
		} else if (httpMethod.equals("PUT")) {
			// Make put request
			response = sendRequest(theFinalUrl, postData, req, options, "PUT", false, operation);
		} else {
			// Tunnel any other method through POST
			req.setHeader("x-http-method", httpMethod);
			// A method such as MERGE is sent as POST with x-http-method: MERGE.
			response = sendRequest(theFinalUrl, postData, req, options, "POST", false, operation);
		}

		contentBytes = response.bytes;

		if ((!StringUtils.isEmpty(countType) && countType.toLowerCase().equals("countonly"))) {

			int offset = 0;
			// The count is read from raw bytes. A leading UTF-8 byte order mark is skipped, so a
			// BOM followed by "42" writes "42".
			if ((response.bytes.length >= 3) && (contentBytes[0] == utf8Bom[0]) && (contentBytes[1] == utf8Bom[1])
					&& (contentBytes[2] == utf8Bom[2])) {
				// starts with a BOM
				offset = 3;
			}

			// Write the returned count to the output.
			dataStore.getOutput().setEnabled(true);
			dataStore.getOutput().set("count", StringUtils.decode(contentBytes, offset, contentBytes.length - offset));
			dataStore.writeRow();
		}

	}

	/**
	 * Returns the metadata document for this workspace if one was specified. If not it
	 *  will return null.
	 */
	public Metadata getMetadata() {
		return metadata;
	}

	/**
	 * Resets the metadata object for this workspace.
	 */
	public void clearMetadata() {
		this.metadata = null;
	}

	/**
	 * calls loadMetadata(boolean loadComplete, boolean appendAcceptHeader) with false for
	 *  appendAcceptHeader.
	 */
	public void loadMetadata(boolean loadcomplete) throws ODataException {
		loadMetadata(loadcomplete, false);
	}

	/**
	 * Loads the metadata information from a feed, a local file or the service's
	 * $metadata document and stores the result.
	 */
	public void loadMetadata(boolean loadcomplete, boolean appendAcceptHeader) throws ODataException {

		setCharset(dataStore.get("charset"));

		// Determine if we are using a feed URL as the metadata

		if (!StringUtils.isEmpty(dataStore.get("FeedURL"))) {

			MetadataLoader atomFeed = new MetadataLoader(dataStore);
			atomFeed.setUrl(dataStore.get("FeedURL"));

			HttpRequest atomClient = new HttpRequest(dataStore.getConnection(), ConfigParser.getHttpConfig(dataStore));
			atomClient.setLogger((Logger) dataStore.getObject("logger"));

			this.setODataVersionHeaders(atomClient);

			this.sendRequest(dataStore.get("FeedURL"), "", atomClient, atomFeed, "GET", false, "");

			// Close it out
			atomFeed.complete();
			this.metadata = atomFeed.getMetadata();

		} else {

			// The metadata document is always read as XML

			EdmxParser parser = new EdmxParser(dataStore);
			// The version is passed as text: 4.0 becomes "4.0" and auto becomes "-1.0".
			parser.setODataVersion("" + this.odataVersion);
			parser.setFormat("XML");
			parser.setLoadComplete(loadcomplete);

			// Read the metadata from a local file if one is given
			if (!StringUtils.isEmpty(dataStore.get("_metadatafile"))) {

				parser.loadFile(dataStore.get("_metadatafile"));
				this.metadata = parser.getMetadata();

			} else {

				String metadataUrl = "";

				// Does a Metadata service URL exist?
				if (!StringUtils.isEmpty(dataStore.get("_odataserviceurl"))) {

					// yes, use it
					metadataUrl = this.buildUrl(dataStore.get("_odataserviceurl"), "metadata");

				} else if (!StringUtils.isEmpty(serviceUrl)) {

					// ok, do we have a serviceurl from the table definition?
					metadataUrl = this.buildUrl(serviceUrl, "metadata");

				} else {

					metadataUrl = this.buildUrl(dataStore.get("url"), "metadata");

				}

				HttpRequest httpClient = new HttpRequest(dataStore.getConnection(), ConfigParser.getHttpConfig(dataStore));
				httpClient.setLogger((Logger) dataStore.getObject("logger"));

				// Ask the service to include annotations if requested

				if (StringUtils.toBoolean(dataStore.get("getannotations"), false)) {

					StringBuilder preferValue = new StringBuilder();
					if (httpClient.getHeaders().containsKey("Prefer")) {
						// An existing Prefer value is kept and the annotation request appended
						// after a comma, as in return=minimal,odata.include-annotations="*".
						preferValue.append(httpClient.getHeaders().get("Prefer")).append(",");
					}
					preferValue.append("odata.include-annotations=\"*\"");
					httpClient.getHeaders().put("Prefer", preferValue.toString());
				}

				this.setODataVersionHeaders(httpClient);

				// The metadata request drops a lowercase accept header. An Accept for XML is added
				// only when appendAcceptHeader is true.
				if (httpClient.getHeaders().containsKey("accept")) {
					httpClient.getHeaders().remove("accept");
				}

				if (appendAcceptHeader) {
					httpClient.getHeaders().put("Accept", "application/atom+xml,application/atomsvc+xml,application/xml");
				}

				ODataException ex = null;

				try {
					this.sendRequest(metadataUrl, "", httpClient, parser, "GET", false, "");
				} catch (ODataException e) {
					// set the exception here
					ex = e;
				}

				// Did we get errors back from the server?

				if (ex != null) {

					// We have an error, so let's see if it's a 404
					String errorId = StringUtils.getMessage(ex);

					// Only a 404 triggers the fallback; any other failure rethrows the original
					// exception.
					if (StringUtils.contains(errorId, "404", false)) {

						// Fall back to the metadata url given by the
						// service's @odata.context value.
						String contextUrl = readContextUrl();

						if (!StringUtils.isEmpty(contextUrl)) {

							// A failure of the fallback request propagates its own exception, not
							// the original 404.
							loadMetadataFromUrl(parser, httpClient, contextUrl);

						} else {

							// When the service info has no @odata.context, the session is reset
							// once and the value read again. If it is still empty, the original
							// 404 exception is thrown.
							this.dataStore.dispatch(new SessionResetEvent(), dataStore.getConnection());

							contextUrl = readContextUrl();

							if (StringUtils.isEmpty(contextUrl)) {
								throw ex;
							}

							loadMetadataFromUrl(parser, httpClient, contextUrl);
						}

					} else {
						// Throw the saved exception
						throw ex;
					}

				}

				// The parser is released only after a url load; a file load goes straight to
				// close.
				this.metadata = parser.getMetadata();
				parser.release();
			}

			// Close the parser.
			parser.close();

		}

	}

	private String readContextUrl() throws ODataException {
		return (String) ConfigParser.getValue(ConfigParser.getServiceInfo(dataStore), "@odata.context");
	}

	private void loadMetadataFromUrl(EdmxParser parser, HttpRequest httpClient, String contextUrl) throws ODataException {
		// The parser already took in the failed response, so it is reset before reading the
		// fallback document.
		parser.reset();
		sendRequest(contextUrl, "", httpClient, parser, "GET", false, "");

	}

	/**
	 * Loads the list of tables offered by the service document so the user can pick
	 * the table to report on.
	 */
	public void loadTables() throws ODataException {
		// get the charset initialized
		setCharset(dataStore.get("charset"));

		HttpRequest httpClient = new HttpRequest(dataStore.getConnection(), ConfigParser.getHttpConfig(dataStore));
		httpClient.setLogger((Logger) dataStore.getObject("logger"));

		String metadataUrl = "";

		// The user can specify their own service endpoint for the metadata
		// service
		if (!StringUtils.isEmpty(dataStore.get("_odataserviceurl"))) {
			// Priority is _odataserviceurl, the stored service url, FeedURL, then url. Only
			// _odataserviceurl is used without the http(s) check.
			metadataUrl = dataStore.get("_odataserviceurl");
		} else if (!StringUtils.isEmpty(serviceUrl)) {
			metadataUrl = this.validateUrl(serviceUrl);
		} else if (!StringUtils.isEmpty(dataStore.get("FeedURL"))) {
			metadataUrl = this.validateUrl(dataStore.get("FeedURL"));
		} else {
			metadataUrl = this.validateUrl(dataStore.get("url"));
		}

		// The resolved url becomes this instance's service url when none is set, and later query,
		// insert and batch calls then use it.
		if (StringUtils.isEmpty(serviceUrl)) {
			serviceUrl = metadataUrl;
		}

		if (format.equals("ATOM") || format.equals("XML")) {

			// Set the accept header
			httpClient.setHeader("accept", "application/atom+xml,application/atomsvc+xml,application/xml");

		} else if (format.equals("JSON")) {

			httpClient.getHeaders().put("accept", "application/json");

		}

		this.setODataVersionHeaders(httpClient);

		// Use this class for reading the service doc so we can extract the
		// navigation properties from it
		TableListLoader docreader = new TableListLoader(dataStore);

		docreader.setLoadComplete(true);
		docreader.serviceUrl = metadataUrl;

		// Only the reader's copy gets the trailing slash; metadataUrl is requested as resolved.
		if (!docreader.serviceUrl.endsWith("/")) {
			docreader.serviceUrl = docreader.serviceUrl + "/";
		}

		String tableNameFilter = dataStore.get("TableNameFilter");
		if (!StringUtils.isEmpty(tableNameFilter)) {

			HashSet<String> tableNames = new HashSet<String>();
			String[] tempTables = StringUtils.split(tableNameFilter, false, ",", false);

			for (String tbl : tempTables) {
				tableNames.add(tbl);
			}
			docreader.setTableFilter(tableNames);
		}

		if (!StringUtils.isEmpty(dataStore.get("FeedURL"))) {

			docreader.setFeed(true);
		} else {
			if (!StringUtils.isEmpty(dataStore.get("customurlparams"))) {
				// Custom url params are added only when reading a service document, not a feed.
				metadataUrl += "?" + dataStore.get("customurlparams");
			}
		}

		// This will load the table list data structure for presentation to the
		// user
		this.sendRequest(metadataUrl, "", httpClient, docreader, "GET", false, "");

		// Tell the table list loader to create its own tables now that we've
		// got all the data necessary
		docreader.createTables();

	}

	/**
	 * Inserts an entity into the selected table. Data is retrieved from the
	 * connector's dataStore object.
	 */

	public void insert(String method) throws ODataException {

		// set the chars
		setCharset(dataStore.get("charset"));

		HttpRequest req = new HttpRequest(dataStore.getConnection(), ConfigParser.getHttpConfig(dataStore));
		req.setLogger((Logger) dataStore.getObject("logger"));

		// The XML default is stored on the field, so it remains for later calls on this instance.
		if (format.equals("")) {
			format = "XML";
		}

		// Set the HTTP Method if it is an overridden string
		String httpMethod = "POST";

		if (StringUtils.isEmpty(method)) {
			httpMethod = "POST";
		} else {
			httpMethod = method.toUpperCase();
		}

		String theUrl = "";

		if (!StringUtils.isEmpty(serviceUrl)) {
			theUrl = this.buildUrl(serviceUrl, "insert");
		} else {
			theUrl = this.buildUrl(dataStore.get("url"), "insert");
		}

		this.addRequestProperties(req, theUrl);

		// Properties are loaded and their counts checked even when postdata is given and the body
		// is not built from them.
		this.loadProperties();

		String postData = null;

		// Set the postData object for sending to the server
		postData = dataStore.get("postdata");

		if (postData == null) {
			postData = "";
		}

		this.setAcceptHeader(req);

		// Set the Odata versioning headers
		this.setODataVersionHeaders(req);

		boolean excludeType;

		String theLinkUrl = this.getLinkUrl(dataStore);

		if (format.equals("ATOM") || format.equals("XML")) {

			req.setContentType("application/atom+xml");

		} else {

			req.setContentType("application/json");

		}

		// A postdata value is sent as is. The body is built from the properties only when postdata
		// is empty.
		if (StringUtils.isEmpty(postData)) {

			// Build the entry body from the property lists.

			if (format.equals("ATOM") || format.equals("XML")) {

				postData = EntityBodyBuilder.buildXml("", theLinkUrl, "", dataStore.get("schemanamespace"),
						dataStore.get("entityname"), this.entityTypes, this.odataVersion, this.getBodyFormat(odataVersion), "insert");

			} else {

				// See if we need to turn off the type indicator. Defaults to
				// false
				excludeType = StringUtils.toBoolean(dataStore.get("excludeType"), false);

				postData = EntityBodyBuilder.buildJson("", theLinkUrl, "", dataStore.get("schemanamespace"),
						dataStore.get("entityname"), this.entityTypes, this.odataVersion, this.getBodyFormat(odataVersion),
						excludeType, "insert");
			}

		}

		/*
		 * Detect the HTTP method of the request
		 */
		ServiceResponse response = null;
		byte[] contentBytes = null;

		// An insert returns a single entity.

		RequestOptions options = new RequestOptions(dataStore);

		options.singleResult = true;

		if (!StringUtils.isEmpty(dataStore.get("collectionformat"))) {
			options.collectionFormat = dataStore.get("collectionformat").toLowerCase();
		}

		if (httpMethod.equals("POST")) {

			// Make post request
			response = this.sendRequest(theUrl, postData, req, options, "POST", false, "");

		} else if (httpMethod.equals("PUT")) {

			// Make put request
			response = this.sendRequest(theUrl, postData, req, options, "PUT", false, "");

		} else {
			// Tunnel any other method through POST
			req.setHeader("x-http-method", httpMethod);
			response = this.sendRequest(theUrl, postData, req, options, "POST", false, "");
		}

		HttpResponse httpResponse = response.response;

		if (httpResponse.getHeaders().containsKey("etag")) {
			dataStore.set("entry:entry_etag", httpResponse.getHeaders().get("etag"));
		}

		// A 204 has no body to parse, so the row is written here. The entity id is taken from the
		// OData-EntityId header when present.
		if (httpResponse.getResponseCode() == 204) {
			// No content was returned

			// check if response headers are present, for v4 endpoints.
			if (httpResponse.getHeaders().containsKey("odata-entityid")) {
				dataStore.set("id", httpResponse.getHeaders().get("odata-entityid"));
			}

			dataStore.writeRow();

		}
	}

	private BodyFormat getBodyFormat(double odataVersion) throws ODataException {

		// Do we have a Body format managed already?
		BodyFormat format = null;

		Object storedFormat = dataStore.getObject("odatabodyformat");
		// A body format stored on the data store under odatabodyformat is reused. Otherwise a new
		// one is made on each call: V3 for versions up to 3, including auto (-1).
		if (storedFormat == null) {

			// Choose the body format for the OData version

			if (odataVersion <= 3) {
				format = new FormatV3();
			} else {
				format = new FormatV4();
			}

			format.setDefault(true);
		} else {
			format = (BodyFormat) storedFormat;
		}

		// Date and time formats are filled only when the format has none, so a stored format keeps
		// its own.
		if (StringUtils.isEmpty(format.getDateFormat())) {
			format.setFormats(this.dateFormat, this.dateTimeFormat, this.timeFormat, this.dateTimeOffsetFormat,
					this.convertToTimezone);
		}

		return format;

	}

	/**
	 * Updates the entity with the given id in the selected table. Data is retrieved
	 * from the connector's dataStore object.
	 * 
	 */
	public void update(String method) throws ODataException {
		// need to set the charset
		setCharset(dataStore.get("charset"));

		HttpRequest req = new HttpRequest(dataStore.getConnection(), ConfigParser.getHttpConfig(dataStore));
		req.setLogger((Logger) dataStore.getObject("logger"));

		// Default to XML
		if (format.equals("")) {
			format = "XML";
		}

		// Set the HTTP Method if it is an overridden string. Defaults to
		// PATCH for version 3 and up, MERGE otherwise.
		String httpMethod = "POST";

		if (StringUtils.isEmpty(method)) {

			// With no method, version 3 and later use PATCH. Lower versions, including auto (-1),
			// use MERGE, which is tunnelled as POST with x-http-method: MERGE.
			if (this.odataVersion >= 3) {
				httpMethod = "PATCH";
			} else {
				httpMethod = "MERGE";
			}

		} else {
			httpMethod = method.toUpperCase();
		}

		String theUrl = "";

		// Create the URL String
		if (!StringUtils.isEmpty(dataStore.get("id"))) {
			// The id must be the full http(s) url of the entity; it is used directly as the
			// request url.
			theUrl = this.validateUrl(dataStore.get("id"));
		} else {
			throw ErrorFactory.toException(ErrorFactory
					.validation("You must specify the id in order to perform an update operation.")
					.param("exception.required_columns", "Id")
					.build());
		}

		// Process all user added custom query parameters

		if (!StringUtils.isEmpty(dataStore.get("customurlparams"))) {
			theUrl = theUrl + "?" + dataStore.get("customurlparams");
		}

		this.addRequestProperties(req, theUrl);

		this.setAcceptHeader(req);

		this.setODataVersionHeaders(req);

		if (format.equals("JSON")) {

			req.setContentType("application/json");

		} else {

			req.setContentType("application/xml");

		}

		// This boolean can turn off the useetags switch.
		boolean useETags = true;

		if (!StringUtils.isEmpty(dataStore.get("useetags"))) {
			useETags = BooleanUtils.parse(dataStore.get("useetags"));
		}

		// If-Match carries the stored etag, or "*" to match any current version. Setting useetags
		// to false sends no If-Match.
		if (useETags) {
			if (!StringUtils.isEmpty(dataStore.get("etag"))) {
				req.setHeader("If-Match", dataStore.get("etag"));
			} else {
				req.setHeader("If-Match", "*");
			}
		}

		this.loadProperties();

		String postData = null;

		// Set the postData object for sending to the server
		postData = dataStore.get("postdata");

		if (postData == null) {
			postData = "";
		}

		boolean excludeType;

		String theLinkUrl = this.getLinkUrl(dataStore);

		if (format.equals("ATOM") || format.equals("XML")) {

			req.setContentType("application/atom+xml");

		} else {

			req.setContentType("application/json");

		}

		if (StringUtils.isEmpty(postData)) {

			// Build the entry body from the property lists.

			if (format.equals("ATOM") || format.equals("XML")) {

				postData = EntityBodyBuilder.buildXml(theUrl, theLinkUrl, "", dataStore.get("schemanamespace"),
						dataStore.get("entityname"), this.entityTypes, this.odataVersion, getBodyFormat(odataVersion), "update");

			} else {

				// See if we need to turn off the type indicator. Defaults to
				// false
				excludeType = StringUtils.toBoolean(dataStore.get("excludeType"), false);

				postData = EntityBodyBuilder.buildJson(theUrl, theLinkUrl, "", dataStore.get("schemanamespace"),
						dataStore.get("entityname"), this.entityTypes, this.odataVersion, getBodyFormat(odataVersion),
						excludeType, "update");
			}

		}

		/*
		 * Detect the HTTP method of the request
		 */

		ServiceResponse response = null;

		// No response handler is passed, so the body is not parsed; only the status is checked
		// below.
		if (httpMethod.equals("POST") || httpMethod.equals("PATCH") || httpMethod.equals("PUT")) {

			// Make post/patch request as required

			response = this.sendRequest(theUrl, postData, req, null, httpMethod, false, "id");

		} else {

			// Tunnel any other method through POST
			req.setHeader("x-http-method", httpMethod);
			response = this.sendRequest(theUrl, postData, req, null, "POST", false, "id");
		}

		// Fail when the response status is not one of the valid write statuses

		if (!this.isValidWriteStatus(response.response)) {

			// A status outside validwritestatuscodes is reported as not found, whatever the actual
			// status.
			throw ExceptionUtil.notFound(new ErrorInfo("The specified entity does not exist."));

		}

		// Write the success flag and the id
		dataStore.set("success", "true");
		dataStore.set("id", dataStore.get("id"));

		dataStore.writeRow();
	}

	/**
	 * Deletes the entity with the given id from the selected table. Data is retrieved
	 * from the connector's dataStore object. The delete is a simple REST Delete with
	 * no associated XML or JSON Content.
	 * 
	 */
	public void delete(String method) throws ODataException {

		setCharset(dataStore.get("charset"));

		HttpRequest req = new HttpRequest(dataStore.getConnection(), ConfigParser.getHttpConfig(dataStore));
		req.setLogger((Logger) dataStore.getObject("logger"));

		String httpMethod = "";

		if (StringUtils.isEmpty(method)) {

			httpMethod = "DELETE";

		} else {

			httpMethod = method.toUpperCase();

		}

		// Set WHERE (ID) Clause
		String theurl = "";

		// Create the URL String
		if (!StringUtils.isEmpty(dataStore.get("id"))) {
			theurl = this.validateUrl(dataStore.get("id"));
		} else {
			throw ErrorFactory.toException(ErrorFactory
					.validation("You must specify the id in order to perform a delete operation.")
					.param("exception.required_columns", "Id")
					.build());
		}

		if (!StringUtils.isEmpty(dataStore.get("customurlparams"))) {
			theurl = theurl + "?" + dataStore.get("customurlparams");
		}

		this.addRequestProperties(req, theurl);

		this.setODataVersionHeaders(req);

		// This boolean can turn off the useetags switch.
		boolean useETags = true;

		if (!StringUtils.isEmpty(dataStore.get("useetags"))) {
			useETags = BooleanUtils.parse(dataStore.get("useetags"));
		}

		if (useETags) {
			if (!StringUtils.isEmpty(dataStore.get("etag"))) {
				req.setHeader("If-Match", dataStore.get("etag"));
			} else {
				req.setHeader("If-Match", "*");
			}
		}

		ServiceResponse response = null;

		// POST is sent as a plain POST with no x-http-method. Every method other than POST and
		// DELETE is tunnelled.
		if (httpMethod.equals("POST")) {

			response = this.sendRequest(theurl, "", req, null, "POST", false, "id");

		} else if (httpMethod.equals("DELETE")) {

			response = this.sendRequest(theurl, "", req, null, "DELETE", false, "id");

		} else {

			// Tunnel any other method through POST
			req.setHeader("x-http-method", httpMethod);
			response = this.sendRequest(theurl, "", req, null, "POST", false, "id");
		}

		// Fail when the response status is not one of the valid write statuses

		if (!this.isValidWriteStatus(response.response)) {

			throw ExceptionUtil.notFound(new ErrorInfo("The specified entity does not exist."));

		}

	}

	/*
	 * This method executes the batch operation for the data service. It'll send
	 * the batch as a multi-part object and then parse the response.
	 */
	public void executeBatch() throws ODataException {

		HttpRequest request = new HttpRequest(dataStore.getConnection(), ConfigParser.getHttpConfig(dataStore));
		request.setLogger((Logger) dataStore.getObject("logger"));

		String batchurl = "";

		String tblname = "";

		if (!StringUtils.isEmpty(serviceUrl)) {
			batchurl = serviceUrl
					+ (serviceUrl.endsWith("/") ? "" : "/") + "$batch";
		} else {
			// Without a service url the url setting must be present. "$batch" is appended after a
			// single slash.
			batchurl = dataStore.get("url") + (dataStore.get("url").endsWith("/") ? "" : "/")+ "$batch";
		}

		if (!StringUtils.isEmpty(dataStore.get("customurlparams"))) {
			batchurl = batchurl + "?" + dataStore.get("customurlparams");
		}

		boolean continueonError = false;

		if (!StringUtils.isEmpty(dataStore.get("continueonerror"))) {
			continueonError = StringUtils.toBoolean(dataStore.get("continueonerror"), false);
		}

		// Add custom headers
		this.addRequestProperties(request, batchurl);

		this.setODataVersionHeaders(request);

		// The continue-on-error preference is sent only for OData 4 and later, never for auto
		// (-1). Explicit, the default, sends odata.continue-on-error="true", and Implicit sends
		// the bare token. Any other format value sends no preference. setHeader replaces any
		// Prefer value already set.
		if (this.odataVersion >= 4 && continueonError) {
			String continueOnErrorType = StringUtils.defaultIfEmpty(dataStore.get("ContinueOnErrorFormat"), "Explicit");
			if (StringUtils.equalsIgnoreCase(continueOnErrorType, "Explicit")) {
				request.setHeader("Prefer", "odata.continue-on-error=\"true\"");
			} else if (StringUtils.equalsIgnoreCase(continueOnErrorType, "Implicit")) {
				request.setHeader("Prefer", "odata.continue-on-error");
			}
		}

		String postData = "";

		// Set the postData object for sending to the server
		postData = dataStore.get("postdata");

		// Get the bounds for the batch
		String boundKey = dataStore.get("batchid");
		// The boundary must match the one used inside postdata: "batch_" followed by batchid.
		request.setContentType(
				"multipart/mixed; boundary=batch_" + boundKey);

		// continueAfterError is true, so the body is read as a string and a failed atomic batch
		// can return its multipart reply.
		ServiceResponse resp = this.sendRequest(batchurl, postData, request, null, "POST", true, "");

		// parse the content into a result object
		this.processBatchResponse("Content-Type: " + resp.response.getContentType(), resp.body, continueonError);

	}

	private void processBatchResponse(String contentTypeHeader, String bodyContent, boolean continueonError)
			throws ODataException {

		MultipartParser responseParser = new MultipartParser();

		responseParser.setHeaders(contentTypeHeader);
		responseParser.setBody(bodyContent);

		responseParser.setConfig("MaxParts=-1");

		responseParser.parse();

		for (int x = 0; x < responseParser.getPartCount(); x++) {

			String childContentType = responseParser.getPartContentType(x);

			String childBody = responseParser.getPartBody(x);

			String outputId = null;

			// A nested multipart/mixed part is processed recursively.
			if (!StringUtils.isEmpty(childContentType) && childContentType.toLowerCase().contains("multipart/mixed")) {

				// A nested multipart/mixed part is parsed again, with its own headers as the
				// header block, so its boundary comes from the part.
				processBatchResponse(responseParser.getPartHeaders(x), childBody, continueonError);

			} else {

				// Parse the childContent object for the appropriate return
				// headers
				String[] lines = StringUtils.splitOn(childBody, "\r\n");
				String format = "";

				for (String line : lines) {

					if (line.startsWith("OData-EntityId")) {
						outputId = line.substring(line.indexOf("http"));
					}

					// The first Content-Type line that names atom, xml or json decides the format.
					// A line naming both json and xml ends as JSON, because the json check runs
					// last. "Content-Type: application/json;odata.metadata=minimal" gives JSON.
					if (format.equals("") && line.toLowerCase().startsWith("content-type:")) {

						if ((line.indexOf("atom") > 0) || (line.indexOf("xml") > 0)) {
							format = "XML";
						}

						if (line.indexOf("json") > 0) {
							format = "JSON";
						}

					}
				}

				// A part with no blank line between headers and body has no body and is skipped
				// without writing a row.
				if (!childBody.contains("\r\n\r\n")) {
					continue;
				}

				// The +2 keeps one CRLF at the start, so an empty body becomes "\r\n". The
				// empty-body check below accepts that value.
				String bodyparse = childBody.substring(childBody.indexOf("\r\n\r\n") + 2);

				RequestOptions options = new RequestOptions(dataStore);
				options.setFormat(format);

				// Main parse method

				String parsedMessage = ResponseParser.getErrorMessage(bodyparse, format, "", "",
						StringUtils.join(ODataConstants.ERROR_CODE_PATHS), StringUtils.join(ODataConstants.ERROR_MESSAGE_PATHS),
						null);

				// With continueonerror, a failed part is written as a row with error_message and
				// the loop goes on. Without it, the first failed part throws and later parts are
				// not read.
				if (!StringUtils.isEmpty(parsedMessage) && continueonError) {
					dataStore.set("error_message", parsedMessage);
					dataStore.writeRow();
				}

				// Check for error messages here and throw them
				else if (!StringUtils.isEmpty(parsedMessage)) {
					throw ErrorFactory.create(parsedMessage);
				} else {

					if (StringUtils.isEmpty(bodyparse) || bodyparse.equals("\r\n")) {

						if (!StringUtils.isEmpty(outputId)) {

							// Each key segment of the entity id becomes a column: "ID=5" sets ID
							// to 5. A segment without '=' is stored under "@id_".
							for (String keyValuePair : EntityBodyBuilder.parseEntityId(outputId)) {

								int equalsFinder = keyValuePair.indexOf('=');

								if (equalsFinder == -1) {

									dataStore.set("@id_", keyValuePair);

								} else {

									dataStore.set(keyValuePair.substring(0, equalsFinder),
											keyValuePair.substring(equalsFinder + 1));
								}

							}

							dataStore.writeRow();

						} else {

							// Write success and success message

							dataStore.set("success", "true");
							dataStore.writeRow();

						}

					} else {

						// Set the results into the dataTable
						options.singleton = true;
						options.parse(bodyparse);
						options.finish();

					}
				}

			}

		}

	}

	/**
	 * Calls a service function or action at the given url.
	 */
	public void callFunction(String method) throws ODataException {

		setCharset(dataStore.get("charset"));
		HttpRequest req = new HttpRequest(dataStore.getConnection(), ConfigParser.getHttpConfig(dataStore));

		req.setLogger((Logger) dataStore.getObject("logger"));

		// The HTTP method to use
		String httpMethod = dataStore.get("httpmethod");

		// Set the Odata versioning headers
		RequestOptions options = new RequestOptions(dataStore);
		this.setODataVersionHeaders(req);

		// The method argument is the function or action url. XML-escaped quotes in it become
		// literal quotes.
		String postData = null, theFinalUrl = StringUtils.replace(method, "&apos;", "'");

		// Set the postData object for sending to the server
		postData = dataStore.get("postdata");

		if (StringUtils.isEmpty(postData)) {
			postData = "";
		}

		// Set the content type for the format
		if (format.equals("ATOM") || format.equals("XML")) {
			req.setContentType("application/atom+xml");
		} else {
			req.setContentType("application/json");
		}

		// The HTTP method comes from the httpmethod setting, not from the argument.
		this.sendRequest(theFinalUrl, postData, req, options, httpMethod, false, "");

	}

	/**
	 * Reads the raw value at the given url (a stream, or a property's $value): the bytes of the response.
	 */
	public byte[] getRawValue(String url) throws ODataException {

		HttpRequest req = new HttpRequest(dataStore.getConnection(), ConfigParser.getHttpConfig(dataStore));

		req.setLogger((Logger) dataStore.getObject("logger"));
		this.setODataVersionHeaders(req);

		return this.sendRequest(validateUrl(url), "", req, null, "GET", false, "").response.bytes;

	}

	// Function to check that the user entered URL is valid
	private String validateUrl(String serviceUrl) throws ODataException {

		// traps for valid url of the correct HTTP type
		if (StringUtils.isEmpty(serviceUrl)
				|| ((serviceUrl.toLowerCase().indexOf("https://") == -1) && (serviceUrl.toLowerCase().indexOf("http://") == -1))) {
			throw ErrorFactory.create("The url must be a valid http or https url.");
		}

		return serviceUrl;

	}

	/*
	 * This generates the URL for submission to the server depending upon the
	 * data entered into the tool. Based on the operation we receive from the
	 * insert or query, we calculate the query parameters and then add them to
	 * the URL used for submission.
	 */
	public String buildUrl(String serviceUrl, String operation) throws ODataException {

		serviceUrl = validateUrl(serviceUrl);
		String theUrl = "";

		// Repair any issues with the url

		if (!serviceUrl.endsWith("/") && !operation.equals("id") && !operation.equals("entityhref")) {
			serviceUrl = serviceUrl + "/";
		}

		// Determine the operation that we are performing on this request.

		if (operation.equals("metadata")) {

			theUrl = serviceUrl + "$metadata";

			if (!StringUtils.isEmpty(dataStore.get("customurlparams"))) {
				theUrl += "?" + dataStore.get("customurlparams");
			}

		} else if (operation.equals("insert")) {

			if (!StringUtils.isEmpty(dataStore.get("customUrl"))) {

				theUrl = dataStore.get("customUrl");

			} else {

				// return the name of the url
				theUrl = serviceUrl + StringUtils.urlEncode(dataStore.get("entityset"));

			}

			if (!StringUtils.isEmpty(dataStore.get("customurlparams"))) {

				theUrl += "?" + dataStore.get("customurlparams");

			}

		} else if (operation.equals("search") || operation.equals("id") || operation.equals("entityhref")) {

			// Test if the directurl parameter was specified
			if (!StringUtils.isEmpty(dataStore.get("directurl"))) {
				// A direct url is returned as is, without query options, custom params or skip
				// token.
				theUrl = this.validateUrl(dataStore.get("directurl"));
				return theUrl;
			}

			String inlininq = "";
			String expand = "";

			// Remove the Inline prefix from the expand value.

			if (!StringUtils.isEmpty(dataStore.get("expand"))) {
				expand = dataStore.get("expand");
				if (expand.startsWith("Inline")) {
					// Removes the "Inline" prefix (6 characters) from each item:
					// "InlineOrders,InlineItems" becomes "Orders,Items".
					expand = StringUtils.replace(expand.substring(6, expand.length()), ",Inline", "");
				}
			}

			String countType = StringUtils.valueOf(dataStore.get("count"));

			if (operation.equals("id")) {

				// A request by id gets no count, $apply, $select, $filter, $orderby, $skip or
				// $top. Only $expand and the custom options below are added.
				theUrl = serviceUrl + "?";

			} else {

				String entityUrl;

				if (operation.equals("entityhref")) {
					entityUrl = serviceUrl;
				} else {
					if (StringUtils.isEmpty(dataStore.get("entityset"))) {
						throw ErrorFactory.create(
								"Either specify a directurl, or enter the entityset and url to the Odata services file.");
					}
					entityUrl = serviceUrl + StringUtils.urlEncode(dataStore.get("entityset"));
				}

				// Check the count on the user interface, setting this to true
				// will return the count of the query in the response value
				if (!StringUtils.isEmpty(countType) && countType.toLowerCase().equals("countonly")) {
					// countonly targets /$count and leaves out $orderby, $skip, $top and $expand.
					theUrl = entityUrl + "/$count?";
				} else {
					theUrl = entityUrl + "?";
				}

				// Request the inline count in the form of the OData version

				if (!StringUtils.isEmpty(countType) && countType.toLowerCase().equals("inlinecount")) {

					// OData 4 and later use $count=true; lower versions and auto use
					// $inlinecount=allpages.
					if (this.odataVersion >= 4) {
						theUrl = theUrl + "$count=true&";
					} else {
						theUrl = theUrl + "$inlinecount=allpages&";
					}

				}

				if (!StringUtils.isEmpty(dataStore.get("apply"))) {
					theUrl = theUrl + "$apply=" + StringUtils.urlEncode(dataStore.get("apply")) + "&";
				}

				if (!StringUtils.isEmpty(dataStore.get("select"))) {

					// The $select is left out when it is longer than the
					// maximum select length.
					int maxselect = this.getMaxSelectLength();

					// The whole $select is left out once its length reaches the limit: with 1000,
					// a 999-character select is sent but a 1000-character one is not. -1 means no
					// limit. Spaces are removed before encoding.
					if (maxselect == -1 || dataStore.get("select").length() < maxselect) {
						theUrl = theUrl + "$select="
								+ StringUtils.urlEncode(StringUtils.replace(dataStore.get("select"), " ", "")) + "&";
					}

				}

				if (!StringUtils.isEmpty(dataStore.get("filter"))) {
					theUrl = theUrl + "$filter=" + StringUtils.urlEncode(dataStore.get("filter")) + "&";
				}

				if (!StringUtils.isEmpty(dataStore.get("orderby")) && !countType.toLowerCase().equals("countonly")) {
					theUrl = theUrl + "$orderby=" + StringUtils.urlEncode(dataStore.get("orderby")) + "&";
				}

				if (!StringUtils.isEmpty(dataStore.get("skip")) && !countType.toLowerCase().equals("countonly")) {
					theUrl = theUrl + "$skip=" + StringUtils.urlEncode(StringUtils.replace(dataStore.get("skip"), " ", "")) + "&";
				}

				if (!StringUtils.isEmpty(dataStore.get("top")) && !countType.toLowerCase().equals("countonly")) {
					theUrl = theUrl + "$top=" + StringUtils.urlEncode(StringUtils.replace(dataStore.get("top"), " ", "")) + "&";
				}

			}

			if (!StringUtils.isEmpty(expand) && !countType.toLowerCase().equals("countonly")) {
				theUrl = theUrl + "$expand=" + StringUtils.urlEncode(expand) + "&";
			}

			// Add a section for the custom query options. These are always
			// resident,
			// but can easily break the query.
			if (!StringUtils.isEmpty(dataStore.get("customqueryoptions"))) {

				// Strip a leading '&' from the custom query options
				String customquery = dataStore.get("customqueryoptions");

				if (customquery.startsWith("&")) {
					customquery = customquery.substring(1);
				}

				// Custom query options are appended without encoding.
				theUrl = theUrl + customquery + "&";
			}

			// Process all user added custom query parameters
			if (!StringUtils.isEmpty(dataStore.get("customurlparams"))) {
				theUrl = theUrl + dataStore.get("customurlparams");
			}

			// add support for ContinuationToken query params in the URL
			if (!StringUtils.isEmpty(dataStore.get("skiptoken"))) {
				// The skip token is appended as given, directly after the custom params, so it
				// must carry its own separator and parameter name.
				theUrl = theUrl + dataStore.get("skiptoken");
			}

			// Removes one trailing '&': "...?$top=5&" becomes "...?$top=5". A url with no options
			// keeps its trailing '?'.
			if (theUrl.endsWith("&")) {
				theUrl = theUrl.substring(0, theUrl.length() - 1);
			}

		}

		return theUrl;

	}

	/*
	 * Get the max length of the $select value
	 */
	private int getMaxSelectLength() throws ODataException {

		// Use the connection's value, or the tool's value when the
		// connection has the default of 1000.

		int maxSelect = 1000;

		ConnectionManager cm = (ConnectionManager) dataStore.getObject("connection");

		maxSelect = cm.getInt("maxselectlength", 1000);

		// 1000 is the default of both settings. A connection value of exactly 1000 is treated as
		// unset, and the tool's maxselectlength is used instead.
		if (maxSelect == 1000) {
			maxSelect = StringUtils.toInt(dataStore.get("maxselectlength"), 1000);
		}

		return maxSelect;
	}

	/*
	 * Adds the request digest header for SharePoint Online REST (/_api/) urls,
	 * requesting a new digest from contextinfo when none is stored or it is
	 * about to expire.
	 */
	private void addRequestProperties(HttpRequest req, String theUrl) throws ODataException {

		if (StringUtils.toBoolean(dataStore.get("usesponlineauth"), false)) {

			if (theUrl.indexOf("/_api/") > -1) {

				ConnectionManager cm = (ConnectionManager) dataStore.getObject("connection");

				// Get the digest persisted on the connection, if any.

				String digest = cm.get("_persist_digestheader");

				if (StringUtils.isEmpty(digest) || isDigestExpired(cm)) {

					// The timestamp is recorded before contextinfo is requested, so the lifetime
					// is measured from the start of that request. It is updated even when the
					// response holds no digest.
					cm.set("_persist_digestheader_timestamp", "" + System.currentTimeMillis());

					// Test and repair this entry
					String contextURL = theUrl.substring(0, theUrl.indexOf("/_api/") + 6) + "contextinfo";

					// Load up the connection context info
					req.setUrl(contextURL);

					// The caller's request object is pointed at contextinfo here. sendRequest sets
					// the target url again before the real request, while headers already set stay
					// on the request.
					HttpResponse contextResponse = new HttpResponse(req);
					String data = new HttpClient().readContent(contextResponse);

					ContextInfoParser contextInfo = new ContextInfoParser();

					contextInfo.parse(data);

					// save the digest and its expiry on the connection
					if (contextInfo.hasNode("/GetContextWebInformation/FormDigestValue")) {

						contextInfo.selectNode("/GetContextWebInformation");

						digest = contextInfo.getValue(1);
						// Save the digest to the connection
						cm.set("_persist_digestheader", digest);
						// An empty expiry is stored as -1, which isDigestExpired treats as never
						// expiring.
						cm.set("_persist_digestheader_expires", StringUtils.defaultIfEmpty(contextInfo.getValue(0), "-1"));

					}

				}

				req.setHeader("X-RequestDigest", digest);
			}
		}
	}

	private static boolean isDigestExpired(ConnectionManager cm) throws ODataException {

		long digestExpiresSeconds = StringUtils.toLong(cm.get("_persist_digestheader_expires"), -1L);
		long digestTimestamp = StringUtils.toLong(cm.get("_persist_digestheader_timestamp"), -1L);

		// A missing or unparsable expiry or timestamp reads as -1, and the digest is then treated
		// as still valid, so the stored value keeps being sent.
		if (digestExpiresSeconds < 0 || digestTimestamp < 0) {
			return false;
		}

		// The stored expiry is in seconds and the timestamp in milliseconds. A digest counts as
		// expired once 90% of its lifetime has passed or less than 10 seconds remain. With an
		// expiry of 1800 s that happens after 1,620,000 ms. With an expiry of 50 s the 10-second
		// rule fires first, at 40,000 ms.
		long digestExpiresMillis = digestExpiresSeconds * 1000;

		long millisSinceDigest = System.currentTimeMillis() - digestTimestamp;

		// digest is expired when current time is past the expire time. However, to leave a little
		// buffer, we deem it to be "expired" once 90% of its lifetime has passed or it is
		// within 10 seconds of expiring.
		if ((millisSinceDigest > (digestExpiresMillis * .9)) || ((digestExpiresMillis - millisSinceDigest) < 10000)) {

			return true;
		}

		return false;
	}

	/*
	 * A shared method for sending the request to the server using the setup
	 * request objects. This ensures that all requests send the custom headers
	 * and use the same internal objects methods.
	 */
	private ServiceResponse sendRequest(String url, String postData, HttpRequest req,
			ResponseHandler handler, String method, boolean continueAfterError, String requestType)
					throws ODataException {

		ServiceResponse sresponse = new ServiceResponse();
		HttpResponse httpResponse = null;

		// Apply the switch for the space encoded in + to be encoded as %20.
		// Applicable to only .net systems that don't take the + for space

		if (StringUtils.toBoolean(dataStore.get("usedotnetspaceescape"), false)) {

			// Every '+' is replaced, so a literal plus in the url must already be encoded as %2B
			// when this switch is on.
			if (url.indexOf('+') > 0) {
				url = url.replace("+", "%20");
			}
		}

		ErrorChecker err = null;

		boolean useatomic = StringUtils.parseBoolean(dataStore.get("enableatomicbatchoperations"), true);
		boolean continueOnError = StringUtils.parseBoolean(dataStore.get("continueonerror"), false);

		try {
			if (!StringUtils.isEmpty(dataStore.get("token"))
					|| !StringUtils.isEmpty(dataStore.get("oauthaccesstoken"))) {
				ConnectionSettings settings = dataStore.getSettings();
				StringUtils.applySettings(dataStore.getConnection(), settings, false);
				AuthHelper.prepare(settings);
				OAuthRequest oAuthReq = OAuthRequest.create(settings);
				oAuthReq.setDataStore(dataStore);

				// The header is built for "POST" on every request. Only GET rebuilds it for "GET",
				// so PUT, DELETE and tunnelled methods send the POST one.
				req.setAuthorization(AuthHelper
						.getAuthorizationHeader(oAuthReq, "POST", url));

				if (method.equals("GET")) {
					boolean useLowerBearer = StringUtils.toBoolean(dataStore.get("UseLowerCaseForBearerToken"), false);

					String authorization = AuthHelper
							.getAuthorizationHeader(oAuthReq, "GET", url);

					if (useLowerBearer && authorization.startsWith("Bearer")) {
						// Only the first letter of the scheme is lowercased: "Bearer abc" becomes
						// "bearer abc".
						authorization = "b" + authorization.substring(1);
					}
					req.setAuthorization(authorization);

				}
			}

			req.setUrl(url);

			httpResponse = new HttpResponse(req);
			sresponse.response = httpResponse;
			httpResponse.setPostData(postData);

			if (handler != null) {

				// Pass the response headers to the handler when requested

				if (StringUtils.toBoolean(dataStore.get("addHeadersToOutput"), false)) {
					handler.setIncludeHeaders(true);
					// Add the received headers and set them up
					handler.setResponse(httpResponse);
					handler.setUrl(url);
				}

				// Create the error checker object
				err = new ErrorChecker(handler, httpResponse, dataStore.get("requireheader"));

				err.setCharset(this.charset);

			}

			String countType = dataStore.get("count");

			// When only the count is requested, read the raw bytes of the
			// response.

			if (!StringUtils.isEmpty(countType) && countType.toLowerCase().equals("countonly")) {

				sresponse.bytes = new HttpClient().readBytes(httpResponse, method);

			} else if (continueAfterError) {

				HttpClient reader = new HttpClient();

				try {
					sresponse.body = reader.readString(httpResponse, method, dataStore.get("charset"));
				} catch (Exception ex) {

					// With atomic batch operations and no continue on error,
					// keep the received content for the batch response.
					if (useatomic && !continueOnError) {

						// The partly received content is kept so a failing atomic batch still has
						// a body for the multipart parse. The exception is rethrown either way and
						// handled by the outer catch.
						sresponse.body = reader.readReceived(dataStore.get("charset"));

					}

					throw ex;
				}

			} else {

				httpResponse.send(method);

			}

		} catch (ODataException ex) {
			String errorString;

			// If the server returned a plain text error, use it as the
			// message of the exception.

			if (httpResponse != null && httpResponse.getContentType() != null && httpResponse.getContentType().contains("text/plain") && err != null
					&& err.error != null) {

				// Now we set the response to the results of the byte array.
				errorString = StringUtils.getMessage(err.error);

				if (ex instanceof AuthException) {
					ex = ExceptionUtil.withInfo(ex,
							new ErrorInfo(262147, errorString));
				} else {
					if (ExceptionUtil.isOAuth(ex)) {
						ex = ExceptionUtil.withInfo(ex, new ErrorInfo(
								ErrorCategory.OAUTH, errorString));
					} else if (ExceptionUtil.isNotFound(ex)) {
						ex = ExceptionUtil.withInfo(ex, new ErrorInfo(errorString));
					} else if (ExceptionUtil.isDataError(ex)) {
						ex = ExceptionUtil.withInfo(ex, new ErrorInfo(errorString));
					} else if (ex instanceof DataSourceException) {
						ErrorInfo oldInfo = ((DataSourceException) ex).getErrorInfo();
						ex = ExceptionUtil.withInfo(ex,
								new ErrorInfo.Builder().code(oldInfo.getCode()).category(oldInfo.getCategory()).message(errorString).build());
					} else {
						ex = new DataSourceException(ErrorInfo.from(ex).message(errorString));
					}
				}

			}

			errorString = StringUtils.getMessage(ex);

			// A 404 on a request by id means the entity does not exist.
			if (httpResponse != null && httpResponse.getResponseCode() == 404 && ("id".equals(requestType))) {
				throw ExceptionUtil.notFound(new ErrorInfo(0, errorString));
			}

			// On a 401, check whether the configured refresh token header
			// has the configured value.
			if (!StringUtils.isEmpty(dataStore.get("refreshTokenHeaderName")) && !StringUtils.isEmpty(dataStore
					.get("refreshTokenHeaderValue")) && httpResponse != null && httpResponse.getResponseCode() == 401) {

				// Response header names are looked up in lowercase, so the configured header name
				// may be given in any case.
				String headerValue = StringUtils
						.valueOf((httpResponse.getHeaders().get(dataStore.get("refreshTokenHeaderName").toLowerCase())));
				boolean headerMatches = StringUtils.contains(headerValue,
						dataStore.get("refreshTokenHeaderValue"), true);
				if (headerMatches) {
					throw ExceptionUtil.oauthError(
							new ErrorInfo(ErrorCategory.OAUTH, errorString), ex);
				}

			} else {

				// On a 429, read the time to wait from the configured retry
				// header.

				if (!StringUtils.isEmpty(dataStore.get("retryHeaderTimeToWaitName")) && httpResponse != null && (httpResponse.getResponseCode() == 429)) {

					Hashtable responseHeaders = httpResponse.getHeaders();

					DataSourceException throwToRetry = ExceptionUtil.dataSourceError(
							new ErrorInfo(ErrorCategory.DATA_SOURCE, errorString), ex);

					if (StringUtils.equalsIgnoreCase(dataStore.get("retryHeaderTimeUnit"), "UnixMilliTimeStamp")) {

						long retryAt = StringUtils.toLong(
								StringUtils.valueOf(responseHeaders.get(dataStore.get("retryHeaderTimeToWaitName").toLowerCase())), 0L);

						long current = ClockProvider.getInstance().currentTimeMillis();

						// The header holds an absolute time in epoch milliseconds, so a value 5000
						// ms ahead of the clock gives a 5000 ms delay. A missing header parses to
						// 0, the difference is negative, and the exception is thrown with no
						// delay.
						int millisToWait = (int) (retryAt - current);

						if (millisToWait > 0) {

							ExceptionUtil.setRetryDelay(throwToRetry, millisToWait);
						}

					} else if (StringUtils.equalsIgnoreCase(dataStore.get("retryHeaderTimeUnit"), "UnixTimeStamp")) {

						long retryAt = StringUtils.toLong(
								StringUtils.valueOf(responseHeaders.get(dataStore.get("retryHeaderTimeToWaitName").toLowerCase())), 0L);

						long current = ClockProvider.getInstance().currentTimeSeconds();

						// Same as the millisecond case, but in epoch seconds: 30 seconds ahead
						// gives a 30,000 ms delay.
						int secondsToWait = (int) (retryAt - current);

						if (secondsToWait > 0) {

							ExceptionUtil.setRetryDelay(throwToRetry, (secondsToWait * 1000));
						}

					} else {

						// Here the header holds a relative wait. With no unit or MilliSecond it is
						// used as is; with Second, 5 becomes 5000 ms. Any other unit sets no
						// delay.
						int delay = StringUtils.toInt(
								StringUtils.valueOf(responseHeaders.get(dataStore.get("retryHeaderTimeToWaitName").toLowerCase())), 0);

						if (delay > 0) {

							// Milliseconds by default, converted when the unit
							// is seconds

							if (StringUtils.isEmpty(dataStore.get("retryHeaderTimeUnit"))
									|| StringUtils.equalsIgnoreCase(dataStore.get("retryHeaderTimeUnit"), "MilliSecond")) {

								ExceptionUtil.setRetryDelay(throwToRetry, delay);

							} else if (StringUtils.equalsIgnoreCase(dataStore.get("retryHeaderTimeUnit"), "Second")) {
								ExceptionUtil.setRetryDelay(throwToRetry, (delay * 1000));
							}

						}

					}

					throw throwToRetry;

				}

				if (httpResponse != null && (httpResponse.getResponseCode() == 403) && (StringUtils.contains(StringUtils.getMessage(ex),
						"The security validation for this page is invalid and might be corrupted.", true))) {

					DataSourceException throwToDigest = ExceptionUtil.dataSourceError(
							new ErrorInfo(ErrorCategory.DATA_SOURCE, errorString), ex);
					// Expire the stored digest so a new one is requested
					ConnectionManager cm = (ConnectionManager) dataStore.getObject("connection");
					// An expiry of "0" makes isDigestExpired return true on the next call, because
					// any elapsed time is past 90% of a 0 ms lifetime. This forces a new
					// contextinfo request before the next /_api/ call.
					cm.set("_persist_digestheader_expires", "0");

					throw throwToDigest;
				}

				if (continueAfterError && httpResponse != null) {

					// A response code of 0 means no HTTP status was received. Only batch requests
					// map a timeout message to the timeout error.
					if (httpResponse.getResponseCode() == 0 && (StringUtils.contains(StringUtils.getMessage(ex), "timeout", true))) {

						ErrorInfo timeoutInfo = ErrorFactory
								.builder("The operation has Timed Out, try giving a higher value to the connection property Timeout or set it to 0 to wait indefinitely.")
								.code(262145).category(ErrorCategory.DATA_SOURCE).build();
						throw ExceptionUtil.withInfo(ex, timeoutInfo);
					}
					if (useatomic && !continueOnError && EntityBodyBuilder.isBatchFailure(ex)
							&& !StringUtils.isEmpty(httpResponse.getContentType())
							&& StringUtils.contains(httpResponse.getContentType(), "multipart/mixed", true)) {
						// With atomic batches on and continue-on-error off, a failed batch whose
						// reply is multipart/mixed is returned instead of thrown. executeBatch
						// then parses the per-part errors from the body saved while reading. The
						// finally block still closes the response.
						return sresponse;
					}
				}
			}

			// Match the error against the user configured key not found
			// messages

			boolean errorFound = false;

			// Each configured keynotfoundmessage is compared against the exception text, and empty
			// entries are skipped. The first match turns the error into key-not-found.
			for (int x = 0; x < dataStore.count("keynotfoundmessage"); x++) {

				String testError = dataStore.get("keynotfoundmessage", x);

				if (!StringUtils.isEmpty(testError)) {
					if (StringUtils.contains(StringUtils.getMessage(ex), testError, true)) {
						errorFound = true;
						break;
					}
				}

			}

			if (errorFound) {
				throw ExceptionUtil.keyNotFound(new ErrorInfo(StringUtils.getMessage(ex)), ex);
			}

			throw ex;

		} finally {

			// Close the output to prevent any problems with future requests

			if (httpResponse != null) {
				// Runs on every path, including the early return of a failed atomic batch.
				httpResponse.close();
			}

		}

		// Throw the error found by the error checker, if any.
		if (err != null && err.error != null) {
			// Errors recorded by the error checker while the handler read the response are raised
			// only after the response is closed. They are raised only when no exception was thrown
			// earlier.
			throw err.error;
		}

		return sresponse;

	}

	/**
	 * Used within the various sections to ensure that the charset is correctly identified.
	 */
	private void setCharset(String charset) {

		if (!StringUtils.isEmpty(charset)) {
			this.charset = charset;
		}

	}

	// Returns the link url of the entity, or an empty string when none is set.
	private String getLinkUrl(DataStore store) throws ODataException {

		String linkUrl = "";

		if (!StringUtils.isEmpty(store.get("link"))) {

			linkUrl = store.get("link");

		} else {
			linkUrl = "";
		}

		return linkUrl;

	}

	/*
	 * Loads the property names, values and types from the dataStore into the
	 * entity properties.
	 */
	protected void loadProperties() throws ODataException {

		// load up the lists
		int propNameLen = dataStore.count("propertyname");
		int propValueLen = dataStore.count("propertyvalue");
		int propTypeLen = dataStore.count("propertytype");

		// The three lists are matched by index, so they must have the same length.
		if (propNameLen != propValueLen || propValueLen != propTypeLen) {

			throw ErrorFactory.create("The number of property names, values, and types are not equal. " + propNameLen
					+ propValueLen + propTypeLen);

		}

		EdmProperty toAdd;

		for (int x = 0; x < propNameLen; x++) {

			toAdd = new EdmProperty();

			String name = dataStore.get("propertyname", x);
			String type = dataStore.get("propertytype", x);

			toAdd.value = dataStore.get("propertyvalue", x);

			// Check if we've got a null value and assign it accordingly
			if (StringUtils.equalsIgnoreCase(toAdd.value, "null")) {
				if (StringUtils.toBoolean(dataStore.get("propertyisnull", x), false)) {
					toAdd.value = null;
				}
			}

			this.addProperty(toAdd, type, name, x);
		}
	}

	private void addProperty(EdmProperty toAdd, String type, String name, int x) throws ODataException {

		// Handle the collection types

		if (type.indexOf("#Collection(") == 0) {

			toAdd.isCollection = true;

			// Strip the collections bits from the value

			String simple_name = type.substring(12, type.length() - 1);
			String[] classes = StringUtils.split(simple_name, true, '|');

			// A collection of one type is stored at top level. A '|'-separated path such as
			// "#Collection(NS.Address|Edm.String)" is handled again as "NS.Address|Edm.String",
			// with isCollection already set.
			if (classes.length == 1) {

				// add the property to the top level collection
				toAdd.name = name;
				toAdd.type = simple_name;
				this.entityTypes.put(toAdd.name, toAdd);

			} else {

				// call function again
				this.addProperty(toAdd, simple_name, name, x);

			}

		} else {

			// An Edm type, or a name without an inner dot, makes a top-level property. Dotted
			// names with other types are nested below.
			if (type.indexOf("Edm.") == 0 || name.indexOf('.') <= 0) {

				// A type that holds "Edm." after a prefix, such as "NS.Address.Edm.String", is
				// stored as a composite of type "NS.Address".
				if (type.indexOf("Edm.") != 0 && type.indexOf("Edm.") > -1) {
					// The type holds more than the Edm type name

					String composite = type.substring(0, type.indexOf(".Edm."));

					if (this.format.equals("JSON")) {

						toAdd.value = dataStore.get("propertyvalue", x);
					}

					toAdd.name = name;
					toAdd.type = composite;
					toAdd.isComposite = true;
					this.entityTypes.put(toAdd.name, toAdd);

				} else {

					// just add the type normally

					toAdd.name = dataStore.get("propertyname", x);
					toAdd.type = dataStore.get("propertytype", x);

					// add the property to the top level collection
					this.entityTypes.put(toAdd.name, toAdd);
				}

			} else {

				EdmProperty parentProp = null;

				String[] typeNames = StringUtils.split(type, true, '|');
				String[] names = StringUtils.split(name, true, '.');

				// Name segments and type segments are paired by position, using only as many as
				// the shorter list holds. "Address.City" with "NS.Address|Edm.String" makes
				// Address (NS.Address) with child City (Edm.String).
				int max = typeNames.length < names.length ? typeNames.length : names.length;

				int y = 0;
				// Process all names up to and excluding the last one
				for (y = 0; y < max - 1; y++) {

					String propName = names[y];

					// Existing parents are reused, at top level and among children, so properties
					// sharing a prefix share one parent.
					if (parentProp == null && entityTypes.containsKey(propName)) {

						// already have this property stored from a
						// previous item
						parentProp = entityTypes.get(propName);

					} else if (parentProp == null) {

						parentProp = new EdmProperty();
						parentProp.name = propName;
						parentProp.type = typeNames[y];
						parentProp.children = new Hashtable<String, EdmProperty>();

						entityTypes.put(parentProp.name, parentProp);

					} else if (parentProp.children.containsKey(propName)) {

						// the child exists in the parent
						parentProp = parentProp.children.get(propName);

					} else {

						// adding the child to the parent
						EdmProperty newProperty = new EdmProperty();
						newProperty.name = propName;
						newProperty.type = typeNames[y];
						newProperty.children = new Hashtable<String, EdmProperty>();

						parentProp.children.put(newProperty.name, newProperty);

						// set the current parent to the child we've just
						// added
						parentProp = newProperty;

					}

				}

				// When only one segment pairs up, the loop does not run, parentProp stays null,
				// and the property is not stored.
				if (parentProp != null) {

					// When we fall out here we know that we've gone through
					// the entire list of entries.

					String propType = typeNames[y];

					// This occurs when Collection syntax is used on the
					// type
					if (propType.indexOf("Collection(") == 0) {

						// "Collection(" is 11 characters; the closing ')' is dropped when present.
						propType = propType.substring(11, propType.endsWith(")") ? propType.length() - 1 : propType.length());
						toAdd.isCollection = true;
					}

					// Getting property name
					toAdd.name = names[y];

					if (propType.indexOf("Edm.") > -1) {
						// Anything before "Edm." is stripped, so "NS.Edm.Int32" becomes
						// "Edm.Int32".
						propType = propType.substring(propType.indexOf("Edm."));
					}

					// Set the property type
					toAdd.type = propType;

					parentProp.children.put(toAdd.name, toAdd);

				}

			}
		}
	}

	/*
	 * Sets the accept header using the following logic
	 * 
	 * If ATOM or XML then send application/atom xml
	 * 
	 * If JSON then send application/json
	 */
	private void setAcceptHeader(HttpRequest req) throws ODataException {

		// appendAcceptHeader defaults to true. With no format set, no accept header is sent.
		if (StringUtils.toBoolean(dataStore.get("appendAcceptHeader"), true)) {

			if ((format.equals("ATOM") || format.equals("XML"))) {

				// Set the accept header
				req.setHeader("accept", "application/atom+xml,application/atomsvc+xml,application/xml");

			} else if (format.equals("JSON") && (odataVersion >= 4)) {

				req.setHeader("accept", "application/json");

			} else if (format.equals("JSON")) {

				// Set the accept header
				req.setHeader("accept", "application/json");

			}

		}

	}

	/**
	 * Sets the OData versioning headers for the request object.
	 * 
	 * Version 4 sends OData-MaxVersion, versions 2 and 3 send
	 * MaxDataServiceVersion and MinDataServiceVersion.
	 */
	private void setODataVersionHeaders(HttpRequest req) throws ODataException {

		// Versions below 2, including auto (-1), send no version header.
		if (this.odataVersion >= 4) {

			req.setHeader("OData-MaxVersion", "4.0");

		} else if ((this.odataVersion >= 2) && (this.odataVersion < 4)) {

			req.setHeader("MaxDataServiceVersion", toVersionString(this.odataVersion));
			req.setHeader("MinDataServiceVersion", toVersionString(this.odataVersion));

		}

	}

	/**
	 * Returns the version string based upon the double value.
	 */
	public String toVersionString(double version) {

		String toreturn = "4.0";

		if (version >= 4) {
			toreturn = "4.0";
		} else if (this.odataVersion >= 3 && this.odataVersion < 4) {
			toreturn = "3.0";

		} else if (this.odataVersion >= 2 && this.odataVersion < 3) {
			toreturn = "2.0";

		} else if (this.odataVersion >= 1) {
			toreturn = "1.0";
		} else {
			toreturn = "auto";
		}

		return toreturn;
	}

	/**
	 * Sets the OData version of the service. "auto" sets it to -1, anything after
	 * a ';' is ignored.
	 */
	public void setODataVersion(String value) throws ODataException {

		if (!StringUtils.isEmpty(value)) {

			// Anything after ';' is dropped: "4.0;x" gives 4.0. An unparsable value gives 3.0.
			if (value.indexOf(';') > 0) {
				value = value.substring(0, value.indexOf(';'));
			}

			if (value.equalsIgnoreCase("auto")) {
				this.odataVersion = -1.0;
			} else {
				this.odataVersion = StringUtils.toDouble(value, 3.0);
			}

			log(5, "Detected ODataVersion set to: " + (this.odataVersion == -1d ? "Auto" : "" + this.odataVersion));
		}
	}

	/**
	 * Sets the format of the service. JSON and XML are taken as given, ATOM is
	 * treated as XML, anything else is ignored.
	 */
	public void setFormat(String value) throws ODataException {

		// Any other value leaves the current format unchanged.
		if (value.toUpperCase().equals("JSON") || value.toUpperCase().equals("XML")) {

			this.format = value.toUpperCase();

		} else if (value.equalsIgnoreCase("ATOM")) {

			this.format = "XML";
		}

	}

	/**
	 * Defaulted log message method. Saves the processing of the logger all over
	 * the place.
	 */
	protected void log(int level, String msg) throws ODataException {

		this.logAt(level, msg, LogLevels.DEFAULT);

	}

	/**
	 * Logs the specified message when a log file is set and the verbosity is at
	 * least the given level.
	 */
	protected void logAt(int level, String msg, LogCategory msgType) throws ODataException {

		// Logs only when both logfile and verbosity are set and verbosity is at least level. An
		// unparsable verbosity counts as 1.
		if (!(StringUtils.isEmpty(dataStore.get("logfile"))
				|| StringUtils.isEmpty(dataStore.get("verbosity"))) &&
				StringUtils.toInt(dataStore.get("verbosity"), 1) >= level) {

			((Logger) dataStore.getObject("logger")).log(StringUtils.toInt(dataStore.get("verbosity"), 1), msgType, msg);

		}

	}

	/**
	 * Checks the response status against the configured valid write status codes.
	 * Returns true when none are configured.
	 */
	private boolean isValidWriteStatus(HttpResponse httpResponse) throws ODataException {

		String validStatus = dataStore.get("validwritestatuscodes");

		// Default to true if they don't set the value.

		if (StringUtils.isEmpty(validStatus)) {
			return true;
		} else {

			String status = "" + httpResponse.getStatusCode();

			// Codes are compared as text: "200,204" accepts 204 and rejects 201.
			String[] validStatusCodes = StringUtils.split(validStatus, true, ",", true);

			// iterate
			for (String code : validStatusCodes) {

				if (status.equals(code)) {
					return true;
				}

			}

			return false;

		}

	}

}
