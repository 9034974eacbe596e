package WelneTo;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads a SharePoint contextinfo response (XML): whether it has an element at a path of names (/a/b, matched by local
 * name whatever their prefix), selects one, and gives the text of the selected element's child elements by position
 * (0: FormDigestTimeoutSeconds, 1: FormDigestValue).
 */
public class ContextInfoParser {
	private Document document;
	private Element selected;

	public void parse(String data) throws ODataException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// A document with a DOCTYPE declaration fails to parse.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(data)));
		} catch (Exception e) {
			throw ErrorFactory.create("The context information could not be read: " + e.getMessage());
		}
		// Until selectNode is called, values are read from the children of the root element.
		selected = document.getDocumentElement();
	}

	private Element find(String path) throws ODataException {
		try {
			return (Element) XPathFactory.newInstance().newXPath().evaluate(path.replaceAll("([^/]+)", "*[local-name()='$1']"), document, XPathConstants.NODE);
		} catch (Exception e) {
			throw ErrorFactory.create("The path " + path + " could not be read: " + e.getMessage());
		}
	}

	public boolean hasNode(String path) throws ODataException {
		return find(path) != null;
	}

	public void selectNode(String path) throws ODataException {
		selected = find(path);
		if (selected == null) {
			throw ErrorFactory.create("The context information has no element " + path + ".");
		}
	}

	public String getValue(int index) {
		// An index beyond the selected element's child elements throws.
		return EdmxParser.children(selected, null).get(index).getTextContent().trim();
	}
}
