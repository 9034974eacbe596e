/*
 * Turns a parsed SQL query into the settings of one OData request, runs it, and feeds back each
 * page of results. prepareQuery reads the statement, the column metadata and the connection
 * properties. It chooses a paging mode and writes url, urltype, select, filter, top, skip, expand
 * and related keys into connectionSettings. It then starts a SearchOperation with this object as
 * the callback target. Each setPage call processes the page held from the previous call and keeps
 * the new one; the last held page is processed after the operation returns. Paging continuations
 * go to pageProvider as URLs, CLIENTPAGE strings or rabbit-hole links.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class ODataFeedQuery extends BaseQueryConnection implements Navigable, ConnectionVisitor {

	/**
	 * A cap on the page size, where -1 means no cap. resolvePageSize applies it only when it is
	 * above 1; computeTop uses it when it is above 0.
	 */
	protected int maxPageSize = -1;
	protected QueryOptions queryOptions = null;
	/**
	 * When tableHref is set and the request is not a single navigation, this URL replaces the
	 * request url. It must also be empty for idUrlMode to be chosen.
	 */
	protected String fallbackUrl = "";
	protected String urlType = "";
	/**
	 * When non-empty, prepareQuery uses this field, fallbackUrl and urlType in place of the href
	 * it works out itself. A local variable of the same name shadows this field inside
	 * prepareQuery.
	 */
	protected String tableHref = "";
	protected String entitySetName = "";
	/**
	 * When non-empty, this value is used in place of the metadata property other:TableKind.
	 */
	protected String tableKind = "";
	/**
	 * Written as "parenttype" only when non-empty. The local parentType in prepareQuery is a
	 * separate value.
	 */
	protected String parentType = "";
	/**
	 * These capability flags start out true and are turned off for singleton or entity targets,
	 * for CountOnly, and when filtering is unsupported.
	 */
	protected boolean supportsOrderBy = true;
	protected boolean supportsPaging = true;
	protected boolean supportsSkip = true;
	protected boolean supportsFilter = true;
	/**
	 * When true, a direct next link without $expand clears the navigation settings, so later pages
	 * are not pushed onto a navigation property.
	 */
	protected  boolean clearNavigationOnDirect = true;

	/**
	 * When true, the first page sends the URL from buildPageUrl to pageProvider instead of
	 * following next links.
	 */
	protected boolean callbackPaging = false;
	protected boolean clientSidePaging = false;
	protected boolean searchUrlUsed = false;
	/**
	 * Maps a column name to the value the WHERE clause gives it; the map is passed to
	 * applyPageSettings for every page.
	 */
	protected Hashtable<String, String> reflectValues = new Hashtable();

	/**
	 * Lowercased names of DateTime columns, filled only for time zones other than UTC.
	 */
	protected List<String> dateTimeColumns = new ArrayList();

	/**
	 * The navigation property whose rows are pushed from the parent's response. While it is
	 * non-empty, hasMorePages reports true.
	 */
	protected String pushNavigationName = "";

	/**
	 * Holds the page one step behind, so that only the final page is processed with lastPage set.
	 */
	private ConnectionSettings currentPage = null;





	@Override
	public String getName() {
		return "";
	}

	@Override
	public void execute(DataStore context) throws ODataException {
		initialize(context);
		prepareQuery(context);
	}

	protected  boolean supportsLike = true;
	protected  boolean supportsFormulas = false;
	/**
	 * -1 means no skip was chosen. Client-side paging sets it to 0 on the first request, or to the
	 * offset in the paging token.
	 */
	protected int skipOffset = -1;


	/**
	 * Stays true until processPage has finished one page that is not a keep-paging page. It
	 * decides when query metadata is applied and when paging links are sent.
	 */
	private boolean firstPage = true;
	/**
	 * Set when the first page carries a keep-paging link; it makes hasMorePages true from then on.
	 */
	private boolean nextUrlPaging = false;

	/**
	 * Counts the processed pages; hasMorePages and the CLIENTPAGE offset both use it.
	 */
	protected int pageCount;
	/**
	 * -1 means no $top is sent.
	 */
	protected int topLimit = -1;

	/**
	 * Replaced by collectReflectValues near the end of prepareQuery, before any page is processed.
	 */
	private Hashtable<String, String> columnMappings = new Hashtable();
	protected Settings queryCommand = null;
	protected boolean skipPageFetch = false;
	protected int pageSize;
	protected PageProvider pageProvider;
	/**
	 * Built from rows@next. Its type (NULL, LIMIT_OFFSET, NEXT_URL, RABBIT_HOLE, TOKEN, CUSTOM)
	 * tells whether this call is a first request or a continuation.
	 */
	protected PagingLink pagingToken;

	public void prepareQuery(DataStore context) throws ODataException {
		// The "query" object must be a Settings, or the cast throws ClassCastException.
		queryCommand = (Settings) context.getObject("query");
		LimitOption statement = queryCommand.getStatement();
		String table = statement.getTableName();
		UrlBuilder urlBuilder = getTableInfo(connection,context,connectionSettings,statement.getTable().getCatalog(), statement.getTable().getSchema(), table, true);
		// When the statement names no schema, the schema resolved in the table info is used.
		ColumnInfo[] columns = ConfigParser.getColumns(context,statement.getTable().getCatalog(), StringUtils.isNullOrEmpty(statement.getTable().getSchema()) ? urlBuilder.getSchema() : statement.getTable().getSchema(),table);
		if (usesEntityBody())
			entityBody = EntityBodyBuilder.build(connection, urlBuilder, statement.getTable(), new ColumnSetBuilder(columns));
		// A table flagged executeAsSP runs as a stored procedure instead. None of the OData
		// settings below are written, and no SearchOperation runs.
		if (StringUtils.toBoolean(urlBuilder.getProperty("other:executeAsSP"), false)) {
			executeStoredProcedure(statement, table, columns);
			return;
		}

		// A queryOptions set earlier, for example by a subclass, is kept and filled further.
		if (queryOptions == null)
			queryOptions = new QueryOptions();
		if (expandParams != null)
			expandParams.applyTo(queryOptions);

		if(!StringUtils.isNullOrEmpty(connectionSettings.get("FeedURL"))) {
			feedUrl = connectionSettings.get("FeedURL");
			// the rows are the feed's entries, read from its URL as it stands, at the table's XPath or else at that of the feed's view
			connectionSettings.set("directurl", feedUrl);
				if(!StringUtils.isNullOrEmpty(urlBuilder.getProperty("other:feedpotentialxpath")))
					connectionSettings.set("FeedPotentialXpath", urlBuilder.getProperty("other:feedpotentialxpath"));
				else {
					// Only the first view found on the feed supplies the XPath. If there are no
					// views, FeedPotentialXpath stays unset.
					UrlBuilder[] feedViews = connection.getEntitiesFromUrl(null, null, EntityBodyBuilder.normalizeUrl(feedUrl));
					if(feedViews.length > 0)
						connectionSettings.set("FeedPotentialXpath", feedViews[0].getProperty("other:feedpotentialxpath"));
				}
		}
		// With no FeedURL, the connection's url is the base for the whole request.
		if(StringUtils.isNullOrEmpty(feedUrl))
			feedUrl = connectionSettings.get("url");

		supportsFilter = connection.getBoolean("SupportsFilter", supportsFilter);
		// Without $filter support, paging is also dropped, so computeTop returns -1 and no $top is
		// sent.
		if(!supportsFilter) supportsPaging = false;
		boolean supportsExpand = StringUtils.toBoolean(connection.getProperty("SupportsExpand"), true);
		supportsFormulas = connection.getBoolean("SupportsFormulas", supportsFormulas);
		supportsLike = connection.getBoolean("SupportsLike",supportsLike);
		queryOptions.setUseGmt(connection.getBoolean("UseGMT", false));
		// The ternary is true if either convertdatetimetogmt or ConvertToGMT is true;
		// convertdatetimetogmt is read first.
		queryOptions.setConvertToGmt(connection.getBoolean("convertdatetimetogmt",false) ? connection.getBoolean("convertdatetimetogmt",false) : connection.getBoolean("ConvertToGMT",false));
		queryOptions.setSelectColumns(getSelectColumns());
		queryOptions.setFilterSpec(getFilterSpec());
		queryOptions.setSearchSpec(getSearchSpec());
		queryOptions.setTimeZone(timeZoneId);
		queryOptions.setSupportsFormulas(supportsFormulas);
		queryOptions.setSupportsLike(supportsLike);
		queryOptions.setExpandEnabled(expandEnabled);
		queryOptions.setTableName(tableName);
		queryOptions.setMaxFilterLength(connection.getInt("MaxFilterLength", queryOptions.getMaxFilterLength()));
		queryOptions.setSupportsCount(connection.getBoolean("SupportsCount", queryOptions.supportsCount));
		queryOptions.setColumns(selectColumns);
		// Only asks the connection when client-side paging was not already switched on.
		if(!clientSidePaging) clientSidePaging = isClientSidePaging();
		boolean isNavigation = false;
		boolean isParentWritten = false;
		boolean isSingleNav = false;
		boolean parentIsSingle = false;
		String parentType = "Collection";

		String entitySet = null;
		// An explicit entitySetName wins over the name in the table info. Either way, the chosen
		// name is written as "entityset".
		if(StringUtils.isNullOrEmpty(entitySetName)){
			entitySet = urlBuilder.getName();
			connectionSettings.set("entityset",  entitySet);

		} else {
			entitySet = entitySetName;
			connectionSettings.set("entityset",  entitySet);
		}


		String tableKind = StringUtils.defaultIfEmpty(this.tableKind, urlBuilder.getProperty("other:TableKind"));
		// Only the two navigation kinds take the navigation branch below; every other kind is
		// treated as a plain table.
		if(StringUtils.isEqual(tableKind,"navigation_set") || StringUtils.isEqual(tableKind,"navigation_single"))
			isNavigation = true;

		boolean hasExpand = false;

		queryOptions.setTableKind(tableKind);
		queryOptions.setCollectionFilterMode(connection.getProperty("CollectionFilterMode"));
		queryOptions.setColumnSet(ConfigParser.getColumnSet(context,resolveCatalog(connection,connectionSettings,statement.getTable()),resolveSchema(connection,connectionSettings,statement.getTable()),table));
		queryOptions.setRowLimit("" + getRowLimit());
		queryOptions.setFeedOptions(UrlHelper.getFeedOptions(connection, feedUrl));
		queryOptions.setFeedSettings(UrlHelper.getFeedSettings(connection, feedUrl));
		queryOptions.setExpandMode(getExpandMode(connection));
		queryOptions.setEntityBody(entityBody);

		// For plain tables, an empty kind becomes EntitySet. Any kind outside EntitySet,
		// Collection, Singleton and Entity becomes Singleton; for example "FunctionImport" turns
		// into "Singleton".
		if(!isNavigation){

			parentType = tableKind;

			if(StringUtils.isNullOrEmpty(parentType)) parentType = "EntitySet";
			else if(!StringUtils.contains(new String[] {"EntitySet","Collection","Singleton","Entity"},parentType, false))
				parentType = "Singleton";
			connectionSettings.set("parentType", parentType);
		}

		String tableHref = "";
		String keyUrl = "";
		// "search" is the starting marker. Later code checks for it: idUrlMode needs it, and the
		// href block turns it into entityhref.
		connectionSettings.set("urltype", "search");

		if (isNavigation) {
			queryOptions.setNavigation(true);
			queryOptions.setNavigationKind(tableKind);
			// navigation_set maps to Collection; navigation_single maps to Entity.
			parentType = "navigation_set".equals(tableKind) ? "Collection" : "Entity";
			connectionSettings.set("navigationType",  parentType);

			parentIsSingle = StringUtils.toBoolean(urlBuilder.getProperty("other:ParentIsSingle"), false);

			if(!parentIsSingle)
				connectionSettings.set("parentType", "EntitySet");
			else
				connectionSettings.set("parentType", parentType.equals("Collection") ? "EntitySet" : "Singleton");

			// A search URL built from the WHERE clause addresses the parent directly. Success
			// therefore marks both the parent as written and the navigation as single.
			isSingleNav = isParentWritten = tryApplySearchUrl(context, connectionSettings, urlBuilder, columns, statement);


			// Otherwise the navigation name is the last path segment of TableHref, so
			// ".../Customers/Orders" gives "Orders". Parent id columns are then recorded so rows
			// can be tied to their parent.
			if(!isParentWritten && !parentIsSingle) {
				tableHref = urlBuilder.getProperty("other:TableHref");
				if(StringUtils.isNullOrEmpty(queryOptions.navigationName))
					queryOptions.setNavigationName(tableHref.substring(tableHref.lastIndexOf('/') + 1));
				writeParentIds(columns, connectionSettings);
			}
		}
		// Three cases reach a single entity: a plain Entity or Singleton table, a navigation under
		// a single parent, or a resolved search URL whose type is Entity or Singleton. Ordering,
		// paging and skipping do not apply to any of them.
		if ((!isParentWritten && !isNavigation &&
				(parentType.equals("Entity")||parentType.equals("Singleton")))
				|| (!isParentWritten && isNavigation && StringUtils.toBoolean(urlBuilder.getProperty("other:ParentIsSingle"),false))
				||(isParentWritten && (parentType.equals ("Entity") || parentType.equals("Singleton"))))
		{
			supportsOrderBy = false;
			supportsPaging = false;
			supportsSkip = false;
			clientSidePaging = false;
		}

		queryOptions.setStatement(statement);
		writeCollectionNames(connectionSettings, columns, isNavigation);
		String directUrl = queryOptions.buildDirectUrl(feedUrl, entitySet, urlBuilder.getProperty("other:TableHref"));

		String countMode = queryOptions.getCountMode();
		// CountOnly asks only for the row count. Select, ordering, skip and paging are all
		// dropped, and the direct URL is cleared so that idUrlMode cannot be chosen.
		if(StringUtils.isEqual(countMode,"CountOnly")){
			selectEnabled = false;
			supportsOrderBy = false;
			supportsSkip = false;
			supportsPaging = false;
			clientSidePaging = false;
			if(!StringUtils.isNullOrEmpty(directUrl))
				directUrl ="";
		}
		pageProvider = (PageProvider) context.getObject("pageprovider");

		// With server-side paging, $top comes from the query LIMIT. With LIMIT 50 and page size
		// 1000, topLimit is 50. With maxPageSize 100 and LIMIT 500, it is -1.
		if(!clientSidePaging) {
			pageSize = resolvePageSize();
			topLimit = computeTop(statement.getLimit(), pageSize);
		}

		pageCount = 0;
		String applyValue = queryOptions.getApply();
		// Addressing by id is chosen only when there is no $apply, filtering is supported, a
		// direct URL exists, no fallbackUrl is set, and urltype is still "search".
		this.idUrlMode = StringUtils.isNullOrEmpty(applyValue) && supportsFilter &&
				!StringUtils.isNullOrEmpty(directUrl) &&
				StringUtils.isNullOrEmpty(fallbackUrl) &&
				"search".equals(connectionSettings.get("urltype"));

		pagingToken = new PagingLink(rowState.getString("rows@next"));

		// The first client-side request with a CallbackPageProvider sends nothing. It only
		// registers the page size and one placeholder page, then returns. For example, a topLimit
		// of 1000 with LIMIT 200 registers a page size of 200.
		if (clientSidePaging && pagingToken.getType() == PagingType.NULL && !this.idUrlMode) {
			pageSize = resolvePageSize();
			topLimit = computeTop(statement.getLimit(), pageSize);
			skipOffset = 0;
			if(pageProvider instanceof  CallbackPageProvider){
				if(!skipPageFetch) {
					int queryLimit = 0;
					if(supportsPaging && queryOptions.isLimitApplicable() && !isNavigation && statement.getLimit()> -1)
						queryLimit = statement.getLimit();
					if(queryLimit > 0 && queryLimit < topLimit)
						topLimit = queryLimit;
					((CallbackPageProvider)pageProvider).setSkipPageFetch(false);
					((CallbackPageProvider)pageProvider).setPageSize(topLimit);
					((CallbackPageProvider)pageProvider).addPage("foo");

					return;
				} else {
					((CallbackPageProvider)pageProvider).setSkipPageFetch(true);
				}

			}
		}

		// A later client-side page takes its offset and size from the token. Its $top equals that
		// page size.
		if (clientSidePaging && pagingToken.getType() == PagingType.LIMIT_OFFSET && !this.idUrlMode) {
			skipOffset = pagingToken.getOffset();
			pageSize = pagingToken.getPageSize();
			topLimit = pageSize;

		}else if(pagingToken.getType() == PagingType.NEXT_URL || pagingToken.getType() == PagingType.RABBIT_HOLE){
			applyDirectUrl(pagingToken.toString());
			isSingleNav = true;
		} else if (pagingToken.getType() == PagingType.TOKEN){
			connectionSettings.set("customurlparams",  pagingToken.toString());
		} else if (pagingToken.getType() == PagingType.CUSTOM){
			applyCustomPaging();
		}

		// Collects key columns other than CData.Id. Keys OrderID and LineNo give keynames
		// "OrderID,LineNo" and two matching keytypes.
		List<ColumnInfo> keyCols = new ArrayList<ColumnInfo>();
		StringBuilder keyNamesBuilder = new StringBuilder();
		StringBuilder keyTypesBuilder = new StringBuilder();
		for(ColumnInfo column : columns) {
			String colName = getColumnName(column);
			if(column.isKey() && !colName.equals("CData.Id")) {
				if (keyNamesBuilder.length() > 0) {
					keyNamesBuilder.append(",");
					keyTypesBuilder.append(",");
				}
				keyNamesBuilder.append(colName);
				keyTypesBuilder.append(getTypeName(column.getDataType()));

				keyCols.add(column);
			}
		}
		connectionSettings.set("keynames", keyNamesBuilder.toString());
		connectionSettings.set("keytypes",  keyTypesBuilder.toString());

		// Query options are written only when no direct URL has been set, either from FeedURL or
		// from a next link.
		if(StringUtils.isNullOrEmpty(connectionSettings.get("directurl"))) {
			String columnList = queryOptions.getSelect();
			if(topLimit > 0)  {
				connectionSettings.set("top",  ""+topLimit);
			}
			// An explicit skipOffset wins. Otherwise the statement's OFFSET is used, or an empty
			// string when the statement has none.
			if(skipOffset > -1 && supportsSkip) {
				connectionSettings.set("skip", "" + skipOffset);
			} else if(supportsSkip){
				connectionSettings.set("skip", "" + (statement.getOffset()>-1 ? statement.getOffset() : ""));
			}


			String selectText = appendColumns(columnList,keyCols, isNavigation, isParentWritten);
			String apply = applyValue;
			// With $apply, the server shapes the result. $select and $filter are dropped, and
			// hasExpand is set.
			if(!StringUtils.isNullOrEmpty(apply)) {
				selectEnabled = false;
				supportsFilter = false;
				hasExpand = true;
			}

			// In id mode the direct URL is requested with no filter. Any top and skip already
			// written are removed, and client-side paging is switched off.
			if(idUrlMode) {
				connectionSettings.set("urltype", "id");
				connectionSettings.set("url", directUrl);
				supportsFilter = false;
				if(clientSidePaging) {
					connectionSettings.remove("top");
					connectionSettings.remove("skip");
					clientSidePaging = false;
				}
			}

			connectionSettings.set("select", selectEnabled ? selectText : "");
			connectionSettings.set("filter",  supportsFilter ? queryOptions.getFilter() : "");
			connectionSettings.set("apply",  apply);
			// orderby is emptied only when ordering is unsupported and no $apply is present.
			connectionSettings.set("orderby", !supportsOrderBy && StringUtils.isNullOrEmpty(apply) ? "" : queryOptions.getOrderBy());



			if(countMode.equals("CountOnly"))  {
				clientSidePaging = false;
			}
			connectionSettings.set("count", countMode);
		}
		if (!isSingleNav && !StringUtils.isNullOrEmpty(this.tableHref)) {
			connectionSettings.set("tablehref", this.tableHref);
			connectionSettings.set("url", fallbackUrl);
			connectionSettings.set("urltype", urlType);
		} else {
			// getTableHref returns null here, so the metadata's TableHref is used unless a
			// subclass overrides it.
			tableHref = StringUtils.defaultIfEmpty(getTableHref(), urlBuilder.getProperty("other:TableHref"));
			if (isNavigation) {
				if (StringUtils.isNullOrEmpty(connectionSettings.get("apply"))) {
					if(StringUtils.isEqual(tableKind, "navigation_set"))
						connectionSettings.set("kind", "EntitySet");
					else
						connectionSettings.set("kind", "Singleton");

					if (!parentIsSingle) {
						if (!isParentWritten) {
							hasExpand = !StringUtils.isNullOrEmpty(queryOptions.getExpand());
							connectionSettings.set("expand", queryOptions.getExpand());

							// The navigation name is pushed when the parent is not
							// single-addressed, or when the url already has $expand. For
							// ".../Customers/Orders" it is "Orders".
							if( !isSingleNav || connectionSettings.get("url").contains("$expand=")) {
								pushNavigationName = tableHref.substring(tableHref.lastIndexOf('/') + 1);
								connectionSettings.set("pushonnavigation", pushNavigationName);
							}
						} else
							connectionSettings.set("parentType", "navigation_set".equals(tableKind) ? "EntitySet" : "Singleton");

						// Drops the navigation segment, so the request goes to the parent set and
						// the navigation rows are read from its expanded data.
						tableHref = tableHref.substring(0, tableHref.lastIndexOf('/'));
					}
				} else if (!StringUtils.isNullOrEmpty(tableHref)) {
					pushNavigationName = tableHref.substring(tableHref.lastIndexOf('/') + 1);
					tableHref = tableHref.substring(0, tableHref.lastIndexOf("/"));
				}
			} else {
				connectionSettings.set("kind", tableKind);
				if(supportsExpand) {
					hasExpand = !StringUtils.isNullOrEmpty(queryOptions.getExpand());
					connectionSettings.set("expand", queryOptions.getExpand());
				} else {
					hasExpand = false;
				}
			}

			// With no href at all, the table name is URL-encoded and appended to the feed URL.
			if (StringUtils.isNullOrEmpty(tableHref))
				tableHref = feedUrl + StringUtils.urlEncode(table);

			if(!isParentWritten){
				if (connectionSettings.get("urltype").equals("search")) {
					connectionSettings.set("url", tableHref);
					connectionSettings.set("urltype", "entityhref");
					connectionSettings.set("tablename", table);
					if(!StringUtils.isNullOrEmpty(keyUrl)){
						if(!keyUrl.toLowerCase().startsWith("http://") && !keyUrl.toLowerCase().startsWith("https://")){
							int lastSlash = tableHref.lastIndexOf("/");
							if(lastSlash == tableHref.length() + 1) {
								tableHref = tableHref.substring(0, tableHref.length() - 1);
								lastSlash = tableHref.lastIndexOf("/");
							}
							keyUrl = tableHref.substring(0, lastSlash) + "/" + keyUrl;
						}
						connectionSettings.set("url", keyUrl);
					}

				}
				connectionSettings.set("tablehref", tableHref);
			}
		}

		// Must run after the time zone is known; an empty timeZoneId leaves the list empty.
		collectDateTimeColumns(urlBuilder);
		if(queryOptions.hasNestedExpand())
			connectionSettings.set("nestedExpandNavigationName", queryOptions.nestedExpandNavigationName);
		if(!StringUtils.isNullOrEmpty(this.parentType)) {
			connectionSettings.set("parenttype",  this.parentType);
		}

		// The settings are final at this point. The operation calls setPage for each page, and the
		// page still held when it returns is processed as the last one.
		handleKeepPagingSettings(connectionSettings);
		collectFlaggedValuesSettings(connectionSettings,urlBuilder);
		collectFlaggedValues(columns, "other:reflectvalue", statement.getWhere(), reflectValues);
		columnMappings = collectReflectValues(columns, isNavigation,hasExpand);
		this.onExecuted();
		context.callOperationWithInputParams(new SearchOperation(),connectionSettings, this);
		this.processPage(currentPage,true);

	}

	/**
	 * Hook for the CUSTOM paging token; empty here.
	 */
	protected void applyCustomPaging() {

	}

	/**
	 * The per-table "pagesize" setting wins over the PageSize property; -1 becomes 1000. Values
	 * below 1 throw. Above a maxPageSize greater than 1, the size is capped, with a warning only
	 * when the value was configured. For example, PageSize 5000 with maxPageSize 1000 logs a
	 * warning and returns 1000.
	 */
	protected int resolvePageSize() throws ODataException {
		boolean defaultUsed = false;
		int configured = StringUtils.toInt(connectionSettings.get("pagesize"), connection.getInt("PageSize", -1));

		if (configured == -1) {
			defaultUsed = true;
			configured = 1000;
		}

		if (configured < 1) {
			throw ErrorFactory.invalidValue("The given value {0} for the connection property PageSize is invalid. It must be > 0", configured);
		}

		if ((maxPageSize > 1) && (configured > maxPageSize)) {
			Logger logger = connection.getLogger();

			if ((logger != null) && !defaultUsed) {
				logger.log(1, LogLevels.WARNING, ErrorFactory.format("The value '{0}' provided for the connection property PageSize is invalid. Falling back to the default value '{1}'", new Object[] {
						"" + configured, maxPageSize + ""}));
			}

			configured = maxPageSize;
		}

		return configured;
	}

	/**
	 * Client-side paging returns the smaller of LIMIT and the page size, so LIMIT 20 with size
	 * 1000 gives 20. Server-side paging returns LIMIT, or -1 when LIMIT is absent or exceeds
	 * maxPageSize.
	 */
	private int computeTop(int limit, int fallback) {
		if (!supportsPaging) {
			return -1;
		}

		if (clientSidePaging) {
			if ((limit > 0) && (limit < fallback)) {
				// One page holds the whole limited result, so no $skip is needed.
				this.supportsSkip = false;
				return limit;
			}

			return fallback;
		}

		if ((maxPageSize > 0) && (limit > maxPageSize)) {
			return -1;
		}

		return (limit > 0) ? limit : -1;
	}

	/**
	 * sendClientPage passes pageSize as offset, so with size 1000 more pages are reported only
	 * once pageCount reaches 1000. A pushed navigation or a keep-paging link always reports more.
	 */
	public boolean hasMorePages(int offset) {
		return (pageCount >= offset) || !StringUtils.isNullOrEmpty(pushNavigationName) || nextUrlPaging;
	}

	public String getTableHref() throws ODataException {
		return null;
	}

	/**
	 * Hook called with the column set before each page is handled; empty here.
	 */
	protected void onBeforePaging(ColumnSetBuilder schema, ConnectionSettings page) throws ODataException {
	}

	public void onExecuted() throws ODataException {
	}

	protected boolean isClientSidePaging() {
		return connection.getBoolean("UseClientSidePaging", false);
	}

	/**
	 * Adds missing key columns to an explicit select list; lists that are empty or contain '*' are
	 * left unchanged. Plain tables get all keys. Navigation without a written parent gets parent
	 * keys; a written parent gets non-parent keys. For example, "Name" with key Id becomes
	 * "Name,Id". The match is exact per comma-separated item.
	 */
	protected String appendColumns(String columnList, List<ColumnInfo> keyCols, boolean isNavigation, boolean isParentWritten) throws ODataException {
		String selectText = columnList;
		if (!StringUtils.isNullOrEmpty(columnList) && (columnList.indexOf('*') == -1)) {
			for (ColumnInfo column : keyCols) {
				String colName = getColumnName(column);

				if (!java.util.Arrays.asList(selectText.split(",")).contains(colName)
						&& (!isNavigation || isNavigation && !isParentWritten && isParentKeyColumn(column) ||
						(isParentWritten && !isParentKeyColumn(column)))) {
					selectText = selectText + "," + colName;
				}
			}
		}
		return selectText;
	}

	private String applyDirectUrl(String nextLink) throws ODataException {
		String directUrl = transformUrl(nextLink);
		// A next link without $expand already points at the navigation rows themselves, so the
		// push and parent settings no longer apply.
		if((!directUrl.contains("$expand=") && clearNavigationOnDirect )) {
			connectionSettings.remove("pushonnavigation");
			connectionSettings.remove("parentType");
			connectionSettings.remove("navigationType");
			pushNavigationName = "";
		}
		connectionSettings.set("url",  directUrl);
		connectionSettings.set("directurl",  directUrl);
		connectionSettings.set("urltype", "direct");
		return directUrl;
	}

	public String transformUrl(String value) {
		return value;
	}

	// Runs the table as a stored procedure, passing the reflected filter values as named arguments.
	private void executeStoredProcedure(LimitOption statement, String table, ColumnInfo[] columns) throws ODataException {
		// Only columns flagged other:reflectvalue that have an equality value in the WHERE clause
		// become arguments.
		ArrayList columnNames = new ArrayList();
		ArrayList columnValues = new ArrayList();

		for(ColumnInfo column : columns) {
			if(StringUtils.toBoolean(column.getProperty("other:reflectvalue"), false)) {
				String inputValue = findViewInputValue(statement.getWhere(), column.getName());
				if(inputValue != null) {
					columnNames.add(column.getName());
					columnValues.add(inputValue);
				}
			}
		}
		StringBuilder args = new StringBuilder();
		for(int i = 0; i < columnNames.size(); ++i) {
			if(i > 0) {
				args.append(",");
			}

			// Builds name='value' pairs and doubles single quotes, so O'Brien is sent as
			// 'O''Brien'. Example: EXECUTE GetOrders CustomerId='42',Region='West'.
			args.append((String)columnNames.get(i)).append("=").append("'").append(((String)columnValues.get(i)).replace("'", "''")).append("'");
		}
		Settings command= Settings.create("EXECUTE " + table + " " + args.toString());
		try {
			DbCursor cursor = connection.getExecutor().execute(new StatementBuilder(connection, new RequestContext(command, 1)), new ExecContext(), 0);
			while(cursor.next()) {
				// Each result row repeats the input values. Result columns with the same names are
				// written after them and overwrite them.
				for(int i = 0; i < columnNames.size(); ++i) {
					rowState.setValue((String)columnNames.get(i), (String)columnValues.get(i));
				}

				for(ColumnInfo resultColumn : cursor.getColumns()) {
					Object value = cursor.getValue(resultColumn.getId());
					rowState.setValue(resultColumn.getName(), value == null?null:value.toString());
				}

				rowState.commitRow();
			}
		} catch (Exception e) {
			// Any failure, including a cursor error, is rethrown in wrapped form.
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Collection columns are split into parent collections (NAVIGATIONPARENTCOLUMN) and others,
	 * using the internal name with dots turned into underscores. "Address.Lines" becomes
	 * "Address_Lines". Key columns are skipped for navigation tables.
	 */
	protected void writeCollectionNames(ConnectionSettings connectionSettings, ColumnInfo[] columns, boolean isNavigation) throws ODataException {
		StringBuilder coll = new StringBuilder();
		StringBuilder pcoll = new StringBuilder();

		connectionSettings.addKey("elementmap:path");

		for (ColumnInfo column : columns) {
			if (!(isNavigation && column.isKey()) && StringUtils.toBoolean(column.getProperty("other:iscollection"), false)) {
				String name = column.getName();
				if (!StringUtils.isNullOrEmpty(column.getProperty("other:internalcolumnname")))
					name = StringUtils.replace(column.getProperty("other:internalcolumnname"), ".", "_");

				if (StringUtils.isEqual(column.getProperty("other:odatacolumntype"), "NAVIGATIONPARENTCOLUMN")) {
					pcoll.append((pcoll.length() > 0 ? "," : "") + name);
				} else{
					coll.append((coll.length() > 0 ? "," : "") + name);
				}
			}

			// Names with square brackets are recorded both as given and in lowercase under
			// renamepath and rename.
			if((column.getName().indexOf('[') > -1) || (column.getName().indexOf(']') > -1)) {
				connectionSettings.add("renamepath",  column.getName());
				connectionSettings.add("rename",  column.getName().toLowerCase());
			}
		}
		connectionSettings.set("collections",  coll.toString());
		connectionSettings.set("parentCollections",  pcoll.toString());
	}

	/**
	 * Used only for navigation tables. When the column set is not single and there is no nested
	 * expand, it asks for a search URL built from the WHERE clause and row limit. On success it
	 * points url, tablehref and entityset at that URL and returns true.
	 */
	private boolean tryApplySearchUrl(DataStore context, ConnectionSettings connectionSettings, UrlBuilder urlBuilder, ColumnInfo[] columns, LimitOption statement) throws ODataException {
		String tableHref = urlBuilder.getProperty("other:TableHref");
		String tableName = tableHref.substring(tableHref.lastIndexOf('/') + 1);
		if (!isSingleColumnSet(columns, connection, statement, (StringUtils.toBoolean(urlBuilder.getProperty("other:ParentIsSingle"), false)))
				&& !queryOptions.hasNestedExpand()) {
			String searchUrl = findSearchUrl(statement.getWhere(), urlBuilder, getRowLimit());
			if (!StringUtils.isNullOrEmpty(searchUrl)) {
				// Parent key values from the WHERE clause are kept so they can be written into
				// every returned row.
				collectFlaggedValuesInto(columns, reflectValues, statement.getWhere());
				this.connectionSettings.set("url",  searchUrl);
				this.connectionSettings.set("tablehref", searchUrl);
				this.connectionSettings.set("entityset", tableName);
				this.connectionSettings.set("urltype", "search");
				searchUrlUsed = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes parentid:<internal column name> → column name for every parent key column.
	 */
	private static void writeParentIds(ColumnInfo[] columns, ConnectionSettings connectionSettings) throws ODataException {
		for(ColumnInfo column : columns) {
			if(isParentKeyColumn(column)) {
				connectionSettings.set("parentid:" + column.getProperty("other:internalcolumnname"), column.getName());
			}
		}
	}

	/**
	 * Takes only columns that are both keys and parent key columns, and keeps only non-empty
	 * values.
	 */
	private static void collectFlaggedValuesInto(ColumnInfo[] columns, Hashtable<String, String> reflectValues, FilterExpr where) throws ODataException {
		for(ColumnInfo column : columns) {
			if(column.isKey() && isParentKeyColumn(column)) {
				String value = ConfigParser.findColumnValue((ColumnRef)where, column.getName());
				if(!StringUtils.isNullOrEmpty(value)) {
					reflectValues.put(column.getName(), value);
				}
			}
		}
	}

	/**
	 * Takes columns whose tag property is true, and only when a WHERE clause exists. Empty values
	 * are not stored. A later value for the same column replaces an earlier one.
	 */
	protected void collectFlaggedValues(ColumnInfo[] columns, String tag, FilterExpr where, Hashtable<String, String> reflectValues) throws ODataException {

		for (ColumnInfo column : columns) {
			if (!StringUtils.isNullOrEmpty(column.getProperty(tag)) && StringUtils.toBoolean(column.getProperty(tag), false) && (where != null)) {

				String value = ConfigParser.findColumnValue((ColumnRef) where, column.getName());
				if (!StringUtils.isNullOrEmpty(value)) {
					reflectValues.put(column.getName(), value);
				}
			}
		}
	}

	protected void collectDateTimeColumns(UrlBuilder urlBuilder) throws ODataException {
		// Collects columns of type code 93 whose internal type is Edm.DateTime, but only for a
		// non-UTC zone.
		if (!StringUtils.isNullOrEmpty(timeZoneId) && isNonUtcTimeZone()) {
			ColumnSetBuilder colBuilder = ConfigParser.getColumnSet(rowState,urlBuilder.getCatalog(), urlBuilder.getSchema(), urlBuilder.getName());
			for(int i = 0; i < colBuilder.size(); ++i) {
				ColumnInfo col = colBuilder.get(i);
				if ((col.getDataType() == 93) && "Edm.DateTime".equals(col.getProperty("other:internaldatatype")))
				{
					this.dateTimeColumns.add(col.getName().toLowerCase());
				}
			}
		}
	}

	private boolean isNonUtcTimeZone() throws ODataException {
		boolean result = false;
		// Any raw offset or daylight saving counts as non-UTC, so a zone at offset 0 that observes
		// summer time still counts.
		if ((ClockProvider.getTimeZone(this.timeZoneId).getRawOffset() != 0 || ClockProvider.getTimeZone(this.timeZoneId).useDaylightTime()))
			result = true;

		return result;
	}

	@Override
	public void setPage(ConnectionSettings page) throws ODataException {
		// The paging hook runs first. The previously held page is then processed as a middle page,
		// and the new page is held. On the first call nothing is held, so processPage returns at
		// once.
		onBeforePaging(queryOptions.columnSet,page );
		processPage(currentPage,false);
		currentPage = page;
	}

	private void processPage(ConnectionSettings page,boolean lastPage) throws ODataException {
		if(page == null) return;
		// On the first page with data, odata:count is copied to count when count is absent, and
		// the query metadata is applied once.
		if (firstPage && queryCommand != null && page.hasData()) {

			HashMap pageSetting = page.getMap();
			if(pageSetting.containsKey("odata:count") && !pageSetting.containsKey("count"))
				pageSetting.put("count", pageSetting.get("odata:count"));

			ConfigParser.applyQueryMetadata(page, queryCommand.getSource().getName());
		}
		// A keep-paging link on the first page ends processing of that page. It is neither counted
		// nor given page settings.
		if(handleKeepPaging(page.get("meta:keeppaging"))) return;

		pageCount++;
		handlePaging(lastPage, page);
		// Page settings get the full treatment on the first and last page only.
		applyPageSettings(page, firstPage || lastPage, columnMappings,pushNavigationName,this.pageCount, clientSidePaging, reflectValues, dateTimeColumns);
		firstPage = false;
	}

	public void handlePaging(boolean lastPage, ConnectionSettings page) throws ODataException {
		// Links are sent only on the first or last page. Callback paging wins, then a non-empty
		// meta:nextpage on the last page, then client-side paging.
		if (firstPage || lastPage){
			if (callbackPaging)
				sendPageUrl(page,firstPage);
			 else if(lastPage && (page.getMap().containsKey("meta:nextpage") && !StringUtils.isNullOrEmpty(page.get("meta:nextpage"))))
				this.handleNextLink(page.get("meta:nextpage"));
			else if (clientSidePaging)
				sendClientPage(lastPage);
		}
	}

	private void sendPageUrl(ConnectionSettings page, boolean isFirstPage) throws ODataException {
		// Only the first page sends the page URL, and an empty URL is not sent.
		if(!isFirstPage) return;
		String url = buildPageUrl(page, this.connectionSettings);
		if(!StringUtils.isNullOrEmpty(url))
			((PageWriter) pageProvider).addPage(url);
	}

	public void sendClientPage(boolean lastPage) throws ODataException {
		if(clientSidePaging && lastPage && hasMorePages(pageSize)){
			// The condition holds exactly for a CallbackPageProvider whose page fetch is not
			// skipped. That case gets a placeholder; any other provider gets
			// CLIENTPAGE=offset:size. For example, skipOffset 0, pageCount 1 and topLimit 1000
			// give "CLIENTPAGE=1:1000".
			if(pageProvider instanceof CallbackPageProvider && (!(pageProvider instanceof CallbackPageProvider) ||
					!skipPageFetch)) {
				((PageWriter)pageProvider).addPage("foo" + this.pageCount);
			} else{
				((PageWriter) pageProvider).addPage(StringUtils.format("CLIENTPAGE={0}:{1}", new String[]{(this.skipOffset + this.pageCount) + "", this.topLimit + ""}));
			}
		}
	}

	public boolean handleKeepPaging(String nextLink) throws ODataException {
		// Only a non-empty link on the first page counts. The link is resolved against the feed
		// URL before it is queued.
		if(firstPage && !StringUtils.isNullOrEmpty(nextLink)) {
			nextUrlPaging = true;

			if(clientSidePaging)
				sendClientPage(true);
			else {
				handleNextLink(buildUrl(feedUrl,nextLink));
			}
			return  true;
		}
		return false;
	}

	private void handleNextLink(String nextLink) throws ODataException {
		// Each rabbit-hole link is sent on for a later request. A last link containing $expand is
		// queued as a normal page, or as a client page.
		if(nextLink.startsWith("rabbithole")) {
			String[] links = StringUtils.splitOn(nextLink,"|");
			// drop the rabbithole prefix together with its separator
			links[0] = links[0].substring(11);
			for(int i = 0; i < links.length; i++){
				int last = links.length -1;
				if (i == last && links[i].indexOf("$expand")> 0) {
					if(clientSidePaging)
						sendClientPage(true);
					else
						((PageWriter) pageProvider).addPage(buildUrl(feedUrl,links[i]));
				} else {
					sendLink(buildUrl(feedUrl,links[i]), PagingType.RABBIT_HOLE);
				}
			}
		}
		else if (!clientSidePaging){
			((PageWriter) pageProvider).addPage(buildUrl(feedUrl,nextLink));
		} else {
			// In client-side paging, a rabbit-hole token keeps its link; any other link becomes
			// the next CLIENTPAGE.
			if (pagingToken.getType() ==  PagingType.RABBIT_HOLE)
				sendLink(nextLink, PagingType.RABBIT_HOLE);
			else
				sendClientPage(true);
		}
	}

	/**
	 * Empty links are dropped. Client-side paging wraps the link as a CUSTOM rabbithole value,
	 * which the next call reads back as its paging token.
	 */
	public void sendLink(String nextLink, PagingType pagingType) throws ODataException {
		if(StringUtils.isNullOrEmpty(nextLink)) return;
		if(clientSidePaging)
			nextLink = "CUSTOM:rabbithole=" + nextLink;
		((PageWriter) pageProvider).addPage(nextLink);
	}

	protected String buildUrl(String feed, String part) {
		// Resolves a link that may be relative against the feed URL.
		return EntityBodyBuilder.resolveUrl(feed, part);
	}



	/**
	 * Walks AND nodes left then right and returns the first value found. OR throws. A comparison
	 * matches when the column stands on either side; only '=' is allowed, and the value comes from
	 * the literal side. For "Region='West' AND Year=2020", looking up Year finds nothing on the
	 * left and then returns "2020".
	 */
	private static String findViewInputValue(ColumnRef filter, String columnName) throws ODataException {
		if(filter == null) {
			return null;
		} else {
			String columnValue = null;
			EqualityExpr equal;
			if(filter instanceof AndExpr) {
				AndExpr logical = (AndExpr)filter;
				if(logical.getOperator() == LogicalOperator.And) {
					columnValue = findViewInputValue(logical.getLeft(), columnName);
					if(columnValue == null) {
						columnValue = findViewInputValue(logical.getRight(), columnName);
					}
				} else if(logical.getOperator() == LogicalOperator.Or) {
					throw ErrorFactory.notSupported("The \'OR\' logical operator is not allowed in queries from stored procedures listed as views.");
				}
			} else if(filter instanceof EqualityExpr) {
				equal = (EqualityExpr)filter;
				boolean matchesColumn = equal.getLeft() instanceof ColumnName && StringUtils.isEqual(((ColumnName)equal.getLeft()).getName(), columnName) || equal.getRight() instanceof ColumnName && StringUtils.isEqual(((ColumnName)equal.getRight()).getName(), columnName);
				if(matchesColumn) {
					Operator op = equal.getOperator();
					if(op != Operator.EQUAL) {
						throw ErrorFactory.notSupported("The \'{0}\' operator is not supported. Only the \'=\' operator is supported for the view columns which are inputs of a stored procedure.", EqualityExpr.operatorName(op));
					}

					if(equal.getRight() instanceof TypedValue) {
						columnValue = equal.getRight().getValue().asString((String)null);
					} else if(equal.getLeft() instanceof TypedValue) {
						columnValue = equal.getLeft().getValue().asString((String)null);
					}
				}
			}

			return columnValue;
		}
	}

	private String getExpandMode(ConnectionManager manager) throws ODataException {
		String expandMode = queryOptions.getExpandMode();
		// ExpandAsterisk, as either a property or an option, forces ExpandAll over the mode held
		// in queryOptions.
		if(StringUtils.toBoolean(manager.getProperty("ExpandAsterisk"),false) || manager.getOption(ExpandOption.ExpandAsteriskColumn,false)) {
			expandMode = "ExpandAll";
		}
		return expandMode;
	}
}
