package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import billing.PremiumSms;
import pl.ctsms.wojna.Resources;

/**
 * The MIDlet: loads the game, switches its screens, saves and resumes it, and hands on the keys
 */
public class App extends MIDlet implements Runnable {

    //*** Screen

    // landscape, with a 29-px soft-key bar on the right
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    // a dialog is scrolling
    public static boolean animating = false;

    //*** Option sets of the dialogs: answers are told apart by identity

    public static final String[] optionsInfo = {"Yes", "No"};
    /**
     * Same content as optionsInfo, but a separate array, so a handler can tell which question was
     * answered.
     */
    public static final String[] optionsRetry = {"Yes", "No"};
    public static final String[] optionsBank = {"150 000 z\u0142", "15 000 z\u0142", "3 000 z\u0142", "Cancel"};
    public static final String[] optionsYesNo = {"No", "Yes"};
    public static final String[] optionsTask = {"OK"};
    public static final String[] optionsLeaveToCampaign = {"Yes", "Auto-buy", "Map", "No"};
    public static final String[] optionsLeaveToBase = {"Yes", "Auto-buy", "Base", "No"};
    public static final String[] optionsTechnology = {"Yes", "No"};
    public static final String[] optionsRansom = {"Yes", "No"};
    public static final String[] optionsLeaveShop = {"Yes", "Auto-buy", "No"};
    public static final String[] optionsConfirm = {"Continue", "Save and exit", "Surrender"};
    public static final String[] optionsAutoBuy = {"Buy and leave", "Buy", "Cancel"};
    public static final String[] optionsRestart = {"No", "Yes"};
    public static final String[] optionsBlackMarket = {"Order", "No"};
    public static final String[] optionsExit = {"Exit", "New game"};
    public static final String[] optionsSkip = {"OK"};
    public static final String[] optionsName = {"OK"};
    public static final String[] optionsTaskInfo = {"OK"};

    //*** State

    // the monitor the paint thread and the key handlers share
    public final Object lock = new Object();
    // one-time hints already shown
    public int menuFlags;
    // 1 splash, 2 base menu, 3 battle, 4 shop, 5 campaign map, 6 trophies, Integer.MAX_VALUE quit
    int screen;
    /**
     * setScreen writes this without the lock. paint compares and applies it under the lock.
     */
    private int nextScreen;
    /**
     * Null until the first startApp, so it also marks whether loading has begun.
     */
    Canvas canvas;
    private SplashScreen splash;
    // the rest of the session record of the mode being resumed: the battle
    private ByteArrayInputStream session;

    //*** MIDlet

    public void startApp() {
        // startApp runs again after every pause. Only the first call creates the canvas and the
        // loading thread.
        if (canvas == null) {
            canvas = new GameCanvas();
            new Thread(this).start();
        } else {
            pause(false);
        }
    }

    public void pauseApp() {
        pause(true);
    }

    public void destroyApp(boolean unconditional) {
        // Profile and campaign are saved before the loop is told to end.
        saveRecord(0);
        saveRecord(4);
        synchronized (lock) {
            // Setting both makes nextScreen equal to screen, so paint does not switch again and
            // the run loop stops.
            screen = nextScreen = Integer.MAX_VALUE;
        }
    }

    // EFFECTS: pauses or resumes the screen on show
    private void pause(boolean paused) {
        synchronized (lock) {
            // The splash screen has nothing to pause.
            if (screen == 3) {
                if (paused) {
                    Resources.battle.pause();
                } else {
                    Resources.battle.resume();
                }
            } else if (screen == 5) {
                if (paused) {
                    Resources.campaign.stop();
                } else {
                    Resources.campaign.start();
                }
            } else if (screen == 2 || screen == 4 || screen == 6) {
                if (paused) {
                    Resources.gameScreen.pause();
                } else {
                    Resources.gameScreen.resume();
                }
            }
        }
    }

    // EFFECTS: loads the shared graphics and the profile behind the progress screen, then runs the frames
    public void run() {
        ProgressScreen progressScreen = new ProgressScreen();
        Display.getDisplay(this).setCurrent(progressScreen);
        // The singletons are set before anything that may read them is built.
        Resources.app = this;
        // Sounds go through this same App, which only plays the platform's info sound.
        Resources.sounds = this;
        Resources.dialogs = new Dialogs();
        progressScreen.setProgress(10);
        MessageBox.loadImages();
        Resources.arrowImage = Resources.loadImage("arrow");
        // loadImage gives null on failure, and the size is read here straight after.
        Resources.arrowWidth = Resources.arrowImage.getWidth();
        Resources.arrowHeight = Resources.arrowImage.getHeight();
        GameScreen.loadSoftImages();
        progressScreen.setProgress(40);
        Resources.gameScreen = new GameScreen();
        Resources.progress = new PlayerProgress("");
        byte[] data = Resources.readRecord(0);
        if (data != null) {
            try {
                Resources.progress.loadState(new ByteArrayInputStream(data));
            } catch (Throwable t) {
                // a damaged profile leaves PlayerProgress.restoring set for the splash
            }
        }
        data = Resources.readRecord(5);
        if (data != null) {
            // Record 5 holds only the 4-byte hint mask that saveHints writes.
            menuFlags = (int) Resources.readNumber(new ByteArrayInputStream(data), 4);
        }
        GameScreen.updateElapsedDays();
        progressScreen.setProgress(70);
        Resources.gameScreen.loadResources();
        splash = new SplashScreen(Resources.loadImage("splash"));
        // Both start at 1, so the first paint draws the splash without calling switchScreen.
        screen = nextScreen = 1;
        progressScreen.setProgress(100);
        Display.getDisplay(this).setCurrent(canvas);
        // One frame, then a 20 ms sleep, repeated until screen becomes Integer.MAX_VALUE.
        while (screen != Integer.MAX_VALUE) {
            canvas.repaint();
            // This waits until paint has run, so screen switches always happen inside paint, under
            // the lock.
            canvas.serviceRepaints();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    //*** Screens

    // EFFECTS: switches to screen id at the next frame
    public final void setScreen(int id) {
        // The switch happens at the next paint. If several calls come before it, only the last one
        // counts.
        nextScreen = id;
    }

    // EFFECTS: leaves the current screen the way its code releases it and enters the next one
    private void switchScreen() {
        // next is read once, so the screen released and the one entered match even if setScreen is
        // called meanwhile.
        int next = nextScreen;
        switch (screen) {
        case 1:
            splash.release();
            splash = null;
            break;
        case 2:
            Resources.gameScreen.releaseResources();
            break;
        case 3:
            if (Resources.battle != null) {
                Resources.battle.stopBattle();
                // The battle is told which screen comes next.
                Resources.battle.releaseImages(next);
                Resources.battle = null;
            }
            break;
        case 4:
        case 6:
            Resources.gameScreen.unloadScreen();
            break;
        case 5:
            Resources.campaign.stop();
            Resources.campaign.deactivate();
            // Saved before the reference is dropped. saveRecord(4) writes nothing once campaign is
            // null.
            saveRecord(4);
            Resources.campaign = null;
            break;
        }
        // saveSlot always mirrors the screen on show.
        screen = Resources.saveSlot = next;
        switch (next) {
        case 2:
            Resources.gameScreen.loadResources();
            PlayerProgress.hasNickname();
            break;
        case 3:
            try {
                Resources.battle = new Battle();
                // loadSession has already moved session past the GameScreen part, so this reads
                // the battle part.
                if (Battle.resuming) {
                    Resources.battle.loadState(session);
                }
                Resources.battle.loadImages();
                Resources.battle.startBattle();
                Resources.battle.resume();
            } catch (Throwable t) {
                // Any failure while building or resuming drops the session. discard also sets
                // nextScreen to 2, which paint then enters.
                Resources.battle = null;
                discard();
            }
            break;
        case 4:
            Resources.gameScreen.loadScreen(1);
            break;
        case 5:
            GameScreen.battleMode = 1;
            // the constructor clears the resume flag that activate() reads
            boolean restoring = CampaignScreen.restoring;
            Resources.campaign = new CampaignScreen();
            CampaignScreen.restoring = restoring;
            Resources.loadCampaign(4);
            Resources.campaign.activate();
            Resources.campaign.start();
            break;
        case 6:
            Resources.gameScreen.loadScreen(3);
            break;
        case Integer.MAX_VALUE:
            // After this, screen is Integer.MAX_VALUE, so run's loop ends.
            saveRecord(0);
            notifyDestroyed();
            break;
        }
    }

    // EFFECTS: saves and ends the MIDlet
    public final void exitGame() {
        setScreen(Integer.MAX_VALUE);
    }

    // EFFECTS: drops the broken battle session and goes back to the base menu
    public final void discard() {
        // Rewrites the mode's record with resume screen 2 and no battle part.
        storeSlot(GameScreen.battleMode, 2);
        setScreen(2);
    }

    //*** Saving

    // EFFECTS: remembers that game mode (1 campaign, 2 maneuvers, 3 friends) was left at resumeScreen, saves the profile and the mode's session
    public final void storeSlot(int mode, int resumeScreen) {
        switch (mode) {
        case 1:
            PlayerProgress.campaignResumeScreen = resumeScreen;
            break;
        case 2:
            PlayerProgress.maneuversResumeScreen = resumeScreen;
            break;
        case 3:
            PlayerProgress.friendsResumeScreen = resumeScreen;
            break;
        }
        saveRecord(0);
        // Mode 0 saves only the profile.
        if (mode > 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GameScreen.save(out);
            // The battle part follows the GameScreen part only when resuming into a battle, the
            // same order loadSession and switchScreen read.
            if (resumeScreen == 3 && Resources.battle != null) {
                Resources.battle.saveState(out);
            }
            Resources.writeRecord(mode, out.toByteArray());
        }
    }

    // EFFECTS: writes record 0 (the profile) or 4 (the campaign)
    public final void saveRecord(int record) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (record == 0) {
            Resources.progress.saveState(out);
        } else if (Resources.campaign != null) {
            Resources.campaign.save(out);
        } else {
            return;
        }
        Resources.writeRecord(record, out.toByteArray());
    }

    // EFFECTS: loads the saved session of that game mode, so that a switch to its screen resumes it
    public final void loadSession(int mode) {
        GameScreen.battleMode = mode;
        try {
            // A missing or damaged record ends in the catch, which resets the mode to resume at
            // the base menu.
            session = new ByteArrayInputStream(Resources.readRecord(mode));
            GameScreen.loadState(session);
        } catch (Throwable t) {
            storeSlot(mode, 2);
        }
    }

    // EFFECTS: saves the one-time hints shown
    public final void saveHints() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Resources.writeNumber(out, menuFlags, 4);
        Resources.writeRecord(5, out.toByteArray());
    }

    //*** Sound: no sound files exist, MIDP's own info sound is played

    public final void playSound(int id) {
        // The id is ignored.
        AlertType.INFO.playSound(Display.getDisplay(this));
    }

    public final void stop() {
    }

    //*** SMS

    // EFFECTS: shows status while text goes to number through the billing service; the answer goes to the screen that asked
    public final void sendSms(String status, final String number, final String text) {
        // The status shows at once. The billing call runs on its own thread so frames keep coming.
        Resources.dialogs.show(status);
        new Thread() {
            public void run() {
                boolean paid = PremiumSms.send(number, text);
                // The answer goes to the screen on show when sending ends, which may differ from
                // the one that asked.
                synchronized (lock) {
                    switch (screen) {
                    case 2:
                        Resources.gameScreen.onConfirm(paid);
                        break;
                    case 3:
                        Resources.battle.onSmsResult(paid);
                        break;
                    case 4:
                        Resources.gameScreen.onSmsResult(paid);
                        break;
                    case 5:
                        Resources.campaign.handleDialogResult(paid);
                        break;
                    }
                }
            }
        }.start();
    }

    //*** Keys

    // EFFECTS: hands a key or a dialog's answer (Integer.MIN_VALUE + option) to the current screen
    public final void handleInput(int key) {
        MessageBox shown = Resources.dialogs.popup;
        // with a dialog open only its answers reach the screen
        if (shown != null && key > Integer.MIN_VALUE + 100) {
            return;
        }
        switch (screen) {
        case 2:
            Resources.gameScreen.onCommand(key);
            break;
        case 3:
            Resources.battle.handleKey(key);
            break;
        case 4:
            Resources.gameScreen.onShopCommand(key);
            break;
        case 5:
            Resources.campaign.handleKey(key);
            break;
        case 6:
            Resources.gameScreen.onStatsCommand(key);
            break;
        }
        // a message with no answers closes on fire where its screen leaves it open
        if (key == Integer.MIN_VALUE && shown != null && shown.options == null && Resources.dialogs.popup == shown) {
            Resources.dialogs.closeDialog();
        }
    }

    /**
     * The full-screen canvas: paints the current screen and its dialog every frame, and hands on the keys
     */
    final class GameCanvas extends Canvas {

        GameCanvas() {
            // The canvas covers the whole display, including the soft-key area.
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            synchronized (lock) {
                // A loop, because a switch can call setScreen itself (a failed battle goes to 2),
                // chaining before anything is painted.
                while (nextScreen != screen) {
                    switchScreen();
                }
                switch (screen) {
                case 1:
                    splash.paintContent(g);
                    break;
                case 3:
                    Resources.battle.paintContent(g);
                    break;
                case 5:
                    Resources.campaign.paintContent(g);
                    break;
                case Integer.MAX_VALUE:
                    // When quitting, neither a screen nor a dialog is painted.
                    return;
                default:
                    Resources.gameScreen.paintContent(g);
                    break;
                }
                // The screen's painting may leave a smaller clip, and the dialog needs the full
                // screen.
                g.setClip(0, 0, screenWidth, screenHeight);
                Resources.dialogs.paint(g);
            }
        }

        protected void keyPressed(int key) {
            synchronized (lock) {
                // An open dialog takes every press and passes its answers on through handleInput.
                if (Resources.dialogs.popup != null) {
                    Resources.dialogs.popup.handleKey(key);
                } else {
                    handleInput(key);
                }
            }
        }

        protected void keyReleased(int key) {
            synchronized (lock) {
                // Releases reach only the battle and the campaign, even while a dialog is open.
                if (screen == 3) {
                    Resources.battle.handleKeyRelease(key);
                } else if (screen == 5) {
                    Resources.campaign.handleKeyRelease(key);
                }
            }
        }
    }
}
