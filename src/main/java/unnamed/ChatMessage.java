/*
 * One chat line as a TextBlock. On setWidth it splits the message into segments, each with a
 * colour code, and passes them to setText. The segments are an optional time stamp, then sender,
 * ">" and body. The user's own messages are coloured differently, matched by comparing the sender
 * with the navigator's account name.
 */
package unnamed;

import net.selviren.client.SelvirenClient;

public final class ChatMessage extends TextBlock
{
    private String sender;
    private String body;

    private String stamp;

    /**
     * Only affects messages without a sender: colour 19 for system messages, 5 for others.
     */
    private boolean system;

    public ChatMessage (String msg, boolean system)
    {
        this.sender = null;
        this.body = msg;

        this.system = system;
    }

    public ChatMessage (String sender, String body)
    {
        this.sender = sender;
        this.body = body;

        this.stamp = null;
        this.system = false;
    }

    public ChatMessage (String sender, String body, String stamp)
    {
        this.sender = sender;
        this.body = body;

        this.stamp = stamp;

        this.system = false;
    }

    public final void setWidth (int width)
    {
        String[] lines;
        int[] colors;

        // A null or empty sender falls through to the body alone.
        if ((this.sender != null) && !this.sender.equals (""))
        {
            if (this.stamp != null)
            {
                // Stamp "12:03", sender "bob" and body "hi" give the segments "[12:03] ", "bob",
                // ">" and "hi".
                lines = new String[] {new StringBuffer ("[").append (this.stamp).append ("] ").toString(), this.sender, ">", this.body};

                // The user's own messages use colour 4 and others use 5; the time stamp uses 17.
                if (SelvirenClient.getInstance().navigator.account.equals (this.sender))
                    colors = new int[] {17, 4, 4, 4};
                else
                    colors = new int[] {17, 5, 5, 5};
            }
            else
            {
                lines = new String[] {this.sender, ">", this.body};

                if (SelvirenClient.getInstance().navigator.account.equals (this.sender))
                    colors = new int[] {4, 4, 4};
                else
                    colors = new int[] {5, 5, 5};
            }
        }
        else
        {
            lines = new String[] {this.body};

            colors = this.system ? new int[] {19} : new int[] {5};
        }

        setText (lines, colors, width);
    }
}
