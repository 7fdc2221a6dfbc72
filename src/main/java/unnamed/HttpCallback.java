package unnamed;

/**
 * Receiver for text and binary data from an HTTP exchange.
 */
public interface HttpCallback
{
	public void onMessage( final String text );
	public void onData( final byte [ ] data );
}
