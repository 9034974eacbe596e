package WelneTo;

/** Resolves a class name of a kind when the step before it in a chain could not (e.g. a TypeFinder's findType). */
public interface FallbackResolver {
	ClassInfo resolveClass(String name, int type) throws ODataException;
}
