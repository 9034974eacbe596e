/*
 * Parses a SCHEMA statement from a token sequence into a schema name and an IF NOT EXISTS flag;
 * clone builds an empty instance and copies both through copyFrom.
 */
package WelneTo;

public class CreateSchemaStatement extends QueryOption {
	private boolean ifNotExists = false;
	private String schemaName = "";

	public CreateSchemaStatement(ProviderConfig aConfig) {
		super(aConfig);
	}

	public CreateSchemaStatement(Settings seq, ProviderConfig aConfig) throws ODataException {
		super(aConfig);
		// Skips the leading keyword, so the sequence must be positioned on it.
		seq.skip();
		seq.expect("SCHEMA");
		Token t = seq.peek();
		if (t.is("IF")) {
			seq.skip(); //IF
			seq.expect("NOT");
			seq.expect("EXISTS");
			ifNotExists = true;
			t = seq.peek();
		}
		// Whichever token follows SCHEMA, or EXISTS when that clause is present, becomes the name;
		// an end token here means no name was given.
		if (t.isEnd()) {
			throw seq.error(StringUtils.format("Expected schema name but statement ended prematurely."));
		}
		schemaName = t.value;
		seq.skip();
	}

	public String getSchemaName() {
		return schemaName;
	}

	public boolean isIfNotExists() {
		return ifNotExists;
	}

	@Override
	public void visit(QueryVisitor aVisitor) throws Exception {
	}

	@Override
	public Object clone() {
		CreateSchemaStatement copy = new CreateSchemaStatement(null);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	protected void copyFrom(QueryOption src) {
		super.copyFrom(src);
		CreateSchemaStatement sourceStat = (CreateSchemaStatement) src;
		ifNotExists = sourceStat.ifNotExists;
		schemaName = sourceStat.schemaName;
	}
}
