package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** An OData v2/v3 association set: its ends and the end it leads to. */
public class AssociationSet {
	public List<AssociationEnd> ends = new ArrayList<AssociationEnd>();
	public AssociationEnd target;
}
