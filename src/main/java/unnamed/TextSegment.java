package unnamed;

/**
 * A run of text in one color code that TextBlock grows word by word and draws.
 */
public final class TextSegment
{
  public String text;
  public int color;

  public TextSegment(TextBlock textBlock, String text, int color)
  {
    this.text = text;
    this.color = color;
  }

  public final void appendText(String s)
  {
    this.text += s;
  }
}
