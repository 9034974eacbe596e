package WelneTo;

/** Finds types by name and kind; a jar opened from it finds the types in that jar. */
public interface TypeFinder {
	TypeFinder openJar(String jarPath) throws ODataException;

	ClassInfo findType(String className, int typeKind) throws ODataException;
}
