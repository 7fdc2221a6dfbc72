package unnamed;

/**
 * Text block built from preset lines with one style code per line.
 */
public final class StyledLines extends TextBlock
{
    private String[] texts2;
    private int[] styles;

    public StyledLines (String[] lines, int[] styles)
    {
        this.texts2 = lines;
        this.styles = styles;
    }

    public final void setWidth (int width)
    {
        setText (texts2, styles, width);
    }
}
