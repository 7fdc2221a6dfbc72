/*
 * A TextBlock whose lines and style codes are fixed. Each setWidth passes them to setText with the
 * new width.
 */
package unnamed;

public final class StyledLines extends TextBlock
{
    private String[] lines;
    private int[] styles;

    public StyledLines (String[] lines, int[] styles)
    {
        this.lines = lines;
        this.styles = styles;
    }

    public final void setWidth (int width)
    {
        setText (lines, styles, width);
    }
}
