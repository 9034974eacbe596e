package WelneTo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes the nodes of one column under a parent node: the entry names it registers (named, not exported, extended),
 * the node for an index (made or reused) and its start as a node bound to the row.
 */
public abstract class NodeFactoryBase {
	private final ParentNode owner;
	protected final ColumnInfo column;
	private final ItemData binding;
	final Set<String> names = new LinkedHashSet<String>();
	final Set<String> noExport = new LinkedHashSet<String>();
	final Set<String> extended = new LinkedHashSet<String>();

	protected NodeFactoryBase(ParentNode owner, ColumnInfo column, ItemData binding) {
		this.owner = owner;
		this.column = column;
		this.binding = binding;
	}

	public abstract void processEntry(String entryName, ValueTransformer datecal, ValueTransformer valueXForm, ValueTransformer elementXFormsArray, boolean noEntityExports) throws Exception;

	protected abstract FactNode getOrCreateNode(NodeCollection collection, int index, boolean convertDoc);

	protected abstract ResultNode initNode(FactNode fact, ResultNode acc) throws Exception;

	public abstract int getTypeCode();

	protected void registerName(String name) {
		names.add(name);
	}

	protected void registerNoExport(String name) {
		noExport.add(name);
	}

	protected void registerExtended(String name) {
		extended.add(name);
	}

	protected ParentNode getOwner() {
		return owner;
	}

	protected ItemData getBinding() {
		return binding;
	}
}
