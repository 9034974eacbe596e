package WelneTo;

/** The URL of a row that a DELETE removes, in a table that has a URL template: filled from the row read or the WHERE. */
public class DeleteStatementBuilder extends InsertStatementBuilder {
	public DeleteStatementBuilder(Builder builder) {
		super(builder);
	}
}
