/*
 * Base of OData response writers: keeps the entity set name, the type namespace and an optional
 * column selection for subclasses to render, and rewraps flush failures as ODataException.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** A response writer of OData results: the rows of entitySetName, typed in namespace; all columns or the selection's. */
public abstract class ODataResultWriter extends BaseResponseWriter {
	public static class SelectItem {
		public String name;
	}

	public static class Selection {
		public List<SelectItem> items = new ArrayList<SelectItem>();
	}

	/**
	 * Starts as the base writer's content builder.
	 */
	protected StringBuilder output = content;
	public String entitySetName;
	public String namespace = "RSSBusDB";
	protected String indent = "  ";
	protected String childIndent = "    ";
	public Selection selection;

	protected String getMetadataNamespace() {
		return "http://docs.oasis-open.org/odata/ns/metadata";
	}

	@Override
	protected void flush(ResponseContext target) throws ODataException {
		try {
			super.flush(target);
		} catch (RequestException e) {
			throw new ODataException("rsb:response", e.getMessage());
		}
	}

	/**
	 * A null or empty selection means every column.
	 */
	protected boolean selectsAll(Selection selection) {
		return selection == null || selection.items.isEmpty();
	}
}
