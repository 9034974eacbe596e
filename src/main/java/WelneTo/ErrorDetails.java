/*
 * Holds an error's name, message, numeric code and cause, set once by the constructor and only
 * read back; the no-argument form leaves every reference null and code zero.
 */
package WelneTo;

public class ErrorDetails
{
	private String message;
	private int code;
	private String name;
	private Throwable cause;

	public ErrorDetails()
	{
		this(null, null, 0, null);
	}

	public ErrorDetails(String name, String message, int code, Throwable cause)
	{
		this.name = name;
		this.message = message;
		this.code = code;
		this.cause = cause;
	}

	public String getName()
	{
		return this.name;
	}

	public Throwable getCause()
	{
		return this.cause;
	}

	public String getMessage()
	{
		return this.message;
	}

	public int getCode()
	{
		return this.code;
	}
}
