/*
 * Base for canvases that draw bundled images. It loads seven button images and a chat icon once,
 * when the class is first initialised.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class ImageCanvas extends BaseCanvas
{
    public static Image [] buttonImages;
    public static Image chatIcon;

    static
    {
        buttonImages = new Image [7];

        // An IOException stops loading at the failing image, so it and every later entry,
        // including chatIcon, stay null.
        try
        {
            buttonImages [0] = Image.createImage ("/pt02_but_60.png");
            buttonImages [1] = Image.createImage ("/pt02_but_61.png");
            buttonImages [2] = Image.createImage ("/pt02_but_62.png");
            buttonImages [3] = Image.createImage ("/pt02_but_63.png");
            buttonImages [4] = Image.createImage ("/pt02_but_64.png");
            buttonImages [5] = Image.createImage ("/pt02_but_65.png");
            buttonImages [6] = Image.createImage ("/pt02_but_66.png");

            chatIcon = Image.createImage ("/im_chat0_sml.png");
        }
        catch (IOException ignored)
        {
        }
    }

    public static Image getChatIcon()
    {
        return chatIcon;
    }

    /**
     * Returns null for an index outside 0–6, and also for any image that failed to load.
     */
    public static Image getButtonImage (int index)
    {
        if ((index >= 0) && (index < buttonImages.length))
            return buttonImages [index];

        return null;
    }

    public ImageCanvas (ChatManager navigator, int kind, String title)
    {
        super (navigator, kind, title);
    }
}
