/*
 * Immutable holder for one selected column: its expression, value type, sort direction and whether
 * it appears in the final result.
 */
package WelneTo;

public class ColumnSelection implements QueryElement {

	private final ColumnRef m_expression;
	private final ValueType m_dataType;
	private final boolean m_descending;
	private final boolean m_visible;

	public ColumnSelection(ColumnRef expression, ValueType dataType, boolean descending, boolean visible) {
		m_expression = expression;
		m_dataType = dataType;
		m_descending = descending;
		m_visible = visible;
	}

	public String getColumnName() {
		// A name comes only from a RowData expression or from the string value of a TypedValue;
		// any other kind of expression gives null.
		if (m_expression instanceof RowData) {
			return ((RowData)m_expression).getName();
		}
		else if (m_expression instanceof TypedValue) {
			return ((TypedValue)m_expression).getValue().asString(null);
		}

		return null;
	}

    public ValueType getValueType() {
		return m_dataType;
	}

	public ColumnRef getExpression() {
		return m_expression;
	}

	public boolean isDescending() {
		return m_descending;
	}

	/**
	* Indicates whether the column is to be included in the final result of the query.
	*/
	public boolean isVisible() {
		return m_visible;
	}

	@Override
	public Object clone() {
		// The clone shares the same expression and type objects with this one rather than cloning
		// them.
		return new ColumnSelection(m_expression, m_dataType, m_descending, m_visible);
    }
}
