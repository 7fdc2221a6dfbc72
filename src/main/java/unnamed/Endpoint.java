package unnamed;

/**
 * A menu row: its text, its colour and whether it is enabled; text too wide for the menu scrolls.
 */
public abstract class Endpoint
{
	public String text;
	public ScrollingText scroller;
	public boolean enabled;
	public int color;

	public Endpoint( final String t, final int c )
	{
		text = t;
		color = c;
		scroller = null;
		enabled = true;
	}

	public final void fitWidth( final int width )
	{
		scroller = new ScrollingText( text, width );
	}

	/**
	 * Safe to call when the text fits, since a null scroller is skipped.
	 */
	public final void scroll( )
	{
		if( scroller != null )
			scroller.advance( );
	}
}
