/*
 * Breaks a string into lines that fit a pixel width in a bitmap font, preferring breaks at spaces.
 * The lines are painted one glyph height apart, and lines outside the clip are skipped. Height
 * follows from the line count and is recomputed whenever the width or the text changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text block wrapped to a given width
 */
public final class TextBlock extends Widget {

    public TextBlock(final String text, int width, BitmapFont font)
    {
        this.font = font;
        this.width = width;
        wrapText(text);
    }

    public final synchronized void setWidthAndText(int width, String text)
    {
        this.width = width;
        wrapText(text);
    }

    // MODIFIES: lines,height
    private synchronized void wrapText(String in)
    {
        StringBuffer input = new StringBuffer(in);
        StringBuffer outputString = new StringBuffer("");
        Vector wrappedText = new Vector();

        int currentWidth=0;
        int lastWhitespaceIdx=-1;
        char c;
        for (int i = 0; i < in.length(); i++)
        {
            boolean mayAddChar = true;
            if ((c = input.charAt(i)) ==' ')
            {
                lastWhitespaceIdx = i;
            }
            // A line is closed before it would reach width. On overflow, the text since the last
            // space, space included, is cut off, and i jumps back to that space, which is dropped.
            // The loop then re-reads the word on the new line. For example, with width 25, 6-pixel
            // letters and a 4-pixel space, "ab cd" becomes "ab" and "cd". With no space, the
            // overflowing character starts the next line, and two newlines in a row give an empty
            // line.
            if (currentWidth + font.charWidth(c) >= width ||
                c == '\n')
            {
                if (lastWhitespaceIdx != -1 && c != '\n') {
                    // adjust character index and count to before last whitespace
                    int delta = i-lastWhitespaceIdx;
                    outputString.delete(outputString.length()-delta, outputString.length());
                    i = lastWhitespaceIdx;
                    c = input.charAt(i);
                }
                wrappedText.addElement(outputString.toString());
                currentWidth = 0;
                // the space or newline at the break is not carried to the next line
                if (c == '\n' || c == ' ')
                {
                    mayAddChar = false;
                }
                lastWhitespaceIdx = -1;
                outputString.delete(0, outputString.length());
            }
            if (mayAddChar)
            {
                currentWidth += font.charWidth(c);
                outputString.append(c);
            }
        }
        // flush whatever is left
        if (outputString.length() > 0)
        {
            wrappedText.addElement(outputString.toString());
        }
        lines = new String[wrappedText.size()];
        for (int i = 0; i < wrappedText.size(); i++)
        {
            lines[i] = (String)wrappedText.elementAt(i);
        }
        // An empty string gives no lines and a height of 0.
        height = font.charHeight * lines.length;
    }

    public final synchronized void paintContent(Graphics g)
    {
        // Only a positive colour is filled, so the initial -1 leaves the area untouched.
        if (backgroundColor>0)
        {
            g.setColor(backgroundColor);
            g.fillRect(0,0, width,height);
        }

        int clipTop = g.getClipY();
        int clipHeight = g.getClipHeight();

        // Bands are compared inclusively with the clip. With 12-pixel lines and a clip from y 30
        // that is 20 high, the lines at 24, 36 and 48 are drawn.
        for (int i = 0, lineY = 0; i < lines.length; i++, lineY+=font.charHeight)
        {
            // draw only the lines inside the clip
            if (lineY <= clipTop + clipHeight &&
                lineY + font.charHeight >= clipTop)
                font.drawAligned(g, lines[i], 0, lineY, 0);
        }
    }

    private int backgroundColor = -1;
    private String [] lines;
    private BitmapFont font;
}
