package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A simple loading screen showing a percentage
 */
public final class ProgressScreen
    extends Canvas
{
    public ProgressScreen()
    {
        // Full-screen mode makes getWidth and getHeight cover the whole display that paint fills.
        setFullScreenMode(true);
    }

    //*** Percentage progress

    public final void setProgress(int percent)
    {
        progress = percent;
        // Only a 40-pixel band around mid-height is repainted, which is where paint draws the
        // percentage.
        repaint(0,(getHeight()/2)-20,getWidth(),40);
    }

    /**
     * Paints current state. Called by implementation
     *
     * @param g the Graphics object used to paint the screen
     */
    public final void paint(Graphics g)
    {
        g.setColor(0x252320);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.drawString("Kestrel801 " + progress + "%", getWidth()/2,getHeight()/2, Graphics.BASELINE|Graphics.HCENTER);
    }

    /**
     * Notification of key event press.
     *
     * @param keyCode the key code of the key pressed
     */
    public final synchronized void keyPressed(int keyCode)
    {
    }

    // STATE: percent finished
    private int progress;
}
