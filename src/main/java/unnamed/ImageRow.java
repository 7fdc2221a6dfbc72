package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import net.selviren.client.SelvirenClient;

public final class ImageRow extends ListRow
{
    public Image image;
    public int alignX;

    public ImageRow (Image image)
    {
        this.image = image;

        // The line count rounds up by always adding 1. For example, a 24 px image with a 12 px
        // font gives 3 lines.
        this.lineCount = 1 + (this.image.getHeight() / TextBlock.plainFont.getHeight());
        this.height = this.image.getHeight();

        SelvirenClient.getInstance().log (new StringBuffer ("Image has height ").append (this.height).toString(), 8);
    }

    public final void select()
    {
    }

    public final void deselect()
    {
    }

    public final void setWidth (int width)
    {
        // The width is kept as the right edge used for centring.
        this.alignX = width;
    }

    public final int paint (Graphics g, int xoff, int top, int bottom, int offset, int lineoff, int i)
    {
        // The pixel offset into the image when it is scrolled partway off the top.
        int startLine = TextBlock.plainFont.getHeight() * lineoff;
        int countLines = bottom - offset;

        int imageHeight = image.getHeight() - startLine;

        int y = 0;

        // A partial region is drawn when the image is cut off at the bottom of the view or
        // scrolled from the top.
        if ((imageHeight > countLines) || (startLine > 0))
        {
            if (imageHeight > countLines)
                imageHeight = countLines;

            g.drawRegion (this.image, 0, startLine, this.image.getWidth(), imageHeight, Sprite.TRANS_NONE, xoff + ((this.alignX - xoff) / 2), top + offset, Graphics.TOP | Graphics.HCENTER);

            y = offset + imageHeight;
        }
        else
        {
            g.drawImage (this.image, xoff + ((this.alignX - xoff) / 2), top + offset, Graphics.TOP | Graphics.HCENTER);

            y = offset + this.image.getHeight();
        }

        return y;
    }
}
