/*
 * Draws text from one strip image of glyphs per font size, using a per-glyph width table. The
 * constructor turns the widths into each glyph's x offset in the strip. charIndex maps a character
 * code to a table slot, and charWidth and stringWidth measure with that slot. drawAligned draws
 * each glyph by narrowing the clip to the glyph's box and drawing the whole strip shifted so only
 * that glyph shows; drawString and drawPair both go through it. The saved clip rectangle is shared
 * by every call on an instance, and the draw methods are synchronized on it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.Resources;

public final class BitmapFont {

    // bitmap fonts in three sizes
    public static final BitmapFont fontSmall = new BitmapFont(Resources.loadImage("F_s"),
        new int[]{2, 4, 6, 6, 6, 7, 2, 3, 3, 6, 6, 3, 5, 2, 6, 6, 3, 6, 6, 6, 6, 6, 5, 6, 6, 2, 3, 4, 6, 4, 5, 6, 6,
            6, 6, 6, 6, 6, 6, 6, 2, 5, 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6, 3, 6, 3, 4, 6, 2, 5, 5, 5, 5, 5,
            3, 5, 5, 2, 3, 5, 2, 8, 5, 5, 5, 5, 4, 5, 4, 5, 5, 8, 5, 5, 5, 4, 2, 4, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 6, 6,
            6, 6, 6, 6, 6, 6, 6},3);
    public static final BitmapFont fontMedium = new BitmapFont(Resources.loadImage("F_m"),
        new int[]{2, 5, 7, 6, 8, 6, 3, 3, 3, 4, 6, 3, 4, 2, 4, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 2, 3, 6, 6, 6, 6, 10,
            8, 6, 6, 7, 6, 5, 7, 6, 2, 5, 7, 6, 8, 6, 7, 7, 7, 6, 6, 6, 6, 8, 10, 8, 8, 5, 3, 4, 3, 6, 7, 3, 6, 6, 5, 6,
            6, 3, 6, 6, 2, 3, 5, 2, 8, 6, 6, 6, 6, 3, 5, 3, 6, 6, 8, 5, 6, 5, 4, 2, 4, 6, 6, 5, 6, 4, 6, 6, 5, 5, 5, 9,
            6, 6, 7, 6, 7, 6, 5, 5},4);
    public static final BitmapFont fontLarge = new BitmapFont(Resources.loadImage("F_b"),
        new int[]{2, 5, 8, 8, 10, 8, 3, 4, 4, 6, 6, 3, 5, 2, 10, 8, 3, 8, 8, 8, 8, 8, 7, 8, 8, 2, 3, 5, 6, 5, 7, 9,
            8, 8, 8, 8, 7, 7, 8, 8, 6, 7, 8, 7, 9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 10, 8, 8, 8, 4, 10, 4, 4, 7, 3, 7, 7, 7,
            7, 7, 5, 7, 7, 2, 4, 7, 4, 10, 7, 7, 7, 7, 6, 7, 6, 7, 7, 10, 7, 7, 7, 5, 2, 5, 8, 7, 7, 7, 5, 7, 7, 7, 7,
            7, 8, 8, 7, 8, 8, 8, 8, 8, 8},4);
    public static final BitmapFont defaultFont = fontMedium;
    /**
     * Both aliases are final, so currentFont is always fontMedium.
     */
    public static final BitmapFont currentFont = defaultFont;

    private BitmapFont(Image image, int[] char_w, int char_space_w)
    {
        this.image = image;
        charWidths = char_w;
        spaceWidth = char_space_w;

        charHeight = image.getHeight();

        // x offset of each glyph in the strip image
        charOffsets = new int[charWidths.length];
        charOffsets[0] = 0;
        for (int i = 0; i < charWidths.length-1; i++)
        {
            // Running sum of the widths before each slot: with fontSmall's first widths 2 and 4,
            // slot 1 starts at x 2 and slot 2 at x 6.
            charOffsets[i+1] = charOffsets[i] + charWidths[i];
        }
    }

// EFFECTS: return the width of a character, 0 if not found
    public final int charWidth(int c)
    {
        // A space comes back as -1 and takes the space advance; an unmapped code yields
        // Integer.MIN_VALUE, which falls through to the last branch and measures 0.
        int i = charIndex(c);
        if (i == -1)
        {
            return spaceWidth;
        }
        else if (i >= 0 && i <= 111)
        {
            return charWidths[i];
        }
        else
        {
            return 0;
        }
    }

// EFFECTS: return the width of a string
    public final int stringWidth(String str)
    {
        // Unknown characters add nothing, matching drawAligned, which skips them without moving
        // the pen; a null str throws here.
        int size = str.length();
        int sum = 0;
        for (int i = 0; i < size; i++)
        {
            sum += charWidth(str.charAt(i));
        }
        return sum;
    }

    // EFFECTS: return the index of a char in the table, -1 for the space,
    // Integer.MIN_VALUE if not found
    public static int charIndex(int c)
    {
        int value = Integer.MIN_VALUE;
        // Above '~' only the eighteen listed letters map, each to its own slot from 94 to 111; any
        // other code keeps Integer.MIN_VALUE.
        if (c > 126)
        {
            // Polish letters are stored after the ASCII glyphs
            switch(c)
            {
            case '\u00D3': { value = 108; break; }
            case '\u00F3': { value = 99; break; }
            case '\u0104': { value = 103; break; }
            case '\u0105': { value = 94; break; }
            case '\u0106': { value = 104; break; }
            case '\u0107': { value = 95; break; }
            case '\u0118': { value = 105; break; }
            case '\u0119': { value = 96; break; }
            case '\u0141': { value = 106; break; }
            case '\u0142': { value = 97; break; }
            case '\u0143': { value = 107; break; }
            case '\u0144': { value = 98; break; }
            case '\u015A': { value = 109; break; }
            case '\u015B': { value = 100; break; }
            case '\u0179': { value = 110; break; }
            case '\u017A': { value = 101; break; }
            case '\u017B': { value = 111; break; }
            case '\u017C': { value = 102; break; }
            default:
                break;
            }
        }
        else
        {
            // the table starts at '!', so the space maps to -1
            value = c - 33;
            // 'A' (65) gives 32 and '~' (126) gives 93, while control codes below the space fall
            // under -1 and are rejected.
            if (value < -1 || value > 111)
            {
                value = Integer.MIN_VALUE;
            }
        }
        return value;
    }

// EFFECTS: draws left-aligned text
    public final synchronized void drawString(Graphics g, String str, int x, int y)
    {
        drawAligned(g,str,x,y,0);
    }

// EFFECTS: draw text with horizontal alignment: 0 left, 1 right, 2 center
    public final synchronized void drawAligned(Graphics g, String str, int x, int y, int alignHorizontal)
    {
        if (str == null)
        {
            return;
        }

        int i;
        int penX;
        int length;
        int alignOffset = 0;
        // The caller's clip is saved so each glyph can narrow it and then get it back.
        savedClip[0] = g.getClipX();
        savedClip[1] = g.getClipY();
        savedClip[2] = g.getClipWidth();
        savedClip[3] = g.getClipHeight();

        if (alignHorizontal == 2)
        {
            // Centering shifts left by half the measured width, rounded down, so a 25-pixel string
            // starts 12 pixels left of x; right alignment shifts by the full width, so the text
            // ends at x.
            alignOffset = -(stringWidth(str) >> 1);
        }
        else if (alignHorizontal == 1)
        {
            alignOffset = -stringWidth(str);
        }
        for (i = 0, penX = x, length = str.length(); i < length; i++)
        {
            int glyph = charIndex(str.charAt(i));
            // Only Integer.MIN_VALUE fails this test.
            if (glyph >= -1)
            {
                if (glyph == -1)
                {
                    penX += spaceWidth;
                }
                else
                {
                    // clipRect can only shrink the clip, which is why the saved rectangle is put
                    // back after every glyph.
                    g.clipRect(penX + alignOffset, y, charWidths[glyph], charHeight);
                    g.drawImage(image, penX + alignOffset - charOffsets[glyph], y, Graphics.TOP | Graphics.LEFT);
                    penX += charWidths[glyph];
                    g.setClip(savedClip[0],savedClip[1],savedClip[2],savedClip[3]);
                }
            }
        }
    }

    // EFFECTS: draw a text in two lines around y when it has to be split, else in one
    public final synchronized void drawPair(Graphics g, String code, int x, int y)
    {
        // With a 12-pixel font the two parts sit at y-6 and y+6, straddling y; whether and where a
        // code splits is decided by Resources.
        if (Resources.isTwoLine(code))
        {
            drawAligned(g,Resources.firstLine(code),x,y-(charHeight>>1),0);
            drawAligned(g,Resources.secondLine(code),x,y+(charHeight>>1),0);
        }
        else
        {
            drawAligned(g,code,x,y,0);
        }
    }
//*** DATA

    // image rendered for the bitmap font and its size
    private Image image;
    // dimension cache
    private int[] charWidths;
    private int[] charOffsets;
    private int spaceWidth;
    public int charHeight;
    // saved clip rectangle
    private int[] savedClip = new int[4];
}
