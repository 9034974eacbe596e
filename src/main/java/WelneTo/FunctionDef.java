package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** A function or action of the service, under the name it is called by (its import's, when unbound). */
public class FunctionDef {
	public String name;
	/** The type it returns, null if it returns nothing. */
	public String returnType;
	public boolean bound;
	/** Bound to a collection: its first parameter is a Collection(...). */
	public boolean bindsCollection;
	public boolean action;
	/** The HTTP method its import names (m:HttpMethod), empty if none. */
	public String httpMethod;
	public List<ParamDef> params = new ArrayList<ParamDef>();
}
