/*
 * Runs a timed three-phase intro driven entirely by paintContent. First the logo's eight
 * horizontal slices slide in from the left over a centered image, then the whole logo is held,
 * then the slices slide out to the right over the game background. Each paint adds the wall-clock
 * seconds since the previous paint, and a phase ends when that total passes its duration, which
 * resets the timer. At the end it may show a restore notice, switches the app to screen 2 and
 * drops its images; after that it paints only black.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.Resources;

/**
 * Splash animation that slides an image in and out in horizontal slices
 */
public final class SplashScreen extends Widget {

    public SplashScreen(Image logo)
    {
        super(logo.getWidth(),logo.getHeight());
        splashTex = Resources.loadImage("lg");
        loadingTex = Resources.loadImage("bazaf_0");
        sourceImage = logo;

        // With a height of 200 each slice is 25 rows; if height is not a multiple of 8, the
        // leftover bottom rows fall outside every slice clip in both slide phases.
        sliceHeight = height/8;

        sliceOffsets = new int[8];
        for (int i = 0; i < sliceOffsets.length; i++)
        {
            // Slice i starts (i+2) widths to the left, from -480 to -2160 for a 240-pixel logo, so
            // lower slices travel farther and move faster under the shared fraction.
            sliceOffsets[i] = -(width + (i+1)*width);
        }
        sliceDeltas = new int[8];
        for (int i = 0; i < sliceDeltas.length;i++)
        {
            sliceDeltas[i] = 0;
        }
    }

    // EFFECTS: draw the current phase of the animation and advance it by the elapsed time
    public final synchronized void paintContent(Graphics g)
    {
        g.setClip(0,0,width,height);
        g.setColor(0x000000);
        g.fillRect(0,0,width,height);

        // transitions
        long now = System.currentTimeMillis();
        // The first paint only records the clock, so no time is counted before the first frame has
        // been drawn.
        if (firstFrame)
        {
            firstFrame = false;
            lastTime = now;
        }
        else
        {
            timeElapsed += (now-lastTime)/1000.0f;
            lastTime = now;
        }
        switch (phase)
        {
            // slices slide in over the centered logo
        case PHASE_LOGOREVEAL:
            fraction = Resources.ease(6,timeElapsed);
            if (splashTex != null)
                g.drawImage(splashTex,width>>1,height>>1,Graphics.HCENTER|Graphics.VCENTER);
            if (sliceDeltas != null)
            {
                for (int i = 0; i < 8; i++)
                {
                    sliceDeltas[i] = (int)(fraction * sliceOffsets[i]);
                }
                for (int i = 0; i < 8; i++)
                {
                    g.setClip(0,i*sliceHeight,width,sliceHeight);
                    // The x here works out to sliceOffsets[i] times (1 - fraction), which is 0 at
                    // fraction 1; slice 0 comes into view once fraction passes 1/2, and slice 7
                    // once it passes 8/9.
                    g.drawImage(sourceImage,sliceOffsets[i] - sliceDeltas[i],0,Graphics.TOP|Graphics.LEFT);
                }
            }

            if (timeElapsed > LOGO_REVEAL_DURATION)
            {
                timeElapsed = 0.0f;
                phase = PHASE_LOGO_HOLD;
                // the logo is no longer needed
                splashTex = null;
                System.gc();
            }
            break;
        case PHASE_LOGO_HOLD:
            // hold the full image
            g.drawImage(sourceImage,0,0,Graphics.TOP|Graphics.LEFT);
            if (timeElapsed > LOGO_HOLD_DURATION)
            {
                timeElapsed = 0.0f;
                phase = PHASE_BACKGROUND_REVEAL;
            }
            break;
        case PHASE_BACKGROUND_REVEAL:
            fraction = Resources.ease(6,timeElapsed);
            // full-screen background
            g.drawImage(Resources.gameScreen.backgroundImage,0,0,Graphics.TOP|Graphics.LEFT);
            g.drawImage(loadingTex,61,51,0);
            if (sliceDeltas != null)
            {
                for (int i = 0; i < 8; i++)
                {
                    sliceDeltas[i] = (int)((1.0f-fraction) * sliceOffsets[i]);
                }
                for (int i = 0; i < 8; i++)
                {
                    g.setClip(0,i*sliceHeight,width,sliceHeight);
                    // Here x works out to fraction times (i+2) widths, so the slices start at 0
                    // and leave to the right; slice 0 is fully gone once fraction passes 1/2.
                    g.drawImage(sourceImage,-(sliceOffsets[i] - sliceDeltas[i]),0,Graphics.TOP|Graphics.LEFT);
                }
            }
            if (timeElapsed > BACKGROUND_REVEAL_DURATION)
            {
                timeElapsed = 0.0f;
                phase = PHASE_COMPLETE;

                // The flag is cleared right after, so the notice appears at most once per restore.
                if (PlayerProgress.restoring)
                {
                    Resources.dialogs.show("Read the complete profile of the game was impossible. Sorry for the inconvenience");
                    PlayerProgress.restoring =false;
                }

                Resources.app.setScreen(2);

                // cleanup
                sourceImage = null;
                loadingTex = null;
                System.gc();
            }
            break;
        default:
            break;
        }
    }

    public final synchronized void release()
    {
        splashTex = null;
        // Both slide loops test sliceDeltas before touching sliceOffsets, so clearing it skips
        // them; because paint and release are synchronized, this cannot happen mid-loop.
        sliceDeltas = null;
        sliceOffsets = null;
    }

    //*** DATA

    public static final int PHASE_LOGOREVEAL = 0;
    public static final int PHASE_LOGO_HOLD = 1;
    public static final int PHASE_BACKGROUND_REVEAL = 2;
    public static final int PHASE_COMPLETE = -1;

    // logo drawn behind the sliding slices
    private Image splashTex;
    private Image loadingTex;

    // source image of the slide-in animation
    private Image sourceImage;
    private int [] sliceDeltas;
    // slice start offset
    private int [] sliceOffsets;
    // slice drawing height
    private int sliceHeight;
    private boolean firstFrame = true;

    /**
     * Phase lengths in seconds, compared against timeElapsed.
     */
    private float LOGO_REVEAL_DURATION = 1.0f;
    private float LOGO_HOLD_DURATION = 2.0f;
    private float BACKGROUND_REVEAL_DURATION = 1.0f;
    // phase and time in phase state
    private int phase = PHASE_LOGOREVEAL;
    private float timeElapsed = 0.0f;
    // delta-timestep
    private long lastTime = 0;
    // transition position
    private float fraction;
}
