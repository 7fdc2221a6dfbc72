package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import net.selviren.client.SelvirenClient;

/**
 * Blank screen used to show queued alerts one by one and then return to a saved screen.
 */
public final class AlertCanvas extends Canvas
{
	private Display display;
	private Vector pendingAlerts = new Vector( );
	private Displayable returnScreen;
	private Alert activeAlert;

	public AlertCanvas( Display display )
	{
		this.display = display;
	}

	public final void paint( Graphics g )
	{
	}

	/**
	 * While an alert is up, the screen is saved and shown after the queue is empty.
	 */
	public final synchronized void showScreen( Displayable d )
	{
		if( activeAlert != null )
			returnScreen = d;
		else
			display.setCurrent( d );
	}

	/**
	 * Called each time an alert closes back to this canvas, which shows the next alert or restores
	 * the saved screen.
	 */
	public final synchronized void showNotify( )
	{
		if( pendingAlerts.size( ) > 0 )
		{
			final Alert alert = activeAlert = ( Alert ) pendingAlerts.elementAt( 0 );
			pendingAlerts.removeElementAt( 0 );
			// The host makes this canvas current only after showNotify returns, so the alert is
			// shown from the event queue after that.
			display.callSerially( new Runnable( )
			{
				public void run( )
				{
					display.setCurrent( alert, AlertCanvas.this );
				}
			} );
		}
		else
		{
			activeAlert = null;
			if( returnScreen != null )
			{
				display.setCurrent( returnScreen );
				returnScreen = null;
			}
		}
	}

	public final void showAlert(final Alert alert)
	{
		queueAlert(alert, null);
	}

	/**
	 * Muted alerts are dropped. Without a restore screen the current one is saved, or this canvas
	 * if none.
	 */
	public final synchronized void queueAlert( final Alert alert, final Displayable restoreScreen )
	{
		if(SelvirenClient.getInstance().navigator.alertsMuted)
			return;

		if(restoreScreen != null)
			returnScreen = restoreScreen;
		else if(returnScreen == null)
		{
			returnScreen = display.getCurrent( );
			if( returnScreen == null )
				returnScreen = this;
		}

		pendingAlerts.addElement(alert);
		// If an alert is showing, or this canvas is already asked for (the host calls showNotify
		// once per request), this one waits in the queue for showNotify.
		if(activeAlert == null && pendingAlerts.size( ) == 1)
			display.setCurrent( this );
	}
}
