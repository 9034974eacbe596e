/*
 * Produces one metadata row per column for OData tables: entity sets with their inherited and
 * optionally derived types, one view per navigation property, stored procedure parameters, and
 * fixed extra columns. loadConfiguration reads the settings, loads the service metadata through a
 * MetadataLoader, then walks schemas, entity sets and types. Each column is built as an
 * EdmProperty and handed to writeColumn, which fills the shared row vector of resultBuilder at the
 * positions registered by initMetadataColumnIndex and flushes it. Column names within one table
 * are kept unique through usedColumnNames, which callers clear between tables. The scratch
 * builders, the inLinkedPhase flag, schemaName and lastColumnTable carry state from call to call,
 * so the order of steps in loadConfiguration matters.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Builds the column metadata rows for OData entity sets, navigation views and pseudo columns.
 */
public class ODataColumnMetadataBuilder extends BaseQueryConnection implements Navigable {

  /**
   * Prepended to a navigation property's name to form its linked column name, so navigation Orders
   * becomes LinkedOrders before normalization and the uniqueness check.
   */
  protected String linkPrefix = "Linked";

  protected String tableName = "";

  protected String entitySetName = "";

  protected String expandPath = "";

  protected String selectPath = "";

  protected List<ConnectionSettings> columns = new ArrayList<>();

  /**
   * Lower-cased column names already handed out for the table being built. uniqueColumnName checks
   * and extends it, and the fixed extra columns reserve their names in it. Callers clear it after
   * each table, so names may repeat across tables.
   */
  protected List<String> usedColumnNames = new ArrayList<>();

  /**
   * Filled by mapEntityHrefs, mapping the last segment of each entity's href to the entity's name.
   * mapEntityName uses it to turn a href-derived name into the configured table name.
   */
  protected Hashtable<String, String> entityHrefNames = new Hashtable<>();

  /**
   * Maps a real table name to the entity name wherever the two differ. writeColumn swaps a
   * column's table name through it, and applyLinkedColumnPath uses it to pick the entity to look
   * up.
   */
  protected Hashtable<String, String> tableRealNames = new Hashtable<>();

  /**
   * Maps each lower-cased metadata column name to its position in the row vector. The positions
   * must match the indexes used by writeColumn and writeOptionalProperties.
   */
  protected HashMap metadataColumnIndex = new HashMap<>();

  /**
   * Shared by many methods. Each use resets its length first and calls toString before calling
   * anything else that resets it; otherwise one method's text would overwrite another's.
   */
  private StringBuilder scratchBuilder = new StringBuilder();

  /**
   * Second builder for findTableByField, which needs two candidate type names built at the same
   * time.
   */
  private StringBuilder altScratchBuilder = new StringBuilder();

  /**
   * When on, loadConfiguration loads the table's entity, and addNavigationKeyColumns builds one
   * read-only view per navigation property.
   */
  protected boolean navigationPropertiesAsViews = true;

  /**
   * Gates the JSON format check that decides navigation keys, and the parent columns added to
   * navigation views.
   */
  protected boolean supportsExpand = true;

  /**
   * When on, each type's table gets one linked column per navigation property.
   */
  protected boolean includeLinkedColumns = true;

  /**
   * True only while derived-type columns are being added. During that phase createColumn makes
   * columns read-only and not selectable, filterable or orderable, and addTypeColumns skips the
   * pseudo columns. Callers set it right before addLinkedColumns and reset it right after.
   */
  protected boolean inLinkedPhase = false;

  /**
   * When on, addLinkedColumns writes the columns of every derived type into the base set's table.
   */
  protected boolean includeDerivedColumns = false;

  /**
   * When off, navigation views get the parent's key columns but not its non-key properties.
   */
  protected boolean includeNavigationParentColumns = true;

  /**
   * Decides whether the key columns of single-valued navigation targets are added to each entity's
   * table. loadConfiguration can turn it off when the format does not resolve to JSON.
   */
  protected boolean includeNavigationKeys = true;

  private String columnSizeSetting = "";

  private String defaultColumnSizeSetting = "";

  private boolean suppressDescriptions = true;

  /**
   * Table name of the previously written column. writeColumn compares against it so that entity
   * name and namespace are written only when the table changes.
   */
  private String lastColumnTable = "";

  /**
   * Supplies a precision for Edm.Decimal columns that declare a scale but no precision.
   */
  private DecimalScaleHelper decimalScaleHelper = new DecimalScaleHelper(null);

  protected boolean useSimpleNames = false;

  private boolean decodeXmlNames = false;

  private boolean supportNativeDataType = false;

  /**
   * Lower bound for string column sizes, applied by resolveColumnSize.
   */
  private int minimumColumnSize = 0;

  /**
   * When set, writeColumn puts it in the schema cell instead of the configured schema.
   * addNavigationKeyColumns assigns it and nothing here clears it, so it also applies to every
   * column written afterwards.
   */
  protected String schemaName = null;

  private boolean feedUrlConfigured = false;

  /**
   * Columns whose table name is listed here are reported read-only by writeColumn, whatever the
   * column's own flag.
   */
  protected String[] reservedWords = new String[0];

  /**
   * Set by addTimeCheckResolver. markTimeCheckColumns does nothing while it is false, so the
   * resolver step has to run first.
   */
  private boolean timeCheckEnabled = false;

  @Override
  public String getName() {
    return "";
  }

  @Override
  public void execute(DataStore dataStore) throws ODataException {
    // Runs the inherited prepare step first, then builds all metadata rows for the data store.
    prepare(dataStore);
    loadConfiguration(dataStore);
  }

  /**
   * Settings are read and the described table is resolved, then navigation keys are decided, the
   * metadata is loaded through the data store, the name lookup tables are filled, and the columns
   * to emit are chosen. The index map must be on the row before any column is written.
   * entityHrefNames and tableRealNames must be filled before entity columns are built, since names
   * are mapped through them. The time check flag must be set before markTimeCheckColumns reads it.
   */
  public void loadConfiguration(DataStore dataStore) throws ODataException {
    feedUrlConfigured = !StringUtils.isEmpty(settings.getString("FeedURL"));
    supportNativeDataType = settings.getBoolean("SupportNativeDataType", false);
    useSimpleNames = settings.getBoolean("UseSimpleNames", false);
    decodeXmlNames = settings.getBoolean("DecodeXMLNames", false);
    minimumColumnSize = settings.getInt("MinimumColumnSize", 0);

    // The data store's tablename parameter wins, and the connection's tablename parameter is the
    // fallback. entitySetName falls back to the result when it is still empty.
    tableName = StringUtils.defaultIfEmpty(dataStore.getParam("tablename"), params.get("tablename"));
    if (StringUtils.isEmpty(entitySetName)) {
      entitySetName = tableName;
    }

    // Clearing first lets a repeated call start from an empty list. The row is then told to expect
    // a header and to find each named metadata column at the positions from
    // initMetadataColumnIndex.
    columns.clear();
    initMetadataColumnIndex();
    resultBuilder.getRow().setHeaderEnabled(true);
    resultBuilder.getRow().setColumnIndexes(metadataColumnIndex);

    includeNavigationParentColumns = settings.getBoolean("IncludeNavigationparentColumns", includeNavigationParentColumns);
    includeDerivedColumns = settings.getBoolean("IncludeDerivedColumns", includeDerivedColumns);
    includeLinkedColumns = settings.getBoolean("IncludeLinkedColumns", includeLinkedColumns);

    // Stored procedure parameters are written before any entity column when this setting is on.
    if (settings.getBoolean("StoredProceduresAsViews", false)) {
      addStoredProcedureColumns();
    }

    UrlBuilder tableEntity = null;
    navigationPropertiesAsViews = settings.getBoolean("NavigationPropertiesAsViews", navigationPropertiesAsViews);
    supportsExpand = settings.getBoolean("SupportsExpand", supportsExpand);

    // older misspelled setting name is still honoured
    if (!navigationPropertiesAsViews) {
      navigationPropertiesAsViews = settings.getBoolean("NavigationProperitesAsViews", false);
    }

    // Three exclusive paths follow. With a feed URL, only the feed xpath annotation of the first
    // discovered entity is kept. With a table name and navigation views, that table's entity is
    // loaded and its format decides navigation keys. Otherwise the IncludeNavigationKeys setting
    // and the first entity's format decide.
    if (feedUrlConfigured) {
      try {
        String feedURL = EntityBodyBuilder.normalizeUrl(settings.getString("FeedURL"));
        UrlBuilder[] entities = settings.getEntitiesFromUrl(BaseQueryConnection.catalogOf(settings, params), BaseQueryConnection.schemaOf(settings, params), feedURL);
        // Any failure while reading the feed entities leaves FeedPotentialXpath unset.
        params.set("FeedPotentialXpath", entities[0].getAnnotation("other:feedpotentialxpath"));
      } catch (Exception e) {
      }
    } else if (!StringUtils.isEmpty(tableName) && navigationPropertiesAsViews) {
      // With a schema, the table info is read through ConfigParser; without one, loadEntity is
      // used. Both use the same tablename lookup as tableName.
      if (!StringUtils.isEmpty(BaseQueryConnection.schemaOf(settings, params))) {
        tableEntity = ConfigParser.getTableInfo(settings, BaseQueryConnection.catalogOf(settings, params), BaseQueryConnection.schemaOf(settings, params), StringUtils.defaultIfEmpty(dataStore.getParam("tablename"), params.get("tablename")), true, false);
      } else {
        tableEntity = BaseQueryConnection.loadEntity(settings, dataStore, params, "", "", StringUtils.defaultIfEmpty(dataStore.getParam("tablename"), params.get("tablename")), true);
      }

      if (supportsExpand) {
        // Navigation keys stay on only when the entity's format resolves to JSON, compared
        // ignoring case.
        includeNavigationKeys = StringUtils.equalsIgnoreCase(resolveFormat(tableEntity, settings), "JSON");
      }
    } else {
      includeNavigationKeys = settings.getBoolean("IncludeNavigationKeys", includeNavigationKeys);
      if (supportsExpand && includeNavigationKeys) {
        try {
          // An empty entity list, or any exception while listing entities, turns navigation keys
          // off.
          UrlBuilder[] entities = settings.getEntities(BaseQueryConnection.catalogOf(settings, params), BaseQueryConnection.schemaOf(settings, params), null);
          if (entities.length > 0) {
            includeNavigationKeys = StringUtils.equalsIgnoreCase(resolveFormat(entities[0], settings), "JSON");
          } else {
            includeNavigationKeys = false;
          }
        } catch (Exception e) {
          includeNavigationKeys = false;
        }
      }
    }

    // Must run before markTimeCheckColumns, which reads the flag this call sets.
    addTimeCheckResolver();

    MetadataLoader metadataLoader = new MetadataLoader();
    if (!StringUtils.isEmpty(settings.getString("HTTPTestFile"))) {
      params.set("sortFeedURLColumns", "true");
    }

    boolean builtSubComponentTable = false;
    // A table whose kind is navigation_set or navigation_single is flagged as a sub component
    // table. Later the flag keeps the select and expand branches from running for it, leaving only
    // the all-columns branch.
    if (tableEntity != null && (StringUtils.equalsIgnoreCase(tableEntity.getAnnotation("other:TableKind"), "navigation_set")
        || StringUtils.equalsIgnoreCase(tableEntity.getAnnotation("other:TableKind"), "navigation_single"))) {
      builtSubComponentTable = true;
      String parentName = tableEntity.getAnnotation("other:TableHref");
      parentName = parentName.substring(0, Math.max(parentName.lastIndexOf(47), 0));
      parentName = parentName.substring(parentName.lastIndexOf(47) + 1);
      dataStore.invokeWithFeed(metadataLoader, params);
    } else {
      // When the requested table name differs from the entity set name, the set name is passed to
      // the loader as the entityset parameter.
      if (tableName != null && !tableName.equals(entitySetName)) {
        params.set("entityset", entitySetName);
      }
      dataStore.invokeWithFeed(metadataLoader, params);
    }

    // Read once and kept in fields, because resolveColumnSize receives them for every column.
    columnSizeSetting = settings.getString("ColumnSize");
    defaultColumnSizeSetting = settings.getString("DefaultColumnSize");

    // The href map is built only when a table name is known; otherwise mapEntityName returns names
    // unchanged.
    if (!StringUtils.isEmpty(tableName)) {
      mapEntityHrefs();
    }

    try {
      // Catalog and schema given as result builder parameters take precedence over the configured
      // ones. A failure keeps whatever tableRealNames holds so far.
      UrlBuilder[] entities = settings.getEntities(StringUtils.defaultIfEmpty(resultBuilder.getParam("CatalogName"), BaseQueryConnection.catalogOf(settings, params)),
          StringUtils.defaultIfEmpty(resultBuilder.getParam("SchemaName"), BaseQueryConnection.schemaOf(settings, params)), null);
      for (UrlBuilder entity : entities) {
        // Only entries whose real name differs from the entity name, ignoring case, are recorded.
        if (!StringUtils.isEmpty(entity.getAnnotation("other:TableRealName")) && !StringUtils.equalsIgnoreCase(entity.getAnnotation("other:TableRealName"), entity.getName())) {
          tableRealNames.put(entity.getAnnotation("other:TableRealName"), entity.getName());
        }
      }
    } catch (Exception e) {
    }

    Metadata metadata = metadataLoader.getMetadata();
    markTimeCheckColumns(metadata);

    // With neither path set, every entity set is written. With both set, the type named by
    // selectPath is written under the table named expandPath. With only expandPath, the entity set
    // of that name is written. With only selectPath, no entity columns are written here.
    if (StringUtils.isEmpty(selectPath) && StringUtils.isEmpty(expandPath)) {
      addAllColumns(metadata, dataStore);
    } else if (!builtSubComponentTable && !StringUtils.isEmpty(selectPath) && !StringUtils.isEmpty(expandPath)) {
      addColumnsByPath(metadata, dataStore, selectPath, expandPath, null);
    } else if (!builtSubComponentTable && !StringUtils.isEmpty(expandPath)) {
      addColumnsByName(metadata, dataStore, expandPath);
    }

    // Navigation views come after the entity tables, so their rows follow.
    if (navigationPropertiesAsViews) {
      addNavigationKeyColumns(metadata, dataStore);
    }

    // The detected version is stored only once; an existing value is kept.
    if (StringUtils.isEmpty(settings.getString("_DetectedODataVersion"))) {
      settings.setString("_DetectedODataVersion", "" + metadata.version);
    }

    // Closed only after the last use of the metadata it produced.
    metadataLoader.close();
  }

  /**
   * Adds other:IsTimeCheckColumn=true to the properties of the first key reference of every entity
   * set type. Entity sets without a type or without keys are skipped. It writes into the metadata
   * objects themselves, before any column is built from them.
   */
  public void markTimeCheckColumns(Metadata metadata) {
    if (!timeCheckEnabled || metadata == null || metadata.schemas == null || metadata.schemas.isEmpty()) {
      return;
    }

    for (SchemaDef schemaDef : metadata.schemas) {
      if (schemaDef.entitySets != null && !schemaDef.entitySets.isEmpty()) {
        for (EntitySetInfo columnRef : schemaDef.entitySets) {
          if (columnRef.type == null || columnRef.type.keyRefs == null || columnRef.type.keyRefs.isEmpty()) {
            continue;
          }
          columnRef.type.keyRefs.get(0).props.put("other:IsTimeCheckColumn", "true");
        }
      }
    }
  }

  /**
   * Describes each collection-returning routine whose inputs are not complex-typed as a table
   * named after the routine, with one column per parameter. Parameters with type code 12 get their
   * declared size. The OData parameter type annotation overrides the data type when present, and
   * every annotation is copied into otherProps. Parameters of mode 1 become filterable and reflect
   * their value. Any exception ends the loop and is logged as a warning instead of being thrown.
   */
  private void addStoredProcedureColumns() throws ODataException {
    try {
      for (Routine routine : settings.getRoutines(BaseQueryConnection.catalogOf(settings, params), BaseQueryConnection.schemaOf(settings, params), null)) {
        boolean returnsCollection = StringUtils.toBoolean(routine.getAnnotation("other:returnscollection"), false);
        if (returnsCollection && !StringUtils.toBoolean(routine.getAnnotation("other:containsComplexTypeInput"), false)) {
          for (RoutineParam param : settings.getProcedureParams(routine.getName())) {
            EdmProperty prop = new EdmProperty();
            prop.columnName = param.getName();
            prop.tableName = routine.getName();
            prop.description = param.getDescription();
            prop.typeCode = param.getTypeCode();
            if (!StringUtils.isEmpty(param.getAnnotation("other:odataparamtype"))) {
              prop.dataType = param.getAnnotation("other:odataparamtype");
            }
            if (param.getTypeCode() == 12) {
              prop.columnSize = param.getSize() + "";
            }
            prop.nullable = param.isNullable();
            prop.required = param.isRequired();
            prop.otherProps = new Hashtable<>();
            for (String key : param.getAnnotationNames()) {
              prop.otherProps.put(key, param.getAnnotation(key));
            }
            if (param.getMode() == 1) {
              prop.supportsFilter = true;
              prop.reflectValue = true;
            }
            writeColumn(prop);
          }
        }
      }
    } catch (Exception e) {
      if (settings.getLogger() != null) {
        settings.getLogger().log(3, LogLevels.WARNING, StringUtils.getMessage(e));
      }
    }
  }

  // maps the last path segment of each entity's href to the entity name
  private void mapEntityHrefs() throws ODataException {
    try {
      for (UrlBuilder entity : settings.getEntities(BaseQueryConnection.catalogOf(settings, params), BaseQueryConnection.schemaOf(settings, params), null)) {
        String href = entity.getAnnotation("other:TableHref");
        if (!StringUtils.isEmpty(href)) {
          // A trailing slash is dropped first. So href svc/Orders/ becomes svc/Orders and then
          // Orders, while a href without any slash is kept whole.
          if (href.lastIndexOf(47) == href.length() - 1) {
            href = href.substring(0, href.length() - 1);
          }
          if (href.lastIndexOf(47) > -1 && href.lastIndexOf(47) != href.length() - 1) {
            href = href.substring(href.lastIndexOf(47) + 1);
          }
          entityHrefNames.put(href, entity.getName());
        }
      }
    } catch (Exception ex) {
      // Unlike the other entity lookups here, a failure in this one stops loadConfiguration with a
      // wrapped exception.
      throw ExceptionUtil.wrap(ex);
    }
  }

  /**
   * Writes one table per typed entity set, in this order: optional Etag and ParentReference
   * columns, then inherited and own columns, then derived-type columns in the linked phase, then a
   * MediaReadLink column for media types. usedColumnNames is cleared at the end, so the next set
   * starts with no reserved names.
   */
  protected void addAllColumns(Metadata metadata, DataStore dataStore) throws ODataException {
    if (metadata == null) {
      return;
    }
    for (SchemaDef schema : metadata.schemas) {
      for (EntitySetInfo columnRef : schema.entitySets) {
        if (columnRef.type == null) {
          continue;
        }
        // Added before the properties so that "etag" is already reserved; a property named Etag
        // then becomes Etag2.
        if (includeEtag) {
          addEtagColumn(columnRef.type.fullName, columnRef.name, columnRef.type.namespace);
        }
        if (includeParentReference) {
          addParentReferenceColumn(columnRef.type.fullName, columnRef.name, columnRef.type.namespace);
        }

        addEntityColumns(metadata, dataStore, columnRef.name, columnRef.type, schema, columnRef, columnRef.type.fullName);

        inLinkedPhase = true;
        addLinkedColumns(metadata, dataStore, columnRef.name, columnRef.type, schema, columnRef, columnRef.type.fullName);
        inLinkedPhase = false;

        if (columnRef.type.isMedia) {
          addMediaReadLinkColumn(columnRef.type.fullName, columnRef.name, columnRef.type.namespace);
        }

        usedColumnNames.clear();
      }
    }
  }

  /**
   * Finds the entity type named path, first as given and then prefixed with the schema alias:
   * alias NS and path Order try Order, then NS.Order. Its columns are written under the table name
   * passed in. Only the first schema holding the type is used, and unlike addAllColumns no
   * ParentReference column is added.
   */
  private void addColumnsByPath(Metadata metadata, DataStore dataStore, String path, String tableName, EntitySetInfo parentRef) throws ODataException {
    if (metadata == null) {
      return;
    }

    for (SchemaDef schema : metadata.schemas) {
      EntityTypeDef tableDef = null;

      scratchBuilder.setLength(0);
      scratchBuilder.append(schema.alias).append('.').append(path);
      String altPath = scratchBuilder.toString();

      if (schema.types.containsKey(path)) {
        tableDef = schema.types.get(path);
      } else if (schema.types.containsKey(altPath)) {
        tableDef = schema.types.get(altPath);
      }

      if (tableDef == null) {
        continue;
      }

      if (includeEtag) {
        addEtagColumn(path, tableName, tableDef.namespace);
      }

      addEntityColumns(metadata, dataStore, tableName, tableDef, schema, parentRef, tableDef.fullName);

      inLinkedPhase = true;
      addLinkedColumns(metadata, dataStore, tableName, tableDef, schema, parentRef, tableDef.fullName);
      inLinkedPhase = false;

      if (tableDef.isMedia) {
        addMediaReadLinkColumn(path, tableName, tableDef.namespace);
      }

      usedColumnNames.clear();
      break;
    }
  }

  /**
   * Finds the entity set whose name equals tableName ignoring case, and writes its columns using
   * the set's qualified name as the type name. The first schema containing a match wins, and later
   * schemas are not searched.
   */
  private void addColumnsByName(Metadata metadata, DataStore dataStore, String tableName) throws ODataException {
    if (metadata == null) {
      return;
    }
    for (SchemaDef schema : metadata.schemas) {
      EntitySetInfo typeColumn = null;

      for (EntitySetInfo cref : schema.entitySets) {
        if (StringUtils.equalsIgnoreCase(cref.name, tableName)) {
          typeColumn = cref;
          break;
        }
      }

      if (typeColumn != null) {
        if (includeEtag) {
          addEtagColumn(typeColumn.qualifiedName, tableName, typeColumn.type.namespace);
        }

        addEntityColumns(metadata, dataStore, tableName, typeColumn.type, schema, typeColumn, typeColumn.qualifiedName);

        inLinkedPhase = true;
        addLinkedColumns(metadata, dataStore, tableName, typeColumn.type, schema, typeColumn, typeColumn.qualifiedName);
        inLinkedPhase = false;

        if (typeColumn.type != null && typeColumn.type.isMedia) {
          addMediaReadLinkColumn(typeColumn.qualifiedName, tableName, typeColumn.type.namespace);
        }

        usedColumnNames.clear();
        break;
      }
    }
  }

  /**
   * Recurses up the base type chain before writing. For C extends B extends A, the table gets A's
   * columns, then B's, then C's. The identity check keeps a type that names itself as its base
   * from recursing on itself.
   */
  protected void addEntityColumns(Metadata metadata, DataStore dataStore, String entityName, EntityTypeDef entityDef, SchemaDef schema, EntitySetInfo columnRef, String entityTypeName) throws ODataException {
    if (entityDef.baseType != null && entityDef != entityDef.baseType) {
      addEntityColumns(metadata, dataStore, entityName, entityDef.baseType, schema, columnRef, entityTypeName);
    }
    addTypeColumns(metadata, entityName, entityDef, schema, columnRef, entityTypeName);
  }

  /**
   * Writes the columns of every derived type depth first, each derived type before its own derived
   * types, and only when includeDerivedColumns is on.
   */
  protected void addLinkedColumns(Metadata metadata, DataStore dataStore, String entityName, EntityTypeDef entityDef, SchemaDef schema, EntitySetInfo columnRef, String entityTypeName) throws ODataException {
    if (!includeDerivedColumns) {
      return;
    }
    if (entityDef.derivedTypes != null) {
      for (EntityTypeDef derivedDef : entityDef.derivedTypes) {
        addTypeColumns(metadata, entityName, derivedDef, schema, columnRef, entityTypeName);
        addLinkedColumns(metadata, dataStore, entityName, derivedDef, schema, columnRef, entityTypeName);
      }
    }
  }

  /**
   * Collects one type's columns into a list so addColumnOrdered can put keys ahead of the rest.
   * Navigation key columns and linked columns are appended next, then all are written, then pseudo
   * columns outside the linked phase. addEntityColumns calls this once per base type level, but
   * usedColumnNames makes the pseudo columns appear only once per table, right after the most
   * basic type's columns.
   */
  protected void addTypeColumns(Metadata metadata, String entityName, EntityTypeDef entityDef, SchemaDef schema, EntitySetInfo columnRef, String entityTypeName) throws ODataException {
    List cols = new ArrayList<>();
    for (PropertyDef propDef : entityDef.properties) {
      // Each top-level property gets a fresh complexTypes table, so complex-type de-duplication
      // only applies within that property's own expansion.
      addPropertyColumns(cols, metadata, entityName, entityDef, propDef, "", "", true, mapEntityName(normalizeName(entityName)), new Hashtable<String, Boolean>(), entityTypeName);
    }

    if (includeNavigationKeys) {
      addForeignKeyColumns(cols, metadata, entityName, entityDef, schema, entityTypeName);
    }

    if (includeLinkedColumns) {
      for (NavigationDef navDef : entityDef.navigations) {
        addLinkedColumn(cols, metadata, navDef, entityName, entityDef, columnRef);
      }
    }

    for (EdmProperty prop : (List<EdmProperty>) cols) {
      writeColumn(prop);
    }

    // Derived types add no pseudo columns; the base type's pass already added them.
    if (!inLinkedPhase) {
      addPseudoColumns(stripNamespaceOf(entityTypeName), schema.alias, entityName);
    }
  }

  /**
   * Builds one read-only view for each navigation property of every typed entity set. The view
   * name joins the mapped set name and the navigation name, so set Customers with navigation
   * Orders gives Customers_Orders. That name then goes through simple-name conversion when
   * enabled, and through normalizeName. Columns are the target type's inherited properties, then
   * its own, then (unless the set is link-only) the parent's keys and parent columns. Navigations
   * whose target type cannot be found are skipped.
   */
  protected void addNavigationKeyColumns(Metadata metadata, DataStore dataStore) throws ODataException {
    // Stored in the field so that writeColumn uses the same schema for the views and for every
    // later write.
    schemaName = BaseQueryConnection.schemaOf(settings, params);

    for (SchemaDef schema : metadata.schemas) {
      for (EntitySetInfo columnRef : schema.entitySets) {
        if (columnRef.type == null) {
          continue;
        }
        for (NavigationDef navDef : columnRef.type.navigations) {
          scratchBuilder.setLength(0);
          scratchBuilder.append(mapEntityName(columnRef.name)).append("_").append(navDef.navName);
          String viewName = scratchBuilder.toString();
          viewName = normalizeName(useSimpleNames ? StringUtils.toSimpleName(viewName) : viewName);

          List navCols = new ArrayList<>();
          EntityTypeDef tableDef = findTableByField(metadata, navDef,
              !StringUtils.isEmpty(navDef.namespace) ? navDef.namespace : columnRef.type.namespace);
          if (tableDef == null) {
            continue;
          }

          addBaseTypeColumns(navCols, metadata, columnRef.name, tableDef, null, "", "", true, viewName, new Hashtable<String, Boolean>(), tableDef.fullName);

          for (PropertyDef property : tableDef.properties) {
            addPropertyColumns(navCols, metadata, columnRef.name, tableDef, property, "", "", true, viewName, new Hashtable<String, Boolean>(), tableDef.fullName);
          }

          if (!columnRef.linkOnly) {
            addNavigationKeys(metadata, columnRef.name, tableDef, viewName, navCols, columnRef.type);
          }

          // only the first time check column keeps its flag
          boolean timeCheck = false;
          for (EdmProperty prop : (List<EdmProperty>) navCols) {
            if (!timeCheck && prop.isTimeCheck()) {
              timeCheck = true;
            } else {
              if (prop.otherProps != null) {
                prop.otherProps.put("other:IsTimeCheckColumn", "false");
              }
            }
            // Every view column is forced read-only, whatever createColumn set.
            prop.readOnly = true;
            writeColumn(prop);
          }
          // Cleared per view, so names are unique within a view but may repeat across views.
          usedColumnNames.clear();
        }
      }
    }
  }

  /**
   * Adds the parent entity's properties to a navigation view, walking the parent's base types
   * first. Key properties become key columns named set_key: set Customers with key ID gives
   * Customers_ID, referencing [Customers].[ID]. Because they carry the parent set,
   * addColumnOrdered places them before the target's own keys. Non-key properties become
   * NAVIGATIONPARENTCOLUMN columns only when expand and parent columns are both enabled; otherwise
   * they are left out.
   */
  protected void addNavigationKeys(Metadata metadata, String entityName, EntityTypeDef tableDef, String viewName, List<EdmProperty> navCols, EntityTypeDef parentTypeDef) throws ODataException {
    if (parentTypeDef.baseType != null) {
      addNavigationKeys(metadata, entityName, tableDef, viewName, navCols, parentTypeDef.baseType);
    }

    for (PropertyDef def : parentTypeDef.properties) {
      // createColumn already reserves a name through uniqueColumnName. That name is replaced below
      // but stays in usedColumnNames, so a later column with the same name gets a numeric suffix.
      EdmProperty col = createColumn(metadata, entityName, tableDef, def, "", "", viewName, tableDef.fullName);

      if (col.internalKey) {
        col.isKey = true;
        col.parentEntitySet = entityName;
        scratchBuilder.setLength(0);
        scratchBuilder.append(entityName).append('_').append(col.internalName);
        col.columnName = uniqueColumnName(buildString(scratchBuilder));

        scratchBuilder.setLength(0);
        scratchBuilder.append('[').append(entityName).append(']').append('.').append('[').append(col.internalName).append(']');
        col.references = buildString(scratchBuilder);

        copyExtraProperties(col, def.props);
        addColumnOrdered(col, navCols);
        continue;
      }
      if (supportsExpand && includeNavigationParentColumns) {
        col.isKey = false;
        col.columnType = "NAVIGATIONPARENTCOLUMN";
        col.parentEntitySet = entityName;
        scratchBuilder.setLength(0);
        scratchBuilder.append(entityName).append('_').append(col.internalName);
        col.columnName = uniqueColumnName(buildString(scratchBuilder));

        if (!col.isCollection) {
          // A non-collection property whose complex type is not a primitive reference is marked as
          // a collection, so writeColumn reports it as string.
          col.isCollection = def.complex != null && !(def.complex instanceof PrimitiveRef);
        }

        copyExtraProperties(col, def.props);
        addColumnOrdered(col, navCols);
      }
    }
  }

  /**
   * Copies every entry of table into otherProps, overwriting equal keys. otherProps is created
   * only when there is at least one entry. table must not be null.
   */
  private void copyExtraProperties(EdmProperty prop, Hashtable<String, String> table) {
    Enumeration keys = table.keys();
    while (keys.hasMoreElements()) {
      if (prop.otherProps == null) {
        prop.otherProps = new Hashtable<>();
      }
      String key = (String) keys.nextElement();
      prop.otherProps.put(key, table.get(key));
    }
  }

  /**
   * For every single-valued navigation, resolves the target type by its namespace-qualified name
   * first and then by the bare navigation type, then adds the target's key properties as
   * navigation key columns. Collection navigations and targets that cannot be resolved add
   * nothing. One StringBuilder is shared by all calls to addKeyColumns.
   */
  protected void addForeignKeyColumns(List<EdmProperty> cols, Metadata metadata, String entityName, EntityTypeDef entityDef, SchemaDef schema, String entityTypeName) throws ODataException {
    StringBuilder sb = new StringBuilder();

    for (NavigationDef navDef : entityDef.navigations) {
      EntityTypeDef typeRef = null;
      if (navDef.isCollection) {
        continue;
      }

      if (typeRef == null) {
        if (!StringUtils.isEmpty(navDef.namespace)) {
          typeRef = EdmxParser.findType(metadata, navDef.namespace + '.' + navDef.navType);
        }
        if (typeRef == null) {
          typeRef = EdmxParser.findType(metadata, navDef.navType);
        }
      }

      if (typeRef != null) {
        addKeyColumns(cols, typeRef, navDef, findColumnByField(metadata, navDef, entityDef.namespace), sb, entityName);
      }
    }
  }

  /**
   * Adds a NAVIGATIONKEY column for each key property of the target type, base type keys first.
   * The name joins navigation and key, so navigation Customer with key ID gives Customer_ID. When
   * the target set is known, the column references [Customers].[ID] and uses that set as both
   * navigation set and referenced table. These columns are read-only, nullable, not required, and
   * belong to the entity's own table.
   */
  protected void addKeyColumns(List<EdmProperty> cols, EntityTypeDef typeDef, NavigationDef navDef, EntitySetInfo fkColumn, StringBuilder sb, String tableName) throws ODataException {
    if (typeDef.baseType != null) {
      addKeyColumns(cols, typeDef.baseType, navDef, fkColumn, sb, tableName);
    }

    for (int i = 0; typeDef != null && i < typeDef.properties.size(); i++) {
      PropertyDef prop = typeDef.properties.get(i);
      if (prop.isKey) {
        EdmProperty col = new EdmProperty();
        col.internalName = prop.name;
        col.columnName = navDef.navName + '_' + prop.name;
        col.tableName = mapEntityName(normalizeName(tableName));
        col.isKey = false;
        col.internalKey = false;
        col.nullable = true;
        col.ownerTable = tableName;
        col.isCollection = false;
        col.readOnly = true;
        col.dataType = prop.type;
        col.typeCode = EdmTypes.typeCode(prop.type, strictTypes);
        if (fkColumn != null) {
          sb.setLength(0);
          sb.append("[").append(fkColumn.name).append("].[").append(prop.name).append("]");
          col.references = buildString(sb);
        }
        col.description = null;
        // Goes through the same size rules as property columns, including the minimum for strings.
        col.columnSize = resolveColumnSize(col.dataType, columnSizeSetting, defaultColumnSizeSetting, prop.size);
        col.required = false;
        col.scale = prop.scale;
        col.precision = prop.precision;
        col.entityName = stripNamespaceOf(typeDef.fullName);
        col.schemaNamespace = typeDef.namespace;
        col.ordinal = prop.orderIndex;
        col.navProperty = navDef.navName;
        col.isNavigation = true;
        if (fkColumn != null) {
          col.navEntitySet = fkColumn.name;
        }
        col.navRefTable = col.navEntitySet;
        col.navIsCollection = "false";
        col.supportsSelect = true;
        col.supportsOrderBy = true;
        col.supportsFilter = true;
        col.columnType = "NAVIGATIONKEY";
        cols.add(col);
      }
    }
  }

  /**
   * Adds only the properties inherited from base types, deepest base first. For C extends B
   * extends A it adds A's, then B's, and none of C's own. A type that names itself as its base is
   * treated as having none.
   */
  protected void addBaseTypeColumns(List<EdmProperty> cols, Metadata metadata, String entityName, EntityTypeDef entityDef, PropertyDef propDef, String prefix, String ptype, boolean nullable, String columnTableName,
      Hashtable<String, Boolean> complexTypes, String entityTypeName) throws ODataException {
    if (entityDef.baseType != null && entityDef != entityDef.baseType) {
      addBaseTypeColumns(cols, metadata, entityName, entityDef.baseType, null, "", "", nullable, columnTableName, complexTypes, entityTypeName);
      for (PropertyDef basePropDef : entityDef.baseType.properties) {
        addPropertyColumns(cols, metadata, entityName, entityDef.baseType, basePropDef, "", "", nullable, columnTableName, complexTypes, entityTypeName);
      }
    }
  }

  /**
   * Turns one property into columns. A single-valued complex property is flattened into its
   * children, recursively, with dotted internal names and piped type prefixes. For example,
   * property Address of type NS.Addr with a string child City gives internal name Address.City,
   * data type NS.Addr|Edm.String, and a column name built from the prefix with dots turned into
   * underscores. Any other property, including collections and primitive-reference enumerations,
   * becomes one column from createColumn, placed by addColumnOrdered.
   */
  public void addPropertyColumns(List<EdmProperty> cols, Metadata metadata, String entityName, EntityTypeDef entityDef, PropertyDef propDef, String prefix, String ptype, boolean nullable, String columnTableName,
      Hashtable<String, Boolean> complexTypes, String entityTypeName) throws ODataException {
    if (propDef.complex != null && !propDef.isCollection && !(propDef.complex instanceof PrimitiveRef)) {
      scratchBuilder.setLength(0);
      scratchBuilder.append(propDef.complex.namespace).append('.').append(propDef.complex.name);
      String complexKey = buildString(scratchBuilder);
      // each complex type is expanded only once per entity
      if (nullable && !complexTypes.containsKey(complexKey)) {
        // The type is recorded before its children are expanded, so a type that contains itself is
        // not expanded again within this tree. A repeat, or a call with nullable false, produces
        // no column at all.
        complexTypes.put(complexKey, true);

        if (propDef.complex.children.size() > 0) {
          for (PropertyDef child : propDef.complex.children) {
            scratchBuilder.setLength(0);
            scratchBuilder.append(prefix).append(propDef.name).append('.');
            String np = buildString(scratchBuilder);

            scratchBuilder.setLength(0);
            scratchBuilder.append(ptype).append(propDef.type).append('|');
            String pt = buildString(scratchBuilder);

            // A nullable parent makes every child nullable. A child that was not nullable records
            // other:truenullable=false so the real rule still reaches the output. This changes the
            // shared child definition itself.
            if (propDef.nullable) {
              if (!child.nullable) {
                child.props.put("other:truenullable", "false");
              }
              child.nullable = true;
            }
            addPropertyColumns(cols, metadata, entityName, entityDef, child, np, pt, nullable, columnTableName, complexTypes, entityTypeName);
          }
        } else if (propDef.complex.emitEmpty) {
          scratchBuilder.setLength(0);
          scratchBuilder.append(prefix).append(propDef.name);
          String np = buildString(scratchBuilder);

          scratchBuilder.setLength(0);
          scratchBuilder.append(ptype).append(propDef.type).append('|');
          String pt = buildString(scratchBuilder);

          PropertyDef child = new PropertyDef();
          child.isCollection = true;
          addPropertyColumns(cols, metadata, entityName, entityDef, child, np, pt, nullable, columnTableName, complexTypes, entityTypeName);
        }
      }
    } else {
      EdmProperty col = createColumn(metadata, entityName, entityDef, propDef, prefix, ptype, columnTableName, entityTypeName);
      copyExtraProperties(col, propDef.props);
      // The subclass hook sees each simple column before it is ordered and written.
      onColumnBuilt(col);
      addColumnOrdered(col, cols);
    }
  }

  /**
   * Empty here; subclasses override it to adjust a column before it is placed.
   */
  protected void onColumnBuilt(EdmProperty col) {
  }

  // key columns go before non-key columns; key columns with a parent entity set go before plain keys
  private void addColumnOrdered(EdmProperty prop, List<EdmProperty> columns) {
    // Starting from [K1 key, A], a plain key K3 lands between them: [K1, K3, A]. A key K2 with a
    // parent entity set goes in front: [K2, K1, A]. Non-keys, and any key added to an empty list,
    // are appended.
    if (prop.isKey && columns.size() > 0) {
      int idx = columns.size();
      for (int i = 0; i < columns.size(); i++) {
        EdmProperty col = columns.get(i);
        if (!col.isKey) {
          columns.add(i, prop);
          break;
        }
        if (!StringUtils.isEmpty(prop.parentEntitySet) && StringUtils.isEmpty(col.parentEntitySet)) {
          columns.add(i, prop);
          break;
        }
      }
      // idx is the size before the loop. An insertion grows the list, so equal sizes mean no place
      // was found, for example when every column is already a key, and the key goes last.
      if (idx == columns.size()) {
        columns.add(prop);
      }
      return;
    }
    columns.add(prop);
  }

  private String buildString(StringBuilder sb) {
    return sb.toString();
  }

  /**
   * Builds a simple column from one property definition. The internal name is prefix plus name.
   * The column name is the normalized prefix, with dots turned into underscores, plus the name,
   * made unique. Only top-level properties (empty prefix) are linked to associations, which fills
   * references and the navigation fields. In the linked phase the column is restricted, and an
   * OpenType annotation on the source type is copied into otherProps.
   */
  protected EdmProperty createColumn(Metadata metadata, String tableName, EntityTypeDef tableSource, PropertyDef def, String colPrefix, String typePrefix, String columnTableName, String entityTypeName) throws ODataException {
    EdmProperty col = new EdmProperty();

    scratchBuilder.setLength(0);
    scratchBuilder.append(colPrefix).append(def.name);
    col.internalName = buildString(scratchBuilder);

    scratchBuilder.setLength(0);
    scratchBuilder.append(normalizeName(colPrefix.indexOf(46) > -1 ? colPrefix.replace(".", "_") : colPrefix)).append(def.name);
    col.columnName = uniqueColumnName(buildString(scratchBuilder));

    col.tableName = columnTableName;
    col.isKey = def.isKey;
    col.internalKey = def.isKey;
    col.nullable = def.nullable;
    col.ownerTable = tableName;
    col.isCollection = def.isCollection;
    col.typeCode = EdmTypes.typeCode(def.type, strictTypes);

    col.description = null;
    // Stream properties can be selected but not ordered or filtered. Their fixed text is set
    // directly, not through descriptionOrNull.
    if (StringUtils.equalsIgnoreCase(def.type, "Edm.Stream")) {
      col.description = "This field can not be updated directly.";
      col.supportsSelect = true;
      col.supportsOrderBy = false;
      col.supportsFilter = false;
    }

    if (def.complex != null && def.complex instanceof PrimitiveRef) {
      scratchBuilder.setLength(0);
      // For a primitive reference, a type name without "Edm." gets ".Edm.String" appended:
      // NS.Color becomes NS.Color.Edm.String. That ends with Edm.String, so resolveColumnSize and
      // writeColumn treat it as a string.
      scratchBuilder.append(typePrefix).append(def.type).append(def.type.indexOf("Edm.") == -1 ? ".Edm.String" : "");
      col.dataType = buildString(scratchBuilder);
    } else {
      scratchBuilder.setLength(0);
      scratchBuilder.append(typePrefix).append(def.type);
      col.dataType = buildString(scratchBuilder);
    }

    // Collections get the string type code whatever their element type.
    if (def.isCollection) {
      col.typeCode = EdmTypes.typeCode("Edm.String", false);
    }
    col.isNavigation = false;
    col.columnSize = resolveColumnSize(col.dataType, columnSizeSetting, defaultColumnSizeSetting, def.size);
    col.required = def.required;
    col.scale = def.scale;
    col.precision = def.precision;
    // The passed entity type name wins over the source type's name; the namespace is stripped
    // either way.
    col.entityName = !StringUtils.isEmpty(entityTypeName) ? stripNamespaceOf(entityTypeName) : stripNamespaceOf(tableSource.fullName);
    col.schemaNamespace = tableSource.namespace;
    col.ordinal = def.orderIndex;
    col.annotationList = def.annotations;

    if (def.complex != null && def.complex instanceof PrimitiveRef) {
      col.isEnumeration = true;
    }

    // Only top-level properties are matched against associations.
    if (StringUtils.isEmpty(colPrefix)) {
      scratchBuilder.setLength(0);
      scratchBuilder.append(col.internalName).append(".").append(col.columnName);
      String parentLookupName = buildString(scratchBuilder);

      // Principal-side refs are keyed by internal name, a dot, and column name. A property ID
      // whose column name was left unchanged is looked up as ID.ID.
      Vector assocRefs = tableSource.refsByName.get(parentLookupName);
      for (int i = 0; assocRefs != null && i < assocRefs.size(); i++) {
        AssocRef ref = (AssocRef) assocRefs.get(i);
        NavigationDef navDef = ref.navigation;
        if (StringUtils.isEmpty(ref.principalSet)) {
          continue;
        }

        AssociationSet association = ref.association;
        String fqn = null;
        String endKey = null;
        // The end whose role equals the ref's fromRole gives the type key. The entity set of that
        // type is then searched schema by schema, and the first match supplies fqn.
        for (AssociationEnd end : association.ends) {
          if (end.role.equals(ref.fromRole)) {
            endKey = end.endKey;
            break;
          }
        }

        for (int schemaIndex = 0; schemaIndex < metadata.schemas.size() && endKey != null; schemaIndex++) {
          if (metadata.schemas.get(schemaIndex).entitySetsByType.containsKey(endKey)) {
            fqn = metadata.schemas.get(schemaIndex).entitySetsByType.get(endKey).name;
            break;
          }
        }

        // A ref pointing back to the column's own table is ignored. Otherwise the column
        // references [Set].[fromProperty]. Several matches build comma lists in order: Orders then
        // Invoices give navProperty Orders,Invoices and navIsCollection true,false, and the later
        // ref's reference replaces the earlier one.
        if (fqn != null && !fqn.equals(col.ownerTable)) {
          scratchBuilder.setLength(0);
          scratchBuilder.append("[").append(fqn).append("].[").append(ref.fromProperty).append("]");
          col.references = buildString(scratchBuilder);

          if (col.navProperty.length() > 0) {
            scratchBuilder.setLength(0);
            scratchBuilder.append(col.navProperty).append(',').append(navDef.navName);
            col.navProperty = scratchBuilder.toString();

            scratchBuilder.setLength(0);
            scratchBuilder.append(col.navEntitySet).append(',').append(fqn);
            col.navEntitySet = scratchBuilder.toString();

            scratchBuilder.setLength(0);
            scratchBuilder.append(col.navIsCollection).append(',').append(navDef.isCollection);
            col.navIsCollection = buildString(scratchBuilder);
            // Skips the single-value assignment below, which would overwrite the list just
            // extended.
            continue;
          }
          col.navProperty = navDef.navName;
          col.navEntitySet = fqn;
          col.navIsCollection = navDef.isCollection ? "true" : "false";
        }
      }

      // Dependent-side refs are keyed by the internal name alone; refs without a dependent set are
      // skipped.
      Vector dependentRefs = tableSource.refsByName.get(col.internalName);
      for (int i = 0; dependentRefs != null && i < dependentRefs.size(); i++) {
        AssocRef ref = (AssocRef) dependentRefs.get(i);
        if (StringUtils.isEmpty(ref.dependentSet)) {
          continue;
        }

        NavigationDef navDef = ref.navigation;
        EntitySetInfo fkColumn = findColumnByField(metadata, navDef, tableSource.namespace);
        if (fkColumn != null) {
          // A reference is written only when there is exactly one dependent ref; with several, the
          // navigation lists still grow but no reference is set here.
          if (dependentRefs.size() == 1) {
            scratchBuilder.setLength(0);
            scratchBuilder.append("[").append(fkColumn.name).append("].[").append(ref.dependentProperty).append("]");
            col.references = buildString(scratchBuilder);
          }

          if (col.navProperty.length() > 0) {
            scratchBuilder.setLength(0);
            scratchBuilder.append(col.navProperty).append(',').append(navDef.navName);
            col.navProperty = scratchBuilder.toString();

            scratchBuilder.setLength(0);
            scratchBuilder.append(col.navEntitySet).append(',').append(fkColumn.name);
            col.navEntitySet = scratchBuilder.toString();

            scratchBuilder.setLength(0);
            scratchBuilder.append(col.navIsCollection).append(',').append(navDef.isCollection);
            col.navIsCollection = buildString(scratchBuilder);
          } else {
            col.navProperty = navDef.navName;
            col.navEntitySet = fkColumn.name;
            col.navIsCollection = navDef.isCollection ? "true" : "false";
          }
        }
      }
    }

    // Columns of derived types may be read but not selected, ordered or filtered, and cannot be
    // written.
    if (inLinkedPhase) {
      col.readOnly = true;
      if (col.otherProps == null) {
        col.otherProps = new Hashtable<>();
      }
      col.supportsSelect = false;
      col.supportsOrderBy = false;
      col.supportsFilter = false;
    }
    // The source type's OpenType annotation is later written to position 35 by
    // writeOptionalProperties.
    if (!StringUtils.isEmpty(tableSource.annotations.get("OpenType"))) {
      if (col.otherProps == null) {
        col.otherProps = new Hashtable<>();
      }
      col.otherProps.put("other:opentype", tableSource.annotations.get("OpenType"));
    }
    return col;
  }

  /**
   * Adds one column standing for a navigation property as a whole. It is named linkPrefix plus the
   * navigation name (LinkedOrders), has type code 12 and size 5000, and cannot be selected,
   * ordered or filtered. Its target set comes from the navigation itself, else from the set's
   * alias map, else from findColumnByField. navRefTable is set only when the alias map or
   * findColumnByField supplied the set.
   */
  public void addLinkedColumn(List<EdmProperty> cols, Metadata metadata, NavigationDef navDef, String entityName, EntityTypeDef entityDef, EntitySetInfo columnRef) {
    EdmProperty navCol = new EdmProperty();
    navCol.internalName = navDef.navName;
    navCol.tableName = mapEntityName(normalizeName(entityName));

    scratchBuilder.setLength(0);
    scratchBuilder.append(linkPrefix).append(navDef.navName);
    navCol.columnName = uniqueColumnName(normalizeName(scratchBuilder.toString()));
    navCol.isKey = false;
    navCol.nullable = navDef.nullable;
    navCol.ownerTable = entityName;
    navCol.isNavigation = true;
    navCol.navIsCollection = navDef.isCollection ? "true" : "false";
    navCol.dataType = navDef.navType;
    navCol.typeCode = 12;
    navCol.description = null;
    navCol.columnSize = "5000";
    navCol.navEntitySet = navDef.entitySet;
    navCol.columnType = "LINKEDCOLUMN";

    boolean found = false;
    if (StringUtils.isEmpty(navCol.navEntitySet) && columnRef != null && columnRef.aliasMap.containsKey(navDef.navName)) {
      navCol.navEntitySet = columnRef.aliasMap.get(navDef.navName);
      if (!StringUtils.isEmpty(navCol.navEntitySet)) {
        found = true;
      }
    }
    navCol.entityName = stripNamespaceOf(entityDef.fullName);
    navCol.schemaNamespace = entityDef.namespace;
    navCol.isCollection = navDef.isCollection;

    // Even when the navigation names its own set, findColumnByField is still tried, and a set it
    // finds replaces that name.
    if (StringUtils.isEmpty(navCol.navEntitySet) || !found) {
      EntitySetInfo refColumn = findColumnByField(metadata, navDef, navCol.schemaNamespace);
      if (refColumn != null) {
        navCol.navEntitySet = refColumn.name;
        found = true;
      }
    }

    if (!StringUtils.isEmpty(navCol.navEntitySet) && found) {
      navCol.navRefTable = navCol.navEntitySet;
    }
    navCol.supportsSelect = false;
    navCol.supportsOrderBy = false;
    navCol.supportsFilter = false;

    // Called before the read-only flag so references are filled whatever the phase.
    applyLinkedColumnPath(metadata, navDef, columnRef, navCol);
    if (inLinkedPhase) {
      navCol.readOnly = true;
    }
    cols.add(navCol);
  }

  /**
   * Sets the linked column's references to [Entity].[Property] when the target can be resolved.
   * The schema is the one whose alias equals the navigation namespace, and the target set is found
   * by namespace.navType. The property is the association target's column name, or else comes from
   * the target type's property paths. A single path is used as is; otherwise only a path that also
   * occurs in the source type counts. The part after the last dot is taken, so Customer.ID gives
   * ID.
   */
  protected void applyLinkedColumnPath(Metadata metadata, NavigationDef navDef, EntitySetInfo columnRef, EdmProperty navCol) {
    SchemaDef schema = null;
    for (SchemaDef candidate : metadata.schemas) {
      if (StringUtils.equalsIgnoreCase(candidate.alias, navDef.namespace)) {
        schema = candidate;
        break;
      }
    }

    String typeName = navDef.namespace + '.' + navDef.navType;
    // Nothing is set unless the schema, the target set and the association are all found.
    if (schema != null && schema.entitySetsByType.containsKey(typeName) && schema.assocByName.containsKey(navDef.association)) {
      EntitySetInfo linkColumn = schema.entitySetsByType.get(typeName);
      String propertyName = schema.assocByName.get(navDef.association).target.columnName;
      if (StringUtils.isEmpty(propertyName)) {
        Vector linkPaths = linkColumn.type.propertyPaths;
        String propertyPath = null;
        if (linkPaths.size() == 1) {
          propertyPath = (String) linkPaths.get(0);
        } else if (columnRef != null && linkPaths.size() > 1) {
          // a single shared property path is used; ambiguous matches give none
          Vector sourcePaths = columnRef.type.propertyPaths;
          for (int pidx = 0; pidx < sourcePaths.size(); pidx++) {
            String pp = (String) sourcePaths.get(pidx);
            if (linkPaths.contains(pp)) {
              if (propertyPath != null) {
                propertyPath = null;
                break;
              }
              propertyPath = pp;
            }
          }
        }
        // An empty result, from no shared path or more than one, leaves the property name empty,
        // and no reference is written.
        if (!StringUtils.isEmpty(propertyPath)) {
          propertyName = propertyPath.substring(propertyPath.lastIndexOf(".") + 1);
        }
      }

      if (!StringUtils.isEmpty(propertyName)) {
        UrlBuilder entity = null;
        try {
          // The real-name map is consulted by set name and then by qualified name. A failed table
          // lookup leaves references unset.
          String targetTable = linkColumn.name;
          if (tableRealNames.containsKey(linkColumn.name)) {
            targetTable = tableRealNames.get(linkColumn.name);
          } else if (tableRealNames.containsKey(linkColumn.qualifiedName)) {
            targetTable = tableRealNames.get(linkColumn.qualifiedName);
          }
          entity = ConfigParser.getTableInfo(settings, BaseQueryConnection.catalogOf(settings, params), BaseQueryConnection.schemaOf(settings, params), targetTable, true, false);
        } catch (ODataException e) {
        }

        if (entity != null) {
          navCol.references = "[" + entity.getName() + "].[" + propertyName + "]";
        }
      }
    }
  }

  /**
   * Finds the entity set whose type is the navigation's type. A qualified type such as NS.Order is
   * split into namespace NS and name Order, replacing the namespace argument. Schemas that match
   * neither by alias nor by namespace are checked for NS.Order. Matching schemas are checked for
   * Order, then alias.Order, then namespace.Order. The first schema with a hit wins, and the
   * result is null when there is none or the navigation has no type.
   */
  private EntitySetInfo findColumnByField(Metadata metadata, NavigationDef navDef, String namespace) {
    EntitySetInfo fkColumn = null;
    if (fkColumn == null && !StringUtils.isEmpty(navDef.navType)) {
      String typeName = navDef.navType;
      // indexOf must be above zero, so a type starting with a dot is not split.
      if (navDef.navType.indexOf(46) > 0) {
        namespace = typeName.substring(0, typeName.lastIndexOf(46));
        typeName = typeName.substring(typeName.lastIndexOf(46) + 1);
      }

      for (SchemaDef schema : metadata.schemas) {
        if (!schema.alias.equals(namespace) && !schema.namespace.equals(namespace)) {
          scratchBuilder.setLength(0);
          scratchBuilder.append(namespace).append('.').append(typeName);
          String fqn = buildString(scratchBuilder);
          if (schema.entitySetsByType.containsKey(fqn)) {
            fkColumn = schema.entitySetsByType.get(fqn);
          }
        } else {
          scratchBuilder.setLength(0);
          scratchBuilder.append(schema.alias).append('.').append(typeName);
          String fqn;
          if (schema.entitySetsByType.containsKey(typeName)) {
            fkColumn = schema.entitySetsByType.get(typeName);
          } else if (schema.entitySetsByType.containsKey(fqn = buildString(scratchBuilder))) {
            fkColumn = schema.entitySetsByType.get(fqn);
          } else {
            scratchBuilder.setLength(0);
            scratchBuilder.append(schema.namespace).append('.').append(typeName);
            if (schema.entitySetsByType.containsKey(fqn = buildString(scratchBuilder))) {
              fkColumn = schema.entitySetsByType.get(fqn);
            }
          }
        }
        if (fkColumn != null) {
          break;
        }
      }
    }
    return fkColumn;
  }

  /**
   * Like findColumnByField, but returns the entity type and looks only in schemas whose alias or
   * namespace matches. Candidates are tried in order: the navigation type as given, the namespace
   * plus a dot plus the full navigation type, alias.name, then namespace.name. The first hit is
   * returned at once, and null when nothing matches.
   */
  private EntityTypeDef findTableByField(Metadata metadata, NavigationDef navDef, String namespace) {
    EntityTypeDef tableReference = null;
    if (!StringUtils.isEmpty(navDef.navType)) {
      String typeName = navDef.navType;
      if (navDef.navType.indexOf(46) > 0) {
        namespace = typeName.substring(0, typeName.lastIndexOf(46));
        typeName = typeName.substring(typeName.lastIndexOf(46) + 1);
      }

      for (SchemaDef schema : metadata.schemas) {
        if (!schema.alias.equals(namespace) && !schema.namespace.equals(namespace)) {
          continue;
        }
        scratchBuilder.setLength(0);
        scratchBuilder.append(namespace).append('.').append(navDef.navType);
        altScratchBuilder.setLength(0);
        altScratchBuilder.append(schema.alias).append('.').append(typeName);

        if (schema.types.containsKey(navDef.navType)) {
          return schema.types.get(navDef.navType);
        }
        String fqn;
        if (schema.types.containsKey(fqn = buildString(scratchBuilder))) {
          return schema.types.get(fqn);
        }
        if (schema.types.containsKey(fqn = buildString(altScratchBuilder))) {
          return schema.types.get(fqn);
        }
        scratchBuilder.setLength(0);
        scratchBuilder.append(schema.namespace).append('.').append(typeName);
        if (schema.types.containsKey(fqn = buildString(scratchBuilder))) {
          return schema.types.get(fqn);
        }
      }
    }
    return tableReference;
  }

  /**
   * Returns the part after the last dot, so NS.Sub.Order gives Order. A name without a dot, or
   * whose only dot is its first character, comes back unchanged.
   */
  private String stripNamespaceOf(String s) {
    if (s.lastIndexOf(46) > 0) {
      return s.substring(s.lastIndexOf(46) + 1);
    }
    return s;
  }

  /**
   * Writes a fixed read-only string Etag column that cannot be filtered or ordered, and reserves
   * "etag" for the rest of the table.
   */
  protected void addEtagColumn(String type, String name, String namespace) throws ODataException {
    EdmProperty etagCol = new EdmProperty();
    etagCol.internalName = "CData.Etag";
    etagCol.columnName = "Etag";
    etagCol.typeCode = 12;
    etagCol.dataType = "Edm.String";
    etagCol.readOnly = true;
    etagCol.supportsFilter = false;
    etagCol.description = descriptionOrNull("The Etag of the Entity.");
    etagCol.supportsOrderBy = false;
    etagCol.entityName = stripNamespaceOf(type);
    etagCol.ownerTable = name;
    etagCol.tableName = mapEntityName(name);
    etagCol.schemaNamespace = namespace;
    usedColumnNames.add("etag");
    writeColumn(etagCol);
  }

  /**
   * Writes a fixed read-only ParentReference column of type REFERENCECOLUMN, reserving
   * "parentreference" so a property with that name gets a suffix.
   */
  protected void addParentReferenceColumn(String type, String name, String namespace) throws ODataException {
    EdmProperty referenceCol = new EdmProperty();
    referenceCol.internalName = "CData.ParentReference";
    referenceCol.columnName = "ParentReference";
    referenceCol.typeCode = 12;
    referenceCol.dataType = "Edm.String";
    referenceCol.readOnly = true;
    referenceCol.description = descriptionOrNull("Reference column (Input Only) for bulk inserts.");
    referenceCol.supportsOrderBy = false;
    referenceCol.entityName = stripNamespaceOf(type);
    referenceCol.ownerTable = name;
    referenceCol.tableName = mapEntityName(name);
    referenceCol.schemaNamespace = namespace;
    referenceCol.columnType = "REFERENCECOLUMN";
    usedColumnNames.add("parentreference");
    writeColumn(referenceCol);
  }

  /**
   * Written after the type's columns. It cannot be selected, filtered or ordered, and it reserves
   * "mediareadlink" for any later column.
   */
  private void addMediaReadLinkColumn(String type, String name, String namespace) throws ODataException {
    EdmProperty mediaCol = new EdmProperty();
    mediaCol.internalName = "odata.mediareadlink";
    mediaCol.columnName = "MediaReadLink";
    mediaCol.typeCode = 12;
    mediaCol.dataType = "Edm.Stream";
    mediaCol.readOnly = true;
    mediaCol.supportsFilter = false;
    mediaCol.supportsOrderBy = false;
    mediaCol.supportsSelect = false;
    mediaCol.description = descriptionOrNull("This column provides the resource link for this MediaEntity. The link can be consumed through the RequestRawValue stored procedure!");
    mediaCol.entityName = stripNamespaceOf(type);
    mediaCol.ownerTable = name;
    mediaCol.tableName = mapEntityName(name);
    mediaCol.schemaNamespace = namespace;
    usedColumnNames.add("mediareadlink");
    writeColumn(mediaCol);
  }

  /**
   * Picks the size in priority order: the ColumnSize setting, then a numeric declared size, then
   * 60 for Edm.Time or Edm.TimeOfDay, then 36 for Edm.Guid, and otherwise the DefaultColumnSize
   * setting or empty. String types are then raised to minimumColumnSize: with a minimum of 255, a
   * declared 100 becomes 255, while an empty size stays empty.
   */
  private String resolveColumnSize(String type, String configuredSize, String defaultSize, String declaredSize) throws ODataException {
    String size = StringUtils.isEmpty(defaultSize) ? "" : defaultSize;
    if (!StringUtils.isEmpty(configuredSize)) {
      size = configuredSize;
    } else if (!StringUtils.isEmpty(declaredSize) && StringUtils.isNumeric(declaredSize)) {
      size = declaredSize;
    } else if (type.endsWith("Edm.Time") || type.endsWith("Edm.TimeOfDay")) {
      size = "60";
    } else if (type.endsWith("Edm.Guid")) {
      size = "36";
    }

    if (type.endsWith("Edm.String") && !StringUtils.isEmpty(size)) {
      try {
        if (StringUtils.toInt(size, 0) < minimumColumnSize) {
          size = String.valueOf(minimumColumnSize);
        }
      } catch (Exception ex) {
        if (settings.getLogger() != null) {
          settings.getLogger().log(3, LogLevels.WARNING, "Could not configure minimum value for column size.");
        }
      }
    }

    return size;
  }

  /**
   * Adds the Filter, DirectURL, HTTPMethod and URLType input columns only when the pseudocolumns
   * setting contains an asterisk. Each is skipped when its lower-cased name is already used in the
   * table and is reserved once written, so repeated calls for one table add each only once.
   */
  protected void addPseudoColumns(String tname, String alias, String name) throws ODataException {
    String pseudoSetting = settings.getString("pseudocolumns");
    EdmProperty col;
    if (!StringUtils.isEmpty(pseudoSetting) && pseudoSetting.contains("*")) {
      if (!usedColumnNames.contains("filter")) {
        col = newPseudoColumn("Filter", tname, alias);
        col.description = descriptionOrNull("An optional custom filter that can be used instead of the one generated from the Query. Only used when selecting data.");
        col.pseudoColumn = true;
        col.ownerTable = name;
        col.tableName = mapEntityName(name);
        writeColumn(col);
        usedColumnNames.add(col.columnName.toLowerCase());
      }
      if (!usedColumnNames.contains("directurl")) {
        col = newPseudoColumn("DirectURL", tname, alias);
        col.description = descriptionOrNull("A direct URL to get data from. Overrides all other inputs and gets data from this URL during a SELECT.");
        col.pseudoColumn = true;
        col.ownerTable = name;
        col.tableName = mapEntityName(name);
        writeColumn(col);
        usedColumnNames.add(col.columnName.toLowerCase());
      }
      if (!usedColumnNames.contains("httpmethod")) {
        col = newPseudoColumn("HTTPMethod", tname, alias);
        col.description = descriptionOrNull("The http method to use when executing this request. It is an override for unique circumstances and should not normally need to be set.");
        col.pseudoColumn = true;
        col.ownerTable = name;
        col.tableName = mapEntityName(name);
        writeColumn(col);
        usedColumnNames.add(col.columnName.toLowerCase());
      }
      if (!usedColumnNames.contains("urltype")) {
        col = newPseudoColumn("URLType", tname, alias);
        col.description = descriptionOrNull("The type of url being submitted when specifying the directurl. In general this should never be specified.");
        col.pseudoColumn = true;
        col.ownerTable = name;
        col.tableName = mapEntityName(name);
        writeColumn(col);
        usedColumnNames.add(col.columnName.toLowerCase());
      }
    }
  }

  /**
   * Applies optional XML-name decoding and simple-name conversion, then makes the name unique
   * within the table, ignoring case, by appending the smallest free number from 2. With name and
   * name2 used, Name becomes Name3. The original casing is kept and the lower-cased result is
   * reserved.
   */
  protected String uniqueColumnName(String colName) {
    if (decodeXmlNames) {
      colName = StringUtils.decodeXmlName(colName);
    }
    if (useSimpleNames) {
      colName = StringUtils.toSimpleName(colName);
    }
    String lower = colName.toLowerCase();
    // duplicates get a numeric suffix starting at 2
    if (usedColumnNames.contains(lower)) {
      int i = 2;
      while (usedColumnNames.contains(lower + i)) {
        i++;
      }
      colName = colName + i;
      lower = lower + i;
    }
    usedColumnNames.add(lower);
    return colName;
  }

  /**
   * Read-only string column whose internal name is prefixed with CData. and whose size is empty,
   * so no size is derived for it.
   */
  private EdmProperty newPseudoColumn(String colName, String tname, String namespace) {
    EdmProperty col = new EdmProperty();
    col.internalName = "CData." + colName;
    col.columnName = colName;
    col.dataType = "String";
    col.typeCode = 12;
    col.readOnly = true;
    col.entityName = tname;
    col.schemaNamespace = namespace;
    col.columnSize = "";
    return col;
  }

  /**
   * Names not found in the href map pass through unchanged.
   */
  private String mapEntityName(String name) {
    return entityHrefNames.containsKey(name) ? entityHrefNames.get(name) : name;
  }

  /**
   * Fills the shared row vector of resultBuilder from one column and flushes it as a row. Most
   * flag cells are written only when they differ from their default, and empty values are never
   * written. The capacity of 41 matches indexes 0 to 40 registered in initMetadataColumnIndex.
   */
  protected void writeColumn(EdmProperty prop) throws ODataException {
    Vector values = resultBuilder.getRow().getValues();
    if (values.capacity() < 41) {
      values.ensureCapacity(41);
    }
    // The real-name swap happens before normalization, and it also changes the column object
    // itself.
    if (tableRealNames.containsKey(prop.tableName)) {
      prop.tableName = tableRealNames.get(prop.tableName);
    }
    String _schema = !StringUtils.isEmpty(schemaName) ? schemaName : BaseQueryConnection.schemaOf(settings, params);
    setVectorValue(0, BaseQueryConnection.catalogOf(settings, params), values);
    // Schema cell precedence: schemaName, then the configured schema, then the column's own
    // baseSchemaName.
    setVectorValue(1, StringUtils.defaultIfEmpty(_schema, prop.baseSchemaName), values);
    setVectorValue(2, normalizeName(prop.tableName), values);
    setVectorValue(3, normalizeName(prop.columnName), values);
    setVectorValue(4, prop.isKey ? "true" : "false", values);
    if (!prop.nullable) {
      setVectorValue(5, "false", values);
    }
    String colType;
    // Collections are reported as string whatever their type code. colType is kept for the size
    // decision below.
    if (!prop.isCollection) {
      colType = EdmTypes.toTypeName(prop.typeCode);
      setVectorValue(6, EdmTypes.toTypeName(prop.typeCode), values);
    } else {
      colType = "string";
      setVectorValue(6, "string", values);
    }
    // "false" only when the column is writable and its table is not in reservedWords.
    setVectorValue(7, !prop.readOnly && !StringUtils.contains(reservedWords, prop.tableName, true) ? "false" : "true", values);
    // Size is written only for string and binary columns.
    if (StringUtils.equalsIgnoreCase(colType, "string") || StringUtils.equalsIgnoreCase(colType, "binary")) {
      setVectorValue(8, StringUtils.nullToEmpty(prop.columnSize), values);
    }
    // Scale 2 writes "2". An Edm.Decimal with scale -1 and precision 10 writes "0". Scale 0 on
    // another non-string type passes an empty value, which setVectorValue drops.
    if (prop.scale == 0 && !prop.dataType.equals("Edm.Decimal") && !prop.dataType.endsWith("Edm.String")) {
      setVectorValue(9, "", values);
    } else if (prop.scale > -1) {
      setVectorValue(9, StringUtils.valueOf(prop.scale), values);
    } else if (prop.dataType.equals("Edm.Decimal") && prop.precision > -1) {
      setVectorValue(9, "0", values);
    }
    // An explicit precision is written as is. An Edm.Decimal with a scale but no precision asks
    // decimalScaleHelper for one by type code.
    if (prop.precision > -1) {
      setVectorValue(10, StringUtils.valueOf(prop.precision), values);
    } else if (prop.dataType.equals("Edm.Decimal") && prop.precision == -1 && prop.scale > -1) {
      setVectorValue(10, "" + decimalScaleHelper.precisionFor(prop.typeCode), values);
    }

    // The fallback text goes through descriptionOrNull and is stored back on the column.
    if (prop.description == null) {
      prop.description = descriptionOrNull("This field is dynamic and maps to the OData column with the same name.");
    }
    setVectorValue(11, prop.description, values);
    setVectorValue(12, prop.references, values);
    setVectorValue(13, prop.required ? "true" : "false", values);
    // entity name and namespace are only written for the first column of each table
    if (!lastColumnTable.equals(prop.tableName)) {
      setVectorValue(14, prop.entityName, values);
      setVectorValue(15, prop.schemaNamespace, values);
      lastColumnTable = prop.tableName;
    }
    setVectorValue(16, prop.internalName, values);
    setVectorValue(17, prop.dataType, values);
    if (supportNativeDataType && !StringUtils.isEmpty(prop.dataType)) {
      setVectorValue(34, prop.dataType, values);
    }
    if (prop.internalKey) {
      setVectorValue(18, "true", values);
    }
    if (prop.isNavigation) {
      setVectorValue(19, "true", values);
    }
    if (!StringUtils.isEmpty(prop.navEntitySet)) {
      setVectorValue(20, prop.navEntitySet, values);
    }
    // A referenced table fills both 21 and 22. A navigation set without one is marked NOTEXPOSED
    // in 22.
    if (!StringUtils.isEmpty(prop.navRefTable)) {
      setVectorValue(21, prop.navRefTable, values);
      setVectorValue(22, prop.navRefTable, values);
    } else if (!StringUtils.isEmpty(prop.navEntitySet)) {
      setVectorValue(22, "NOTEXPOSED", values);
    }
    // Written unless exactly "false", so "true" and comma lists such as false,true are both
    // written.
    if (!StringUtils.equalsIgnoreCase(prop.navIsCollection, "false")) {
      setVectorValue(23, prop.navIsCollection, values);
    }
    if (prop.isEnumeration) {
      setVectorValue(24, "true", values);
    }
    if (prop.isCollection) {
      setVectorValue(25, "true", values);
    }
    if (prop.pseudoColumn) {
      setVectorValue(26, "true", values);
    }
    if (prop.reflectValue) {
      setVectorValue(27, "true", values);
    }
    if (!StringUtils.isEmpty(prop.parentEntitySet)) {
      setVectorValue(28, prop.parentEntitySet, values);
    }
    if (!StringUtils.isEmpty(prop.navProperty)) {
      setVectorValue(29, prop.navProperty, values);
    }
    // These support flags are written only when false; true is left to the consumer's default.
    if (!prop.supportsFilter) {
      setVectorValue(30, "false", values);
    }
    if (!prop.supportsOrderBy) {
      setVectorValue(31, "false", values);
    }
    if (!prop.supportsSelect) {
      setVectorValue(32, "false", values);
    }
    if (prop.requiredInSelect) {
      setVectorValue(33, "true", values);
    }
    if (prop.otherProps != null) {
      writeOptionalProperties(prop, values);
    }
    // Plain property columns have no column type, so setVectorValue writes nothing for them.
    setVectorValue(37, prop.columnType, values);
    resultBuilder.flush();
  }

  /**
   * Maps otherProps entries to cells: other:opentype to 35, other:truenullable to 36,
   * AlternateKeyGroups to 38. A time check column sets 39. It also sets 40 when
   * other:CanOrderTimeCheckColumn parses as true, defaulting to the column's own order-by support.
   */
  protected void writeOptionalProperties(EdmProperty prop, Vector values) {
    if (prop.otherProps.get("other:opentype") != null) {
      setVectorValue(35, prop.otherProps.get("other:opentype"), values);
    }
    if (prop.otherProps.get("other:truenullable") != null) {
      setVectorValue(36, prop.otherProps.get("other:truenullable"), values);
    }
    if (prop.otherProps.containsKey("AlternateKeyGroups")) {
      setVectorValue(38, prop.otherProps.get("AlternateKeyGroups"), values);
    }
    if (prop.isTimeCheck()) {
      setVectorValue(39, "true", values);
      if (StringUtils.parseBoolean(prop.otherProps.get("other:CanOrderTimeCheckColumn"), prop.supportsOrderBy)) {
        setVectorValue(40, "true", values);
      }
    }
  }

  /**
   * Keys are lower-cased; the positions must stay in step with the indexes in writeColumn and with
   * its capacity of 41. A repeated call puts the same keys again and overwrites them.
   */
  protected void initMetadataColumnIndex() {
    metadataColumnIndex.put("BaseSchemaName".toLowerCase(), 1);
    metadataColumnIndex.put("BaseCatalogName".toLowerCase(), 0);
    metadataColumnIndex.put("TableName".toLowerCase(), 2);
    metadataColumnIndex.put("ColumnName".toLowerCase(), 3);
    metadataColumnIndex.put("IsKey".toLowerCase(), 4);
    metadataColumnIndex.put("IsNullable".toLowerCase(), 5);
    metadataColumnIndex.put("DataTypeName".toLowerCase(), 6);
    metadataColumnIndex.put("IsReadOnly".toLowerCase(), 7);
    metadataColumnIndex.put("ColumnSize".toLowerCase(), 8);
    metadataColumnIndex.put("NumericScale".toLowerCase(), 9);
    metadataColumnIndex.put("NumericPrecision".toLowerCase(), 10);
    metadataColumnIndex.put("Description".toLowerCase(), 11);
    metadataColumnIndex.put("References".toLowerCase(), 12);
    metadataColumnIndex.put("required".toLowerCase(), 13);
    metadataColumnIndex.put("other:entityname".toLowerCase(), 14);
    metadataColumnIndex.put("other:schemanamespace".toLowerCase(), 15);
    metadataColumnIndex.put("other:internalcolumnname".toLowerCase(), 16);
    metadataColumnIndex.put("other:internaldatatype".toLowerCase(), 17);
    metadataColumnIndex.put("other:internalkey".toLowerCase(), 18);
    metadataColumnIndex.put("other:isnavigation".toLowerCase(), 19);
    metadataColumnIndex.put("other:navigationentityset".toLowerCase(), 20);
    metadataColumnIndex.put("other:navgationreftable".toLowerCase(), 21);
    metadataColumnIndex.put("other:childtable".toLowerCase(), 22);
    metadataColumnIndex.put("other:naviscollection".toLowerCase(), 23);
    metadataColumnIndex.put("other:isenumeration".toLowerCase(), 24);
    metadataColumnIndex.put("other:iscollection".toLowerCase(), 25);
    metadataColumnIndex.put("ispseudocolumn".toLowerCase(), 26);
    metadataColumnIndex.put("other:reflectvalue".toLowerCase(), 27);
    metadataColumnIndex.put("other:parententityset".toLowerCase(), 28);
    metadataColumnIndex.put("other:navproperty".toLowerCase(), 29);
    metadataColumnIndex.put("other:supportsfilter".toLowerCase(), 30);
    metadataColumnIndex.put("other:supportsorderby".toLowerCase(), 31);
    metadataColumnIndex.put("other:supportsselect".toLowerCase(), 32);
    metadataColumnIndex.put("other:requiredinselect".toLowerCase(), 33);
    metadataColumnIndex.put("systemdatatype".toLowerCase(), 34);
    metadataColumnIndex.put("other:opentype".toLowerCase(), 35);
    metadataColumnIndex.put("other:truenullable".toLowerCase(), 36);
    metadataColumnIndex.put("other:odatacolumntype".toLowerCase(), 37);
    metadataColumnIndex.put("AlternateKeyGroups".toLowerCase(), 38);
    metadataColumnIndex.put("other:IsTimeCheckColumn".toLowerCase(), 39);
    metadataColumnIndex.put("other:CanOrderTimeCheckColumn".toLowerCase(), 40);
  }

  /**
   * Null or empty values are ignored. An index past the end pads with nulls up to it: with three
   * cells and index 6, nulls go into 3, 4 and 5 and the value into 6. An index within range
   * replaces that cell.
   */
  protected void setVectorValue(int idx, String value, Vector values) {
    if (StringUtils.isEmpty(value)) {
      return;
    }
    if (idx >= values.size()) {
      while (values.size() < idx) {
        values.add(null);
      }
      values.add(value);
    } else {
      values.setElementAt(value, idx);
    }
  }

  /**
   * Returns null while suppressDescriptions is true. That is its initial value and the only value
   * this class gives it, so these texts are dropped and writeColumn writes no description cell for
   * them.
   */
  private String descriptionOrNull(String description) {
    return suppressDescriptions ? null : description;
  }

  /**
   * Enables time check reporting from the ReportTimeCheckColumn option. Column names from
   * ReplicateTimeCheckColumns are split on commas into literal time check columns, and subclasses
   * may add more through addTimeCheckColumns. The enabled flag stays set even when no resolver
   * ends up registered.
   */
  protected void addTimeCheckResolver() throws ODataException {
    timeCheckEnabled = settings.isEnabled(ProviderOption.ReportTimeCheckColumn, false);
    if (!timeCheckEnabled) {
      return;
    }
    String customTimeCheckColumns = StringUtils.defaultIfEmpty(settings.getString("ReplicateTimeCheckColumns"), "");
    ArrayList timeCheckColumns = new ArrayList<>();
    for (String columnName : StringUtils.split(customTimeCheckColumns, true, ",", true)) {
      timeCheckColumns.add(new TimeCheckColumn(columnName, ValueKind.Kind.Literal, ResolverScope.DEFAULT));
    }

    addTimeCheckColumns(timeCheckColumns);
    // A TimeCheckResolver is registered on the result builder only when at least one column was
    // gathered.
    if (timeCheckColumns.isEmpty()) {
      return;
    }

    resultBuilder.addResolver("TIMECHECKCOLUMNRESOLVER", new TimeCheckResolver(timeCheckColumns));
  }

  /**
   * Empty hook for subclasses to add time check columns before the resolver is created.
   */
  protected void addTimeCheckColumns(ArrayList<TimeCheckColumn> timeCheckColumns) {
  }
}
