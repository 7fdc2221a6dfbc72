/*
 * Hashes the text's UTF-8 bytes with MessageDigest and returns lowercase hex. A missing algorithm
 * or encoding surfaces as a RuntimeException.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 as lowercase hex, for the XEP-0078 digest and chat thread ids.
 */
public final class Sha1
{
	public static String sha1( String text )
	{
		try
		{
			byte [ ] hash = MessageDigest.getInstance( "SHA-1" ).digest( text.getBytes( "UTF-8" ) );
			StringBuffer buf = new StringBuffer( );
			for( int i = 0; i < hash.length; i++ )
			{
				// OR-ing with 0x100 gives three hex digits and dropping the first keeps two, so
				// 0x0a becomes "0a".
				buf.append( Integer.toHexString( ( hash[i] & 0xff ) | 0x100 ).substring( 1 ) );
			}
			return buf.toString( );
		}
		catch( NoSuchAlgorithmException e )
		{
			throw new RuntimeException( e.toString( ) );
		}
		catch( UnsupportedEncodingException e )
		{
			throw new RuntimeException( e.toString( ) );
		}
	}
}
