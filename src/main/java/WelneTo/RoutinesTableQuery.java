/*
 * Builds the rows of a routines metadata table, one for each procedure in each schema of the
 * catalog, and returns them as a cursor over the table's columns. Most values are fixed text; the
 * name, schema, data type, remarks and a definition built from the parameters come from the schema
 * metadata.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the Routines table
 */
final class RoutinesTableQuery extends TableQuery
{

  private DefinitionBuilder definitionBuilder = new DefinitionBuilder();

  public RoutinesTableQuery(Catalog catalog, ColumnInfo[] cList) throws Exception
  {
    super(catalog, cList);
  }

  @Override
  public DbCursor listRoutines() throws Exception
  {
    List<ConnectionSettings> rows = new ArrayList<ConnectionSettings>();

    for (Schema s : getCatalog().schemas)
    {
      Routine[] routines = new Routine[0];
      // A schema whose procedures cannot be listed is logged and adds no rows, so the rest of the
      // catalog is still listed.
      try
      {
        routines = s.metadata.getProcedures(null, null, null).toArray(routines);
      }
      catch (Exception e)
      {
        // Error querying for all procedures
        if (logger != null) logger.log(0, this.logName, StringUtils.getMessage(e));
      }

      for (Routine r : routines)
      {
        RoutineParam[] p = new RoutineParam[0];
        // If the parameters cannot be read, the routine still gets a row, built with an empty
        // parameter list.
        try
        {
          p = s.metadata.getProcedureParams(r.getName()).toArray(p);
        }
        catch (Exception e)
        {
          // Error querying for routine params
          if (logger != null) logger.log(0, this.logName, StringUtils.getMessage(e));
        }

        rows.add(this.buildRoutineRow(s, r, p));
      }
    }

    return new ResultSetImpl(context, rows, columns);
  } // listRoutines


  private ConnectionSettings buildRoutineRow(Schema s, Routine r, RoutineParam[] p) throws ODataException
  {
    ConnectionSettings row = RowFactory.create();

    row.put("SPECIFIC_NAME", r.getName());
    row.put("ROUTINE_CATALOG", "def");
    row.put("ROUTINE_SCHEMA", s.name);
    row.put("ROUTINE_NAME", r.getName());
    // Every row reports PROCEDURE, since only getProcedures is queried.
    row.put("ROUTINE_TYPE", "PROCEDURE");
    row.put("DATA_TYPE", r.getDataType());
    row.put("ROUTINE_BODY", "SQL");

    // The builder is one shared field, so name and parameters must both be set before each build
    // or the previous routine's values carry over.
    definitionBuilder.setName(r.getName());
    definitionBuilder.setParameters(p);
    row.put("ROUTINE_DEFINITION", definitionBuilder.build());

    row.put("PARAMETER_STYLE", "SQL");
    row.put("IS_DETERMINISTIC", "YES");
    row.put("SQL_DATA_ACCESS", "CONTAINS SQL");
    row.put("SECURITY_TYPE", "INVOKER");
    row.put("SQL_MODE", "STRICT_TRANS_TABLES,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION");
    row.put("ROUTINE_COMMENT", r.getRemarks());

    row.put("CHARACTER_SET_CLIENT", "utf8");
    row.put("COLLATION_CONNECTION", "utf8_general_ci");
    row.put("DATABASE_COLLATION", "utf8_general_ci");
    return row;
  } // buildRoutineRow 

} // class RoutinesTableQuery
