/*
 * A scrolling list of ListRow items, drawn below a separate group of fixed rows. It keeps a
 * selected index and a top index. moveSelection changes the selection and deselects or selects
 * rows. paintItems and repaintItems both recompute topIndex so the selected row stays within the
 * height left after the fixed rows. The selected index must stay valid, so every caller works
 * through these methods.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollableList
{
	public int x;
	public int y;
	public int width;
	public int height;

	private int topIndex = 0;
	private int selectedIndex = 0;
	private Vector items;
	private Vector fixedItems;

	public ScrollableList( int _x, int _y, int _width, int _height )
	{
		x = _x;
		y = _y;
		width = _width;
		height = _height;
		items = new Vector( );
		fixedItems = new Vector( );
	}

	public final void resetSelection( )
	{
		selectedIndex = 0;
	}

	public final boolean isBuddySelected( )
	{
		// Checks that the list is not empty first, so an empty list reports no selection instead
		// of failing on elementAt.
		if( items.size( ) > 0 && items.elementAt( selectedIndex ) instanceof BuddyItem )
			return true;
		else
			return false;
	}

	public final boolean isHeaderSelected( )
	{
		if( items.size( ) > 0 && items.elementAt( selectedIndex ) instanceof HeaderRow )
			return true;
		else
			return false;
	}

	public final Jid getSelectedJid( )
	{
		if( isBuddySelected( ) )
			return( ( BuddyItem ) items.elementAt( selectedIndex ) ).buddy;
		else
			return null;
	}

	public final String getSelectedJidString( )
	{
		if( isBuddySelected( ) )
			return( ( BuddyItem ) items.elementAt( selectedIndex ) ).buddy.getBareJid( );
		else
			return null;
	}

	// dir: 1 = next buddy, 2 = previous buddy, 3 = first item, 4 = last item
	public final boolean moveSelection( final int dir )
	{
		boolean refresh;
		int i;

		refresh = false;

		switch( dir )
		{
			// Moves to the next BuddyItem, skipping other rows. If there is none, it stops on the
			// last item. For example, with [header, buddyA, header, buddyB] and buddyA selected,
			// index 2 is skipped and index 3 is selected. The return value tells the caller
			// whether to repaint.
			case 1:
				if(selectedIndex < items.size( ) - 1)
				{
					i = items.size( ) - 1;

					( ( ListRow ) items.elementAt( selectedIndex ) ).deselect( );
					// Every item is cast to ListRow, so only ListRow objects may be added.
					while( selectedIndex < i )
					{
						if( items.elementAt( ++selectedIndex ) instanceof BuddyItem )
							break;
					}

					( ( ListRow ) items.elementAt( selectedIndex ) ).select( );
					refresh = true;
				}
				break;

			case 2:
				// Mirrors case 1 going backwards; with no earlier buddy it ends on item 0.
				if(selectedIndex > 0)
				{
					( ( ListRow ) items.elementAt( selectedIndex ) ).deselect( );

					while( selectedIndex > 0 ) 
					{
						if( items.elementAt( --selectedIndex ) instanceof BuddyItem)
							break;
					}

					( ( ListRow ) items.elementAt( selectedIndex ) ).select( );
					refresh = true;
				}
				break;

			// These jump straight to the end items, whether buddies or not.
			case 3:
				if(selectedIndex != 0)
				{
					( ( ListRow ) items.elementAt( selectedIndex ) ).deselect( );
					selectedIndex = 0;
					( ( ListRow ) items.elementAt( selectedIndex ) ).select( );
					refresh = true;
				}
				break;

			case 4:
				if(selectedIndex != ( items.size( ) - 1 ) )
				{
					( ( ListRow ) items.elementAt( selectedIndex ) ).deselect( );
					selectedIndex = items.size( ) - 1;
					( ( ListRow ) items.elementAt( selectedIndex ) ).select( );
					refresh = true;
				}
				break;

			default:
				break;
		}
		return refresh;
	}

	public final void clearFixed( )
	{
		// Only the fixed rows are removed; clear resets the scrolling items and leaves these.
		fixedItems.removeAllElements( );
	}

	public final void addItem( final ListRow item, final boolean autoSelect )
	{
		item.setWidth( width );
		items.addElement( item );

		// The first item added is always selected. Before that the selected index is 0, so the
		// deselect call hits the new item itself and select then turns it back on.
		if( autoSelect || ( items.size( ) == 1 ) )
		{
			( ( ListRow ) items.elementAt( selectedIndex ) ).deselect( );
			item.select( );
			selectedIndex = items.size( ) - 1;
		}
	}

	public final void repaintItems(final BaseCanvas canvas)
	{
		int i;
		int offset;
		ListRow item;

		offset = 0;
		// Fixed rows are stacked first; offset becomes the space they use, and only animated rows
		// are repainted.
		for( i = 0; i < fixedItems.size(); i++ )
		{
			item = ( ListRow ) fixedItems.elementAt( i );

			if( item.isAnimated( ) )
				canvas.repaint( x, y + offset, canvas.getWidth( ) - x, item.height );

			offset += item.height;
		}

		if( items.isEmpty( ) )
			return;

		if( selectedIndex >= topIndex )
		{
			int sum = ( ( ListRow ) items.elementAt( selectedIndex ) ).height;

			// Sums heights upward from the selected row; the first time the sum exceeds the
			// remaining space, topIndex moves there and the loop stops. For example, with height
			// 100, rows 30 high, selection 5 and topIndex 0, the sums are 30, 60, 90, then 120, so
			// topIndex becomes 3 and rows 3 to 5 are shown.
			for( i = selectedIndex; i > topIndex; i-- )
			{
				sum += ( ( ListRow ) items.elementAt( i - 1 ) ).height;
				if( sum > height - offset )
					topIndex = i;
			}
		}
		else
		{
			// A selection above the current top scrolls up so the selected row becomes the first
			// one shown.
			topIndex = selectedIndex;
		}

		for( i = topIndex; i < items.size( ) && offset < height; i++ )
		{
			item = ( ListRow ) items.elementAt( i );

			if( item.isAnimated( ) )
				canvas.repaint( 0, y + offset, width, item.height );

			offset += item.height;
		}
	}

	/**
	 * Returns whether any animated item was drawn; y_pos is advanced by each paint call.
	 */
	public final boolean paintItems( final Graphics g )
	{
		boolean animated;
		int i;
		int y_pos;
		ListRow item;

		animated = false;
		y_pos = 0;

		for( i = 0; i < fixedItems.size( ); i++ )
		{
			item = ( ListRow ) fixedItems.elementAt( i );
			y_pos = item.paint( g, x, y, height, y_pos, 0, i );

			if( item.isAnimated( ) )
				animated = true;
		}

		if( items.isEmpty( ) )
			return animated;

		// Same scroll rule as repaintItems, so both agree on which rows are visible.
		if( selectedIndex >= topIndex )
		{
			int sum = ( ( ListRow )items.elementAt( selectedIndex ) ).height;

			for( i = selectedIndex; i > topIndex; i-- )
			{
				sum += ( ( ListRow ) items.elementAt( i - 1 ) ).height;
				if( sum > height - y_pos )
					topIndex = i;
			}
		}
		else
		{
			topIndex = selectedIndex;
		}

		// Stops once the painted rows reach the list height; rows past that are not drawn.
		for( i = topIndex; i < items.size( ) && y_pos < height; i++ )
		{
			item = ( ListRow ) items.elementAt( i );
			y_pos = item.paint( g, x, y, height, y_pos, 0, i );

			if( item.isAnimated( ) )
				animated = true;
		}
		return animated;
	}

	public final BuddyItem getSelectedBuddy( )
	{
		if( isBuddySelected( ) )
			return( BuddyItem ) items.elementAt( selectedIndex );
		else
			return null;
	}

	public final void clear( )
	{
		// Swaps in a new Vector instead of emptying the old one; fixed rows are kept.
		items = new Vector( );
		topIndex = 0;
		selectedIndex = 0;
	}
}
