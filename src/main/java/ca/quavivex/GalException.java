package ca.quavivex;

/**
 * Checked exception of the project. The two-argument form adds the detail to the message, so
 * getMessage() shows both.
 */
public class GalException extends Exception
{
	public GalException( String message )
	{
		super( message );
	}

	public GalException( String message, String detail )
	{
		super( message + " : " + detail );
	}
}
