/*
 * A plain holder of options for schema and metadata queries, whose public fields callers set
 * directly. mode takes one of the MODE_ values 0 to 4 and starts at MODE_NONE. Defaults:
 * enableCache, readOnly and useDefaults are true, columnFilter is an empty array, every other flag
 * is false and every other reference is null.
 */
package WelneTo;

public final class SchemaOptions {
  public static int MODE_NONE = 0;
  public static int MODE_SCHEMA = 1;
  public static int MODE_TABLE = 2;
  public static int MODE_COLUMN = 3;
  public static int MODE_FULL = 4;
  
  /**
   * The only default set by an initializer rather than the constructor.
   */
  public boolean enableCache = true;
  public boolean readOnly;
  public boolean useSchemaFilter;
  public boolean includeViews;
  public String[] columnFilter = new String[0];
  public boolean useRowNumber;
  public boolean skipMetadata;
  public boolean cacheMetadata;
  public String[] pattern;
  public String catalog;
  public String schema;
  public String tableName;
  public String procedureName;
  public String pattern2;
  public String[] procedureNames;
  public boolean useNativeSql;
  public String[] tableTypes;
  public boolean ignoreCase;
  public boolean verbose;
  public int mode;
  public boolean strict;
  public boolean trimValues;
  public boolean useDefaults;
  public String[] excludedNames;
  
  public SchemaOptions() {
    this.excludedNames = null;
    this.useSchemaFilter = false;
    this.includeViews = false;
    this.useRowNumber = false;
    this.skipMetadata = false;
    this.cacheMetadata = false;
    this.pattern = null;
    this.catalog = null;
    this.schema = null;
    this.tableName = null;
    this.procedureName = null;
    this.pattern2 = null;
    this.procedureNames = null;
    this.useNativeSql = false;
    this.tableTypes = null;
    this.ignoreCase = false;
    this.verbose = false;
    this.mode = MODE_NONE;
    this.strict = false;
    this.trimValues = false;
    this.useDefaults = true;
    this.readOnly = true;
  }
}
