package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.M;

/**
 * The menu fields, regionStatus, pendingMode, currentRegion and restoring are static, so every
 * instance shares them and they outlive a discarded screen; all other state belongs to each
 * instance.
 */
public final class CampaignScreen extends Widget {

  // Animation phase
  // 0 - new arrows grow
  // 1 - removed arrows shrink
  // 2 - idle, waiting for the menu input
  private byte phase = 0;
  /**
   * Seconds spent in the current phase. paintContent adds frame time to it in phases 0 and 1, ends
   * either phase once it reaches 2.0, and divides it by 2.0 to get the arrow length fraction.
   * updateRegionState zeroes it on every phase change.
   */
  private float phaseTimer = 0.0F;

  // Parallel lists: 0 - appearing, 1 - disappearing, 2 - shown, 3 - free slot
  private byte[] arrowStates = null;

  // Region states
  public byte[] regionStates = null;

  // Parallel arrays of arrows between regions
  private byte[] arrowSources = null;
  /**
   * Entry i of arrowSources, arrowTargets and arrowStates together describes one arrow, so the
   * three arrays must always have the same length; addTask and load replace all three at once.
   */
  private byte[] arrowTargets = null;

  // Parallel arrays of attackable regions and the mission each one leads to
  private byte[] selectedRegions = null;
  /**
   * Mission number for the region at the same index in selectedRegions. It selects the title in
   * getEventTitle and the battle configuration when a battle starts, and it becomes currentRegion
   * at that moment.
   */
  private byte[] selectedLevels = null;
  /**
   * Index into selectedRegions of the highlighted region. -1 means nothing is chosen yet: the
   * header reads <Choose a region>, every candidate gets a marker, and key -5 only asks the player
   * to choose.
   */
  private int selectedIndex = 0;

  // Queued story messages
  private String[] messages = null;
  private byte[] messageTypes = null; // how each queued message is shown
  /**
   * Text of the most recent type-12 message. addMessage moves such text here and queues a
   * placeholder instead. The idle loop and menu entry 3 both display this field, and save and load
   * keep it; load replaces an empty value with a single space.
   */
  private String statusText = "No init";
  /**
   * blinkTimer and blinkOn drive the selection marker: on for 0.5 s, off for 0.25 s. Moving the
   * selection restarts the cycle in the on state, so the new marker shows at once.
   */
  private float blinkTimer = 0.0F;
  private boolean blinkOn = false;
  /**
   * Result of the last battle as activate reads it: 1 resolves currentRegion as won, 2 as lost,
   * and any other value applies nothing. Starting a battle and restarting the campaign both clear
   * it to 0.
   */
  public static byte pendingMode = 0;
  /**
   * Mission number of the battle in progress or last resolved; it indexes regionStatus. reset sets
   * it to -1, and activate treats a negative value as the signal to start a new campaign.
   */
  public static int currentRegion = 0;

  // Soft menu mode: 0 - choose a region, 1 - camera
  private byte menuCommand;

  // Camera offset
  private int cameraX;
  private int cameraY;

  /**
   * Time of the previous frame in milliseconds. start, activate and loadImages reset it, so
   * loading time is not counted as one huge frame step in paintContent.
   */
  public long lastFrameTime;

  // Scrolling
  private boolean scrollUp;
  /**
   * Direction flags set by key presses and cleared on release. In region-choosing mode
   * paintContent consumes them after one step, so each press moves the selection once; in camera
   * mode they stay set and scroll continuously.
   */
  private boolean scrollDown;
  private boolean scrollLeft;
  private boolean scrollRight;

  // Colours of the region owners
  private static int[] palette = {-306606, -12701912, -4904897, -15563556, -547807, -7614, -4138974, -8475866,
      -6492334, -8857566, -7113922, -2044528, -9611958, -2366, -3187858, -7986637, -3299995, -4351647, -14263419,
      -6990535, -1086044, -16777216};

  // Maps a 6-bit colour of the map image to a region index
  private static byte[] colorIndexMap = {-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
      -1, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 21, 42, 43, 44, 45, -1, 46,
      47, 48, 49, 50, 51, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0};

  /**
   * Which candidate region holds the current hidden prize. resolveBattle re-rolls it when an
   * intelligence offer is made and later compares it with the mission won; handleDialogResult
   * reads it to choose the hint text once the offer is accepted.
   */
  public byte variant = 0;
  /**
   * The five offensive flags are cleared by reset and written to and read from saves; in the shown
   * code only mission 25 clears finnishOffensive again.
   */
  public boolean finnishOffensive;
  public boolean greekOffensive;
  public boolean germanOffensive;
  public boolean italianOffensive;
  public boolean frenchOffensive;
  /**
   * The five front flags are cleared at the start of every won battle and set by specific missions
   * (germanFront by 18, finnishFront by 19). They are not part of the saved state.
   */
  public boolean finnishFront;
  public boolean greekFront;
  public boolean germanFront;
  public boolean italianFront;
  public boolean frenchFront;
  /**
   * Set by the idle loop once nothing else waits to be shown. Key -5 does nothing until it is set,
   * and answering a dialog clears it again.
   */
  private boolean dialogPending = false;
  /**
   * When true, activate skips task checks, battle results and campaign start, and only re-creates
   * the popup if it was hidden. activate clears it at the end.
   */
  public static boolean restoring = false;
  /**
   * Story hooks for the later fronts. resolveBattle makes all its edits through handler.game and
   * passes each mission number from 8 upward to the on...Event methods, and every won mission to
   * checkRegionEvents.
   */
  private RegionEventHandler eventRunner = null;
  /**
   * Menu overlay state: 4 closed, 5 browsing while a menu or direction key is held, 2 counting
   * down after release, 6 opened by openMenu and waiting. isMenuActive is true for 2, 5 and 6;
   * only state 2 runs the timer that auto-confirms the highlighted entry.
   */
  private static byte menuState = 4;
  /**
   * Seconds left before the highlighted entry is executed in menu state 2. resumeMenu and openMenu
   * set it to 0.75.
   */
  private static float menuTimer = 0.0F;
  /**
   * Highlighted menu entry, kept in 0..4 by wrap-around: 0 fight, 1 camera, 2 tasks, 3 situation
   * description, 4 exit. Entries 0 and 1 become menuCommand; 2 to 4 open dialogs.
   */
  private static int menuIndex = 0;
  /**
   * paintContent draws nothing while this is false; start and activate set it, stop and deactivate
   * clear it.
   */
  private boolean running = false;

  /**
   * Map positions of the eight clouds made in activate; cloud i uses cloudImages[i % 4].
   * paintContent moves them left each frame and wraps them around.
   */
  private int[] cloudX;
  private int[] cloudY;
  /**
   * Title shown in the header box. load may set it to null, which the header drawing checks before
   * using it.
   */
  private String hintText = "";
  /**
   * Pixel offset subtracted from the header text x. Negative values centre short titles; for
   * titles wider than 150 px it grows every frame to scroll the text.
   */
  private int hintScroll = 0;
  private int hintWidth = 0;

  /**
   * Arrow outline in a unit frame along +x. Rows 0-2 are the head with its point at (1, 0); rows
   * 3-8 are two triangles forming a shaft 0.2 wide from x 0 to 0.66. drawArrow rotates and scales
   * these; growing and shown arrows use this shape, so the head reaches the target.
   */
  private static final float[][] arrowShapeA = {
      {0.66F, 0.25F}, {1.0F, 0.0F}, {0.66F, -0.25F},
      {0.0F, 0.1F}, {0.66F, 0.1F}, {0.66F, -0.1F},
      {0.0F, 0.1F}, {0.66F, -0.1F}, {0.0F, -0.1F}
  };

  /**
   * Mirror of arrowShapeA with the point at (0, 0) and the shaft from 0.33 to 1. Retracting arrows
   * are drawn with it from target to source, so the head stays on the target while the tail
   * shrinks toward it.
   */
  private static final float[][] arrowShapeB = {
      {0.33F, 0.25F}, {0.0F, 0.0F}, {0.33F, -0.25F},
      {1.0F, 0.1F}, {0.33F, 0.1F}, {0.33F, -0.1F},
      {1.0F, 0.1F}, {0.33F, -0.1F}, {1.0F, -0.1F}
  };

  /**
   * Left and right halves of the recoloured map. paintContent draws the second one at x 160,
   * giving a map 320 px wide in map space.
   */
  private Image mapBackground = null;
  private Image mapOverlay = null;
  private Image pointIcon = null;
  private Image positionIcon = null;
  private Image lifeBarIcon = null;

  private Image fightIcon = null;
  private Image cameraIcon = null;
  private Image rankIcon = null;
  private Image infoIcon = null;
  private Image ominIcon = null;
  private Image startIcon = null;
  private Image moveMapIcon = null;
  private Image hpIcon = null;
  private Image selectIcon = null;
  private Image bicoIcon = null;

  /**
   * The menu button fields are aliases of the soft-key icons and the shared exit image, set
   * together in loadImages and activate.
   */
  private Image fightButton = null;
  private Image cameraButton = null;
  private Image rankButton = null;
  private Image infoButton = null;
  private Image taskButton = null;

  /**
   * Four cloud images shared by the eight clouds; activate fills them and deactivate clears them.
   */
  private Image[] cloudImages = new Image[4];

  // 0 - not played, 1 - won, 2 - to be resolved automatically
  public static byte[] regionStatus = new byte[82];

  /**
   * Sets the header title and its start offset. The header text area is 160 - 10 = 150 px wide;
   * only narrower titles are centred, wider ones start at offset 0 and paintContent scrolls them.
   */
  private void setHint(String text) {
    hintWidth = BitmapFont.fontMedium.stringWidth(text);
    this.hintText = text;
    // Centring example: a 90 px title leaves 60 px of slack, hintScroll becomes -30, and
    // paintContent draws the text at 4 - (-30) = 34.
    if (hintWidth < 160 - 10) {
      hintScroll = -(160 - 10 - hintWidth) / 2;
    } else {
      hintScroll = 0;
    }
  }

  /**
   * reset fills the campaign tables first; the camera, scroll flags and frame clock are cleared
   * separately here because reset leaves them alone.
   */
  public CampaignScreen() {
    reset();
    restoring = false;
    cameraX = 0;
    cameraY = 0;
    scrollUp = false;
    scrollDown = false;
    scrollLeft = false;
    scrollRight = false;
    lastFrameTime = System.currentTimeMillis();
    // Replaces the empty array reset created; addMessage and removeFirstMessage both treat null as
    // an empty queue.
    messages = null;
    eventRunner = new RegionEventHandler(this);
  }

  /**
   * Puts the campaign back at its start: initial owners, no candidates, arrows or messages, all 82
   * mission results unplayed, and currentRegion -1 so the next activate calls startNewGame. Phase,
   * variant, menu mode, fronts and camera are not touched.
   */
  public final void reset() {
    // One entry per region, indices 0..51. Each value is an owner id used to index palette, so it
    // must stay below palette's 22 entries; resolveBattle sets a captured region to owner 0.
    this.regionStates = new byte[]{
        2, 2, 2, 18, 2, 2, 2, 2, 20, 14, 15, 16, 20, 2, 19, 19,
        19, 19, 8, 7, 6, 6, 9, 20, 0, 0, 0, 0, 0, 12, 17, 1,
        1, 1, 11, 10, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 3, 5,
        5, 5, 5, 13
    };

    this.selectedRegions = new byte[0];
    this.selectedLevels = new byte[0];
    this.arrowSources = new byte[0];
    this.arrowTargets = new byte[0];
    this.arrowStates = new byte[0];
    this.messages = new String[0];
    this.statusText = " ";
    // -1 is the marker activate looks for to start a new campaign.
    currentRegion = -1;
    selectedIndex = 0;
    finnishOffensive = false;
    greekOffensive = false;
    germanOffensive = false;
    italianOffensive = false;
    frenchOffensive = false;
    // 82 entries, so every mission number 0..81 has a result slot.
    for (int i = 0; i < 82; i++) {
      regionStatus[i] = 0;
    }
  }

  /**
   * Opens a campaign with the introduction queued and the training mission as the only candidate.
   * It goes straight to idle phase 2, since there are no arrows to animate, after loadImages has
   * coloured the map with the initial owners.
   */
  private void startNewGame() {
    selectedIndex = 0;
    addMessage("By 2057, Europe is on the brink of war. Even 40 years ago, no one would believe in such a course of events. Przebiegunowanie the Earth's field, volcanic eruptions and associated long-term blackouts, caused the biggest collapse in the history of agriculture and the global economic crisis. Floating volcanic ash reduced to zero ability to fly and spodowoda\u00b3 decay grobalnej village. \u00a0The world has become a mean place ruled by violence and the military junta. \u00a0Staying drafted into the Polish army armored. The only formation that can ensure the survival of our nation! Complete the training and get a degree serial.",
        (byte) 12);
    // Region 26 is offered with mission 1; the hint set below is the same title getEventTitle(1)
    // returns.
    setRegionLevel(26, 1);
    loadImages();
    phase = 2;
    phaseTimer = 0.0F;
    setHint("Training");
    pendingMode = 0;
  }

  /**
   * True while the menu overlay is shown in any of its open states 2, 5 or 6.
   */
  private static boolean isMenuActive() {
    if ((menuState != 2) && (menuState != 5) && (menuState != 6)) {
      return false;
    }
    return true;
  }

  /**
   * Moves the menu highlight forward with wrap-around from 4 to 0. Opening from the closed state
   * starts from the current menuCommand, so with camera mode active (1) the first press highlights
   * entry 2.
   */
  private void menuNext() {
    if (menuState == 4) {
      menuIndex = menuCommand;
    }
    menuState = 5;
    menuIndex += 1;
    if (menuIndex > 4) {
      menuIndex = 0;
    }
  }

  /**
   * Called when a menu key is released: a browsing menu (5) switches to the 0.75 s auto-confirm
   * countdown. A menu opened by openMenu (6) stays open with no countdown.
   */
  private static void resumeMenu() {
    if (menuState == 5) {
      menuState = 2;
      menuTimer = 0.75F;
    }
  }

  /**
   * Runs a menu entry after the menu closes. Entries 2 to 4 open a dialog and leave menuCommand
   * unchanged; only 0 and 1 switch the map mode.
   */
  private void handleMenuCommand(int command) {
    if (command == 2) {
      GameScreen.popup.setMode(4, 0);
      GameScreen.popupVisible = true;
      M.dialogs.show(GameScreen.popup);
      return;
    }
    // pendingAction 20 makes the acknowledgement branch of handleKey reopen the menu on entry 3
    // once the description is dismissed.
    if (command == 3) {
      GameScreen.pendingAction = 20;
      M.dialogs.show(statusText, App.optionsTask);
      return;
    }
    // pendingAction 17 ties the yes/no answer to leaving: one answer code leaves the screen, the
    // other reopens the menu on the exit entry.
    if (command == 4) {
      GameScreen.pendingAction = 17;
      M.dialogs.show("Are you sure you want to leave the game (the game state is saved)?", App.optionsYesNo);
      return;
    }
    this.menuCommand = (byte) command;
  }

  /**
   * Opens the menu in state 6, which paintContent never counts down, so it stays until a key acts
   * on it. A negative index keeps the last highlight.
   */
  public static void openMenu(int index) {
    menuState = 6;
    menuTimer = 0.75F;
    if (index >= 0) {
      menuIndex = index;
    }
  }

  /**
   * Draws a filled, outlined arrow from (x1, y1) toward (x2, y2). fraction, clamped to 0..1,
   * scales its length; the shape is rotated to the line's angle, each of its three triangles is
   * filled, and then only the outer edges are traced in white.
   */
  private static void drawArrow(Graphics graphics, int x1, int y1, int x2, int y2, int color, float fraction, boolean useShapeB) {
    if (fraction > 1.0F) {
      fraction = 1.0F;
    }
    if (fraction < 0.0F) {
      fraction = 0.0F;
    }
    float[][] shape;
    if (useShapeB) {
      shape = arrowShapeB;
    } else {
      shape = arrowShapeA;
    }
    // Distance between the end points; the arrow spans at most 0.8 of it. The end points must
    // differ, because the unit direction below divides by this length.
    float length = (float) Math.sqrt(
        (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    Vector2 dir =
        new Vector2((x2 - x1) / length, (y2 - y1) / length);
    // Angle of the unit direction over a full turn: RegionEventHandler.arccos of x is used when y
    // dominates, and arcsin of |y| otherwise, turned into pi - angle for negative x; a negative y
    // then gives 2pi - angle.
    float angle;
    if (Math.abs(dir.posX) < Math.abs(dir.posY)) {
      angle = RegionEventHandler.arccos(dir.posX);
    } else {
      angle = Math.abs(RegionEventHandler.arcsin(dir.posY));
      if (dir.posX < 0.0F) {
        angle = (float) (3.141592653589793D - angle);
      }
    }
    if (dir.posY < 0.0F) {
      angle = (float) (6.283185307179586D - angle);
    }
    float sinA = (float) Math.sin(angle);
    float cosA = (float) Math.cos(angle);
    int firstX = 0;
    int firstY = 0;
    int lastX = 0;
    int lastY = 0;
    // 0 is the solid stroke style of MIDP Graphics.
    graphics.setStrokeStyle(0);
    // Anchor of the shape: the shape's row 1 point, scaled by 0.2 of the full length and rotated.
    // For arrowShapeA that point is (1, 0), putting the anchor 0.2 of the way along; for
    // arrowShapeB it is (0, 0), so the anchor is the start point itself. The y terms are
    // subtracted because screen y grows downward.
    int tipX = x1 + (int) (length * 0.2D
        * (shape[1][0] * cosA + shape[1][1] * sinA));
    int tipY = y1 - (int) (length * 0.2D
        * (shape[1][0] * -sinA + shape[1][1] * cosA));
    // Shape units are scaled by 0.8 of the length times fraction. Example: a 100 px line at
    // fraction 1 with shape A has its anchor 20 px from the start and its point at 20 + 80 = 100
    // px, exactly on the end point; at fraction 0.5 the point is at 60 px.
    float lenX = length * fraction * 0.8F;
    float lenY = lenX;
    // Each pass takes rows 3t, 3t+1 and 3t+2: pass 0 the head, passes 1 and 2 the two halves of
    // the shaft.
    for (int t = 0; t < 3; t++) {
      int ax = tipX + (int) (lenX * (
          shape[(t * 3)][0] * cosA + shape[(t * 3)][1] * sinA));
      int ay = tipY -
          (int) (lenY * (shape[(t * 3)][0] * -sinA
              + shape[(t * 3)][1] * cosA));

      int bx = tipX + (int) (lenX * (
          shape[(t * 3 + 1)][0] * cosA + shape[(t * 3 + 1)][1] * sinA));
      int by = tipY -
          (int) (lenY * (shape[(t * 3 + 1)][0] * -sinA
              + shape[(t * 3 + 1)][1] * cosA));

      int cx = tipX + (int) (lenX * (
          shape[(t * 3 + 2)][0] * cosA + shape[(t * 3 + 2)][1] * sinA));
      int cy = tipY -
          (int) (lenY * (shape[(t * 3 + 2)][0] * -sinA
              + shape[(t * 3 + 2)][1] * cosA));
      graphics.setColor(color);
      graphics.fillTriangle(ax, ay, bx, by, cx, cy);
      // The outline colour -1 is white in the 0xRRGGBB form that setColor(int) uses.
      graphics.setColor(-1);
      switch (t) {
        // Head: its two outer edges, remembering the head's two side corners so the shaft passes
        // can join them.
        case 0:
          graphics.drawLine(ax, ay, bx, by);
          graphics.drawLine(bx, by, cx, cy);
          firstX = ax;
          firstY = ay;
          lastX = cx;
          lastY = cy;
          break;
        // Upper shaft edge, then from the shaft's front corner out to the head's first side
        // corner.
        case 1:
          graphics.drawLine(ax, ay, bx, by);
          graphics.drawLine(bx, by, firstX, firstY);
          break;
        // Lower shaft edge, the back end of the shaft, and the join to the head's other side
        // corner; the diagonal shared by the two shaft triangles is never traced.
        case 2:
          graphics.drawLine(bx, by, cx, cy);
          graphics.drawLine(cx, cy, ax, ay);
          graphics.drawLine(bx, by, lastX, lastY);
          break;
      }
    }
  }

  /**
   * Draws the arrow between two regions' point markers. RegionMap holds each marker's top-left
   * corner, so half the pointIcon size is added to reach its centre; pointIcon must already be
   * loaded.
   */
  private void drawRegionArrow(Graphics graphics, int from, int to, float fraction, boolean useShapeB) {
    int color;
    // Shape B is called with the ends swapped (target passed as from), so taking the owner of to
    // keeps the source region's colour in both cases.
    if (useShapeB) {
      color = palette[regionStates[to]];
    } else {
      color = palette[regionStates[from]];
    }
    drawArrow(graphics, RegionMap.x[from] + this.pointIcon.getWidth() / 2,
        RegionMap.y[from] + this.pointIcon.getHeight() / 2,
        RegionMap.x[to] + this.pointIcon.getWidth() / 2,
        RegionMap.y[to] + this.pointIcon.getHeight() / 2,
        color, fraction, useShapeB);
  }

  /**
   * Builds the two map halves with each region painted in its current owner's colour, and reloads
   * the icons and the popup. It drops all images and the popup and calls System.gc before
   * decoding, and frees each source image right after copying its pixels, so fewer large images
   * are held at the same time.
   */
  private void loadImages() {
    try {
      pointIcon = null;
      positionIcon = null;
      fightIcon = null;
      rankIcon = null;
      cameraIcon = null;
      infoIcon = null;
      ominIcon = null;
      startIcon = null;
      moveMapIcon = null;
      lifeBarIcon = null;
      hpIcon = null;
      selectIcon = null;
      bicoIcon = null;
      fightButton = null;
      cameraButton = null;
      rankButton = null;
      infoButton = null;
      taskButton = null;
      // The popup is disposed here and rebuilt at the end of this method; GameScreen.popup must be
      // non-null on entry.
      GameScreen.popup.dispose();
      GameScreen.popup = null;
      System.gc();
      mapBackground = null;
      mapOverlay = null;
      System.gc();
      mapBackground = M.loadImage("c_map_p1");
      mapOverlay = M.loadImage("c_map_p2");
      // One pixel buffer sized from the first half is reused for the second, so both halves are
      // expected to have the same size.
      int width = mapBackground.getWidth();
      int height = mapBackground.getHeight();
      int count = width * height;
      int[] pixels = new int[count];
      mapBackground.getRGB(pixels, 0, width, 0, 0, width, height);
      mapBackground = null;
      System.gc();
      // Recolour each region pixel with the colour of its owner
      for (int i = 0; i < count; i++) {
        // Builds a 6-bit key from the top two bits of each channel: red bits 7-6 become key bits
        // 5-4, green bits 3-2, blue bits 1-0. Example: 0xFF0000 gives 3 << 4 = 48 and 0x0000FF
        // gives 3. The key stays in 0..63, so it fits in a byte and indexes colorIndexMap.
        byte index = (byte) (
            ((pixels[i] & 0xFF0000) >> 22 << 4) +
                ((pixels[i] & 0xFF00) >> 14 << 2) +
                ((pixels[i] & 0xFF) >> 6));
        byte mapped;
        // Negative entries mark colours that are not regions, and the < 52 test keeps the index
        // inside regionStates; such pixels keep their original colour.
        if ((mapped = colorIndexMap[index]) >= 0 && mapped < 52) {
          pixels[i] = palette[regionStates[mapped]];
        }
      }
      // false: the recoloured image is built without an alpha channel.
      mapBackground = Image.createRGBImage(pixels, width, height, false);
      mapOverlay.getRGB(pixels, 0, width, 0, 0, width, height);
      mapOverlay = null;
      System.gc();
      for (int i = 0; i < count; i++) {
        byte index = (byte) (
            ((pixels[i] & 0xFF0000) >> 22 << 4) +
                ((pixels[i] & 0xFF00) >> 14 << 2) +
                ((pixels[i] & 0xFF) >> 6));
        byte mapped;
        if ((mapped = colorIndexMap[index]) >= 0 && mapped < 52) {
          pixels[i] = palette[regionStates[mapped]];

        }
      }
      mapOverlay = Image.createRGBImage(pixels, width, height, false);
      // Icons are loaded only after both map halves are built.
      pointIcon = M.loadImage("c_point");
      positionIcon = M.loadImage("c_position");
      fightIcon = M.loadImage("g_soft_fight");
      rankIcon = M.loadImage("g_soft_rank");
      cameraIcon = M.loadImage("g_soft_kamera");
      infoIcon = M.loadImage("g_soft_info");
      ominIcon = M.loadImage("g_soft_omin");
      startIcon = M.loadImage("g_BB_start");
      moveMapIcon = M.loadImage("g_BB_movemap");
      lifeBarIcon = M.loadImage("g_lifebar");
      hpIcon = M.loadImage("g_ico_hp");
      selectIcon = M.loadImage("CM_Sel");
      bicoIcon = M.loadImage("s_bico");
      this.fightButton = this.fightIcon;
      this.cameraButton = this.cameraIcon;
      this.rankButton = this.rankIcon;
      this.infoButton = this.infoIcon;
      this.taskButton = GameScreen.softExitImage;
      // A new popup in mode 5 replaces the one disposed at the start.
      GameScreen.createPopup(5);
      GameScreen.popup.setMode(5, 0);
      // The map rebuild is slow, so the frame clock restarts here to keep the next frame step
      // small.
      lastFrameTime = System.currentTimeMillis();
      return;
    } catch (Throwable error) {
    }
  }

  /**
   * Removes the candidate for region, keeping the others in order; if region is not offered,
   * nothing changes. Example: regions [26, 27, 29] minus 27 become [26, 29], with their levels
   * moved alongside.
   */
  public final void removeRegion(int region) {
    if (selectedRegions.length <= 0) {
      return;
    }
    if ((selectedRegions.length == 1) && (selectedRegions[0] == region)) {
      selectedRegions = new byte[0];
      selectedLevels = new byte[0];
      return;
    }
    // Entries before the match keep their index and entries after it move down by one. The i <
    // regions.length guard stops the last entry from overflowing while no match has been seen, and
    // the new arrays are dropped if no match turns up.
    byte[] regions = new byte[selectedRegions.length - 1];
    byte[] levels = new byte[selectedRegions.length - 1];
    boolean found = false;
    for (int i = 0; i < selectedRegions.length; i++) {
      if (selectedRegions[i] == region) {
        found = true;
      } else if (found) {
        regions[(i - 1)] = selectedRegions[i];
        levels[(i - 1)] = selectedLevels[i];
      } else if (i < regions.length) {
        regions[i] = selectedRegions[i];
        levels[i] = selectedLevels[i];
      }
    }
    if (found) {
      selectedRegions = regions;
      selectedLevels = levels;
    }
  }

  /**
   * Offers region with mission level: an existing entry gets the new level in place, otherwise
   * both arrays grow by one and the pair is appended, so a region never appears twice.
   */
  public final void setRegionLevel(int region, int level) {
    int i = 0;
    while (i < selectedRegions.length) {
      if (selectedRegions[i] == region) {
        if (selectedLevels[i] == level) {
          return;
        }
        selectedLevels[i] = (byte) level;
        return;
      }
      i++;
    }
    byte[] regions = new byte[selectedRegions.length + 1];
    byte[] levels = new byte[selectedRegions.length + 1];
    for (i = 0; i < selectedRegions.length; i++) {
      regions[i] = selectedRegions[i];
      levels[i] = selectedLevels[i];
    }
    regions[selectedRegions.length] = (byte) region;
    levels[selectedRegions.length] = (byte) level;
    selectedRegions = regions;
    selectedLevels = levels;
  }

  /**
   * Orders the candidates by screen x (byX) or by y with a pairwise swap sort, moving levels
   * together with regions, and then finds the previously highlighted region in its new place.
   */
  private void sortSelected(boolean byX) {
    if ((selectedRegions == null) || (selectedRegions.length < 2)) {
      return;
    }
    // With nothing selected, previous stays -1, which matches no region id, so selectedIndex stays
    // -1; the next forward step in paintContent then lands on index 0, the first region in the new
    // order.
    byte previous = -1;
    if (selectedIndex >= 0) {
      previous = selectedRegions[selectedIndex];
    }
    if (byX) {
      for (int i = 0; i < selectedRegions.length - 1; i++) {
        for (int j = i + 1; j < selectedRegions.length; j++) {
          if (RegionMap.x[selectedRegions[i]] >
              RegionMap.x[selectedRegions[j]]) {
            byte swapRegion = selectedRegions[i];
            selectedRegions[i] = selectedRegions[j];
            selectedRegions[j] = swapRegion;
            byte swapLevel = selectedLevels[i];
            selectedLevels[i] = selectedLevels[j];
            selectedLevels[j] = swapLevel;
          }
        }
      }
    } else {
      for (int i = 0; i < selectedRegions.length - 1; i++) {
        for (int j = i + 1; j < selectedRegions.length; j++) {
          if (RegionMap.y[selectedRegions[i]] >
              RegionMap.y[selectedRegions[j]]) {
            byte swapRegion = selectedRegions[i];
            selectedRegions[i] = selectedRegions[j];
            selectedRegions[j] = swapRegion;
            byte swapLevel = selectedLevels[i];
            selectedLevels[i] = selectedLevels[j];
            selectedLevels[j] = swapLevel;
          }
        }
      }
    }
    for (int i = 0; i < selectedRegions.length; i++) {
      if (selectedRegions[i] == previous) {
        selectedIndex = i;
      }
    }
  }

  /**
   * Linear search for region among the current candidates.
   */
  private boolean isSelected(int region) {
    for (int i = 0; i < selectedRegions.length; i++) {
      if (selectedRegions[i] == region) {
        return true;
      }
    }
    return false;
  }

  /**
   * Counts how many of the 52 regions have owner id type; resolveBattle uses it to detect that an
   * owner has no region left.
   */
  public final int countRegionType(int type) {
    int count = 0;
    for (int i = 0; i < 52; i++) {
      if (regionStates[i] == type) {
        count++;
      }
    }
    return count;
  }

  /**
   * Starts the retract animation of the arrow from type to region: a matching arrow that is
   * growing (0) or shown (2) becomes 1. Arrows already retracting or freed are left alone, so a
   * call for an arrow that is absent changes nothing.
   */
  public final void unlockTask(int type, int region) {
    for (int i = 0; i < arrowSources.length; i++) {
      if (((arrowStates[i] == 2) || (arrowStates[i] == 0)) &&
          (arrowSources[i] == type) && (arrowTargets[i] == region)) {
        arrowStates[i] = 1;
      }
    }
  }

  /**
   * Retracts every growing or shown arrow; used when a mission rebuilds the whole arrow set.
   */
  private void retractAllArrows() {
    for (int i = 0; i < arrowSources.length; i++) {
      if ((arrowStates[i] == 2) || (arrowStates[i] == 0)) {
        arrowStates[i] = 1;
      }
    }
  }

  /**
   * Adds an arrow from source to target in growing state 0. If the same pair already exists it is
   * kept: a retracting one goes back to shown (2) without regrowing, and a growing or shown one is
   * untouched. Otherwise a freed slot (state 3) is reused or a new entry is appended.
   */
  public final void addTask(int source, int target) {
    int found = -1;
    for (int i = 0; i < arrowSources.length; i++) {
      // Freed slots are tested first, so a freed slot that still holds the same pair does not
      // count as existing; found ends up as the last freed slot.
      if (arrowStates[i] == 3) {
        found = i;
      } else if ((arrowSources[i] == source) && (arrowTargets[i] == target)) {
        if (arrowStates[i] == 1) {
          arrowStates[i] = 2;
        }
        return;
      }
    }
    // No freed slot: all three arrays grow by one, copying the old entries.
    if (found == -1) {
      byte[] sources = new byte[arrowSources.length + 1];
      byte[] targets = new byte[arrowSources.length + 1];
      byte[] states = new byte[arrowSources.length + 1];
      for (int i = 0; i < arrowSources.length; i++) {
        sources[i] = arrowSources[i];
        targets[i] = arrowTargets[i];
        states[i] = arrowStates[i];
      }
      sources[arrowSources.length] = (byte) source;
      targets[arrowSources.length] = (byte) target;
      states[arrowSources.length] = 0;
      arrowSources = sources;
      arrowTargets = targets;
      arrowStates = states;
    } else {
      arrowSources[found] = (byte) source;
      arrowTargets[found] = (byte) target;
      arrowStates[found] = 0;
    }
  }

  /**
   * Title of each mission number 0..81, shown in the header; any other number gives the text
   * error.
   */
  private static String getEventTitle(int index) {
    switch (index) {
      case 0:
        return "Training";
      case 1:
        return "Training";
      case 2:
        return "Defense borders";
      case 3:
        return "Counterattack";
      case 4:
        return "Hungarian Invasion";
      case 5:
        return "Boiler Hungarian";
      case 6:
        return "Raise Yugoslavia";
      case 7:
        return "Unleash Romania";
      case 8:
        return "Russian onslaught.";
      case 9:
        return "Liberation of Lithuania";
      case 10:
        return "Quick liberation of Latvia";
      case 11:
        return "Quick liberation of Estonia.";
      case 12:
        return "Belarusian land";
      case 13:
        return "Belarusian poor things.";
      case 14:
        return "Meet the liberation of Estonia.";
      case 15:
        return "Late liberation of Latvia";
      case 16:
        return "Russia cut off from the baltic sea";
      case 17:
        return "Colossus with feet of clay";
      case 18:
        return "Drive off the Russians";
      case 19:
        return "Declaration of War Finns";
      case 20:
        return "Mutiny on the eastern section 1";
      case 21:
        return "Mutiny on the eastern section 2";
      case 22:
        return "Receiving Estonian Finnish rebels.";
      case 23:
        return "Mutiny on the western stretch of 1";
      case 24:
        return "Mutiny on the western stretch of 2";
      case 25:
        return "The march on Helsinki.";
      case 26:
        return "Declaration of War Greeks";
      case 27:
        return "Zd\u00b3aw rebellion in Romania";
      case 28:
        return "Zd\u00b3aw rebellion in Bulgaria";
      case 29:
        return "Rebellion in the former Yugoslavia.";
      case 30:
        return "Crowding rebels from the former Yugoslavia.";
      case 31:
        return "Hellas";
      case 32:
        return "Episode Czech front";
      case 33:
        return "Episode Hungarian front";
      case 34:
        return "March on Germany";
      case 35:
        return "Austrian skirmish";
      case 36:
        return "To the rescue in Central Poland.";
      case 37:
        return "Crowding of Germans from Polish.";
      case 38:
        return "The storming of Berlin";
      case 39:
        return "Stop the Italian attack.";
      case 40:
        return "Quick counter";
      case 41:
        return "Expulsion of Italians in Germany.";
      case 42:
        return "By the Austrian skirmish";
      case 43:
        return "Chasing the Italian.";
      case 44:
        return "Italian strengthen";
      case 45:
        return "Corsica";
      case 46:
        return "Sardinia";
      case 47:
        return "Sicilia";
      case 48:
        return "The Italian Job";
      case 49:
        return "Attack on Ukraine";
      case 50:
        return "Zaporozhye";
      case 51:
        return "Storming Kiev";
      case 52:
        return "Belarusian mines";
      case 53:
        return "Russian mines 1";
      case 54:
        return "Russian mines 2";
      case 55:
        return "Donetsk county of industrial";
      case 56:
        return "Road to the Urals";
      case 57:
        return "The reign of the East";
      case 58:
        return "The attack on France";
      case 59:
        return "Denmark";
      case 60:
        return "Benelux";
      case 61:
        return "French Bulgaria";
      case 62:
        return "French Greece";
      case 63:
        return "French Balkans";
      case 64:
        return "French Yugoslavia";
      case 65:
        return "French Hungary";
      case 66:
        return "French Austria";
      case 67:
        return "French Verona";
      case 68:
        return "French Bologna";
      case 69:
        return "French Italy";
      case 70:
        return "French Sicily";
      case 71:
        return "French Sardinia";
      case 72:
        return "French Corsica";
      case 73:
        return "French wedge";
      case 74:
        return "The march on Paris";
      case 75:
        return "Central France";
      case 76:
        return "French backs to the wall.";
      case 77:
        return "The war with spain";
      case 78:
        return "Northern Spain";
      case 79:
        return "Central Spain";
      case 80:
        return "Southern Spain";
      case 81:
        return "Final clash";
    }
    return "error";
  }

  /**
   * Chooses the next animation phase from the arrow states and rebuilds the map when owners may
   * have changed. Retracting arrows always come first, the map is recoloured when leaving the
   * retract or idle phase, new arrows grow next, and only when none remain does the screen go
   * idle.
   */
  private void updateRegionState() {
    boolean hasCaptured = false;
    boolean hasPending;
    hasPending = false;
    if (arrowSources != null) {
      for (int i = 0; i < arrowSources.length; i++) {
        if (arrowStates[i] == 1) {
          hasCaptured = true;
        } else if (arrowStates[i] == 0) {
          hasPending = true;
        }
      }
    }
    // Some arrow is still retracting: run phase 1 for 2 s. The map is not recoloured yet, so the
    // old owners stay visible while the arrows shrink.
    if (hasCaptured) {
      phase = 1;
      phaseTimer = 0.0F;
      return;
    }
    // Coming from idle (after a battle) or from retraction, the map is rebuilt with the new
    // owners; coming from phase 0 it is skipped, since growing arrows change no owners. Trace
    // after a win: 2 -> 1 with no reload, 1 -> reload -> 0, 0 -> 2 with no reload.
    if ((phase == 2) || (phase == 1)) {
      loadImages();
    }
    if (hasPending) {
      phase = 0;
      phaseTimer = 0.0F;
      return;
    }
    // Idle: centre the camera on the highlighted region and show its mission title, or clear the
    // title when no valid region is selected.
    phase = 2;
    phaseTimer = 0.0F;
    if ((selectedRegions == null) ||
        (selectedRegions.length <= selectedIndex) || (selectedIndex < 0)) {
      setHint("");
      return;
    }
    focusRegion(selectedIndex, false);
    setHint(getEventTitle(selectedLevels[selectedIndex]));
  }

  /**
   * Appends a message with its display type to the queue; null or empty text is ignored. Type 12
   * is special: its text goes into statusText and the queued entry holds only a placeholder, so
   * when it comes up the dialog shows whatever statusText holds at that moment.
   */
  public final void addMessage(String text, byte type) {
    if ((text == null) || (text.equals(""))) {
      return;
    }
    if (type == 12) {
      statusText = text;
      text = "Error";
    }
    // An empty queue may be null; a fresh one-element queue is created then.
    if (messages == null) {
      messages = new String[]{text};
      messageTypes = new byte[]{type};
      return;
    }
    byte[] types = new byte[messages.length + 1];
    String[] texts = new String[messages.length + 1];
    for (int i = 0; i < messages.length; i++) {
      texts[i] = messages[i];
      types[i] = messageTypes[i];
    }
    texts[messages.length] = text;
    types[messages.length] = type;
    messages = texts;
    messageTypes = types;
  }

  /**
   * Drops the head of the queue after its dialog has been answered; removing the last entry leaves
   * null rather than an empty array.
   */
  private void removeFirstMessage() {
    if (messages == null) {
      return;
    }
    if (messages.length < 2) {
      messages = null;
      return;
    }
    String[] texts = new String[messages.length - 1];
    byte[] types = new byte[messages.length - 1];
    for (int i = 1; i < messages.length; i++) {
      texts[(i - 1)] = messages[i];
      types[(i - 1)] = messageTypes[i];
    }
    messages = texts;
    messageTypes = types;
  }

  /**
   * Applies the outcome of mission region, a mission number 0..81. A win marks it in regionStatus
   * and runs that mission's story, changing owners, candidates, arrows and messages; a loss costs
   * a life slot or leads to capture. sms true, used for automatic resolution, suppresses the
   * intelligence offers and makes every hidden-prize test take the reward branch.
   */
  private void resolveBattle(int region, boolean won, boolean sms) {
    if (won) {

      // Set before any rank check, so a mission whose story waits for a higher rank still counts
      // as won in regionStatus.
      regionStatus[region] = 1;

      // 0 is only a default; the end of the method sets -1 when several candidates remain, so the
      // player must choose.
      selectedIndex = 0;
      greekFront = false;
      germanFront = false;
      italianFront = false;
      finnishFront = false;
      frenchFront = false;
      // Every story edit below goes through handler.game.
      RegionEventHandler handler = eventRunner;
      switch (region) {
        // Training: a rank above 0 opens the first front, removing training region 26 and offering
        // region 27 with mission 2; otherwise only a retry message is queued and the candidates
        // stay as they are.
        case 1: {
          if (PlayerProgress.currentRank > 0) {
            handler.game.removeRegion(26);
            handler.game.setRegionLevel(27, 2);
            handler.game.retractAllArrows();
            handler.game.addTask(29, 27);
            handler.game.addTask(33, 34);
            handler.game.regionStates[8] = 2;
            handler.game.regionStates[12] = 2;
            handler.game.regionStates[23] = 2;
            handler.game.addMessage("Congratulations! \u00a0At the same time you finish training. Reunited Czechoslovakia possessed poverty and hunger requires access to the Baltic. The army crosses the boundaries and hits from the south. The German army invades Austria, Europe looks idle. \u00a0The authorities in Minsk under pressure from Moscow finally put into practice ZBiR (Union of Belarus and Russia) and make the union of the two nations.  \u00a0You move to the front. From that moment the party was over. \u00a0You fight for survival! Cast out the aggressors from Polish land and fierce fighting prowess prove Polish soldier.",
                (byte) 12);
            break;
          }
          handler.game.addMessage("This training went well you, but still not obtained the degree of serial. Get back to the training ground and show the manager what you can afford!",
              (byte) 0);
          break;
        }
        // The mission cases mostly follow one pattern: remove the captured region from the
        // candidates, set owners, retract the arrows that pointed at it with unlockTask, add new
        // arrows with addTask, offer the next regions with setRegionLevel, and queue the story
        // text.
        case 2: {
          handler.game.removeRegion(27);
          handler.game.setRegionLevel(29, 3);
          handler.game.retractAllArrows();
          handler.game.addTask(28, 29);
          handler.game.addTask(27, 29);
          handler.game.regionStates[34] = 1;
          handler.game.addTask(30, 29);
          handler.game.addTask(21, 30);
          handler.game.addTask(22, 19);
          handler.game.addTask(22, 20);
          handler.game.addTask(21, 18);
          handler.game.addTask(19, 18);
          handler.game.addTask(20, 19);
          handler.game.addMessage("We managed to fend off the Czechoslovakians. Craze swept the Balkans war and conflagration. Skip to counterattack and take out the Czechoslovak threat!",
              (byte) 12);
          break;
        }
        // Region 29 is removed and offered again with mission 4, so the same region carries the
        // next mission.
        case 3: {
          handler.game.removeRegion(29);
          handler.game.setRegionLevel(29, 4);
          handler.game.regionStates[29] = 0;
          handler.game.unlockTask(28, 29);
          handler.game.unlockTask(27, 29);
          handler.game.unlockTask(22, 20);
          handler.game.unlockTask(19, 18);
          handler.game.unlockTask(21, 30);
          handler.game.addTask(20, 19);
          handler.game.addTask(30, 21);
          handler.game.addTask(32, 35);
          handler.game.addTask(38, 36);
          handler.game.addTask(39, 37);
          handler.game.addMessage("We made it! Czechoslovakia is yours. The situation of trying to use the Hungarians and flank our troops from the south. You are forced to defend himself on the left flank. Germany attack Denmark, France declares war on Germany, but did not take the attack. Russians uprzedaj\u00b1cy direct attack on Estonia! Europe embraces total war.",
              (byte) 12);
          handler.game.addTask(5, 9);
          handler.game.regionStates[18] = 6;
          handler.game.regionStates[20] = 9;
          break;
        }
        case 4: {
          handler.game.removeRegion(29);
          handler.game.setRegionLevel(30, 5);
          handler.game.unlockTask(38, 36);
          handler.game.unlockTask(39, 37);
          handler.game.unlockTask(21, 18);
          handler.game.addTask(18, 30);
          handler.game.addTask(21, 30);
          handler.game.unlockTask(30, 29);
          handler.game.unlockTask(30, 21);
          handler.game.addTask(29, 30);
          handler.game.addMessage("Hungarians hemmed 2 sides. Yugoslavia attacks from the south, threatening war and asks the Polish withdrawal. Do not bend under their demands. Germany conquered Denmark, allied with Italy, and together invade France.",
              (byte) 12);
          handler.game.unlockTask(32, 35);
          handler.game.regionStates[35] = 1;
          handler.game.addTask(32, 36);
          handler.game.addTask(37, 36);
          handler.game.addTask(42, 46);
          handler.game.addTask(45, 46);
          handler.game.regionStates[9] = 2;
          handler.game.unlockTask(5, 9);
          handler.game.addTask(9, 10);
          handler.game.addTask(8, 10);
          handler.game.addTask(23, 11);
          break;
        }
        // Mission 5 opens two parallel missions: 6 at region 21 and 7 at region 18.
        case 5: {
          handler.game.removeRegion(30);
          handler.game.regionStates[30] = 0;
          handler.game.setRegionLevel(21, 6);
          handler.game.setRegionLevel(18, 7);
          handler.game.unlockTask(29, 30);
          handler.game.unlockTask(21, 30);
          handler.game.unlockTask(18, 30);
          handler.game.addTask(30, 21);
          handler.game.addTask(30, 18);
          handler.game.unlockTask(37, 36);
          handler.game.addTask(41, 37);
          handler.game.regionStates[46] = 4;
          handler.game.unlockTask(42, 46);
          handler.game.unlockTask(45, 46);
          handler.game.addMessage("You took the initiative in the war. You raised Hungary, and the Yugoslav army smashed! This is your great service for Polish! Ask the final blow, victoriously ending the war.",
              (byte) 12);
          // The intelligence offer (type 3) and a new variant only come with a normal win. The
          // offer's dialog sets pendingAction 18, and accepting it shows a hint chosen from
          // variant in handleDialogResult.
          if (!sms) {
            handler.game.variant = (byte) M.random(2);
            handler.game.addMessage("Intelligence reports on important technology located within the areas of Yugoslavians. To take it to be quick to attack the corresponding region. Unfortunately, we do not know who this region. Russians offer help intelligence. Do you want to use it?",
                (byte) 3);
          }
          break;
        }
        // Missions 6 and 7 form a pair that can be won in either order; this case and case 7
        // mirror each other.
        case 6: {
          handler.game.removeRegion(21);
          handler.game.regionStates[21] = 0;
          handler.game.addMessage("Yugoslavia begs for forgiveness, Goran Bregovic composed a special anthem to your honor, and Marcel Del Tito, a descendant of the great race, made homage to you personally.",
              (byte) 12);
          handler.game.unlockTask(30, 21);
          // Region 18 still offered means mission 7 is not won yet: this first win of the pair
          // spreads the arrows and decides the hidden prize. The branch after it runs for the
          // second win and opens the next front with mission 8 at region 24.
          if (handler.game.isSelected(18)) {
            handler.game.unlockTask(30, 18);
            handler.game.addTask(21, 18);
            handler.game.regionStates[36] = 1;
            handler.game.unlockTask(32, 36);
            handler.game.addTask(36, 38);
            handler.game.regionStates[10] = 2;
            handler.game.unlockTask(9, 10);
            handler.game.unlockTask(8, 10);
            handler.game.addTask(10, 11);
            handler.game.regionStates[19] = 9;
            handler.game.unlockTask(20, 19);
            handler.game.unlockTask(22, 19);
            // The prize is lost unless variant is 0 (case 7 needs 1) or the battle was resolved
            // automatically.
            if ((handler.game.variant != 0) && (!sms)) {
              handler.game.addMessage("Valuable technology unfortunately slipped out of your hands.", (byte) 0);
              break;
            }
            // An owned weapon 28 turns the prize into 50000 score (type 4, shown with bicoIcon);
            // otherwise the weapon is added and type 6 shows its image.
            if (M.progress.indexOfWeapon(28) >= 0) {
              handler.game.addMessage("Congratulations! Your quick action resulted in gaining valuable research. The Minister of War reward your achievements rays: 50000z\u00b3",
                  (byte) 4);
              M.progress.score += 50000L;
              break;
            }
            handler.game.addMessage("Congratulations! Your quick action resulted in gaining advanced defense system.",
                (byte) 6);
            M.progress.addWeapon(28, 1);
            break;
          }
          handler.game.unlockTask(18, 21);
          handler.game.regionStates[11] = 2;
          handler.game.unlockTask(10, 11);
          handler.game.unlockTask(23, 11);
          handler.game.setRegionLevel(24, 8);
          handler.game.addTask(11, 24);
          handler.game.addTask(23, 24);
          handler.game.addTask(12, 15);
          handler.game.addTask(13, 15);
          handler.game.addMessage("With your help Poland has strengthened its position and survived on the map of Europe. Many nations have not had much luck. Meanwhile, the use of your activity in the south of the treacherous attack from the back suppose the Russians. Destroy the evil in the bud!",
              (byte) 0);
          break;
        }
        case 7: {
          handler.game.removeRegion(18);
          handler.game.regionStates[18] = 0;
          handler.game.unlockTask(30, 18);
          handler.game.addMessage("Initially wary crossing the border, when the population of a Romanian give you a black broth welcome. After a while, however, a slight cultural difference is explained. In Transylvania is a proof of the highest recognition!",
              (byte) 12);
          if (handler.game.isSelected(21)) {
            handler.game.unlockTask(30, 21);
            handler.game.addTask(18, 21);
            handler.game.regionStates[36] = 1;
            handler.game.unlockTask(32, 36);
            handler.game.addTask(36, 38);
            handler.game.regionStates[10] = 2;
            handler.game.unlockTask(9, 10);
            handler.game.unlockTask(8, 10);
            handler.game.addTask(10, 11);
            handler.game.regionStates[19] = 9;
            handler.game.unlockTask(20, 19);
            handler.game.unlockTask(22, 19);
            if ((handler.game.variant != 1) && (!sms)) {
              handler.game.addMessage("Valuable technology unfortunately slipped out of your hands.", (byte) 0);
              break;
            }
            if (M.progress.indexOfWeapon(28) >= 0) {
              handler.game.addMessage("Congratulations! Your quick action resulted in gaining valuable research. The Minister of War reward your achievements rays: 50000z\u00b3",
                  (byte) 4);
              M.progress.score += 50000L;
              break;
            }
            handler.game.addMessage("Congratulations! Your quick action resulted in gaining advanced defense system.",
                (byte) 6);
            M.progress.addWeapon(28, 1);
            break;
          }
          handler.game.unlockTask(21, 18);
          handler.game.regionStates[11] = 2;
          handler.game.unlockTask(10, 11);
          handler.game.unlockTask(23, 11);
          handler.game.setRegionLevel(24, 8);
          handler.game.addTask(11, 24);
          handler.game.addTask(23, 24);
          handler.game.addTask(12, 15);
          handler.game.addTask(13, 15);
          handler.game.addMessage("With your help Poland has strengthened its position and survived on the map of Europe. Many nations have not had much luck. Meanwhile, the use of your activity in the south of the treacherous attack from the back suppose the Russians. Destroy the evil in the bud!",
              (byte) 0);
          handler.game.addMessage("Russia declares war, who from the south. Ukraine found itself in a similar situation. Russia is a powerful mocarswtwo, a number, though poorly trained army. Repel the attack and earn the rank of Sergeant (without it you will not go on!)",
              (byte) 0);
          break;
        }
        // Mission 77 advances only at rank 13 or above; below that a retry message is queued and
        // region 47 stays offered.
        case 77: {
          if (PlayerProgress.currentRank < 13) {
            handler.game.addMessage("Battle you win, but Spain has provided new blood quickly to the front. With their fighting spirit to win only Brigadier. Get to work and do the applicable task!",
                (byte) 0);
            break;
          }
          handler.game.regionStates[47] = 0;
          handler.game.removeRegion(47);
          handler.game.addMessage("Concerned about the situation podgraniczn\u00b1 Spaniards began frantically gathering their troops. You could not afford to try to broaden the Spanish rule - attacked first. It was a good idea, although crossing the Pyrenees was very, very heavy.",
              (byte) 12);
          handler.game.unlockTask(40, 47);
          // Three missions 78, 79 and 80 open at once on regions 48, 49 and 50.
          handler.game.setRegionLevel(48, 78);
          handler.game.addTask(47, 48);
          handler.game.setRegionLevel(49, 79);
          handler.game.addTask(47, 49);
          handler.game.setRegionLevel(50, 80);
          handler.game.addTask(47, 50);
          break;
        }
        case 78: {
          handler.game.regionStates[48] = 0;
          handler.game.removeRegion(48);
          handler.game.addMessage("Spaniards do not give up, still initiated rebellions on the Polish-Spanish, Poles still baiting bulls, driven dagger in the ribs. Do not you could leave it at that. Now do you calm down?",
              (byte) 12);
          handler.game.unlockTask(47, 48);
          // Missions 78 to 80 each test whether owner 5 has any region left; whichever takes the
          // last one offers final mission 81 at region 51. setRegionLevel and addTask ignore
          // repeats.
          if (handler.game.countRegionType(5) == 0) {
            handler.game.setRegionLevel(51, 81);
            handler.game.addTask(49, 51);
          }
          break;
        }
        case 79: {
          handler.game.regionStates[49] = 0;
          handler.game.removeRegion(49);
          handler.game.addMessage("It must sooner or later become. Central Spain was invaded by the Polish army eager for fame. King of Spain rescues to escape to an unknown location. Throughout the occupied territory continues reconstruction of churches and mass putting crosses.",
              (byte) 12);
          handler.game.unlockTask(47, 49);
          if (handler.game.countRegionType(5) == 0) {
            handler.game.setRegionLevel(51, 81);
            handler.game.addTask(49, 51);
          }
          break;
        }
        case 80: {
          handler.game.regionStates[50] = 0;
          handler.game.removeRegion(50);
          handler.game.addMessage("It's a great day for Polish ... ball! From today, all the matches of the Polish will be played at the Camp Nou.",
              (byte) 12);
          handler.game.unlockTask(47, 50);
          if (handler.game.countRegionType(5) == 0) {
            handler.game.setRegionLevel(51, 81);
            handler.game.addTask(49, 51);
          }
          break;
        }
        case 81: {
          handler.game.regionStates[51] = 0;
          handler.game.removeRegion(51);
          handler.game.addMessage("Congratulations! After 200 years of partitions, 4 partitions, 7 potopach, 300 other national disasters, after centuries Ciemi\u00eaga privations, underestimating ... thanks to you - Poland returns to the international arena in deserved glory and praise. You rule the whole of Europe, Dabrowski's Mazurka blaring from the beaches of Normandy to the Ural snow caps. What next? What do you choose? ... With Apache reservation gets to you more and more letters of supplication ...",
              (byte) 12);
          handler.game.unlockTask(49, 51);
          // medal counts finished campaigns. The first finish queues a type 5 message, which sets
          // pendingAction 99 so confirming it restarts the campaign; the second and third finishes
          // each advance the rank once, up to 14 and 15.
          if (++PlayerProgress.medal == 1) {
            handler.game.addMessage("Congratulations. The campaign finished, Europe lies at your feet. Mileage conquests will be revoked and you can start the adventure from the beginning. Remain gained titles, weapons and pieni\u00eadze. Difficulty at the next transition will be slightly increased.",
                (byte) 5);
            break;
          }
          if ((PlayerProgress.medal == 2) && (PlayerProgress.currentRank < 14)) {
            PlayerProgress.advanceRank();
            if (PlayerProgress.currentRank == 14) {
              handler.game.addMessage("Congratulations. You end kamapni\u00ea 2 times! Your fame is so great that it was you God for governor and was decorated with the title of the Emperor.",
                  (byte) 5);
            }
            break;
          }
          if ((PlayerProgress.medal == 3) && (PlayerProgress.currentRank < 15)) {
            PlayerProgress.advanceRank();
            if (PlayerProgress.currentRank == 15) {
              handler.game.addMessage("Congratulations. You end kamapni\u00ea 3 times! Your fame increased again. Earned the title of Grand Emperor.",
                  (byte) 5);
            }
            break;
          }
          // More than three finishes only queue a message.
          if (PlayerProgress.medal > 3) {
            handler.game.addMessage("Congratulations. You end kamapni\u00ea again! Your merit and fame are so great that such 10 as you are one that there is not one!",
                (byte) 5);
          }
          break;
        }
        // Missions 8 and above pass through two switches in turn and then through every
        // eventRunner hook, each of which decides for itself whether the mission concerns it.
        default: {
          switch (region) {
            // Mission 8 needs rank 3; below it only a retry message is queued.
            case 8: {
              if (PlayerProgress.currentRank < 3) {
                handler.game.addMessage("You win the battle, however, the Russians responded fast counterattack. Break their spirit, to do this you need to show and earn the rank of sergeant.", (byte) 0);
                break;
              }
              handler.game.removeRegion(24);
              handler.game.unlockTask(11, 24);
              handler.game.unlockTask(23, 24);
              handler.game.addTask(24, 11);
              handler.game.addTask(24, 23);
              handler.game.setRegionLevel(11, 9);
              handler.game.setRegionLevel(23, 12);
              handler.game.regionStates[15] = 2;
              handler.game.unlockTask(12, 15);
              handler.game.unlockTask(13, 15);
              handler.game.addTask(12, 23);
              handler.game.addTask(17, 15);
              handler.game.addTask(14, 15);
              handler.game.addMessage("In a brilliant way, comparable only to the battle in 1920, refutes the Russian storm. Strike while the iron's hot! Time to rebuild the Republic of Both Nations.",
                  (byte) 12);
              break;
            }
            case 9: {
              handler.game.regionStates[11] = 0;
              handler.game.removeRegion(11);
              handler.game.unlockTask(24, 11);
              handler.game.addMessage("Lithuanians welcome the Polish liberator. From the Gates of Dawn flowing tears of happiness. For your rescue await another Slavic confreres.", (byte) 12);
              // While region 8 is not yet captured, mission 10 at region 10 comes next; otherwise,
              // once regions 11, 10, 9, 5 and 4 all have owner 0, mission 18 opens at region 0.
              // The same five-region test ends missions 14 to 17.
              if (handler.game.regionStates[8] != 0) {
                handler.game.setRegionLevel(10, 10);
                handler.game.addTask(11, 10);
                break;
              }
              if ((handler.game.regionStates[11] == 0) &&
                  (handler.game.regionStates[10] == 0) &&
                  (handler.game.regionStates[9] == 0) &&
                  (handler.game.regionStates[5] == 0) &&
                  (handler.game.regionStates[4] == 0)) {
                handler.game.setRegionLevel(0, 18);
                handler.game.addTask(4, 0);
              }
              break;
            }
            case 10: {
              handler.game.regionStates[10] = 0;
              handler.game.removeRegion(10);
              handler.game.unlockTask(11, 10);
              handler.game.addMessage("Latvians finally lived to see the liberation. This day became a new national holiday. Free Latvian ziema opens you the way to Tallinn.", (byte) 12);
              if (handler.game.regionStates[8] != 0) {
                handler.game.setRegionLevel(9, 11);
                handler.game.addTask(10, 9);
              }
              break;
            }
            case 11: {
              handler.game.regionStates[9] = 0;
              handler.game.removeRegion(9);
              handler.game.unlockTask(10, 9);
              handler.game.addMessage("Liberating Estonia push away the Russians from the Baltic Sea. The Baltic states in referenda expressed a desire to integrate into Polish.", (byte) 12);
              break;
            }
            case 12: {
              handler.game.regionStates[23] = 0;
              handler.game.removeRegion(23);
              handler.game.unlockTask(24, 23);
              handler.game.unlockTask(12, 23);
              handler.game.addMessage("Your spectacular victory of Russia poured new hope in the hearts of Belarusians and the Finns, who are trying to regain their territories. Meanwhile, you have to make it before the harsh Russian winter and once and for all to neutralize the red threat.", (byte) 12);
              handler.game.addTask(23, 8);
              handler.game.setRegionLevel(8, 13);
              handler.game.regionStates[15] = 19;
              handler.game.unlockTask(17, 15);
              handler.game.unlockTask(14, 15);
              handler.game.addTask(15, 12);
              handler.game.addTask(14, 13);
              handler.game.addTask(3, 2);
              break;
            }
            // Mission 13 replaces the pending missions on regions 10 and 9: both are taken out
            // and, if still uncaptured, offered again as mission 14 at region 9 and 15 at region
            // 10, next to mission 16 at region 5 and 17 at region 4.
            case 13: {
              handler.game.regionStates[8] = 0;
              handler.game.removeRegion(8);
              handler.game.unlockTask(23, 8);
              handler.game.addMessage("Beautifully burning suburbs of Moscow, is the gorgeous smell of napalm in the morning. Before you even just a few careful cuts chirugicznych and the Russian bear will fall into the abyss.", (byte) 12);

              handler.game.removeRegion(10);
              handler.game.removeRegion(9);
              handler.game.unlockTask(11, 10);
              handler.game.unlockTask(10, 9);
              // Number of prize candidates: 16 and 17 always, plus one for each of regions 9 and
              // 10 still uncaptured. With both uncaptured variantCount is 4.
              int variantCount = 2;
              if (handler.game.regionStates[9] != 0) {
                variantCount++;
                handler.game.setRegionLevel(9, 14);
                handler.game.addTask(8, 9);
              }
              if (handler.game.regionStates[10] != 0) {
                variantCount++;
                handler.game.setRegionLevel(10, 15);
                handler.game.addTask(8, 10);
              }
              handler.game.setRegionLevel(5, 16);
              handler.game.addTask(8, 5);
              handler.game.setRegionLevel(4, 17);
              handler.game.addTask(8, 4);

              // Prize mapping in the cases below: variant 0 = mission 17, 1 = 16, 2 = 14, 3 = 15.
              if (!sms) {
                handler.game.variant = (byte) M.random(variantCount);
                handler.game.addMessage("Intelligence reports about the Russian constructor, which unfortunately failed to make a break. Immediate acquisition of the regions will catch him. August informant reported offering your help in finding him. Want to hear it?", (byte) 3);
              }

              handler.game.regionStates[12] = 19;
              handler.game.regionStates[13] = 19;
              handler.game.unlockTask(15, 12);
              handler.game.unlockTask(14, 13);
              handler.game.addTask(12, 7);
              handler.game.addTask(13, 6);
              handler.game.regionStates[2] = 18;
              handler.game.unlockTask(3, 2);
              break;
            }
            case 14: {
              handler.game.regionStates[9] = 0;
              handler.game.removeRegion(9);
              handler.game.unlockTask(8, 9);
              handler.game.addMessage("Estonians have long waited for its release, but it was worth the wait.", (byte) 12);
              // Only the first of missions 14 to 17 to be won can give the prize: each case checks
              // that the other three are still unplayed in regionStatus.
              if ((regionStatus[15] == 0) &&
                  (regionStatus[16] == 0) &&
                  (regionStatus[17] == 0)) {
                // Without a variant match on a normal win the prize is lost; otherwise an owned
                // weapon 26 turns into 75000 score (type 4) and a missing one is added and shown
                // with its image (type 7).
                if ((handler.game.variant != 2) && (!sms)) {
                  handler.game.addMessage("Unfortunately, the interview reports that the scientist sought slipped out of your hands.",
                      (byte) 0);
                } else if (M.progress.indexOfWeapon(26) >= 0) {
                  handler.game.addMessage("Congratulations. Captured the sought constructor will be invaluable in studies to further improve our tanks. The Minister of War reward your achievements bonus: 75000z\u00b3",
                      (byte) 4);
                  M.progress.score += 75000L;
                } else {
                  handler.game.addMessage("Congratulations. Captured the builder, who in return for your mercy improved your tank.",
                      (byte) 7);
                  M.progress.addWeapon(26, 1);
                }
              }
              if ((handler.game.regionStates[11] == 0) &&
                  (handler.game.regionStates[10] == 0) &&
                  (handler.game.regionStates[9] == 0) &&
                  (handler.game.regionStates[5] == 0) &&
                  (handler.game.regionStates[4] == 0)) {
                handler.game.setRegionLevel(0, 18);
                handler.game.addTask(4, 0);
              }
              break;
            }
            case 15: {
              handler.game.regionStates[10] = 0;
              handler.game.removeRegion(10);
              handler.game.unlockTask(8, 10);
              handler.game.addMessage("Latvians finally lived to see the liberation. This day became a new national holiday. In an act of grace, change the name of the capital city of Riga in KochamPolsk\u00ea.", (byte) 12);
              if ((regionStatus[14] == 0) &&
                  (regionStatus[16] == 0) &&
                  (regionStatus[17] == 0)) {
                if ((handler.game.variant != 3) && (!sms)) {
                  handler.game.addMessage("Unfortunately, the interview reports that the scientist sought slipped out of your hands.",
                      (byte) 0);
                } else if (M.progress.indexOfWeapon(26) >= 0) {
                  handler.game.addMessage("Congratulations. Captured the sought constructor will be invaluable in studies to further improve our tanks. The Minister of War reward your achievements bonus: 75000z\u00b3",
                      (byte) 4);
                  M.progress.score += 75000L;
                } else {
                  handler.game.addMessage("Congratulations. Captured the builder, who in return for your mercy improved your tank.",
                      (byte) 7);
                  M.progress.addWeapon(26, 1);
                }
              }
              if ((handler.game.regionStates[11] == 0) &&
                  (handler.game.regionStates[10] == 0) &&
                  (handler.game.regionStates[9] == 0) &&
                  (handler.game.regionStates[5] == 0) &&
                  (handler.game.regionStates[4] == 0)) {
                handler.game.setRegionLevel(0, 18);
                handler.game.addTask(4, 0);
              }
              break;
            }
            case 16: {
              handler.game.regionStates[5] = 0;
              handler.game.removeRegion(5);
              handler.game.unlockTask(8, 5);
              handler.game.addMessage("You have to cut off the Russians from the Baltic Sea. Finally cod fishing can take place without interference.", (byte) 12);
              if ((regionStatus[14] == 0) &&
                  (regionStatus[15] == 0) &&
                  (regionStatus[17] == 0)) {
                if ((handler.game.variant != 1) && (!sms)) {
                  handler.game.addMessage("Unfortunately, the interview reports that the scientist sought slipped out of your hands.",
                      (byte) 0);
                } else if (M.progress.indexOfWeapon(26) >= 0) {
                  handler.game.addMessage("Congratulations. Captured the sought constructor will be invaluable in studies to further improve our tanks. The Minister of War reward your achievements bonus: 75000z\u00b3",
                      (byte) 4);
                  M.progress.score += 75000L;
                } else {
                  handler.game.addMessage("Congratulations. Captured the builder, who in return for your mercy improved your tank.",
                      (byte) 7);
                  M.progress.addWeapon(26, 1);
                }
              }
              // Which regions change to owner 19 depends on whether region 4 (mission 17) is
              // already captured; case 17 mirrors this test for region 5.
              if (handler.game.regionStates[4] == 0) {
                handler.game.regionStates[1] = 19;
                handler.game.unlockTask(6, 1);
              } else {
                handler.game.regionStates[7] = 19;
                handler.game.regionStates[6] = 19;
                handler.game.unlockTask(12, 7);
                handler.game.unlockTask(13, 6);
                handler.game.addTask(6, 1);
              }
              if ((handler.game.regionStates[11] == 0) &&
                  (handler.game.regionStates[10] == 0) &&
                  (handler.game.regionStates[9] == 0) &&
                  (handler.game.regionStates[5] == 0) &&
                  (handler.game.regionStates[4] == 0)) {
                handler.game.setRegionLevel(0, 18);
                handler.game.addTask(4, 0);
              }
              break;
            }
            case 17: {
              handler.game.regionStates[4] = 0;
              handler.game.removeRegion(4);
              handler.game.unlockTask(8, 4);
              handler.game.addMessage("Russians in disarray and retreat. That's your contribution! Meanwhile, the Germans try in a treacherous manner gearing up to regain the Recovered Territories, and the French are supposed to counter cheese into the pasta.", (byte) 12);
              handler.game.unlockTask(36, 38);
              handler.game.regionStates[38] = 1;
              handler.game.addTask(35, 31);
              handler.game.addTask(32, 33);
              handler.game.unlockTask(39, 37);
              handler.game.unlockTask(40, 37);
              handler.game.unlockTask(41, 37);
              handler.game.addTask(37, 41);
              if ((regionStatus[14] == 0) &&
                  (regionStatus[15] == 0) &&
                  (regionStatus[16] == 0)) {
                if ((handler.game.variant != 0) && (!sms)) {
                  handler.game
                      .addMessage("Unfortunately, the interview reports that the scientist sought slipped out of your hands.",
                          (byte) 0);
                } else if (M.progress.indexOfWeapon(26) >= 0) {
                  handler.game
                      .addMessage("Congratulations. Captured the sought constructor will be invaluable in studies to further improve our tanks. The Minister of War reward your achievements bonus: 75000z\u00b3",
                          (byte) 4);
                  M.progress.score += 75000L;
                } else {
                  handler.game.addMessage("Congratulations. Captured the builder, who in return for your mercy improved your tank.",
                      (byte) 7);
                  M.progress.addWeapon(26, 1);
                }
              }
              if (handler.game.regionStates[5] == 0) {
                handler.game.regionStates[1] = 19;
                handler.game.unlockTask(6, 1);
              } else {
                handler.game.regionStates[7] = 19;
                handler.game.regionStates[6] = 19;
                handler.game.unlockTask(12, 7);
                handler.game.unlockTask(13, 6);
                handler.game.addTask(6, 1);
              }
              if ((handler.game.regionStates[11] == 0) &&
                  (handler.game.regionStates[10] == 0) &&
                  (handler.game.regionStates[9] == 0) &&
                  (handler.game.regionStates[5] == 0) &&
                  (handler.game.regionStates[4] == 0)) {
                handler.game.setRegionLevel(0, 18);
                handler.game.addTask(4, 0);
              }
              break;
            }
            // Mission 18 needs rank 6. At or above it, two fronts open together: missions 32 and
            // 33 on regions 29 and 30, and mission 19 at region 2 plus mission 26 at region 20.
            case 18: {
              if (PlayerProgress.currentRank < 6) {
                handler.game.addMessage("You win the battle, but the Russian partisans with the strong support of the local population quickly rebuilt its military capabilities! To break the fighting spirit you have to perform a task on the degree of Senior Warrant Officer.", (byte) 0);
                break;
              }
              handler.game.regionStates[0] = 0;
              handler.game.removeRegion(0);
              handler.game.unlockTask(4, 0);
              handler.game.addMessage("Your success in the east is undisputed, but in the meantime the west check out your worst fears. Germany demanded from you Lebensraum. You have no idea what it is and do not intend to give it to them!", (byte) 12);
              handler.game.addTask(33, 29);
              handler.game.addTask(34, 30);
              handler.game.setRegionLevel(29, 32);
              handler.game.setRegionLevel(30, 33);
              handler.game.unlockTask(35, 31);
              handler.game.unlockTask(32, 33);
              handler.game.germanFront = true;
              // Here variant picks between the two test sites named in the hint of
              // handleDialogResult.
              if (!sms) {
                handler.game.variant = (byte) M.random(2);
                handler.game.addMessage("In the attack on Poland Germany are testing a new weapon. Group responsible for this researcher follows the front line. This is an excellent opportunity to capture them and take the test. Your success in the fight against the German army certainly cause them to evacuate, so carefully select the part of the front which is heading toward. Do you want to take advantage of our spy and find out where the front docinku conducted experiments?", (byte) 3);
              }
              handler.game.unlockTask(37, 41);
              handler.game.regionStates[41] = 3;
              handler.game.addTask(5, 2);
              handler.game.setRegionLevel(2, 19);
              handler.game.addTask(21, 20);
              handler.game.setRegionLevel(20, 26);
              break;
            }
          }
          handler = eventRunner;
          switch (region) {
            // Missions 19 to 25 form one chain, ending with mission 25 at region 3 once regions 0,
            // 2, 4, 5 and 9 are all captured.
            case 19: {
              handler.game.regionStates[2] = 0;
              handler.game.removeRegion(2);
              handler.game.unlockTask(5, 2);
              handler.game.addMessage("Finns stab you in the back Finke. Inconspicuous lumberjacks turn out to be great warriors and instigators. Initiate rebellion in the region for what you're missing part of the proceeds. Take advantage of every moment of peace to enlarge your territory.", (byte) 12);

              handler.game.finnishFront = true;
              handler.game.regionStates[0] = 18;
              handler.game.regionStates[4] = 18;
              handler.game.addTask(8, 4);
              handler.game.setRegionLevel(4, 20);
              break;
            }
            case 20: {
              handler.game.regionStates[4] = 0;
              handler.game.removeRegion(4);
              handler.game.unlockTask(8, 4);
              handler.game.addMessage("The situation in the east is decisive improvement. Finns are retreating in panic.", (byte) 12);
              handler.game.addTask(4, 0);
              handler.game.setRegionLevel(0, 21);
              handler.game.unlockTask(3, 2);
              handler.game.unlockTask(2, 0);
              handler.game.unlockTask(2, 4);
              handler.game.unlockTask(2, 5);
              handler.game.unlockTask(5, 9);
              break;
            }
            case 21: {
              handler.game.regionStates[0] = 0;
              handler.game.removeRegion(0);
              handler.game.unlockTask(4, 0);
              handler.game.addMessage("Congratulations. Were you able to finish the fight on the eastern section of the front of the Finnish.", (byte) 12);
              if ((handler.game.regionStates[2] == 0) &&
                  (handler.game.regionStates[9] == 0) &&
                  (handler.game.regionStates[5] == 0) &&
                  (handler.game.regionStates[4] == 0)) {
                handler.game.addTask(2, 3);
                handler.game.setRegionLevel(3, 25);
              }
              // The same five arrows are retracted after each mission of this chain; unlockTask
              // ignores those already gone.
              handler.game.unlockTask(3, 2);
              handler.game.unlockTask(2, 0);
              handler.game.unlockTask(2, 4);
              handler.game.unlockTask(2, 5);
              handler.game.unlockTask(5, 9);
              break;
            }
            case 22: {
              handler.game.regionStates[9] = 0;
              handler.game.removeRegion(9);
              handler.game.unlockTask(10, 9);
              handler.game.addMessage("You win. Estonia is again yours!", (byte) 12);
              if ((handler.game.regionStates[0] == 0) &&
                  (handler.game.regionStates[2] == 0) &&
                  (handler.game.regionStates[5] == 0) &&
                  (handler.game.regionStates[4] == 0)) {
                handler.game.addTask(2, 3);
                handler.game.setRegionLevel(3, 25);
              }
              handler.game.unlockTask(3, 2);
              handler.game.unlockTask(2, 0);
              handler.game.unlockTask(2, 4);
              handler.game.unlockTask(2, 5);
              handler.game.unlockTask(5, 9);
              break;
            }
            case 23: {
              handler.game.regionStates[5] = 0;
              handler.game.removeRegion(5);
              handler.game.unlockTask(8, 5);
              handler.game.addMessage("Keep it up. Finns in the back on the western front. It is the road to their capital, so continue the attack.", (byte) 12);
              handler.game.addTask(5, 2);
              handler.game.setRegionLevel(2, 24);
              handler.game.unlockTask(3, 2);
              handler.game.unlockTask(2, 0);
              handler.game.unlockTask(2, 4);
              handler.game.unlockTask(2, 5);
              handler.game.unlockTask(5, 9);
              break;
            }
            case 24: {
              handler.game.regionStates[2] = 0;
              handler.game.removeRegion(2);
              handler.game.unlockTask(5, 2);
              handler.game.addMessage("Another success. Finnish Army suffered further losses on the western sector of the front.", (byte) 12);
              if ((handler.game.regionStates[0] == 0) &&
                  (handler.game.regionStates[9] == 0) &&
                  (handler.game.regionStates[5] == 0) &&
                  (handler.game.regionStates[4] == 0)) {
                handler.game.addTask(2, 3);
                handler.game.setRegionLevel(3, 25);
              }
              handler.game.unlockTask(3, 2);
              handler.game.unlockTask(2, 0);
              handler.game.unlockTask(2, 4);
              handler.game.unlockTask(2, 5);
              handler.game.unlockTask(5, 9);
              break;
            }
            case 25: {
              handler.game.finnishOffensive = false;
              handler.game.regionStates[3] = 0;
              handler.game.removeRegion(3);
              handler.game.unlockTask(2, 3);
              handler.game.addMessage("Helsinki is from today, Hell and Sink. There is no longer Finland and would have been so forever.", (byte) 12);
              break;
            }
          }

          // The hooks run after both switches, so they see the owners and candidates those cases
          // have just set.
          eventRunner.onGreekEvent(region);

          eventRunner.onGermanEvent(region, sms);

          eventRunner.onItalianEvent(region, sms);

          eventRunner.onUkraineEvent(region, sms);

          eventRunner.onFrenchEvent(region, sms);
          break;
        }
      }

      // Runs after every win, including missions 1 to 7 and 77 to 81, which skip the per-front
      // hooks.
      eventRunner.checkRegionEvents(region);
      // With several candidates the player must pick again (-1); with one it is selected directly.
      if (selectedRegions != null) {
        if (selectedRegions.length > 1) {
          selectedIndex = -1;
        } else {
          selectedIndex = 0;
        }
      }

    } else {
      // A lost mission above training costs one life slot and is saved at once.
      if (region > 1 && !won) {
        PlayerProgress.slotCount -= 1;
        M.app.saveRecord(0);
      }
      // Training losses cost nothing and return before the final save.
      if (region <= 1) {
        addMessage("It went badly you! Do you want to do for cannon fodder? Be thankful that this is just training. At the front a long time lose your life. Get back to the training ground and show what you can afford!", (byte) 0);
        return;
      }
      // With slots left the player is rescued; this also returns before the final save.
      if (PlayerProgress.slotCount > 0) {
        addMessage("Failure! I barely managed to rescue you - you're in luck, but do not count on them to no end.", (byte) 0);
        return;
      }
      // No slots left: type 1 opens the ransom dialog with pendingAction 16 when it reaches the
      // head of the queue.
      addMessage("Failure! You fall into the hands of the enemy: (Your chances of survival are very vain, the only chance is to blow out of here as soon as possible. Did we arrange your escape?", (byte) 1);
    }

    // Reached after every win and after the capture case.
    M.app.saveRecord(4);
  }

  /**
   * Marks unplayed missions of one campaign stage with 2, meaning resolve automatically; won or
   * marked ones are left alone except where a stage writes fixed entries. The idle branch of
   * paintContent then resolves marked missions one at a time, lowest number first, each followed
   * by its arrow animation.
   */
  public final void markReachable(int phaseId) {
    switch (phaseId) {
      // Stages 0 and 1 mark the fixed ranges 0..3 and 3..7.
      case 0:
        for (int i = 0; i <= 3; i++) {
          if (regionStatus[i] == 0) {
            regionStatus[i] = 2;
          }
        }
        break;
      case 1:
        for (int i = 3; i <= 7; i++) {
          if (regionStatus[i] == 0) {
            regionStatus[i] = 2;
          }
        }
        break;
      // With mission 13 unplayed, all of 8 to 13 and 16 are marked and variant becomes 1.
      // Otherwise the number still to mark is 4 minus the captured regions among 11, 10, 9, 5 and
      // 4.
      case 2:
        int todo;
        if (regionStatus[13] == 0) {
          if (regionStatus[8] == 0) {
            regionStatus[8] = 2;
          }
          if (regionStatus[9] == 0) {
            regionStatus[9] = 2;
          }
          if (regionStatus[10] == 0) {
            regionStatus[10] = 2;
          }
          if (regionStatus[11] == 0) {
            regionStatus[11] = 2;
          }
          if (regionStatus[12] == 0) {
            regionStatus[12] = 2;
          }
          if (regionStatus[13] == 0) {
            regionStatus[13] = 2;
          }
          if (regionStatus[16] == 0) {
            regionStatus[16] = 2;
          }
          variant = 1;
        } else {
          todo = 0;
          if (regionStates[11] == 0) {
            todo++;
          }
          if (regionStates[10] == 0) {
            todo++;
          }
          if (regionStates[9] == 0) {
            todo++;
          }
          if (regionStates[5] == 0) {
            todo++;
          }
          if (regionStates[4] == 0) {
            todo++;
          }
          // Example: two of those regions captured give 4 - 2 = 2, so the first two unplayed
          // missions in the order 9, 15, 14, 16, 17 are marked.
          todo = 4 - todo;
          if ((todo > 0) && (regionStatus[9] == 0)) {
            regionStatus[9] = 2;
            todo--;
          }
          if ((todo > 0) && (regionStatus[15] == 0)) {
            regionStatus[15] = 2;
            todo--;
          }
          if ((todo > 0) && (regionStatus[14] == 0)) {
            regionStatus[14] = 2;
            todo--;
          }
          if ((todo > 0) && (regionStatus[16] == 0)) {
            regionStatus[16] = 2;
            todo--;
          }
          if ((todo > 0) && (regionStatus[17] == 0)) {
            regionStatus[17] = 2;
          }
        }
        break;
      // Missions 14 and 15 are skipped when their alternatives 11 and 10 were played. With mission
      // 19 unplayed, the chain start 19, 20, 21 and 25 is marked; otherwise each mission of the
      // chain is marked whose target region is still held by owner 18.
      case 3:
        if (regionStatus[9] == 0) {
          regionStatus[9] = 2;
        }
        if ((regionStatus[14] == 0) && (regionStatus[11] == 0)) {
          regionStatus[14] = 2;
        }
        if ((regionStatus[15] == 0) && (regionStatus[10] == 0)) {
          regionStatus[15] = 2;
        }
        if (regionStatus[16] == 0) {
          regionStatus[16] = 2;
        }
        if (regionStatus[17] == 0) {
          regionStatus[17] = 2;
        }
        if (regionStatus[18] == 0) {
          regionStatus[18] = 2;
        }
        if (regionStatus[19] == 0) {
          regionStatus[19] = 2;
          regionStatus[20] = 2;
          regionStatus[21] = 2;
          regionStatus[25] = 2;
        } else {
          if (regionStates[9] == 18) {
            regionStatus[22] = 2;
          }
          if (regionStates[5] == 18) {
            regionStatus[23] = 2;
          }
          if (regionStates[4] == 18) {
            regionStatus[20] = 2;
          }
          if (regionStates[2] == 18) {
            regionStatus[24] = 2;
          }
          if (regionStates[0] == 18) {
            regionStatus[21] = 2;
          }
          if (regionStates[3] == 18) {
            regionStatus[25] = 2;
          }
        }
        break;
      // Same idea keyed on owner 9, or the fixed set 26, 27, 28 and 31 while mission 26 is
      // unplayed.
      case 4:
        if (regionStatus[26] == 0) {
          regionStatus[26] = 2;
          regionStatus[27] = 2;
          regionStatus[28] = 2;
          regionStatus[31] = 2;
        } else {
          if (regionStates[21] == 9) {
            regionStatus[29] = 2;
          }
          if (regionStates[18] == 9) {
            regionStatus[27] = 2;
          }
          if (regionStates[20] == 9) {
            regionStatus[30] = 2;
          }
          if (regionStates[19] == 9) {
            regionStatus[28] = 2;
          }
          if (regionStates[22] == 9) {
            regionStatus[31] = 2;
          }
        }
        break;
      // Stage 5 marks missions 49 to 57.
      case 5:
        for (int i = 49; i <= 57; i++) {
          if (regionStatus[i] == 0) {
            regionStatus[i] = 2;
          }
        }
        break;
    }
  }

  /**
   * Computes the camera offset that centres candidate index (an index into selectedRegions),
   * clamped to the map. With check false it moves the camera there; with check true it only
   * reports whether the camera is already there. An invalid index returns true without moving.
   */
  private boolean focusRegion(int index, boolean check) {
    if ((selectedRegions == null) || (selectedRegions.length <= index) ||
        (index < 0)) {
      return true;
    }
    int x = RegionMap.x[selectedRegions[index]] - App.screenWidth / 2;
    int y = RegionMap.y[selectedRegions[index]] - App.screenHeight / 2;
    if (x < 0) {
      x = 0;
    }
    if (y < 0) {
      y = 0;
    }
    if (y > 240 - App.screenHeight) {
      y = 240 - App.screenHeight;
    }
    // The map is 320 x 240 and the right limit leaves 29 px for the soft-key bar. Example with a
    // 320 px wide screen: the largest x is 320 - 291 = 29, so a region at x 250 (250 - 160 = 90)
    // is clamped to 29.
    if (x > 320 - (App.screenWidth - 29)) {
      x = 320 - (App.screenWidth - 29);
    }
    // Used in camera mode to show the move-map icon only while the view is scrolled away from the
    // selection.
    if (check) {
      if ((cameraX == x) && (cameraY == y)) {
        return true;
      }
      return false;
    }
    cameraX = x;
    cameraY = y;
    return true;
  }

  /**
   * Advances and draws one frame: moves clouds, steps the arrow phases, blinks the marker, applies
   * direction input for the current mode, and draws map, arrows, markers, header, soft keys and
   * menu. When idle with no dialog open it then feeds the next pending event into a dialog.
   */
  public final synchronized void paintContent(Graphics g) {
    long now = System.currentTimeMillis();
    float dt = (now - lastFrameTime) / 1000.0F;
    lastFrameTime = now;
    // The frame clock is updated even while stopped, so the first running frame gets a short step.
    if (!running) {
      return;
    }
    float t = dt;
    // Clouds drift 25 px per second, but at least 1 px per frame.
    int delta = (int) (25.0F * t);
    if (delta == 0) {
      delta = 1;
    }
    for (int i = 0; i < cloudX.length; i++) {
      cloudX[i] -= delta;
      // A cloud completely past the left edge reappears beyond the right edge by its overshoot.
      // Example: width 40 and x -41 give -41 % 360 = -41 and a new x of 320 + 41 = 361.
      if (cloudX[i] < -cloudImages[(i % 4)].getWidth()) {
        cloudX[i] = (320 - cloudX[i] %
            (320 + cloudImages[(i % 4)].getWidth()));
        cloudY[i] =
            (M.random(240) - cloudImages[(i % 4)].getHeight());
      }
    }
    // After 2 s of retracting, those arrows become free slots (3) and updateRegionState picks the
    // next phase.
    if (phase == 1) {
      phaseTimer += t;
      if (phaseTimer >= 2.0F) {
        if (arrowSources != null) {
          for (int i = 0; i < arrowSources.length; i++) {
            if (arrowStates[i] == 1) {
              arrowStates[i] = 3;
            }
          }
        }
        updateRegionState();
      }
    } else if (phase == 0) {
      // After 2 s of growing, those arrows become shown (2).
      phaseTimer += t;
      if (phaseTimer >= 2.0F) {
        if (arrowSources != null) {
          for (int i = 0; i < arrowSources.length; i++) {
            if (arrowStates[i] == 0) {
              arrowStates[i] = 2;
            }
          }
        }
        updateRegionState();
      }
    }
    // Marker blink: on for 0.5 s, off for 0.25 s.
    blinkTimer += t;
    if (blinkOn) {
      if (blinkTimer > 0.5F) {
        blinkTimer = 0.0F;
        blinkOn = false;
      }
    } else if (blinkTimer > 0.25F) {
      blinkTimer = 0.0F;
      blinkOn = true;
    }
    switch (menuCommand) {
      case 0:
        // Choosing mode moves one step per key press. Right sorts by x and down by y before moving
        // forward, left by x and up by y before moving back, and the index wraps at both ends.
        if ((scrollRight) || (scrollDown)) {
          sortSelected(scrollRight);
          int index = selectedIndex + 1;
          if (index >= selectedRegions.length) {
            index = 0;
          }
          if (index != selectedIndex) {
            blinkTimer = 0.0F;
            blinkOn = true;
            selectedIndex = index;
            setHint(getEventTitle(selectedLevels[selectedIndex]));
            focusRegion(selectedIndex, false);
          }
          scrollRight = false;
          scrollDown = false;
        }
        if ((scrollLeft) || (scrollUp)) {
          sortSelected(scrollLeft);
          int index = selectedIndex - 1;
          if (index < 0) {
            index = selectedRegions.length - 1;
          }
          if (index != selectedIndex) {
            blinkTimer = 0.0F;
            blinkOn = true;
            selectedIndex = index;
            setHint(getEventTitle(selectedLevels[selectedIndex]));
            focusRegion(selectedIndex, false);
          }
          scrollLeft = false;
          scrollUp = false;
        }
        break;
      // Camera mode scrolls 100 px per second while a key is held, clamped to the same map bounds
      // as focusRegion.
      case 1:
        if (scrollRight) {
          cameraX = ((int) (cameraX + 100.0F * t));
          if (cameraX + (App.screenWidth - 29) > 320) {
            cameraX = (320 - (App.screenWidth - 29));
          }
        }
        if (scrollLeft) {
          cameraX = ((int) (cameraX - 100.0F * t));
          if (cameraX < 0) {
            cameraX = 0;
          }
        }
        if (scrollUp) {
          cameraY = ((int) (cameraY - 100.0F * t));
          if (cameraY < 0) {
            cameraY = 0;
          }
        }
        if (scrollDown) {
          cameraY = ((int) (cameraY + 100.0F * t));
          if (cameraY + App.screenHeight > 240) {
            cameraY = (240 - App.screenHeight);
          }
        }
        break;
      case 2:
      case 3:
      case 4:
    }
    // Background first; map space is then entered by translating by the camera, and everything up
    // to the clouds is drawn in map coordinates before the translation is undone.
    g.setColor(33, 33, 45);

    g.fillRect(0, 0, App.screenWidth, App.screenHeight);
    g.setColor(255, 255, 255);
    g.translate(-cameraX, -cameraY);
    if (mapBackground != null) {
      g.drawImage(mapBackground, 0, 0, 0);
    }
    if (mapOverlay != null) {
      g.drawImage(mapOverlay, 160, 0, 0);
    }
    // Candidate markers appear only in the idle phase, after all arrows have settled.
    if ((selectedRegions != null) && (phase == 2)) {
      for (int i = 0; i < selectedRegions.length; i++) {
        g.drawImage(pointIcon, RegionMap.x[selectedRegions[i]],
            RegionMap.y[selectedRegions[i]], 0);
      }
    }
    if (phase == 1) {
      // Retracting arrows run from full to empty over 2 s: the argument falls from 1 to 0 and goes
      // through M.ease before drawing with shape B.
      float fraction = M.ease(6, 1.0F - phaseTimer / 2.0F);
      if (arrowSources != null) {
        for (int i = 0; i < arrowSources.length; i++) {
          if (arrowStates[i] == 1) {
            drawRegionArrow(g, arrowTargets[i], arrowSources[i], fraction, true);
          }
        }
      }
    } else if (phase == 0) {
      // Growing arrows: the argument rises from 0 to 1 over the same 2 s.
      float fraction = M.ease(6, phaseTimer / 2.0F);
      if (arrowSources != null) {
        for (int i = 0; i < arrowSources.length; i++) {
          if (arrowStates[i] == 0) {
            drawRegionArrow(g, arrowSources[i], arrowTargets[i], fraction,
                false);
          }
        }
      }
    }
    // Shown arrows are drawn at full length in every phase.
    if (arrowSources != null) {
      for (int i = 0; i < arrowSources.length; i++) {
        if (arrowStates[i] == 2) {
          drawRegionArrow(g, arrowSources[i], arrowTargets[i], 1.0F, false);
        }
      }
    }
    // No selection yet: a single candidate is selected automatically, several all get a position
    // marker; otherwise only the selected one is marked, while the blink is on.
    if ((selectedIndex == -1) && (phase == 2)) {
      if ((selectedRegions != null) && (selectedRegions.length == 1)) {
        selectedIndex = 0;
      } else if ((selectedRegions != null) && (selectedRegions.length > 1)) {
        for (int i = 0; i < selectedRegions.length; i++) {
          g.drawImage(positionIcon, RegionMap.x[selectedRegions[i]] - 3,
              RegionMap.y[selectedRegions[i]] - 3, 0);
        }
      }
    } else if ((blinkOn) && (phase == 2) &&
        (selectedRegions != null) &&
        (selectedRegions.length > selectedIndex)) {
      g.drawImage(positionIcon,
          RegionMap.x[selectedRegions[selectedIndex]] - 3,
          RegionMap.y[selectedRegions[selectedIndex]] - 3, 0);
    }
    // Clouds are drawn last in map space, so they pass over the arrows and markers.
    for (int i = 0; i < cloudX.length; i++) {
      g.drawImage(cloudImages[(i % 4)], cloudX[i], cloudY[i], 0);
    }
    g.translate(cameraX, cameraY);

    Graphics hudGraphics = g;

    // Header box; the clip keeps scrolling text inside x 4..156.
    if ((hintText != null) || (selectedIndex == -1)) {
      MessageBox.drawBorder(hudGraphics, 0, 0, 160, 30);
      hudGraphics.setClip(4, 0, 160 - 8, 30);
      if (selectedIndex == -1) {
        BitmapFont.fontMedium.drawAligned(hudGraphics,
            "<Choose a region>", 80, 4, 2);
      } else {
        BitmapFont.fontMedium.drawString(hudGraphics, hintText, 4 - hintScroll, 4);
        // Wide titles scroll: a second copy follows 30 px behind once the first has scrolled past
        // hintWidth - 100, so the box is never left empty.
        if (hintWidth >= 160 - 10) {
          if (hintScroll > hintWidth - 100) {
            BitmapFont.fontMedium.drawString(hudGraphics, hintText, 4 + hintWidth + 30 - hintScroll, 4);
          }
          // Scroll speed is 10 px per second, but at least 1 px per frame.
          int spd = (int) (t * 10.0F);
          if (spd <= 0) {
            spd = 1;
          }
          hintScroll += spd;
          // Wrap: the first copy takes over the second copy's place. Example: width 200 and scroll
          // 201 give -(230 - 201) = -29, so the first copy is drawn at 4 + 29 = 33, where the
          // second one was (4 + 200 + 30 - 201 = 33).
          if (hintScroll > hintWidth) {
            hintScroll = -(hintWidth + 30 - hintScroll);
          }
        }
        // A lone candidate tells the player that the fire key alone starts it; selectedRegions
        // must be non-null here.
        if (selectedRegions.length == 1) {
          BitmapFont.fontMedium.drawAligned(hudGraphics,
              "<Just type Fire>", 80, 4 + BitmapFont.fontMedium.charHeight, 2);
        }
      }
      hudGraphics.setClip(0, 0, App.screenWidth, App.screenHeight);
    }

    hudGraphics = g;

    // Right-hand soft bar at x 291, then one life icon per slot, 9 px apart from x 219.
    hudGraphics.drawImage(GameScreen.softBarImage, 291, 0, 0);
    hudGraphics.drawImage(lifeBarIcon, 208, 230, 0);
    for (int i = 0; i < PlayerProgress.slotCount; i++) {
      hudGraphics.drawImage(hpIcon, 219 + i * 9, 232, 0);
    }

    Graphics menuGraphics = hudGraphics;
    // While the game popup is up, only the hide key and, below rank 13, the extra icon are drawn;
    // otherwise the normal soft keys and the mode icon.
    if (GameScreen.popupVisible) {
      if (M.dialogs.popup == GameScreen.popup) {
        hudGraphics.drawImage(GameScreen.softImage, 294, 180, 0);
        hudGraphics.drawImage(GameScreen.softHideImage, 296, 183, 0);
        if (PlayerProgress.currentRank < 13) {
          hudGraphics.drawImage(GameScreen.softImage, 294, 11, 0);
          hudGraphics.drawImage(ominIcon, 296, 16, 0);
        }
      }
    } else {
      hudGraphics.drawImage(GameScreen.softImage, 294, 11, 0);
      hudGraphics.drawImage(GameScreen.softImage, 294, 180, 0);
      hudGraphics.drawImage(GameScreen.softMenuImage, 296, 183, 0);
      hudGraphics.drawImage(rankIcon, 296, 16, 0);
      switch (menuCommand) {
        case 0:
          hudGraphics.drawImage(startIcon, 278, 76, 0);
          break;
        case 1:
          // The move-map icon appears in camera mode only while the view is away from the selected
          // region.
          if (!focusRegion(selectedIndex, true)) {
            hudGraphics.drawImage(moveMapIcon, 278, 76, 0);
          }
          break;
        case 2:
        case 3:
        case 4:
          break;
      }
      // Menu: five buttons 31 px apart from x 20 inside a box at (53, 86); the selection frame
      // sits at 17 + 31 * menuIndex and the label is centred at x 93.
      if (isMenuActive()) {
        MessageBox.drawBorder(menuGraphics, 53, 86, 186, 54);
        menuGraphics.translate(53, 86);
        menuGraphics.drawImage(fightButton, 20, -2, 0);
        menuGraphics.drawImage(cameraButton, 51, -2, 0);
        menuGraphics.drawImage(rankButton, 82, -2, 0);
        menuGraphics.drawImage(infoButton, 113, -2, 0);
        menuGraphics.drawImage(taskButton, 144, -2, 0);
        switch (menuIndex) {
          case 0:
            BitmapFont.fontSmall.drawAligned(menuGraphics,
                "Fight", 93, 39, 2);
            menuGraphics.drawImage(selectIcon, 17 + menuIndex * 31, 5, 0);
            break;
          case 1:
            BitmapFont.fontSmall.drawAligned(menuGraphics,
                "Camera", 93, 39, 2);
            menuGraphics.drawImage(selectIcon, 17 + menuIndex * 31, 5, 0);
            break;
          case 2:
            BitmapFont.fontSmall.drawAligned(menuGraphics,
                "Tasks", 93, 39, 2);
            menuGraphics.drawImage(selectIcon, 17 + menuIndex * 31, 5, 0);
            break;
          case 3:
            BitmapFont.fontSmall.drawAligned(menuGraphics,
                "Description of the situation", 93,
                39, 2);
            menuGraphics.drawImage(selectIcon, 17 + menuIndex * 31, 5, 0);
            break;
          case 4:
            BitmapFont.fontSmall.drawAligned(menuGraphics,
                "Exit", 93, 39, 2);
            menuGraphics.drawImage(selectIcon, 17 + menuIndex * 31, 5, 0);
            break;
        }
        menuGraphics.translate(-53, -86);
        // Only state 2 counts down; when the 0.75 s run out the menu closes and the highlighted
        // entry is executed.
        if ((menuState != 5) && (menuState != 6)) {
          menuTimer -= t;
          if (menuTimer <= 0.0F) {
            menuState = 4;
            handleMenuCommand(menuIndex);
          }
        }
      }
    }
    // Runs once after activate: life slots are checked against GameScreen.elapsedDays before
    // anything else is shown that frame.
    if (GameScreen.kidnapPending) {
      GameScreen.kidnapPending = false;
      // No slots: the ransom dialog comes up right away.
      if (PlayerProgress.slotCount <= 0) {
        GameScreen.pendingAction = 16;
        M.dialogs.show("You fall into enemy hands! Fortunately, you can take out of captivity. To pay the ransom?",
            App.optionsRansom);
        return;
      }
      // A count at least as large as the slots left: all slots are lost, the counter is cleared
      // and saved, and the ransom dialog is shown.
      if (GameScreen.elapsedDays >= PlayerProgress.slotCount) {
        PlayerProgress.slotCount = 0;
        GameScreen.elapsedDays = 0L;
        M.app.saveRecord(0);
        GameScreen.pendingAction = 16;
        M.dialogs.show("What happened to you has for so long! By your inactivity, you become an easy target. \u00a0You fall victim of a kidnapping. with little hair, and all that is gone! Fortunately, you can still pay the ransom. If you do not, the campaign will have to start from scratch. You decide to pay the kidnappers?",
            App.optionsRansom);
        return;
      }
      // Otherwise each counted unit costs one slot. Example: 5 slots and elapsedDays 2 leave 3
      // slots and queue a message naming 2.
      if (GameScreen.elapsedDays > 0L) {
        long kidnapCount = GameScreen.elapsedDays;
        PlayerProgress.slotCount = ((byte) (int) (PlayerProgress.slotCount -
            GameScreen.elapsedDays));
        GameScreen.elapsedDays = 0L;
        M.app.saveRecord(0);
        addMessage(new StringBuffer().append(
                "What happened to you has for so long! By your inactivity, you become an easy target. \u00a0You fall victim")
            .append(kidnapCount)
            .append(
                "\u00a0coup/s. I still play but Embrace and be active, because as you shoot the duck!")
            .toString(), (byte) 0);
      }
    } else if ((phase == 2) && (M.dialogs.popup == null)) {
      // First visit only: bit 0x2 of menuFlags records that the help text was shown; adding 2 sets
      // it because the bit was clear.
      if ((M.app.menuFlags & 0x2) == 0) {
        M.app.menuFlags += 2;
        M.app.saveHints();
        M.dialogs.show(
            "In campaign mode you fight for rightful Poland in Europe. Use the upper function key to see your military rank and tasks that separate you from the promotion. Lower soft key you can switch between modes: selection of area activities, camera, tasks, and information. Choose the direction of the attack perform by using the joystick, approving key Fire. Remember that on what direction you choose may depend on the fate of the whole war!");
        return;
      }
      // Shows the head of the message queue in the dialog its type selects. The entry stays queued
      // until handleKey removes it on an answer, and this branch only runs while M.dialogs.popup
      // is null.
      if ((messages != null) && (messages.length > 0)) {
        switch (messageTypes[0]) {
          case 1:
            GameScreen.pendingAction = 16;
            M.dialogs.show(messages[0], App.optionsRansom);
            return;
          // Types 2 and 5 fall through to the dialog with the rank image below; 5 also sets
          // pendingAction 99, so confirming it restarts the campaign.
          case 2:
            break;
          case 3:
            GameScreen.pendingAction = 18;
            M.dialogs.show(messages[0], App.optionsInfo);
            return;
          case 4:
            M.dialogs.show(messages[0], App.optionsTask, bicoIcon,
                BitmapFont.defaultFont, BitmapFont.currentFont);
            return;
          case 5:
            GameScreen.pendingAction = 99;
            break;
          // Types 6 to 11 each show the image of one weapon from WeaponData beside the text.
          case 6:
            M.dialogs.show(messages[0], App.optionsTask,
                M.loadImage(
                    WeaponData.getWeaponImageName(28)),
                BitmapFont.defaultFont, BitmapFont.currentFont);
            return;
          case 7:
            M.dialogs.show(messages[0], App.optionsTask,
                M.loadImage(
                    WeaponData.getWeaponImageName(26)),
                BitmapFont.defaultFont, BitmapFont.currentFont);
            return;
          case 8:
            M.dialogs.show(messages[0], App.optionsTask,
                M.loadImage(
                    WeaponData.getWeaponImageName(29)),
                BitmapFont.defaultFont, BitmapFont.currentFont);
            return;
          case 9:
            M.dialogs.show(messages[0], App.optionsTask,
                M.loadImage(
                    WeaponData.getWeaponImageName(27)),
                BitmapFont.defaultFont, BitmapFont.currentFont);
            return;
          case 10:
            M.dialogs.show(messages[0], App.optionsTask,
                M.loadImage(
                    WeaponData.getWeaponImageName(30)),
                BitmapFont.defaultFont, BitmapFont.currentFont);
            return;
          case 11:
            M.dialogs.show(messages[0], App.optionsTask,
                M.loadImage(
                    WeaponData.getWeaponImageName(25)),
                BitmapFont.defaultFont, BitmapFont.currentFont);
            return;
          // Type 12 ignores the queued placeholder and shows statusText.
          case 12:
            M.dialogs.show(statusText, App.optionsTask);
            return;
          case 13:
            M.dialogs.show(messages[0], App.optionsTask);
            return;
          default:
            M.dialogs.show(messages[0], App.optionsTask);
            return;
        }
        M.dialogs.show(messages[0], App.optionsTask,
            PlayerProgress.rankImage, BitmapFont.defaultFont,
            BitmapFont.currentFont);
        return;
      }
      // Queue empty: the lowest mission marked 2 is resolved as won with sms true, and
      // updateRegionState animates its result before the next one is taken.
      for (int i = 0; i < 82; i++) {
        if (regionStatus[i] == 2) {
          currentRegion = i;
          resolveBattle(i, true, true);
          setHint(getEventTitle(currentRegion));
          updateRegionState();
          return;
        }
      }
      // Nothing left: reopen the game popup if it was visible, otherwise let key -5 act through
      // dialogPending.
      if (GameScreen.popupVisible) {
        M.dialogs.show(GameScreen.popup);
      } else {
        this.dialogPending = true;
      }
    }
  }

  /**
   * Share of 57 counted missions that are won. Missions 10 and 15, and 11 and 14, are alternatives
   * for the same region and count once per pair. Count: 9 + 1 + 1 + 2 + 6 + 4 + 5 + 3 + 17 + 9 =
   * 57, so winning all of them gives 1.0.
   */
  public static float getCompletionRatio() {
    int solved = 0;
    for (int id = 1; id <= 9; id++)
      if (regionStatus[id] == 1) solved++;
    if ((regionStatus[10] == 1) || (regionStatus[15] == 1)) solved++;
    if ((regionStatus[11] == 1) || (regionStatus[14] == 1)) solved++;
    for (int id = 12; id <= 13; id++) {
      if (regionStatus[id] == 1) solved++;
    }
    for (int id = 16; id <= 21; id++) {
      if (regionStatus[id] == 1) solved++;
    }
    for (int id = 25; id <= 28; id++) {
      if (regionStatus[id] == 1) solved++;
    }
    for (int id = 31; id <= 35; id++) {
      if (regionStatus[id] == 1) solved++;
    }
    for (int id = 38; id <= 40; id++) {
      if (regionStatus[id] == 1) solved++;
    }
    for (int id = 44; id <= 60; id++) {
      if (regionStatus[id] == 1) solved++;
    }
    for (int id = 73; id <= 81; id++) {
      if (regionStatus[id] == 1) {
        solved++;
      }
    }
    return solved / 57.0F;
  }


  /**
   * Task progress over the first 13 ranks: all tasks of the ranks below the current one (capped at
   * 13) plus the completed tasks of the current rank, over the total of those 13 ranks. Example:
   * ranks 0 and 1 with 3 and 4 tasks, at rank 2 with one task done, give 3 + 4 + 1 = 8 done.
   */
  public static float getProgress() {
    int done = 0;
    int all = 0;
    byte rank = PlayerProgress.currentRank;
    if (rank > 13) {
      rank = 13;
    }
    for (int i = 0; i < rank; i++) {
      done += PlayerProgress.taskTitles[i].length;
    }
    for (int i = 0; i < 13; i++) {
      all += PlayerProgress.taskTitles[i].length;
    }
    // At rank 13 or above the current rank's tasks are not added, since the capped loop already
    // counts all 13 ranks.
    if (PlayerProgress.currentRank < 13) {
      for (int i = 0; i < PlayerProgress.taskTitles[PlayerProgress.currentRank].length; i++) {
        if (PlayerProgress.taskCompleted[i]) {
          done++;
        }
      }
    }
    return (float) done / all;
  }

  /**
   * Pauses drawing; all state stays as it is.
   */
  public final void stop() {
    running = false;
  }

  /**
   * Restarts the frame clock before drawing resumes, so the pause is not counted as frame time.
   */
  public final void start() {
    lastFrameTime = System.currentTimeMillis();
    running = true;
  }

  /**
   * Handles a key press. The first switch covers dialog answers, soft keys and key -5; the second
   * covers the four direction keys.
   */
  public final void handleKey(int key) {
    // Every key redraws the open dialog first.
    M.dialogs.redrawPopup();
    // All keys are ignored while arrows animate.
    if (phase != 2) {
      return;
    }
    switch (key) {
      // First answer code (Integer.MIN_VALUE). The options array identifies which dialog was open
      // and is read before the dialog is closed.
      case -2147483648:
        if (M.dialogs.popup == null) {
          return;
        }
        String[] texts = M.dialogs.popup.options;
        M.dialogs.closeDialog();
        dialogPending = false;
        // On the exit question this answer stays in the game and reopens the menu on the exit
        // entry.
        if (texts == App.optionsYesNo) {
          switch (GameScreen.pendingAction) {
            case 17:
              openMenu(4);
              break;
          }
        } else if ((texts == App.optionsInfo) || (texts == App.optionsRansom)) {
          GameScreen.sendSms(texts);
        } else if (texts == App.optionsTask) {
          // pendingAction 99 comes from the campaign-finished message: the whole campaign
          // restarts.
          if (GameScreen.pendingAction == 99) {
            GameScreen.pendingAction = 0;
            reset();
            startNewGame();
            currentRegion = 0;
            messages = new String[0];
            pendingMode = 0;
            // Mission 1 is marked for automatic resolution, so the idle loop resolves training at
            // once; resolveBattle moves past it only if the rank is already above 0.
            regionStatus[1] = 2;
            M.app.saveRecord(4);
            M.app.storeSlot(1, 2);
            M.app.setScreen(2);
            return;
          } else if (GameScreen.pendingAction == 20) {
            GameScreen.pendingAction = 0;
            openMenu(3);
            return;
          } else {
            // Plain acknowledgement: drop the shown message, then report a newly passed task or,
            // when all tasks of the rank are done, promote. The popup's mode is kept or reset to 4
            // or 5.
            removeFirstMessage();
            String taskName = PlayerProgress.checkTasksCompleted();
            if (taskName != null) {
              addMessage(new StringBuffer().append("You passed the task: ")
                  .append(taskName).toString(), (byte) 13);
              GameScreen.popup.setMode(
                  GameScreen.popup.getMode(), 0);
            } else if (PlayerProgress.allTasksDone()) {
              String unlocked = PlayerProgress.advanceRank();
              if (GameScreen.popup.getMode() == 4) {
                GameScreen.popup.setMode(4, 0);
              } else {
                GameScreen.popup.setMode(5, 0);
              }
              if (unlocked == null) {
                addMessage(new StringBuffer().append(
                    "PROMOTION!\n You passed all the tasks of the degree:")
                    .append(
                        PlayerProgress.getRankName(
                            PlayerProgress.currentRank))
                    .toString(), (byte) 2);
              } else {
                addMessage(new StringBuffer().append(
                    "PROMOTION!\n You passed all the tasks of the degree:")
                    .append(
                        PlayerProgress.getRankName(
                            PlayerProgress.currentRank))
                    .append("\nZyska\u0142e\u015b mo\u017cliwo\u015b\u0107 korzystania z: ")
                    .append(unlocked).toString(), (byte) 2);
              }
              // Promotion to rank 1 while training region 26 is still offered resolves mission 1
              // as won right away.
              if ((PlayerProgress.currentRank == 1) &&
                  (isSelected(26))) {
                currentRegion = 1;
                resolveBattle(currentRegion, true, false);
                updateRegionState();
              }
            }
          }
        }
        break;
      // Second answer code (Integer.MIN_VALUE + 1).
      case -2147483647:
        if (M.dialogs.popup == null) {
          return;
        }
        texts = M.dialogs.popup.options;
        M.dialogs.closeDialog();
        dialogPending = false;
        if (texts == App.optionsYesNo) {
          switch (GameScreen.pendingAction) {
            case 17:
              // Leaving the game from the exit question.
              M.app.storeSlot(1, 2);
              M.app.setScreen(2);
          }
        } else if (texts == App.optionsRansom) {
          // Declining the ransom ends the campaign: campaign state and profile are reset.
          reset();
          M.app.saveRecord(4);
          M.progress.resetProfile();
          M.app.storeSlot(1, 2);
          M.app.setScreen(2);
        } else if (texts == App.optionsInfo) {
          switch (GameScreen.pendingAction) {
            case 15:
              M.dialogs.show(
                  GameScreen.popup);
              break;
            // Declining the intelligence offer only drops it; pendingAction 15 reopens the game
            // popup instead.
            case 18:
              removeFirstMessage();
          }
        }
        break;
      // Key -7 opens the task popup in mode 5.
      case -7:
        GameScreen.popup.setMode(5, 0);
        GameScreen.popupVisible = true;
        M.dialogs.show(
            GameScreen.popup);
        break;
      // Key -6 opens or advances the menu and cancels any held direction.
      case -6:
        menuNext();
        scrollRight = (this.scrollDown = this.scrollUp = scrollLeft = false);
        break;
      case -5:
        // Key -5 acts only after the idle loop has set dialogPending.
        if (dialogPending) {
          // With the menu open, the highlighted entry runs immediately.
          if (isMenuActive()) {
            menuState = 4;
            handleMenuCommand(menuIndex);
          } else {
            // With no region chosen, only a prompt to choose is shown.
            if (selectedIndex < 0) {
              M.dialogs.show(
                  "Select a region action!");
              break;
            }
            switch (menuCommand) {
              case 0:
                // Battle setup runs while holding M.app.lock.
                synchronized (M.app.lock) {
                  int[] config;
                  // Missions 0 and 1 grant weapons 15 and 20 before the battle.
                  if (selectedLevels[selectedIndex] <= 1) {
                    M.progress.grantWeapon(15, 2);
                    M.progress.grantWeapon(20, 100);
                  }
                  // Enemy setup of the battle for the chosen mission
                  switch (selectedLevels[selectedIndex]) {
                    // Each mission number has its own 13-value configuration passed to
                    // GameScreen.startFromConfig; unknown numbers use the default row.
                    case 1:
                      config = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0,
                          1, 2000, 0};
                      break;
                    case 2:
                      config = new int[]{1, 2, 1, 1, 1, 1, 1, 1, 1, 0,
                          1, 2000, 12};
                      break;
                    case 3:
                      config = new int[]{1, 1, 2, 1, 1, 1, 1, 1, 1, 0,
                          1, 2500, 12};
                      break;
                    case 4:
                      config = new int[]{1, 2, 2, 1, 1, 1, 1, 1, 1, 0,
                          1, 2000, 17};
                      break;
                    case 5:
                      config = new int[]{1, 3, 1, 1, 1, 1, 1, 1, 1, 0,
                          1, 3000, 17};
                      break;
                    case 6:
                      config = new int[]{1, 2, 2, 2, 1, 1, 1, 1, 1, 0,
                          1, 2500, 6};
                      break;
                    case 7:
                      config = new int[]{1, 3, 2, 2, 1, 1, 1, 1, 1, 0,
                          1, 2000, 6};
                      break;
                    case 8:
                      config = new int[]{1, 4, 1, 1, 1, 1, 1, 1, 1, 0,
                          1, 1000, 2};
                      break;
                    case 9:
                      config = new int[]{1, 3, 1, 1, 1, 1, 1, 1, 1, 0,
                          1, 1000, 2};
                      break;
                    case 10:
                      config = new int[]{2, 3, 2, 1, 1, 1, 1, 1, 1, 0,
                          1, 1000, 2};
                      break;
                    case 11:
                      config = new int[]{1, 3, 1, 1, 1, 1, 1, 1, 1, 0,
                          1, 1000, 2};
                      break;
                    case 12:
                      config = new int[]{1, 3, 2, 1, 1, 1, 1, 1, 1, 0,
                          1, 1000, 2};
                      break;
                    case 13:
                      config = new int[]{2, 4, 2, 1, 1, 1, 1, 1, 1, 0,
                          1, 1000, 2};
                      break;
                    case 14:
                      config = new int[]{1, 4, 2, 2, 1, 1, 1, 1, 1, 0,
                          1, 1000, 2};
                      break;
                    case 15:
                      config = new int[]{2, 4, 2, 2, 2, 1, 1, 1, 1, 0,
                          1, 1000, 2};
                      break;
                    case 16:
                      config = new int[]{1, 4, 2, 2, 1, 1, 1, 1, 1, 0,
                          1, 1500, 2};
                      break;
                    case 17:
                      config = new int[]{2, 5, 2, 2, 2, 2, 1, 1, 1, 0,
                          1, 1500, 2};
                      break;
                    case 18:
                      config = new int[]{2, 5, 2, 1, 1, 1, 1, 1, 1, 0,
                          1, 1500, 2};
                      break;
                    case 19:
                      config = new int[]{1, 2, 2, 2, 1, 1, 1, 1, 1, 0,
                          1, 4000, 18};
                      break;
                    case 20:
                      config = new int[]{2, 2, 2, 2, 2, 1, 1, 1, 1, 5,
                          1, 4000, 18};
                      break;
                    case 21:
                      config = new int[]{1, 2, 2, 2, 1, 1, 1, 1, 1, 5,
                          1, 4000, 18};
                      break;
                    case 22:
                      config = new int[]{2, 3, 2, 2, 1, 1, 1, 1, 1, 5,
                          2, 4000, 18};
                      break;
                    case 23:
                      config = new int[]{3, 3, 2, 2, 2, 1, 1, 1, 1,
                          10, 3, 4000, 18};
                      break;
                    case 24:
                      config = new int[]{2, 3, 2, 2, 2, 1, 1, 1, 1,
                          10, 3, 4000, 18};
                      break;
                    case 25:
                      config = new int[]{3, 4, 3, 2, 1, 1, 1, 1, 1,
                          15, 5, 4000, 18};
                      break;
                    case 26:
                      config = new int[]{2, 2, 2, 2, 1, 1, 1, 1, 1,
                          20, 3, 2000, 9};
                      break;
                    case 27:
                      config = new int[]{2, 2, 2, 2, 1, 1, 1, 1, 1,
                          20, 3, 2500, 9};
                      break;
                    case 28:
                      config = new int[]{3, 3, 2, 2, 2, 1, 1, 1, 1,
                          20, 3, 2000, 9};
                      break;
                    case 29:
                      config = new int[]{3, 3, 2, 2, 2, 1, 1, 1, 1,
                          20, 3, 2000, 9};
                      break;
                    case 30:
                      config = new int[]{4, 4, 2, 2, 2, 2, 1, 1, 1,
                          20, 3, 2500, 9};
                      break;
                    case 31:
                      config = new int[]{4, 4, 3, 2, 2, 1, 1, 1, 1,
                          20, 3, 3000, 9};
                      break;
                    case 32:
                      config = new int[]{3, 2, 3, 2, 1, 1, 1, 1, 1,
                          15, 2, 4000, 1};
                      break;
                    case 33:
                      config = new int[]{4, 3, 3, 2, 2, 1, 1, 1, 1,
                          15, 2, 4000, 1};
                      break;
                    case 34:
                      config = new int[]{2, 3, 3, 2, 1, 1, 1, 1, 1,
                          15, 2, 4000, 1};
                      break;
                    case 35:
                      config = new int[]{3, 4, 3, 2, 2, 1, 1, 1, 1,
                          15, 2, 4000, 1};
                      break;
                    case 36:
                      config = new int[]{4, 4, 3, 2, 2, 2, 1, 1, 1,
                          15, 3, 5000, 1};
                      break;
                    case 37:
                      config = new int[]{4, 4, 3, 2, 2, 1, 1, 1, 1,
                          15, 3, 5000, 1};
                      break;
                    case 38:
                      config = new int[]{3, 5, 3, 3, 2, 2, 1, 1, 1,
                          15, 3, 6000, 1};
                      break;
                    case 39:
                      config = new int[]{5, 3, 2, 2, 2, 1, 1, 1, 1,
                          6, 1, 2000, 4};
                      break;
                    case 40:
                      config = new int[]{6, 3, 2, 2, 2, 1, 1, 1, 1,
                          12, 3, 1500, 4};
                      break;
                    case 41:
                      config = new int[]{6, 3, 2, 2, 2, 1, 1, 1, 1, 5,
                          1, 2500, 4};
                      break;
                    case 42:
                      config = new int[]{6, 2, 2, 2, 2, 1, 1, 1, 1,
                          10, 3, 2000, 4};
                      break;
                    case 43:
                      config = new int[]{5, 2, 2, 2, 2, 2, 1, 1, 1, 7,
                          3, 2500, 4};
                      break;
                    case 44:
                      config = new int[]{2, 7, 2, 2, 2, 2, 1, 1, 1,
                          10, 3, 3000, 4};
                      break;
                    case 45:
                      config = new int[]{4, 3, 2, 2, 2, 2, 2, 1, 1,
                          15, 3, 3000, 4};
                      break;
                    case 46:
                      config = new int[]{1, 4, 2, 2, 2, 2, 2, 1, 1,
                          20, 3, 3000, 4};
                      break;
                    case 47:
                      config = new int[]{3, 4, 2, 2, 2, 2, 2, 2, 1,
                          15, 3, 2500, 4};
                      break;
                    case 48:
                      config = new int[]{3, 5, 3, 2, 2, 2, 2, 1, 1,
                          20, 3, 3000, 4};
                      break;
                    case 49:
                      config = new int[]{2, 3, 2, 2, 2, 1, 1, 1, 1,
                          10, 2, 1500, 19};
                      break;
                    case 50:
                      config = new int[]{2, 3, 2, 2, 2, 1, 1, 1, 1,
                          10, 2, 1500, 19};
                      break;
                    case 51:
                      config = new int[]{1, 4, 2, 2, 2, 1, 1, 1, 1,
                          10, 2, 1500, 19};
                      break;
                    case 52:
                      config = new int[]{2, 4, 2, 2, 2, 2, 1, 1, 1,
                          10, 2, 1500, 19};
                      break;
                    case 53:
                      config = new int[]{3, 5, 2, 2, 2, 1, 1, 1, 1,
                          10, 2, 1500, 19};
                      break;
                    case 54:
                      config = new int[]{4, 3, 2, 2, 2, 2, 1, 1, 1,
                          10, 2, 1500, 19};
                      break;
                    case 55:
                      config = new int[]{5, 2, 2, 2, 2, 2, 1, 1, 1,
                          10, 3, 1500, 19};
                      break;
                    case 56:
                      config = new int[]{3, 5, 2, 2, 2, 2, 2, 1, 1,
                          15, 3, 2000, 19};
                      break;
                    case 57:
                      config = new int[]{4, 6, 2, 2, 2, 2, 2, 2, 1,
                          15, 3, 2000, 19};
                      break;
                    case 58:
                      config = new int[]{3, 4, 2, 2, 2, 1, 1, 1, 1,
                          10, 2, 2500, 3};
                      break;
                    case 59:
                      config = new int[]{3, 4, 2, 2, 2, 1, 1, 1, 1,
                          10, 2, 2500, 3};
                      break;
                    case 60:
                      config = new int[]{3, 4, 2, 2, 1, 1, 1, 1, 1,
                          10, 2, 2500, 3};
                      break;
                    case 61:
                      config = new int[]{3, 3, 2, 2, 2, 1, 1, 1, 1,
                          10, 2, 2500, 3};
                      break;
                    case 62:
                      config = new int[]{5, 2, 2, 2, 2, 1, 1, 1, 1,
                          10, 2, 2500, 3};
                      break;
                    case 63:
                      config = new int[]{3, 3, 3, 2, 1, 1, 1, 1, 1,
                          10, 2, 3000, 3};
                      break;
                    case 64:
                      config = new int[]{2, 3, 3, 2, 1, 1, 1, 1, 1,
                          10, 2, 3000, 3};
                      break;
                    case 65:
                      config = new int[]{2, 2, 3, 2, 1, 1, 1, 1, 1,
                          10, 2, 3000, 3};
                      break;
                    case 66:
                      config = new int[]{3, 3, 3, 2, 1, 1, 1, 1, 1,
                          10, 2, 3000, 3};
                      break;
                    case 67:
                      config = new int[]{3, 3, 3, 2, 2, 1, 1, 1, 1,
                          15, 2, 3000, 3};
                      break;
                    case 68:
                      config = new int[]{2, 3, 3, 2, 2, 1, 1, 1, 1,
                          15, 3, 3500, 3};
                      break;
                    case 69:
                      config = new int[]{3, 3, 3, 2, 2, 1, 1, 1, 1,
                          15, 3, 3500, 3};
                      break;
                    case 70:
                      config = new int[]{3, 4, 3, 2, 2, 2, 1, 1, 1,
                          15, 3, 3500, 3};
                      break;
                    case 71:
                      config = new int[]{2, 4, 3, 2, 2, 2, 1, 1, 1,
                          15, 3, 3500, 3};
                      break;
                    case 72:
                      config = new int[]{2, 4, 3, 2, 2, 2, 1, 1, 1,
                          20, 3, 3500, 3};
                      break;
                    case 73:
                      config = new int[]{4, 4, 3, 3, 2, 2, 1, 1, 1,
                          15, 3, 6000, 3};
                      break;
                    case 74:
                      config = new int[]{4, 4, 3, 3, 2, 2, 2, 1, 1,
                          20, 3, 6000, 3};
                      break;
                    case 75:
                      config = new int[]{4, 5, 3, 3, 2, 2, 2, 2, 1,
                          20, 3, 6000, 3};
                      break;
                    case 76:
                      config = new int[]{5, 7, 3, 3, 3, 2, 2, 1, 1,
                          20, 4, 7000, 3};
                      break;
                    case 77:
                      config = new int[]{3, 6, 3, 3, 2, 2, 2, 1, 1, 8,
                          1, 7000, 5};
                      break;
                    case 78:
                      config = new int[]{4, 6, 3, 3, 3, 2, 2, 1, 1,
                          30, 3, 7000, 5};
                      break;
                    case 79:
                      config = new int[]{5, 7, 3, 3, 3, 2, 2, 1, 1,
                          15, 3, 7000, 5};
                      break;
                    case 80:
                      config = new int[]{6, 7, 3, 3, 3, 3, 2, 2, 2,
                          30, 3, 8000, 5};
                      break;
                    case 81:
                      config = new int[]{7, 7, 4, 4, 4, 3, 3, 3, 2,
                          35, 3, 10000, 13};
                      break;
                    default:
                      config = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0,
                          1, 1000, 0};
                  }
                  GameScreen.startFromConfig(
                      config);
                  // Battle counters restart, pendingMode is cleared, and currentRegion records the
                  // mission so activate can resolve it once pendingMode is 1 or 2.
                  Battle.battleCounter = 0;
                  Battle.battleNumber = 1;
                  pendingMode = 0;
                  currentRegion = selectedLevels[selectedIndex];
                  M.app.storeSlot(1,
                      M.saveSlot);
                }
                M.app.setScreen(4);
                break;
              // Camera mode: key -5 recentres on the selection and stops scrolling.
              case 1:
                if (selectedIndex >= 0) {
                  focusRegion(selectedIndex, false);
                }
                scrollLeft = false;
                scrollRight = false;
                scrollDown = false;
                scrollUp = false;
            }
          }
        }
        break;
    }
    switch (key) {
      // Right: next menu entry while the menu is open, otherwise scroll or step right.
      case -4:
        if (isMenuActive()) {
          menuNext();
        } else {
          scrollRight = true;
        }
        break;
      // Left: previous menu entry with wrap from 0 to 4 while the menu is open, otherwise scroll
      // or step left.
      case -3:
        if (isMenuActive()) {
          if (menuState == 4) {
            menuIndex = menuCommand;
          }
          menuState = 5;
          menuIndex -= 1;
          if (menuIndex < 0) {
            menuIndex = 4;
          }
        } else {
          scrollLeft = true;
        }
        break;
      // Up and down always set their flags, even with the menu open.
      case -2:
        scrollDown = true;
        break;
      case -1:
        scrollUp = true;
    }
  }

  /**
   * Key release: menu keys start the auto-confirm countdown, and direction keys stop scrolling.
   */
  public final void handleKeyRelease(int key) {
    switch (key) {
      case -6:
        resumeMenu();
        break;
      case -4:
        if (isMenuActive()) {
          resumeMenu();
        }
        scrollRight = false;
        break;
      case -3:
        if (isMenuActive()) {
          resumeMenu();
        }
        scrollLeft = false;
        break;
      case -2:
        scrollDown = false;
        break;
      case -1:
        scrollUp = false;
    }
  }

  /**
   * Handles the result of a dialog action that needs confirmation. On success pendingAction picks
   * the effect; otherwise the dialog is replaced by a retry prompt that offers GameScreen.smsTexts
   * as options when it is set.
   */
  public final void handleDialogResult(boolean confirmed) {
    if (confirmed) {
      switch (GameScreen.pendingAction) {
        // 15: apply the task reward at the popup cursor and save; when that returns false, run the
        // same task and promotion checks as the acknowledgement in handleKey. This path returns
        // without the common save below.
        case 15:
          if (currentRegion < 0) {
            currentRegion = 0;
          }
          boolean rewarded = PlayerProgress.applyTaskReward(PlayerProgress.currentRank, GameScreen.popup.getCursor());
          M.app.saveRecord(0);
          if (!rewarded) {
            String taskName = PlayerProgress.checkTasksCompleted();
            if (taskName != null) {
              addMessage(new StringBuffer().append("You passed the task: ").append(taskName).toString(), (byte) 13);
              GameScreen.popup.setMode(GameScreen.popup.getMode(), 0);
            } else if (PlayerProgress.allTasksDone()) {
              String unlocked = PlayerProgress.advanceRank();
              if (GameScreen.popup.getMode() == 4) {
                GameScreen.popup.setMode(4, 0);
              } else {
                GameScreen.popup.setMode(5, 0);
              }
              if (unlocked == null) {
                addMessage(new StringBuffer().append("PROMOTION!\n You passed all the tasks of the degree:").append(PlayerProgress.getRankName(PlayerProgress.currentRank)).toString(), (byte) 2);
              } else {
                addMessage(new StringBuffer().append("PROMOTION!\n You passed all the tasks of the degree:").append(PlayerProgress.getRankName(PlayerProgress.currentRank)).append("\nZyska\u0142e\u015b mo\u017cliwo\u015b\u0107 korzystania z: ").append(unlocked).toString(), (byte) 2);
              }
            }
          }
          M.dialogs.closeDialog();
          return;
        // 16: the ransom is paid: five slots, counter cleared, capture message dropped.
        case 16:
          PlayerProgress.slotCount = 5;
          GameScreen.elapsedDays = 0L;
          removeFirstMessage();
          break;
        // 18: the intelligence offer is accepted: drop it and queue a hint. The tests run in order
        // and the first match decides which stage's offer this was; variant then picks the text.
        case 18:
          removeFirstMessage();
          if (currentRegion == 73) {
            switch (variant) {
              case 0:
                addMessage("Of your test results are in: The march on Paris", (byte) 0);
                break;
              case 1:
                addMessage("Of your test results are in: Central France", (byte) 0);
            }
          } else if (currentRegion == 51) {
            switch (variant) {
              case 0:
                addMessage("Our spy reports that the mine is located in the Belarusian mines", (byte) 0);
                break;
              case 1:
                addMessage("Our spy reports that the mine is located in Russian mines 1", (byte) 0);
                break;
              case 2:
                addMessage("Our spy reports that the mine is located in Russian mines 2", (byte) 0);
                break;
              case 3:
                addMessage("Our spy reports that the mine is located in Donetsk county of industrial", (byte) 0);
            }
          } else if (regionStates[42] == 0) {
            switch (variant) {
              case 0:
                addMessage("You are interested in a research center located on Corsica", (byte) 0);
                break;
              case 1:
                addMessage("Interesting you research center is located on Sardinia", (byte) 0);
                break;
              case 2:
                addMessage("Interesting you research center is located on Sicily", (byte) 0);
            }
          } else if (countRegionType(2) == 0) {
            switch (variant) {
              case 0:
                addMessage("Of your tests are conducted on the front: Episode Czech front", (byte) 0);
                break;
              case 1:
                addMessage("Of your tests are conducted on the front: Episode Hungarian front", (byte) 0);
            }
          } else if (regionStates[8] == 0) {
            switch (variant) {
              case 0:
                addMessage("Searched immediately catch the person doing the mission colossus with feet of clay", (byte) 0);
                break;
              case 1:
                addMessage("Searched immediately catch the person doing the mission: to cut off Russia from the baltic sea", (byte) 0);
                break;
              case 2:
                addMessage("Searched immediately catch the person doing the mission: to explore the liberation of Estonia.", (byte) 0);
                break;
              case 3:
                addMessage("Searched immediately catch the person doing the mission: Late liberation of Latvia", (byte) 0);
            }
          } else if (variant == 0) {
            addMessage("An interesting technology is in the area of \u200b\u200bYugoslavia. You should first complete the mission: Raise Yugoslavia", (byte) 0);
          } else {
            addMessage("An interesting technology is in Romania. You should first complete the mission: Deliver Romania", (byte) 0);
          }
          break;
        default:
          M.dialogs.closeDialog();
          return;
      }
      // Common tail for 16 and 18: save, then close the dialog.
      M.app.saveRecord(4);
      M.app.storeSlot(1, 5);
      M.dialogs.closeDialog();
    } else {
      M.dialogs.closeDialog();
      if (GameScreen.smsTexts != null) {
        M.dialogs.show(
            "Failed to send SMS. Try free again?",
            GameScreen.smsTexts);
      } else {
        M.dialogs.show(
            "Failed to send SMS. Please try again...");
      }
    }
  }

  /**
   * Writes the state in the fixed order load reads back: version 1, owners, phase and timer,
   * arrows, candidates, selection, statusText, message queue, mode, variant, currentRegion, five
   * offensive flags, 82 mission results, camera, and header.
   */
  public final void save(ByteArrayOutputStream stream) {
    M.writeNumber(stream, 1L, 4);
    int stateCount;
    if (regionStates == null) {
      stateCount = 0;
    } else {
      stateCount = regionStates.length;
    }
    M.writeNumber(stream, stateCount, 4);
    for (int i = 0; i < stateCount; i++) {
      stream.write(regionStates[i]);
    }
    stream.write(phase);
    M.writeFloat(stream, phaseTimer);
    // Freed arrow slots (state 3) are not written, so the saved list is compacted and the count
    // matches the entries that follow.
    int count = 0;
    if (arrowSources != null) {
      for (int i = 0; i < arrowSources.length; i++) {
        if (arrowStates[i] != 3) {
          count++;
        }
      }
    }
    M.writeNumber(stream, count, 4);
    for (int i = 0; i < arrowSources.length; i++) {
      if (arrowStates[i] != 3) {
        stream.write(arrowSources[i]);
        stream.write(arrowTargets[i]);
        stream.write(arrowStates[i]);
      }
    }
    int regionCount;
    if (selectedRegions == null) {
      regionCount = 0;
    } else {
      regionCount = selectedRegions.length;
    }
    M.writeNumber(stream, regionCount, 4);
    for (int i = 0; i < regionCount; i++) {
      stream.write(selectedRegions[i]);
      stream.write(selectedLevels[i]);
    }
    M.writeNumber(stream, selectedIndex, 4);

    M.writeString(stream, statusText);

    int messageCount;
    if (messages == null) {
      messageCount = 0;
    } else {
      messageCount = messages.length;
    }
    M.writeNumber(stream, messageCount, 4);
    for (int i = 0; i < messageCount; i++) {
      M.writeString(stream, messages[i]);
      stream.write(messageTypes[i]);
    }
    // Single bytes: stream.write keeps only the low 8 bits of its argument.
    stream.write(menuCommand);
    stream.write(variant);
    M.writeNumber(stream, currentRegion, 4);
    if (finnishOffensive) {
      stream.write(1);
    } else {
      stream.write(0);
    }
    if (greekOffensive) {
      stream.write(1);
    } else {
      stream.write(0);
    }
    if (germanOffensive) {
      stream.write(1);
    } else {
      stream.write(0);
    }
    if (italianOffensive) {
      stream.write(1);
    } else {
      stream.write(0);
    }
    if (frenchOffensive) {
      stream.write(1);
    } else {
      stream.write(0);
    }
    // The result count is stored so load can accept a different array size.
    M.writeNumber(stream, 82L, 4);
    for (int i = 0; i < 82; i++) {
      stream.write(regionStatus[i]);
    }
    M.writeNumber(stream, cameraX, 4);
    M.writeNumber(stream, cameraY, 4);
    // Flag byte 1 means a title and its scroll values follow; 0 means hintText was null.
    if (hintText == null) {
      stream.write(0);
    } else {
      stream.write(1);
      M.writeString(stream, hintText);
      M.writeNumber(stream, hintScroll, 4);
      M.writeNumber(stream, hintWidth, 4);
    }
  }

  /**
   * Reads the layout written by save. Owners and mission results go into fixed 52- and 82-entry
   * arrays: extra stored entries are read and dropped, missing ones stay 0. Version 0 data has no
   * statusText and gets a fixed text instead.
   */
  public final void load(ByteArrayInputStream stream) {
    int version = (int) M.readNumber(stream, 4);
    int stateCount = (int) M.readNumber(stream, 4);
    regionStates = new byte[52];
    for (int i = 0; i < stateCount; i++) {
      if (i < 52) {
        regionStates[i] = ((byte) stream.read());
      } else {
        stream.read();
      }
    }
    phase = ((byte) stream.read());
    phaseTimer = M.readFloat(stream);
    int arrowCount = (int) M.readNumber(stream, 4);
    arrowSources = new byte[arrowCount];
    arrowTargets = new byte[arrowCount];
    arrowStates = new byte[arrowCount];
    for (int i = 0; i < arrowCount; i++) {
      arrowSources[i] = ((byte) stream.read());
      arrowTargets[i] = ((byte) stream.read());
      arrowStates[i] = ((byte) stream.read());
    }
    int regionCount = (int) M.readNumber(stream, 4);
    selectedRegions = new byte[regionCount];
    selectedLevels = new byte[regionCount];
    for (int i = 0; i < regionCount; i++) {
      selectedRegions[i] = ((byte) stream.read());
      selectedLevels[i] = ((byte) stream.read());
    }
    selectedIndex = (int) M.readNumber(stream, 4);
    if (version > 0) {
      statusText = M.readString(stream);
    } else {
      statusText = "Out of Savi";
    }
    if ((statusText == null) || (statusText.equals(""))) {
      statusText = " ";
    }
    int msgCount;
    // A zero count restores the queue as null, the form the queue methods treat as empty.
    if ((msgCount = (int) M.readNumber(stream, 4)) == 0) {
      messages = null;
    } else {
      messages = new String[msgCount];
      messageTypes = new byte[msgCount];
      for (int i = 0; i < msgCount; i++) {
        messages[i] = M.readString(stream);
        messageTypes[i] = ((byte) stream.read());
      }
    }
    menuCommand = ((byte) stream.read());
    variant = ((byte) stream.read());
    currentRegion = (int) M.readNumber(stream, 4);
    finnishOffensive = (stream.read() == 1);
    greekOffensive = (stream.read() == 1);
    germanOffensive = (stream.read() == 1);
    italianOffensive = (stream.read() == 1);
    frenchOffensive = (stream.read() == 1);
    int statusCount = (int) M.readNumber(stream, 4);
    for (int i = 0; i < statusCount; i++) {
      if (i < 82) {
        regionStatus[i] = ((byte) stream.read());
      } else {
        stream.read();
      }
    }
    cameraX = (int) M.readNumber(stream, 4);
    cameraY = (int) M.readNumber(stream, 4);
    if (stream.read() == 1) {
      hintText = M.readString(stream);
      hintScroll = (int) M.readNumber(stream, 4);
      hintWidth = (int) M.readNumber(stream, 4);
    } else {
      hintText = null;
    }
  }

  /**
   * Prepares the screen for display: loads icons and clouds, builds the popup and map, then,
   * unless restoring, applies task progress and the last battle's result or starts a new campaign.
   * It must run before paintContent, which needs the clouds and images created here.
   */
  public final void activate() {
    pointIcon = M.loadImage("c_point");
    positionIcon = M.loadImage("c_position");
    fightIcon = M.loadImage("g_soft_fight");
    rankIcon = M.loadImage("g_soft_rank");
    cameraIcon = M.loadImage("g_soft_kamera");
    infoIcon = M.loadImage("g_soft_info");
    ominIcon = M.loadImage("g_soft_omin");
    this.fightButton = this.fightIcon;
    this.cameraButton = this.cameraIcon;
    this.rankButton = this.rankIcon;
    this.infoButton = this.infoIcon;
    this.taskButton = GameScreen.softExitImage;
    startIcon = M.loadImage("g_BB_start");
    moveMapIcon = M.loadImage("g_BB_movemap");
    lifeBarIcon = M.loadImage("g_lifebar");
    hpIcon = M.loadImage("g_ico_hp");
    selectIcon = M.loadImage("CM_Sel");
    bicoIcon = M.loadImage("s_bico");
    for (int i = 0; i < 4; i++) {
      cloudImages[i] = M.loadImage(new StringBuffer().append("ch_").append(i).toString());
    }
    GameScreen.createPopup(5);
    GameScreen.popup.setMode(5, 0);
    // loadImages disposes the popup just created and builds a new one in mode 5, and recolours the
    // map from the current owners.
    loadImages();
    // The next idle frame checks life slots before anything else.
    GameScreen.kidnapPending = true;
    if (!restoring) {
      String taskName = PlayerProgress.checkTasksCompleted();
      if (taskName != null) {
        addMessage(new StringBuffer().append("You passed the task: ").append(taskName).toString(), (byte) 13);
      }
      if (PlayerProgress.allTasksDone()) {
        String unlocked;
        if ((unlocked = PlayerProgress.advanceRank()) == null) {
          addMessage(new StringBuffer().append("PROMOTION!\n You passed all the tasks of the degree:").append(PlayerProgress.getRankName(PlayerProgress.currentRank)).toString(), (byte) 2);
        } else {
          addMessage(new StringBuffer().append("PROMOTION!\n You passed all the tasks of the degree:").append(PlayerProgress.getRankName(PlayerProgress.currentRank)).append("\nZyska\u0142e\u015b mo\u017cliwo\u015b\u0107 korzystania z: ").append(unlocked).toString(), (byte) 2);
        }
      }
      if (currentRegion < 0) {
        startNewGame();
      } else {
        // A mission already marked for automatic resolution is left to the idle loop rather than
        // resolved from pendingMode.
        if (regionStatus[currentRegion] != 2) {
          switch (pendingMode) {
            case 1:
            case 2:
              resolveBattle(currentRegion, pendingMode == 1, false);
          }
        }
        // Picks the animation phase for whatever the result changed.
        updateRegionState();
      }
      menuCommand = 0;
      GameScreen.popupVisible = false;
    } else if (!GameScreen.popupVisible) {
      GameScreen.createPopup(5);
    }
    // Centre on the selection before the first frame.
    focusRegion(selectedIndex, false);
    cloudX = new int[8];
    cloudY = new int[8];
    // Place the clouds apart from each other, giving up after 40 tries
    for (int i = 0; i < 8; i++) {
      boolean tooClose = true;
      // Up to 40 random positions per cloud until its Manhattan distance to every earlier cloud is
      // at least 30; after 40 tries the last position is kept anyway.
      for (int j = 0; (tooClose) && (j < 40); j++) {
        cloudX[i] = M.random(320);
        cloudY[i] = M.random(240);
        tooClose = false;
        for (int k = 0; k < i; k++) {
          if (Math.abs(cloudX[k] - cloudX[i]) + Math.abs(cloudY[k] - cloudY[i]) < 30) {
            tooClose = true;
            break;
          }
        }
      }
    }
    // Restore mode lasts for one activation only; the frame clock restarts so loading time is not
    // counted.
    restoring = false;
    lastFrameTime = System.currentTimeMillis();
    running = true;
  }

  /**
   * Releases images and the popup and stops drawing; activate has to run again before the screen
   * can paint.
   */
  public final void deactivate() {
    running = false;
    mapBackground = null;
    mapOverlay = null;
    pointIcon = null;
    fightIcon = null;
    cameraIcon = null;
    rankIcon = null;
    infoIcon = null;
    ominIcon = null;
    positionIcon = null;
    startIcon = null;
    moveMapIcon = null;
    lifeBarIcon = null;
    hpIcon = null;
    selectIcon = null;
    bicoIcon = null;
    for (int i = 0; i < 4; i++) {
      cloudImages[i] = null;
    }
    GameScreen.popup.dispose();
    GameScreen.popup = null;
    System.gc();
  }
}
