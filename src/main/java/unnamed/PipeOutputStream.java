/*
 * An OutputStream that hands every write to a connected PipeStream. Writes fail until pipe is set
 * or once the stream is closed.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class PipeOutputStream extends OutputStream
{
	public PipeStream pipe;
	public boolean closed;

	public PipeOutputStream( )
	{
		super( );
	}


	public final void write( int b ) throws IOException
	{
		if( pipe == null )
			throw new IOException( "Not connected" );

		if( closed )
			throw new IOException( "Pipe closed" );

		pipe.write( b );
	}

	public final void write( byte b[], int off, int len ) throws IOException
	{
		if( pipe == null )
			throw new IOException( "Not connected" );

		if( closed )
			throw new IOException( "Pipe closed" );

		pipe.write( b, off, len );
	}

	public final void flush( ) throws IOException
	{
	}

	/**
	 * Sets closed, then wakes every thread waiting on the pipe's monitor. It does nothing if the
	 * pipe was never connected.
	 */
	public final void close( ) throws IOException
	{
		if( pipe != null )
		{
			closed = true;
			synchronized( pipe )
			{
				pipe.notifyAll();
			}
		}
	}
}
