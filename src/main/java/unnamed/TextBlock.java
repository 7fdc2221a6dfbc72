/*
 * Wraps a list of colored text runs into lines no wider than maxWidth and paints them. layout
 * splits runs at spaces and breaks words that don't fit. It stores each line as an array of
 * TextSegment, with neighbouring words of one color merged into a single segment. setText must run
 * before layout, select or deselect, because they read the stored texts. paint draws from a given
 * line down to a height limit.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class TextBlock extends ListRow
{
  public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  private Vector lines;
  private Font font;
  private String[] texts;
  private int[] colors;
  private int maxWidth;

  public TextBlock()
  {
    this.lines = new Vector();
    this.font = plainFont;
    this.height = plainFont.getHeight();
  }

  public void select()
  {
    this.font = plainFont;
    layout();
  }

  public void deselect()
  {
    this.font = plainFont;
    layout();
  }

  /**
   * Closes a line: the still-open seg is appended first, and an empty result adds no line.
   */
  private void addLine(Vector v, TextSegment seg)
  {
    if (seg != null)
      v.addElement(seg);
    if (v.size() > 0)
    {
      TextSegment[] segs = new TextSegment[v.size()];
      for (int i = 0; i < segs.length; ++i)
        segs[i] = ((TextSegment)v.elementAt(i));
      this.lines.addElement(segs);
    }
  }

  /**
   * Returns the open segment, which is not yet in segs. A change of color pushes the old segment
   * and opens a new one; the same color grows the current segment.
   */
  private TextSegment appendSegment(TextSegment current, Vector segs, String value, int colorCode)
  {
    TextSegment seg;
    if ((current == null) || (current.color != colorCode))
    {
      if (current != null)
        segs.addElement(current);
      seg = new TextSegment(this, value, colorCode);
    }
    else
    {
      seg = current;
      seg.appendText(value);
    }

    return seg;
  }

  public final void setText(String[] plainText, int[] colorForText, int width)
  {
    this.texts = plainText;
    this.colors = colorForText;

    this.maxWidth = width;
    layout();
  }

  private void layout()
  {
    this.lines.removeAllElements();
    int w = 0;

    Vector segs = new Vector();
    TextSegment seg = null;

    // Runs are joined without a space; a space is added only before the second and later words of
    // a run, and only when the line isn't empty.
    for (int i = 0; i < this.texts.length; ++i)
    {
      String[] words = StringUtil.split(this.texts[i], " ");
      if (words == null)
        continue;

      int colorCode = this.colors[i];

      for (int j = 0; j < words.length; ++j)
      {
        String word = (w > 0) && (j > 0) ? " " + words[j] : words[j];

        int ww = this.font.stringWidth(word);
        if (w + ww <= this.maxWidth)
        {
          seg = appendSegment(seg, segs, word, colorCode);
          w += ww;
        }
        else
        {
          // A word that can't fit moves whole to a new line only if it is narrower than maxWidth
          // and the line is more than three quarters full. For example, with maxWidth 100 and w
          // 80, 80+25 > 100 wraps it. With w 30 the word is split instead, filling the 70 pixels
          // left.
          if ((ww < this.maxWidth) && (w + this.maxWidth / 4 > this.maxWidth))
          {
            addLine(segs, seg);
            segs = new Vector();

            w = this.font.stringWidth(words[j]);
            seg = new TextSegment(this, words[j], colorCode);
          }
          else
          {
            String remaining = word;
            while ((remaining != null) && (remaining.length() > 0))
            {
              int width = this.maxWidth - w;
              int L = remaining.length();
              // Finds the shortest prefix that reaches the free width, then steps back one
              // character so the piece fits. A one-character remainder is taken whole. If even one
              // character doesn't fit, k becomes 0, an empty piece closes the line, and the rest
              // is retried on an empty line.
              int k = 1;
              while (k < L)
              {
                if (this.font.stringWidth(remaining.substring(0, k)) >= width) break;
                ++k;
              }
              if (k < L)
                --k;

              String piece = remaining.substring(0, k);
              seg = appendSegment(seg, segs, piece, colorCode);

              w += this.font.stringWidth(piece);
              if (k < remaining.length())
              {
                remaining = remaining.substring(k);

                addLine(segs, seg);

                w = 0;
                seg = null;

                segs = new Vector();
              }
              else
              {
                remaining = null;
              }
            }
          }
        }
      }
    }

    addLine(segs, seg);
    this.lineCount = this.lines.size();
    // Height always uses the plain font's line height, matching select and deselect, which both
    // set the plain font.
    this.height = (this.lineCount * plainFont.getHeight());
  }

  /**
   * Draws lines from lineOffset on, each segment in its own color, stopping at the line count or
   * the height limit h. Returns the new yOffset.
   */
  public int paint(Graphics g, int x, int y, int h, int yOffset, int lineOffset, int index)
  {
    Font f = this.font;

    g.setFont(f);
    g.setColor(0);

    int m = this.lines.size();
    int i = lineOffset;
    while ((yOffset < h) && (i < m))
    {
      int dx = x;

      // A line is drawn only if its full height fits above h; the returned yOffset is the bottom of
      // the last drawn line.
      yOffset += f.getHeight();
      if (yOffset > h)
        break;
      TextSegment[] segs = (TextSegment[])this.lines.elementAt(i);

      for (int k = 0; k < segs.length; ++k)
      {
        g.setColor(MessageList.colorForCode(segs[k].color));
        // Drawn from the top, so yOffset is taken back up by one line height.
        g.drawString(segs[k].text, dx, y + yOffset - f.getHeight(), Graphics.TOP | Graphics.LEFT);
        dx += g.getFont().stringWidth(segs[k].text);
      }

      ++i;
    }

    return yOffset;
  }

}
