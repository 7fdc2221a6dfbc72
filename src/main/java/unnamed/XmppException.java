package unnamed;

/**
 * Raised when the server's XML is not what the protocol expects.
 */
public final class XmppException extends Exception
{
	/**
	 * Carries only a message; callers pass the parser's message text, not the exception itself.
	 */
	public XmppException( String message )
	{
		super( message );
	}
}
