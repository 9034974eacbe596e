package WelneTo;

/** The URL of a row that an UPDATE changes, in a table that has a URL template: filled from the row read or the WHERE. */
public class UpdateStatementBuilder extends InsertStatementBuilder {
	public UpdateStatementBuilder(Builder builder) {
		super(builder);
	}
}
