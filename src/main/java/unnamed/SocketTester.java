package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The plain TCP test: opens the socket, sends the line "ping" and succeeds once a whole line
 * comes back.
 */
public final class SocketTester extends Job
{
    private StreamConnection connection;

    public SocketTester (String socketUrl, int timeout)
    {
        super (socketUrl, timeout);
    }

    public final void performStep()
    {
        try
        {
            // Kept in a field so closeConnections, which may run from another thread, can close
            // the socket.
            this.connection = (StreamConnection) Connector.open (this.url);

            OutputStream output = this.connection.openOutputStream();
            output.write ("ping\n".getBytes());
            output.flush();

            InputStream input = this.connection.openInputStream();
            int c;

            // Bytes before the newline are discarded. Without the -1 check, a closed stream would
            // loop forever.
            while ((c = input.read()) != '\n')
            {
                if (c == -1)
                    throw new IOException ("connection closed");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            fail();
        }

        // Reached after success and after a caught IOException alike, so the socket is closed on
        // both paths before finish.
        closeConnections();
        finish();
    }

    public final void closeConnections()
    {
        // Closing the socket unblocks a read still waiting when the job is stopped or times out.
        if (this.connection != null)
        {
            try
            {
                this.connection.close();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    public int getResult()
    {
        return 0;
    }
}
