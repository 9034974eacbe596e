package WelneTo;

/** A page provider that fetches each page through a call back into the operation, with a page size it is told. */
public class CallbackPageProvider extends PageProvider {
	private boolean skipPageFetch;
	private int pageSize;

	public void setSkipPageFetch(boolean skipPageFetch) {
		this.skipPageFetch = skipPageFetch;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
