package WelneTo;

/** What gives the parameters of a procedure call, with their values. */
public interface ParamListSource {
	ParamList<ParamEntry> getParams();
}
