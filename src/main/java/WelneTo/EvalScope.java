package WelneTo;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates the expressions of a select list on the rows of a result, each row read through a cursor; an aggregate
 * (AVG) reduces the rows to one. The types of the table's columns (when known) give the types of the results.
 */
public class EvalScope {
	private final Session session;
	private final ColumnSetBuilder columns;
	private final String table;
	private final Converter converter = new Converter();

	public EvalScope(Session session, ColumnSetBuilder columns, String table) {
		this.session = session;
		this.columns = columns;
		this.table = table;
	}

	public Session getSession() {
		return session;
	}

	public Converter getConverter() {
		return converter;
	}

	/** The column of the table that an expression of that name is, null if none. */
	public ColumnInfo getColumnInfo(ExpressionColumn column) {
		return columns == null ? null : columns.findColumn(column.getName());
	}

	/** The value of a term on a row, as text. */
	static String valueOf(ColumnRef term, ItemAdapter row) throws Exception {
		ResultRow one = new ResultRow();
		one.add(row.getData());
		DbCursor cursor = one.toCursor();
		cursor.next();
		EvalScope scope = new EvalScope(null, null, null);
		return text(scope.operand(term).evaluateExpression(scope, cursor));
	}

	static String text(Object value) {
		return value instanceof BigDecimal ? DecimalUtils.format((BigDecimal) value) : value == null ? null : value.toString();
	}

	/** Sets the value of each expression of the select list on each row under its label. */
	public void apply(ResultRow result, SelectStatement select) throws Exception {
		List<ItemAdapter> rows = result.getRows();
		if (select.getExpressions().values().stream().anyMatch(e -> FunctionRegistry.isAggregateFunction(e.getName()))) {
			ItemData row = new ItemData();
			if (select.getColumns().size() > select.getExpressions().size()) {
				throw new ODataException("393218", "A select list with an aggregate may name no column outside one.");
			}
			for (ParamEntry item : select.getExpressions().values()) {
				if (!FunctionRegistry.isAggregateFunction(item.getName())) {
					throw new ODataException("393218", "[" + item.getLabel() + "] is not an aggregate, as the other items of the select list are.");
				}
				Operand argument = operand(((ExpressionColumn) item).getParams().get(0));
				String[] values = new String[rows.size()];
				String[] types = new String[rows.size()];
				DbCursor cursor = result.toCursor();
				for (int i = 0; cursor.next(); i++) {
					values[i] = text(argument.evaluateExpression(this, cursor));
					types[i] = String.valueOf(argument.resolveResultType(this).typeCode);
				}
				row.put(item.getLabel(), FunctionRegistry.aggregate(item.getName()).evaluate(values, types));
			}
			rows.clear();
			result.add(row);
			return;
		}
		DbCursor cursor = result.toCursor();
		for (ItemAdapter row : rows) {
			cursor.next();
			for (ParamEntry item : select.getExpressions().values()) {
				Object value = item instanceof ReferenceWrapper ? QueryEvaluator.matches(item.getTarget(), row) : operand(item).evaluateExpression(this, cursor);
				row.setValue(item.getLabel(), text(value));
			}
		}
	}

	/** The operand of a term: a function (EXPR for an operator), or a column or literal. */
	public Operand operand(ColumnRef term) {
		if (term instanceof ExpressionColumn) {
			ExpressionColumn e = (ExpressionColumn) term;
			List<Operand> operands = new ArrayList<Operand>();
			for (ColumnRef param : e.getParams()) {
				operands.add(operand(param));
			}
			return e.getName().equals("EXPR") ? new ExpressionFunction(e, operands) : new ExpressionBase(e, e.getName(), operands);
		}
		return new Operand() {
			public Object evaluateExpression(EvalScope scope, DbCursor cursor) {
				if (!(term instanceof ColumnName)) {
					return term.getValue().asString(null);
				}
				for (ColumnInfo column : cursor.getColumns()) {
					if (column.getName().equalsIgnoreCase(((ColumnName) term).getName())) {
						return cursor.getValue(column.getId());
					}
				}
				return null;
			}

			public TypeInfo resolveResultType(EvalScope scope) throws ODataException {
				if (term instanceof TypedValue && ((TypedValue) term).getType() == ValueType.NUMBER) {
					BigDecimal number = new BigDecimal(((TypedValue) term).getText());
					return number.scale() > 0 ? new TypeInfo(Types.DECIMAL, number.precision() + 2, number.precision(), number.scale()) : new TypeInfo(Types.INTEGER, 12, 10, 0);
				}
				ColumnInfo info = term instanceof ColumnName && columns != null ? columns.getColumn(((ColumnName) term).getName(), table) : null;
				if (info == null) {
					return TypeInfo.DEFAULT.create();
				}
				Integer scale = StringUtils.isEmpty(info.getProperty("NumericScale")) ? null : info.getScale();
				int[] sizes = TypeUtil.computeSizes(session, info.getType(), info.getSize(), info.getPrecision(), scale, false);
				return new TypeInfo(info.getType(), sizes[0], sizes[1], sizes[2]);
			}
		};
	}
}
