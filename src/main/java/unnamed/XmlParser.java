package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull reader over kXML2 that moves from tag to tag, skipping text. Namespaces are off, so names
 * keep their prefix (stream:stream) and xmlns declarations read as attributes. Relaxed mode lets
 * a stream carry several documents (the HTTP binding's bodies), each with its own XML declaration.
 */
public final class XmlParser
{
	// XmlPullParser.START_TAG or END_TAG
	public int eventType;
	public String tagName;
	public int attributeCount;

	private KXmlParser parser;

	public final void open( InputStream in, String encoding ) throws XmppException
	{
		parser = new KXmlParser( );

		try
		{
			parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
			parser.setFeature( "http://xmlpull.org/v1/doc/features.html#relaxed", true );
			parser.setInput( in, encoding );
		}
		catch( XmlPullParserException ex )
		{
			throw new XmppException( ex.getMessage() );
		}
	}

	public final void read( ) throws IOException, XmppException
	{
		nextTag();
	}

	/**
	 * Advances to the next start or end tag; the end of the input is an EOFException.
	 */
	public final int nextTag( ) throws IOException, XmppException
	{
		int type;

		try
		{
			do
			{
				type = parser.next();

				// Callers can then tell a closed stream (EOFException) from bad XML
				// (XmppException).
				if( type == XmlPullParser.END_DOCUMENT )
					throw new EOFException( );
			}
			while( type != XmlPullParser.START_TAG && type != XmlPullParser.END_TAG );
		}
		catch( XmlPullParserException ex )
		{
			throw new XmppException( ex.getMessage() );
		}

		// Only start and end tags reach here, so eventType is always one of the two.
		update( type );
		return type;
	}

	private void update( int type )
	{
		eventType = type;
		tagName = parser.getName();
		attributeCount = parser.getAttributeCount();
	}

	/**
	 * A null or empty ns matches any.
	 */
	public final String getAttribute( String ns, String name )
	{
		if( ns != null && ns.length() == 0 )
			ns = null;

		return parser.getAttributeValue( ns, name );
	}

	public final String attributeName( int i )
	{
		return parser.getAttributeName( i );
	}

	public final String attributeValue( int i )
	{
		return parser.getAttributeValue( i );
	}

	/**
	 * At a start tag, consumes the element so its end tag is current; at an end tag does nothing.
	 */
	public final void skip( ) throws IOException, XmppException
	{
		if( eventType != XmlPullParser.START_TAG )
			return;

		// Counts the start tag already current; nested starts add one, ends take one away. For
		// <a><b/></a> depth goes 1, 2, 1, 0, because an empty element comes as a start and an end.
		int depth = 1;
		while( depth > 0 )
		{
			if( nextTag() == XmlPullParser.START_TAG )
				depth++;
			else
				depth--;
		}
	}

	/**
	 * Throws when the current event is not of the type, or (where given) not of the name or ns.
	 */
	public final void expect( int type, String ns, String name ) throws XmppException
	{
		if( eventType != type
			|| ( name != null && !name.equals( tagName ) )
			|| ( ns != null && ns.length() > 0 && !ns.equals( parser.getNamespace() ) ) )
			throw new XmppException( "expected " + ( type == XmlPullParser.START_TAG ? "<" : "</" ) + name + "> got " + parser.getPositionDescription() );
	}

	/**
	 * At a start tag, returns its text ("" for an empty element) and leaves its end tag current.
	 */
	public final String readText( ) throws IOException, XmppException
	{
		String text;

		try
		{
			text = parser.nextText();
		}
		catch( XmlPullParserException ex )
		{
			throw new XmppException( ex.getMessage() );
		}

		// nextText leaves the parser on the end tag, so the cached fields are refreshed. Without
		// this, tagName and eventType would still describe the start tag.
		update( XmlPullParser.END_TAG );
		return text;
	}

	/**
	 * True when the current start tag is an empty element (<x/>).
	 */
	public final boolean isEmptyElement( ) throws XmppException
	{
		try
		{
			// The parser only answers at a start tag. Anywhere else it throws, which surfaces here
			// as XmppException.
			return parser.isEmptyElementTag();
		}
		catch( XmlPullParserException ex )
		{
			throw new XmppException( ex.getMessage() );
		}
	}
}
