/*
 * Runs one artillery battle between the tanks in tanks on an 800-column, 600-row destructible
 * field. Each paintContent call advances the battle by one frame and draws the terrain, tanks,
 * shells, airdrops, floating labels, queued messages, mode menu and HUD. Terrain is kept as a
 * height per column until an edit makes buildColumn expand that column into cell bytes;
 * settleTerrain drops ground into gaps and turns a column back into a height once it has no
 * overhang. The gameState number drives a state machine through aiming, shell flight, settling,
 * falling, sinking and end-of-turn steps, while actionType holds a delayed step that pauses the
 * machine until its timer or the camera allows it to run. Key, dialog and SMS callbacks only set
 * flags, gameState, actionType or GameScreen.pendingAction, and the next frame acts on them.
 * paintContent needs tanks to be set and loadImages to have run first, because it reads the images
 * and the floating-text arrays that loadImages allocates.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.Resources;

/**
 * Instance fields hold input flags, HUD images, the control mode, airdrop progress and floating
 * labels. The battle itself sits in static fields, many of them public, and the static terrain and
 * camera helpers work only on those.
 */
public final class Battle extends Widget {

    // ---- Static game state ----

    public static int battleCounter;
    /**
     * Joined with battles to form the opening message "Battle N z M"; the surrender path sets it
     * equal to battles.
     */
    public static int battleNumber;
    public static int battles;
    public static int tankCount;
    public static int playerCount;
    public static int difficultyLevel;
    public static int itemBudget;
    public static int windLevel;
    /**
     * Every per-tank loop in this class indexes this array, so it must be set before startBattle
     * or loadState. A dead tank stays in the array with health at or below zero, and its place is
     * set once its death has been recorded.
     */
    public static Tank[] tanks = null;

    /**
     * Camera offset in field cells. scrollX is the leftmost visible column. scrollY counts down
     * from the top of the field, so row r appears at screen y = 600 - scrollY - r. The largest
     * allowed value, 600 - (screenHeight - 20), puts row 0 twenty pixels above the bottom edge of
     * the screen.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Destination of the current pan, clamped by setCameraTarget to the scrollable range; camera
     * mode in updateControls writes it together with scrollX and scrollY, so no pan starts.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Scroll position at which the current pan began; paintContent interpolates from here toward
     * the target.
     */
    private static int panStartX;
    private static int panStartY;
    /**
     * Last target as requested, before clamping. isCameraMoving compares it with the scroll
     * position to decide whether a move is large enough to start a pan.
     */
    private static int prevTargetX;
    private static int prevTargetY;
    /**
     * Progress of the current pan, from 0 to 1, before easing; it is reset to 0 whenever a pan
     * starts from rest.
     */
    private static float panProgress;
    /**
     * Latched by isCameraMoving(true). While set, the camera counts as moving even after reaching
     * its target, until it has stood still for more than four committed checks.
     */
    private static boolean panning;
    /**
     * Number of consecutive committed camera checks in which scroll already equalled target.
     */
    private static int stillFrames = 0;

    // Terrain cells: 0 air, 1 ground, 2 tank pixel, 3 air and 4 ground inside a dome shield
    public static int[] terrainHeights;
    /**
     * Per-column cell arrays of 600 rows, or null while terrainHeights alone describes the column.
     * buildColumn fills an entry on its first edit, and settleTerrain or recycleColumns empties it
     * again.
     */
    public static byte[][] terrainColumns;
    /**
     * Spare 600-byte column arrays used as a stack with poolSize as its top, so expanding and
     * collapsing columns reuses arrays instead of allocating new ones.
     */
    private static byte[][] columnPool;
    private static int poolSize;

    // ---- Instance fields ----

    private boolean freeLookMode;
    /**
     * Set by followShell when the shell climbs off the top of the view. prevCameraDirty holds the
     * previous frame's value, which gives the check a 10-row hysteresis.
     */
    private boolean cameraDirty;
    private boolean prevCameraDirty;
    /**
     * Player control mode while aiming: 1 adjusts angle and power, 2 drives the tank, 3 scrolls
     * the camera freely. The menu labels Aim, Riding and Camera match these values.
     */
    private int controlMode;
    /**
     * Time of the previous frame in milliseconds. resume, startBattle and loadImages reset it so
     * that a pause does not become one huge delta.
     */
    public static long lastFrameTime;

    /**
     * True while the matching direction key is down. updateControls turns these into continuous
     * changes, and handleKeyRelease handles short taps.
     */
    private boolean upHeld;
    private boolean downHeld;
    private boolean leftHeld;
    private boolean rightHeld;
    /**
     * Press times give the moment a key went down. Repeat times start 500 ms later and then track
     * the last continuous step, so the first step after the hold threshold measures only the time
     * since the threshold.
     */
    private long upPressTime;
    private long upRepeatTime;
    private long downPressTime;
    private long downRepeatTime;
    private long leftPressTime;
    private long leftRepeatTime;
    private long rightPressTime;
    private long rightRepeatTime;
    /**
     * nextTurnRequested lets a key press or the end-of-battle check leave endState 2.
     * fireRequested is set by the fire key and consumed by gameState 1 on the next frame.
     */
    private boolean nextTurnRequested;
    private boolean fireRequested;

    /**
     * One-frame pulse. When set, the next frame in which the message box is closed runs death
     * bookkeeping and the end-of-battle check instead of the state machine, then clears it. Ending
     * an action of type 1 and surrendering set it.
     */
    public static boolean battleStarted;
    /**
     * Set from the surrender confirmation; the next frame with no dialog open saves and leaves to
     * screen 2.
     */
    private static boolean surrenderFlag;
    /**
     * Tank the player last centred with key 48; it wraps to 0 after the last tank.
     */
    private int tankIndexCycle;
    public static int currentTank;
    /**
     * Seconds left in a human turn while Resources.progress.hasTimeLeft() holds. It starts at 10,
     * and the HUD time bar shows it as a fraction of 10.
     */
    private static float electronicsTimer;
    /**
     * Cleared by pause and stopBattle; paintContent then draws nothing, and the frame stops before
     * drawing if an update cleared it.
     */
    private boolean running;
    /**
     * Rows count upward, so a downward pull is negative; startAirDrop uses only its magnitude.
     */
    public static float gravity;
    /**
     * Whole-number wind, kept within plus or minus GameScreen.maxWind; the HUD shows its magnitude
     * and an arrow for its sign.
     */
    public static float wind;
    /**
     * True while the player is driving in control mode 2. When the drive key is released or the
     * mode changes, finishRide rebuilds the columns and starts the sinking check.
     */
    private static boolean rideInProgress;

    /**
     * Delayed step that blocks the state machine while it is non-zero. Type 1 moves to the next
     * turn, type 3 waits for a dialog callback, and types 4, 5 and 6 end as soon as the camera
     * rests.
     */
    private static int actionType;
    private static float actionTimer;

    /**
     * End-of-battle display state. 1 is set when no human tank is left outside battle mode 1 and
     * waits for key -6. 2 runs time five times faster until nextTurnRequested moves the battle to
     * gameState 17.
     */
    public static byte endState;
    /**
     * Next finishing place to hand out. Every tank dying in the same frame gets the same value,
     * and assignTurnOrder turns the values into final places.
     */
    private int turnCounter;

    /**
     * Airdrop plane and crate images; supplyWidth centres the crate on the target tank.
     */
    private Image planeImage;
    private Image supplyImage;
    private int supplyWidth;
    /**
     * Airdrop plane position in field cells; planeX of 800 or more hides the plane.
     */
    private int planeX;
    private int planeY;
    /**
     * Weapon id the airdrop delivers and the tank that receives it; dialogs set both through
     * setPendingWeapon before offering a plane.
     */
    private int pendingWeapon;
    private int targetTankIndex;
    /**
     * Horizontal offset of the release point from the target tank's centre, against the wind, so
     * that the drifting crate lands on the tank.
     */
    private int dropOffset;
    /**
     * Crate altitude. While it equals planeY the crate is still on the plane; at the end of a drop
     * it is reset to planeY.
     */
    private int dropY;
    /**
     * Tank that may receive a bonus weapon for a kill in battle mode 1; set to -1 after it has
     * done so.
     */
    private int bonusTankIndex;
    /**
     * When true, settleTerrain pans the camera down by the settling step on each call that moves
     * ground; it is cleared when settling ends.
     */
    boolean scrollLocked = false;

    /**
     * Current step of the per-frame state machine in paintContent. Callbacks and the machine
     * itself move it between values 1 and 24.
     */
    public static int gameState;
    /**
     * Head of the projectile chain linked through next. State 2 advances it and replaces it with
     * nextShell when it finishes.
     */
    public static Projectile shell = null;

    /**
     * Whether the autodefence offer in gameState 16 has already been used or is suppressed for
     * this battle.
     */
    private boolean tutorialShown = false;
    /**
     * Kills and first-hit kills scored during the current shot; checkKillStreak reports them and
     * resets them.
     */
    private int roundKills = 0;
    private int roundFirstHitKills = 0;
    /**
     * Toggles every frame of action 4 so the red shot line blinks.
     */
    private int blinkPhase;
    /**
     * One column of a tank image, 20 pixels tall, read with getRGB in buildColumn.
     */
    private static int[] pixelBuffer = new int[20];
    /**
     * Set while a saved battle is being restored. startBattle keeps the loaded state and then
     * clears this flag, and nextTurn skips wind and energy changes while it is set.
     */
    public static boolean resuming = false;
    /**
     * Count of consecutive frames that threw; after the ninth, the app discards the battle.
     */
    private static int exceptionCount = 0;
    /**
     * Random tank that takes the first turn once the pre-battle shield round in gameState 9 ends.
     */
    private static int startTankIndex;
    /**
     * Palette index of the ground colour used by drawTerrain and drawMinimap.
     */
    public static byte skyIndex = 0;
    /**
     * Guards the message queue and box animation, which enqueueMessage and drawMessageBox both
     * change.
     */
    private static Object queueLock = new Object();

    /**
     * Capacity of the message queue. The queue is null-terminated, and each loop over it stops at
     * the first null slot.
     */
    private static final byte M_SIZE = 25;

    /**
     * Message box phase: 1 grows, 2 shows the head message, 3 shrinks, 4 closed. Most game updates
     * run only in phases 3 and 4.
     */
    private static byte messageBoxState;
    /**
     * Seconds left in the current phase; in phase 2 it holds the head message's display time.
     */
    private static float messageBoxTimer;
    /**
     * Parallel queue arrays: text, display time in ms, weapon icon index or -1, and tank to centre
     * on or -1.
     */
    private static String[] messages = new String[M_SIZE];
    private static int[] messageDurations = new int[M_SIZE];
    private static byte[] messageIcons = new byte[M_SIZE];
    private static byte[] messageTargets = new byte[M_SIZE];
    /**
     * Camera target saved when the queue starts from empty, restored after the box closes.
     */
    private static int savedScrollX;
    private static int savedScrollY;
    /**
     * Half size the box grows or rests at, measured from the head message plus the border.
     */
    private static int msgHalfW;
    private static int msgHalfH;
    /**
     * Half size the opening animation starts from.
     */
    private static int msgStartW;
    private static int msgStartH;
    /**
     * Width of the head message's icon, used to shift the text left of it.
     */
    private static int msgIconWidth;

    /**
     * Mode menu state: 4 closed, 5 held open by navigation, 6 opened by openMenu, 2 counting down
     * after release before the selected item runs.
     */
    private static byte menuState;
    /**
     * Seconds left in menuState 2; when it runs out, drawWeaponMenu executes the selection.
     */
    private static float menuTimer;
    /**
     * Highlighted menu item: 1 Aim, 2 Riding, 3 Camera, 4 Tasks, 5 Exit.
     */
    private static int menuSelection;

    // ---- Floating text ----

    private int[] messageTargetIds = null;
    private int[] messageYs = null;
    private String[] messageTexts = null;
    private byte[] messageKinds = null;
    private float[] messageTimers = null;

    // ---- Images ----

    private Image hudLeftImage;
    private Image hudMidImage;
    private Image windLeftImage;
    private Image windRightImage;
    private Image hpBarImage;
    private Image shieldBarImage;
    private Image timeBarImage;
    private Image timeBackImage;
    private Image hpIcon;
    private Image shieldIcon;
    private Image moveIcon;
    private Image cameraBtnIcon;
    private Image fireIcon;
    private Image moveSbIcon;
    private Image moveBbIcon;
    private Image softMoveIcon;
    private Image softCameraIcon;
    private Image softFireIcon;
    private Image softWeaponIcon;
    private Image softSkipIcon;
    private Image softRemoteIcon;
    private Image softRankIcon;
    private Image softOminIcon;
    /**
     * The menu icons alias the soft-key icons; the info slot uses GameScreen.softExitImage.
     */
    private Image menuMoveIcon;
    private Image menuCameraIcon;
    private Image menuFireIcon;
    private Image menuRankIcon;
    private Image menuInfoIcon;
    private Image menuSelectIcon;
    private Image aimBackIcon;
    private Image aimBackIcon2;
    Image airIcon;
    /**
     * Indexed by animation group and then frame number; loadImages fills 7 explosion groups and 12
     * projectile groups.
     */
    Image[][] explosionFrames = null;
    Image[][] projectileFrames = null;
    /**
     * 35 icons indexed by weapon id, used by the HUD and by queued messages with an icon.
     */
    public Image[] weaponIcons = null;
    /**
     * Loaded once and kept in both fields; drawHud uses backupBackground as the backing of the
     * angle and power boxes.
     */
    public Image backgroundImage;
    private Image backupBackground = null;

    static {
        // An icon or target of -1 means none; the loop also makes every slot null so the queue
        // starts empty.
        for (int i = 0; i < M_SIZE; i++) {
            messages[i] = null;
            messageIcons[i] = -1;
            messageTargets[i] = -1;
        }
        // The mode menu starts closed.
        menuState = 4;
        menuTimer = 0.0f;
        menuSelection = 0;
    }

    // ---- Constructor ----

    public Battle() {
        // Builds a throwaway random field at once, so the terrain arrays exist before startBattle
        // or loadState runs.
        super(App.screenHeight, App.screenWidth, (byte) 0);
        // Column and pool arrays hold 800 entries, one per field column; the pool can therefore
        // hold every column at once.
        terrainHeights = new int[800];
        terrainColumns = new byte[800][];
        columnPool = new byte[800][];
        poolSize = 0;
        Battle.generateTerrain();
        Battle.smoothTerrain();
        Battle.recycleColumns();
        freeLookMode = false;
        scrollX = 0;
        // Starts at the largest scrollY, which shows the bottom of the field.
        scrollY = 600 - (App.screenHeight - 20);
        Battle.setCameraTarget(scrollX, scrollY);
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        nextTurnRequested = false;
        fireRequested = false;
        wind = 0;
        // Rows count upward, so gravity is negative.
        gravity = -49.050003f;
        // Begins in the aiming state with the Aim control mode and the message box closed.
        gameState = 1;
        controlMode = 1;
        messageBoxState = 4;
        battleStarted = false;
        // Press times start at now so that a release before any press does not count as a short
        // tap from long ago.
        upPressTime = System.currentTimeMillis();
        downPressTime = System.currentTimeMillis();
        leftPressTime = System.currentTimeMillis();
        rightPressTime = System.currentTimeMillis();
    }

    // ---- Action timer ----

    public static void setAction(int type, int delay) {
        // The delay is given in ms and stored in seconds; a delay of zero or less becomes 1 ms, so
        // the action is still pending on the next frame. For example, setAction(1, 500) leaves
        // actionTimer at 0.5.
        Battle.actionType = type;
        if (delay <= 0) {
            delay = 1;
        }
        actionTimer = delay;
        Battle.actionTimer = Battle.actionTimer / 1000.0f;
        // For a turn change, the camera starts moving toward the next living tank now;
        // paintContent pauses the type-1 timer while the camera moves, so the turn begins once the
        // pan finishes.
        if (type == 1) {
            int next;
            if (currentTank == tanks.length - 1) {
                next = 0;
            } else {
                next = currentTank + 1;
            }
            if (tanks[next].health > 0) {
                Battle.centerOnTank(next);
            }
        }
    }

    // ---- Message queue ----

    private boolean enqueueMessage(String text, int duration, int target, int icon) {
        // Appends a message and, if the box is closed or closing, restarts its opening animation
        // and centres on the message's tank. Returns false when the box is already opening or
        // showing; the message still waits in the queue and comes up when earlier ones expire.
        synchronized (queueLock) {
            // The camera target is saved only when the queue was empty, so after a run of messages
            // the camera returns to where it was before the first one.
            if (messages[0] == null) {
                savedScrollX = Battle.targetX;
                savedScrollY = Battle.targetY;
            }
            int slot;
            // Finds the first free slot; the null slot after the last message is what ends every
            // queue loop.
            for (slot = 0; messages[slot] != null; slot++) {
            }
            messages[slot] = text;
            messageDurations[slot] = duration;
            messageIcons[slot] = (byte) icon;
            messageTargets[slot] = (byte) target;
            // Phases 1 and 2 already have a head message on screen, so only phases 3 and 4 start a
            // new animation.
            if (messageBoxState != 4) {
                // A closing box has an empty queue, so the new text is now slot 0 and measuring
                // text measures the head.
                if (messageBoxState == 3) {
                    // the closing box is reopened from its current size
                    float ratio = Resources.ease(7, messageBoxTimer);
                    msgStartH = MessageBox.borderHeight() / 2;
                    msgStartH = (int) (msgStartH + ratio * (msgHalfH - msgStartH));
                    msgStartW = MessageBox.borderWidth() / 2;
                    msgStartW = (int) (msgStartW + ratio * (msgHalfW - msgStartW));
                    messageBoxState = 1;
                    messageBoxTimer = 1.0f;
                    // Content half height is the larger of half the font height and half the icon
                    // height; the half width adds 3 plus half the icon width. Then half the border
                    // is added to each. For example, text 100 wide with a 20-wide icon gives 50 +
                    // 3 + 10 before the border.
                    msgHalfH = BitmapFont.fontLarge.charHeight / 2;
                    msgHalfW = BitmapFont.fontLarge.stringWidth(text) / 2;
                    if (messageIcons[0] >= 0) {
                        msgIconWidth = weaponIcons[messageIcons[0]].getWidth();
                        if (weaponIcons[messageIcons[0]].getHeight() / 2 > msgHalfH) {
                            msgHalfH = weaponIcons[messageIcons[0]].getHeight() / 2;
                        }
                        msgHalfW += 3 + weaponIcons[messageIcons[0]].getWidth() / 2;
                    }
                    msgHalfH += MessageBox.borderHeight() / 2;
                    msgHalfW += MessageBox.borderWidth() / 2;
                    // The target is a byte, so indexes outside the tanks array, including -1, skip
                    // centring.
                    if (messageTargets[0] >= 0 && messageTargets[0] < tanks.length) {
                        Battle.centerOnTank(messageTargets[0]);
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                // Opening from closed starts from the bare border, half its width and height.
                messageBoxState = 1;
                messageBoxTimer = 1.0f;
                msgStartH = MessageBox.borderHeight() / 2;
                msgStartW = MessageBox.borderWidth() / 2;
                msgHalfH = BitmapFont.fontLarge.charHeight / 2;
                msgHalfW = BitmapFont.fontLarge.stringWidth(messages[0]) / 2;
                if (messageIcons[0] >= 0) {
                    msgIconWidth = weaponIcons[messageIcons[0]].getWidth();
                    if (weaponIcons[messageIcons[0]].getHeight() / 2 > msgHalfH) {
                        msgHalfH = weaponIcons[messageIcons[0]].getHeight() / 2;
                    }
                    msgHalfW += 3 + weaponIcons[messageIcons[0]].getWidth() / 2;
                }
                // msgStart already holds half the border size, so adding it gives the same border
                // padding as the other branches.
                msgHalfH += msgStartH;
                msgHalfW += msgStartW;
                if (messageTargets[0] >= 0 && messageTargets[0] < tanks.length) {
                    Battle.centerOnTank(messageTargets[0]);
                }
                return true;
            }
        }
    }

    // ---- Message drawing ----

    private void drawMessageBox(Graphics graphics, float delta) {
        // Animates and draws the box centred at half the screen width and a quarter of the screen
        // height. It is called once per frame after the HUD, so the message sits above everything
        // else.
        synchronized (queueLock) {
            if (messageBoxState != 4) {
                switch (messageBoxState) {
                    case 1: {
                        // Phase 1 runs its timer from 1 to 0 seconds; factor = 1 - ease(8, timer)
                        // rises from 0 to 1, growing the box from the start size to the target
                        // size.
                        Battle.messageBoxTimer -= delta;
                        float timer;
                        if (Battle.messageBoxTimer < 0) {
                            timer = 0;
                        } else {
                            timer = Battle.messageBoxTimer;
                        }
                        float factor = 1.0f - Resources.ease(8, timer);
                        int halfWidth = (int) (msgStartW + factor * (msgHalfW - msgStartW));
                        int halfHeight = (int) (msgStartH + factor * (msgHalfH - msgStartH));
                        MessageBox.drawBorder(graphics, App.screenWidth / 2 - halfWidth, App.screenHeight / 4 - halfHeight,
                                2 * halfWidth, 2 * halfHeight);
                        // When opening ends, the head message's time, converted from ms, becomes
                        // the phase-2 timer.
                        if (Battle.messageBoxTimer < 0) {
                            messageBoxState = 2;
                            messageBoxTimer = messageDurations[0] / 1000.0f;
                        }
                        break;
                    }
                    case 2: {
                        // The display time runs only while the camera rests, so a message that
                        // centres on a tank stays up for its full time after the pan.
                        if (!Battle.isCameraMoving(false)) {
                            Battle.messageBoxTimer -= delta;
                        }
                        if (Battle.messageBoxTimer < 0) {
                            // Drops the head by shifting every entry one slot down, up to and
                            // including the null terminator.
                            for (int slot = 0; messages[slot] != null; slot++) {
                                messages[slot] = messages[slot + 1];
                                messageDurations[slot] = messageDurations[slot + 1];
                                messageIcons[slot] = messageIcons[slot + 1];
                                messageTargets[slot] = messageTargets[slot + 1];
                            }
                            // The next message resizes the box from the current size without
                            // closing it and centres on its own tank.
                            if (messages[0] != null) {
                                msgStartH = msgHalfH;
                                msgStartW = msgHalfW;
                                messageBoxTimer = messageDurations[0] / 1000.0f;
                                msgHalfH = BitmapFont.fontLarge.charHeight / 2;
                                msgHalfW = BitmapFont.fontLarge.stringWidth(messages[0]) / 2;
                                if (messageIcons[0] >= 0) {
                                    msgIconWidth = weaponIcons[messageIcons[0]].getWidth();
                                    if (weaponIcons[messageIcons[0]].getHeight() / 2 > msgHalfH) {
                                        msgHalfH = weaponIcons[messageIcons[0]].getHeight() / 2;
                                    }
                                    msgHalfW += 3 + weaponIcons[messageIcons[0]].getWidth() / 2;
                                }
                                msgHalfH += MessageBox.borderHeight() / 2;
                                msgHalfW += MessageBox.borderWidth() / 2;
                                if (messageTargets[0] >= 0 && messageTargets[0] < Battle.tanks.length) {
                                    Battle.centerOnTank(messageTargets[0]);
                                }
                            } else {
                                // An empty queue starts a one-second shrink.
                                messageBoxState = 3;
                                messageBoxTimer = 1.0f;
                            }
                        }
                        MessageBox.drawBorder(graphics, App.screenWidth / 2 - msgHalfW, App.screenHeight / 4 - msgHalfH, 2 * msgHalfW, 2 * msgHalfH);
                        if (messages[0] != null) {
                            int textX = App.screenWidth / 2;
                            if (messageIcons[0] >= 0) {
                                // With an icon, the text centre moves left by half the icon width
                                // plus 3, and the icon sits 8 pixels inside the right border and 5
                                // below the top.
                                textX -= msgIconWidth / 2 + 3;
                                graphics.drawImage(weaponIcons[messageIcons[0]], App.screenWidth / 2 + msgHalfW - 8 - msgIconWidth, App.screenHeight / 4 - msgHalfH + 5, 0);
                            }
                            BitmapFont.fontLarge.drawAligned(graphics, messages[0], textX, App.screenHeight / 4 - BitmapFont.fontLarge.charHeight / 2, 2);
                        }
                        break;
                    }
                    case 3: {
                        Battle.messageBoxTimer -= delta;
                        if (Battle.messageBoxTimer < 0) {
                            // After closing, the camera goes back to the target saved when the
                            // queue started, if some message moved it.
                            messageBoxState = 4;
                            messageBoxTimer = 0;
                            if (savedScrollX != Battle.targetX || savedScrollY != Battle.targetY) {
                                Battle.setCameraTarget(savedScrollX, savedScrollY);
                            }
                        } else {
                            // The closing box shrinks from the resting size toward zero by ease(8)
                            // of the remaining time.
                            float shrink = Resources.ease(8, Battle.messageBoxTimer);
                            int halfWidth = (int) (shrink * msgHalfW);
                            int halfHeight = (int) (shrink * msgHalfH);
                            MessageBox.drawBorder(graphics, App.screenWidth / 2 - halfWidth, App.screenHeight / 4 - halfHeight, 2 * halfWidth, 2 * halfHeight);
                        }
                        break;
                    }
                }
            }
        }
    }

    // ---- Menu system ----

    private static boolean isMenuOpen() {
        // States 2, 5 and 6 draw the menu and block direction controls; state 4 is closed.
        if (menuState == 2 || menuState == 5 || menuState == 6) {
            return true;
        } else {
            return false;
        }
    }

    private void menuNext() {
        // Opening from closed starts the highlight on the current control mode, so one step moves
        // to the next mode.
        if (Battle.menuState == 4) {
            Battle.menuSelection = controlMode;
        }
        Battle.menuState = 5;
        Battle.menuSelection++;
        // Item 4, Tasks, exists only in battle mode 1 and is skipped elsewhere; past 5 the
        // selection wraps to 1. For example, outside mode 1 a selection of 3 steps to 5 and then
        // to 1.
        if (Battle.menuSelection == 4 && GameScreen.battleMode != 1) {
            Battle.menuSelection = 5;
        }
        if (Battle.menuSelection > 5) {
            Battle.menuSelection = 1;
        }
    }

    private static void menuClose() {
        // Only a menu held open by navigation starts the 0.75 s release countdown; drawWeaponMenu
        // runs the item when it expires, and navigating again in the meantime cancels it.
        if (Battle.menuState == 5) {
            Battle.menuState = 2;
            Battle.menuTimer = 0.75f;
        }
    }

    private void executeMenuItem(int item) {
        // Tasks shows the task popup; a new popup of mode 6 is made only when the current one is
        // neither mode 6 nor mode 7.
        if (item == 4) {
            freeLookMode = false;
            if (GameScreen.popup == null || (GameScreen.popup.getMode() != 6 && GameScreen.popup.getMode() != 7)) {
                GameScreen.createPopup(6);
            }
            GameScreen.popup.setMode(6, 0);
            GameScreen.popupVisible = true;
            Resources.dialogs.show(GameScreen.popup);
            return;
        }
        // Exit asks for confirmation with pendingAction 17; the dialog callbacks in handleKey
        // carry out the choice.
        if (item == 5) {
            GameScreen.pendingAction = 17;
            Resources.dialogs.show("Break in battle?", App.optionsConfirm);
            return;
        }
        // Items 1 to 3 become the control mode. A drive still in progress is ended first, so the
        // terrain rebuild and the sinking check are not skipped.
        controlMode = item;
        if (rideInProgress) {
            rideInProgress = false;
            Battle.finishRide();
        }
    }

    private void drawWeaponMenu(Graphics graphics, float delta) {
        // Draws the mode menu inside a fixed box and, in menuState 2, runs the highlighted item
        // when the countdown expires. drawHud calls it only from the interactive HUD.
        if (isMenuOpen()) {
            MessageBox.drawBorder(graphics, 53, 86, 186, 54);
            graphics.translate(53, 86);
            graphics.drawImage(menuFireIcon, 20, -2, 0);
            graphics.drawImage(menuMoveIcon, 51, -2, 0);
            graphics.drawImage(menuCameraIcon, 82, -2, 0);
            // Icons sit 31 pixels apart; outside battle mode 1 the Tasks icon is left out and the
            // Exit icon takes its slot.
            if (GameScreen.battleMode == 1) {
                graphics.drawImage(menuRankIcon, 113, -2, 0);
                graphics.drawImage(menuInfoIcon, 144, -2, 0);
            } else {
                graphics.drawImage(menuInfoIcon, 113, -2, 0);
            }
            switch (Battle.menuSelection) {
                case 1:
                    BitmapFont.fontSmall.drawAligned(graphics, "Aim", 93, 39, 2);
                    // The selector is drawn at 17 + (selection - 1) * 31; for example, selection 3
                    // lands at 79, over the camera icon at 82.
                    graphics.drawImage(menuSelectIcon, 17 + (Battle.menuSelection - 1) * 31, 5, 0);
                    break;
                case 2:
                    BitmapFont.fontSmall.drawAligned(graphics, "Riding", 93, 39, 2);
                    graphics.drawImage(menuSelectIcon, 17 + (Battle.menuSelection - 1) * 31, 5, 0);
                    break;
                case 3:
                    BitmapFont.fontSmall.drawAligned(graphics, "Camera", 93, 39, 2);
                    graphics.drawImage(menuSelectIcon, 17 + (Battle.menuSelection - 1) * 31, 5, 0);
                    break;
                case 4:
                    BitmapFont.fontSmall.drawAligned(graphics, "Tasks", 93, 39, 2);
                    graphics.drawImage(menuSelectIcon, 17 + (Battle.menuSelection - 1) * 31, 5, 0);
                    break;
                case 5:
                    BitmapFont.fontSmall.drawAligned(graphics, "Exit", 93, 39, 2);
                    if (GameScreen.battleMode == 1) {
                        graphics.drawImage(menuSelectIcon, 17 + (Battle.menuSelection - 1) * 31, 5, 0);
                    } else {
                        // Outside battle mode 1, Exit sits one slot left, so selection 5 uses 17 +
                        // 3 * 31 = 110.
                        graphics.drawImage(menuSelectIcon, 17 + (Battle.menuSelection - 2) * 31, 5, 0);
                    }
                    break;
            }
            graphics.translate(-53, -86);
            // Menus opened by navigation or by openMenu wait for a key; only state 2 counts down.
            if (Battle.menuState != 5 && Battle.menuState != 6) {
                Battle.menuTimer -= delta;
                if (Battle.menuTimer <= 0) {
                    Battle.menuState = 4;
                    executeMenuItem(Battle.menuSelection);
                }
            }
        }
    }

    static void openMenu(int mode) {
        // State 6 stays open without a countdown until the player navigates; a negative mode keeps
        // the previous selection. The surrender dialogs use it with 5 to pre-select Exit.
        Battle.menuState = 6;
        Battle.menuTimer = 0.75f;
        if (mode >= 0) {
            Battle.menuSelection = mode;
        }
    }

    // ---- Terrain generation ----

    private static void generateTerrain() {
        // Builds heights from random knots every 20 columns, each within 40 of the last and
        // clamped to 0..230, with straight lines between knots and a base of 20.
        int y = Resources.random(230);
        float slope = 0.0f;
        for (int columnIndex = 0; columnIndex < 800; columnIndex++) {
            if (columnIndex % 20 == 0) {
                // At column 0 a knot is taken before any height is written, so the first segment
                // already starts from the second random value.
                int nextY = y + Resources.random(80) - 40;
                if (nextY < 0) {
                    nextY = 0;
                }
                if (nextY > 230) {
                    nextY = 230;
                }
                // Both operands are int, so the slope is truncated to a whole number. For example,
                // y = 100 and nextY = 135 give slope 1, columns 100 to 119 within the segment, and
                // a step up to 135 at the next knot.
                slope = (nextY - y) / 20;
                y = nextY;
            }
            Battle.terrainHeights[columnIndex] = 20 + (int) Math.floor(y + slope * (columnIndex % 20));
        }
    }

    private static void smoothTerrain() {
        // Four passes of a five-column moving average over columns 2 to 797. prev1 and prev2 keep
        // the values from before this pass, so each column averages unsmoothed neighbours. For
        // example, 10, 10, 40, 10, 10 gives 16 at the middle.
        for (int pass = 1; pass < 5; pass++) {
            int prev2 = Battle.terrainHeights[0];
            int prev1 = Battle.terrainHeights[1];
            for (int columnIndex = 2; columnIndex < 798; columnIndex++) {
                int current = Battle.terrainHeights[columnIndex];
                Battle.terrainHeights[columnIndex] = (prev1 + prev2 + current + Battle.terrainHeights[columnIndex + 1] + Battle.terrainHeights[columnIndex + 2]) / 5;
                if (Battle.terrainHeights[columnIndex] < 0) {
                    Battle.terrainHeights[columnIndex] = 0;
                }
                prev2 = prev1;
                prev1 = current;
            }
        }
        // The two edge columns on each side are skipped by the average, so they copy their nearest
        // smoothed column.
        Battle.terrainHeights[0] = Battle.terrainHeights[2];
        Battle.terrainHeights[1] = Battle.terrainHeights[2];
        Battle.terrainHeights[799] = Battle.terrainHeights[797];
        Battle.terrainHeights[798] = Battle.terrainHeights[797];
    }

    private static void recycleColumns() {
        // Returns every expanded column to the pool so that newly generated heights alone describe
        // the field.
        for (int columnIndex = 0; columnIndex < 800; columnIndex++) {
            if (Battle.terrainColumns[columnIndex] != null) {
                Battle.columnPool[Battle.poolSize++] = Battle.terrainColumns[columnIndex];
                Battle.terrainColumns[columnIndex] = null;
            }
        }
    }

    private static void buildColumn(int columnIndex) {
        // Expands a column into cells, or refreshes one that is already expanded, then stamps dome
        // shields and tank images into it. Indexes outside 0..799 are ignored.
        if (columnIndex >= 0 && columnIndex < 800) {
            if (Battle.terrainColumns[columnIndex] == null) {
                // Takes a pooled array when one is free, otherwise allocates 600 bytes, then fills
                // rows 0 through the column height with ground.
                if (Battle.poolSize > 0) {
                    Battle.poolSize--;
                    Battle.terrainColumns[columnIndex] = Battle.columnPool[Battle.poolSize];
                } else {
                    Battle.terrainColumns[columnIndex] = new byte[600];
                }
                for (int row = 0; row < 600; row++) {
                    if (row <= Battle.terrainHeights[columnIndex]) {
                        Battle.terrainColumns[columnIndex][row] = 1;
                    } else {
                        Battle.terrainColumns[columnIndex][row] = 0;
                    }
                }
            } else {
                // An existing column keeps any carved terrain; only the overlay marks are removed,
                // with shield air and tank pixels back to air and shield ground back to ground,
                // before the overlays are stamped again.
                for (int row = 0; row < 600; row++) {
                    if (Battle.terrainColumns[columnIndex][row] == 3) {
                        Battle.terrainColumns[columnIndex][row] = 0;
                    } else if (Battle.terrainColumns[columnIndex][row] == 4) {
                        Battle.terrainColumns[columnIndex][row] = 1;
                    } else if (Battle.terrainColumns[columnIndex][row] == 2) {
                        Battle.terrainColumns[columnIndex][row] = 0;
                    }
                }
            }
            for (int tankIndex = 0; tankIndex < Battle.tanks.length; tankIndex++) {
                if (Battle.tanks[tankIndex].health > 0) {
                    int centerY = Battle.tanks[tankIndex].posY + 10;
                    // A full-coverage shield marks a disc of radius 14 centred 10 cells right of
                    // and above the tank's corner; air inside becomes 3 and ground becomes 4.
                    if (WeaponData.isFullCoverageShield(Battle.tanks[tankIndex].state)) {
                        int distance = Math.abs(columnIndex - (Battle.tanks[tankIndex].posX + 10));
                        // A column exactly 14 away touches the disc at its centre row only.
                        if (distance == 14 && centerY < 600 && centerY >= 0) {
                            if (Battle.terrainColumns[columnIndex][centerY] == 0) {
                                Battle.terrainColumns[columnIndex][centerY] = 3;
                            } else if (Battle.terrainColumns[columnIndex][centerY] == 1) {
                                Battle.terrainColumns[columnIndex][centerY] = 4;
                            }
                        }
                        if (distance < 14) {
                            // Half-height of the disc in this column. For example, a distance of
                            // 10 gives (int) sqrt(196 - 100) = 9, marking rows centreY - 9 to
                            // centreY + 9.
                            int extent = (int) Math.sqrt(14 * 14 - distance * distance);
                            for (int offset = 0; offset <= extent; offset++) {
                                if (centerY + offset < 600 && centerY + offset >= 0) {
                                    if (Battle.terrainColumns[columnIndex][centerY + offset] == 0) {
                                        Battle.terrainColumns[columnIndex][centerY + offset] = 3;
                                    } else if (Battle.terrainColumns[columnIndex][centerY + offset] == 1) {
                                        Battle.terrainColumns[columnIndex][centerY + offset] = 4;
                                    }
                                }
                                if (centerY - offset < 600 && centerY - offset >= 0) {
                                    if (Battle.terrainColumns[columnIndex][centerY - offset] == 0) {
                                        Battle.terrainColumns[columnIndex][centerY - offset] = 3;
                                    } else if (Battle.terrainColumns[columnIndex][centerY - offset] == 1) {
                                        Battle.terrainColumns[columnIndex][centerY - offset] = 4;
                                    }
                                }
                            }
                        }
                    }
                }
                // Columns under a tank's 20-pixel-wide image get its opaque pixels as cells of
                // value 2; a dead tank uses Tank.deadImg.
                if (Battle.tanks[tankIndex].posX <= columnIndex && Battle.tanks[tankIndex].posX + 20 > columnIndex) {
                    if (Battle.tanks[tankIndex].health > 0) {
                        Battle.tanks[tankIndex].img.getRGB(Battle.pixelBuffer, 0, 1, columnIndex - Battle.tanks[tankIndex].posX, 0, 1, 20);
                    } else {
                        Tank.deadImg.getRGB(Battle.pixelBuffer, 0, 1, columnIndex - Battle.tanks[tankIndex].posX, 0, 1, 20);
                    }
                    for (int py = 0; py < 20; py++) {
                        // Image row 19 - py maps the bottom image row to posY, because field rows
                        // count upward while image rows count down. Pixels with alpha of 128 or
                        // more count as opaque.
                        int alpha = Battle.pixelBuffer[19 - py] >>> 24;
                        if (Battle.tanks[tankIndex].posY + py < 600 && alpha >= 128) {
                            Battle.terrainColumns[columnIndex][Battle.tanks[tankIndex].posY + py] = 2;
                        }
                    }
                }
            }
        }
    }

    public static void refreshColumns() {
        // Rebuilds every expanded column so that tank pixels and shield discs follow the current
        // positions and shield states; plain columns carry no overlay and are left alone.
        for (int columnIndex = 0; columnIndex < 800; columnIndex++) {
            if (Battle.terrainColumns[columnIndex] != null) {
                Battle.buildColumn(columnIndex);
            }
        }
    }

    private static void setCell(int x, int y, byte value) {
        // Writes outside the field are dropped. A plain column is expanded first, so a single edit
        // turns it into cells.
        if (x >= 0 && y >= 0 && x < 800 && y < 600) {
            if (Battle.terrainColumns[x] == null) {
                Battle.buildColumn(x);
            }
            // Cells marked 2, 3 or 4 keep their mark, so a fill passing through a tank or a dome
            // leaves those cells until buildColumn clears the overlay.
            if (Battle.terrainColumns[x][y] != 2 && Battle.terrainColumns[x][y] != 3 && Battle.terrainColumns[x][y] != 4) {
                Battle.terrainColumns[x][y] = value;
            }
        }
    }

    public static byte getCell(int x, int y) {
        // Reads a cell without expanding its column: a plain column is ground up to its height.
        // Anything outside the field reads as air.
        if (x >= 0 && x < 800 && y >= 0 && y < 600) {
            if (Battle.terrainColumns[x] != null) {
                return Battle.terrainColumns[x][y];
            } else {
                if (Battle.terrainHeights[x] >= y) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
        return 0;
    }

    // ---- Circle drawing ----

    private static void fillSpan(int cx, int cy, int x, int y, byte value) {
        // Sets the vertical strip of height 2y + 1 at column cx + x, and its mirror at cx - x
        // unless x is 0, so no column is written twice.
        for (int dy = -y; dy <= y; dy++) {
            Battle.setCell(cx + x, cy + dy, value);
            if (x != 0) {
                Battle.setCell(cx - x, cy + dy, value);
            }
        }
    }

    public static void fillCircle(int cx, int cy, int radius, byte value) {
        // Midpoint circle walk over one octant. Each step fills a vertical span at x = py with
        // half-height px, drawn only when py has just changed, and a span at x = px with
        // half-height py; together they cover the disc. For example, radius 1 fills a plus shape
        // of five cells.
        int error = -radius;
        int px = 0;
        int py = radius;
        boolean horizontal = true;
        while (px <= py) {
            if (horizontal) {
                Battle.fillSpan(cx, cy, py, px, value);
            }
            if (py != px) {
                Battle.fillSpan(cx, cy, px, py, value);
            }
            horizontal = false;
            // The error update increases px each step and decreases py once the accumulated error
            // reaches zero, following the circle's edge within one cell.
            int err2 = error + px;
            px++;
            err2 += px;
            if (err2 >= 0) {
                py--;
                horizontal = true;
                err2 -= py;
                error = err2 - py;
            } else {
                error = err2;
            }
        }
    }

    private static void swapCells(int x1, int y1, int x2, int y2) {
        // Reads both cells before writing, so each cell gets the other's old value.
        byte temp = Battle.getCell(x1, y1);
        Battle.setCell(x1, y1, Battle.getCell(x2, y2));
        Battle.setCell(x2, y2, temp);
    }

    private static void swapSpan(int cx1, int cy1, int cx2, int cy2, int x, int y) {
        // Same strip pattern as fillSpan, applied to matching cells of two discs.
        for (int dy = -y; dy <= y; dy++) {
            Battle.swapCells(cx1 + x, cy1 + dy, cx2 + x, cy2 + dy);
            if (x != 0) {
                Battle.swapCells(cx1 - x, cy1 + dy, cx2 - x, cy2 + dy);
            }
        }
    }

    public static void swapCircle(int cx1, int cy1, int cx2, int cy2, int radius) {
        // Uses the same walk as fillCircle but exchanges the cells of the disc at (cx1, cy1) with
        // those at (cx2, cy2). Parts of either disc outside the field read as air and their writes
        // are dropped.
        int error = -radius;
        int px = 0;
        int py = radius;
        boolean horizontal = true;
        while (px <= py) {
            if (horizontal) {
                Battle.swapSpan(cx1, cy1, cx2, cy2, py, px);
            }
            if (py != px) {
                Battle.swapSpan(cx1, cy1, cx2, cy2, px, py);
            }
            horizontal = false;
            int err2 = error + px;
            px++;
            err2 += px;
            if (err2 >= 0) {
                py--;
                horizontal = true;
                err2 -= py;
                error = err2 - py;
            } else {
                error = err2;
            }
        }
    }

    // ---- Line drawing ----

    public static void drawLine(int x1, int y1, int x2, int y2) {
        // Draws a ground line by stepping one row per iteration from y1 up to y2 and moving x
        // right by at most one per row. With y2 not above y1, only the start cell is set.
        int dyLine = y2 - y1;
        int dxLine = x2 - x1;
        // Decision variable of the incremental line. For (0,0) to (2,4), dx = 2 and dy = 4 start
        // it at 0 and set cells (0,0), (1,1), (1,2), (2,3) and (2,4).
        int decision = 2 * dxLine - dyLine;
        int incE = 2 * dxLine;
        int incNE = 2 * (dxLine - dyLine);
        int curY = y1;
        int curX = x1;
        Battle.setCell(curX, curY, (byte) 1);
        while (curY < y2) {
            if (decision < 0) {
                decision += incE;
            } else {
                decision += incNE;
                curX++;
            }
            curY++;
            Battle.setCell(curX, curY, (byte) 1);
        }
    }

    // ---- MIDlet lifecycle ----

    public final synchronized void showPopupOnResume() {
        // Shows the battle popup again after a resume if it was on screen before.
        if (GameScreen.popupVisible) {
            Resources.dialogs.show(GameScreen.popup);
        }
    }

    public final synchronized void pause() {
        // Stops paintContent from updating or drawing until startBattle or resume sets running
        // again.
        running = false;
    }

    public final synchronized void startBattle() {
        // The damage table is reallocated only when the tank count changed, so an existing table
        // of the right size is kept.
        if (Projectile.damageDealt == null || Projectile.damageDealt.length != Battle.tanks.length) {
            Projectile.damageDealt = new int[Battle.tanks.length];
        }
        // Holding the app lock keeps the frame update in paintContent from running while the
        // battle is rebuilt.
        synchronized (Resources.app.lock) {
            // A new battle gets a new field and fresh tank stats; a resumed battle keeps
            // everything loadState read.
            if (!Battle.resuming) {
                tutorialShown = false;
                GameScreen.popupVisible = false;
                Battle.generateTerrain();
                Battle.smoothTerrain();
                Battle.recycleColumns();
                int bestGap = 0;
                int bestX = 100;
                for (int index = 0; index < Battle.tanks.length; index++) {
                    Battle.tanks[index].startTurn();
                    // Owning weapon 25 raises maximum health to 180, and weapon 27 raises maximum
                    // shield energy to 300.
                    if (Battle.tanks[index].indexOfWeapon(25) >= 0) {
                        Battle.tanks[index].maxHealth = 180;
                    } else {
                        Battle.tanks[index].maxHealth = 100;
                    }
                    if (Battle.tanks[index].indexOfWeapon(27) >= 0) {
                        Battle.tanks[index].maxEnergy = 300;
                    } else {
                        Battle.tanks[index].maxEnergy = 200;
                    }
                    Battle.tanks[index].health = Battle.tanks[index].maxHealth;
                    Battle.tanks[index].moving = false;
                    // A place of -1 marks a tank whose death has not yet been recorded.
                    Battle.tanks[index].place = -1;
                    int startX;
                    // The first tank starts at 30 plus random(100), the last at 750 minus
                    // random(100), and the others at 30 plus random(720).
                    if (index == 0) {
                        startX = 30 + Resources.random(100);
                    } else if (index == Battle.tanks.length - 1) {
                        startX = 750 - Resources.random(100);
                    } else {
                        startX = 30 + Resources.random(720);
                    }
                    boolean tooClose = false;
                    // A start closer than 45 columns to any earlier tank is rejected; the distance
                    // to the first conflicting tank and the candidate are remembered.
                    for (int other = 0; other < index; other++) {
                        if (Math.abs(startX - Battle.tanks[other].posX) < 45) {
                            bestGap = Math.abs(startX - Battle.tanks[other].posX);
                            bestX = startX;
                            tooClose = true;
                            break;
                        }
                    }
                    int attempt = 0;
                    // Up to 75 retries. After 25, odd-numbered tries nudge the candidate by 40
                    // instead of drawing again: left above 600, right from 401 to 600, left from
                    // 201 to 400 and right below that. Even tries still draw a new random start.
                    while (tooClose && attempt++ < 75) {
                        if (attempt > 25 && attempt % 2 == 1) {
                            if (startX > 600) {
                                startX -= 40;
                            } else if (startX > 400) {
                                startX += 40;
                            } else if (startX > 200) {
                                startX -= 40;
                            } else {
                                startX += 40;
                            }
                        } else {
                            startX = 30 + Resources.random(720);
                        }
                        tooClose = false;
                        for (int other = 0; other < index; other++) {
                            if (Math.abs(startX - Battle.tanks[other].posX) < 45) {
                                // Among rejected candidates, the one whose first conflict was
                                // farthest is kept as the fallback.
                                if (bestGap < Math.abs(startX - Battle.tanks[other].posX)) {
                                    bestGap = Math.abs(startX - Battle.tanks[other].posX);
                                    bestX = startX;
                                }
                                tooClose = true;
                                break;
                            }
                        }
                    }
                    if (tooClose) {
                        startX = bestX;
                    }
                    // flatten the ground under the tank
                    int column = startX;
                    long sum = 0;
                    int count = 0;
                    // Averages the 24 heights from startX - 2 to startX + 21, clipped to the
                    // field, and sets them all to the truncated average, so the tank starts on
                    // flat ground. For example, an average of 137.6 becomes 137.
                    for (int offset = -2; offset < 22; offset++) {
                        if (offset + column >= 0 && offset + column < 800) {
                            sum += Battle.terrainHeights[offset + column];
                            count++;
                        }
                    }
                    if (count > 0) {
                        sum /= count;
                    }
                    for (int offset = -2; offset < 22; offset++) {
                        if (offset + column >= 0 && offset + column < 800) {
                            Battle.terrainHeights[offset + column] = (int) sum;
                        }
                    }
                    Battle.tanks[index].setPosX(startX);
                    if (Battle.tanks[index].controller != null) {
                        Battle.tanks[index].controller.reset();
                    }
                }
                Battle.currentTank = 0;
                Battle.endState = 0;
                // Starting wind is random within plus or minus maxWind and then clamped to that
                // range.
                Battle.wind = Resources.random(2 * GameScreen.maxWind + 1) - GameScreen.maxWind;
                if (Battle.wind > GameScreen.maxWind) {
                    Battle.wind = GameScreen.maxWind;
                } else if (Battle.wind < -GameScreen.maxWind) {
                    Battle.wind = -GameScreen.maxWind;
                }
                // The camera starts at the bottom-left of the field until the pre-battle camera
                // moves below.
                Battle.scrollX = 0;
                Battle.scrollY = 600 - (App.screenHeight - 20);
                Battle.setCameraTarget(scrollX, scrollY);
                controlMode = 1;
                Battle.actionType = 0;
                Battle.shell = null;
                turnCounter = 1;
                Battle.messageBoxState = 4;
                // The opening message is queued before battleStarted is cleared, and the box
                // starts at once because messageBoxState was just set to closed.
                enqueueMessage(new StringBuffer("Battle").append(Battle.battleNumber).append(" z ").append(Battle.battles).toString(), 1500, -1, -1);
                Battle.battleStarted = false;
                Battle.surrenderFlag = false;
                // A plane at x 800 is not drawn, and dropY equal to planeY means no crate is
                // falling.
                planeX = 800;
                planeY = 600;
                dropY = 600;
                pendingWeapon = 0;
                // The bonus tank index is 1 plus random(tanks.length - 1).
                bonusTankIndex = 1 + Resources.random(Battle.tanks.length - 1);
                WormAi.clearEntries();
                Tank.gameTime = 0;
                tankIndexCycle = 0;
                // Every tank's damageTaken starts at zero, so gameState 16 and the first-hit check
                // count only damage from this battle.
                electronicsTimer = 10.0f;
                for (int index = 0; index < Battle.tanks.length; index++) {
                    Battle.tanks[index].damageTaken = 0;
                }
            }
            // Key state from before the pause is cleared on both new and resumed battles, so no
            // direction stays held.
            freeLookMode = false;
            upHeld = false;
            downHeld = false;
            leftHeld = false;
            rightHeld = false;
            fireRequested = false;
            nextTurnRequested = false;
            rideInProgress = false;
            // Resetting the frame time keeps the first delta small after loading.
            Battle.lastFrameTime = System.currentTimeMillis();
            running = true;
            Battle.startTankIndex = Resources.random(Battle.tanks.length);
            if (Battle.resuming) {
                // loadState stepped currentTank back by one for state 1, so this nextTurn lands on
                // the saved tank while the resuming flag holds the wind and timer unchanged.
                if (Battle.gameState == 1) {
                    nextTurn();
                }
            } else {
                // A new battle begins with the shield round of gameState 9 from tank 0. The camera
                // snaps to the start tank without panning, and prevTarget is set too, so
                // isCameraMoving sees no large jump.
                Battle.gameState = 9;
                Battle.centerOnTank(Battle.startTankIndex);
                Battle.scrollX = Battle.targetX;
                Battle.scrollY = Battle.targetY;
                prevTargetX = Battle.targetX;
                prevTargetY = Battle.targetY;
                // Each tank owning weapon 28 snaps the camera to itself, so the last such tank is
                // in view when the shield round starts.
                for (int index = 0; index < Battle.tanks.length; index++) {
                    if (Battle.tanks[index].indexOfWeapon(28) >= 0) {
                        Battle.centerOnTank(index);
                        Battle.scrollX = Battle.targetX;
                        Battle.scrollY = Battle.targetY;
                        prevTargetX = Battle.targetX;
                        prevTargetY = Battle.targetY;
                    }
                }
            }
            WormAi.verbose = false;
            WormAi.flagged = false;
            WormAi.queueHead = null;
            Battle.resuming = false;
        }
    }

    public final synchronized void stopBattle() {
        // Besides stopping frames, hides the battle popup so resume does not reopen it.
        running = false;
        GameScreen.popupVisible = false;
    }

    // ---- Turn order ----

    private synchronized void assignTurnOrder() {
        // Ranks the living tanks by health, highest first and on a tie the higher aiLevel first.
        // Each gets place = turnCounter++ in that order; then every place, including those of dead
        // tanks, becomes turnCounter - place. For example, with turnCounter 2, one tank that died
        // at 1, and survivors with health 80 and 50, the places become 3, 2 and 1.
        int aliveCount = 0;
        for (int index = 0; index < Battle.tanks.length; index++) {
            if (Battle.tanks[index].health > 0) {
                aliveCount++;
            }
        }
        if (aliveCount > 0) {
            int[] order = new int[aliveCount];
            int fill = 0;
            for (int index = 0; index < Battle.tanks.length; index++) {
                if (Battle.tanks[index].health > 0) {
                    order[fill++] = index;
                }
            }
            // Exchange sort: each position swaps with every later tank that ranks higher, so
            // position outer ends holding the highest remaining tank.
            for (int outer = 0; outer < order.length - 1; outer++) {
                for (int inner = outer + 1; inner < order.length; inner++) {
                    if (Battle.tanks[order[outer]].health < Battle.tanks[order[inner]].health || Battle.tanks[order[outer]].health == Battle.tanks[order[inner]].health && Battle.tanks[order[outer]].aiLevel < Battle.tanks[order[inner]].aiLevel) {
                        int swap = order[outer];
                        order[outer] = order[inner];
                        order[inner] = swap;
                    }
                }
            }
            for (int index = 0; index < order.length; index++) {
                Battle.tanks[order[index]].place = turnCounter++;
            }
        }
        for (int index = 0; index < Battle.tanks.length; index++) {
            Battle.tanks[index].place = turnCounter - Battle.tanks[index].place;
        }
        // Shows the battle summary popup. The first time, bit 32 of menuFlags is still clear, so
        // an explanation dialog is shown instead and the bit is saved.
        GameScreen.createPopup(2);
        GameScreen.popup.setMode(2, 0);
        GameScreen.popupVisible = true;
        if ((Resources.app.menuFlags & 32) == 0) {
            Resources.app.menuFlags += 32;
            Resources.app.saveHints();
            Resources.dialogs.show("\u00a0A window summarizing the battle will show you how much you got helmets. The longer you survive on the battlefield, the greater will be your booty. Who dies first gets nothing out who is undefeated field - wins the most. Simple, is not it?");
        } else {
            Resources.dialogs.show(GameScreen.popup);
        }
    }

    // ---- Floating text ----

    public final void showFloatingText(int target, int y, byte kind, String text, int duration) {
        // Places a label in one of 10 slots. A kind-2 slot already following the same tank is
        // reused. Otherwise the first free slot is used, or, if none is free, the slot with the
        // least time left. The scan stops at the first free slot, so a matching slot after it is
        // not found.
        int freeSlot = -1;
        int matchSlot = -1;
        for (int i = 0; i < 10; i++) {
            if (messageKinds[i] == 2 && matchSlot == -1 && messageTargetIds[i] == target) {
                matchSlot = i;
            }
            if (messageKinds[i] == 0) {
                freeSlot = i;
                break;
            } else if (freeSlot == -1 || messageTimers[freeSlot] > messageTimers[i]) {
                freeSlot = i;
            }
        }
        if (freeSlot == -1) {
            return;
        }
        if (matchSlot >= 0) {
            freeSlot = matchSlot;
        }
        // For kind 1 the target is a field x coordinate; for kind 2 it is a tank index. The
        // duration is given in ms and stored in seconds.
        messageTargetIds[freeSlot] = target;
        messageYs[freeSlot] = y;
        messageTimers[freeSlot] = duration;
        messageTimers[freeSlot] = messageTimers[freeSlot] / 1000.0f;
        messageTexts[freeSlot] = text;
        messageKinds[freeSlot] = kind;
    }

    private void drawFloatingTexts(Graphics graphics) {
        // Draws labels in field coordinates while paintContent has the field translation active;
        // rows are negated because they count upward.
        for (int index = 0; index < 10; index++) {
            if (messageKinds[index] != 0) {
                int screenX = 0;
                int screenY = -200;
                switch (messageKinds[index]) {
                    case 1:
                        screenX = messageTargetIds[index];
                        screenY = messageYs[index];
                        break;
                    case 2:
                        // A kind-2 label sits 55 rows above the tank's base: 20 for the tank image
                        // plus 35.
                        screenX = Battle.tanks[messageTargetIds[index]].posX + 10;
                        screenY = Battle.tanks[messageTargetIds[index]].posY + 20 + 35;
                        break;
                }
                graphics.setColor(0);
                int width = BitmapFont.fontLarge.stringWidth(messageTexts[index]);
                // A black box one pixel wider than the text is drawn behind it.
                graphics.fillRect(screenX + -width / 2, -screenY, width + 1, BitmapFont.fontLarge.charHeight);
                BitmapFont.fontLarge.drawAligned(graphics, messageTexts[index], screenX, -screenY, 2);
            }
        }
    }

    // ---- Camera ----

    private static boolean isCameraMoving(boolean commit) {
        // Reports whether the camera counts as moving. Only paintContent passes commit, which
        // updates the panning latch; other callers just query. A latched pan stays moving until it
        // has rested for more than four committed checks.
        boolean result;
        if (panning) {
            result = (targetX != scrollX || targetY != scrollY);
            if (commit) {
                if (!result) {
                    stillFrames++;
                } else {
                    stillFrames = 0;
                }
                if (stillFrames > 4) {
                    panning = result;
                }
            }
            if (panning) {
                result = true;
            }
        } else {
            // Without a latched pan, the camera starts moving only when the last requested target
            // is more than 100 columns or 50 rows from the scroll position and not yet reached;
            // smaller target changes leave the view where it is.
            result = (Math.abs(prevTargetX - scrollX) > 100 || Math.abs(prevTargetY - scrollY) > 50) && (targetX != scrollX || targetY != scrollY);
            if (commit) {
                if (result) {
                    stillFrames = 0;
                }
                panning = result;
            }
            if (panning) {
                result = true;
            }
        }
        return result;
    }

    public static void setCameraTarget(int x, int y) {
        // Records the raw request for isCameraMoving before any clamping.
        prevTargetX = x;
        prevTargetY = y;
        // During a pan, a request within 10 cells in total of the current scroll snaps both target
        // and scroll to it at once, so small corrections do not restart the pan.
        if (Math.abs(scrollX - x) + Math.abs(scrollY - y) < 10 && panning) {
            targetX = x;
            targetY = y;
            if (targetX < 0) {
                targetX = 0;
            }
            if (targetY < 0) {
                targetY = 0;
            }
            if (targetY > 600 - (App.screenHeight - 20)) {
                targetY = 600 - (App.screenHeight - 20);
            }
            if (targetX > 800 - (App.screenWidth - 29)) {
                targetX = 800 - (App.screenWidth - 29);
            }
            if (targetX != scrollX || targetY != scrollY) {
                Battle.stillFrames = 0;
                scrollX = targetX;
                scrollY = targetY;
            }
        } else {
            // A request made while the camera is at rest starts a new pan from the current scroll;
            // during a pan only the target changes and progress carries on, which bends the path
            // toward the new target.
            if (!Battle.isCameraMoving(false)) {
                Battle.panStartX = Battle.scrollX;
                Battle.panStartY = Battle.scrollY;
                Battle.panProgress = 0;
            }
            Battle.targetX = x;
            Battle.targetY = y;
            // Targets are clamped to 0..800 - (screenWidth - 29) and 0..600 - (screenHeight - 20),
            // the same ranges drawTerrain and camera mode use. For example, a 320-wide screen
            // allows targetX up to 509.
            if (Battle.targetX < 0) {
                targetX = 0;
            }
            if (Battle.targetY < 0) {
                targetY = 0;
            }
            if (Battle.targetY > 600 - (App.screenHeight - 20)) {
                targetY = 600 - (App.screenHeight - 20);
            }
            if (Battle.targetX > 800 - (App.screenWidth - 29)) {
                targetX = 800 - (App.screenWidth - 29);
            }
        }
    }

    public static void centerOnTank(int index) {
        // Puts the tank's left edge at mid-screen and its base row at half the screen height. For
        // example, posY 100 with a 240-tall screen gives scrollY 380, and row 100 appears at y
        // 120. Invalid indexes are ignored.
        if (index >= 0 && index < tanks.length) {
            Battle.setCameraTarget(tanks[index].posX - App.screenWidth / 2, 600 - tanks[index].posY - (int) (App.screenHeight * 0.5f));
        }
    }

    private void followShell() {
        // Keeps a shell inside the field in view; a shell with a focus point set is framed on that
        // point instead.
        if (shell != null && shell.x >= 0 && shell.x < 800) {
            if (shell.focusX >= 0 && shell.focusY >= 0) {
                int focusY = 600 - shell.focusY - (int) (App.screenHeight * 0.5f);
                Battle.setCameraTarget(shell.focusX - App.screenWidth / 2, focusY);
                return;
            }
            int shellX = shell.x;
            int shellY = shell.y;
            int cameraY = 600 - shellY - (int) (App.screenHeight * 0.5f);
            // A centring scroll at or below the current target means the shell is level with or
            // lower than the view centre, so the camera follows it fully.
            if (cameraY >= Battle.targetY) {
                Battle.setCameraTarget(shellX - App.screenWidth / 2, cameraY);
                return;
            }
            // For a rising shell, the camera may lift only as far as needed to show the ground
            // under it a quarter of the screen from the top. If that is no higher than the current
            // target, only x follows.
            int groundY = 600 - (terrainHeights[shellX] + App.screenHeight / 4);
            if (groundY < Battle.targetY) {
                Battle.setCameraTarget(shellX - App.screenWidth / 2, groundY);
                return;
            }
            Battle.setCameraTarget(shellX - App.screenWidth / 2, Battle.targetY);
            // cameraDirty marks a shell above the top of the view: it turns on once the shell is
            // more than 10 rows past the top edge and stays on while the shell is within 10 rows
            // below it.
            if (prevCameraDirty) {
                if (600 - shellY - Battle.scrollY < 10) {
                    cameraDirty = true;
                }
            } else if (600 - shellY - Battle.scrollY < -10) {
                cameraDirty = true;
            }
        }
    }

    // ---- Turn progression ----

    private void nextTurn() {
        boolean shieldAvailable = false;
        // Moves to the next tank; dead tanks are also stepped onto, and gameState 1 skips them by
        // calling this again.
        if (++Battle.currentTank >= Battle.tanks.length) {
            Battle.currentTank = 0;
            // A completed round drains 25 shield energy from each tank with a non-zero state and
            // walks the wind by up to maxWindChange, clamped to plus or minus maxWind. For
            // example, wind 3 with change 2 and limit 4 ends between 1 and 4.
            if (!resuming) {
                for (int index = 0; index < Battle.tanks.length; index++) {
                    // If any reduceEnergy call returns true, shieldAvailable makes the overlays
                    // rebuild and the terrain settle in gameState 4 before the next turn.
                    if (Battle.tanks[index].state != 0 && Battle.tanks[index].reduceEnergy(25)) {
                        shieldAvailable = true;
                    }
                }
                Battle.wind += Resources.random(2 * GameScreen.maxWindChange + 1) - GameScreen.maxWindChange;
                if (Battle.wind > GameScreen.maxWind) {
                    Battle.wind = GameScreen.maxWind;
                } else if (Battle.wind < -GameScreen.maxWind) {
                    Battle.wind = -GameScreen.maxWind;
                }
            }
        }
        if (GameScreen.battleMode == 1 && Battle.currentTank == 0) {
            tutorialShown = true;
        }
        // The camera centres only on a living tank.
        if (Battle.tanks[Battle.currentTank].health > 0) {
            Battle.centerOnTank(Battle.currentTank);
        }
        // A resumed turn keeps the loaded timer.
        if (!Battle.resuming) {
            Battle.electronicsTimer = 10.0f;
        }
        if (shieldAvailable) {
            Battle.refreshColumns();
            Battle.gameState = 4;
        }
    }

    // ---- Terrain physics ----

    private void settleTerrain(float delta) {
        // Drops floating ground by up to step rows per call, where step = delta * 50 with a
        // minimum of 1. It also turns columns with no overhang back into heights, and leaves the
        // settling state once nothing moved.
        boolean hasFloat = false;
        int step = (int) (delta * 50.0f);
        if (step <= 0) {
            step = 1;
        }
        for (int columnIndex = 0; columnIndex < 800; columnIndex++) {
            if (Battle.terrainColumns[columnIndex] != null) {
                int airGap = 0;
                int topSolid = 600;
                // airGap counts the air cells directly below the current row, capped at step;
                // ground moves down by that many rows. Row 0 being air starts the count at 1.
                if (Battle.terrainColumns[columnIndex][0] == 0) {
                    topSolid = 0;
                    airGap = 1;
                }
                boolean hasOverhang = false;
                for (int row = 1; row < 600; row++) {
                    if (Battle.terrainColumns[columnIndex][row] != 1 && Battle.terrainColumns[columnIndex][row] != 4) {
                        // topSolid becomes the row below the first non-ground cell, which is the
                        // column height if the column turns out to be plain.
                        if (topSolid == 600) {
                            topSolid = row - 1;
                        }
                        if (Battle.terrainColumns[columnIndex][row] == 0) {
                            if (airGap < step) {
                                airGap++;
                            }
                        } else {
                            // Tank pixels and shield air stop the gap, so ground does not fall
                            // through them.
                            airGap = 0;
                        }
                    } else {
                        // Ground resting on a non-ground cell counts as an overhang and keeps the
                        // column expanded.
                        if (Battle.terrainColumns[columnIndex][row - 1] != 1 && Battle.terrainColumns[columnIndex][row - 1] != 4) {
                            hasOverhang = true;
                        }
                        // Moving a cell down leaves air in its place, so the gap stays the same
                        // for the cell above and a block falls as one piece. For example, with
                        // step 2, ground at rows 15 to 19 over air at rows 10 to 14 moves to rows
                        // 13 to 17 in one call.
                        if (airGap > 0) {
                            Battle.terrainColumns[columnIndex][row - airGap] = Battle.terrainColumns[columnIndex][row];
                            Battle.terrainColumns[columnIndex][row] = 0;
                            hasFloat = true;
                        }
                    }
                }
                // a column without overhangs collapses back to a plain height
                if (!hasOverhang) {
                    Battle.terrainHeights[columnIndex] = topSolid;
                    Battle.columnPool[Battle.poolSize++] = Battle.terrainColumns[columnIndex];
                    Battle.terrainColumns[columnIndex] = null;
                }
            }
        }
        // Once nothing fell, the overlays are rebuilt and tanks are checked for falling: state 4
        // leads to 7, anything else to 5.
        if (!hasFloat) {
            scrollLocked = false;
            Battle.refreshColumns();
            if (Battle.gameState == 4) {
                Battle.gameState = 7;
                return;
            }
            Battle.gameState = 5;
            return;
        }
        // While settling with scrollLocked, the camera follows the falling ground down by the same
        // step.
        if (scrollLocked) {
            Battle.setCameraTarget(Battle.targetX, Battle.targetY + step);
        }
    }

    private static boolean collapseCell(int x, int y) {
        // Returns true when the cell at (x, y) is already ground. Otherwise it searches downward
        // for the nearest ground below and adds a ground cell just above it, returning false. With
        // no ground below, the cell's own value is written at row 0.
        byte cell = Battle.getCell(x, y);
        if (cell != 1 && cell != 4) {
            y--;
            for (; y >= 0; y--) {
                byte above = Battle.getCell(x, y);
                if (above == 1 || above == 4) {
                    Battle.setCell(x, y + 1, (byte) 1);
                    return false;
                }
            }
            Battle.setCell(x, 0, cell);
            return false;
        }
        return true;
    }

    private void checkKillStreak() {
        // Kill reports and statistics run only for a human shooter outside pendingMode 3; other
        // turns just clear the counters.
        if (Battle.tanks[Battle.currentTank].aiLevel == 0 && CampaignScreen.pendingMode != 3) {
            // When every kill of the shot was a first-hit kill, one message covers both counts and
            // both statistics are credited together.
            if (roundFirstHitKills == roundKills && roundFirstHitKills > 0) {
                enqueueMessage(new StringBuffer("Killed").append(roundFirstHitKills).append("\u00a0Player/s first hit!").toString(), 2000, Battle.currentTank, -1);
                if (PlayerProgress.isFullVersion() && Battle.currentTank == 0) {
                    PlayerProgress.killsAtOnce[roundFirstHitKills - 1]++;
                    PlayerProgress.firstHitKillsAtOnce[roundFirstHitKills - 1]++;
                    PlayerProgress.enemiesKilled += roundKills;
                    PlayerProgress.firstHitKills += roundFirstHitKills;
                }
                roundKills = 0;
                roundFirstHitKills = 0;
            }
            // The remaining counts are reported separately: a multi-kill message for more than one
            // kill, then a first-hit message. Statistics go into killsAtOnce and
            // firstHitKillsAtOnce at index count - 1. For example, 3 kills with 1 first-hit kill
            // shows both messages.
            if (roundKills > 0) {
                if (roundKills > 1) {
                    enqueueMessage(new StringBuffer("Killed").append(roundKills).append("\u00a0players at once!").toString(), 2000, Battle.currentTank, -1);
                }
                if (PlayerProgress.isFullVersion() && Battle.currentTank == 0) {
                    PlayerProgress.enemiesKilled += roundKills;
                    PlayerProgress.killsAtOnce[roundKills - 1]++;
                }
                roundKills = 0;
            }
            if (roundFirstHitKills > 0) {
                enqueueMessage(new StringBuffer("Killed").append(roundFirstHitKills).append("\u00a0Player/s first hit!").toString(), 2000, Battle.currentTank, -1);
                if (PlayerProgress.isFullVersion() && Battle.currentTank == 0) {
                    PlayerProgress.firstHitKills += roundFirstHitKills;
                    PlayerProgress.firstHitKillsAtOnce[roundFirstHitKills - 1]++;
                }
                roundFirstHitKills = 0;
            }
        } else {
            roundKills = 0;
            roundFirstHitKills = 0;
        }
    }

    // ---- Airdrop ----

    public final void setPendingWeapon(int tankIndex, int weapon) {
        targetTankIndex = tankIndex;
        pendingWeapon = weapon;
    }

    private void startAirDrop(int phase) {
        // Starts a supply flight: the plane begins at x equal to its image width, 100 rows above
        // the highest ground cell or tank top in the field, and gameState becomes phase, one of
        // the airdrop states from 10 to 15.
        planeX = planeImage.getWidth();
        int maxHeight = -1;
        for (int columnIndex = 0; columnIndex < 800; columnIndex++) {
            if (Battle.terrainColumns[columnIndex] != null) {
                // An expanded column is searched from the top for its highest non-air cell; a
                // plain column uses its height.
                for (int row = 599; row >= 0; row--) {
                    if (Battle.terrainColumns[columnIndex][row] != 0) {
                        if (maxHeight < row) {
                            maxHeight = row;
                        }
                        break;
                    }
                }
            } else if (maxHeight < Battle.terrainHeights[columnIndex]) {
                maxHeight = Battle.terrainHeights[columnIndex];
            }
        }
        for (int index = 0; index < Battle.tanks.length; index++) {
            if (maxHeight < Battle.tanks[index].posY + 20) {
                maxHeight = Battle.tanks[index].posY + 20;
            }
        }
        maxHeight += 100;
        planeY = maxHeight;
        dropY = planeY;
        Battle.gameState = phase;
        // the crate drifts with the wind while it falls
        float timeToLand = (float) Math.sqrt(2 * (planeY - Battle.tanks[targetTankIndex].posY) / Math.abs(Battle.gravity));
        dropOffset = -(int) (Battle.wind * timeToLand);
    }

    // ---- Task completion ----

    public static boolean checkTaskResult() {
        // Shows the first newly completed task, or a promotion once all tasks of the rank are
        // done, and switches the popup to mode 7. Returns whether a dialog was shown, so callers
        // can stop for it.
        String taskName;
        if ((taskName = PlayerProgress.checkTasksCompleted()) != null) {
            Resources.dialogs.show(new StringBuffer("You passed the task :").append(taskName).toString(), App.optionsTask);
            // An existing popup of mode 6 or 7 is reused, and only a different one is replaced.
            if (GameScreen.popup == null || (GameScreen.popup.getMode() != 6 && GameScreen.popup.getMode() != 7)) {
                GameScreen.createPopup(7);
            }
            GameScreen.popup.setMode(7, 0);
            GameScreen.popupVisible = true;
            return true;
        } else if (PlayerProgress.allTasksDone()) {
            // advanceRank returns the unlocked weapon's name or null, which chooses between the
            // two promotion texts.
            String weaponName = PlayerProgress.advanceRank();
            if (GameScreen.popup == null || (GameScreen.popup.getMode() != 6 && GameScreen.popup.getMode() != 7)) {
                GameScreen.createPopup(6);
            }
            GameScreen.popup.setMode(7, 0);
            GameScreen.popupVisible = true;
            if (weaponName == null) {
                Resources.dialogs.show(new StringBuffer("PROMOTION! \nYou passed all the tasks of the degree:").append(PlayerProgress.getRankName(PlayerProgress.currentRank)).toString(), App.optionsTask, PlayerProgress.rankImage, BitmapFont.defaultFont, BitmapFont.currentFont);
            } else {
                Resources.dialogs.show(new StringBuffer("PROMOTION! \nYou passed all the tasks of the degree:").append(PlayerProgress.getRankName(PlayerProgress.currentRank)).append("\nYou gained the ability to use:").append(weaponName).toString(), App.optionsTask, PlayerProgress.rankImage, BitmapFont.defaultFont, BitmapFont.currentFont);
            }
            return true;
        } else {
            return false;
        }
    }

    // ---- Battle lifecycle ----

    public static void finishRide() {
        // Ending a drive rebuilds the overlays at the tank's new position and enters gameState 22,
        // where the sinking check leads back to aiming.
        Battle.refreshColumns();
        Battle.gameState = 22;
        Battle.checkTaskResult();
    }

    // ---- Input handling ----

    private void updateControls(float delta) {
        // Applies held keys to the human tank each frame in gameState 1; nothing changes while the
        // mode menu is open.
        if (isMenuOpen()) {
            return;
        }
        long nowMillis = System.currentTimeMillis();
        Tank tank;
        switch (controlMode) {
            case 1:
                tank = Battle.tanks[Battle.currentTank];
                // After a 500 ms hold, the angle changes by the seconds since the last step, 1
                // radian per second, within 0 to pi. Left raises it and right lowers it. Shorter
                // taps are handled in handleKeyRelease.
                if (leftHeld) {
                    long elapsed = nowMillis - leftPressTime;
                    if (elapsed > 500L) {
                        long repeat = nowMillis - leftRepeatTime;
                        leftRepeatTime = nowMillis;
                        tank.angle += repeat / 1000.0f;
                    }
                    if (tank.angle > 3.1415927f) {
                        tank.angle = 3.1415927f;
                    }
                }
                if (rightHeld) {
                    long elapsed = nowMillis - rightPressTime;
                    if (elapsed > 500L) {
                        long repeat = nowMillis - rightRepeatTime;
                        rightRepeatTime = nowMillis;
                        tank.angle -= repeat / 1000.0f;
                    }
                    if (tank.angle < 0.0f) {
                        tank.angle = 0.0f;
                    }
                }
                // Power changes by 100 per second after a 500 ms hold, within 10 to 999; power is
                // the truncated copy of exactPower.
                if (downHeld) {
                    long elapsed = nowMillis - downPressTime;
                    if (elapsed > 500L) {
                        long repeat = nowMillis - downRepeatTime;
                        downRepeatTime = nowMillis;
                        tank.exactPower -= repeat / 1000.0f * 100.0f;
                    }
                    if (tank.exactPower < 10.0f) {
                        tank.exactPower = 10.0f;
                    }
                    tank.power = (int) tank.exactPower;
                }
                if (upHeld) {
                    long elapsed = nowMillis - upPressTime;
                    if (elapsed > 500L) {
                        long repeat = nowMillis - upRepeatTime;
                        upRepeatTime = nowMillis;
                        tank.exactPower += repeat / 1000.0f * 100.0f;
                    }
                    if (tank.exactPower > 999.0f) {
                        tank.exactPower = 999.0f;
                    }
                    tank.power = (int) tank.exactPower;
                }
                // The aim vector follows the angle each frame, even when nothing changed.
                tank.updateAim();
                return;
            case 2:
                // Driving moves the tank 250 cells per second and keeps it centred; holding both
                // directions does not move it.
                if (leftHeld && !rightHeld) {
                    if (!Battle.rideInProgress) {
                        Battle.rideInProgress = true;
                    }
                    Battle.tanks[Battle.currentTank].moveHorizontal(-delta * 250.0f);
                    Battle.centerOnTank(Battle.currentTank);
                    return;
                }
                if (rightHeld && !leftHeld) {
                    if (!Battle.rideInProgress) {
                        Battle.rideInProgress = true;
                    }
                    Battle.tanks[Battle.currentTank].moveHorizontal(delta * 250.0f);
                    Battle.centerOnTank(Battle.currentTank);
                    return;
                }
                // Releasing the drive key ends the ride exactly once.
                if (Battle.rideInProgress) {
                    Battle.rideInProgress = false;
                    Battle.finishRide();
                }
                break;
            case 3:
                if (upHeld) {
                    // Camera mode moves scroll and target together at 100 cells per second, within
                    // the same limits as setCameraTarget, so no eased pan starts.
                    Battle.scrollY = (int) (Battle.scrollY - delta * 100.0f);
                    if (Battle.scrollY < 0) {
                        Battle.scrollY = 0;
                    }
                    Battle.targetY = Battle.scrollY;
                }
                if (downHeld) {
                    Battle.scrollY = (int) (Battle.scrollY + delta * 100.0f);
                    if (Battle.scrollY > 600 - (App.screenHeight - 20)) {
                        Battle.scrollY = 600 - (App.screenHeight - 20);
                    }
                    Battle.targetY = Battle.scrollY;
                }
                if (leftHeld) {
                    Battle.scrollX = (int) (Battle.scrollX - delta * 100.0f);
                    if (Battle.scrollX < 0) {
                        Battle.scrollX = 0;
                    }
                    Battle.targetX = Battle.scrollX;
                }
                if (rightHeld) {
                    Battle.scrollX = (int) (Battle.scrollX + delta * 100.0f);
                    if (Battle.scrollX > 800 - (App.screenWidth - 29)) {
                        Battle.scrollX = 800 - (App.screenWidth - 29);
                    }
                    Battle.targetX = Battle.scrollX;
                }
                break;
        }
    }

    // ---- Paint ----

    public final synchronized void paintContent(Graphics graphics) {
        // One frame: works out the time step, moves the camera, runs the battle update under the
        // app lock, then draws. The labelled blocks let the update stop early while still drawing,
        // and let a battle stopped mid-update skip drawing.
        try {
            frame: {
                if (running) {
                    long currentTime = System.currentTimeMillis();
                    // Seconds since the previous frame; a negative value, such as when the clock
                    // moved backwards, becomes 0.01.
                    float delta = (currentTime - Battle.lastFrameTime) / 1000.0f;
                    if (delta < 0) {
                        delta = 0.01f;
                    } else if (delta > 3000) {
                        delta = 3000;
                    }
                    Battle.lastFrameTime = currentTime;
                    // Game logic pauses while any dialog is open; only drawing continues.
                    if (Resources.dialogs.popup == null) {
                        // A confirmed surrender saves, leaves to screen 2 and stops the battle;
                        // the !running check below then skips drawing.
                        if (Battle.surrenderFlag) {
                            Resources.app.storeSlot(GameScreen.battleMode, 3);
                            GameScreen.battleMode = 0;
                            Resources.app.setScreen(2);
                            stopBattle();
                        }
                        // In endState 2 time runs five times faster, and a requested next turn
                        // reports the shot and moves to the end of battle.
                        if (Battle.endState == 2) {
                            delta *= 5.0f;
                            if (nextTurnRequested) {
                                nextTurnRequested = false;
                                Battle.endState = 0;
                                checkKillStreak();
                                Battle.gameState = 17;
                            }
                        }
                        if (isCameraMoving(true)) {
                            // The pan advances delta * 1.8 * 300 / length, that is 540 cells per
                            // second along the line from the pan start, eased by ease(15). For
                            // example, a 270-cell pan takes half a second.
                            float speed = (float) (delta * 1.8);
                            Vector2 diff = new Vector2(Battle.targetX - Battle.panStartX, Battle.targetY - Battle.panStartY);
                            float length = diff.length();
                            // A zero-length pan finishes at once; dividing by the length is
                            // skipped.
                            if (length == 0) {
                                Battle.scrollX = Battle.targetX;
                                Battle.scrollY = Battle.targetY;
                            } else if ((Battle.panProgress += speed * 300.0f / length) >= 1.0f) {
                                Battle.scrollX = Battle.targetX;
                                Battle.scrollY = Battle.targetY;
                            } else {
                                float eased = Resources.ease(15, Battle.panProgress);
                                Battle.scrollX = Battle.panStartX + (int) (diff.posX * eased);
                                Battle.scrollY = Battle.panStartY + (int) (diff.posY * eased);
                            }
                        }
                        synchronized (Resources.app.lock) {
                            // cameraDirty is recomputed by followShell each frame, and the
                            // previous value feeds its hysteresis.
                            prevCameraDirty = cameraDirty;
                            cameraDirty = false;
                            update: {
                                // The battle does not advance while a message is opening or
                                // showing, or while the mode menu is open.
                                if ((Battle.messageBoxState == 4 || Battle.messageBoxState == 3) && !Battle.isMenuOpen()) {
                                    if (Battle.actionType > 0) {
                                        // Types 4, 5 and 6 expire on the first frame the camera
                                        // rests; 99999 holds them while it moves.
                                        if (Battle.actionType != 4 && Battle.actionType != 6 && Battle.actionType != 5) {
                                            // Type 3 never counts down, so it holds everything
                                            // until a dialog callback replaces the action. Other
                                            // types count only while the camera rests.
                                            if (Battle.actionType != 3 && !Battle.isCameraMoving(false)) {
                                                Battle.actionTimer -= delta;
                                            }
                                        } else if (Battle.isCameraMoving(false)) {
                                            Battle.actionTimer = 99999.0f;
                                        } else {
                                            Battle.actionTimer = 0.0f;
                                        }
                                        if (Battle.actionTimer <= 0) {
                                            switch (Battle.actionType) {
                                                // A type-1 action starts the next tank's turn and
                                                // triggers death bookkeeping on the following frame.
                                                case 1:
                                                    Battle.gameState = 1;
                                                    nextTurn();
                                                    Battle.battleStarted = true;
                                                    break;
                                            }
                                            Battle.actionType = 0;
                                        }
                                    } else if (Battle.messageBoxState == 4) {
                                        for (int index = 0; index < 10; index++) {
                                            if (messageKinds[index] != 0) {
                                                // Outside shell flight, a tank label is frozen at
                                                // the tank's current spot as a kind-1 label, and
                                                // only frozen labels count down. A label raised
                                                // during flight therefore lasts until the shot ends.
                                                if (Battle.gameState != 2 && messageKinds[index] == 2) {
                                                    messageYs[index] = Battle.tanks[messageTargetIds[index]].posY + 20 + 35;
                                                    messageTargetIds[index] = Battle.tanks[messageTargetIds[index]].posX + 10;
                                                    messageKinds[index] = 1;
                                                }
                                                if (messageKinds[index] != 2) {
                                                    messageTimers[index] -= delta;
                                                }
                                                if (messageTimers[index] <= 0) {
                                                    messageKinds[index] = 0;
                                                }
                                            }
                                        }
                                        // Death bookkeeping runs on the frame after a turn change
                                        // or surrender, then the flag is cleared.
                                        if (Battle.battleStarted) {
                                            int aliveCount = 0;
                                            int humanCount = 0;
                                            boolean newlyDead = false;
                                            for (int i = 0; i < Battle.tanks.length; i++) {
                                                if (Battle.tanks[i].health > 0) {
                                                    aliveCount++;
                                                    if (Battle.tanks[i].aiLevel == 0) {
                                                        humanCount++;
                                                    }
                                                } else if (Battle.tanks[i].place == -1) {
                                                    Battle.tanks[i].state = 0;
                                                    Battle.tanks[i].place = turnCounter;
                                                    newlyDead = true;
                                                    // Tank 0's death saves the slot, except in battle
                                                    // mode 3.
                                                    if (GameScreen.battleMode != 3 && i == 0) {
                                                        Resources.app.storeSlot(GameScreen.battleMode, Resources.saveSlot);
                                                    }
                                                    // A tank dying on its own turn counts as a suicide
                                                    // and is not credited as a kill.
                                                    if (i == Battle.currentTank) {
                                                        enqueueMessage(new StringBuffer().append(Battle.tanks[i].name).append(" pepe the suicide of her!").toString(), 1000, i, -1);
                                                        Battle.tanks[i].selfDestructions++;
                                                        if (PlayerProgress.isFullVersion() && Battle.currentTank == 0) {
                                                            PlayerProgress.suicides += 1L;
                                                        }
                                                    } else {
                                                        roundKills++;
                                                        // damageTaken is reset each turn in gameState 16, so
                                                        // a kill in which the whole maximum health was lost
                                                        // within that span counts as a first-hit kill.
                                                        if (Battle.tanks[i].damageTaken == Battle.tanks[i].maxHealth) {
                                                            roundFirstHitKills++;
                                                        }
                                                        // moving was set when fall damage killed the tank,
                                                        // so the kill also counts as a fall kill.
                                                        if (Battle.tanks[i].moving) {
                                                            Battle.tanks[i].moving = false;
                                                            if (PlayerProgress.isFullVersion()) {
                                                                PlayerProgress.fallKills += 1L;
                                                            }
                                                        }
                                                        enqueueMessage(new StringBuffer().append(Battle.tanks[Battle.currentTank].name).append("\u00a0killed").append(Battle.tanks[i].name).toString(), 1000, i, -1);
                                                        Battle.tanks[Battle.currentTank].kills++;
                                                        if (GameScreen.battleMode == 1) {
                                                            if (Battle.currentTank == 0) {
                                                                // In battle mode 1 the player earns a random weapon
                                                                // whenever enemiesKilled reaches nextAwardKills; the
                                                                // next threshold is 30 plus random(90) further on.
                                                                if (PlayerProgress.enemiesKilled >= PlayerProgress.nextAwardKills) {
                                                                    PlayerProgress.nextAwardKills = PlayerProgress.enemiesKilled + 30L + Resources.random(90);
                                                                    int award = WeaponData.pickRandomWeapon(Battle.tanks[Battle.currentTank]);
                                                                    if (award != 0) {
                                                                        Battle.tanks[Battle.currentTank].addWeapon(award, WeaponData.getQuantity(award, Battle.tanks[Battle.currentTank]));
                                                                        Battle.tanks[Battle.currentTank].refreshWeapons();
                                                                        enqueueMessage(new StringBuffer("Award").append(WeaponData.getWeaponName(award)).toString(), 3000, i, award);
                                                                    }
                                                                }
                                                            } else if (Battle.currentTank == bonusTankIndex && Resources.random(100) > 70) {
                                                                bonusTankIndex = -1;
                                                                Battle.tanks[Battle.currentTank].addWeapon(i, WeaponData.getQuantity(i, Battle.tanks[Battle.currentTank]));
                                                                Battle.tanks[Battle.currentTank].refreshWeapons();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // All deaths recorded in one frame share one place,
                                            // and the counter advances once.
                                            if (newlyDead) {
                                                turnCounter++;
                                            }
                                            // With no human left, battle mode 1 fast-forwards to
                                            // the end, and other modes wait for key -6.
                                            if (humanCount <= 0 && Battle.endState == 0) {
                                                if (GameScreen.battleMode == 1) {
                                                    Battle.endState = 2;
                                                    nextTurnRequested = true;
                                                } else {
                                                    Battle.endState = 1;
                                                }
                                            }
                                            // With fewer than two tanks alive the battle ends: the
                                            // last shot is reported, the no-damage statistics are
                                            // updated for tank 0, and gameState 17 starts the end
                                            // sequence.
                                            if (aliveCount < 2) {
                                                Battle.endState = 0;
                                                checkKillStreak();
                                                if (PlayerProgress.isFullVersion()) {
                                                    if (Battle.tanks[0].health <= 0) {
                                                        GameScreen.neverDestroyed = false;
                                                    } else if (Battle.tanks[0].health < Battle.tanks[0].maxHealth) {
                                                        GameScreen.neverDamaged = false;
                                                    } else {
                                                        PlayerProgress.battlesWithoutInjury += 1L;
                                                        enqueueMessage("Victory without any injuries!", 3000, 0, -1);
                                                    }
                                                }
                                                Battle.gameState = 17;
                                            }
                                            Battle.battleStarted = false;
                                        } else {
                                            switch (Battle.gameState) {
                                                // Aiming: skip dead tanks, let the computer aim and
                                                // fire once the camera rests, or act on the human's
                                                // fire request, timer and fuel.
                                                case 1: {
                                                    Tank tank = Battle.tanks[Battle.currentTank];
                                                    if (tank.health <= 0) {
                                                        nextTurn();
                                                        break;
                                                    }
                                                    if (tank.aiLevel != 0) {
                                                        if (!Battle.isCameraMoving(false) && tank.updateTurn(delta)) {
                                                            tank.fireWeapon();
                                                            Battle.gameState = 2;
                                                        }
                                                        break;
                                                    }
                                                    // The human fire key only sets fireRequested; the
                                                    // shot leaves here, and tank 0's shots are counted
                                                    // per weapon type.
                                                    if (fireRequested) {
                                                        tank.fireWeapon();
                                                        if (Battle.currentTank == 0 && PlayerProgress.isFullVersion()) {
                                                            int weapon = tank.weaponIds[tank.cursor];
                                                            PlayerProgress.setKillsByType(weapon, PlayerProgress.getKillsByType(weapon) + 1L);
                                                        }
                                                        Battle.gameState = 2;
                                                        fireRequested = false;
                                                    } else if (Resources.progress.hasTimeLeft()) {
                                                        // The turn timer runs only in aim mode outside free
                                                        // look. When it expires outside battle mode 3, play
                                                        // freezes on a dialog with pendingAction 7.
                                                        if (controlMode != 3 && controlMode != 2 && !freeLookMode) {
                                                            Battle.electronicsTimer -= delta;
                                                        }
                                                        if (Battle.electronicsTimer <= 0 && GameScreen.battleMode != 3) {
                                                            Battle.setAction(3, 0);
                                                            setPendingWeapon(0, 0);
                                                            GameScreen.pendingAction = 7;
                                                            Resources.dialogs.show("Again came the electronics responsible for targeting! The restart will take so much that you lose the opportunity to shoot. \u00a0For this item powalczysz not for long. Order the new electronics and stop worry about the time (TIME FOREVER)!", App.optionsInfo);
                                                        }
                                                    }
                                                    // Trying to drive with no fuel freezes play and
                                                    // offers an airdrop of weapon 20; pendingAction 10
                                                    // resumes aiming after the drop.
                                                    if (GameScreen.battleMode != 3 && controlMode == 2 && tank.getFuel() <= 0 && (leftHeld && !rightHeld || rightHeld && !leftHeld)) {
                                                        Battle.setAction(3, 0);
                                                        setPendingWeapon(Battle.currentTank, 20);
                                                        GameScreen.pendingAction = 10;
                                                        Resources.dialogs.show("Ran out of fuel. Do not go on! Uncle Sam offers you the supply of air. Fill the tanks and no missile you do not catch up. You want to call a plane?", App.optionsInfo);
                                                    }
                                                    break;
                                                }
                                                // Shell flight: update the chain, and once the head
                                                // reaches state 5 or 6, move to the next shell or,
                                                // when none is left, to gameState 24.
                                                case 2:
                                                    if (Battle.shell == null) {
                                                        Battle.gameState = 24;
                                                        break;
                                                    }
                                                    Battle.shell.update(delta);
                                                    if (Battle.shell.state != 5 && Battle.shell.state != 6) {
                                                        break;
                                                    }
                                                    if ((Battle.shell = Battle.shell.nextShell()) == null) {
                                                        Battle.gameState = 24;
                                                        break;
                                                    }
                                                    followShell();
                                                    // Each new shell in the chain waits, through action
                                                    // 6, until the camera has reached it.
                                                    Battle.setAction(6, 1000);
                                                    break;
                                                // States 3 and 4 drop loose ground each frame until
                                                // settleTerrain moves on to 5 or 7.
                                                case 3:
                                                case 4:
                                                    settleTerrain(delta);
                                                    break;
                                                // Tank falling after settling. States 5 and 7 turn
                                                // into 6 and 8 once any tank falls. After the fall,
                                                // 6 returns to 3 and 8 to 4 to settle again around
                                                // the moved tanks; with nothing falling, 5 leads to
                                                // 20 and 7 to 22.
                                                case 5:
                                                case 6:
                                                case 7:
                                                case 8: {
                                                    if (!tutorialShown && Battle.currentTank == 0) {
                                                        tutorialShown = true;
                                                    }
                                                    boolean falling = false;
                                                    for (int i = 0; i < Battle.tanks.length; i++) {
                                                        Tank tank = Battle.tanks[i];
                                                        // floorY is the tank's resting row over the ground
                                                        // below it.
                                                        int floorY = tank.adjustHeight(tank.surfaceHeight());
                                                        if (tank.posY > floorY) {
                                                            if (Battle.gameState == 5) {
                                                                Battle.gameState = 6;
                                                            }
                                                            if (Battle.gameState == 7) {
                                                                Battle.gameState = 8;
                                                            }
                                                            // The fall height is recorded once, when the fall
                                                            // starts, and cleared on landing.
                                                            if (tank.fallHeight == 0) {
                                                                tank.fallHeight = tank.posY - floorY;
                                                            }
                                                            falling = true;
                                                            float fallStep;
                                                            // A fall of more than 8 rows by a living tank that
                                                            // opens a parachute drops at 40 rows per second
                                                            // instead of 100, and at least 1 row per frame.
                                                            if (Math.abs(tank.fallHeight) > 8 && tank.health > 0 && tank.openParachute()) {
                                                                fallStep = delta * 40.0f;
                                                            } else {
                                                                fallStep = delta * 100.0f;
                                                            }
                                                            if (fallStep < 1.0f) {
                                                                fallStep = 1.0f;
                                                            }
                                                            // The last step lands exactly on the floor. A fall
                                                            // of more than 8 rows without a parachute costs
                                                            // health equal to the fall height, and moving marks
                                                            // a tank that takeDamage reports as killed by it.
                                                            if (fallStep + 1 > tank.posY - floorY) {
                                                                tank.posY = floorY;
                                                                if (Math.abs(tank.fallHeight) > 8 && tank.health > 0 && !tank.openParachute() && tank.takeDamage(tank.fallHeight)) {
                                                                    tank.moving = true;
                                                                }
                                                                tank.fallHeight = 0;
                                                            } else {
                                                                tank.posY = (int) (tank.posY - fallStep);
                                                            }
                                                            if (tank.health > 0) {
                                                                Battle.centerOnTank(i);
                                                            }
                                                        }
                                                    }
                                                    // With no tank falling, every parachute is put away.
                                                    if (!falling) {
                                                        for (int i = 0; i < Battle.tanks.length; i++) {
                                                            Battle.tanks[i].hasParachute = false;
                                                        }
                                                        if (Battle.gameState != 6 && Battle.gameState != 8) {
                                                            if (Battle.gameState == 5) {
                                                                // Before moving on, a pending save offer for weapon
                                                                // 21 freezes play on a dialog. Its pendingAction, 12
                                                                // here and 10 after a ride, chooses where play
                                                                // continues.
                                                                if (GameScreen.battleMode != 3 && PlayerProgress.pendingSave) {
                                                                    PlayerProgress.pendingSave = false;
                                                                    Battle.setAction(3, 0);
                                                                    setPendingWeapon(0, 21);
                                                                    GameScreen.pendingAction = 12;
                                                                    Resources.dialogs.show(new StringBuffer("You no longer have").append(WeaponData.getWeaponName(21)).append(", But you can order a dump. \u00a0You want to call a plane?").toString(), App.optionsInfo);
                                                                    break;
                                                                }
                                                                Battle.gameState = 20;
                                                                break;
                                                            }
                                                            if (Battle.gameState == 7) {
                                                                if (GameScreen.battleMode != 3 && PlayerProgress.pendingSave) {
                                                                    PlayerProgress.pendingSave = false;
                                                                    Battle.setAction(3, 0);
                                                                    setPendingWeapon(0, 21);
                                                                    GameScreen.pendingAction = 10;
                                                                    Resources.dialogs.show(new StringBuffer("You no longer have").append(WeaponData.getWeaponName(21)).append(", But you can order a dump. \u00a0You want to call a plane?").toString(), App.optionsInfo);
                                                                    break;
                                                                }
                                                                Battle.gameState = 22;
                                                            }
                                                            break;
                                                        }
                                                        // Something fell, so the overlays are rebuilt before
                                                        // the terrain settles again.
                                                        Battle.refreshColumns();
                                                        if (Battle.gameState == 6) {
                                                            Battle.gameState = 3;
                                                            break;
                                                        }
                                                        Battle.gameState = 4;
                                                    }
                                                    break;
                                                }
                                                // Pre-battle shield round: each tank in turn from
                                                // currentTank; once the last is done, the start tank
                                                // takes the first aiming turn.
                                                case 9: {
                                                    Tank tank = Battle.tanks[Battle.currentTank];
                                                    int shieldCount = 0;
                                                    // Counts the human tank's shields with ammo; finding
                                                    // one also puts lastCursor back to 0.
                                                    if (tank.aiLevel == 0) {
                                                        for (int i = 0; i < tank.lightWeaponCount; i++) {
                                                            if (WeaponData.isShield(tank.weaponIds[i]) && tank.weaponAmmo[i] > 0) {
                                                                tank.lastCursor = 0;
                                                                shieldCount++;
                                                            }
                                                        }
                                                    }
                                                    // A human owning weapon 28 and a shield waits here,
                                                    // with the tank framed at a quarter of the screen
                                                    // width, and the shield popup is shown once the
                                                    // camera rests and no dialog is open.
                                                    if (tank.indexOfWeapon(28) >= 0 && shieldCount > 0) {
                                                        if (Resources.dialogs.popup == null) {
                                                            int index = Battle.currentTank;
                                                            if (index >= 0 && index < Battle.tanks.length) {
                                                                Battle.setCameraTarget(Battle.tanks[index].posX - App.screenWidth / 4, 600 - Battle.tanks[index].posY - (int) (App.screenHeight * 0.5f));
                                                            }
                                                            if (!Battle.isCameraMoving(false)) {
                                                                GameScreen.popupVisible = true;
                                                                if (GameScreen.popup.getMode() != 1) {
                                                                    GameScreen.createPopup(1);
                                                                }
                                                                GameScreen.popup.setMode(0, Battle.currentTank);
                                                                Resources.dialogs.show(GameScreen.popup);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    // Owning weapon 28 without a shield gives a human a
                                                    // warning message, while a computer tank raises its
                                                    // shield itself.
                                                    if (tank.indexOfWeapon(28) >= 0) {
                                                        if (tank.aiLevel == 0) {
                                                            enqueueMessage(new StringBuffer().append(tank.name).append("\u00a0does not have a shield!").toString(), 3000, Battle.currentTank, -1);
                                                        } else {
                                                            tank.raiseShield();
                                                        }
                                                    }
                                                    if (++Battle.currentTank == Battle.tanks.length) {
                                                        Battle.currentTank = Battle.startTankIndex;
                                                        Battle.centerOnTank(Battle.currentTank);
                                                        Battle.gameState = 1;
                                                    }
                                                    break;
                                                }
                                                // Airdrop flight in states 10 to 15: the plane moves
                                                // 300 cells per second, 1.5 times that on a computer
                                                // turn, and at least 1 per frame; each state decides
                                                // where play resumes after delivery.
                                                case 10:
                                                case 11:
                                                case 12:
                                                case 13:
                                                case 14:
                                                case 15: {
                                                    float speed = delta * 300.0f;
                                                    if (Battle.tanks[Battle.currentTank].aiLevel != 0) {
                                                        speed = (float) (speed * 1.5);
                                                    }
                                                    if (speed < 1.0f) {
                                                        speed = 1.0f;
                                                    }
                                                    planeX += (int) speed;
                                                    // While the crate is aboard, the camera follows the
                                                    // plane. Once the plane passes the tank centre plus
                                                    // dropOffset, the crate is released 20 rows below
                                                    // and the camera moves to the target tank.
                                                    if (planeY == dropY) {
                                                        Battle.setCameraTarget(planeX - App.screenWidth / 2, 600 - planeY - App.screenHeight / 4);
                                                        if (planeX > Battle.tanks[targetTankIndex].posX + 10 + dropOffset) {
                                                            dropY = planeY - 20;
                                                            Battle.setCameraTarget(Battle.tanks[targetTankIndex].posX + 10 - App.screenWidth / 2, 600 - dropY - App.screenHeight / 4);
                                                        }
                                                        break;
                                                    }
                                                    // The crate falls 40 rows per second, at least 1 per
                                                    // frame, and lands when it passes below the top of
                                                    // the tank.
                                                    float fallSpeed = delta * 40.0f;
                                                    if (fallSpeed < 1.0f) {
                                                        fallSpeed = 1.0f;
                                                    }
                                                    dropY -= (int) fallSpeed;
                                                    if (dropY < Battle.tanks[targetTankIndex].posY + 20) {
                                                        // The weapon is added with its standard quantity
                                                        // before the state hand-off.
                                                        Battle.tanks[targetTankIndex].addWeapon(pendingWeapon, WeaponData.getQuantity(pendingWeapon, Battle.tanks[targetTankIndex]));
                                                        dropY = planeY;
                                                        // Hand-off after delivery: 14 goes to the
                                                        // end-of-battle weapon cleanup, 13 to end-of-turn
                                                        // bookkeeping, 12 to the next turn after 0.5 s, 11
                                                        // back to shell flight, 15 to the weapon popup, and
                                                        // 10 back to aiming.
                                                        if (Battle.gameState == 14) {
                                                            Battle.gameState = 18;
                                                        } else if (Battle.gameState == 13) {
                                                            Battle.gameState = 16;
                                                        } else if (Battle.gameState == 12) {
                                                            Battle.setAction(1, 500);
                                                            Battle.gameState = 1;
                                                        } else if (Battle.gameState == 11) {
                                                            Battle.gameState = 2;
                                                        } else if (Battle.gameState == 15) {
                                                            Battle.tanks[targetTankIndex].refreshWeapons();
                                                            GameScreen.popupVisible = true;
                                                            if (GameScreen.popup.getMode() != 1) {
                                                                GameScreen.createPopup(1);
                                                            }
                                                            GameScreen.popup.setMode(11, targetTankIndex);
                                                            Resources.dialogs.show(GameScreen.popup);
                                                            Battle.gameState = 1;
                                                        } else if (Battle.gameState == 10) {
                                                            Battle.gameState = 1;
                                                            if (WeaponData.isConventional(pendingWeapon)) {
                                                                Battle.tanks[targetTankIndex].cursor = Battle.tanks[targetTankIndex].indexOfWeapon(pendingWeapon);
                                                            }
                                                            if (Battle.tanks[targetTankIndex].cursor < 0) {
                                                                Battle.tanks[targetTankIndex].cursor = 0;
                                                            }
                                                            if (Battle.currentTank == 0 && !WeaponData.isConventional(pendingWeapon) && pendingWeapon != 21 && pendingWeapon != 0 && pendingWeapon != 20 && !WeaponData.requiresTech(pendingWeapon, 900)) {
                                                                GameScreen.popupVisible = true;
                                                                if (GameScreen.popup.getMode() != 1) {
                                                                    GameScreen.createPopup(1);
                                                                }
                                                                GameScreen.popup.setMode(1, targetTankIndex);
                                                                Resources.dialogs.show(GameScreen.popup);
                                                            }
                                                        } else {
                                                            Battle.gameState = 1;
                                                        }
                                                        break;
                                                    }
                                                    Battle.setCameraTarget(Battle.tanks[targetTankIndex].posX + 10 - App.screenWidth / 2, 600 - dropY - App.screenHeight / 4);
                                                    break;
                                                }
                                                // End of a turn: clear everyone's damageTaken, then
                                                // offer autodefence, show tasks, or deal with an
                                                // empty weapon before the next turn starts.
                                                case 16: {
                                                    // Tank 0's damage has to be read before the reset to
                                                    // tell whether it was hit this turn.
                                                    boolean hitBeforeShield = Battle.tanks[0].damageTaken > 0;
                                                    for (int i = 0; i < Battle.tanks.length; i++) {
                                                        Battle.tanks[i].damageTaken = 0;
                                                    }
                                                    // In battle mode 1, a first hit on tank 0 without
                                                    // weapon 28 offers autodefence once; pendingAction
                                                    // 27 makes a successful SMS deliver weapon 28.
                                                    if (!tutorialShown && GameScreen.battleMode == 1 && hitBeforeShield && Battle.tanks[0].indexOfWeapon(28) < 0) {
                                                        tutorialShown = true;
                                                        GameScreen.pendingAction = 27;
                                                        Resources.dialogs.show("And let's Dunder whizzes! Your tank got hit before it was turned on any shield. Fortunately, we have such clever AutoObrony system that will protect you from such cases in the future. Would you like to install it now?", App.optionsInfo);
                                                        break update;
                                                    }
                                                    // A task dialog ends this frame's update, and the
                                                    // same state runs again once the dialog closes.
                                                    if (Battle.checkTaskResult()) {
                                                        break update;
                                                    }
                                                    Tank tank = Battle.tanks[Battle.currentTank];
                                                    // An empty selected weapon, outside battle mode 3,
                                                    // offers a human a resupply dialog, while a computer
                                                    // tank may roll an airdrop or fall back to weapon 1.
                                                    if (tank.weaponAmmo[tank.cursor] == 0 && GameScreen.battleMode != 3) {
                                                        if (tank.aiLevel == 0) {
                                                            setPendingWeapon(Battle.currentTank, tank.weaponIds[tank.cursor]);
                                                            Battle.setAction(3, 0);
                                                            GameScreen.pendingAction = 11;
                                                            if (WeaponData.requiresTech(tank.weaponIds[tank.cursor], 1000)) {
                                                                Resources.dialogs.show(new StringBuffer("You no longer have").append(WeaponData.getWeaponName(tank.weaponIds[tank.cursor])).append(".\nIt is one of the superweapon gained on the enemy, which can not be bought in a store. However, you can order a supply of air. \u00a0You want to call a plane?").toString(), App.optionsInfo);
                                                                break;
                                                            }
                                                            Resources.dialogs.show(new StringBuffer("You no longer have").append(WeaponData.getWeaponName(tank.weaponIds[tank.cursor])).append(", But you can order a dump. \u00a0You want to call a plane?").toString(), App.optionsInfo);
                                                            break;
                                                        }
                                                        if (tank.health > 0) {
                                                            if (tank.rollAirDrop(tank.weaponIds[tank.cursor])) {
                                                                setPendingWeapon(Battle.currentTank, tank.weaponIds[tank.cursor]);
                                                                startAirDrop(12);
                                                                break;
                                                            }
                                                            // indexOfWeapon(1) selects weapon 1 before the next
                                                            // turn.
                                                            tank.cursor = tank.indexOfWeapon(1);
                                                            Battle.setAction(1, 500);
                                                            break;
                                                        }
                                                        Battle.setAction(1, 500);
                                                        break;
                                                    }
                                                    Battle.setAction(1, 500);
                                                    break;
                                                }
                                                // Battle over: any task dialog is shown first;
                                                // otherwise weapon cleanup starts from tank 0.
                                                case 17:
                                                    if (!Battle.checkTaskResult()) {
                                                        Battle.gameState = 18;
                                                        Battle.currentTank = 0;
                                                        break;
                                                    }
                                                    break update;
                                                // Weapon cleanup, one tank per frame: light weapons
                                                // with no ammo are removed. A superweapon that
                                                // cannot be bought instead prompts a last-chance
                                                // airdrop and ends this frame's update.
                                                case 18: {
                                                    Tank tank = Battle.tanks[Battle.currentTank];
                                                    // The scan runs from the last light weapon down, so
                                                    // removing an entry does not shift any index still
                                                    // to be checked.
                                                    tank.cursor = tank.lightWeaponCount - 1;
                                                    while (tank.cursor >= 0) {
                                                        if (tank.weaponAmmo[tank.cursor] == 0) {
                                                            if (WeaponData.requiresTech(tank.weaponIds[tank.cursor], 1000)) {
                                                                Battle.setAction(3, 0);
                                                                setPendingWeapon(Battle.currentTank, tank.weaponIds[tank.cursor]);
                                                                GameScreen.pendingAction = 13;
                                                                Resources.dialogs.show(new StringBuffer("You no longer have").append(WeaponData.getWeaponName(tank.weaponIds[tank.cursor])).append(".\nIt is one of the superweapon gained on the enemy, you can not buy in a store. This is the last chance to order supplies from the air. This option will disappear with the end of the battle! \u00a0You want to call a plane?").toString(), App.optionsInfo);
                                                                break update;
                                                            }
                                                            tank.removeWeapon(tank.cursor);
                                                        }
                                                        tank.cursor--;
                                                    }
                                                    tank.cursor = 0;
                                                    // After the last tank, the places are assigned and
                                                    // the summary popup appears in gameState 19.
                                                    if (++Battle.currentTank == Battle.tanks.length) {
                                                        Battle.currentTank = 0;
                                                        assignTurnOrder();
                                                        Battle.gameState = 19;
                                                    }
                                                    break;
                                                }
                                                // Sinking in states 20 to 23: a tank with too little
                                                // ground under it sinks one row per frame until
                                                // held; 20 and 22 become 21 and 23 once any tank
                                                // sinks.
                                                case 20:
                                                case 21:
                                                case 22:
                                                case 23: {
                                                    // tanks sink through ground that no longer supports them
                                                    boolean sinking = false;
                                                    for (int i = 0; i < Battle.tanks.length; i++) {
                                                        // Tanks at row 0 cannot sink further.
                                                        if (Battle.tanks[i].posY > 0) {
                                                            // Counts the ground cells among the 20 cells
                                                            // directly below the tank; fewer than 10 lets it
                                                            // sink unless adjustHeight finds a resting row above
                                                            // the one below it.
                                                            int support = 0;
                                                            for (int x = 0; x < 20; x++) {
                                                                byte p = Battle.getCell(Battle.tanks[i].posX + x, Battle.tanks[i].posY - 1);
                                                                if (p == 1 || p == 4) {
                                                                    support++;
                                                                }
                                                            }
                                                            if (support < 10 && Battle.tanks[i].adjustHeight(Battle.tanks[i].posY - 1) > Battle.tanks[i].posY - 1) {
                                                                support = 10;
                                                            }
                                                            if (support < 10) {
                                                                sinking = true;
                                                                // The row under the tank is cleared to air. airGap
                                                                // counts cleared cells that need ground put back: it
                                                                // grows for a ground cell whose neighbours on the
                                                                // next row down are already ground, and shrinks each
                                                                // time collapseCell adds ground under a cleared air
                                                                // cell.
                                                                int airGap = 0;
                                                                for (int x = 0; x < 20; x++) {
                                                                    byte p = Battle.getCell(Battle.tanks[i].posX + x, Battle.tanks[i].posY - 1);
                                                                    Battle.setCell(Battle.tanks[i].posX + x, Battle.tanks[i].posY - 1, (byte) 0);
                                                                    if (p != 1 && p != 4) {
                                                                        if (airGap > 0 && !Battle.collapseCell(Battle.tanks[i].posX + x, Battle.tanks[i].posY - 2)) {
                                                                            airGap--;
                                                                        }
                                                                    } else if ((x <= 0 || Battle.collapseCell(Battle.tanks[i].posX + x - 1, Battle.tanks[i].posY - 2)) && x + 1 < 20 && Battle.collapseCell(Battle.tanks[i].posX + x + 1, Battle.tanks[i].posY - 2)) {
                                                                        airGap++;
                                                                    }
                                                                }
                                                                // The backward pass places the remaining count:
                                                                // collapseCell returns true for cells that are
                                                                // already ground, and each other cell gets ground
                                                                // lower down until airGap reaches zero.
                                                                if (airGap > 0) {
                                                                    for (int x = 19; x >= 0 && (Battle.collapseCell(Battle.tanks[i].posX + x, Battle.tanks[i].posY - 2) || --airGap != 0); x--) {
                                                                    }
                                                                }
                                                                Battle.tanks[i].posY--;
                                                            }
                                                        }
                                                    }
                                                    // Once nothing sinks: 21 and 23 rebuild the overlays
                                                    // and settle again in 3 or 4, while 20 and 22 finish
                                                    // after a 0.5 s action that does not change turns,
                                                    // going to end-of-turn bookkeeping or back to
                                                    // aiming.
                                                    if (!sinking) {
                                                        if (Battle.gameState == 21) {
                                                            Battle.refreshColumns();
                                                            Battle.gameState = 3;
                                                            break;
                                                        }
                                                        if (Battle.gameState == 20) {
                                                            Battle.gameState = 16;
                                                            Battle.setAction(2, 500);
                                                            break;
                                                        }
                                                        if (Battle.gameState == 23) {
                                                            Battle.refreshColumns();
                                                            Battle.gameState = 4;
                                                            break;
                                                        }
                                                        if (Battle.gameState == 22) {
                                                            Battle.gameState = 1;
                                                            Battle.setAction(2, 500);
                                                        }
                                                        break;
                                                    }
                                                    if (Battle.gameState == 20) {
                                                        Battle.gameState = 21;
                                                        break;
                                                    }
                                                    if (Battle.gameState == 22) {
                                                        Battle.gameState = 23;
                                                    }
                                                    break;
                                                }
                                                // The shot is over: report kills, then settle the
                                                // damaged terrain.
                                                case 24:
                                                    checkKillStreak();
                                                    Battle.gameState = 3;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // A battle popup that should be visible is shown again
                                            // whenever no other dialog or task result is waiting.
                                            if (GameScreen.popupVisible && Resources.dialogs.popup == null && !Battle.checkTaskResult()) {
                                                Resources.dialogs.show(GameScreen.popup);
                                            }
                                        }
                                    }
                                }
                            }
                            // A callback during the update may have stopped the battle; the frame
                            // then draws nothing.
                            if (!running) {
                                break frame;
                            }
                            // The camera follows the shell only with the message box closed and
                            // outside gameState 11.
                            if (Battle.shell != null && Battle.messageBoxState == 4 && Battle.gameState != 11) {
                                followShell();
                            }
                            // Held keys act only on a human tank's aiming turn.
                            if (Battle.gameState == 1 && Battle.tanks[Battle.currentTank].aiLevel == 0) {
                                updateControls(delta);
                            }
                        }
                    }
                    // Clears the play area below the first two rows, where the HUD's top bar is
                    // drawn.
                    graphics.setColor(163, 149, 127);
                    graphics.fillRect(0, 2, App.screenWidth, App.screenHeight - 2);
                    // From here, field row r draws at screen y = 600 - scrollY - r, and
                    // drawTerrain applies scrollX itself.
                    graphics.translate(0, -Battle.scrollY + 600);
                    Battle.drawTerrain(graphics);
                    // Tanks, shells, airdrops and labels are drawn in field x coordinates.
                    graphics.translate(-Battle.scrollX, 0);
                    if (tanks != null) {
                        for (int i = 0; i < Battle.tanks.length; i++) {
                            Battle.tanks[i].draw(graphics, i == Battle.currentTank);
                        }
                    }
                    if (Battle.shell != null) {
                        Battle.shell.paint(graphics);
                    }
                    // During an airdrop the plane is drawn while planeX is under 800, and a
                    // falling crate carries its parachute 17 rows above it.
                    if (Battle.gameState == 10 || Battle.gameState == 11 || Battle.gameState == 12 || Battle.gameState == 13 || Battle.gameState == 14 || Battle.gameState == 15) {
                        if (planeX < 800) {
                            graphics.drawImage(planeImage, planeX, -planeY, 0);
                        }
                        if (planeY != dropY && targetTankIndex >= 0) {
                            // The crate's x moves from the release point back to the tank centre
                            // in proportion to its remaining height: at release the whole
                            // dropOffset applies, and at the tank top none does.
                            int toX = Battle.tanks[targetTankIndex].posX + 10 - supplyWidth / 2 + (int) (dropOffset * ((float) (dropY - Battle.tanks[targetTankIndex].posY) / (planeY - Battle.tanks[targetTankIndex].posY)));
                            graphics.drawImage(supplyImage, toX, -dropY, 0);
                            graphics.drawImage(Tank.parachuteImage, toX - 3, -(dropY + 17), 0);
                        }
                    }
                    // Action 4 draws a red line from the shell's start to its position on every
                    // other frame.
                    if (Battle.actionType == 4) {
                        if (blinkPhase == 1) {
                            blinkPhase = 0;
                            graphics.setColor(255, 0, 0);
                            graphics.drawLine(Battle.shell.startX, -Battle.shell.startY, Battle.shell.x, -Battle.shell.y);
                        } else {
                            blinkPhase = 1;
                        }
                    }
                    drawFloatingTexts(graphics);
                    // Undoes the field translation so the HUD, minimap and message box use screen
                    // coordinates.
                    graphics.translate(Battle.scrollX, Battle.scrollY - 600);
                    drawHud(graphics, delta);
                    if (Battle.gameState != 9 && !Battle.isMenuOpen() && Resources.dialogs.popup == null) {
                        drawMinimap(graphics);
                    }
                    drawMessageBox(graphics, delta);
                    // The first frame with the box closed and no dialog open shows the controls
                    // hint once, recorded in bit 8 of menuFlags.
                    if (Battle.messageBoxState == 4 && Resources.dialogs.popup == null && (Resources.app.menuFlags & 8) == 0) {
                        Resources.app.menuFlags += 8;
                        Resources.app.saveHints();
                        Resources.dialogs.show("Get behind the control console tank and start the battle for life and death. Use the left/right to adjust the angle of the shot, and the up/down - his strength. Press Fire to give a shot. The top function key is used to select weapons, the bottom is switching between modes, shooting, riding, camera, tasks, leaving the game (with saving state). In addition, press 0 to switch between players, and 7 - view the map.");
                    }
                }
            }
            // A frame that completes resets the failure count, so only consecutive failures count.
            Battle.exceptionCount = 0;
        } catch (Exception exception) {
            // After nine failing frames in a row, the app sets restoring and discards the battle.
            if (++Battle.exceptionCount > 8) {
                PlayerProgress.restoring = true;
                Resources.app.discard();
            }
        }
    }

    private static void drawTerrain(Graphics graphics) {
        // Draws the visible ground in one colour, one vertical line per screen column. The view is
        // screenWidth - 29 columns wide, starting at scrollX, matching the camera limit.
        graphics.setColor(Palette.colors[Battle.skyIndex]);
        for (int index = 0; index < App.screenWidth - 29; index++) {
            if (Battle.terrainColumns[index + Battle.scrollX] != null) {
                int spanStart = -1;
                for (int row = 0; row < 600; row++) {
                    // In an expanded column each run of ground cells, value 1 or 4, is drawn as
                    // one line, closed at the first air, tank or shield-air cell above it.
                    if (Battle.terrainColumns[index + Battle.scrollX][row] != 1 && Battle.terrainColumns[index + Battle.scrollX][row] != 4) {
                        if ((Battle.terrainColumns[index + Battle.scrollX][row] == 0 || Battle.terrainColumns[index + Battle.scrollX][row] == 2 || Battle.terrainColumns[index + Battle.scrollX][row] == 3) && spanStart >= 0) {
                            graphics.drawLine(index, -(row - 1), index, -spanStart);
                            spanStart = -1;
                        }
                    } else if (spanStart == -1) {
                        spanStart = row;
                    }
                }
            } else {
                // A plain column is a single line from its height down to row 0.
                graphics.drawLine(index, -Battle.terrainHeights[index + Battle.scrollX], index, 0);
            }
        }
    }

    private void drawMinimap(Graphics graphics) {
        // Draws a whole-field overview only in free look; key 55 or 109 toggles free look.
        if (!freeLookMode) {
            return;
        }
        // The 600 rows map onto screenHeight - 10 pixels, and xScale is field columns per minimap
        // pixel, so minimap pixel x samples column (int)(x * xScale).
        float yScale = (App.screenHeight - 10) / 600.0f;
        float xScale = (float) 800 / (App.screenWidth - 10);
        float invXScale = 1 / xScale;
        // The 10-pixel tile counts round up so the clipped area is fully covered by borderFill.
        int cols = (App.screenWidth - 10) / 10;
        if ((App.screenWidth - 10) % 10 > 0) {
            cols++;
        }
        int rows = (App.screenHeight - 10) / 10;
        if ((App.screenHeight - 10) % 10 > 0) {
            rows++;
        }
        graphics.setClip(5, 5, App.screenWidth - 10, App.screenHeight - 10);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                graphics.drawImage(MessageBox.borderFill, 5 + x * 10, 5 + y * 10, 0);
            }
        }
        graphics.setColor(Palette.colors[Battle.skyIndex] + 657930);
        for (int x = 0; x < App.screenWidth - 10; x++) {
            int colIndex = (int) (x * xScale);
            if (Battle.terrainColumns[colIndex] != null) {
                byte lastCell = -1;
                int startY = -1;
                // Cells are grouped into runs of equal value; only runs of ground (1) and tank
                // pixels (2) are drawn.
                for (int y = 0; y < 600; y++) {
                    if (Battle.terrainColumns[colIndex][y] != lastCell) {
                        if (startY >= 0) {
                            switch (lastCell) {
                                case 1:
                                    graphics.drawLine(x + 5, App.screenHeight - 5 - (int) (yScale * (y - 1)), x + 5, App.screenHeight - 5 - (int) (yScale * startY));
                                    break;
                                case 2:
                                    graphics.drawLine(x + 5, App.screenHeight - 5 - (int) (yScale * (y - 1)), x + 5, App.screenHeight - 5 - (int) (yScale * startY));
                                    break;
                            }
                            startY = -1;
                        }
                        if (Battle.terrainColumns[colIndex][y] != 0 && startY == -1) {
                            startY = y;
                        }
                        lastCell = Battle.terrainColumns[colIndex][y];
                    }
                }
            } else {
                graphics.drawLine(x + 5, App.screenHeight - 5 - (int) (yScale * Battle.terrainHeights[colIndex]), x + 5, App.screenHeight - 5);
            }
        }
        if (Battle.tanks != null) {
            for (int tankIndex = 0; tankIndex < Battle.tanks.length; tankIndex++) {
                // Each tank is a triangle 20 columns wide at minimap scale, red when alive and
                // grey when dead.
                int topY = App.screenHeight - 5 - (int) (yScale * Battle.tanks[tankIndex].posY);
                int bottomY = App.screenHeight - 5 - (int) (yScale * (Battle.tanks[tankIndex].posY + 20));
                int leftX = 5 + (int) (invXScale * Battle.tanks[tankIndex].posX);
                if (Battle.tanks[tankIndex].health > 0) {
                    graphics.setColor(255, 0, 0);
                } else {
                    graphics.setColor(128, 128, 128);
                }
                graphics.fillTriangle(leftX, bottomY, leftX + (int) (20 * invXScale / 2), topY, leftX + (int) (20 * invXScale), bottomY);
            }
        }
        graphics.setColor(128, 0, 0);
        // Shell-chain members in state 1 are dark red and those in states 2 and 3 bright red;
        // others are skipped. Positions are clamped to the field before scaling.
        for (Projectile projectile = Battle.shell; projectile != null; projectile = projectile.next) {
            if (projectile.state == 1) {
                graphics.setColor(128, 0, 0);
            } else if (projectile.state == 2 || projectile.state == 3) {
                graphics.setColor(255, 0, 0);
            } else {
                continue;
            }
            int px;
            if (projectile.x > 800) {
                px = 800;
            } else {
                px = projectile.x;
            }
            if (px < 0) {
                px = 0;
            }
            int py;
            if (projectile.y > 600) {
                py = 600;
            } else {
                py = projectile.y;
            }
            if (py < 0) {
                py = 0;
            }
            graphics.fillRect(5 + (int) (invXScale * px), App.screenHeight - 5 - (int) (py * yScale), 2, 2);
        }
    }

    // ---- Key handling ----

    public final void handleKey(int keyCode) {
        // Handles dialog answers first, then end-of-battle and free-look keys, then game keys.
        // Game keys act only when no action is pending and a human is aiming, apart from remote
        // detonation during a shot.
        Resources.dialogs.redrawPopup();
        switch (keyCode) {
            // This code and the next two act only while a dialog is open; each closes it and
            // branches on which option array it showed, compared by reference.
            case -2147483648: {
                if (Resources.dialogs.popup == null) {
                    return;
                }
                String[] options = Resources.dialogs.popup.options;
                Resources.dialogs.closeDialog();
                // Closing a task dialog checks for further results and restores the battle popup
                // if none is waiting.
                if (options == App.optionsTask) {
                    Battle.checkTaskResult();
                    if (GameScreen.popupVisible && Resources.dialogs.popup == null) {
                        Resources.dialogs.show(GameScreen.popup);
                    }
                    break;
                }
                if (options == App.optionsConfirm) {
                    switch (GameScreen.pendingAction) {
                        case 17:
                            Battle.openMenu(5);
                            break;
                    }
                    break;
                }
                // With pendingAction 19, the task under the popup cursor is marked completed and
                // the popup redrawn at position 0.
                if (options == App.optionsYesNo) {
                    switch (GameScreen.pendingAction) {
                        case 17:
                            Battle.openMenu(5);
                            break;
                        case 19:
                            PlayerProgress.taskCompleted[GameScreen.popup.getCursor()] = true;
                            GameScreen.popup.setMode(GameScreen.popup.getMode(), 0);
                            break;
                    }
                    break;
                }
                // An info dialog answered with this code goes to GameScreen.sendSms, whose result
                // comes back through onSmsResult.
                if (options == App.optionsInfo) {
                    GameScreen.sendSms(options);
                }
                break;
            }
            case -2147483647: {
                if (Resources.dialogs.popup == null) {
                    return;
                }
                String[] options = Resources.dialogs.popup.options;
                Resources.dialogs.closeDialog();
                // Confirmed surrender in battle mode 1 sets points to 0 for human tanks and 1000
                // for computer tanks. battleStarted runs the death bookkeeping on the next frame,
                // and pendingMode 3 keeps checkKillStreak from reporting.
                if (options == App.optionsYesNo) {
                    switch (GameScreen.pendingAction) {
                        case 17: {
                            // surrender: humans drop out first, then the computer players
                            boolean humansOut = false;
                            // All human tanks drop out with one shared place, then all computer
                            // tanks with the next one.
                            for (int index = 0; index < Battle.tanks.length; index++) {
                                if (Battle.tanks[index].health > 0 && Battle.tanks[index].aiLevel == 0) {
                                    Battle.tanks[index].health = 0;
                                    Battle.tanks[index].state = 0;
                                    Battle.tanks[index].place = turnCounter;
                                    humansOut = true;
                                }
                            }
                            if (humansOut) {
                                turnCounter++;
                            }
                            boolean computersOut = false;
                            for (int index = 0; index < Battle.tanks.length; index++) {
                                if (Battle.tanks[index].health > 0 && Battle.tanks[index].aiLevel != 0) {
                                    Battle.tanks[index].health = 0;
                                    Battle.tanks[index].state = 0;
                                    Battle.tanks[index].place = turnCounter;
                                    computersOut = true;
                                }
                            }
                            if (computersOut) {
                                turnCounter++;
                            }
                            if (GameScreen.battleMode == 1) {
                                for (int index = 0; index < Battle.tanks.length; index++) {
                                    if (Battle.tanks[index].aiLevel == 0) {
                                        Battle.tanks[index].points = 0;
                                    } else {
                                        Battle.tanks[index].points = 1000;
                                    }
                                }
                            }
                            Battle.battleStarted = true;
                            CampaignScreen.pendingMode = 3;
                            Battle.battleNumber = Battle.battles;
                            freeLookMode = false;
                            break;
                        }
                        // Leaves for the campaign map after a region was awarded early.
                        case 19:
                            CampaignScreen.pendingMode = 1;
                            Resources.sounds.stop();
                            Resources.app.storeSlot(1, 5);
                            Resources.app.setScreen(5);
                            break;
                    }
                    break;
                }
                // Confirming the break-in-battle question sets surrenderFlag, and the next frame
                // saves and leaves.
                if (options == App.optionsConfirm) {
                    switch (GameScreen.pendingAction) {
                        case 17:
                            Battle.surrenderFlag = true;
                            freeLookMode = false;
                            break;
                    }
                    break;
                }
                // Declining an offer resumes play in the state that matches the offer: 7 settles
                // terrain, 10 resumes aiming, 11 starts the next turn, 12 ends the turn, 13 drops
                // the empty superweapon.
                if (options == App.optionsInfo) {
                    switch (GameScreen.pendingAction) {
                        case 6:
                            Resources.app.storeSlot(2, 2);
                            Resources.app.setScreen(2);
                            return;
                        case 7:
                            Battle.gameState = 3;
                            break;
                        case 10:
                            Battle.gameState = 1;
                            break;
                        case 11:
                            Battle.setAction(1, 500);
                            Battle.gameState = 1;
                            return;
                        case 12:
                            Battle.gameState = 16;
                            break;
                        case 13:
                            Battle.tanks[Battle.currentTank].removeWeapon(Battle.tanks[Battle.currentTank].cursor);
                            break;
                        case 14:
                            GameScreen.popupVisible = true;
                            if (GameScreen.popup.getMode() != 1) {
                                GameScreen.createPopup(1);
                            }
                            GameScreen.popup.setMode(11, targetTankIndex);
                            Resources.dialogs.show(GameScreen.popup);
                            break;
                        case 15:
                            return;
                        default:
                            break;
                    }
                    // Clears the type-3 freeze the offer started; cases 6, 11 and 15 return before
                    // this.
                    Battle.setAction(0, 0);
                }
                break;
            }
            case -2147483646: {
                if (Resources.dialogs.popup == null) {
                    return;
                }
                String[] options = Resources.dialogs.popup.options;
                Resources.dialogs.closeDialog();
                if (options == App.optionsConfirm) {
                    GameScreen.pendingAction = 17;
                    // Surrender asks a second time with yes and no; the campaign text differs
                    // beyond region 1.
                    if (GameScreen.battleMode == 1 && CampaignScreen.currentRegion > 1) {
                        Resources.dialogs.show("Do you really want to surrender? Lose a life...", App.optionsYesNo);
                        break;
                    }
                    Resources.dialogs.show("Do you really want to surrender?", App.optionsYesNo);
                }
                break;
            }
            case -6:
                // Key -6 also advances the end-of-battle display before the action check below, so
                // it works while play is frozen.
                if (Battle.endState == 1) {
                    Battle.endState = 2;
                    break;
                }
                if (Battle.endState == 2) {
                    nextTurnRequested = true;
                }
                break;
            case 55:
            case 109:
                freeLookMode = !freeLookMode;
                break;
            default:
                break;
        }
        // While a delayed action is pending, direction, fire and menu keys are ignored.
        if (Battle.actionType > 0) {
            return;
        }
        if (Battle.gameState == 1 && Battle.tanks[Battle.currentTank].aiLevel == 0) {
            if (!freeLookMode) {
                switch (keyCode) {
                    // With the menu open, right and left step the selection instead of adjusting
                    // the aim.
                    case -4:
                        if (isMenuOpen()) {
                            menuNext();
                            break;
                        }
                        rightHeld = true;
                        rightPressTime = System.currentTimeMillis();
                        // The repeat time starts at the end of the 500 ms hold, so the first
                        // continuous step measures from there.
                        rightRepeatTime = rightPressTime + 500L;
                        break;
                    case -3:
                        if (isMenuOpen()) {
                            // step the mode menu backwards
                            if (Battle.menuState == 4) {
                                Battle.menuSelection = controlMode;
                            }
                            Battle.menuState = 5;
                            if (--Battle.menuSelection == 4 && GameScreen.battleMode != 1) {
                                Battle.menuSelection = 3;
                            }
                            if (Battle.menuSelection <= 0) {
                                Battle.menuSelection = 5;
                            }
                            break;
                        }
                        leftHeld = true;
                        leftPressTime = System.currentTimeMillis();
                        leftRepeatTime = leftPressTime + 500L;
                        break;
                    case -2:
                        downHeld = true;
                        downPressTime = System.currentTimeMillis();
                        downRepeatTime = downPressTime + 500L;
                        break;
                    case -1:
                        upHeld = true;
                        upPressTime = System.currentTimeMillis();
                        upRepeatTime = upPressTime + 500L;
                        break;
                    default:
                        break;
                }
                switch (keyCode) {
                    // In aim mode, key -7 opens the weapon popup for the current tank.
                    case -7:
                        switch (controlMode) {
                            case 1:
                                freeLookMode = false;
                                if (GameScreen.popup.getMode() != 1) {
                                    GameScreen.createPopup(1);
                                }
                                GameScreen.popup.setMode(1, Battle.currentTank);
                                GameScreen.popupVisible = true;
                                Resources.dialogs.show(GameScreen.popup);
                                break;
                        }
                        break;
                    // Key -6 opens or advances the mode menu and releases every held direction, so
                    // nothing keeps moving behind the menu.
                    case -6:
                        upHeld = false;
                        downHeld = false;
                        leftHeld = false;
                        rightHeld = false;
                        menuNext();
                        return;
                    case -5:
                        // Fire selects the highlighted menu item at once, without the release
                        // countdown.
                        if (isMenuOpen()) {
                            Battle.menuState = 4;
                            executeMenuItem(Battle.menuSelection);
                            return;
                        }
                        switch (controlMode) {
                            case 1: {
                                Tank tank = Battle.tanks[Battle.currentTank];
                                // With ammo left, fire only sets fireRequested. With the weapon
                                // empty, battle mode 3 opens the weapon popup, and other modes
                                // freeze play on a resupply offer.
                                if (tank.weaponAmmo[tank.cursor] != 0) {
                                    fireRequested = true;
                                    return;
                                }
                                if (GameScreen.battleMode == 3) {
                                    if (GameScreen.popup.getMode() != 1) {
                                        GameScreen.createPopup(1);
                                    }
                                    GameScreen.popup.setMode(1, Battle.currentTank);
                                    GameScreen.popupVisible = true;
                                    Resources.dialogs.show(GameScreen.popup);
                                    return;
                                }
                                Battle.setAction(3, 0);
                                setPendingWeapon(Battle.currentTank, tank.weaponIds[tank.cursor]);
                                GameScreen.pendingAction = 10;
                                if (WeaponData.requiresTech(tank.weaponIds[tank.cursor], 1000)) {
                                    Resources.dialogs.show(new StringBuffer("You no longer have").append(WeaponData.getWeaponName(tank.weaponIds[tank.cursor])).append(".\nIt is one of the superweapon gained on the enemy, which can not be bought in a store. However, you can order a supply of air. \u00a0You want to call a plane?").toString(), App.optionsInfo);
                                    return;
                                }
                                Resources.dialogs.show(new StringBuffer("You no longer have").append(WeaponData.getWeaponName(tank.weaponIds[tank.cursor])).append(", But you can order a dump. \u00a0You want to call a plane?").toString(), App.optionsInfo);
                                return;
                            }
                            case 3:
                                // In camera mode, fire snaps the view back to the current tank.
                                Battle.centerOnTank(Battle.currentTank);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 48:
                        // Cycles the view through all tanks, dead ones included, and labels any
                        // tank other than the current one with its name for 3 seconds.
                        tankIndexCycle++;
                        if (tankIndexCycle >= Battle.tanks.length) {
                            tankIndexCycle = 0;
                        }
                        Battle.centerOnTank(tankIndexCycle);
                        if (tankIndexCycle != Battle.currentTank) {
                            showFloatingText(Battle.tanks[tankIndexCycle].posX + 10, Battle.tanks[tankIndexCycle].posY + 20 + BitmapFont.fontLarge.charHeight + 6, (byte) 1, Battle.tanks[tankIndexCycle].name, 3000);
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // During a human shot with remote detonation, key -6 detonates the whole shell chain.
        if (Battle.gameState == 2 && Battle.tanks[Battle.currentTank].aiLevel == 0 && keyCode == -6 && Battle.tanks[Battle.currentTank].hasRemoteDetonation && Battle.shell != null) {
            Battle.shell.detonateAll();
        }
    }

    public final void handleKeyRelease(int keyCode) {
        // A release within 500 ms of the press is a tap and moves the aim by exactly 1 degree or
        // the power by 1, within the same limits as holding.
        switch (keyCode) {
            case -4:
                rightHeld = false;
                if (controlMode == 1 && Battle.gameState == 1 && Battle.tanks[Battle.currentTank].aiLevel == 0 && System.currentTimeMillis() - rightPressTime <= 500L) {
                    Tank tank = Battle.tanks[Battle.currentTank];
                    tank.angle = (float) (tank.angle - Math.toRadians(1.0));
                    if (Battle.tanks[Battle.currentTank].angle < 0.0f) {
                        Battle.tanks[Battle.currentTank].angle = 0.0f;
                    }
                }
                break;
            case -3:
                leftHeld = false;
                if (controlMode == 1 && Battle.gameState == 1 && Battle.tanks[Battle.currentTank].aiLevel == 0 && System.currentTimeMillis() - leftPressTime <= 500L) {
                    Tank tank = Battle.tanks[Battle.currentTank];
                    tank.angle = (float) (tank.angle + Math.toRadians(1.0));
                    if (Battle.tanks[Battle.currentTank].angle > 3.1415927f) {
                        Battle.tanks[Battle.currentTank].angle = 3.1415927f;
                    }
                }
                break;
            case -2:
                downHeld = false;
                if (controlMode == 1 && Battle.gameState == 1 && Battle.tanks[Battle.currentTank].aiLevel == 0 && System.currentTimeMillis() - downPressTime <= 500L) {
                    Battle.tanks[Battle.currentTank].exactPower -= 1.0f;
                    if (Battle.tanks[Battle.currentTank].exactPower < 10.0f) {
                        Battle.tanks[Battle.currentTank].exactPower = 10.0f;
                    }
                    Battle.tanks[Battle.currentTank].power = (int) Battle.tanks[Battle.currentTank].exactPower;
                }
                break;
            case -1:
                upHeld = false;
                if (controlMode == 1 && Battle.gameState == 1 && Battle.tanks[Battle.currentTank].aiLevel == 0 && System.currentTimeMillis() - upPressTime <= 500L) {
                    Battle.tanks[Battle.currentTank].exactPower += 1.0f;
                    if (Battle.tanks[Battle.currentTank].exactPower > 999.0f) {
                        Battle.tanks[Battle.currentTank].exactPower = 999.0f;
                    }
                    Battle.tanks[Battle.currentTank].power = (int) Battle.tanks[Battle.currentTank].exactPower;
                }
                break;
            default:
                break;
        }
        // Releasing -6 or a menu direction starts the menu's release countdown, which runs the
        // item 0.75 s later unless navigation continues.
        if (Battle.actionType > 0) {
            return;
        }
        if (Battle.gameState == 1 && Battle.tanks[Battle.currentTank].aiLevel == 0) {
            switch (keyCode) {
                case -6:
                    menuClose();
                    return;
                case -4:
                    if (isMenuOpen()) {
                        menuClose();
                        return;
                    }
                    break;
                case -3:
                    if (isMenuOpen()) {
                        menuClose();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // ---- SMS results ----

    public final void onSmsResult(boolean success) {
        // Handles the result of an SMS purchase. Success carries out the purchase
        // GameScreen.pendingAction names, then clears the freeze with setAction(0, 0).
        if (success) {
            switch (GameScreen.pendingAction) {
                // Moves the bonus points into the score, saves, and leaves to screen 2 with a
                // summary message.
                case 6: {
                    long before = Resources.progress.score;
                    long bonus = PlayerProgress.bonusPoints;
                    Resources.progress.score += PlayerProgress.bonusPoints;
                    PlayerProgress.bonusPoints = 0L;
                    Resources.app.storeSlot(2, 2);
                    GameScreen.pendingMessage = new StringBuffer("The budget before the transfer:").append(before).append("z\u0142\nDo\u0142adowano premi\u0105 z manewr\u00f3w: ").append(bonus).append("z\u0142\nAktualny stan: ").append(Resources.progress.score).append("z\u0142").toString();
                    Resources.dialogs.closeDialog();
                    Resources.app.setScreen(2);
                    break;
                }
                // Clears PlayerProgress.soundEnabled, adds weapon 24 to the player's progress,
                // saves, and starts a drop that returns to aiming.
                case 7:
                    PlayerProgress.soundEnabled = false;
                    Resources.progress.addWeapon(24, 1);
                    Resources.app.storeSlot(GameScreen.battleMode, Resources.saveSlot);
                    startAirDrop(10);
                    Resources.dialogs.closeDialog();
                    break;
                // Each resupply flies a plane whose airdrop state chooses where play resumes:
                // pendingAction 10 to aiming, 11 to the next turn, 12 to end of turn, 13 to weapon
                // cleanup, 14 to the weapon popup.
                case 10:
                    startAirDrop(10);
                    Resources.dialogs.closeDialog();
                    break;
                case 11:
                    startAirDrop(12);
                    Resources.dialogs.closeDialog();
                    break;
                case 12:
                    startAirDrop(13);
                    Resources.dialogs.closeDialog();
                    break;
                case 13:
                    startAirDrop(14);
                    Resources.dialogs.closeDialog();
                    break;
                case 14:
                    startAirDrop(15);
                    Resources.dialogs.closeDialog();
                    break;
                case 15: {
                    GameScreen.popupVisible = true;
                    // Applying a task reward in a region already awarded offers a return to the
                    // campaign map; otherwise the next completed task, if any, is shown.
                    boolean rewarded = PlayerProgress.applyTaskReward(PlayerProgress.currentRank, GameScreen.popup.getCursor());
                    Resources.dialogs.closeDialog();
                    if (rewarded && CampaignScreen.regionStatus[CampaignScreen.currentRegion] == 2) {
                        GameScreen.pendingAction = 19;
                        Resources.dialogs.show("I just changed the course of history. Region of who you play you will be awarded regardless of the outcome. Do you want to return to the campaign map?", App.optionsYesNo);
                        break;
                    }
                    String nextTask = PlayerProgress.checkTasksCompleted();
                    if (Resources.campaign != null) {
                        Resources.campaign = null;
                        System.gc();
                    }
                    if (nextTask != null) {
                        GameScreen.popup.setMode(GameScreen.popup.getMode(), 0);
                        Resources.dialogs.show(new StringBuffer("You passed the task :").append(nextTask).toString(), App.optionsTask);
                    }
                    break;
                }
                // The autodefence purchase adds weapon 28, saves, and flies it in, continuing with
                // the next turn.
                case 27:
                    Resources.progress.addWeapon(28, 1);
                    Resources.app.storeSlot(GameScreen.battleMode, Resources.saveSlot);
                    startAirDrop(12);
                    Resources.dialogs.closeDialog();
                    break;
                default:
                    break;
            }
            Battle.setAction(0, 0);
            return;
        }
        // On failure, offering a retry keeps play frozen until it is answered; without retry
        // options, play resumes.
        if (GameScreen.smsTexts != null) {
            Resources.dialogs.show("Failed to send SMS. Try free again?", GameScreen.smsTexts);
            return;
        }
        Resources.dialogs.show("Failed to send SMS. Please try again...");
        Battle.setAction(0, 0);
    }

    // ---- Save / Load ----

    public final void loadState(ByteArrayInputStream inputStream) {
        // Reads the fields in the order saveState writes them. The leading version number decides
        // which optional fields are present, and missing ones get defaults.
        int version = (int) Resources.readNumber(inputStream, 4);
        currentTank = (int) Resources.readNumber(inputStream, 4);
        gameState = (int) Resources.readNumber(inputStream, 4);
        turnCounter = (int) Resources.readNumber(inputStream, 4);
        electronicsTimer = Resources.readFloat(inputStream);
        tankIndexCycle = (int) Resources.readNumber(inputStream, 4);
        wind = Resources.readFloat(inputStream);
        // Saves before version 5 carry the wind limits from version 1 onward; version 0 takes the
        // limit from the saved wind.
        if (version < 5) {
            if (version > 0) {
                GameScreen.maxWind = (int) Resources.readNumber(inputStream, 4);
                GameScreen.maxWindChange = (int) Resources.readNumber(inputStream, 4);
            } else {
                GameScreen.maxWind = (int) Math.abs(wind);
            }
        }
        // A byte written from -1 reads back as 255 and becomes -1 again through the byte cast.
        endState = (byte) inputStream.read();
        battleStarted = (inputStream.read() == 1);
        if (version > 2) {
            tutorialShown = (inputStream.read() == 1);
        } else {
            tutorialShown = true;
        }
        if (version > 3) {
            skyIndex = (byte) inputStream.read();
        } else {
            skyIndex = 0;
        }
        scrollX = (int) Resources.readNumber(inputStream, 4);
        scrollY = (int) Resources.readNumber(inputStream, 4);
        targetX = (int) Resources.readNumber(inputStream, 4);
        targetY = (int) Resources.readNumber(inputStream, 4);
        panStartX = (int) Resources.readNumber(inputStream, 4);
        panStartY = (int) Resources.readNumber(inputStream, 4);
        prevTargetX = (int) Resources.readNumber(inputStream, 4);
        prevTargetY = (int) Resources.readNumber(inputStream, 4);
        panProgress = Resources.readFloat(inputStream);
        controlMode = (int) Resources.readNumber(inputStream, 4);
        actionType = (int) Resources.readNumber(inputStream, 4);
        actionTimer = Resources.readFloat(inputStream);
        // A saved type-3 action was waiting for a dialog that is not restored, so it is dropped.
        if (actionType == 3) {
            actionType = 0;
        }
        planeX = (int) Resources.readNumber(inputStream, 4);
        planeY = (int) Resources.readNumber(inputStream, 4);
        pendingWeapon = (int) Resources.readNumber(inputStream, 4);
        targetTankIndex = (int) Resources.readNumber(inputStream, 4);
        dropY = (int) Resources.readNumber(inputStream, 4);
        dropOffset = (int) Resources.readNumber(inputStream, 4);
        bonusTankIndex = (int) Resources.readNumber(inputStream, 4);
        for (int index = 0; index < tanks.length; index++) {
            Battle.tanks[index].posX = (int) Resources.readNumber(inputStream, 4);
            Battle.tanks[index].posY = (int) Resources.readNumber(inputStream, 4);
            Battle.tanks[index].angle = Resources.readFloat(inputStream);
            Battle.tanks[index].power = (int) Resources.readNumber(inputStream, 4);
            // exactPower is restored from the whole-number power, losing any fraction.
            Battle.tanks[index].exactPower = Battle.tanks[index].power;
            if (Battle.tanks[index].aim == null) {
                Battle.tanks[index].aim = new Vector2(1.0f, 0.0f);
            }
            Battle.tanks[index].aim.posX = Resources.readFloat(inputStream);
            Battle.tanks[index].aim.posY = Resources.readFloat(inputStream);
            Battle.tanks[index].health = (int) Resources.readNumber(inputStream, 4);
            Battle.tanks[index].state = (int) Resources.readNumber(inputStream, 4);
            Battle.tanks[index].energy = (int) Resources.readNumber(inputStream, 4);
            Battle.tanks[index].cursor = (int) Resources.readNumber(inputStream, 4);
            Battle.tanks[index].lastCursor = (int) Resources.readNumber(inputStream, 4);
            Battle.tanks[index].lightWeaponCount = (int) Resources.readNumber(inputStream, 4);
            Battle.tanks[index].hasParachute = (inputStream.read() == 1);
            Battle.tanks[index].moving = (inputStream.read() == 1);
            // Fuel, remote detonation and stronger C4 are flags derived from the weapon list,
            // recomputed rather than stored.
            Battle.tanks[index].fuelIndex = Battle.tanks[index].indexOfWeapon(20);
            Battle.tanks[index].hasRemoteDetonation = (Battle.tanks[index].indexOfWeapon(29) >= 0);
            Battle.tanks[index].hasStrongerC4 = (Battle.tanks[index].indexOfWeapon(30) >= 0);
        }
        // Steps back one tank in state 1 so that the nextTurn in startBattle returns to the saved
        // tank.
        if (gameState == 1 && --currentTank < 0) {
            currentTank = tanks.length - 1;
        }
        for (int index = 0; index < 800; index++) {
            Battle.terrainHeights[index] = (int) Resources.readNumber(inputStream, 4);
            // A negative height marks a stored column; its 600 cell bytes follow, and the array
            // comes from the pool when one is free.
            if (Battle.terrainHeights[index] < 0) {
                if (Battle.poolSize > 0) {
                    Battle.poolSize--;
                    Battle.terrainColumns[index] = Battle.columnPool[Battle.poolSize];
                } else {
                    Battle.terrainColumns[index] = new byte[600];
                }
                for (int row = 0; row < 600; row++) {
                    Battle.terrainColumns[index][row] = (byte) inputStream.read();
                }
            }
        }
        // A flag byte says whether a shell chain follows; Projectile.load reads the rest into a
        // placeholder projectile.
        if (inputStream.read() == 1) {
            Battle.shell = new Projectile(1, 0.0f, 0, 0, 0, false, false);
            Battle.shell.load(inputStream);
        }
        if (version > 1) {
            roundKills = (int) Resources.readNumber(inputStream, 4);
            roundFirstHitKills = (int) Resources.readNumber(inputStream, 4);
        } else {
            roundKills = 0;
            roundFirstHitKills = 0;
        }
        Battle.messageBoxState = (byte) inputStream.read();
        Battle.messageBoxTimer = Resources.readFloat(inputStream);
        // The queue is emptied before loading, so the saved count of messages is followed by the
        // null terminator.
        for (int index = 0; index < M_SIZE; index++) {
            Battle.messages[index] = null;
        }
        int count = (int) Resources.readNumber(inputStream, 4);
        for (int index = 0; index < count; index++) {
            Battle.messages[index] = Resources.readString(inputStream);
            Battle.messageDurations[index] = (int) Resources.readNumber(inputStream, 4);
            Battle.messageIcons[index] = (byte) inputStream.read();
            Battle.messageTargets[index] = (byte) inputStream.read();
        }
    }

    public final void saveState(ByteArrayOutputStream outputStream) {
        // Writes version 5, which has no separate wind-limit fields; every later field mirrors the
        // read order in loadState.
        Resources.writeNumber(outputStream, 5L, 4);
        Resources.writeNumber(outputStream, currentTank, 4);
        Resources.writeNumber(outputStream, gameState, 4);
        Resources.writeNumber(outputStream, turnCounter, 4);
        Resources.writeFloat(outputStream, electronicsTimer);
        Resources.writeNumber(outputStream, tankIndexCycle, 4);
        Resources.writeFloat(outputStream, wind);
        outputStream.write(endState);
        if (battleStarted) {
            outputStream.write(1);
        } else {
            outputStream.write(0);
        }
        if (tutorialShown) {
            outputStream.write(1);
        } else {
            outputStream.write(0);
        }
        outputStream.write(skyIndex);
        Resources.writeNumber(outputStream, scrollX, 4);
        Resources.writeNumber(outputStream, scrollY, 4);
        Resources.writeNumber(outputStream, targetX, 4);
        Resources.writeNumber(outputStream, targetY, 4);
        Resources.writeNumber(outputStream, panStartX, 4);
        Resources.writeNumber(outputStream, panStartY, 4);
        Resources.writeNumber(outputStream, prevTargetX, 4);
        Resources.writeNumber(outputStream, prevTargetY, 4);
        Resources.writeFloat(outputStream, panProgress);
        Resources.writeNumber(outputStream, controlMode, 4);
        Resources.writeNumber(outputStream, actionType, 4);
        Resources.writeFloat(outputStream, actionTimer);
        Resources.writeNumber(outputStream, planeX, 4);
        Resources.writeNumber(outputStream, planeY, 4);
        Resources.writeNumber(outputStream, pendingWeapon, 4);
        Resources.writeNumber(outputStream, targetTankIndex, 4);
        Resources.writeNumber(outputStream, dropY, 4);
        Resources.writeNumber(outputStream, dropOffset, 4);
        Resources.writeNumber(outputStream, bonusTankIndex, 4);
        for (int index = 0; index < tanks.length; index++) {
            Resources.writeNumber(outputStream, tanks[index].posX, 4);
            Resources.writeNumber(outputStream, tanks[index].posY, 4);
            Resources.writeFloat(outputStream, tanks[index].angle);
            Resources.writeNumber(outputStream, tanks[index].power, 4);
            Resources.writeFloat(outputStream, tanks[index].aim.posX);
            Resources.writeFloat(outputStream, tanks[index].aim.posY);
            Resources.writeNumber(outputStream, tanks[index].health, 4);
            Resources.writeNumber(outputStream, tanks[index].state, 4);
            Resources.writeNumber(outputStream, tanks[index].energy, 4);
            Resources.writeNumber(outputStream, tanks[index].cursor, 4);
            Resources.writeNumber(outputStream, tanks[index].lastCursor, 4);
            Resources.writeNumber(outputStream, tanks[index].lightWeaponCount, 4);
            if (tanks[index].hasParachute) {
                outputStream.write(1);
            } else {
                outputStream.write(0);
            }
            if (tanks[index].moving) {
                outputStream.write(1);
            } else {
                outputStream.write(0);
            }
        }
        // Expanded columns are written as -1 followed by 600 cell bytes, plain ones as their
        // height.
        for (int index = 0; index < 800; index++) {
            if (Battle.terrainColumns[index] != null) {
                Resources.writeNumber(outputStream, -1L, 4);
                for (int row = 0; row < 600; row++) {
                    outputStream.write(Battle.terrainColumns[index][row]);
                }
            } else {
                Resources.writeNumber(outputStream, Battle.terrainHeights[index], 4);
            }
        }
        if (Battle.shell == null) {
            outputStream.write(0);
        } else {
            outputStream.write(1);
            Battle.shell.save(outputStream);
        }
        Resources.writeNumber(outputStream, roundKills, 4);
        Resources.writeNumber(outputStream, roundFirstHitKills, 4);
        outputStream.write(Battle.messageBoxState);
        Resources.writeFloat(outputStream, Battle.messageBoxTimer);
        // Only the messages before the first null are saved, preceded by their count.
        int count;
        for (count = 0; Battle.messages[count] != null; count++) {
        }
        Resources.writeNumber(outputStream, count, 4);
        for (int index = 0; index < count; index++) {
            Resources.writeString(outputStream, Battle.messages[index]);
            Resources.writeNumber(outputStream, Battle.messageDurations[index], 4);
            outputStream.write(Battle.messageIcons[index]);
            outputStream.write(Battle.messageTargets[index]);
        }
    }

    // ---- Resume / image loading ----

    public final void resume() {
        // Resetting the frame time keeps the paused period out of the next delta; the popup is
        // shown again before frames resume.
        Battle.lastFrameTime = System.currentTimeMillis();
        showPopupOnResume();
        running = true;
    }

    public final void loadImages() {
        // Weapon icons are indexed by weapon id, 0 to 34.
        weaponIcons = new Image[35];
        for (int index = 0; index < 35; index++) {
            weaponIcons[index] = null;
        }
        // The background is loaded only when either reference is missing, and both fields then
        // point to the same image.
        if (backgroundImage == null || backupBackground == null) {
            backgroundImage = Resources.loadImage("w_back");
            backupBackground = backgroundImage;
        }
        for (int index = 0; index < 35; index++) {
            if (weaponIcons[index] == null) {
                weaponIcons[index] = Resources.loadImage(WeaponData.getWeaponImageName(index));
            }
        }

        surrenderFlag = false;
        hudLeftImage = Resources.loadImage("g_tlo_2");
        hudMidImage = Resources.loadImage("g_tlo_3");
        windRightImage = Resources.loadImage("g_wiatrp");
        windLeftImage = Resources.loadImage("g_wiatrl");
        hpBarImage = Resources.loadImage("g_bar_hp");
        shieldBarImage = Resources.loadImage("g_bar_shield");
        timeBarImage = Resources.loadImage("g_czas_bar");
        timeBackImage = Resources.loadImage("g_czas_tlo");
        hpIcon = Resources.loadImage("g_ico_hp");
        shieldIcon = Resources.loadImage("g_ico_shield");
        aimBackIcon = Resources.loadImage("g_aim_b1");
        aimBackIcon2 = Resources.loadImage("g_aim_b2");
        airIcon = Resources.loadImage("g_ico_air");
        skyIndex = 0;
        moveIcon = Resources.loadImage("g_BB_move");
        moveSbIcon = Resources.loadImage("g_BB_move_sb");
        moveBbIcon = Resources.loadImage("g_BB_move_bb");
        cameraBtnIcon = Resources.loadImage("g_BB_kamera");
        fireIcon = Resources.loadImage("g_BB_fire");
        softMoveIcon = Resources.loadImage("g_soft_move");
        softCameraIcon = Resources.loadImage("g_soft_kamera");
        softFireIcon = Resources.loadImage("g_soft_fire");
        softWeaponIcon = Resources.loadImage("g_soft_weapon");
        softSkipIcon = Resources.loadImage("g_soft_skip");
        softRemoteIcon = Resources.loadImage("g_soft_remote");
        softRankIcon = Resources.loadImage("g_soft_rank");
        softOminIcon = Resources.loadImage("g_soft_omin");
        menuMoveIcon = softMoveIcon;
        menuCameraIcon = softCameraIcon;
        menuFireIcon = softFireIcon;
        menuRankIcon = softRankIcon;
        menuInfoIcon = GameScreen.softExitImage;
        menuSelectIcon = Resources.loadImage("CM_Sel");

        // A fresh battle gets a new popup of mode 1; a resumed one keeps the popup it was built
        // with.
        if (!resuming) {
            GameScreen.createPopup(1);
        }
        planeImage = Resources.loadImage("b_plane");
        supplyImage = Resources.loadImage("b_supply");
        supplyWidth = supplyImage.getWidth();
        for (int index = 0; index < tanks.length; index++) {
            Battle.tanks[index].loadImages(index, resuming);
        }

        // Seven explosion animations with 10, 8, 4, 7, 9, 6 and 6 frames, loaded by image name and
        // frame number.
        explosionFrames = new Image[7][];

        explosionFrames[0] = new Image[10];
        for (int index = 0; index < 10; index++) {
            explosionFrames[0][index] = Resources.loadImage(new StringBuffer("w20_").append(index).toString());
        }

        explosionFrames[1] = new Image[8];
        for (int index = 0; index < 8; index++) {
            explosionFrames[1][index] = Resources.loadImage(new StringBuffer("w10_").append(index).toString());
        }

        explosionFrames[2] = new Image[4];
        for (int index = 0; index < 4; index++) {
            explosionFrames[2][index] = Resources.loadImage(new StringBuffer("wEMP_").append(index).toString());
        }

        explosionFrames[3] = new Image[7];
        for (int index = 0; index < 7; index++) {
            explosionFrames[3][index] = Resources.loadImage(new StringBuffer("w10z_").append(index).toString());
        }

        explosionFrames[4] = new Image[9];
        for (int index = 0; index < 9; index++) {
            explosionFrames[4][index] = Resources.loadImage(new StringBuffer("w20z_").append(index).toString());
        }

        explosionFrames[5] = new Image[6];
        for (int index = 0; index < 6; index++) {
            explosionFrames[5][index] = Resources.loadImage(new StringBuffer("w10a_").append(index).toString());
        }

        explosionFrames[6] = new Image[6];
        for (int index = 0; index < 6; index++) {
            explosionFrames[6][index] = Resources.loadImage(new StringBuffer("w20a_").append(index).toString());
        }

        // Twelve projectile animations; groups 0 and 7 have several frames and the rest one.
        projectileFrames = new Image[12][];
        projectileFrames[0] = new Image[4];
        for (int index = 0; index < 4; index++) {
            projectileFrames[0][index] = Resources.loadImage(new StringBuffer("fROL_").append(index).toString());
        }
        projectileFrames[1] = new Image[1];
        projectileFrames[1][0] = Resources.loadImage("f10");
        projectileFrames[2] = new Image[1];
        projectileFrames[2][0] = Resources.loadImage("f20");
        projectileFrames[3] = new Image[1];
        projectileFrames[3][0] = Resources.loadImage("f10z");
        projectileFrames[4] = new Image[1];
        projectileFrames[4][0] = Resources.loadImage("f20z");
        projectileFrames[5] = new Image[1];
        projectileFrames[5][0] = Resources.loadImage("f10a");
        projectileFrames[6] = new Image[1];
        projectileFrames[6][0] = Resources.loadImage("f20a");
        projectileFrames[7] = new Image[2];
        for (int index = 0; index < 2; index++) {
            projectileFrames[7][index] = Resources.loadImage(new StringBuffer("ftes_").append(index).toString());
        }
        projectileFrames[8] = new Image[1];
        projectileFrames[8][0] = Resources.loadImage("femp");
        projectileFrames[9] = new Image[1];
        projectileFrames[9][0] = Resources.loadImage("fMIRV");
        projectileFrames[10] = new Image[1];
        projectileFrames[10][0] = Resources.loadImage("fCI");
        projectileFrames[11] = new Image[1];
        projectileFrames[11][0] = Resources.loadImage("ftel");

        if (!GameScreen.popupVisible) {
            GameScreen.createPopup(1);
        }
        // Allocating new label arrays clears every floating label.
        messageTargetIds = new int[10];
        messageYs = new int[10];
        messageTexts = new String[10];
        messageKinds = new byte[10];
        messageTimers = new float[10];
        lastFrameTime = System.currentTimeMillis();
    }

    public final void releaseImages(int exitMode) {
        // Drops the field, column pool, tank images and battle images. A battle leaving by exit
        // mode 2 or 5 outside battle mode 0 also ends the game through GameScreen.endGame.
        terrainHeights = null;
        for (int index = 0; index < 800; index++) {
            terrainColumns[index] = null;
        }
        terrainColumns = null;
        poolSize = 0;
        for (int index = 0; index < 800; index++) {
            columnPool[index] = null;
        }
        columnPool = null;
        for (int index = 0; index < tanks.length; index++) {
            Battle.tanks[index].release();
        }
        planeImage = null;
        supplyImage = null;
        hudLeftImage = null;
        hudMidImage = null;
        windRightImage = null;
        windLeftImage = null;
        hpBarImage = null;
        shieldBarImage = null;
        timeBarImage = null;
        timeBackImage = null;
        hpIcon = null;
        airIcon = null;
        shieldIcon = null;
        aimBackIcon = null;
        aimBackIcon2 = null;
        moveIcon = null;
        moveBbIcon = null;
        moveSbIcon = null;
        cameraBtnIcon = null;
        fireIcon = null;
        softMoveIcon = null;
        softCameraIcon = null;
        softFireIcon = null;
        softWeaponIcon = null;
        softSkipIcon = null;
        softRemoteIcon = null;
        softRankIcon = null;
        softOminIcon = null;
        menuSelectIcon = null;
        menuMoveIcon = null;
        menuCameraIcon = null;
        menuFireIcon = null;
        menuRankIcon = null;
        menuInfoIcon = null;
        if (GameScreen.popup != null) {
            GameScreen.popup.dispose();
        }
        GameScreen.popup = null;
        if (GameScreen.battleMode != 0 && (exitMode == 2 || exitMode == 5)) {
            GameScreen.endGame(exitMode);
        }

        for (int index = 0; index < 10; index++) {
            explosionFrames[0][index] = null;
        }
        explosionFrames[0] = null;
        for (int index = 0; index < 8; index++) {
            explosionFrames[1][index] = null;
        }
        explosionFrames[1] = null;
        for (int index = 0; index < 4; index++) {
            explosionFrames[2][index] = null;
        }
        explosionFrames[2] = null;
        for (int index = 0; index < 7; index++) {
            explosionFrames[3][index] = null;
        }
        explosionFrames[3] = null;
        for (int index = 0; index < 9; index++) {
            explosionFrames[4][index] = null;
        }
        explosionFrames[4] = null;
        explosionFrames = null;
        for (int index = 0; index < 4; index++) {
            projectileFrames[0][index] = null;
        }
        projectileFrames[0] = null;
        projectileFrames[1][0] = null;
        projectileFrames[1] = null;
        projectileFrames[2][0] = null;
        projectileFrames[2] = null;
        projectileFrames[3][0] = null;
        projectileFrames[3] = null;
        projectileFrames[4][0] = null;
        projectileFrames[4] = null;
        projectileFrames[5][0] = null;
        projectileFrames[5] = null;
        projectileFrames[6][0] = null;
        projectileFrames[6] = null;
        for (int index = 0; index < 2; index++) {
            projectileFrames[7][index] = null;
        }
        projectileFrames[7] = null;
        projectileFrames[8][0] = null;
        projectileFrames[8] = null;
        projectileFrames[9][0] = null;
        projectileFrames[9] = null;
        projectileFrames[10][0] = null;
        projectileFrames[10] = null;
        projectileFrames[11][0] = null;
        projectileFrames[11] = null;
        projectileFrames = null;
        messageTargetIds = null;
        messageYs = null;
        messageTexts = null;
        messageKinds = null;
        messageTimers = null;
        backgroundImage = null;
        backupBackground = null;
        for (int index = 0; index < 35; index++) {
            weaponIcons[index] = null;
        }
        // Asks for garbage collection once the references are gone.
        System.gc();
    }

    // ---- HUD ----

    private static String formatNumber(int number) {
        // A negative count is shown as the marker oo.
        if (number < 0) {
            return "oo";
        }
        return new StringBuffer().append(number).toString();
    }

    private void drawHud(Graphics graphics, float delta) {
        // Draws the top bar, wind, soft-key hints, aim and power boxes, health, shield and time
        // bars, the tank name and shell markers in fixed screen coordinates.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, App.screenWidth, 3);
        graphics.drawImage(GameScreen.softBarImage, 291, 0, 0);
        graphics.drawImage(hudLeftImage, 0, 218, 0);
        graphics.drawImage(hudMidImage, 237, 3, 0);
        // Wind strength is shown as a truncated whole number; the arrow shows its sign, and calm
        // wind shows none.
        int windPower = Math.abs((int) wind);
        BitmapFont.fontSmall.drawString(graphics, new StringBuffer().append(windPower).toString(), 276, 5);
        if (wind > 0) {
            graphics.drawImage(windRightImage, 257, 5, 0);
        } else if (wind < 0) {
            graphics.drawImage(windLeftImage, 257, 5, 0);
        }
        // The soft key shows Skip in endState 1 and Exit in endState 2.
        if (Battle.endState == 1) {
            graphics.drawImage(GameScreen.softImage, 294, 180, 0);
            graphics.drawImage(softSkipIcon, 296, 183, 0);
        } else if (Battle.endState == 2) {
            graphics.drawImage(GameScreen.softImage, 294, 180, 0);
            graphics.drawImage(GameScreen.softExitImage, 296, 183, 0);
        }
        if (GameScreen.popupVisible && Battle.gameState == 17) {
            if (GameScreen.battleMode == 1 && Resources.dialogs.popup == GameScreen.popup && GameScreen.popup.getMode() == 7) {
                graphics.drawImage(GameScreen.softImage, 294, 180, 0);
                graphics.drawImage(GameScreen.softHideImage, 296, 183, 0);
                if (PlayerProgress.currentRank < 13) {
                    graphics.drawImage(GameScreen.softImage, 294, 11, 0);
                    graphics.drawImage(softOminIcon, 296, 16, 0);
                }
            }
        } else if (GameScreen.popupVisible && Battle.gameState == 19) {
            graphics.drawImage(GameScreen.softImage, 294, 11, 0);
            graphics.drawImage(GameScreen.softNextImage, 296, 16, 0);
        }
        // During the end-of-battle states only the top bar and soft keys are drawn.
        if (Battle.gameState == 17 || Battle.gameState == 18 || Battle.gameState == 19) {
            return;
        }
        // While a popup is up, a computer tank plays, or a shot, settling or end of turn is
        // running, the aim and power readout is shown without controls.
        if (GameScreen.popupVisible || Battle.tanks[Battle.currentTank].aiLevel != 0 || Battle.gameState == 2 || Battle.gameState == 16 || Battle.gameState == 3 || Battle.gameState == 5 || Battle.gameState == 6 || Battle.gameState == 20 || Battle.gameState == 21) {
            graphics.drawImage(aimBackIcon, 1, 4, 0);
            graphics.drawImage(weaponIcons[Battle.tanks[Battle.currentTank].weaponIds[Battle.tanks[Battle.currentTank].cursor]], 1, 4, 0);
            BitmapFont.fontSmall.drawAligned(graphics, formatNumber(Battle.tanks[Battle.currentTank].weaponAmmo[Battle.tanks[Battle.currentTank].cursor]), 16, 33, 2);
            graphics.drawImage(backupBackground, 32, 4, 0);
            graphics.drawImage(aimBackIcon2, 32, 4, 0);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(47, 19, 47 + (int) (Battle.tanks[Battle.currentTank].aim.posX * 12), 19 + (int) (Battle.tanks[Battle.currentTank].aim.posY * 12));
            int angleDegrees;
            // The angle is shown in degrees folded to 0 to 90, so 120 degrees shows as 60.
            if ((angleDegrees = (int) Math.toDegrees(Battle.tanks[Battle.currentTank].angle)) > 90) {
                angleDegrees = 180 - angleDegrees;
            }
            BitmapFont.fontSmall.drawAligned(graphics, new StringBuffer().append(angleDegrees).toString(), 46, 23, 2);
            graphics.drawImage(backupBackground, 63, 4, 0);
            BitmapFont.fontSmall.drawAligned(graphics, "power :", 79, 9, 2);
            BitmapFont.fontSmall.drawAligned(graphics, new StringBuffer().append(Battle.tanks[Battle.currentTank].power).toString(), 77, 18, 2);
            // The power bar is 0 to 21 pixels long over power 10 to 999; for example, power 500
            // gives (490 / 989) * 21, truncated to 10.
            int barWidth = (int) ((Battle.tanks[Battle.currentTank].power - 10) / 989.0f * 21);
            graphics.setColor(255, 39, 39);
            graphics.drawLine(68, 29, barWidth + 68, 29);
            if (GameScreen.popupVisible && Resources.dialogs.popup == GameScreen.popup) {
                if (GameScreen.battleMode == 1 && (GameScreen.popup.getMode() == 6 || GameScreen.popup.getMode() == 7)) {
                    graphics.drawImage(GameScreen.softImage, 294, 180, 0);
                    graphics.drawImage(GameScreen.softHideImage, 296, 183, 0);
                    if (PlayerProgress.currentRank < 13) {
                        graphics.drawImage(GameScreen.softImage, 294, 11, 0);
                        graphics.drawImage(softOminIcon, 296, 16, 0);
                    }
                } else {
                    graphics.drawImage(GameScreen.softImage, 294, 11, 0);
                    graphics.drawImage(GameScreen.softHideImage, 296, 16, 0);
                }
            } else if (Battle.gameState == 2 && Battle.tanks[Battle.currentTank].hasRemoteDetonation && Battle.tanks[Battle.currentTank].aiLevel == 0 && Battle.shell != null && Battle.shell.canDetonate()) {
                graphics.drawImage(GameScreen.softImage, 294, 180, 0);
                graphics.drawImage(softRemoteIcon, 296, 183, 0);
            }
        } else if (endState == 0 && (Battle.gameState == 1 || Battle.gameState == 4 || Battle.gameState == 10 || Battle.gameState == 7 || Battle.gameState == 8 || Battle.gameState == 22 || Battle.gameState == 23)) {
            switch (controlMode) {
                case 1:
                    graphics.drawImage(fireIcon, 278, 76, 0);
                    graphics.drawImage(GameScreen.softImage, 294, 180, 0);
                    graphics.drawImage(GameScreen.softMenuImage, 296, 183, 0);
                    graphics.drawImage(GameScreen.softImage, 294, 11, 0);
                    graphics.drawImage(softWeaponIcon, 296, 16, 0);
                    graphics.drawImage(aimBackIcon, 1, 4, 0);
                    graphics.drawImage(weaponIcons[Battle.tanks[Battle.currentTank].weaponIds[Battle.tanks[Battle.currentTank].cursor]], 1, 4, 0);
                    BitmapFont.fontSmall.drawAligned(graphics, formatNumber(Battle.tanks[Battle.currentTank].weaponAmmo[Battle.tanks[Battle.currentTank].cursor]), 16, 33, 2);
                    graphics.drawImage(backupBackground, 32, 4, 0);
                    graphics.drawImage(aimBackIcon2, 32, 4, 0);
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(47, 19, 47 + (int) (Battle.tanks[Battle.currentTank].aim.posX * 12), 19 + (int) (Battle.tanks[Battle.currentTank].aim.posY * 12));
                    int angleDegrees;
                    if ((angleDegrees = (int) Math.toDegrees(Battle.tanks[Battle.currentTank].angle)) > 90) {
                        angleDegrees = 180 - angleDegrees;
                    }
                    BitmapFont.fontSmall.drawAligned(graphics, new StringBuffer().append(angleDegrees).toString(), 46, 23, 2);
                    graphics.drawImage(backupBackground, 63, 4, 0);
                    BitmapFont.fontSmall.drawAligned(graphics, "power :", 79, 9, 2);
                    BitmapFont.fontSmall.drawAligned(graphics, new StringBuffer().append(Battle.tanks[Battle.currentTank].power).toString(), 77, 18, 2);
                    int barWidth = (int) ((Battle.tanks[Battle.currentTank].power - 10) / 989.0f * 21);
                    graphics.setColor(255, 39, 39);
                    graphics.drawLine(68, 29, barWidth + 68, 29);
                    drawWeaponMenu(graphics, delta);
                    break;
                case 2:
                    graphics.drawImage(moveIcon, 278, 76, 0);
                    // Owning weapon 26 shows the larger movement icon.
                    if (Battle.tanks[Battle.currentTank].indexOfWeapon(26) >= 0) {
                        graphics.drawImage(moveBbIcon, 300, 112, 0);
                    } else {
                        graphics.drawImage(moveSbIcon, 300, 112, 0);
                    }
                    graphics.drawImage(GameScreen.softImage, 294, 180, 0);
                    graphics.drawImage(GameScreen.softMenuImage, 296, 183, 0);
                    // fuel gauge needle
                    float fuelFraction;
                    // Fuel left as a fraction of the standard fuel quantity, capped at 1. The
                    // needle sits at pi * (0.5 + fraction): straight down when empty, left at
                    // half, and straight up when full.
                    if (Battle.tanks[Battle.currentTank].fuelIndex >= 0) {
                        fuelFraction = Battle.tanks[Battle.currentTank].weaponAmmo[Battle.tanks[Battle.currentTank].fuelIndex] / (float) WeaponData.getQuantity(20, Battle.tanks[Battle.currentTank]);
                    } else {
                        fuelFraction = 0;
                    }
                    if (fuelFraction > 1) {
                        fuelFraction = 1;
                    }
                    float arcRadians = 3.1415927f * (0.5f + fuelFraction);
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(317, 120, 317 + (int) (26 * Math.cos(arcRadians)), 120 + (int) (26 * Math.sin(arcRadians)));
                    drawWeaponMenu(graphics, delta);
                    break;
                case 3:
                    graphics.drawImage(cameraBtnIcon, 278, 76, 0);
                    graphics.drawImage(GameScreen.softImage, 294, 180, 0);
                    graphics.drawImage(GameScreen.softMenuImage, 296, 183, 0);
                    drawWeaponMenu(graphics, delta);
                    break;
            }
        }
        graphics.drawImage(hpIcon, 2, 221, 0);
        graphics.drawImage(shieldIcon, 286, 221, 0);
        // The health and shield bars are clipped to the fraction left of their maximum; the shield
        // bar is drawn only while the shield state is non-zero.
        graphics.setClip(11, 222, (int) (hpBarImage.getWidth() * ((float) Battle.tanks[Battle.currentTank].health / Battle.tanks[Battle.currentTank].maxHealth)), hpBarImage.getHeight());
        graphics.drawImage(hpBarImage, 11, 222, 0);
        if (Battle.tanks[Battle.currentTank].state != 0) {
            graphics.setClip(207, 222, (int) (shieldBarImage.getWidth() * ((float) Battle.tanks[Battle.currentTank].energy / Battle.tanks[Battle.currentTank].maxEnergy)), shieldBarImage.getHeight());
            graphics.drawImage(shieldBarImage, 207, 222, 0);
        }
        // The time bar appears only on a living human tank's turn while time is limited, outside
        // battle mode 3; its width is electronicsTimer out of 10 seconds.
        if (GameScreen.battleMode != 3 && Resources.progress.hasTimeLeft() && Battle.tanks[Battle.currentTank].aiLevel == 0 && Battle.tanks[Battle.currentTank].health > 0) {
            int timeBarWidth = (int) (Battle.electronicsTimer / 10.0f * timeBarImage.getWidth());
            graphics.setClip(3, 231, timeBackImage.getWidth(), timeBackImage.getHeight());
            graphics.drawImage(timeBackImage, 3, 231, 0);
            graphics.setClip(3, 233, timeBarWidth, timeBarImage.getHeight());
            graphics.drawImage(timeBarImage, 3, 233, 0);
        }
        // Restores the full-screen clip after the bar clipping.
        graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
        BitmapFont.fontSmall.drawAligned(graphics, Battle.tanks[Battle.currentTank].name, 147, 219, 2);
        graphics.setColor(255, 255, 255);
        // Each shell in the chain that is within the visible columns gets a white marker on the
        // top edge of the screen.
        for (Projectile projectile = Battle.shell; projectile != null; projectile = projectile.next) {
            if (projectile.x - Battle.scrollX < App.screenWidth - 29 && projectile.x - Battle.scrollX >= 0) {
                graphics.fillRect(projectile.x - Battle.scrollX, 0, 3, 2);
            }
        }
    }
}
