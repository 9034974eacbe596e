package WelneTo;

import java.util.Hashtable;

/** The parameters of a procedure call that go into the body under one name, and the table they stand for. */
public class ParamGroup {
	public String table;
	public String name;
	public Hashtable<ParamEntry, RoutineParam> params = new Hashtable<ParamEntry, RoutineParam>();
}
