package WelneTo;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/** What a response is written to: the output, its HTTP headers and settings, and the attributes a request reads. */
public class ResponseContext {
	public OutputStream output;
	public ServiceRequest request = new ServiceRequest(this);
	/** Named rows the writers may read, e.g. "_profile". */
	public final Hashtable<String, ResponseData> data = new Hashtable<String, ResponseData>();
	/** The resources the response may refer to (ResourceLocator), by file name. */
	public final Hashtable<String, Resource> resources = new Hashtable<String, Resource>();
	private final ItemAdapter settings = new ItemAdapter(new ItemData());
	private final Hashtable<String, HeaderSet> headers = new Hashtable<String, HeaderSet>();
	private final Hashtable<String, Vector<String>> attributes = new Hashtable<String, Vector<String>>();

	public ResponseContext(OutputStream output) {
		this.output = output;
		headers.put("_httpheaders", new HeaderSet());
	}

	public ItemAdapter getSettings() {
		return settings;
	}

	public Resource getResource(String name) {
		return resources.get(name);
	}

	public ResponseData getData(String name) {
		return data.get(name);
	}

	public HeaderSet getHeaders(String name) {
		return headers.get(name);
	}

	public String getAttribute(String name) {
		Vector<String> values = attributes.get(name);
		return values == null ? null : values.get(0);
	}

	public Vector<String> getAttributes(String name, boolean all) {
		return attributes.get(name);
	}

	public void addAttribute(String name, String value) {
		attributes.computeIfAbsent(name, k -> new Vector<String>()).add(value);
	}
}
