/*
 * Writes each segment as XML into the caller's StringBuilder. It first takes any loop tags that
 * the given XmlWriter has queued, so those tags land before the segment. The root element opened
 * by getInterchangeHeader is closed after the UNZ segment, so UNZ must be the last segment
 * written.
 */
package WelneTo;

/**
 * The XML form of an EDIFACT interchange: a root element holding Segment elements (tag attribute) with Element and
 * Component children, and Loop elements.
 */
public class XmlFormat extends EdifactFormat {
	public String rootName = "Interchange";
	private boolean trimEmpty;
	private XmlWriter xmlWriter;

	public XmlFormat(Delimiters d) {
		super(d);
	}

	@Override
	public String getInterchangeHeader() {
		return "<?xml version=\"1.0\"?><" + rootName + ">";
	}

	public void setEmptyElementPolicy(boolean trim) {
		trimEmpty = trim;
	}

	public void setXmlWriter(XmlWriter writer) {
		xmlWriter = writer;
	}

	public void writeSegment(Segment segment, boolean includeEmpty, boolean expandQualifiers, StringBuilder out, XmlWriter writer) {
		out.append(writer.takePending());
		out.append("<Segment tag=\"").append(StringUtils.htmlEncode(segment.getTag())).append("\">");
		int count = segment.getFieldCount();
		// Trailing empty fields are dropped unless empty fields are wanted and trimming is off.
		// For example, fields A, empty, empty give a single Element.
		while ((!includeEmpty || trimEmpty) && count > 0 && segment.getField(count - 1).isEmpty())
			count--;
		for (int i = 0; i < count; i++) {
			Field f = segment.getField(i);
			// A field with no repeats still writes one Element.
			for (int r = 0; r < Math.max(1, f.getRepeatCount()); r++) {
				f.selectRepeat(r);
				out.append("<Element>");
				ComponentList c = f.getComponents();
				if (c.getCount() == 0)
					out.append(StringUtils.htmlEncode(f.getValue()));
				for (int k = 0; k < c.getCount(); k++)
					out.append("<Component>").append(StringUtils.htmlEncode(c.getComponent(k).getValue())).append("</Component>");
				out.append("</Element>");
			}
		}
		out.append("</Segment>");
		if (segment.getTag().equals("UNZ"))
			out.append("</").append(rootName).append('>');
	}
}
