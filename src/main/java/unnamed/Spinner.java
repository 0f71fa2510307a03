/*
 * Draws an eight-dot ring near the bottom centre of the screen whose dots cycle through shades
 * that fade from brown to black.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * @A loading indicator consists of a set of rounded rects
 */
public final class Spinner extends Widget {

    public Spinner()
    {
        // shades fading to black
        colors = new int[] {
            0x9F7359,
            0x8A634D,
            0x775643,
            0x634737,
            0x4F392C,
            0x3C2C22,
            0x281D16,
            0,
        };
        phase = 0;
        centerX = App.screenWidth/2;
        centerY = App.screenHeight - 21;
    }

    @Override
    public final void paintContent(Graphics g)
    {
        // Phase wraps at 80, so phase/10 runs 0 to 7 and changes every second paint. The dots
        // below are drawn clockwise from the top, and dot k takes colors[(phase/10 + k) % 8], so
        // the brightest shade moves one dot counter-clockwise per step.
        phase += 5;
        if (phase == colors.length * 10)
            phase = 0;
        g.translate(centerX,centerY);
        g.setColor(colors[(phase/10 + 1)%colors.length]);
        g.fillRoundRect(0,-10,7,7,7,7);
        g.setColor(colors[(phase/10 + 2)%colors.length]);
        g.fillRoundRect(7,-7,7,7,7,7);
        g.setColor(colors[(phase/10 + 3)%colors.length]);
        g.fillRoundRect(10,0, 7,7,7,7);
        g.setColor(colors[(phase/10 + 4)%colors.length]);
        g.fillRoundRect(7,7,7,7,7,7);
        g.setColor(colors[(phase/10 + 5)%colors.length]);
        g.fillRoundRect(0,10,7,7,7,7);
        g.setColor(colors[(phase/10 + 6)%colors.length]);
        g.fillRoundRect(-7,7, 7,7,7,7);
        g.setColor(colors[(phase/10 + 7)%colors.length]);
        g.fillRoundRect(-10,0, 7,7,7,7);
        g.setColor(colors[(phase/10 + 8)%colors.length]);
        g.fillRoundRect(-7,-7,7,7,7,7);
        g.translate(-centerX,-centerY);
    }
    private int [] colors;
    private int phase;
    private int centerX;
    private int centerY;
}
