/*
 * Prepares an OData feed query for a table that may only be reachable through a parent entity.
 * initialize reads the parsed select statement and the connection from the data store and loads
 * the table metadata into urlBuilder. prepareQuery then adds a Prefer header with
 * odata.maxpagesize and, when the metadata marks a parent key as required, picks the table kind
 * and href from the filter before the base class runs. getTableHref returns that href, which stays
 * null unless this step sets it.
 */
package WelneTo;

public class ODataQuery extends ODataFeedQuery implements Navigable
{
  private String     parentHref;
  private UrlBuilder urlBuilder;
  private SelectStatement selectQuery;

  @Override
  public void initialize(DataStore dataStore) throws ODataException
  {
    expandParams = new ParamList();

    // The query setting must hold a SelectStatement; its table name drives the metadata lookup
    // below.
    selectQuery = (SelectStatement)((Settings) dataStore.getObject("query")).getValue();
    connection = (ConnectionManager) dataStore.getObject("connection");

    // connection must be assigned first because the metadata lookup uses it, and the metadata is
    // loaded before configure.
    urlBuilder = BusinessCentralConnector.getTableMetadata(connection, dataStore, selectQuery.getTable());
    super.configure(dataStore, new BusinessCentralConnector());
  }

  @Override
  public void prepareQuery(DataStore dataStore) throws ODataException
  {
    // Headers and the parent href are settled before delegating to the base class.
    applyMaxPageSizeHeader();
    applyParentKeyFilter();
    super.prepareQuery(dataStore);
  }

  @Override
  protected int resolvePageSize() throws ODataException
  {
    // A page size found in the CustomHeaders property is stored as the pageSize attribute before
    // the base calculation runs.
    if (!StringUtils.isEmpty(this.connection.getProperty("CustomHeaders")))
    {
      String prefHeader = EntityBodyBuilder.findPageSize(this.connection.getProperty("CustomHeaders"));
      if (!StringUtils.isEmpty(prefHeader))
      {
        this.attributes.add("pageSize", prefHeader);
      }
    }
    return super.resolvePageSize();
  }

  private void applyParentKeyFilter() throws ODataException
  {
    // Does nothing unless the metadata flag parses as true; a missing flag counts as false.
    if (StringUtils.toBoolean(urlBuilder.getAttribute("other:isParentKeyRequired"), false))
    {
      String oDataRequiredFields = "";
      // applyVendorEntries is always read through the vendorPayments navigation of all parents,
      // whatever the filter, with ids mapped to vendorPaymentId.
      if (StringUtils.equalsIgnoreCase(this.selectQuery.getSourceName(), "applyVendorEntries"))
      {
        this.expandParams.setSourceSet("applyVendorEntries");
        this.expandParams.setNavigationProperty("vendorPayments");
        this.expandParams.setFlatten(false);
        this.tableKind = "navigation_set";
        this.parentHref = this.urlBuilder.getAttribute("other:expandFromParentsHref");
        this.attributes.add("elementmap:path", "/json/value/vendorPayments/id");
        this.attributes.add("elementmap:name", "vendorPaymentId");
        return;
      }
      FilterExpr filter = this.selectQuery.getFilter();
      oDataRequiredFields = StringUtils.defaultIfEmpty(this.urlBuilder.getAttribute("other:selectrequired"), "");

      if (filter != null)
      {
        boolean hasAllRequiredFields = true;
        // Each comma-separated required field must appear as a comparison reachable through AND;
        // the first one missing ends the check.
        for (String requiredField : StringUtils.split(oDataRequiredFields, true, ","))
        {
          if (this.findRequiredColumn(filter, requiredField) == null)
          {
            hasAllRequiredFields = false;
            break;
          }
        }

        if (hasAllRequiredFields == true)
        {
          // With all required columns filtered, the table is queried directly and tableKind and
          // parentHref are left untouched.
          return;
        }

        String requiredParentFieldName = this.urlBuilder.getAttribute("other:parentRequiredFieldName");
        if (requiredParentFieldName != null)
        {
          EqualityExpr parentEq = this.findRequiredColumn(filter, requiredParentFieldName);
          if (parentEq != null)
          {
            // Only an EQUAL comparison pins a single parent; the compared value's text replaces
            // the {field} placeholder in the template, e.g. {parentId} in
            // parents({parentId})/items.
            if (parentEq.getOperator() == Operator.EQUAL)
            {
              this.parentType = "Singleton";
              this.tableKind = "navigation_set";
              this.parentHref = StringUtils.replace(this.urlBuilder.getAttribute("other:expandFromParentHref"), "{"+requiredParentFieldName+"}", parentEq.getRight().getValue().toText(null));
              return;
            }
          }
        }
      }

      // Otherwise all parents are expanded; without that href the table cannot be reached, and the
      // error names the required columns.
      this.tableKind = "navigation_set";
      this.parentHref = this.urlBuilder.getAttribute("other:expandFromParentsHref");
      if (this.parentHref == null)
      {
        throw QueryException.create(393218, "This Table can not be queried directly. The required columns '{0}' need to be set first.",
            oDataRequiredFields);
      }
    }
  }

  private void applyMaxPageSizeHeader() throws ODataException
  {
    /*
     * Gets the set pageSize value or sets the default value if not set
     */
    String maxPageSizeHeader = "odata.maxpagesize=" + StringUtils.defaultIfEmpty(this.connection.getProperty("pagesize"), "5000");
    boolean pageHeaderFound = false;

    if (!StringUtils.isEmpty(this.connection.getProperty("customheaders")))
    {
      for (int i = 0; i < this.attributes.count("header:name"); i++)
      {
        if (StringUtils.equalsIgnoreCase(this.attributes.get("header:name", i), "Prefer"))
        {
          pageHeaderFound = true;
          String headerVal = this.attributes.get("header:value", i);

          // An existing Prefer value is extended, not replaced: return=minimal becomes
          // return=minimal,odata.maxpagesize=5000, and a value already containing
          // odata.maxpagesize is kept.
          if (!StringUtils.contains(headerVal, "odata.maxpagesize", true))
          {
            StringBuilder builder = new StringBuilder();
            if (!StringUtils.isEmpty(headerVal)) builder.append(headerVal).append(",");

            builder.append(maxPageSizeHeader);
            this.attributes.set("header:value", builder.toString(), i);
          }

          break;
        }
      }
    }

    // Also reached when CustomHeaders is empty, in which case the existing header attributes are
    // not searched first.
    if (pageHeaderFound == false)
    {
      this.attributes.add("header:name", "Prefer");
      this.attributes.add("header:value", maxPageSizeHeader);
    }
  }

  @Override
  public String getName()
  {
    return "";
  }

  @Override
  public String getTableHref() throws ODataException
  {
    return this.parentHref;
  }

  private EqualityExpr findRequiredColumn(FilterExpr filter, String columnName) throws ODataException
  {
    // Searches both sides of an AND, left side first, and returns the first match.
    if (filter instanceof AndExpr)
    {
      EqualityExpr expr = this.findRequiredColumn((FilterExpr) ((AndExpr) filter).getFirst(), columnName);
      if (expr != null)
      {
        return expr;
      }
      return this.findRequiredColumn((FilterExpr) ((AndExpr) filter).getSecond(), columnName);
    }

    if (filter instanceof NotExpr)
    {
      // Negated conditions never satisfy a requirement; OR and other expressions also fall through
      // to null below.
      return null;
    }

    if (filter instanceof EqualityExpr)
    {
      EqualityExpr expr = (EqualityExpr) filter;
      // Matches any comparison whose left side is a column of that name, ignoring case; the caller
      // checks the operator.
      if (expr.getLeft() instanceof ColumnName && StringUtils.equalsIgnoreCase(expr.getColumnName(), columnName)) return expr;
    }

    return null;
  }

}
