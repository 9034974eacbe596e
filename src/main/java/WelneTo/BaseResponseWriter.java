package WelneTo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes the rows of a result to a response: the headers, one writeRow per row, then the end of the document.
 * columnOptions holds the columns to write ("*": those of the rows), filters the only ones to keep (none: all).
 */
public abstract class BaseResponseWriter {
	public static class ColumnOption {
		public String label;
		public String format;
	}

	protected StringBuilder content = new StringBuilder();
	public Hashtable<String, Object> filters = new Hashtable<String, Object>();
	/** In the order given: the order in which the columns are written. */
	public java.util.LinkedHashMap<String, ColumnOption> columnOptions = new java.util.LinkedHashMap<String, ColumnOption>();
	public boolean useGlobalColumns;
	public boolean raw;

	public BaseResponseWriter() {
		columnOptions.put("*", new ColumnOption());
	}

	/** Writes the rows of a result (e.g. of a SELECT) as a whole document, also when there are none. */
	public void write(ResponseContext context, DbCursor rows) throws RequestException {
		writeHeaders(context);
		for (ItemAdapter row : Statement.rows(rows).getRows()) {
			writeRow(context, new ResponseData(row));
		}
		writeFooter(context);
	}

	public abstract void writeRow(ResponseContext context, ResponseData data) throws RequestException;

	public void writeHeaders(ResponseContext context) throws RequestException {
	}

	protected void writeFooter(ResponseContext context) throws RequestException {
		flush(context);
	}

	protected void flush(ResponseContext context) throws RequestException {
		try {
			if (context.output != null) {
				context.output.write(TextEncoder.toUtf8Bytes(content.toString()));
				context.output.flush();
			}
			content.setLength(0);
		} catch (java.io.IOException e) {
			throw new RequestException(StringUtils.getMessage(e), e);
		}
	}

	/** The value as the text of a JSON string. */
	protected String formatValue(String value) {
		String json = new com.google.gson.Gson().toJson(StringUtils.nullToEmpty(value));
		return json.substring(1, json.length() - 1);
	}

	protected Vector<String> getColumns() {
		return new Vector<String>(columnOptions.keySet());
	}

	protected String formatTitle(String column) {
		ColumnOption option = columnOptions.get(column);
		return option == null ? null : option.label;
	}

	protected String getFormat(String column) {
		ColumnOption option = columnOptions.get(column);
		return option == null ? null : option.format;
	}

	protected String applyFormat(String value, String format) {
		return StringUtils.format(format, value);
	}
}
