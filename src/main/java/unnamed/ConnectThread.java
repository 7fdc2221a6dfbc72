/*
 * Runs one connection attempt on its own thread. It opens the configured transport, starts an
 * XmppSession fed through a pipe, and then loops, copying received bytes into that pipe and
 * sending heartbeats. Settings are copied in the constructor, so later edits do not affect a
 * running connection. A timer limits the open step. disconnect, reachable from run, the loop and
 * the timer, tears everything down once and tells the navigator.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import net.selviren.client.SelvirenClient;

public final class ConnectThread extends Thread
{
	private DataSource activeTransport;
	private HttpChannel httpChannel;
	private ChatManager navigator;
	private SettingsScreen settings;
	private String host;
	private int port;
	private boolean proxied;
	private boolean polling;
	private int heartbeatSeconds;
	private PipeOutputStream pipe;
	public XmppSession xmppSession;
	private Timer timeoutTimer = null;
	public boolean usingDefaultServer = false;
	private boolean stopped = false;

	public ConnectThread( final SettingsScreen settings, final ChatManager navigator )
	{
		this.settings = settings;
		this.navigator = navigator;

		usingDefaultServer = ( "im.chat.example".equals( settings.account.host ) );

		host = settings.account.host;
		port = settings.account.port;

		proxied = settings.config.proxy;
		polling = settings.config.polling;
		heartbeatSeconds = settings.config.heartbeatInterval;

		if( proxied )
		{
			// Through a proxy the HttpChannel is also the active transport. Its second argument is
			// 1 when polling and 2 otherwise; direct connections always build it with 1.
			httpChannel = new HttpChannel( settings.config.url, polling ? 1 : 2);
			activeTransport = httpChannel;
		}
		else
		{
			// The socket transport is told whether heartbeats are enabled, meaning an interval
			// above zero.
			activeTransport = new SocketTransport( settings.config.heartbeatInterval > 0 );
			httpChannel = new HttpChannel( settings.config.url, 1);
		}
	}

	public final synchronized boolean isConnected( )
	{
		return activeTransport.isOpen( );
	}

	/**
	 * Unlike disconnect, this runs even after a stop and does not notify the navigator.
	 */
	public final synchronized void shutdown()
	{
		stopped = true;

		if(xmppSession != null)
			xmppSession.disconnect();

		if(activeTransport.isOpen())
			activeTransport.close();

		// The channel is closed separately only when it is not the active transport, so the same
		// channel is not closed twice.
		if(httpChannel != null && activeTransport != httpChannel)
			httpChannel.close();
	}

	public final synchronized void disconnect()
	{
		// The stopped flag makes teardown and navigator.disconnect happen at most once, even when
		// both the timer and the loop end the connection.
		if(stopped)
			return;

		stopped = true;

		if(xmppSession != null)
			xmppSession.disconnect();

		if(activeTransport.isOpen())
			activeTransport.close();

		if(httpChannel != null && activeTransport != httpChannel)
			httpChannel.close();

		navigator.disconnect();
	}

	/**
	 * HTTP requests always go through httpChannel, but only while the active transport is open;
	 * otherwise they are dropped.
	 */
	public final synchronized void send( final HttpRequest request )
	{
		if( activeTransport.isOpen( ) )
			httpChannel.enqueue( request );
	}

	public final synchronized void sendRequest( final String data )
	{
		String status;

		if( activeTransport.isOpen( ) )
		{
			// write returns null on success and a status text otherwise; that text is shown in the
			// console chat.
			status = activeTransport.write( data );

			if( status != null )
				navigator.consoleChat.addRemoteMessage( status );
		}
	}

	/**
	 * Runs on the timer thread after 30 s. If the transport is still not open, it disconnects and
	 * interrupts this thread. The field is cleared in every case, so run will not cancel a timer
	 * that has already fired.
	 */
	private void checkConnectionTimeout()
	{
		if( !isConnected() )
		{
			navigator.consoleChat.addRemoteMessage( "Connection timed out. Please check your phone internet service settings and try to connect again.");
			disconnect();
			interrupt();
		}
		timeoutTimer = null;
	}

	public final void run( )
	{
		Alert alert;
		String status;

		try
		{
			if( settings.account.newAccount )
			{
				alert = new Alert( "Register", "Starting Registration. Please wait", null, AlertType.INFO );
				alert.setTimeout( 2000 );
				SelvirenClient.getInstance( ).alerts.queueAlert( alert, navigator.consoleChat );
			}

			navigator.consoleChat.addRemoteMessage( new StringBuffer( ).append( "Connecting to ").append( host ).toString( ) );

			if( proxied )
			{
				navigator.consoleChat.addRemoteMessage( new StringBuffer( ).append( "using proxy ").append( ( settings.config.polling ? "(with polling)" : "" ) ).toString( ) );
			}

			settings.account.resetRoster( );

			// open can block, so the timer limits the wait to 30 s.
			timeoutTimer = new Timer();
			timeoutTimer.schedule( new TimerTask()
			{
				public final void run( )
				{
					onConnectTimeout( ConnectThread.this );
				}
			}, 30000L);

			status = activeTransport.open( host, port );

			// In direct mode the HTTP channel is opened to the same host and port; its result is
			// not checked.
			if( !proxied )
				httpChannel.open( host, port );

			if( timeoutTimer != null )
			{
				timeoutTimer.cancel();
				timeoutTimer = null;
			}

			if( status == null )
			{
				try
				{
					navigator.consoleChat.addRemoteMessage( "Connected - starting login");
					// Bytes written to pipe by pumpData come out of pipeIn, which is the session's
					// input. The pipe is connected before the session is created.
					pipe = new PipeOutputStream( );
					PipeStream pipeIn = new PipeStream();

					pipeIn.connect( pipe );
					xmppSession = new XmppSession( pipeIn, navigator, this, settings, proxied, polling );
					xmppSession.start( );
					xmppSession.connect();
					// Blocks until the transport closes; the session is dropped when run finishes.
					pumpData( );
				}
				catch( IOException ex )
				{
					disconnect(  );
				}
			}
			else
			{
				navigator.consoleChat.addRemoteMessage( status );
				disconnect();
			}
		}
		catch( Exception ex )
		{
			navigator.consoleChat.addRemoteMessage( new StringBuffer( ).append( "ConnectHandler:").append( ex.toString( ) ).toString( ) );
			disconnect();
		}
		xmppSession = null;
	}

	// Moves received transport data into the session pipe and keeps the connection alive
	private void pumpData( ) throws IOException
	{
		byte [ ] bytes;
		String s;
		int poll;
		int hb;

		// heartbeatSeconds of 0 or less turns off keep-alives on the direct socket.
		hb = heartbeatSeconds * 1000;
		// poll counts milliseconds since the last heartbeat check, growing by 500 each pass. With
		// the default 600 s interval, hb is 600000, so a keep-alive check happens every 1200
		// passes.
		poll = 0;
		while( isConnected() )
		{
			try
			{
				Thread.sleep( 500L );
			}
			catch( InterruptedException ex )
			{
			}

			if( activeTransport.isOpen( ) )
			{
				// Drains everything available before sleeping again; a null read is skipped.
				while( activeTransport.hasData( ) )
				{
					if( ( bytes = activeTransport.read( ) ) != null )
					{
						s = new String( bytes );
						SelvirenClient.getInstance( ).log( new StringBuffer( ).append( "[").append( s).append( "]" ).toString( ) , 1);
						System.out.println( s );
						pipe.write( bytes, 0, bytes.length );
					}
				}
				
				poll += 500;

				if(proxied)
				{
					// Through the proxy, a heartbeat goes out every 5 s once the session has been
					// idle 5 s; while a body still waits for its answer the counter resets and this
					// one is skipped.
					if(poll >= 5000 && xmppSession.isTimedOut(5 * 1000))
					{
						poll = 0;

						if(activeTransport.isBusy( ))
							continue;

						SelvirenClient.getInstance( ).log( "Polling", 2);
						xmppSession.sendHeartbeat();
					}
				}
				else if( ( hb > 0 ) && poll >= hb)
				{
					poll = 0;
					// A keep-alive goes out only if the session has been idle for the whole
					// interval.
					if(xmppSession.isTimedOut(hb))
						sendRequest(xmppSession.keepAlive());
				}
			}
		}

		// Reached when isConnected turns false; disconnect does nothing if a stop already
		// happened.
		disconnect( );
		navigator.consoleChat.addRemoteMessage( "Disconnected from server");
	}

	/**
	 * Static entry point used by the timer task to reach the private check.
	 */
	public static void onConnectTimeout( ConnectThread connectThread )
	{
		connectThread.checkConnectionTimeout( );
	}
}
