/*
 * Stores a contact's display state and sizes the row once, from two plain-font lines or the icon
 * if that is taller. setSexAge, select, deselect and setWidth change state that paint reads. paint
 * draws the icon, the name line and then the city/message line beside it, and returns the offset
 * below the row.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two-line list row for a person: the degree icon, the name (bold for a friend, "*" for a
 * favourite) and sex/age, then the city and the presence message. The selected row is highlighted.
 */
public final class BuddyItem extends ListRow
{
    public Jid buddy;
    public boolean online;

    private int sixd;
    private boolean favourite;
    private String message;
    private boolean friend;
    private String city;

    private String sexAge;
    private boolean selected;
    private int width;

    public BuddyItem (Jid buddy, int sixd, boolean favourite, boolean online, String message, boolean friend, String city)
    {
        this.buddy = buddy;
        this.sixd = sixd;
        this.favourite = favourite;
        this.online = online;
        this.message = message;
        this.friend = friend;
        this.city = city;

        this.lineCount = 2;
        // Two plain-font lines: a 14-pixel font gives 28, which a 32-pixel icon raises to 32
        // below.
        this.height = 2 * TextBlock.plainFont.getHeight();

        Image icon = ImageCanvas.getButtonImage (sixd);

        if ((icon != null) && (icon.getHeight() > this.height))
            this.height = icon.getHeight();
    }

    public final void setSexAge (boolean female, String age)
    {
        // Produces "f/" or "m/" followed by the age, so a female aged "25" gives "f/25".
        this.sexAge = new StringBuffer (female ? "f" : "m").append ("/").append (age).toString();
    }

    public final void select()
    {
        this.selected = true;
    }

    public final void deselect()
    {
        this.selected = false;
    }

    public final void setWidth (int width)
    {
        // The width is used only for the selection fill, and it stays 0 until set.
        this.width = width;
    }

    public final int paint (Graphics g, int x, int y, int h, int yOffset, int lineOffset, int index)
    {
        int ty = y + yOffset;
        int tx = x + 2;
        Font font = TextBlock.plainFont;

        if (this.selected)
        {
            g.setColor (MessageList.colorForCode (17));
            g.fillRect (x, ty, this.width, this.height);
        }

        Image icon = ImageCanvas.getButtonImage (this.sixd);

        if (icon != null)
        {
            g.drawImage (icon, tx, ty, Graphics.TOP | Graphics.LEFT);
            // Text starts two pixels right of the icon, or two pixels from x when there is no
            // icon.
            tx += icon.getWidth() + 2;
        }

        // Contacts on the default server show their node; others show the bare JID.
        String name = this.buddy.isDefaultServer() ? this.buddy.getNode() : this.buddy.getBareJid();

        if (this.favourite)
            name = name + " *";

        Font nameFont = this.friend ? TextBlock.boldFont : font;

        g.setFont (nameFont);
        g.setColor (MessageList.colorForCode (this.online ? 4 : 8));
        g.drawString (name, tx, ty, Graphics.TOP | Graphics.LEFT);

        if (this.sexAge != null)
        {
            g.setFont (font);
            g.setColor (MessageList.colorForCode (5));
            // Placed one space-width after the name, measured in the name's own font because a
            // bold name is wider.
            g.drawString (this.sexAge, tx + nameFont.stringWidth (name) + font.stringWidth (" "), ty, Graphics.TOP | Graphics.LEFT);
        }

        StringBuffer line = new StringBuffer();

        if (this.city != null)
            line.append (this.city);

        // An empty message adds nothing, and " - " appears only between a city and a message.
        if ((this.message != null) && (this.message.length() > 0))
        {
            if (line.length() > 0)
                line.append (" - ");

            line.append (this.message);
        }

        g.setFont (font);
        g.setColor (MessageList.colorForCode (8));
        g.drawString (line.toString(), tx, ty + font.getHeight(), Graphics.TOP | Graphics.LEFT);

        // The height is fixed, so h and lineOffset change neither what is drawn nor what is
        // returned.
        return yOffset + this.height;
    }
}
