package unnamed;

import java.io.IOException;

/**
 * Accessors for a text data source and its state.
 */
public interface DataSource
{
    public String formatText (String input, int context);

    public void reset();

    public byte[] readBytes() throws IOException;

    public String lookup (String lookupQuery);

    public boolean isReady();

    public boolean isConnected();

    public boolean hasError();
}
