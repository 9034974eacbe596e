/*
 * Turns each entity set in the service metadata into a table definition in the DataStore, once for
 * every company schema. execute configures the connection, reads the URL and version, and fetches
 * annotated metadata once. processSchema then builds each set's href, and
 * writeTableWithAnnotations applies capability annotations before writeTableProperties writes and
 * flushes the table's properties. For common-service URLs, tables also get parent-link properties
 * and contribute to tableMappings, which execute stores in the lookup after the last schema. With
 * UseSimpleNames, names are shortened and made unique within each schema.
 */
package WelneTo;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ODataTableResolver extends BaseTableResolver
  implements RequestBuilder, ConnectionVisitor
{
  /**
   * Lowercased link name mapped to entity set name. It is filled only when companyScoped is true
   * and stored under "tablemappingskey".
   */
  private final Hashtable<String, String> tableMappings = new Hashtable();

  private String baseUrl;

  private boolean useSimpleNames;
  private boolean companyScoped;
  private HashSet<String> simpleNameSet;
  /**
   * Entity sets addressed directly under the service URL rather than under a company path.
   */
  private static final String[] rootEntityNames = { "company", "companies", "subscriptions", "entitydefinitions", "apicategoryroutes", "externalbusinesseventdefinitions", "externaleventsubscriptions" };

  @Override
  public void execute(DataStore ctx) throws RequestException
  {
    // Returns early, leaving processed unset, when MetaLookup decides no processing is needed.
    if (!MetaLookup.shouldProcess(ctx)) {
      return;
    }
    BusinessCentralConnector connector = new BusinessCentralConnector();

    super.initialize(ctx);
    this.processed = true;
    connector.configureConnection(ctx, this.connectionProperties);
    this.odataVersion = connector.getODataVersion(ctx);

    this.baseUrl = this.connectionProperties.getProperty("url");
    // An empty URL stops here with the given message, before any metadata is requested.
    StringUtils.checkNotEmpty(this.baseUrl, "There was a problem when building the URL.");
    this.companyScoped = BusinessCentralConnector.isCommonService(this.baseUrl);
    this.useSimpleNames = this.settings.getBoolean("UseSimpleNames", false);
    if (this.useSimpleNames) {
      // Created only when the flag is on, and every use of it below is guarded by the same flag.
      this.simpleNameSet = new HashSet();
    }

    SchemaDescriptor[] schemas = CompanySchemaLoader.getSchemas(ctx);
    // With no schemas, no metadata is fetched and no mappings are stored.
    if (schemas.length > 0) {
      // Annotations are requested so applyCapabilities has restriction terms to read.
      this.connectionProperties.setProperty("getannotations", "true");
      Metadata metadata = getMetadata(ctx, this.connectionProperties);
      for (int i = 0; i < schemas.length; i++) {
        if (this.useSimpleNames) {
          // Cleared per schema, so the same simple name can be given once in each company.
          this.simpleNameSet.clear();
        }
        processSchema(ctx, metadata, schemas[i]);
      }

      // Stored after every schema has been processed, so the map covers all of them.
      MetaLookup.store(MetaLookup.getStore(this.lookup), "tablemappingskey", this.tableMappings);
    }
  }

  @Override
  public String getName()
  {
    return "";
  }

  private void processSchema(DataStore ctx, Metadata metadata, SchemaDescriptor schema) throws RequestException
  {
    String path = BusinessCentralConnector.buildCompanyPath(schema, this.baseUrl);
    String tabbase = this.baseUrl;
    // A trailing slash is ensured so the names appended below form a path segment, for example
    // "v2.0" becomes "v2.0/".
    if (!tabbase.endsWith("/"))
      tabbase = tabbase + "/";
    String tabletype = "";
    String oDataTableName = "";
    Iterator iterator = metadata.schemas.iterator();
    while (iterator.hasNext())
      for (EntitySetInfo entitySet : ((SchemaDef)iterator.next()).entitySets)
      {
        oDataTableName = entitySet.name;
        // The company href is the base plus the company path, or the base alone when the path is
        // empty.
        String companyHref = tabbase + (!StringUtils.isEmpty(path) ? path : "");
        String tabhref;
        // root entities live directly under the service URL, not under a company
        if (isRootEntity(oDataTableName))
          tabhref = tabbase + oDataTableName;
        else
          tabhref = companyHref + StringUtils.replace(StringUtils.urlEncode(
            StringUtils.replace(oDataTableName, "'", "''")), "+", "%20");

        // Non-root names have single quotes doubled, are URL-encoded, and have any '+' turned into
        // %20. The link name is "" when the set has no link.
        writeTableWithAnnotations(ctx, tabhref, schema, oDataTableName, companyHref, this.companyScoped, 
          entitySet.link == null ? "" : entitySet.link.name, 
          entitySet.annotations);
      }
  }

  public static boolean isRootEntity(String tablename)
  {
    return StringUtils.contains(rootEntityNames, tablename, true);
  }

  public void writeTableWithAnnotations(DataStore ctx, String tabhref, SchemaDescriptor schema, String oDataTableName, String companyHref, boolean globalScope, String linkname, Vector<Annotation> annotations) throws RequestException
  {
    // Capability flags are put on ctx before writeTableProperties flushes it, so they belong to
    // this table.
    applyCapabilities(ctx, annotations);
    writeTableProperties(ctx, tabhref, schema, oDataTableName, companyHref, 
      globalScope, linkname);
  }

  public void writeTableProperties(DataStore ctx, String tabHref, SchemaDescriptor schema, String name, String companyHref, boolean globalScope, String linkKey) throws RequestException
  {
    ctx.setProperty("BaseSchemaName", schema.getBaseSchemaName()); 
    // Only TableName is shortened. "entity" and the mapping value keep the raw name.
    ctx.setProperty("TableName", this.useSimpleNames ? StringUtils.makeUnique(this.simpleNameSet, StringUtils.toSimpleName(name), true) : name); 
    ctx.setProperty("other:TableHref", tabHref); 
    ctx.setProperty("other:TableKind", "EntitySet"); 
    ctx.setProperty("other:fullCompanyUrl", companyHref);

    ctx.setProperty("other:companyId", schema.getProperty("other:companyId")); 
    ctx.setProperty("other:companyName", schema.getProperty("other:companyName"));

    // Falls back to "TABLE" when the schema gives no table type.
    ctx.setProperty("TableType", StringUtils.defaultIfEmpty(ctx.getSchema().getProperty("TableType"), "TABLE")); 

    ctx.setProperty("entity", name); 

    // Parent-link handling and mapping apply only to common-service URLs.
    if (globalScope) {
      ParentLinkInfo plinfo = getParentLinkInfo(name);
      if (plinfo != null) {
        ctx.setProperty("other:isParentKeyRequired", "true");
        // Parent-linked tables require "id" in the select unless a table lists its own columns.
        ctx.setProperty("other:selectrequired", plinfo.selectColumns == null ? "id" : plinfo.selectColumns); 

        if (plinfo.parentKeyField != null)
          ctx.setProperty("other:parentRequiredFieldName", plinfo.parentKeyField);
        if (plinfo.parentNavigation != null) {
          // For salesinvoicelines this gives companyHref + "salesInvoices/salesinvoicelines" for
          // all parents, and "salesInvoices({DocumentId})/salesinvoicelines" for one parent, with
          // the braces left as a placeholder.
          ctx.setProperty("other:expandFromParentsHref", companyHref + plinfo.parentNavigation + "/" + plinfo.tableName);
          ctx.setProperty("other:expandFromParentHref", companyHref + plinfo.parentNavigation + "({" + plinfo.parentKeyField + "})/" + plinfo.tableName);
        }
        if (plinfo.insertColumns != null)
          ctx.setProperty("other:insertrequiredcolumns", plinfo.insertColumns);
        if (plinfo.updateColumns != null)
          ctx.setProperty("other:updaterequiredcolumns", plinfo.updateColumns);
        if (plinfo.deleteColumns != null)
          ctx.setProperty("other:deleterequiredcolumns", plinfo.deleteColumns);
      }
      // Every table in global scope is recorded, with or without parent info. Tables without a
      // link all share the key "", so the last one wins.
      this.tableMappings.put(linkKey.toLowerCase(), name);
    }

    // Flushing ends this table's properties before the next entity set starts writing.
    ctx.flush();
  }

  /**
   * Matches the name case-insensitively and returns null for unlisted tables. applyvendorentries
   * reuses the vendorPayments path, and the last three cases give only select or required-column
   * lists, with no parent navigation.
   */
  public static ParentLinkInfo getParentLinkInfo(String tablename)
  {
    ParentLinkInfo plinfo = null;
    switch (tablename.toLowerCase())
    {
    case "salesinvoicelines":
      plinfo = new ParentLinkInfo();
      plinfo.tableName = tablename;
      plinfo.parentKeyField = "DocumentId";
      plinfo.parentNavigation = "salesInvoices";
      break;
    case "salescreditmemolines":
      plinfo = new ParentLinkInfo();
      plinfo.tableName = tablename;
      plinfo.parentKeyField = "DocumentId";
      plinfo.parentNavigation = "salesCreditMemos";
      break;
    case "salesquotelines":
      plinfo = new ParentLinkInfo();
      plinfo.tableName = tablename;
      plinfo.parentKeyField = "DocumentId";
      plinfo.parentNavigation = "salesQuotes";
      break;
    case "salesorderlines":
      plinfo = new ParentLinkInfo();
      plinfo.tableName = tablename;
      plinfo.parentKeyField = "DocumentId";
      plinfo.parentNavigation = "salesOrders";
      break;
    case "purchaseinvoicelines":
      plinfo = new ParentLinkInfo();
      plinfo.tableName = tablename;
      plinfo.parentKeyField = "DocumentId";
      plinfo.parentNavigation = "purchaseInvoices";
      break;
    case "generalledgerentryattachments":
      plinfo = new ParentLinkInfo();
      plinfo.tableName = tablename;
      plinfo.parentKeyField = "generalLedgerEntryNumber";
      plinfo.parentNavigation = "generalLedgerEntries";
      break;
    case "vendorpayments":
      plinfo = new ParentLinkInfo();
      plinfo.tableName = tablename;
      plinfo.parentKeyField = "journalId";
      plinfo.parentNavigation = "vendorPaymentJournals";
      break;
    case "applyvendorentries":
      plinfo = new ParentLinkInfo();
      plinfo.tableName = "vendorPayments";
      plinfo.parentKeyField = "journalId";
      plinfo.parentNavigation = "vendorPaymentJournals";
      break;
    case "dimensionsetlines":
      plinfo = new ParentLinkInfo();
      plinfo.tableName = tablename;
      plinfo.parentKeyField = null;
      plinfo.parentNavigation = null;
      plinfo.selectColumns = "parentId,parentType";
      plinfo.insertColumns = "parentId,parentType";
      plinfo.updateColumns = "id,parentId,parentType";
      plinfo.deleteColumns = "id,parentId,parentType";
      break;
    case "contactsinformation":
      plinfo = new ParentLinkInfo();
      plinfo.tableName = tablename;
      plinfo.parentKeyField = null;
      plinfo.parentNavigation = null;
      plinfo.selectColumns = "relatedId,relatedType";
      break;
    case "pdfdocument":
      plinfo = new ParentLinkInfo();
      plinfo.tableName = tablename;
      plinfo.parentKeyField = null;
      plinfo.parentNavigation = null;
      plinfo.selectColumns = "parentId,parentType";
    }
    return plinfo;
  }

  protected static void applyCapabilities(DataStore ctx, Vector<Annotation> annotations)
    throws RequestException
  {
    // Null annotations set nothing, not even the three Is* flags.
    if (annotations == null) return;

    // Each operation stays allowed unless an annotation explicitly restricts it.
    boolean isInsertable = true;
    boolean isDeletable = true;
    boolean isUpdateable = true;

    for (Annotation ann : annotations)
    {
      if (StringUtils.equalsIgnoreCase(ann.term, "Org.OData.Capabilities.V1.SortRestrictions"))
      {
        boolean Sortable = readRestrictionFlag(ann, "Sortable", true);
        // Sortability is written as soon as it is found, under the term name plus ":Sortable".
        ctx.setProperty(ann.term + ":Sortable", StringUtils.toString(Sortable));
      }
      else if (StringUtils.equalsIgnoreCase(ann.term, "Org.OData.Capabilities.V1.InsertRestrictions"))
      {
        isInsertable = readRestrictionFlag(ann, "Insertable", true);
      }
      else if (StringUtils.equalsIgnoreCase(ann.term, "Org.OData.Capabilities.V1.UpdateRestrictions"))
      {
        isUpdateable = readRestrictionFlag(ann, "Updatable", true);
      }
      else if (StringUtils.equalsIgnoreCase(ann.term, "Org.OData.Capabilities.V1.DeleteRestrictions"))
      {
        isDeletable = readRestrictionFlag(ann, "Deletable", true);
      }
    }

    ctx.setProperty("IsInsertable", StringUtils.toString(isInsertable));
    ctx.setProperty("IsUpdateable", StringUtils.toString(isUpdateable));
    ctx.setProperty("IsDeletable", StringUtils.toString(isDeletable));

    // A table that allows none of insert, update or delete is marked as a VIEW.
    if ((!isDeletable) && (!isInsertable) && (!isUpdateable))
      ctx.setProperty("TableType", "VIEW");
  }

  private static boolean readRestrictionFlag(Annotation ann, String propName, boolean defaultVal)
  {
    // Only the first record is read. Property names match case-insensitively, and a missing
    // record, property or unparsable value yields defaultVal.
    if ((ann.records == null) || (ann.records.isEmpty())) return defaultVal;
    AnnotationRecord rec = ann.records.get(0);
    if ((rec.properties == null) || (rec.properties.isEmpty())) return defaultVal;
    for (AnnotationProperty p : rec.properties) {
      if (StringUtils.equalsIgnoreCase(propName, p.name)) {
        return StringUtils.parseBoolean(p.value, defaultVal);
      }
    }
    return defaultVal;
  }
}
