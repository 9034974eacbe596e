/*
 * Contract through which an error code and its message are passed on to a listener.
 */
package WelneTo;

public abstract interface EdiErrorListener
{
  public abstract void reportError(int errorCode, String message);
}
