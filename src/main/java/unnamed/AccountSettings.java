package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One stored account: server, login and a roster cache that is not part of the record.
 */
public final class AccountSettings
{
	public int recordId;
	public String host;
	public int port;
	public String username;
	public String password;
	public boolean newAccount;
	public RosterCache roster;

	public AccountSettings(int id)
	{
		host = "im.chat.example";
		port = 5222;
		username = "";
		password = "";
		newAccount = false;
		recordId = id;
		roster = new RosterCache( );
	}

	/**
	 * Field order is the record format that deserialize reads back.
	 */
	public final byte [ ] serialize( ) throws IOException
	{
		ByteArrayOutputStream bos;
		DataOutputStream os;

		bos = new ByteArrayOutputStream( );
		os = new DataOutputStream( bos );
		os.writeUTF( host );
		os.writeInt( port );
		os.writeUTF( username );
		os.writeUTF( password );
		os.writeBoolean( newAccount );
		os.close();
		return bos.toByteArray( );
	}

	public final void deserialize( final byte [ ] b ) throws IOException
	{
		ByteArrayInputStream bis;
		DataInputStream is;

		bis = new ByteArrayInputStream( b );
		is = new DataInputStream( bis );
		host = is.readUTF( );
		port = is.readInt( );
		username = is.readUTF( );
		password = is.readUTF( );
		newAccount = is.readBoolean( );
		is.close();
	}

	/**
	 * A name under three characters or with a space is rejected and the old name kept; accepted
	 * names are stored in lower case.
	 */
	public final String setUsername( String u )
	{
		if( u.length( ) < 3 )
			return "username must be at least 3 chars";

		if( u.indexOf( ' ' ) >= 0 )
			return "username must not contain spaces";

		username = u.toLowerCase( );

		return null;
	}

	/**
	 * Only length is checked; the password is stored unchanged.
	 */
	public final String setPassword( String p )
	{
		if( p.length( ) < 3 )
			return "password must be at least 3 chars";

		password = p;

		return null;
	}

	public final String setHost( String h )
	{
		host = h;

		return null;
	}

	/**
	 * On a non-numeric string the old port stays and the message is returned.
	 */
	public final String setPort( String p )
	{
		try
		{
			port = Integer.parseInt( p );
		}
		catch(NumberFormatException e)
		{
			return "Bad port number";
		}

		return null;
	}

	public final String setNewAccount(boolean v)
	{
		newAccount = v;
		return null;
	}

	/**
	 * Port and the new-account flag are not checked; empty strings count as missing.
	 */
	public final boolean isComplete( )
	{
		if( username == null || "".equals( username ) )
			return false;

		if( password == null || "".equals( password ) )
			return false;

		if( host == null || "".equals( host ) )
			return false;

		return true;
	}

	/**
	 * No username and no password: the new-account path from the welcome screen.
	 */
	public final boolean isEmpty( )
	{
		return "".equals( username ) && "".equals( password );
	}

	/**
	 * Drops cached roster data, for example before a new connection.
	 */
	public final void resetRoster()
	{
		roster = new RosterCache( );
	}
}
