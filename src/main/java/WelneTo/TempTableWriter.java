/*
 * Fills a #TEMP table either from rows of literal and parameter values or from a query's result.
 * prepareConverters must run before bindAndInsertRows with the same insert columns, because
 * convertValue looks up converters by insert column position. Literal values are converted or
 * formatted to text, parameters are taken from the execution context in order, and every new row
 * is sized to the table's column count.
 */
package WelneTo;

import java.io.InputStream;
import java.sql.Types;
import java.util.Locale;
import java.util.Vector;

class TempTableWriter {
	private final TempTable table;
	private final ConnectionManager connectionManager;
	private final Locale locale;
	private ValueConverter[] converters;

	public TempTableWriter(ConnectionManager connectionManager, TempTable table) {
		this.connectionManager = connectionManager;
		this.table = table;
		locale = this.connectionManager.getNumberOptions().getLocale();
	}

	public void prepareConverters(ColumnList<RowData> insertColumns, ColumnInfo[] tableColumns) throws ODataException {
		int numColumns = insertColumns.size();
		converters = new ValueConverter[numColumns];
		// With no table columns every slot stays null, so convertValue falls back to plain
		// formatting.
		if (tableColumns == null) return;

		// Raw copies of the connection's options are used; the number options also take the flag,
		// and the prefix and suffix when they are not blank, from the format options.
		ConverterOptions numberOptions = connectionManager.getNumberOptions().newOptions();
		numberOptions.setRaw(true);
		FormatOptions formatOptions = connectionManager.getFormatOptions();
		numberOptions.setFlag(formatOptions.flag);
		if (!StringUtils.isBlank(formatOptions.prefix)) {
			numberOptions.setPrefix(formatOptions.prefix);
		}
		if (!StringUtils.isBlank(formatOptions.suffix)) {
			numberOptions.setSuffix(formatOptions.suffix);
		}
		ConverterOptions dateOptions = connectionManager.getDateOptions().newOptions();
		dateOptions.setRaw(true);
		ConverterOptions timeOptions = connectionManager.getTimeOptions().newOptions();
		timeOptions.setRaw(true);
		ColumnSetBuilder builder = new ColumnSetBuilder(tableColumns);

		for (int i = 0; i < numColumns; i++) {
			RowData col = insertColumns.get(i);
			// Only literal String values whose target table column is decimal, floating, date,
			// time or timestamp get a converter; parameters and other types are left without one.
			if (!col.isParameter() && (col.getTypedValue().getValue() instanceof String) && builder.findColumn(col.getName()) != null) {
				ColumnInfo tableCol = builder.findColumn(col.getName());
				int type = tableCol.getDataType();
				if (Types.DECIMAL == type
						|| Types.DOUBLE == type
						|| Types.FLOAT == type
						|| Types.TIMESTAMP == type
						|| Types.DATE == type
						|| Types.TIME == type) {
					converters[i] = new ValueConverter(numberOptions, dateOptions, timeOptions, type, tableCol.getPrecision());
				}
			}
		}
	}

	public int bindAndInsertRows(ColumnList<RowData> insertColumns, ColumnList<ColumnRef[]> values, ExecContext execContext) throws Exception {
		FormatOptions formatOptions = connectionManager.getFormatOptions();
		int binSqlType = ValueHelper.getTypeCode(connectionManager, 1);
		int numTableCols = table.getColumnCount();
		int paramIndex = 0;

		for (ColumnRef[] rowData : values) {
			Vector<Object> newRow = new Vector<>(numTableCols);
			// setSize fills the row with nulls, so table columns not in the insert list stay null.
			newRow.setSize(numTableCols);

			for (int j = 0; j < insertColumns.size(); j++) {
				RowData col = insertColumns.get(j);
				Object data;

				if (col.isParameter()) {
					// paramIndex is not reset per row, so parameters are consumed in order across
					// all rows: two rows with one parameter column use entries 0 and 1.
					if (paramIndex >= execContext.size()) {
						throw ErrorFactory.error("Unable to bind the parameter: {0}.",
								new Object[]{((TypedValue) col.getSource()).getText()});
					}

					ParamEntry param = execContext.get(paramIndex++);

					if (param == null) {
						throw ErrorFactory.error("Unable to bind the parameter: {0}.",
								new Object[]{((TypedValue) col.getSource()).getText()});
					}

					Object rawValue = param.getValue();
					// Streams are stored as they are; other parameter values are formatted with
					// the connection's format options and locale.
					if (rawValue instanceof InputStream) {
						data = rawValue;
					} else {
						data = ValueWrapper.format(rawValue, null, formatOptions, locale);
					}
				} else {
					data = this.convertValue(rowData[j].getValue(), j);
				}

				int index = table.indexOf(col.getName());
				// Insert columns that the table lacks are skipped without error.
				if (index != -1) {
					newRow.set(index, ValueHelper.convert(data, binSqlType));
				}
			}
			table.addRow(newRow);
		}

		// Returns the number of value rows, each of which was added.
		return values.size();
	}

	public int insertFromQuery(SelectStatement insertSource, ExecContext execContext) throws Exception {
		// The cursor opens before the try block but is closed in finally, also when the
		// column-count check throws.
		DbCursor cursor = new QueryBuilder().build(connectionManager, new Settings(insertSource)).execute(execContext);

		int count = 0;

		try {
			ColumnList<RowData> columns = expandColumns(insertSource);
			// Wildcards are expanded first, so SELECT * counts the source table's columns; SELECT
			// *, x over a three-column table gives four.
			if (columns.size() != table.getColumnCount()) {
				throw ErrorFactory.error("The query column count doesn't match the column count in the #TEMP table");
			}

			while (cursor.next()) {
				Vector<String> newRow = new Vector<>(table.getColumnCount());
				newRow.setSize(table.getColumnCount());

				for (int j = 0; j < columns.size(); j++) {
					// Values are copied by position and cast to String, so the cursor must return
					// strings or null.
					String value = (String) cursor.getValue(j);
					newRow.set(j, value);
				}

				table.addRow(newRow);
				count++;
			}
		} finally {
			cursor.close();
		}

		return count;
	}

	private String convertValue(ValueWrapper value, int index) throws Exception {
		Object data = value.getValue();
		// NULL values stay null, strings with a converter are converted as numbers or text by
		// their value type, and everything else is formatted with the locale.
		if ((value.getType() == ValueType.NULL)) {
			return null;
		} else if ((data instanceof String) && converters[index] != null) {
			if (value.getType() == ValueType.NUMBER) {
				return converters[index].convertNumber((String) data);
			} else {
				return converters[index].convertText((String) data);
			}
		} else {
			return value.format(null, locale);
		}
	}

	private ColumnList<RowData> expandColumns(SelectStatement select) throws Exception {
		ColumnList<RowData> ret = new ColumnList<>();
		ColumnList<RowData> items = select.getItems();

		for (int i = 0; i < items.size(); i++) {
			RowData columnSrc = items.get(i);
			if (columnSrc instanceof WildcardEntry) {
				ColumnInfo[] fromCols;
				// A temp-table source takes its columns from the temp table found on this
				// connection; any other source takes them from the connection metadata.
				if (TableUtils.isTempTable(select.getTable())) {
					fromCols = TempTable.find(connectionManager, select.getTableName()).getColumns();
				} else {
					SortOption sourceTable = select.getTable();
					fromCols = this.connectionManager.getColumns(sourceTable.getCatalog(), sourceTable.getSchema(), sourceTable.getName());
				}

				for (ColumnInfo colInfo : fromCols) {
					ret.add(new ColumnName(colInfo.getName()));
				}
			} else {
				ret.add(columnSrc);
			}
		}

		return ret;
	}
}
