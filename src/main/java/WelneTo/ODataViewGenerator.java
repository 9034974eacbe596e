/*
 * Adds extra view rows to a table listing built from OData service metadata. execute calls
 * addTables and then addMetadataViews, which reads connection properties and, depending on them,
 * emits views for a data feed, for each navigation property, and for stored procedures that return
 * collections. Each view is written into the shared output row by setting its columns and calling
 * addRow. Subclasses can filter names through isTableNameAllowed and adjust navigation and
 * procedure rows in afterAddingTable.
 */
package WelneTo;

import java.util.Iterator;

public class ODataViewGenerator extends BaseQueryConnection implements Navigable
{

  protected boolean useSimpleNames = false;

  protected boolean useAlternateNames = false;

  protected boolean navigationAsViews = true;

  protected boolean feedMode = false;

  /**
   * Hook called with the filled output row just before addRow; the base does nothing.
   */
  protected void afterAddingTable(DataStore table)
    throws ODataException
  {
  }

  /**
   * Filter hook; the base accepts every name, so no view is skipped.
   */
  protected boolean isTableNameAllowed(String tableName)
  {
    return true;
  }

  @Override
  public String getName()
  {
    return "";
  }

  @Override
  public void execute(DataStore store)
    throws ODataException
  {
    addTables(store);
    addMetadataViews(store);
  }

  public void addMetadataViews(DataStore store)
    throws ODataException
  {
    // Skips all metadata views when MetaLookup says this store should not be processed.
    if (MetaLookup.shouldProcess(store) == false)
    {
      return;
    }
    // A non-empty FeedURL switches to feed mode, which then takes precedence over navigation views
    // below.
    feedMode = !StringUtil.isEmpty(connection.getProperty("FeedURL"));
    useSimpleNames = connection.getBoolean("UseSimpleNames", false);
    if (StringUtil.isEmpty(serviceUrl))
    {
      serviceUrl = settings.get("url").replaceAll("/?$", "/");
      for (SchemaDescriptor company : CompanySchemaLoader.getSchemas(store))
        if (company.getBaseSchemaName().equals(getSchemaName(connection, settings)))
          serviceUrl += BusinessCentralConnector.buildCompanyPath(company, serviceUrl);
    }
    navigationAsViews = connection.getBoolean("NavigationPropertiesAsViews", navigationAsViews);
    if (navigationAsViews == false)
    {
      // also accepts the misspelled property name
      navigationAsViews = connection.getBoolean("NavigationProperitesAsViews", false);
    }
    // Metadata is loaded only when one of the two metadata-based kinds of view is wanted; the
    // detected OData version is stored once and later copied into each navigation and procedure
    // row.
    if (feedMode || navigationAsViews)
    {
      MetadataLoader reader = new MetadataLoader();
      store.invokeWithFeed(reader, settings);
      Metadata metadata = reader.getMetadata();
      if (StringUtil.isEmpty(connection.getProperty("_DetectedODataVersion")))
      {
        connection.setProperty("_DetectedODataVersion", "" + metadata.version);
      }
      if (feedMode)
      {
        addFeedViews(metadata);
      }
      else
      {
        addNavigationViews(metadata);
      }
      reader.close();
    }
    // Procedure views do not depend on the feed or navigation choice and can be added alongside
    // either.
    if (connection.getBoolean("StoredProceduresAsViews", false) == true)
    {
      addStoredProcedureViews();
    }
  }

  /**
   * Adds one view per stored procedure that returns a collection and takes no complex-typed input;
   * other routines are skipped. The view is marked executeAsSP with an empty href, and any
   * exception is rewrapped by ExceptionUtil.
   */
  private void addStoredProcedureViews()
    throws ODataException
  {
    try
    {
      String schema = getSchemaName(connection, settings);
      String catalog = getCatalogName(connection, settings);
      for (Iterator iterator = connection.getProcedures(catalog, schema, null).iterator(); iterator.hasNext(); /**/)
      {
        Routine routine = (Routine) iterator.next();
        String attribute = routine.getAttribute("other:returnscollection");
        boolean returnsCollection = StringUtil.toBoolean(attribute, false);
        attribute = routine.getAttribute("other:containsComplexTypeInput");
        boolean hasComplexInput = StringUtil.toBoolean(attribute, false);
        if (returnsCollection && !hasComplexInput)
        {
          String realName = routine.getName();
          // Simple names, when enabled, are applied before formatTableName so the filter sees the
          // final name.
          String tableName = (useSimpleNames ? StringUtil.toSimpleName(realName) : realName);
          tableName = formatTableName(tableName);
          if (isTableNameAllowed(tableName))
          {
            output.setValue("TableName", tableName);
            output.setValue("BaseCatalogName", catalog);
            output.setValue("TableType", "VIEW");
            output.setValue("BaseSchemaName", schema);
            output.setValue("other:TableHref", "");
            output.setValue("other:TableRealName", realName);
            output.setValue("other:TableKind", "navigation_set");
            output.setValue("other:ParentIsSingle", "false");
            output.setValue("other:executeAsSP", "true");
            output.setValue("other:odataversion", connection.getProperty("_DetectedODataVersion"));
            afterAddingTable(output);
            output.addRow();
          }
        }
      }
    }
    catch (Exception e)
    {
      throw ExceptionUtil.wrap(e);
    }
  }

  /**
   * Walks every entity set of every schema and emits one view per navigation property of its
   * entity type; sets with no resolved type are skipped. One builder is shared across calls and
   * cleared inside addNavigationView.
   */
  protected void addNavigationViews(Metadata metadata)
    throws ODataException
  {
    StringBuilder builder = new StringBuilder();
    for (Iterator schemas = metadata.schemas.iterator(); schemas.hasNext(); /**/)
    {
      SchemaDef schema = (SchemaDef) schemas.next();
      for (Iterator entitySets = schema.entitySets.iterator(); entitySets.hasNext(); /**/)
      {
        EntitySetInfo entitySet = (EntitySetInfo) entitySets.next();
        if (entitySet.type == null)
        {
          continue;
        }
        for (Iterator properties = entitySet.type.navigations.iterator(); properties.hasNext(); /**/)
        {
          NavigationDef property = (NavigationDef) properties.next();
          addNavigationView(property, builder, entitySet);
        }
      }
    }
  }

  /**
   * Builds the view name as entity set name, underscore, navigation name, e.g. "Customers" and
   * "Orders" give "Customers_Orders", with an href of the base URL plus "Customers/Orders". Views
   * are read-only, and TableKind tells whether the property yields a collection or a single
   * entity.
   */
  protected void addNavigationView(NavigationDef property, StringBuilder builder, EntitySetInfo entitySet)
    throws ODataException
  {
    // The builder may still hold text from the previous call, so it is cleared first.
    builder.setLength(0);
    builder.append(entitySet.name).append("_").append(property.navName);
    String realName = builder.toString();
    String tableName = (useSimpleNames ? StringUtil.toSimpleName(realName) : realName);
    tableName = formatTableName(tableName);
    if (!isTableNameAllowed(tableName))
    {
      return;
    }
    output.setValue("TableName", tableName);
    output.setValue("BaseSchemaName", getSchemaName(connection, settings));
    output.setValue("BaseCatalogName", getCatalogName(connection, settings));
    output.setValue("TableType", "VIEW");
    output.setValue("IsUpdateable", "false");
    output.setValue("IsInsertable", "false");
    output.setValue("IsDeletable", "false");
    output.setValue("other:TableRealName", realName);
    builder.setLength(0);
    // a root entity set (companies) stands under the service root, not under a company, as ODataTableResolver lists it
    builder.append(ODataTableResolver.isRootEntity(entitySet.name) ? settings.get("url").replaceAll("/?$", "/") : serviceUrl);
    builder.append(entitySet.name).append("/").append(property.navName);
    output.setValue("other:TableHref", builder.toString());
    output.setValue("other:TableKind", (property.isCollection == true ? "navigation_set" : "navigation_single"));
    output.setValue("other:ParentIsSingle", (entitySet.single == true ? "true" : "false"));
    output.setValue("other:executeAsSP", "false");
    output.setValue("other:odataversion", connection.getProperty("_DetectedODataVersion"));
    afterAddingTable(output);
    output.addRow();
  }

  /**
   * Emits one read-only view per entity set, all pointing at the FeedURL, and stores the set's
   * feedpotentialxpath annotation, or empty text when it is absent.
   */
  protected void addFeedViews(Metadata metadata)
    throws ODataException
  {
    for (Iterator schemas = metadata.schemas.iterator(); schemas.hasNext(); /**/)
    {
      SchemaDef schema = (SchemaDef) schemas.next();
      for (Iterator entitySets = schema.entitySets.iterator(); entitySets.hasNext(); /**/)
      {
        EntitySetInfo entitySet = (EntitySetInfo) entitySets.next();
        String xpath;
        if (entitySet.annotations.containsKey("feedpotentialxpath") == true)
        {
          xpath = entitySet.annotations.get("feedpotentialxpath");
        }
        else
        {
          xpath = "";
        }
        String tableName = (useSimpleNames ? StringUtil.toSimpleName(entitySet.name) : entitySet.name);
        tableName = formatTableName(tableName);
        if (!isTableNameAllowed(tableName))
        {
          continue;
        }
        output.setValue("TableName", tableName);
        output.setValue("BaseSchemaName", getSchemaName(connection, settings));
        output.setValue("BaseCatalogName", getCatalogName(connection, settings));
        output.setValue("TableType", "VIEW");
        output.setValue("IsUpdateable", "false");
        output.setValue("other:TableHref", connection.getProperty("FeedURL"));
        output.setValue("other:feedpotentialxpath", xpath);
        output.addRow();
      }
    }
  }
}
