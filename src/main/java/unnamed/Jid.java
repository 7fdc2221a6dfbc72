/*
 * Splits an address of the form node@domain/resource into its parts and rebuilds bare or full
 * address strings from them. It also converts between raw node text and backslash escape
 * sequences, using a fixed table of characters.
 */
package unnamed;

/**
 * Class for XMPP addresses - represents node, domain, and resource (nick) portions of an address.
 */
public final class Jid
{
	public String domain;
	public String node;
	private String resource;

	public Jid( final String s )
	{
		// Without '@', i is -1, so the '/' search starts at 0 and the domain starts at 0. For
		// example "user@host/res" gives node "user", domain "host" and resource "res", while
		// "host" gives a null node and domain "host".
		int i = s.indexOf( '@' );
		int j = s.indexOf( '/', i );
		if( i == -1 )
		{
			node = null;
		}
		else
		{
			node = s.substring( 0, i );
		}
		if( j == -1 )
		{
			domain = s.substring( i + 1 );
			resource = null;
		}
		else
		{
			domain = s.substring( i + 1, j );
			resource = s.substring( j + 1 );
		}
	}

	/**
	 * Both node and domain must be non-empty, so a domain-only address is not valid.
	 */
	public final boolean isValid()
	{
		if(domain == null || domain.equals(""))
			return false;
		if(node == null || node.equals(""))
			return false;
		return true;
	}

	public final String getNode( )
	{
		return unescape( node );
	}

	/**
	 * A null node gives just the domain, with no '@'.
	 */
	public final String getBareJid( )
	{
		String address = "";

		if( node != null )
			address += new StringBuffer( ).append( node ).append( "@" ).toString( );

		address += domain;
		return address;
	}

	public final String getUnescapedBareJid( )
	{
		// Unescapes the whole bare address, so escapes in the domain are decoded too.
		return unescape( getBareJid( ) );
	}

	// Turns backslash escape sequences back into the characters they stand for
	private static String unescape( String s )
	{
		if(s == null)
			return null;

		char c, c1, c2;
		char ac[];
		int i, len;
		StringBuffer buf;

		ac = s.toCharArray( );
		buf = new StringBuffer( ac.length );
		len = ac.length;

		for(i = 0; i < len; i++)
		{
			c = s.charAt( i );

			// An escape needs a backslash followed by two more characters. A trailing backslash
			// with fewer than two characters after it is copied as is.
			if((c == '\\') && ((i + 2) < len))
			{
				c2 = ac[i + 1];
				c1 = ac[i + 2];
				if(c2 == '2')
				{
					switch(c1)
					{
						case 'f':
							buf.append( '/' );
							i += 2;
							break;

						case '6':
							buf.append( '&' );
							i += 2;
							break;

						case '7':
							buf.append( '\'' );
							i += 2;
							break;

						case '2':
							buf.append( '"' );
							i += 2;
							break;

						case '0':
							buf.append( ' ' );
							i += 2;
							break;

						default:
							// For an unknown code only the backslash is copied, without skipping,
							// so the next two characters are handled on later passes.
							buf.append( c );
							break;
					}
				}
				else if(c2 == '3')
				{
					switch(c1)
					{
						case 'c':
							buf.append( '<' );
							i += 2;
							break;

						case 'a':
							buf.append( ':' );
							i += 2;
							break;

						case 'e':
							buf.append( '>' );
							i += 2;
							break;

						default:
							buf.append( c );
							break;
					}
				}
				else if ((c2 == '4') && (c1 == '0'))
				{
					buf.append( "@" );
					i += 2;
				}
				else if ((c2 == '5') && (c1 == 'c'))
				{
					buf.append( "\\" );
					i += 2;
				}
				else
				{
					buf.append( c );
				}
			}
			else
			{
				buf.append( c );
			}
		}
		return buf.toString( );
	}

	public final String getFullJid( )
	{
		String address = getBareJid( );

		if( resource != null )
			address += new StringBuffer( ).append( "/").append( resource ).toString( );

		return address;
	}

	/**
	 * Resources are ignored; throws if the other's node is null.
	 */
	public final boolean matchesExactly( Jid other )
	{
		if( other.node.equals( node ) && other.domain.equals( domain ) )
			return true;
		else
			return false;
	}

	public final boolean matchesIgnoreCase( final Jid other )
	{
		// Returns false when this address lacks a node or domain, but null parts in other would
		// throw.
		if(node == null || domain == null)
			return false;

		if( other.node.toLowerCase( ).equals( node.toLowerCase( )) && other.domain.toLowerCase( ).equals( domain.toLowerCase( )) )
			return true;
		else
			return false;
	}

	// Replaces characters not allowed in an address node with backslash escape sequences
	public static String escape( String s )
	{
		if(s == null)
			return null;

		char c;
		int i, len;
		StringBuffer buf;
		boolean flag;
		String code;

		buf = new StringBuffer( s.length( ) + 8 );
		len = s.length( );
		for(i = 0; i < len; i++)
		{
			flag = false;
			code = null;
			c = s.charAt( i );
			switch(c)
			{
				case ' ':
				case '\t':
					code = "\\20";
					break;

				case '"':
					code = "\\22";
					break;

				case '&':
					code = "\\26";
					break;

				case '\'':
					code = "\\27";
					break;

				case '/':
					code = "\\2f";
					break;

				case ':':
					code = "\\3a";
					break;

				case '<':
					code = "\\3c";
					break;

				case '>':
					code = "\\3e";
					break;

				case '@':
					code = "\\40";
					break;

				case '\\':
					code = "\\5c";
					break;

				default:
					flag = true;
					break;
			}
			if(flag)
				buf.append( c );
			else
				buf.append( code );
		}
		return buf.toString( );
	}

	public final boolean isDefaultServer( )
	{
		// A null domain is also treated as the default server.
		if(domain == null || domain.equals("im.chat.example"))
			return true;

		return false;
	}
}
