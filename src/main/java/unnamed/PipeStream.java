package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reading end of a pipe: bytes written through PipeOutputStream are buffered here until read.
 * Readers wait for data and get -1 once the writer is closed and the buffer is drained.
 */
public final class PipeStream extends InputStream
{
	private PipeOutputStream source;
	private byte buffer[] = new byte[ 1024 ];
	private int pos;
	private int count;

	public PipeStream( )
	{
		super( );
	}

	/**
	 * Makes this stream the pipe of the given writer.
	 */
	public final void connect( PipeOutputStream out )
	{
		source = out;
		// Both ends are linked, so writes reach this buffer and reads can see when the writer
		// closes.
		out.pipe = this;
	}

	public final synchronized void write( int b )
	{
		ensureSpace( 1 );
		buffer[ count++ ] = ( byte ) b;
		// Wakes the readers waiting in waitForData.
		notifyAll();
	}

	public final synchronized void write( byte b[], int off, int len )
	{
		ensureSpace( len );
		System.arraycopy( b, off, buffer, count, len );
		count += len;
		notifyAll();
	}

	// Moves unread bytes to the front, and grows the buffer when they still do not fit
	private void ensureSpace( int len )
	{
		if( count + len <= buffer.length )
			return;

		byte data[] = buffer;

		// For example, with a buffer of 1024, pos 1000, count 1024 and len 100: the 24 unread
		// bytes plus 100 fit, so they are moved to the front in place. Otherwise the buffer
		// doubles, or grows to the exact size needed if that is larger.
		if( count - pos + len > buffer.length )
			data = new byte[ Math.max( buffer.length * 2, count - pos + len ) ];

		System.arraycopy( buffer, pos, data, 0, count - pos );
		buffer = data;
		count -= pos;
		pos = 0;
	}

	// Waits until there is something to read; false when the writer has closed and nothing is left
	private boolean waitForData( ) throws IOException
	{
		while( pos == count )
		{
			// Closing is checked only when the buffer is empty, so bytes written before close can
			// still be read.
			if( source.closed )
				return false;

			try
			{
				wait();
			}
			catch( InterruptedException ex )
			{
				throw new InterruptedIOException( );
			}
		}
		return true;
	}

	public final synchronized int read( ) throws IOException
	{
		if( !waitForData() )
			return -1;

		// Masking gives 0 to 255, so a byte of 0xff is not taken for -1, the end of stream.
		return buffer[ pos++ ] & 0xff;
	}

	/**
	 * Blocks only until at least one byte is there, then returns what is buffered (up to len).
	 */
	public final synchronized int read( byte b[], int off, int len ) throws IOException
	{
		// A zero-length read returns 0 at once, without waiting and even after close.
		if( len == 0 )
			return 0;

		if( !waitForData() )
			return -1;

		int n = Math.min( len, count - pos );
		System.arraycopy( buffer, pos, b, off, n );
		pos += n;
		return n;
	}
}
