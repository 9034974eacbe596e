/*
 * Serves script texts from a process-wide table that maps an uppercase registry name to a table of
 * XML script texts, keyed by uppercase resource names. The static initializer first runs
 * initRegistry, which registers a column list for the one built-in name, and then builds the
 * script table for that same name. forName and forBusinessCentral create an instance that points
 * at the shared tables for a known name, or that keeps its own empty collections for an unknown
 * name. getScript, hasScript, getScriptNames and getColumns then read only from the instance's
 * collections.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ScriptRegistry {
	/**
	 * Maps each uppercase registry name to its table of resource name to script text. Because it
	 * is static, every instance made for the same name shares one table.
	 */
	private static Hashtable<String, Hashtable<String, String>> registry = new Hashtable<String, Hashtable<String, String>>();
	/**
	 * Maps each uppercase registry name to its column rows. initRegistry fills it under the same
	 * key that the static initializer uses for registry.
	 */
	private static Hashtable<String, List<String[]>> columnRegistry = new Hashtable<String, List<String[]>>();
	/**
	 * These per-instance defaults stay in place for an unregistered name, so lookups return null
	 * or an empty result instead of failing.
	 */
	private Hashtable<String, String> scripts = new Hashtable<String, String>();
	private List<String[]> columns = new ArrayList<String[]>();

	static {
		// Registers the column list; the script entries below go into the separate registry table.
		initRegistry();

		// Keys are stored uppercase because forName, isRegistered and getScript uppercase their
		// argument, so lookups ignore case.
		String name = "D365BusinessCentral".toUpperCase();
		// The entry is registered before it is filled; registry holds this same table object, so
		// each put below lands in the registered table.
		Hashtable<String, String> registryEntry = new Hashtable<String, String>();
		registry.put(name, registryEntry);
		// Each text is an XML script whose info block gives a title, a description and declared
		// inputs, outputs or attributes, where name * accepts any name. Most scripts then push or
		// call a named operation. Resource names end in .RSD or .RSB and are stored uppercase.
		String text = null;
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"sys_call\" description=\"This is a system table which allows you call a stored procedure. Normally you do not use this table directly.\"><input name=* description=\"The query we want to execute.\" /><output name=* desc='The query result.' /></rsb:info><rsb:push op=\"dynamics365navadoExecProcedure\" /></rsb:script>";
		registryEntry.put("SYS_CALL.RSD", text);
		// Sets _input.prefix before the call, so the operation receives it along with the other
		// inputs.
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"Sys_Connect\" description=\"This is a system table that you can use to test a connection.\"></rsb:info><rsb:set attr=\"_input.prefix\" value=\"odata\" /><rsb:call op=\"dynamics365navadoTestConnection\" in=\"_input\"></rsb:call></rsb:script>";
		registryEntry.put("SYS_CONNECT.RSD", text);
		// Holds one sub-script for each request method: GET, MERGE, POST and DELETE each call a
		// different operation and push its output; Table is marked as a required input.
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"sys_data\" description=\"This is a system table that provides data from the specified OData service. Normally you do not use this table directly. It is used when you access data from Dynamics NAV.\"><input name=\"*\" desc=\"Input varies depending on the table.\" /><input name=\"Table\" desc=\"The name of the table.\" required=\"true\" /></rsb:info><rsb:script method=\"GET\"><rsb:call op=\"dynamics365navadoExecuteSearch\" in=\"_input\"><rsb:push /></rsb:call></rsb:script><rsb:script method=\"MERGE\"><rsb:call op=\"dynamics365navadoExecuteUpdate\" input=\"_input\"><rsb:push /></rsb:call></rsb:script><rsb:script method=\"POST\"><rsb:call op=\"dynamics365navadoExecuteInsert\" input=\"_input\"><rsb:push /></rsb:call></rsb:script><rsb:script method=\"DELETE\"><rsb:call op=\"dynamics365navadoExecuteDelete\" input=\"_input\"><rsb:push /></rsb:call></rsb:script></rsb:script>";
		registryEntry.put("SYS_DATA.RSD", text);
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"Sys_Indexes\" description=\"This is a system table that lists the indexes of the table.\"><attr name=\"IndexName\" desc=\"The name of the index.\" /><attr name=\"ColumnName\" desc=\"The name of the column.\" /><attr name=\"CatalogName\" desc=\"The name of the catalog.\" /><attr name=\"SchemaName\" desc=\"The name of the schema.\" /><attr name=\"TableName\" desc=\"The name of the table.\" /><attr name=\"IsUnique\" xs:type=\"boolean\" desc=\"Indicates whether the index value is unique.\" /><attr name=\"IsPrimary\" xs:type=\"boolean\" desc=\"Indicates whether the column is primary key.\" /><attr name=\"Type\" desc=\"The type of the column.\" /><attr name=\"SortOrder\" desc=\"The order used in the collation of the index.\" /><input name=\"TableName\" desc=\"The name of the table to list indexes for.\" /></rsb:info><rsb:push op=\"coreListIndexes\" /></rsb:script>";
		registryEntry.put("SYS_INDEXES.RSD", text);
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"sys_schemas\" description=\"This lists the available schemas.\"></rsb:info><rsb:call op=\"dynamics365navadoListSchemas\"><rsb:push /></rsb:call></rsb:script>";
		registryEntry.put("SYS_SCHEMAS.RSD", text);
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"Sys_ProcedureParameters\" description=\"This is a system table that provides a list of available parameters for a specified procedure.\"><input name=\"procedureName\" description=\"The name of procedures\" /></rsb:info><rsb:call op=\"dynamics365navadoListProcedureParams\"><rsb:push /></rsb:call></rsb:script>";
		registryEntry.put("SYS_SPPARAMS.RSD", text);
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"sys_sps\" description=\"This lists the available procedures.\"><input name=\"procedureName\" description=\"The name of procedures\" /><output name=* desc='The parameter of procedures.' /></rsb:info><rsb:push op=\"dynamics365navadoListProcedures\" /></rsb:script>";
		registryEntry.put("SYS_SPS.RSD", text);
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"sys_tablecolumns\" description=\"This script lists the table columns.\"><attr name=\"ColumnName\" desc=\"The name of the column.\" /><attr name=\"IsKey\" desc=\"Whether or not the column is a key.\" xs:type=\"boolean\" /><attr name=\"SystemDataType\" desc=\"The data type of the column.\" /><attr name=\"IsReadOnly\" desc=\"Whether or not the column is read-only.\" xs:type=\"boolean\" /><attr name=\"Description\" desc=\"The description of the column.\" /><input name=\"TableName\" desc=\"The name of the table to describe.\" /><input name=\"SchemaName\" desc=\"The name of the schema to describe.\" /></rsb:info><rsb:call op=\"dynamics365navadoListColumns\"><rsb:push /></rsb:call></rsb:script>";
		registryEntry.put("SYS_TABLECOLUMNS.RSD", text);
		// Calls a tables operation and then a views operation, pushing the output of both, so one
		// listing returns the rows from both calls.
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"sys_tables\" description=\"This lists the available tables.\"><attr name=\"Id\" /><attr name=\"SchemaName\" /><attr name=\"CatalogName\" /><attr name=\"TableType#\" /><attr name=\"TableName\" desc=\"The name of the table.\" /></rsb:info><rsb:call op=\"dynamics365navadoListTables\"><rsb:push /></rsb:call><rsb:call op=\"dynamics365navadoListViews\"><rsb:push /></rsb:call></rsb:script>";
		registryEntry.put("SYS_TABLES.RSD", text);
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"GetAdminConsentURL\" description=\"Generates the admin consent URL required for granting application access to a specified domain. An administrator must open this URL separately to authorize the application when using custom OAuth credentials.\"><input name=\"CallbackUrl\" description=\"The URL where users are redirected after authorizing the application. It must match the Reply URL configured in the Azure Active Directory (AD) app settings.\" /><input name=\"State\" desc=\"The state parameter you originally sent when requesting the authorization code. It helps maintain state between request and callback.\" /><input name=\"*\" /><output name=\"URL\" desc=\"The authorization URL that users enter in a Web browser to retrieve the verifier token and grant access to your application.\" /></rsb:info><rsb:push op=\"dynamics365navadoGetAdminConsentURL\" /></rsb:script>";
		registryEntry.put("GETADMINCONSENTURL.RSB", text);
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"GetOAuthAccessToken\" description=\"Fetches the OAuth Access Token, which is used to authenticate and authorize API calls made to Dynamics 365 Business Central.\"><input name=\"AuthMode\" description=\"Specifies the type of authentication being used. Use 'App' for Windows applications or 'Web' for web-based applications.\" default=\"APP\" /><input name=\"Verifier\" description=\"The verifier token returned by the service, required to obtain the access token. This is needed only when using the 'Web' authentication mode and is obtained by navigating to the URL provided by the GetOAuthAuthorizationUrl function.\" /><input name=\"CallbackUrl\" description=\"The URL to which the user is redirected after authorizing your application. This must match the Reply URL configured in the application's Azure AD settings.\" /><input name=\"State\" desc=\"A value used to maintain application state between the authorization request and response. This value is echoed back by the Dynamics authorization server and can be used for purposes such as resource redirection, nonce generation, and cross-site request forgery mitigation.\" /><input name=\"Prompt\" description=\"Determines the behavior of the authentication prompt. Defaults to 'select_account' to prompt the user to select an account. Use 'None' for no prompt, 'login' to force credential entry, or 'consent' to trigger the OAuth consent dialog for granting permissions.\" /><input name=\"*\" /><output name=\"OAuthAccessToken\" description=\"The OAuth Access Token issued upon successful authentication. This token is used to access protected resources.\" /><output name=\"OAuthRefreshToken\" description=\"An OAuth Refresh Token that can be used to obtain a new access token without requiring the user to reauthenticate.\" /><output name=\"ExpiresIn\" description=\"The duration, in seconds, for which the access token is valid before it expires.\" /></rsb:info><rsb:call op=\"dynamics365navadoGetOAuthAccessToken\"><rsb:push /></rsb:call></rsb:script>";
		registryEntry.put("GETOAUTHACCESSTOKEN.RSB", text);
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"GetOAuthAuthorizationUrl\" description=\"Retrieves the OAuth Authorization URL, allowing the client to direct the user's browser to the authorization server and initiate the OAuth process.\"><input name=\"CallbackURL\" description=\"The URL to which the user is redirected after authorizing your application. This must match the Reply URL configured in the Azure Active Directory application settings.\" /><input name=\"State\" desc=\"A value used to maintain application state between the authorization request and response. This value is echoed back by the Dynamics authorization server and can be used for purposes such as redirecting the user to the correct resource, nonce generation, and mitigating cross-site request forgery attacks.\" /><input name=\"Prompt\" description=\"Determines the behavior of the authentication prompt. Defaults to 'select_account', which prompts the user to select an account. Use 'None' for no prompt, 'login' to force credential entry, or 'consent' to trigger the OAuth consent dialog for granting app permissions\" /><input name=\"*\" /><output name=\"Url\" description=\"The generated authorization URL that the user must open to grant permission and authorize your application.\" /></rsb:info><rsb:call op=\"dynamics365navadoGetOAuthAuthorizationURL\"><rsb:push /></rsb:call></rsb:script>";
		registryEntry.put("GETOAUTHAUTHORIZATIONURL.RSB", text);
		// Reuses the same operation as GETOAUTHACCESSTOKEN.RSB, setting the grant type to REFRESH
		// and the auth mode to WEB before the call; OAuthRefreshToken is marked as required.
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"RefreshOAuthAccessToken\" description=\"Refreshes an expired OAuth Access Token to maintain continuous authenticated access to Dynamics 365 Business Central resources without requiring reauthorization from the user.\"><input name=\"OAuthRefreshToken\" desc=\"The OAuth Refresh Token obtained from the original authorization code exchange. This token is used to request a new access token without requiring user reauthentication.\" required=true /><input name=\"*\" /><output name=\"OAuthAccessToken\" desc=\"The new OAuth Access Token issued by the service, used to authenticate and access protected resources.\" /><output name=\"OAuthRefreshToken\" desc=\"A new OAuth Refresh Token that can be used to obtain additional access tokens as needed.\" /><output name=\"ExpiresIn\" desc=\"The duration, in seconds, for which the new access token remains valid before expiring.\" /></rsb:info><rsb:set attr=\"_input.GrantType\" value=\"REFRESH\" /><rsb:set attr=\"authMode\" value=\"WEB\" /><rsb:call op=\"dynamics365navadoGetOAuthAccessToken\"><rsb:push /></rsb:call></rsb:script>";
		registryEntry.put("REFRESHOAUTHACCESSTOKEN.RSB", text);
		// The Java literal doubles every backslash in the example path, so the script text holds
		// two backslashes per separator. Its own text says that content is returned Base64-encoded
		// in FileData when neither FileName nor FileStream is given.
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"RequestRawValue\" description=\"Requests the raw value of a property by providing the full path to the resource. This can be used to retrieve primitive types or binary streams such as document attachments.\"><input name=\"MediaReadLink\" desc=\"The url to the resource. This can be the full url to a stream resource or to a primitive property\" required=\"true\" /><input name=\"FileName\" desc=\"The name of the file where the data from the stream will be written to. EX: C:\\\\Users\\\\Public\\\\document.pdf\" other:ispath=\"true\" /><input name=\"FileStream\" desc=\"OutputStream to write the content to.\" streamoutput=\"true\" /><output name=\"FileData\" desc=\"If neither FileName or FileStream are provided, the content will be displayed here as Base64Encoded\" /><output name=\"Success\" desc=\"Whether the procedure was successful or not\" /></rsb:info><rsb:call op=\"dynamics365navadoRequestRawValue\"><rsb:push /></rsb:call></rsb:script>";
		registryEntry.put("REQUESTRAWVALUE.RSB", text);
		// This entry and SYS_INSTALLTRIALLICENSE.RSB are marked other:ishidden and push the same
		// install operation; they differ only in the inputs they require.
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\"><input name=\"ProductKey\" required=\"true\" desc=\"The product key to be activated.\" /><input name=\"FileLocation\" required=\"true\" desc=\"The location to store the license file.\" /></rsb:info><rsb:push op=\"coreInstallLicense\" /></rsb:script>";
		registryEntry.put("SYS_ACTIVATELICENSE.RSB", text);
		// The values attribute lists the accepted CacheType choices, and Name picks a single table
		// or procedure.
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\"><input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" /><input name=\"Name\" desc=\"The table or procedure name.\" /></rsb:info><rsb:push op=\"coreClearMetadataCache\" /></rsb:script>";
		registryEntry.put("SYS_CLEARMETADATACACHE.RSB", text);
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\"><input name=\"Name\" required=\"true\" desc=\"The user name.\" /><input name=\"Email\" required=\"true\" desc=\"The user email address.\" /><input name=\"FileLocation\" required=\"true\" desc=\"The location to store the license file.\" /></rsb:info><rsb:push op=\"coreInstallLicense\" /></rsb:script>";
		registryEntry.put("SYS_INSTALLTRIALLICENSE.RSB", text);
		// Declares only the NextPageToken extension column, a string with column size 255, and no
		// operation, so it describes a column and runs nothing.
		text = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\"><attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" /></rsb:info></rsb:script>";
		registryEntry.put("SYS_EXTENSIONCOLUMNS.RSD", text);
	}

	/**
	 * Private, so instances come only from forName, which chooses the tables they read.
	 */
	private ScriptRegistry() {
	}

	/**
	 * Returns null for a null or empty resource or for a name not in scripts. Otherwise the
	 * resource is uppercased before lookup, so "sys_tables.rsd" finds "SYS_TABLES.RSD".
	 */
	public String getScript(String resource) {
		String result = null;
		if (resource != null && resource.length() > 0) {
			String key = resource.toUpperCase();

			if (scripts.containsKey(key)) {
				result = scripts.get(key);
			}
		}
		return result;
	}

	/**
	 * For a registered name this is the shared list from columnRegistry itself, so a change made
	 * through it is seen by every instance for that name.
	 */
	public List<String[]> getColumns() {
		return columns;
	}

	public boolean hasScript(String resource) {
		// Relies on getScript, so the same case-insensitive match and null or empty handling
		// apply.
		return (getScript(resource) != null);
	}

	/**
	 * The array is sized from scripts.size() before enumerating. Hashtable enumeration order is
	 * unspecified, so names come back in no fixed order and as stored, in uppercase.
	 */
	public String[] getScriptNames() {
		Enumeration<String> e = scripts.keys();
		int idx = 0;
		String[] scriptNames = new String[scripts.size()];
		while (e.hasMoreElements()) {
			scriptNames[idx++] = e.nextElement();
		}
		return scriptNames;
	}

	/**
	 * Same as forName with the built-in name, which the static initializer always registers.
	 */
	public static ScriptRegistry forBusinessCentral() throws ODataException {
		return forName("D365BusinessCentral");
	}

	/**
	 * name must be non-null, because toUpperCase is called on it; the match ignores case.
	 */
	public static boolean isRegistered(String name) {
		String key = name.toUpperCase();
		return registry.containsKey(key);
	}

	/**
	 * An unknown name is not an error: result keeps its empty defaults, so hasScript is false for
	 * every resource and getColumns is empty. A known name makes result share the static tables
	 * rather than copies of them.
	 */
	public static ScriptRegistry forName(String name) throws ODataException {
		String key = name.toUpperCase();
		ScriptRegistry result = new ScriptRegistry();
		if (registry.containsKey(key)) {
			result.scripts = registry.get(key);
			result.columns = columnRegistry.get(key);
		}
		return result;
	}

	/**
	 * Creates the list, registers it under the uppercase key and then passes that same object to
	 * loadColumns, so anything added there is what forName later hands out.
	 */
	private static void initRegistry() {
		List<String[]> registryEntry = new ArrayList<String[]>();
		columnRegistry.put("D365BusinessCentral".toUpperCase(), registryEntry);

		loadColumns(registryEntry);
	}

	private static void loadColumns(List<String[]> cols) {
	}
}
