package unnamed;

/**
 * Receiver for the answer to an HTTP request, or for the error that stopped it.
 */
public interface HttpCallback
{
	public void onError( final String message );
	public void onData( final byte [ ] data );
}
