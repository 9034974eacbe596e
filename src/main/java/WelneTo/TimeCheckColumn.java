package WelneTo;

/** A column that tells when a row last changed, by name, and how its value is read. */
public class TimeCheckColumn {
	public final String name;
	public final ValueKind.Kind kind;
	public final ResolverScope scope;

	public TimeCheckColumn(String name, ValueKind.Kind kind, ResolverScope scope) {
		this.name = name;
		this.kind = kind;
		this.scope = scope;
	}
}
