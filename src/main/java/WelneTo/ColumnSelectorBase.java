package WelneTo;

/** The base of the providers that choose the columns read to address the rows of an UPDATE or DELETE. */
public abstract class ColumnSelectorBase {
	/** Whether the rows' ETags are read too: when the query asks for them. */
	protected boolean needsEtag(boolean includeEtag) {
		return includeEtag;
	}
}
