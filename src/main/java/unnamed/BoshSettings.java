package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Connection settings for the HTTP binding transport, stored as a byte record through serialize
 * and load.
 */
public final class BoshSettings
{
	public String url;
	public boolean proxy;
	public boolean polling;
	public int heartbeatInterval;
	public boolean hold;
	public boolean secure;
	public int requestId;
	public boolean pipelining;

	public BoshSettings()
	{
		url = "http://im.chat.example/httpBind/";
		proxy = false;
		polling = false;
		heartbeatInterval = 600;
		hold = true;
		secure = true;
		requestId = 0;
		pipelining = true;
	}

	public BoshSettings(boolean proxy, String url, boolean poll, int hb)
	{
		this.proxy = proxy;
		this.url = url;
		this.polling = poll;
		heartbeatInterval = hb;
		hold = true;
		secure = true;
		requestId = 0;
		pipelining = true;
	}

	/**
	 * Field order here is the record format; load must read the same order, and adding a field
	 * needs a version check there.
	 */
	public final byte [ ] serialize( ) throws IOException
	{
		ByteArrayOutputStream bos;
		DataOutputStream os;

		bos = new ByteArrayOutputStream( );
		os = new DataOutputStream( bos );
		os.writeBoolean( proxy );
		os.writeUTF( url );
		os.writeBoolean( polling );
		os.writeInt( heartbeatInterval );
		os.writeBoolean( hold );
		os.writeBoolean( secure );
		// The request id is stored as is; nothing here advances it.
		os.writeInt( requestId );
		os.writeBoolean( pipelining );
		os.close();
		return bos.toByteArray( );
	}

	/**
	 * version must parse as a float or NumberFormatException is thrown before anything is read.
	 */
	public final void load( final byte [ ] b, final String version ) throws IOException
	{
		ByteArrayInputStream bis;
		DataInputStream is;
		float ver;

		ver = Float.parseFloat(version);
		bis = new ByteArrayInputStream( b );
		is = new DataInputStream( bis );
		proxy = is.readBoolean( );
		url = is.readUTF( );
		polling = is.readBoolean( );
		heartbeatInterval = is.readInt( );
		hold = is.readBoolean();
		secure = is.readBoolean();
		requestId = is.readInt();
		// Records from versions below 1.8 lack the pipelining flag, so the field keeps its current
		// value.
		if(ver >= 1.8f)
			pipelining = is.readBoolean();
		is.close();
	}

	/**
	 * Setters return an error message or null; only setHeartbeatInterval can fail.
	 */
	public final String setProxy(boolean b)
	{
		proxy = b;
		return null;
	}

	public final String setPolling(boolean b)
	{
		polling = b;
		return null;
	}

	public final String setHold(boolean b)
	{
		hold = b;
		return null;
	}

	public final String setPipelining(boolean b)
	{
		pipelining = b;
		return null;
	}

	public final String setSecure(boolean b)
	{
		secure = b;
		return null;
	}

	public final String setUrl(String s)
	{
		url = s;
		return null;
	}

	/**
	 * On a non-numeric string the old interval stays and the message is returned.
	 */
	public final String setHeartbeatInterval( String s)
	{
		try
		{
			heartbeatInterval = Integer.parseInt( s );
		}
		catch( NumberFormatException nfe )
		{
			return "Bad HeartBeat Interval";
		}
		return null;
	}


	public final String setRequestId(int id)
	{
		requestId = id;
		return null;
	}
}
