/*
 * Holds the HTTP binding and connection options (URL, proxy and polling flags, heartbeat interval,
 * auto-connect, the version10 flag, log mask, sound) and turns them into a byte record and back.
 * serialize and load use the same field order, so any new field must be added at the same position
 * in both. The setters return null on success or an error message for the user.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BoshSettings
{
	public String url;
	public boolean proxy;
	public boolean polling;
	public int heartbeatInterval;
	public boolean autoConnect;
	public boolean version10;
	public int logMask;
	public boolean soundEnabled;

	public BoshSettings()
	{
		url = "http://im.chat.example/httpBind/";
		proxy = false;
		polling = false;
		heartbeatInterval = 600;
		autoConnect = true;
		version10 = true;
		logMask = 0;
		soundEnabled = true;
	}

	/**
	 * Everything not passed in gets the same defaults as the no-argument constructor.
	 */
	public BoshSettings(boolean proxy, String url, boolean poll, int hb)
	{
		this.proxy = proxy;
		this.url = url;
		this.polling = poll;
		heartbeatInterval = hb;
		autoConnect = true;
		version10 = true;
		logMask = 0;
		soundEnabled = true;
	}

	/**
	 * Writes fields in the order load reads them; the sound flag comes last so older records
	 * simply end before it.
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
		os.writeBoolean( autoConnect );
		os.writeBoolean( version10 );
		os.writeInt( logMask );
		os.writeBoolean( soundEnabled );
		os.close();
		return bos.toByteArray( );
	}

	/**
	 * version is parsed as a float, so a non-numeric string throws NumberFormatException before
	 * any field is read. For example "1.7" reads seven fields and leaves soundEnabled as it was,
	 * while "1.8" reads all eight.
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
		autoConnect = is.readBoolean();
		version10 = is.readBoolean();
		logMask = is.readInt();
		// Records from versions below 1.8 lack the sound flag, so the field keeps its current
		// value.
		if(ver >= 1.8f)
			soundEnabled = is.readBoolean();
		is.close();
	}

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

	public final String setAutoConnect(boolean b)
	{
		autoConnect = b;
		return null;
	}

	public final String setSoundEnabled(boolean b)
	{
		soundEnabled = b;
		return null;
	}

	public final String setVersion10(boolean b)
	{
		version10 = b;
		return null;
	}

	public final String setUrl(String s)
	{
		url = s;
		return null;
	}

	/**
	 * On a non-numeric string the old interval is kept and the message is returned; zero or
	 * negative values are stored as given.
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


	public final String setLogMask(int mask)
	{
		logMask = mask;
		return null;
	}
}
