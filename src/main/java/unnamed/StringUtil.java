/*
 * Splits text on a separator and escapes the five XML special characters, building results in a
 * Vector or a StringBuffer.
 */
package unnamed;

import java.util.Vector;

/**
 * String helpers that CLDC lacks.
 */
public final class StringUtil
{
	/**
	 * The pieces between each occurrence of separator; null for null text.
	 */
	public static String [ ] split( String text, String separator )
	{
		if( text == null )
			return null;

		Vector parts = new Vector( );
		int start = 0;
		int end;
		// Each match adds the piece before it and resumes just past the separator, so "a,,b" split
		// on "," gives "a", "", "b".
		while( ( end = text.indexOf( separator, start ) ) >= 0 )
		{
			parts.addElement( text.substring( start, end ) );
			start = end + separator.length( );
		}
		// The tail after the last match is always added, so text without the separator yields one
		// element and "a," yields "a" and "".
		parts.addElement( text.substring( start ) );

		String [ ] result = new String[ parts.size( ) ];
		parts.copyInto( result );
		return result;
	}

	public static String escapeXml( String text )
	{
		StringBuffer buf = new StringBuffer( );
		for( int i = 0; i < text.length( ); i++ )
		{
			char c = text.charAt( i );
			switch( c )
			{
				case '&': buf.append( "&amp;" ); break;
				case '<': buf.append( "&lt;" ); break;
				case '>': buf.append( "&gt;" ); break;
				case '"': buf.append( "&quot;" ); break;
				case '\'': buf.append( "&apos;" ); break;
				default: buf.append( c );
			}
		}
		return buf.toString( );
	}
}
