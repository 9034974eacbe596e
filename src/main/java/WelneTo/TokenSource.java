/*
 * Abstract named-token source: subclasses map names to indices and back, report validity and
 * reset.
 */
package WelneTo;

public abstract class TokenSource
{

  public abstract void reset()
    throws ODataException;

  public abstract int indexOfName(String name);

  public abstract boolean isValid();

  public abstract String nameAt(int index)
    throws ODataException;

  public abstract String[] getTokens();
}
