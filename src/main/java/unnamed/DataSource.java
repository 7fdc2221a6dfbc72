package unnamed;

import java.io.IOException;

/**
 * The link ConnectThread runs the XMPP stream over: a socket, or HTTP to the binding.
 */
public interface DataSource
{
    public String open (String host, int port);

    public void close();

    public byte[] read() throws IOException;

    public String write (String data);

    public boolean isOpen();

    public boolean hasData();

    public boolean isBusy();
}
