package unnamed;

/**
 * Holds a host and port; connected starts true before any socket exists.
 */
public abstract class Endpoint
{
	public String host;
	public ScrollingText socket;
	public boolean connected;
	public int port;

	public Endpoint( final String h, final int p )
	{
		host = h;
		port = p;
		socket = null;
		connected = true;
	}

	public final void connect( final int timeoutMs )
	{
		socket = new ScrollingText( host, timeoutMs );
	}

	/**
	 * Safe to call before connect, since a null socket is skipped.
	 */
	public final void disconnect( )
	{
		if( socket != null )
			socket.advance( );
	}
}
