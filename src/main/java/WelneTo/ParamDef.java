package WelneTo;

/** A parameter of a function or action. */
public class ParamDef {
	public String name;
	public String type;
}
