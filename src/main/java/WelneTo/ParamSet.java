package WelneTo;

/** The parameters of a procedure in order, and by name without regard to case. */
public class ParamSet {
	private final RoutineParam[] params;

	public ParamSet(RoutineParam[] params) {
		this.params = params;
	}

	public int getCount() {
		return params.length;
	}

	public RoutineParam getAt(int index) {
		return params[index];
	}

	public String getNameAt(int index) {
		return params[index].getName();
	}

	public RoutineParam getByName(String name) {
		for (RoutineParam param : params) {
			if (param.getName().equalsIgnoreCase(name)) {
				return param;
			}
		}
		return null;
	}
}
