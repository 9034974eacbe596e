package WelneTo;

import java.util.ArrayList;

/** A list of terms; as the expand of a query, the set it is read from, the navigation it expands and whether it is flattened. */
public class ParamList<T> extends ArrayList<T> {
	private String sourceSet;
	private String navigationProperty;
	private boolean flatten = true;

	public void setSourceSet(String sourceSet) {
		this.sourceSet = sourceSet;
	}

	public void setNavigationProperty(String navigationProperty) {
		this.navigationProperty = navigationProperty;
	}

	public void setFlatten(boolean flatten) {
		this.flatten = flatten;
	}

	/** Gives a query's options the navigation to expand and, unless flattened, the source set's navigation expanded under it. */
	public void applyTo(QueryOptions options) {
		if (navigationProperty != null) {
			options.setNavigationName(navigationProperty);
			options.nestedExpandNavigationName = flatten ? null : sourceSet;
		}
	}
}
