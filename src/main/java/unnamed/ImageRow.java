/*
 * A list row that shows one image, centred between xoff and the row width. Its height is the image
 * height, and its line count is given in plain-font lines, so MessageList can scroll through it
 * line by line. Select and deselect do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import net.selviren.client.SelvirenClient;

public final class ImageRow extends ListRow
{
    public Image image;
    public int width;

    public ImageRow (Image image)
    {
        this.image = image;

        // A 40-pixel image with a 12-pixel font gives 1 + 40/12 = 4 lines.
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
        this.width = width;
    }

    /**
     * lineoff lines are skipped from the image top and converted to pixels. If the skipped part or
     * the space left cuts the image, only the visible region is drawn. Returns the y where the
     * next row starts.
     */
    public final int paint (Graphics g, int xoff, int top, int bottom, int offset, int lineoff, int i)
    {
        int startY = TextBlock.plainFont.getHeight() * lineoff;
        int room = bottom - offset;

        int imageHeight = image.getHeight() - startY;

        int y = 0;

        if ((imageHeight > room) || (startY > 0))
        {
            if (imageHeight > room)
                imageHeight = room;

            // Centre x is xoff + (width − xoff)/2. With xoff 10 and width 200 that gives 105.
            g.drawRegion (this.image, 0, startY, this.image.getWidth(), imageHeight, Sprite.TRANS_NONE, xoff + ((this.width - xoff) / 2), top + offset, Graphics.TOP | Graphics.HCENTER);

            y = offset + imageHeight;
        }
        else
        {
            g.drawImage (this.image, xoff + ((this.width - xoff) / 2), top + offset, Graphics.TOP | Graphics.HCENTER);

            y = offset + this.image.getHeight();
        }

        return y;
    }
}
