/*
 * Resolves a name either to a class or to a ready object, and either call may fail with
 * ODataException.
 */
package WelneTo;

public interface ObjectResolver {
  Class loadClass(String className) throws ODataException;

  Object lookup(String name) throws ODataException;
}
