package WelneTo;

import java.util.ArrayDeque;
import java.util.Deque;

/** Builds the loop tags of the XML form of EDI; the text waits until the next segment takes it. */
public class XmlWriter {
	private final StringBuilder pending = new StringBuilder();
	private final Deque<String> open = new ArrayDeque<>();
	private StringBuilder tag;
	private String closing;

	public XmlWriter(EdiEventListener listener, Object settings) {
	}

	public void beginTag() {
		tag = new StringBuilder("<");
	}

	public void writeTag(String root, String element, int kind) {
		tag.append(element);
		open.push(element);
	}

	public void setName(String name) {
		tag.append(" name=\"").append(StringUtils.htmlEncode(name)).append('"');
	}

	public void finishTag() {
		pending.append(tag).append('>');
	}

	public void closeTag() {
		closing = open.pop();
	}

	public void endElement() {
		pending.append("</").append(closing).append('>');
	}

	String takePending() {
		String text = pending.toString();
		pending.setLength(0);
		return text;
	}
}
