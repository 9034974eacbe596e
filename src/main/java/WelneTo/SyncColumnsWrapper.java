/*
 * Wraps a cursor and adds sync columns after its columns. It serves their values itself and passes
 * every other call through. getColumns builds the extended column list once, caches it and records
 * where each added column sits, and getValue compares the requested index against those positions.
 * In start-only mode the additions are operation, version and start. Otherwise they are active,
 * start and end, plus operation and version when sync columns are included and versionOnly is off.
 * The positions are set only after getColumns runs, so getValue(index, type) depends on it being
 * called first.
 */
package WelneTo;

import java.sql.Types;

class SyncColumnsWrapper implements DbCursor {

  private DbCursor delegate;
  private ColumnInfo[] columns;
  /**
   * Maps a position in the extended list to a position in the wrapped cursor. For wrapped columns
   * the two are identical.
   */
  private int[] columnMap;
  /**
   * These five hold the positions of the added columns. Each is -1 when that column is absent or
   * getColumns has not yet run.
   */
  private int activeIndex;
  private int startIndex;
  private int endIndex;
  private int operationIndex;
  private int versionIndex;
  /**
   * Position of the match column in the wrapped cursor's columns, or -1 if it is not found. It
   * supplies the start value in versionOnly mode and the version value otherwise.
   */
  private int matchIndex;
  private boolean includeSyncColumns;
  private boolean versionOnly = false;
  private boolean startOnly;
  private String version;

  public SyncColumnsWrapper(DbCursor delegate, boolean includeSyncColumns, String matchColumn, boolean caseSensitiveMatch, boolean versionOnly, boolean startOnly) throws Exception {
    this.delegate = delegate;
    this.activeIndex = -1;
    this.startIndex = -1;
    this.endIndex = -1;
    this.operationIndex = -1;
    this.versionIndex = -1;
    this.matchIndex = -1;
    this.includeSyncColumns = includeSyncColumns;
    this.versionOnly = versionOnly;
    this.startOnly = startOnly;
    // Resolved once, against the wrapped cursor's own column list.
    this.matchIndex = indexOfColumn(this.delegate.getColumns(), matchColumn, caseSensitiveMatch);
  }

  @Override
  public boolean next() {
    return this.delegate.next();
  }

  @Override
  public boolean wasNull() throws Exception {
    return this.delegate.wasNull();
  }

  @Override
  public boolean isNullAt(int columnIndex) throws Exception {
    return this.delegate.isNullAt(columnIndex);
  }

  @Override
  public void close() throws Exception {
    this.delegate.close();
    // Clearing the cache makes any later getColumns call rebuild the list.
    this.columns = null;
  }

  @Override
  public ColumnInfo[] getColumns() {
    if (this.columns == null) {
      ColumnInfo[] delegateColumns = this.delegate.getColumns();

      int newColumnsLength;
      int columnMapLength;

      // The size is the wrapped count plus 3, or plus 5 when sync columns are included outside
      // start-only and versionOnly. With 4 wrapped columns that is 7 or 9.
      if (startOnly) {
        newColumnsLength = delegateColumns.length + 3;
        columnMapLength = delegateColumns.length + 3;
      } else if (includeSyncColumns && !versionOnly) {
        newColumnsLength = delegateColumns.length + 5;
        columnMapLength = delegateColumns.length + 5;
      } else {
        newColumnsLength = delegateColumns.length + 3;
        columnMapLength = delegateColumns.length + 3;
      }

      ColumnInfo[] newColumns = new ColumnInfo[newColumnsLength];
      this.columnMap = new int[columnMapLength];

      // newIndex advances once per wrapped column, so it always equals i and every wrapped column
      // keeps its position.
      int newIndex = 0;
      for (int i = 0; i < delegateColumns.length; i++) {
        if (delegateColumns[i].isDerived()) {
          // Rebuild the column without its source table details.
          newColumns[i] = new QueryParam(newIndex, "", "", "", "", delegateColumns[i].getName(), delegateColumns[i].getName(), delegateColumns[i].getSqlType(), delegateColumns[i].getNativeType(), delegateColumns[i].getSize(), delegateColumns[i].getPrecision(), delegateColumns[i].getScale(), false, false, false, false, false, false, false, null, null, null);
          this.columnMap[i] = newIndex;
          newIndex++;
        } else {
          // Copy the column.
          newColumns[newIndex] = delegateColumns[newIndex];
          this.columnMap[i] = newIndex;
          newIndex++;
        }
      }

      // Outside start-only mode, active, start and end take newIndex, newIndex+1 and newIndex+2.
      // With 4 wrapped columns that is 4, 5 and 6.
      if (!startOnly) {
        // Add 3 sync columns.
        QueryParam activeColumn = new QueryParam(newIndex, "", "", "", "", "_cdatasync_active", "_cdatasync_active", Types.BOOLEAN, 0, 2, 0, 0, false, false, false, true, false, false, false, null, null, null);
        QueryParam startColumn = new QueryParam(newIndex + 1, "", "", "", "", "_cdatasync_start", "_cdatasync_start", Types.TIMESTAMP, 0, 20, 0, 0, false, false, false, true, false, false, false, null, null, null);
        QueryParam endColumn = new QueryParam(newIndex + 2, "", "", "", "", "_cdatasync_end", "_cdatasync_end", Types.TIMESTAMP, 0, 20, 0, 0, false, false, false, true, false, false, false, null, null, null);

        newColumns[newIndex] = activeColumn;
        this.activeIndex = newIndex;
        this.columnMap[this.activeIndex] = newIndex;

        newColumns[newIndex + 1] = startColumn;
        this.startIndex = newIndex + 1;
        this.columnMap[this.startIndex] = newIndex + 1;

        newColumns[newIndex + 2] = endColumn;
        this.endIndex = newIndex + 2;
        this.columnMap[this.endIndex] = newIndex + 2;

        this.columns = newColumns;
      } else {
        // In start-only mode the three slots go to operation, version and start, in that order.
        QueryParam operationColumn = new QueryParam(newIndex, "", "", "", "", "_cdatasync_operation", "_cdatasync_operation", Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);
        QueryParam versionColumn = new QueryParam(newIndex + 1, "", "", "", "", "_cdatasync_version", "_cdatasync_version", Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);
        QueryParam startColumn = new QueryParam(newIndex + 2, "", "", "", "", "_cdatasync_start", "_cdatasync_start", Types.TIMESTAMP, 0, 20, 0, 0, false, false, false, true, false, false, false, null, null, null);

        newColumns[newIndex] = operationColumn;
        this.operationIndex = newIndex;
        this.columnMap[this.operationIndex] = newIndex;

        newColumns[newIndex + 1] = versionColumn;
        this.versionIndex = newIndex + 1;
        this.columnMap[this.versionIndex] = newIndex + 1;

        newColumns[newIndex + 2] = startColumn;
        this.startIndex = newIndex + 2;
        this.columnMap[this.startIndex] = newIndex + 2;

        this.columns = newColumns;
      }

      // Operation and version fill the last two of the five extra slots, for example 7 and 8 with
      // 4 wrapped columns.
      if (includeSyncColumns && !versionOnly && !startOnly) {
        QueryParam operationColumn = new QueryParam(newIndex + 3, "", "", "", "", "_cdatasync_operation", "_cdatasync_operation", Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);
        QueryParam versionColumn = new QueryParam(newIndex + 4, "", "", "", "", "_cdatasync_version", "_cdatasync_version", Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);

        newColumns[newIndex + 3] = operationColumn;
        this.operationIndex = newIndex + 3;
        this.columnMap[this.operationIndex] = newIndex + 3;

        newColumns[newIndex + 4] = versionColumn;
        this.versionIndex = newIndex + 4;
        this.columnMap[this.versionIndex] = newIndex + 4;

        this.columns = newColumns;
      }
    }

    return this.columns;
  }

  @Override
  public Object getValueOf(int columnIndex) throws Exception {
    // Takes the SQL type from the extended list, and calling getColumns also makes sure the
    // position fields are set.
    return this.getValue(columnIndex, this.getColumns()[columnIndex].getSqlType());
  }

  @Override
  public Object getValue(int columnIndex) {
    try {
      return this.getValueOf(columnIndex);
    } catch (Exception e) {
      // Wraps any checked exception in an unchecked one, because this overload declares none.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public Object getValue(int columnIndex, int targetType) throws Exception {
    // Checks run in order. A field still at -1 never equals a real index, so absent added columns
    // fall through to the wrapped cursor.
    if (this.versionOnly) {
      if (columnIndex == this.activeIndex) {
        // _cdatasync_active column always = true
        return true;
      } else if (columnIndex == this.startIndex) {
        // _cdatasync_start column takes the value of the match column
        return this.delegate.getValue(this.matchIndex, targetType);
      } else if (columnIndex == this.endIndex) {
        // _cdatasync_end column always = null
        return null;
      }
      // Any position not claimed above is read from the wrapped cursor through columnMap.
      return this.delegate.getValue(this.columnMap[columnIndex], targetType);
    } else {
      if (columnIndex == this.activeIndex) {
        // _cdatasync_active column always = true
        return true;
      } else if (columnIndex == this.startIndex) {
        // _cdatasync_start column always = current time
        return ClockProvider.now();
      } else if (columnIndex == this.endIndex) {
        // _cdatasync_end column always = null
        return null;
      } else if (columnIndex == this.operationIndex) {
        // operation column always = 'I'
        return "I";
      } else if (columnIndex == this.versionIndex) {
        // _cdatasync_version column takes the value of the match column, as text
        this.version = this.matchIndex < 0 ? null : java.util.Objects.toString(this.delegate.getValue(this.matchIndex, targetType), null);
        return this.version;
      }
      return this.delegate.getValue(this.columnMap[columnIndex], targetType);
    }
  }

  @Override
  public int getColumnCount() {
    // The count includes the added columns, so it is larger than the wrapped cursor's count.
    return this.getColumns().length;
  }

  @Override
  public int getRowCount() throws Exception {
    // Passed through, because the wrapper adds columns but no rows.
    return this.delegate.getRowCount();
  }

  @Override
  public void setOptions(CursorOptions options) {
    this.delegate.setOptions(options);
  }

  /**
   * Returns a value indicating whether two column names are the same.
   *
   * @param name Column name.
   * @param otherName Another column name.
   * @param caseSensitive True to compare exactly; false to ignore case.
   */
  public static boolean sameName(String name, String otherName, boolean caseSensitive) {
    // In the case-sensitive path two nulls are equal, and a null is never equal to a non-null
    // value.
    if (caseSensitive) return name == null ? otherName == null : name.equals(otherName);
    else return StringUtils.equalsIgnoreCase(name, otherName);
  }

  /**
   * Returns an index of the specified column, or -1 if the column does not exist.
   *
   * @param columns The array of the current columns of a result set.
   * @param name Name of the specified column.
   * @param caseSensitive true to distinguish upper and lower cases; false to treat them equally.
   */
  public static int indexOfColumn(ColumnInfo[] columns, String name, boolean caseSensitive) {
    // A column with a label is matched by its label only, never by its name. A column with name id
    // and label Key matches Key but not id. The first match wins, and -1 comes back if nothing
    // matches, including for an empty array.
    int index = 0;
    for (ColumnInfo column : columns) {
      if (column.getLabel() != null) {
        if (sameName(name, column.getLabel(), caseSensitive)) return index;
      } else if (sameName(name, column.getName(), caseSensitive)) {
        return index;
      }
      index++;
    }
    return -1;
  }
}
