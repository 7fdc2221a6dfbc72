package unnamed;

/**
 * Raised when an action needs an XMPP session and there is none.
 */
public final class ChatException extends Exception
{
	/**
	 * Carries no message. LocationSearchScreen catches it and switches to the console chat.
	 */
	public ChatException( )
	{
		super( );
	}
}
