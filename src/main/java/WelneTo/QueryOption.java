package WelneTo;

/** The options of a query on a table: the table, and whether its rows are read with their ETags. */
public class QueryOption {
	private final SortOption order;
	private final boolean includeEtag;

	public QueryOption(SortOption order, boolean includeEtag) {
		this.order = order;
		this.includeEtag = includeEtag;
	}

	/** The table queried. */
	public SortOption getOrder() {
		return order;
	}

	public boolean isIncludeEtag() {
		return includeEtag;
	}
}
