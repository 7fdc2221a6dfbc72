/*
 * Wraps a socket connection to a host and port as a DataSource. open sets up the socket and its
 * streams and marks the transport connected, write sends a string as UTF-8, read drains up to 512
 * available bytes, and close tears everything down. Failures in open and write come back as
 * message strings, while read lets IOException through. A failing write or availability check
 * closes the transport. read and write are synchronized on the instance, so only one of them runs
 * at a time.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import net.selviren.client.SelvirenClient;

public final class SocketTransport implements DataSource {
    private SocketConnection socket;

    private InputStream input;

    private DataOutputStream output;

    private boolean connected;

    private boolean keepAlive = false;

    public SocketTransport(boolean keepAlive) {
        this.connected = false;
        this.keepAlive = keepAlive;
    }

    public final String open(String host, int port) {
        String err = null;
        try {
            SelvirenClient.getInstance().log("Trying to open socket ", 4);
            socket = (SocketConnection) Connector.open(
                    new StringBuffer("socket://").append(host).append(":").append(port).toString(),
                    Connector.READ_WRITE, true);
            // Sets keep-alive from the constructor flag, 1 for on and 0 for off.
            socket.setSocketOption(SocketConnection.KEEPALIVE, this.keepAlive ? 1 : 0);
            input = socket.openInputStream();
            output = socket.openDataOutputStream();
            this.connected = true;
            // A null result means success; any non-null string is the error text.
            return null;

        } catch (Exception ex) {
            // If the failure came after the socket opened, it is closed here.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception closeEx) {
                }
            }
            err = new StringBuffer("Error trying to connect to server ").append("Exception: ")
                    .append(ex.getMessage()).toString();
            return err;
        }
    }

    /**
     * Closes both streams and the socket only while connected. connected is cleared in the finally
     * block, so it is false even if a close throws.
     */
    public final void close() {
        if (this.connected) {
            try {
                if (this.output != null) {
                    this.output.flush();
                    this.output.close();
                }
                if (this.input != null) {
                    this.input.close();
                }
                this.socket.close();
            } catch (Exception ex) {
            } finally {
                this.connected = false;
            }
        }
    }

    public final synchronized byte[] read() throws IOException {
        int available = this.input.available();
        SelvirenClient.getInstance().log(
                new StringBuffer("About to read ").append(available).append(" bytes ").toString(), 4);
        // Caps the read at 512 bytes; with 2000 available, 512 are read now and the rest on later
        // calls. Zero available gives an empty buffer and a null result.
        byte[] buf = new byte[available = (available > 512 ? 512 : available)];
        int pos;
        int ch;
        // Reads byte by byte and stops early at end of stream, so pos can be less than the
        // requested count; the copy below trims the array to pos.
        for (pos = 0; pos < available && (ch = this.input.read()) != -1; pos++) {
            buf[pos] = (byte) ch;
        }
        if (pos == 0) {
            return null;
        }
        byte[] bytes = new byte[pos];
        System.arraycopy(buf, 0, bytes, 0, pos);
        return bytes;
    }

    public final synchronized String write(String xmlPayload) {
        String err;
        try {
            SelvirenClient.getInstance().log(new StringBuffer("writing to socket len:").append(xmlPayload.length()).toString(), 4);
            try {
                this.output.write(xmlPayload.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Falls back to the platform default encoding if UTF-8 is unsupported.
                this.output.write(xmlPayload.getBytes());
            }
            this.output.flush();
            return null;
        } catch (Exception ex) {
            err = new StringBuffer("Error reading/writing to socket ").append("Exception: ")
                    .append(ex.getMessage()).toString();
            close();
            return err;
        }
    }

    public final boolean isOpen() {
        return this.connected;
    }

    /**
     * Reports the same connected flag as isOpen.
     */
    public final boolean isBusy() {
        return this.connected;
    }

    public final boolean hasData() {
        try {
            if (this.input.available() > 0)
                return true;
        } catch (Exception ex) {
            // After a failing availability check the transport is closed, so isOpen then reports
            // false.
            close();
        }
        return false;
    }
}
