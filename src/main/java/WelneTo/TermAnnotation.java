package WelneTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** A vocabulary annotation of a property: its term, its values by kind (String, Bool...) and its enum members. */
public class TermAnnotation {
	public String name;
	public Hashtable<String, String> values = new Hashtable<String, String>();
	public List<String> flags = new ArrayList<String>();
}
