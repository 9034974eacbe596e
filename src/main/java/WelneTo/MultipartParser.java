package WelneTo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Splits a multipart/mixed body (RFC 2046) into its parts: each part's MIME headers, content type and body. */
public class MultipartParser {
	private String headers = "", body = "";
	private int maxParts = -1;
	private final List<String[]> parts = new ArrayList<String[]>();

	/** The headers of the whole body; its Content-Type names the boundary. */
	public void setHeaders(String headers) {
		this.headers = StringUtils.nullToEmpty(headers);
	}

	public void setBody(String body) {
		this.body = StringUtils.nullToEmpty(body);
	}

	/** Settings as Name=value: MaxParts (-1 for all). */
	public void setConfig(String config) {
		Matcher m = Pattern.compile("(?i)MaxParts\\s*=\\s*(-?\\d+)").matcher(config);
		if (m.find()) {
			maxParts = Integer.parseInt(m.group(1));
		}
	}

	public void parse() throws ODataException {
		// The boundary may be quoted. It ends at a quote, a semicolon or white space.
		Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";\\s]+)").matcher(headers);
		if (!boundary.find()) {
			throw ErrorFactory.create("The multipart body has no boundary: " + headers);
		}
		parts.clear();
		// The leading "\r\n" lets a delimiter on the first line match like the others. A delimiter
		// must start a line and be followed by "--" or by spaces and the line end. Section 0 is
		// the preamble, and limit -1 keeps empty sections.
		String[] sections = ("\r\n" + body).split("\\r?\\n--" + Pattern.quote(boundary.group(1)) + "(?=--|[ \\t]*(\\r?\\n|$))", -1);
		// A section starting with "--" follows the closing delimiter and ends the parts. MaxParts
		// 0 gives no parts.
		for (int i = 1; i < sections.length && !sections[i].startsWith("--") && (maxParts < 0 || parts.size() < maxParts); i++) {
			// Headers and body split at the first blank line. The prefixed "\r\n" makes a part
			// with no headers split into "" and its body.
			String[] part = ("\r\n" + sections[i].replaceFirst("^[ \\t]*\\r?\\n", "")).split("\\r?\\n\\r?\\n", 2);
			parts.add(new String[] { part[0].trim(), part.length > 1 ? part[1] : "" });
		}
	}

	public int getPartCount() {
		return parts.size();
	}

	/** The part's Content-Type, "" if it has none. */
	public String getPartContentType(int part) {
		// Multiline and any case: the first Content-Type line of the part's headers wins.
		Matcher m = Pattern.compile("(?im)^content-type:[ \\t]*(.*?)[ \\t]*$").matcher(parts.get(part)[0]);
		return m.find() ? m.group(1) : "";
	}

	public String getPartBody(int part) {
		return parts.get(part)[1];
	}

	public String getPartHeaders(int part) {
		return parts.get(part)[0];
	}
}
