package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An simple GUI element, defined by a dimension and a rendering function
 */
public abstract class Widget {

    // EFFECTS: a renderable unit with no dimension
    public Widget() { }

    public Widget(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public Widget(int width, int height, byte byte0)
    {
        offsetX = 0;
        offsetY = 0;
        this.width = width;
        this.height = height;
    }

    // EFFECTS: draw self relative to graphics offset by {offsetX,offsetY}
    public final void drawWithOffset(Graphics g)
    {
        // paintContent draws with its origin at the offset; translating back restores the caller's
        // origin for the next widget.
        g.translate(offsetX,offsetY);
        paintContent(g);
        g.translate(-offsetX,-offsetY);
    }

    //*** INTERFACE

    public abstract void paintContent(Graphics g);

    //*** DATA
    public int offsetX;
    public int offsetY;

    public int width;
    public int height;
}
