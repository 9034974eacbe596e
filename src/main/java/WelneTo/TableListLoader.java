package WelneTo;

import java.util.HashSet;

/**
 * Reads the service document (JSON, or AtomPub XML) into the list of tables: a row per entity set, singleton or
 * function import that it offers (TableName, other:TableHref resolved on the service URL, other:TableKind), only those
 * that the table name filter names when one is given. In feed mode the document is a feed (read as MetadataLoader
 * reads it): the one table, at the service URL.
 */
public class TableListLoader extends ResponseHandler {
	public String serviceUrl;
	private final DataStore dataStore;
	private final StringBuilder document = new StringBuilder();
	private HashSet<String> tables;
	private boolean feed;

	public TableListLoader(DataStore dataStore) {
		this.dataStore = dataStore;
	}

	/** The document is always read whole. */
	public void setLoadComplete(boolean loadComplete) {
	}

	public void setTableFilter(HashSet<String> tables) {
		this.tables = tables;
	}

	public void setFeed(boolean feed) {
		this.feed = feed;
	}

	public void createTables() throws ODataException {
		if (feed) {
			MetadataLoader loader = new MetadataLoader();
			loader.setUrl(EntityBodyBuilder.normalizeUrl(serviceUrl));
			loader.parse(document.toString());
			loader.complete();
			// In feed mode, the first entity set of the first schema names the one table, and its
			// href is the service URL itself.
			add(loader.getMetadata().schemas.get(0).entitySets.get(0).name, EntityBodyBuilder.normalizeUrl(serviceUrl), "EntitySet");
			return;
		}
		// A document whose first non-blank character is '<' is read as AtomPub XML; anything else
		// is read as JSON.
		boolean xml = document.toString().trim().startsWith("<");
		NodeCursor cursor = new NodeCursor(null, null);
		cursor.setFormat(xml ? 0 : NodeCursor.FORMAT_JSON);
		cursor.setInput(document.toString());
		try {
			cursor.parse();
			// XML lists its collections under /service/workspace, and JSON lists them in the value
			// array.
			cursor.setXPath(xml ? "/service/workspace" : "/json/value");
		} catch (RuntimeException e) {
			// A parse or path failure becomes an ODataException that keeps the parser's message.
			throw ErrorFactory.create("The service document could not be read: " + e.getMessage());
		}
		for (Object o : cursor.getChildren()) {
			XmlElement table = (XmlElement) o;
			if (!xml) {
				// A JSON entry without a kind is taken as an entity set.
				add(value(table, "name"), value(table, "url"), StringUtils.defaultIfEmpty(value(table, "kind"), "EntitySet"));
			} else if (table.getLocalName().equals("collection")) {
				// An XML collection with a null or empty title is named by its href.
				add(StringUtils.defaultIfEmpty(value(table, "title"), value(table, "href")), value(table, "href"), "EntitySet");
			}
		}
	}

	private void add(String name, String href, String kind) throws ODataException {
		// A null filter lets every table through; names are matched by HashSet.contains, so case
		// counts.
		if (tables == null || tables.contains(name)) {
			dataStore.set("TableName", name);
			// A relative href is resolved against the service URL.
			dataStore.set("other:TableHref", EntityBodyBuilder.resolveUrl(serviceUrl, href));
			dataStore.set("other:TableKind", kind);
			dataStore.writeRow();
		}
	}

	/** An attribute of the element, else the text of its child of that (local) name; null if it has neither. */
	private static String value(XmlElement node, String name) {
		// Attributes are looked up before child elements, so an attribute wins over a child of the
		// same name.
		for (Object a : node.properties) {
			if (((XmlAttribute) a).getName().equals(name)) {
				return ((XmlAttribute) a).getValue();
			}
		}
		for (Object c : node.getChildList()) {
			if (((XmlElement) c).getLocalName().equals(name)) {
				return ((XmlElement) c).getText().trim();
			}
		}
		return null;
	}

	@Override
	public void parse(String body) {
		// The body may arrive in several pieces; they are joined here and read only in
		// createTables.
		document.append(body);
	}

	/** The tables are written by createTables, once the whole document is in. */
	@Override
	public void finish() {
	}
}
