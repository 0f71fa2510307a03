/*
 * Runs the base menu, the shop between battles and the statistics archive on one widget, and holds
 * the static setup, prize, save and payment logic they share. loadResources or loadScreen picks
 * the screen and loads its images, paintContent draws it each frame, and the three command
 * handlers react to keys and dialog answers; releaseResources and unloadScreen undo the loads.
 * Game setup writes the tank list and wind limits into Battle and fixes battleMode, which saving,
 * shopping and prizes branch on later. Paid requests pass through a shared pendingAction code: a
 * dialog sets it, sendSms sends the request, and onConfirm or onSmsResult applies the result.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.Resources;

/**
 * Instance state drives the three screens, chosen by screenId; static state carries the session
 * (mode, wind limits, popup, pending action) and is read and written by other screens through
 * Battle, PlayerProgress and Resources. Tank lists and purchases change under Resources.app.lock.
 */
public final class GameScreen extends Widget {

    /**
     * Which screen paintContent draws: 1 shop, 2 base menu, 3 statistics; 0 after releaseResources
     * or unloadScreen, when nothing is drawn.
     */
    private int screenId;

    /**
     * Kind of session: 1 is set by startFromConfig with the profile as tank 0, 2 by
     * startPresetGame, 3 by startFreeGame, 4 for a shop visit from the base, and 0 after endGame
     * stores with state 2. Save, load, endGame, the shop and the prize rules all branch on it.
     */
    public static int battleMode;

    /**
     * Tab shown: 0 to 2 on the statistics screen, 0 to 7 in the shop (0 all items, 1 to 5
     * categories, 6 technologies, 7 bank); refreshMenu keeps it inside the range the mode allows.
     */
    private int tabIndex;

    /**
     * Vertical pixel scroll of the row list, kept by updateScrollRange between 0 and the list
     * height minus the 190 px view.
     */
    private int scrollOffset;

    /**
     * Highlighted entry; its meaning depends on the screen: 0 to 7 in the base menu, 0 to 2 in the
     * help submenu, a row index in lists. Handlers set it before switching screens so the right
     * entry is focused on return.
     */
    private int selectedIndex;

    /**
     * Number of selectable entries used for wrap-around navigation; updateScrollRange and the base
     * painter set it on each frame, so keys wrap by the count of the list last painted.
     */
    private int itemCount;

    /**
     * Largest wind strength for the next battle, set from the level table, a config array or a
     * preset row, and saved with the session.
     */
    public static int maxWind = 50;

    /**
     * Largest change of wind per step, always set together with maxWind.
     */
    public static int maxWindChange = 3;

    /**
     * Set true whenever a config or preset game starts, and persisted by save and loadState
     * together with neverDamaged.
     */
    public static boolean neverDestroyed = false;

    public static boolean neverDamaged = false;

    /**
     * Code telling which paid or confirm dialog is open, so answer handlers, sendSms and
     * onSmsResult know what to do: 1 to 3 bank amounts, 4 ground rental, 5 maneuvers access, 9
     * restart, 16 ransom, 24 black market, 25 loan for technologies, 26 direct technology
     * purchase. It is saved with the session.
     */
    public static byte pendingAction;

    /**
     * Message queued for the base screen; the painter shows it once and clears it.
     */
    public static String pendingMessage = null;

    /**
     * Whether the battle-list popup should be on screen; the base painter reopens it whenever no
     * other dialog is showing, and save forces it false when no popup exists.
     */
    public static boolean popupVisible = false;

    /**
     * Single shared popup built by createPopup; a new one always disposes the previous.
     */
    public static BattleListScreen popup = null;

    /**
     * Set by nextActiveTank in mode 3 so the shop painter announces whose turn it is to shop;
     * cleared once shown.
     */
    private boolean needsShopNotice = false;

    /**
     * Gate for paintContent; while false only the frame clock advances.
     */
    private boolean active = false;

    /**
     * Asks the base painter to run the inactivity check once; set by loadResources and
     * updateElapsedDays.
     */
    public static boolean kidnapPending = false;

    /**
     * Count of whole two-day periods since the last save, accumulated by updateElapsedDays and
     * settled by the base painter against PlayerProgress.slotCount.
     */
    public static long elapsedDays = 0L;

    /**
     * Base background; kept across loadResources calls once loaded and dropped by
     * releaseResources.
     */
    public Image backgroundImage;

    private Image arrowLeftImage;

    private Image arrowRightImage;

    private Image infoIcon;

    private Image otherIcon;

    private Image backIcon;

    private Image selectorImage;

    /**
     * Ten base animation frames, cycled by paintContent each tenth of a second.
     */
    private Image[] frameImages;

    /**
     * Time of the previous paint in milliseconds; paintContent derives the frame step from it.
     */
    public long lastFrameTime;

    private int frameIndex = 0;

    /**
     * Seconds accumulated toward the next animation frame.
     */
    private float frameTimer = 0f;

    private static BitmapFont menuFont = BitmapFont.fontMedium;

    /**
     * True while the three-entry help submenu (Info, Other games, Back) replaces the base menu.
     */
    private boolean helpMode = false;

    /**
     * Weapon ids listed on statistics tab 2; the initial two-entry array is replaced by
     * buildWeaponList when the statistics screen loads, and unloadScreen sets it to null.
     */
    private int[] weaponIds = new int[] { 1, 2 };

    private Image barImage = null;

    private Image barActiveImage = null;

    private Image guiImage = null;

    private Image softInfoImage = null;

    private Image separatorImage = null;

    private Image tabBarImage = null;

    private Image tabBackImage = null;

    private Image tabSideImage = null;

    private Image labShopImage = null;

    private Image labBankImage = null;

    private Image labTechImage = null;

    private Image labWarnImage = null;

    private Image labPlusImage = null;

    private Image labMinusImage = null;

    /**
     * Icons for technologies 0 to 5, indexed by technology number.
     */
    private Image[] techIcons = null;

    /**
     * Icons for weapon categories 1 to 5, stored at category minus one.
     */
    private Image[] categoryIcons = null;

    private Image warnImage = null;

    private Image bigIconImage = null;

    /**
     * Weapon ids shown in the current shop tab, of which the first menuCount entries are valid;
     * sized one less than WeaponData.weaponIds because buildMenuList skips index 0.
     */
    private int[] menuIds = null;

    private int menuCount = 0;

    /**
     * Item icons indexed directly by weapon id, 35 slots.
     */
    private Image[] weaponIcons = null;

    private Image windowBackImage = null;

    private static BitmapFont smallFont = BitmapFont.fontMedium;

    /**
     * Options of the dialog that led to the last SMS request, reused to offer the same choice
     * again when sending fails; null means a plain failure notice.
     */
    public static String[] smsTexts = null;

    /**
     * Soft key images shared by all screens, loaded lazily by loadSoftImages and dropped by
     * releaseSoftImages.
     */
    public static Image softBarImage = null;

    public static Image softImage = null;

    public static Image softHideImage = null;

    public static Image softNextImage = null;

    public static Image softExitImage = null;

    public static Image softMenuImage = null;

    /**
     * Sets up a free game: the first humanCount tanks are human (AI level 0), the rest are
     * computer tanks whose level comes from PlayerProgress.weaponLevels starting at index 0, and
     * all start with startMoney. With 4 players and 1 human, tank 0 is human and tanks 1 to 3 take
     * weaponLevels[0] to [2]. Wind limits come from the tables for Battle.windLevel, which must be
     * 0 to 4.
     */
    public static void startFreeGame(int playerCount, int humanCount, int startMoney) {
        // More humans than tanks is capped, so the computer branch never reads a negative index.
        if (humanCount > playerCount) {
            humanCount = playerCount;
        }

        // Each tank gets its slot index as id; human names are generated for level 0.
        Battle.tanks = new Tank[playerCount];
        for (int i = 0; i < playerCount; i++) {
            if (i < humanCount) {
                Battle.tanks[i] = new Tank(i, Tank.getName(0, i), 0, startMoney);
            } else {
                Battle.tanks[i] = new Tank(i,
                        Tank.getName(PlayerProgress.weaponLevels[i - humanCount], i),
                        PlayerProgress.weaponLevels[i - humanCount], startMoney);
            }
        }

        // Give every human-controlled tank one of each order-only item the profile owns
        for (int i = 0; i < Resources.progress.weaponIds.length; i++) {
            if (WeaponData.requiresTech(Resources.progress.weaponIds[i], 900)) {
                for (int j = 0; j < playerCount; j++) {
                    // aiLevel 0 is the test for a human tank, here and in nextActiveTank.
                    if (Battle.tanks[j].aiLevel == 0) {
                        Battle.tanks[j].addWeapon(Resources.progress.weaponIds[i], 1);
                    }
                }
            }
        }

        // Wind level 3, for example, gives maxWind 35 and maxWindChange 3.
        maxWind = maxWindByLevel[Battle.windLevel];
        maxWindChange = windChangeByLevel[Battle.windLevel];
        // Mode 3 makes save and endGame treat every tank, slot 0 included, as belonging to the
        // session.
        battleMode = 3;
    }

    /**
     * Indexed by Battle.windLevel 0 to 4, the same levels getWindName labels.
     */
    private static int[] maxWindByLevel = new int[] { 0, 5, 20, 35, 50 };

    private static int[] windChangeByLevel = new int[] { 0, 1, 2, 3, 3 };

    /**
     * Label for a wind level; values outside 0 to 4 give Error.
     */
    public static String getWindName(int level) {
        switch (level) {
            case 0: return "Lack";
            case 1: return "Light";
            case 2: return "Strong";
            case 3: return "Storm";
            case 4: return "Hurricane";
            default: return "Error";
        }
    }

    /**
     * Returns the preset row for a difficulty: entries 0 to 6 are the AI levels of opponents 1 to
     * 7, entry 7 the maximum wind and entry 8 the maximum wind change. Difficulty 3 gives
     * opponents at levels 2,2,2,2,1,1,1 with wind 20 changing by up to 2. Values above 8 or below
     * 0 fall back to the hardest row. The arrays are shared statics, so callers must not write
     * into them.
     */
    private static int[] getStatRow(int difficulty) {
        switch (difficulty) {
            case 0: return baseStatsNone;
            case 1: return baseStatsLight;
            case 2: return baseStatsWeak;
            case 3: return baseStatsMedium;
            case 4: return baseStatsStrong;
            case 5: return baseStatsHeavy;
            case 6: return baseStatsStorm;
            case 7: return baseStatsHurricane;
            case 8: return baseStatsMax;
            default: return baseStatsMax;
        }
    }

    /**
     * Easiest row: every opponent at level 1 and no wind.
     */
    private static int[] baseStatsNone = new int[] { 1, 1, 1, 1, 1, 1, 1, 0, 0 };

    private static int[] baseStatsLight = new int[] { 2, 1, 1, 1, 1, 1, 1, 5, 1 };

    private static int[] baseStatsWeak = new int[] { 2, 2, 1, 2, 1, 1, 1, 5, 1 };

    private static int[] baseStatsMedium = new int[] { 2, 2, 2, 2, 1, 1, 1, 20, 2 };

    private static int[] baseStatsStrong = new int[] { 3, 2, 1, 2, 1, 2, 1, 20, 2 };

    private static int[] baseStatsHeavy = new int[] { 3, 3, 2, 2, 1, 2, 2, 35, 2 };

    private static int[] baseStatsStorm = new int[] { 3, 3, 3, 3, 2, 2, 2, 35, 3 };

    private static int[] baseStatsHurricane = new int[] { 3, 4, 2, 3, 2, 2, 2, 50, 3 };

    /**
     * Hardest row, also used for any unknown difficulty.
     */
    private static int[] baseStatsMax = new int[] { 4, 3, 4, 3, 4, 3, 4, 50, 3 };

    // Keeps the selected row (38 px high) inside the 190 px visible list area
    private void updateScrollRange(int size) {
        itemCount = size;

        // Distance of the selected row's top below the top of the view; 152 is 190 minus one 38 px
        // row, the lowest top that still shows the whole row. With selection 6 and no scroll the
        // distance is 228, so the scroll grows by 76 px.
        int offset = selectedIndex * 38 - scrollOffset;
        if (offset < 0) {
            scrollOffset = selectedIndex * 38;
        } else if (offset > 152) {
            scrollOffset += offset - 152;
        }

        // The scroll may not pass the last row; with 9 rows the limit is 342 minus 190, that is
        // 152 px.
        if (scrollOffset > itemCount * 38 - 190) {
            scrollOffset = itemCount * 38 - 190;
        }
        // Lists shorter than the view, where 3 rows make the limit negative, are pinned to the
        // top.
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Resets the shared Battle settings to defaults: an empty tank list, two tanks, one player,
     * four battles, difficulty 0 and an item budget of 1000; the base menu starts on its first
     * entry.
     */
    public GameScreen() {
        super(App.screenHeight, App.screenWidth, (byte) 0);
        Battle.tanks = new Tank[0];
        Battle.battleCounter = 0;
        Battle.tankCount = 2;
        Battle.playerCount = 1;
        Battle.battles = 4;
        Battle.difficultyLevel = 0;
        Battle.itemBudget = 1000;
        selectedIndex = 0;
    }

    /**
     * Starts a mode 1 session from a settings array: config[0] battles, config[1] number of
     * opponents, config[2] onward each opponent's AI level, config[9] and config[10] the wind
     * limits, config[11] the opponents' money and config[12] the name set. The profile itself
     * becomes tank 0, so its points, kills and self-destructions are zeroed here. With config[1]
     * of 3 there are 4 tanks and the opponents read levels from config[2] to config[4].
     */
    public static void startFromConfig(int[] config) {
        int tankCount = 1 + config[1];
        battleMode = 1;
        Battle.tankCount = tankCount;
        Battle.battles = config[0];
        Resources.progress.points = 0;
        Battle.tanks = new Tank[tankCount];
        Battle.tanks[0] = Resources.progress;
        Resources.progress.kills = 0;
        Resources.progress.selfDestructions = 0;

        // An unlisted name-set code keeps this empty list, which is then passed to Tank.pickName.
        String[] nameList = new String[0];
        switch (config[12]) {
            case 0: nameList = namesEnglish; break;
            case 1: nameList = namesGerman; break;
            case 2: nameList = namesRussian; break;
            case 3: nameList = namesFrench; break;
            case 4: nameList = namesItalian; break;
            case 5: nameList = namesSpanish; break;
            case 6: nameList = namesSerbian; break;
            case 9: nameList = namesGreek; break;
            case 12: nameList = namesCzech; break;
            case 13: nameList = namesArgentine; break;
            case 17: nameList = namesHungarian; break;
            case 18: nameList = namesFinnish; break;
            case 19: nameList = namesUkrainian; break;
        }

        for (int i = 1; i < tankCount; i++) {
            // Opponent i takes its level from config[i + 1], and all opponents share config[11] as
            // money.
            Battle.tanks[i] = new Tank(i, Tank.pickName(nameList, i), config[i + 1], config[11]);
        }

        neverDestroyed = true;
        neverDamaged = true;
        maxWind = config[9];
        maxWindChange = config[10];
    }

    /**
     * Starts a mode 2 session from a preset row: tank 0 is a human with startMoney, opponent i
     * takes AI level stats[i-1] and a budget set by that level, and the row's last two entries set
     * the wind. Opponents read entries 0 to 6 only, so eight players is the largest count that
     * stays on AI levels. Preset 5 with 3 players gives two opponents at level 3 with 4000 each,
     * wind 35 and change 2.
     */
    public static void startPresetGame(int playerCount, int presetLevel, int startMoney) {
        // At least one opponent is always created.
        if (playerCount < 2) {
            playerCount = 2;
        }

        int[] stats = getStatRow(presetLevel);
        // The profile's points are zeroed even though the profile is not placed in the tank list
        // in this mode.
        Resources.progress.points = 0;
        Battle.tanks = new Tank[playerCount];
        Battle.tanks[0] = new Tank(0, Tank.getName(0, 0), 0, startMoney);

        for (int i = 1; i < playerCount; i++) {
            int budget;
            // Levels 1 and 2 and any other value get 2000, level 3 gets 4000, level 4 gets 6000.
            switch (stats[i - 1]) {
                case 1:
                    budget = 2000;
                    break;
                case 2:
                    budget = 2000;
                    break;
                case 3:
                    budget = 4000;
                    break;
                case 4:
                    budget = 6000;
                    break;
                default:
                    budget = 2000;
                    break;
            }
            Battle.tanks[i] = new Tank(i, Tank.getName(stats[i - 1], i), stats[i - 1], budget);
        }

        battleMode = 2;
        neverDestroyed = true;
        neverDamaged = true;
        maxWind = stats[7];
        maxWindChange = stats[8];
    }

    /**
     * Tears down the tank list under the app lock, the same lock the shop holds while it changes
     * tanks. In every mode but 3 slot 0 is skipped and keeps its resources; in modes 1 and 4 that
     * slot holds Resources.progress.
     */
    public static void endGame(int sessionState) {
        synchronized (Resources.app.lock) {
            int start = 0;
            if (battleMode != 3) {
                start = 1;
            }
            if (Battle.tanks != null) {
                for (int i = start; i < Battle.tanks.length; i++) {
                    Battle.tanks[i].releaseAll();
                    Battle.tanks[i] = null;
                }
            }
            Battle.tanks = null;

            // State 2 stores the session under the current mode through storeSlot and drops back
            // to mode 0; other states only discard the tanks.
            if (sessionState == 2) {
                Resources.app.storeSlot(battleMode, 2);
                battleMode = 0;
            }
        }
    }

    /**
     * Wipes the player's campaign: clears the inactivity count, resets the profile and saves it as
     * record 0, then builds a fresh campaign only long enough to reset it and save it as record 4
     * before the reference is dropped. Used on restart and when the ransom is refused.
     */
    private static void resetSession() {
        elapsedDays = 0L;
        Resources.progress.resetProfile();
        Resources.app.saveRecord(0);
        Resources.campaign = new CampaignScreen();
        Resources.campaign.reset();
        Resources.app.saveRecord(4);
        Resources.campaign = null;
    }

    /**
     * Stops painting without releasing any images; resume starts it again.
     */
    public final void pause() {
        active = false;
    }

    public final void resume() {
        active = true;
    }

    // Adds one elapsed period for every two days since the last session
    public static void updateElapsedDays() {
        // Zero means no save time is recorded yet, so nothing is counted.
        if (PlayerProgress.lastSaveTime == 0L) {
            return;
        }
        // 172800000 ms is two days; only a gap longer than that counts, and the division keeps
        // whole periods only, so five days add 2.
        if (Resources.currentTime() - PlayerProgress.lastSaveTime > 172800000L) {
            elapsedDays += (Resources.currentTime() - PlayerProgress.lastSaveTime) / 172800000L;
            // The base painter settles the new periods on its next frame.
            kidnapPending = true;
        }
    }

    /**
     * Prepares the base menu (screen 2): loads its images and the ten animation frames, makes sure
     * a profile exists and restarts the frame clock. It also requests the inactivity check, so
     * each arrival at the base can bring the kidnapping or ransom notice.
     */
    public final void loadResources() {
        kidnapPending = true;
        screenId = 2;
        tabIndex = 0;

        if (backgroundImage == null) {
            backgroundImage = Resources.loadImage("baza");
        }
        arrowLeftImage = Resources.loadImage("ar1");
        arrowRightImage = Resources.loadImage("ar2");
        infoIcon = Resources.loadImage("mico1");
        otherIcon = Resources.loadImage("mico2");
        backIcon = Resources.loadImage("mico3");
        selectorImage = Resources.loadImage("msel");

        frameImages = new Image[10];
        for (int i = 0; i < 10; i++) {
            frameImages[i] = Resources.loadImage("bazaf_" + i);
        }

        // Indexes above 6 fall back to the first entry; entries 0 to 6 set by other screens, such
        // as 3 for trophies or 4 for the store, are kept so the base reopens on them.
        if (selectedIndex > 6) {
            selectedIndex = 0;
        }
        scrollOffset = 0;

        // Later actions such as the store visit put Resources.progress into the tank list, so it
        // must not stay null.
        if (Resources.progress == null) {
            Resources.progress = new PlayerProgress("");
        }

        // Resetting the clock keeps the first animation step after loading small.
        lastFrameTime = System.currentTimeMillis();
        active = true;
    }

    /**
     * Drops the base images and stops painting; loadResources must run again before screen 2 is
     * drawn, and since the background is cleared too it is read again then.
     */
    public final void releaseResources() {
        backgroundImage = null;
        arrowLeftImage = null;
        arrowRightImage = null;
        infoIcon = null;
        otherIcon = null;
        backIcon = null;
        selectorImage = null;

        for (int i = 0; i < 10; i++) {
            frameImages[i] = null;
        }
        frameImages = null;

        screenId = 0;
        active = false;
    }

    /**
     * Input handler for the base menu. Codes from Integer.MIN_VALUE upward are answers from the
     * open dialog, the first option being MIN_VALUE; small negative codes are keys: -1 and -3 move
     * back, -2 and -4 move forward, -5 and -7 select. Dialog kinds are told apart by comparing the
     * option array by identity with the shared App arrays, so each dialog must be shown with
     * exactly that array object.
     */
    public final void onCommand(int key) {
        Resources.dialogs.redrawPopup();
        // Options of the shown dialog, or null when none is open.
        String[] answers = Resources.dialogs.popup == null ? null : Resources.dialogs.popup.options;
        // Info dialog: "Regulations" and "Update" open the rules website on the phone, then the dialog closes
        if (key < Integer.MIN_VALUE + 4 && answers != null && answers.length - (key - Integer.MIN_VALUE) <= 2
                && answers[answers.length - 1].equals("Update")) {
            // An answer index of answers.length minus 2 or minus 1 means one of the last two
            // options; with four options, answers 2 and 3 both match while OK at 1 gives 3 and
            // does not. A failure to open the page is ignored and the handler returns either way.
            Resources.dialogs.closeDialog();
            try {
                Resources.app.platformRequest("http://www.rules.example");
            } catch (Exception e) {
            }
            return;
        }
        switch (key) {
            // First option of the open dialog; with no dialog there is nothing to answer.
            case Integer.MIN_VALUE: {
                if (Resources.dialogs.popup == null) {
                    return;
                }
                String[] cmdSet = Resources.dialogs.popup.options;
                // The option array is taken before closeDialog, so the identity checks below work
                // on the dialog just answered.
                Resources.dialogs.closeDialog();
                if (cmdSet == App.optionsName) {
                    // Only pendingAction 23 acts on the name dialog: the name is cleared and
                    // hasNickname is called.
                    switch (pendingAction) {
                        case 23:
                            Resources.progress.name = "";
                            PlayerProgress.hasNickname();
                            break;
                    }
                    return;
                }
                // Exit leaves for screen Integer.MAX_VALUE.
                if (cmdSet == App.optionsExit) {
                    Resources.app.setScreen(Integer.MAX_VALUE);
                    return;
                }
                // The first option of the ransom and retry dialogs sends the paid request, passing
                // their options on so a failed send can show the same choice again; the restart
                // dialog's first option does nothing.
                if (cmdSet != App.optionsRestart) {
                    if (cmdSet == App.optionsRansom) {
                        sendSms(cmdSet);
                        return;
                    }
                    if (cmdSet == App.optionsRetry) {
                        sendSms(cmdSet);
                        return;
                    }
                }
                break;
            }

            // Second option of the open dialog.
            case Integer.MIN_VALUE + 1: {
                if (Resources.dialogs.popup == null) {
                    return;
                }
                String[] cmdSet = Resources.dialogs.popup.options;
                Resources.dialogs.closeDialog();
                if (cmdSet == App.optionsRestart) {
                    // Restart confirmed with pendingAction 9 wipes the campaign, then clears the
                    // name and calls hasNickname.
                    switch (pendingAction) {
                        case 9:
                            resetSession();
                            Resources.progress.name = "";
                            PlayerProgress.hasNickname();
                            break;
                    }
                    return;
                }
                if (cmdSet == App.optionsExit) {
                    resetSession();
                    PlayerProgress.hasNickname();
                    return;
                }
                // The second ransom option refuses to pay: the campaign is wiped and the base
                // screen is set again.
                if (cmdSet == App.optionsRansom) {
                    switch (pendingAction) {
                        case 16:
                            resetSession();
                            Resources.app.setScreen(2);
                            break;
                    }
                    return;
                }
                // Declining the retry dialog only closes it.
                if (cmdSet == App.optionsRetry) {
                    return;
                }
                break;
            }

            case -7:
            case -5:
                // In the help submenu the selection indexes Info, Other games and Back.
                if (helpMode) {
                    switch (selectedIndex) {
                        case 0: // Info
                            Resources.app.playSound(2054);
                            // Info puts an extra Services option first when a service code is set;
                            // the last two options are always Regulations and Update, which the
                            // check at the top of this method relies on.
                            Resources.dialogs.show(new StringBuffer().append(Resources.helpPrefix)
                                    .append("To read the rules, select the option 'Terms' (options vary by arrows to the left and right). Regulations are also available on the website www.rules.example")
                                    .toString(),
                                    Resources.serviceCode != -1
                                            ? new String[]{"Services", "OK", "Regulations", "Update"}
                                            : new String[]{"OK", "Regulations", "Update"});
                            return;

                        case 1: // Other games
                            // The other-games list always opens at its first entry.
                            Resources.otherGameIndex = 0;
                            Resources.app.playSound(2058);
                            Resources.dialogs.show(
                                    Resources.otherGamesTexts[Resources.otherGameIndex],
                                    Resources.otherGamesOptions);
                            return;

                        case 2: // Back to the main base menu
                            // Back restores the eight-entry menu with Other focused, the entry
                            // that opened the submenu.
                            helpMode = false;
                            itemCount = 8;
                            selectedIndex = 5;
                            break;
                    }
                    return;
                }

                switch (selectedIndex) {
                    case 0: // Campaign
                        // The campaign session is loaded unless its resume marker is 2; the marker
                        // then picks battle (3), shop (4), the campaign screen in restore mode
                        // (5), or a fresh campaign screen.
                        if (PlayerProgress.campaignResumeScreen != 2) {
                            Resources.app.loadSession(1);
                        }
                        switch (PlayerProgress.campaignResumeScreen) {
                            case 3:
                                Battle.resuming = true;
                                Resources.app.setScreen(3);
                                return;

                            case 4:
                                Resources.app.setScreen(4);
                                return;

                            case 5:
                                CampaignScreen.restoring = true;
                                Resources.app.setScreen(5);
                                return;

                            default:
                                CampaignScreen.pendingMode = 0;
                                Resources.app.setScreen(5);
                                return;
                        }

                    case 1: { // Maneuvers
                        // Below rank 6, and until access has been granted once, maneuvers need the
                        // paid access dialog; onConfirm with action 5 sets tutorialDone and
                        // re-enters this branch.
                        if (PlayerProgress.currentRank < 6 && !PlayerProgress.tutorialDone) {
                            pendingAction = 5;
                            Resources.dialogs.show(new StringBuffer("To participate in the maneuvers you need to have a minimum rank")
                                    .append(PlayerProgress.getRankName((byte) 6))
                                    .append("\u00a0, Or personal consent of the Minister of War. Your current rank is")
                                    .append(PlayerProgress.getRankName(PlayerProgress.currentRank))
                                    .append("\nWant to access maneuvers through the Minister of War?").toString(),
                                    App.optionsRetry);
                            return;
                        }
                        Resources.app.loadSession(2);
                        // Resume marker 2 reopens a popup left visible; markers 3 and 4 resume
                        // battle or shop; anything else, or 2 with no visible popup, builds a new
                        // popup in mode 8.
                        switch (PlayerProgress.maneuversResumeScreen) {
                            case 2:
                                if (popupVisible) {
                                    Resources.dialogs.show(popup);
                                    return;
                                }
                                break;

                            case 3:
                                Battle.resuming = true;
                                Resources.app.setScreen(3);
                                return;

                            case 4:
                                Resources.app.setScreen(4);
                                return;
                        }
                        createPopup(8);
                        popup.setMode(8, 0);
                        popupVisible = true;
                        Resources.dialogs.show(popup);
                        return;
                    }

                    case 2: { // Play with friends
                        Resources.app.loadSession(3);
                        // Same resume rules as maneuvers, but a new game needs rented grounds:
                        // with coinCount above zero a mode 9 popup opens, otherwise the rental
                        // offer is shown with action 4, whose confirmation adds 10 and re-enters
                        // here.
                        switch (PlayerProgress.friendsResumeScreen) {
                            case 2:
                                if (popupVisible) {
                                    Resources.dialogs.show(popup);
                                    return;
                                }
                                break;

                            case 3:
                                Battle.resuming = true;
                                Resources.app.setScreen(3);
                                return;

                            case 4:
                                Resources.app.setScreen(4);
                                return;
                        }
                        if (PlayerProgress.coinCount > 0L) {
                            createPopup(9);
                            popup.setMode(9, 0);
                            popupVisible = true;
                            Resources.dialogs.show(popup);
                            return;
                        }
                        pendingAction = 4;
                        Resources.dialogs.show(
                                "To play with friends you need to hire a testing ground. \u00a0Want to rent a training ground for the 10 tournament?",
                                App.optionsRetry);
                        return;
                    }

                    case 3: // Trophies
                        // Trophies open at the first row.
                        selectedIndex = 0;
                        Resources.app.setScreen(6);
                        return;

                    case 4: // Store
                        // A shop visit gets a one-tank list holding the profile, built under the
                        // app lock; battleNumber -1 tells finishShopping to return to the base
                        // instead of starting a battle.
                        synchronized (Resources.app.lock) {
                            battleMode = 4;
                            Battle.battleNumber = -1;
                            Battle.battleCounter = 0;
                            Battle.tanks = new Tank[1];
                            Battle.tanks[0] = Resources.progress;
                        }
                        Resources.app.setScreen(4);
                        return;

                    case 5: // Other
                        // Other swaps in the three-entry help submenu.
                        selectedIndex = 0;
                        itemCount = 3;
                        helpMode = true;
                        return;

                    case 6: // Exit game
                        Resources.app.exitGame();
                        return;

                    case 7: // Start from scratch
                        // Restart only asks here; the wipe happens on the second answer with
                        // pendingAction 9.
                        pendingAction = 9;
                        Resources.dialogs.show(
                                "Restart the game is irreversible and will lose money, achievements, weapons and all existing technologies. \u00a0Are you sure you want to start a new game?",
                                App.optionsRestart);
                        return;

                    default:
                        return;
                }

            case -4:
            case -2:
                // Forward wraps from the last entry to 0, for example 7 to 0 with eight entries;
                // backward wraps from 0 to itemCount minus one.
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    selectedIndex = 0;
                    return;
                }
                break;

            case -3:
            case -1:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                    return;
                }
                break;
        }
    }

    public static void clearFlags() {
    }

    /**
     * Result of a confirm-style dialog or payment: on success pendingAction decides the reward, on
     * failure a retry is offered with the stored options or a plain notice is shown.
     */
    public final void onConfirm(boolean ok) {
        Resources.dialogs.closeDialog();
        if (ok) {
            switch (pendingAction) {
                case 5: { // Access to the maneuvers
                    synchronized (Resources.app.lock) {
                        // Access is stored before entry 1 is reselected and a select key
                        // simulated, so the maneuvers branch now passes the rank check.
                        PlayerProgress.tutorialDone = true;
                        Resources.app.storeSlot(0, Resources.saveSlot);
                    }
                    selectedIndex = 1;
                    onCommand(-5);
                    return;
                }

                case 16: { // Ransom paid
                    // A paid ransom restores 5 slots and clears the inactivity count before the
                    // profile is saved.
                    PlayerProgress.slotCount = 5;
                    elapsedDays = 0L;
                    Resources.app.saveRecord(0);
                    return;
                }

                // Any other action counts as the ground rental: 10 uses are added and the friends
                // entry is re-entered through a simulated select, which now finds coinCount above
                // zero.
                default: { // Training ground rented
                    synchronized (Resources.app.lock) {
                        PlayerProgress.coinCount += 10L;
                        Resources.app.storeSlot(0, Resources.saveSlot);
                    }
                    selectedIndex = 2;
                    onCommand(-5);
                    return;
                }
            }
        }

        if (smsTexts != null) {
            Resources.dialogs.show("Failed to send SMS. Try free again?", smsTexts);
            return;
        }
        Resources.dialogs.show("Failed to send SMS. Please try again...");
    }

    /**
     * Builds the statistics weapon list in two passes, counting first and then filling, so the
     * array has no empty tail; id 20 and order-only items (code 900) are left out. Both passes use
     * the same test, so the second never writes past the count.
     */
    private void buildWeaponList() {
        int count = 0;
        for (int i = 0; i < WeaponData.weaponIds.length; i++) {
            if (WeaponData.weaponIds[i] != 20
                    && !WeaponData.requiresTech(WeaponData.weaponIds[i], 900)) {
                count++;
            }
        }
        weaponIds = new int[count];
        int j = 0;
        for (int i = 0; i < WeaponData.weaponIds.length; i++) {
            if (WeaponData.weaponIds[i] != 20
                    && !WeaponData.requiresTech(WeaponData.weaponIds[i], 900)) {
                weaponIds[j++] = WeaponData.weaponIds[i];
            }
        }
    }

    /**
     * Draws one statistics tab header at its fixed place: 0 at x 2, 1 at x 76, 2 at x 151; other
     * ids draw nothing.
     */
    private void drawTab(Graphics g, int tabId) {
        switch (tabId) {
            case 0:
                g.drawImage(tabBackImage, 2, 2, 0);
                g.drawImage(labPlusImage, 6, 4, 0);
                break;

            case 1:
                g.drawImage(tabBackImage, 76, 2, 0);
                g.drawImage(labMinusImage, 80, 4, 0);
                break;

            case 2:
                g.drawImage(tabBackImage, 151, 2, 0);
                g.drawImage(labWarnImage, 159, 4, 0);
                break;
        }
    }

    /**
     * Paints the statistics screen: header tabs, a 190 px clipped list of 38 px rows starting at y
     * 61, filler bars below short lists, a scroll bar and the soft key icons on the right strip.
     * The row count comes from the tab (9, 7 or the weapon list) and goes through
     * updateScrollRange before drawing, so selection and scroll fit the current list.
     */
    private void drawStats(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, App.screenWidth, App.screenHeight);
        g.setColor(255, 255, 255);
        g.drawImage(barImage, 0, 23, 0);
        g.drawImage(barImage, 0, 0, 0);

        // Unselected tabs left of the selection are drawn first, then those right of it from the
        // far end inward, then the bar and finally the selected tab, so the selected one is
        // painted over its neighbours.
        if (tabIndex > 0) {
            for (int i = 0; i < tabIndex; i++) {
                drawTab(g, i);
            }
        }
        if (tabIndex < 2) {
            for (int i = 2; i > tabIndex; i--) {
                drawTab(g, i);
            }
        }
        g.drawImage(tabBarImage, 0, 23, 0);
        drawTab(g, tabIndex);

        switch (tabIndex) {
            case 0: {
                updateScrollRange(9);
                smallFont.drawAligned(g, "Name", 11, 47, 0);
                smallFont.drawAligned(g, "Value", 244, 47, 2);
                g.setClip(0, 61, 291, 190);

                for (int i = 0; i < itemCount; i++) {
                    // Row top: the list starts at 61 and each row is 38 px, less the scroll; row 2
                    // with a scroll of 38 sits at 99.
                    int y = 61 - scrollOffset + i * 38;
                    if (i == selectedIndex) {
                        g.drawImage(barActiveImage, 0, y, 0);
                    } else {
                        g.drawImage(barImage, 0, y, 0);
                    }
                    g.drawImage(separatorImage, 182, y + 3, 0);

                    String name = "error";
                    String value = "error";
                    switch (i) {
                        case 0:
                            name = "Killed";
                            value = new StringBuffer().append(PlayerProgress.enemiesKilled).toString();
                            break;
                        case 1:
                            name = "\u00a0\u00a0by the fall";
                            value = new StringBuffer().append(PlayerProgress.fallKills).toString();
                            break;
                        case 2:
                            name = "\u00a0\u00a01 hit";
                            value = new StringBuffer().append(PlayerProgress.firstHitKills).toString();
                            break;
                        case 3:
                            name = "Suicides";
                            value = new StringBuffer().append(PlayerProgress.suicides).toString();
                            break;
                        case 4:
                            name = "Victories";
                            value = new StringBuffer().append(PlayerProgress.victories).toString();
                            break;
                        case 5:
                            name = "Crushing victories";
                            value = new StringBuffer().append(PlayerProgress.crushingVictories).toString();
                            break;
                        case 6:
                            name = "Battles without injury";
                            value = new StringBuffer().append(PlayerProgress.battlesWithoutInjury).toString();
                            break;
                        case 7:
                            name = "Walk without injuries";
                            value = new StringBuffer().append(PlayerProgress.victoriesWithoutInjury).toString();
                            break;
                        case 8:
                            name = "Driven miles";
                            // Distance is kept in tenths, so 125 shows as 12.5.
                            value = new StringBuffer().append(PlayerProgress.distanceTravelled / 10.0f).toString();
                            break;
                    }

                    smallFont.drawAligned(g, name, 11, y + 10, 0);
                    smallFont.drawAligned(g, value, 244, y + 10, 2);
                }
                break;
            }

            case 1: {
                updateScrollRange(7);
                smallFont.drawAligned(g, "Kills", 11, 47, 0);
                smallFont.drawAligned(g, "Total", 152, 47, 2);
                smallFont.drawAligned(g, "1 guess.", 244, 47, 2);
                g.setClip(0, 61, 291, 190);

                for (int i = 0; i < itemCount; i++) {
                    int y = 61 - scrollOffset + i * 38;
                    if (i == selectedIndex) {
                        g.drawImage(barActiveImage, 0, y, 0);
                    } else {
                        g.drawImage(barImage, 0, y, 0);
                    }
                    g.drawImage(separatorImage, 112, y + 3, 0);
                    g.drawImage(separatorImage, 222, y + 3, 0);

                    String name = "error";
                    switch (i) {
                        case 0: name = " 1 "; break;
                        case 1: name = "\u00a02 at a time"; break;
                        case 2: name = "\u00a03 at a time"; break;
                        case 3: name = "\u00a04 at a time"; break;
                        case 4: name = "\u00a05 at a time"; break;
                        case 5: name = "\u00a06 at a time"; break;
                        case 6: name = "\u00a07 at a time"; break;
                    }

                    // The single-kill row leaves the total column blank and shows only the
                    // first-hit count.
                    String total = i == 0 ? "" : new StringBuffer().append(PlayerProgress.killsAtOnce[i]).toString();
                    String guess = new StringBuffer().append(PlayerProgress.firstHitKillsAtOnce[i]).toString();

                    smallFont.drawAligned(g, name, 11, y + 10, 0);
                    smallFont.drawAligned(g, total, 152, y + 10, 2);
                    smallFont.drawAligned(g, guess, 244, y + 10, 2);
                }
                break;
            }

            case 2: {
                updateScrollRange(weaponIds.length);
                smallFont.drawAligned(g, "Weapon", 11, 47, 0);
                smallFont.drawAligned(g, "Use", 139, 47, 2);
                smallFont.drawAligned(g, "Zab.", 202, 47, 2);
                smallFont.drawAligned(g, "Zab 1 chance.", 261, 47, 2);
                g.setClip(0, 61, 291, 190);

                for (int i = 0; i < weaponIds.length; i++) {
                    int weaponId = weaponIds[i];
                    int y = 61 - scrollOffset + i * 38;
                    if (i == selectedIndex) {
                        g.drawImage(barActiveImage, 0, y, 0);
                    } else {
                        g.drawImage(barImage, 0, y, 0);
                    }
                    g.drawImage(separatorImage, 122, y + 3, 0);
                    g.drawImage(separatorImage, 192, y + 3, 0);
                    g.drawImage(separatorImage, 242, y + 3, 0);

                    String name = WeaponData.getWeaponName(weaponId);
                    String uses = new StringBuffer().append(PlayerProgress.getKillsByType(weaponId)).toString();
                    String hits = new StringBuffer().append(PlayerProgress.getHitsByType(weaponId)).toString();
                    String singleHits = new StringBuffer().append(PlayerProgress.getSpecialByType(weaponId)).toString();

                    smallFont.drawPair(g, name, 11, y + 10);
                    smallFont.drawAligned(g, uses, 139, y + 10, 2);
                    // Hit columns appear only for standard weapons; the others show only the use
                    // count.
                    if (WeaponData.isStandardWeapon(weaponId)) {
                        smallFont.drawAligned(g, hits, 202, y + 10, 2);
                        smallFont.drawAligned(g, singleHits, 261, y + 10, 2);
                    }
                }
                break;
            }
        }

        // Filler bars continue below the last row until the rows fill 190 px; with 3 rows, fillers
        // go at row positions 3 and 4, and then 5 times 38 reaches 190 and the loop stops.
        for (int i = 0; (itemCount + i) * 38 < 190; i++) {
            int y = 61 - scrollOffset + (i + itemCount) * 38;
            g.drawImage(barImage, 0, y, 0);
        }

        g.setClip(0, 0, App.screenWidth, App.screenHeight);
        // The scroll bar appears only when rows exceed the view; its range is the overflow in
        // pixels, 152 for 9 rows.
        if (itemCount * 38 > 190) {
            Resources.drawScrollBar(g, 289, 61, 179, itemCount * 38 - 190, scrollOffset);
        }

        g.drawImage(softBarImage, 291, 0, 0);
        g.drawImage(softImage, 294, 11, 0);
        g.drawImage(softNextImage, 296, 16, 0);
        g.drawImage(softImage, 294, 180, 0);
        g.drawImage(softInfoImage, 296, 183, 0);

        // The archive hint appears once: bit 0x10 of menuFlags is clear here, so adding 16 sets
        // it, and saveHints stores that it was shown. Waiting for no open dialog keeps it from
        // replacing another one.
        if (Resources.dialogs.popup == null && (Resources.app.menuFlags & 0x10) == 0) {
            Resources.app.menuFlags += 16;
            Resources.app.saveHints();
            Resources.dialogs.show(
                    "\u00a0Military Archives is the world's most accurate documents. Refer to the records stored on your subject. You will learn everything about himself captured by the scales. It is on the basis of command decides on what level of military deserve.");
        }
    }

    /**
     * Key handler for the statistics screen: -7 returns to the base with the trophies entry
     * focused, -5 and -6 explain the selected row in a dialog, -3 and -4 switch tabs, -1 and -2
     * move the selection.
     */
    public final void onStatsCommand(int key) {
        Resources.dialogs.redrawPopup();
        switch (key) {
            case -7: {
                selectedIndex = 3;
                Resources.app.setScreen(2);
                return;
            }

            case -6:
            case -5: {
                // Tabs 0 and 1 build the text from the same counters their rows show; tab 2 uses
                // the weapon id at the selected row of weaponIds.
                String info = "error";
                switch (tabIndex) {
                    case 0: {
                        switch (selectedIndex) {
                            case 0:
                                info = new StringBuffer("For now killed").append(PlayerProgress.enemiesKilled).append("\u00a0enemies.").toString();
                                break;
                            case 1:
                                info = new StringBuffer("For now killed").append(PlayerProgress.fallKills).append("\u00a0enemies by dropping them from a height.").toString();
                                break;
                            case 2:
                                info = new StringBuffer("For now killed").append(PlayerProgress.firstHitKills).append("\u00a0enemies customs first hit").toString();
                                break;
                            case 3:
                                info = new StringBuffer("Up to now").append(PlayerProgress.suicides).append("\u00a0times made a fatal mistake, which resulted in self-destruction").toString();
                                break;
                            case 4:
                                info = new StringBuffer("Until now you have suffered").append(PlayerProgress.victories).append("\u00a0Victory").toString();
                                break;
                            case 5:
                                info = new StringBuffer("Until now you have suffered").append(PlayerProgress.crushingVictories).append("\u00a0crushing victory.").toString();
                                break;
                            case 6:
                                info = new StringBuffer("In").append(PlayerProgress.battlesWithoutInjury).append("\u00a0skirmishes not have suffered any injury").toString();
                                break;
                            case 7:
                                info = new StringBuffer("When").append(PlayerProgress.victoriesWithoutInjury).append("\u00a0victories not have suffered any injury.").toString();
                                break;
                            case 8:
                                info = new StringBuffer("For now you covered").append(PlayerProgress.distanceTravelled / 10.0f).append("\u00a0miles.").toString();
                                break;
                        }
                        break;
                    }
                    case 1: {
                        String games = new StringBuffer("For now committed").append(PlayerProgress.killsAtOnce[selectedIndex]).append("\u00a0murders").toString();
                        switch (selectedIndex) {
                            case 0: games = new StringBuffer().append(games).append("1 player").toString(); break;
                            case 1: games = new StringBuffer().append(games).append("2 players at a time").toString(); break;
                            case 2: games = new StringBuffer().append(games).append("3 players at once").toString(); break;
                            case 3: games = new StringBuffer().append(games).append("4 players at a time").toString(); break;
                            case 4: games = new StringBuffer().append(games).append("5 players at a time").toString(); break;
                            case 5: games = new StringBuffer().append(games).append("6 players at a time").toString(); break;
                            case 6: games = new StringBuffer().append(games).append("7 players at a time").toString(); break;
                        }
                        info = new StringBuffer().append(games).append(". ")
                                .append(PlayerProgress.firstHitKillsAtOnce[selectedIndex]).append("\u00a0the murders were carried out quickly (1 customs hit).").toString();
                        break;
                    }
                    case 2: {
                        info = new StringBuffer("Until now, you have used the").append(PlayerProgress.getKillsByType(weaponIds[selectedIndex]))
                                .append("\u00a0Weapons").append(WeaponData.getWeaponName(weaponIds[selectedIndex])).append(" fatally reaped by the")
                                .append(PlayerProgress.getHitsByType(weaponIds[selectedIndex])).append("\u00a0players.").append(PlayerProgress.getSpecialByType(weaponIds[selectedIndex]))
                                .append(" of them reaped the instant of death after the first hit customs.")
                                .toString();
                        break;
                    }
                }
                Resources.dialogs.show(info);
                break;
            }

            case -4: {
                // Tabs wrap across 0 to 2, and each switch starts at the top of the new list.
                tabIndex++;
                if (tabIndex > 2) {
                    tabIndex = 0;
                }
                selectedIndex = 0;
                scrollOffset = 0;
                return;
            }

            case -3: {
                tabIndex--;
                if (tabIndex < 0) {
                    tabIndex = 2;
                }
                selectedIndex = 0;
                scrollOffset = 0;
                return;
            }

            case -2:
                selectedIndex++;
                // Wrapping uses itemCount from the last paint of the current tab.
                if (selectedIndex >= itemCount) {
                    selectedIndex = 0;
                    return;
                }
                break;

            case -1:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                    return;
                }
                break;
        }
    }

    public static void resetCache() {
    }

    public static void resetTimers() {
    }

    /**
     * Prepares screen 1 (shop) or 3 (statistics): loads item icons by weapon id and the shared
     * list images, then the target's own images and lists. For the shop it moves to the first
     * human tank and goes straight to finishShopping if there is none; a shop visit from the base
     * (mode 4) opens on the technology tab. The frame clock restarts and painting resumes last.
     */
    public final void loadScreen(int targetScreen) {
        // All 35 slots are cleared first, so the loop below loads every icon.
        weaponIcons = new Image[35];
        for (int i = 0; i < 35; i++) {
            weaponIcons[i] = null;
        }

        if (windowBackImage == null) {
            windowBackImage = Resources.loadImage("w_back");
        }
        for (int i = 0; i < 35; i++) {
            if (weaponIcons[i] == null) {
                weaponIcons[i] = Resources.loadImage(WeaponData.getWeaponImageName(i));
            }
        }

        screenId = targetScreen;
        barImage = Resources.loadImage("s_bar");
        barActiveImage = Resources.loadImage("s_bar_active");
        guiImage = Resources.loadImage("s_gui");
        softInfoImage = Resources.loadImage("g_soft_info");
        separatorImage = Resources.loadImage("s_separator");

        techIcons = new Image[6];
        for (int i = 0; i < 6; i++) {
            techIcons[i] = Resources.loadImage(WeaponData.getTechImageName(i));
        }
        categoryIcons = new Image[5];
        for (int i = 0; i < 5; i++) {
            categoryIcons[i] = Resources.loadImage("s_gico" + i);
        }

        bigIconImage = Resources.loadImage("s_bico");
        warnImage = Resources.loadImage("s_warn");
        tabBarImage = Resources.loadImage("s_tab_pasek");
        tabBackImage = Resources.loadImage("s_tab_b");
        tabSideImage = Resources.loadImage("s_tab_s");

        switch (targetScreen) {
            case 1:
                labShopImage = Resources.loadImage("s_lab_shop");
                labBankImage = Resources.loadImage("s_lab_bank");
                labTechImage = Resources.loadImage("s_lab_tech");
                // A capacity of one less than the id list suffices because buildMenuList never
                // takes index 0.
                menuIds = new int[WeaponData.weaponIds.length - 1];
                buildMenuList(0);
                // Starting at -1 lets the increment in nextActiveTank land on the first tank.
                Battle.battleCounter = -1;
                if (nextActiveTank()) {
                    resetSelection();
                } else {
                    finishShopping();
                }
                // Mode 4 starts on tab 6; refreshMenu then only moves it between 6 and 7.
                if (battleMode == 4) {
                    tabIndex = 6;
                }
                break;

            case 3:
                buildWeaponList();
                labPlusImage = Resources.loadImage("h_lab_p");
                labMinusImage = Resources.loadImage("h_lab_m");
                labWarnImage = Resources.loadImage("h_lab_w");
                break;
        }

        lastFrameTime = System.currentTimeMillis();
        active = true;
    }

    /**
     * Releases what loadScreen loaded, stops painting and asks for a garbage collection; icon
     * arrays are cleared slot by slot before their references are dropped.
     */
    public final void unloadScreen() {
        active = false;
        screenId = 0;
        barImage = null;
        barActiveImage = null;
        guiImage = null;
        softInfoImage = null;
        separatorImage = null;

        for (int i = 0; i < 6; i++) {
            techIcons[i] = null;
        }
        for (int i = 0; i < 5; i++) {
            categoryIcons[i] = null;
        }

        techIcons = null;
        menuIds = null;
        bigIconImage = null;
        warnImage = null;
        tabBarImage = null;
        tabBackImage = null;
        tabSideImage = null;

        labShopImage = null;
        labBankImage = null;
        labPlusImage = null;
        labMinusImage = null;
        labWarnImage = null;
        labTechImage = null;
        windowBackImage = null;

        for (int i = 0; i < 35; i++) {
            weaponIcons[i] = null;
        }
        weaponIds = null;

        System.gc();
    }

    // Advances to the next human-controlled tank; computer tanks shop automatically on the way
    private boolean nextActiveTank() {
        // The counter first moves past the tank that has just finished.
        Battle.battleCounter++;
        while (Battle.battleCounter < Battle.tanks.length) {
            if (Battle.tanks[Battle.battleCounter].aiLevel == 0) {
                if (battleMode == 3) {
                    needsShopNotice = true;
                }
                return true;
            }
            // Computer tanks plan and pay for their purchases here, so the shop never stops on
            // them. With tanks human, computer, computer, human and the counter on 0, the next
            // call handles 1 and 2 and stops on 3; the call after that returns false.
            Battle.tanks[Battle.battleCounter].planPurchases();
            Battle.tanks[Battle.battleCounter].applyBudget();
            Battle.battleCounter++;
        }
        return false;
    }

    /**
     * Puts the shop back on the first tab, row and scroll position for the next shopper.
     */
    private void resetSelection() {
        tabIndex = 0;
        scrollOffset = 0;
        selectedIndex = 0;
    }

    /**
     * Ends the shopping round. A battle number of 0 or more means a battle follows, so it goes to
     * screen 3; in mode 3, entering battle 1 uses up one rented ground and stores slot 3. A
     * negative number marks a visit from the base: the one-tank list is dropped under the lock and
     * the base reopens with the store entry focused.
     */
    private void finishShopping() {
        if (Battle.battleNumber >= 0) {
            if (battleMode == 3 && Battle.battleNumber == 1) {
                PlayerProgress.coinCount -= 1L;
                Resources.app.storeSlot(3, Resources.saveSlot);
            }
            Resources.app.setScreen(3);
            return;
        }
        synchronized (Resources.app.lock) {
            Battle.tanks[0] = null;
            Battle.tanks = null;
        }
        selectedIndex = 4;
        Resources.app.setScreen(2);
    }

    /**
     * Fills menuIds for a shop tab and sets menuCount. Tab 0 lists every item except those with
     * code 1000 and, in mode 3, order-only items; tabs 1 to 5 list the items whose category equals
     * the tab. Other values leave the list unchanged.
     */
    private void buildMenuList(int tabFilter) {
        switch (tabFilter) {
            case 0:
                menuCount = 0;
                for (int i = 1; i < WeaponData.weaponIds.length; i++) {
                    if (!WeaponData.requiresTech(WeaponData.weaponIds[i], 1000)
                            && (battleMode != 3 || !WeaponData.requiresTech(WeaponData.weaponIds[i], 900))) {
                        menuIds[menuCount++] = WeaponData.weaponIds[i];
                    }
                }
                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                menuCount = 0;
                for (int i = 1; i < WeaponData.weaponIds.length; i++) {
                    if (WeaponData.getCategory(WeaponData.weaponIds[i]) == tabFilter) {
                        menuIds[menuCount++] = WeaponData.weaponIds[i];
                    }
                }
                break;
        }
    }

    /**
     * Draws one shop tab: full-size tabs for shop (0), technology (6) and bank (7), and narrow
     * side tabs 5 px apart for the five categories.
     */
    private void drawShopTab(Graphics g, int tabId) {
        switch (tabId) {
            case 0:
                g.drawImage(tabBackImage, 2, 2, 0);
                g.drawImage(labShopImage, 17, 4, 0);
                break;

            case 1:
                g.drawImage(tabSideImage, 53, 7, 0);
                g.drawImage(categoryIcons[0], 62, 9, 0);
                break;

            case 2:
                g.drawImage(tabSideImage, 58, 7, 0);
                g.drawImage(categoryIcons[1], 67, 9, 0);
                break;

            case 3:
                g.drawImage(tabSideImage, 63, 7, 0);
                g.drawImage(categoryIcons[2], 72, 9, 0);
                break;

            case 4:
                g.drawImage(tabSideImage, 68, 7, 0);
                g.drawImage(categoryIcons[3], 77, 9, 0);
                break;

            case 5:
                g.drawImage(tabSideImage, 73, 7, 0);
                g.drawImage(categoryIcons[4], 82, 9, 0);
                break;

            case 6:
                g.drawImage(tabBackImage, 106, 2, 0);
                g.drawImage(labTechImage, 110, 4, 0);
                break;

            case 7:
                g.drawImage(tabBackImage, 181, 2, 0);
                g.drawImage(labBankImage, 195, 8, 0);
                break;
        }
    }

    /**
     * Handles shop input. Dialog answers arrive as Integer.MIN_VALUE plus the option index and are
     * matched by option-array identity; keys -7 leave, -6 explain, -5 buy, -3 and -4 change tab,
     * -1 and -2 move. The current shopper is always Battle.tanks[Battle.battleCounter], and its
     * purchases run under the app lock.
     */
    public final void onShopCommand(int key) {
        Resources.dialogs.redrawPopup();
        switch (key) {
            case Integer.MIN_VALUE: {
                if (Resources.dialogs.popup == null) {
                    return;
                }
                String[] cmdSet = Resources.dialogs.popup.options;
                Resources.dialogs.closeDialog();
                // The first option of any leave or skip dialog falls through below, where the next
                // human tank takes over or the round ends.
                if (cmdSet != App.optionsLeaveShop && cmdSet != App.optionsLeaveToBase
                        && cmdSet != App.optionsLeaveToCampaign && cmdSet != App.optionsSkip) {
                    // Confirming the proposed list pays for it and passes the shop to the next
                    // shopper.
                    if (cmdSet == App.optionsAutoBuy) {
                        synchronized (Resources.app.lock) {
                            Battle.tanks[Battle.battleCounter].applyBudget();
                        }
                        if (!nextActiveTank()) {
                            finishShopping();
                            return;
                        }
                        resetSelection();
                        return;
                    }
                    if (cmdSet == App.optionsAutoBuy) {
                        synchronized (Resources.app.lock) {
                            Battle.tanks[Battle.battleCounter].applyBudget();
                        }
                        return;
                    }
                    if (cmdSet == App.optionsRetry) {
                        sendSms(cmdSet);
                        return;
                    }
                    // A bank offer's first option asks for the first amount (action 1); the black
                    // market uses action 24.
                    if (cmdSet == App.optionsBank) {
                        pendingAction = 1;
                        sendSms(cmdSet);
                        return;
                    }
                    if (cmdSet == App.optionsBlackMarket) {
                        pendingAction = 24;
                        sendSms(cmdSet);
                        return;
                    }
                    // With action 25 the technologies cost more than the money held, so a loan is
                    // requested first; with 26 they are bought outright.
                    if (cmdSet == App.optionsTechnology) {
                        switch (pendingAction) {
                            case 25:
                                sendSms(cmdSet);
                                break;
                            case 26:
                                buyTechnologies();
                                return;
                        }
                        return;
                    }
                    break;
                }
                if (!nextActiveTank()) {
                    finishShopping();
                    return;
                }
                resetSelection();
                return;
            }

            case Integer.MIN_VALUE + 1: {
                if (Resources.dialogs.popup == null) {
                    return;
                }
                String[] cmdSet = Resources.dialogs.popup.options;
                Resources.dialogs.closeDialog();
                // The second option of a leave dialog asks for a suggested shopping list instead
                // of leaving.
                if (cmdSet != App.optionsLeaveShop && cmdSet != App.optionsLeaveToCampaign
                        && cmdSet != App.optionsLeaveToBase) {
                    if (cmdSet == App.optionsAutoBuy) {
                        synchronized (Resources.app.lock) {
                            Battle.tanks[Battle.battleCounter].applyBudget();
                        }
                        return;
                    }
                    if (cmdSet != App.optionsRetry && cmdSet != App.optionsBlackMarket
                            && cmdSet != App.optionsTechnology && cmdSet == App.optionsBank) {
                        pendingAction = 2;
                        sendSms(cmdSet);
                        return;
                    }
                    break;
                }
                // planPurchases leaves its suggestion in WormAi's static fields: totalSpent and
                // the paired purchasedTypes and purchasedCounts arrays, where a null type list
                // means nothing is needed. Accepting it comes back through the optionsAutoBuy
                // dialog.
                Battle.tanks[Battle.battleCounter].planPurchases();
                if (WormAi.purchasedTypes != null) {
                    String text = new StringBuffer("Proposed shopping list of values").append(WormAi.totalSpent)
                            .append("z\u00b3 it: ").toString();
                    for (int i = 0; i < WormAi.purchasedTypes.length; i++) {
                        text = new StringBuffer().append(text).append(WeaponData.getWeaponName(WormAi.purchasedTypes[i]))
                                .append(" - ").append(WormAi.purchasedCounts[i]).append("\n").toString();
                    }
                    Resources.dialogs.show(new StringBuffer().append(text).append("\nIf you meant to make autozakupu?").toString(), App.optionsAutoBuy);
                    return;
                }
                Resources.dialogs.show("None of the items is not necessary for your next battle!", App.optionsInfo);
                return;
            }

            case Integer.MIN_VALUE + 2: {
                if (Resources.dialogs.popup == null) {
                    return;
                }
                String[] cmdSet = Resources.dialogs.popup.options;
                Resources.dialogs.closeDialog();
                // Third option: leave to the base keeping the battle popup visible, leave to the
                // campaign screen, or request the third bank amount (action 3).
                if (cmdSet != App.optionsLeaveShop) {
                    if (cmdSet == App.optionsLeaveToBase) {
                        popupVisible = true;
                        Resources.app.setScreen(2);
                        return;
                    }
                    if (cmdSet == App.optionsLeaveToCampaign) {
                        CampaignScreen.pendingMode = 0;
                        Resources.app.setScreen(5);
                        return;
                    }
                    if (cmdSet == App.optionsBank) {
                        pendingAction = 3;
                        sendSms(cmdSet);
                        return;
                    }
                }
                break;
            }

            case Integer.MIN_VALUE + 3: {
                if (Resources.dialogs.popup == null) {
                    return;
                }
                String[] cmdSet = Resources.dialogs.popup.options;
                Resources.dialogs.closeDialog();
                if (cmdSet != App.optionsLeaveToBase && cmdSet != App.optionsLeaveToCampaign
                        && cmdSet == App.optionsBank) {
                    return;
                }
                break;
            }

            case -7: {
                // A shop visit from the base ends without asking. Before battle 1 the leave dialog
                // also offers a way back, to the campaign in mode 1 or to the base otherwise.
                if (battleMode == 4) {
                    finishShopping();
                    return;
                }
                if (Battle.battleNumber == 1) {
                    if (battleMode == 1) {
                        Resources.dialogs.show("Out of the shop.  Remember that it is possible to select automatic purchases.  Do you want to leave the store?",
                                App.optionsLeaveToCampaign);
                        return;
                    }
                    Resources.dialogs.show("Out of the shop.  Remember that it is possible to select automatic purchases.  Do you want to leave the store?",
                            App.optionsLeaveToBase);
                    return;
                }
                Resources.dialogs.show("Out of the shop.  Remember that it is possible to select automatic purchases.  Do you want to leave the store?",
                        App.optionsLeaveShop);
                return;
            }

            // -6 explains the selection: the item description on tabs 0 to 5, the technology
            // description on tab 6, and the amount texts on the bank tab, with the rental count as
            // a fourth entry.
            case -6:
                switch (tabIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        Resources.dialogs.show(WeaponData.getFullDescription(menuIds[selectedIndex]));
                        return;
                    }
                    case 6: {
                        Resources.dialogs.show(WeaponData.getTechDescription(selectedIndex));
                        return;
                    }
                    case 7:
                        switch (selectedIndex + 1) {
                            case 1:
                                Resources.dialogs.show("At any time, you can get additional capital. \u00a0This will boost your account by 150000z\u00b3.");
                                return;
                            case 2:
                                Resources.dialogs.show("At any time, you can get additional capital. \u00a0This will boost your account by 15000z\u00b3.");
                                return;
                            case 3:
                                Resources.dialogs.show("At any time, you can get additional capital. \u00a0This will boost your account by 3000z\u00b3.");
                                return;
                            case 4:
                                Resources.dialogs.show(new StringBuffer("You can always hire a training ground for the next game with friends. Currently you have hired a training ground for")
                                        .append(PlayerProgress.coinCount).append("\u00a0competition. \u00a0Increase the status of 10")
                                        .toString());
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }

            // -5 buys. Checks run in order: ammo already full, order-only item, normally buyable
            // item, special item whose rank is met but whose technologies are missing, and
            // otherwise a rank shortfall.
            case -5:
                switch (tabIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        synchronized (Resources.app.lock) {
                            int weaponId = menuIds[selectedIndex];
                            if (Battle.tanks[Battle.battleCounter].hasEnoughAmmo(weaponId)) {
                                Resources.dialogs.show("You can not have more of this type of objects");
                            } else if (WeaponData.requiresTech(weaponId, 900)) {
                                if (battleMode == 1) {
                                    if (weaponId == 24) {
                                        pendingAction = 7;
                                    } else {
                                        pendingAction = 8;
                                    }
                                    sendSms(null);
                                } else {
                                    Resources.dialogs.show("Available only in campaign mode!");
                                }
                            } else if (WeaponData.isAvailableToBuy(weaponId, 0)) {
                                // Without enough money, mode 1 offers a bank top-up while other
                                // modes only say so.
                                if (Battle.tanks[Battle.battleCounter].score < WeaponData.getPrice(weaponId)) {
                                    if (battleMode != 1) {
                                        Resources.dialogs.show("Do you have enough money to buy this weapon!");
                                    } else {
                                        pendingAction = 0;
                                        Resources.dialogs.show("Do you have enough money to buy this weapon! Want to take extra money from the bank?",
                                                App.optionsBank);
                                    }
                                } else {
                                    // A purchase removes the price and adds one pack; with a price
                                    // of 500 and a pack of 3, money drops by 500 and ammo rises by
                                    // 3.
                                    Battle.tanks[Battle.battleCounter].score -= WeaponData.getPrice(weaponId);
                                    Battle.tanks[Battle.battleCounter].addWeapon(weaponId, WeaponData.getPackSize(weaponId));
                                }
                            } else if (WeaponData.isSpecialWeapon(weaponId)
                                    && WeaponData.getRequiredRank(weaponId) <= PlayerProgress.currentRank) {
                                String text = new StringBuffer("The weapon requires a degree of")
                                        .append(PlayerProgress.getRankName(WeaponData.getRequiredRank(weaponId)))
                                        .append("\u00a0and technology:").toString();
                                String techList = "";
                                int techCost = 0;
                                // Technologies 1 to 5 are checked; each required one is named, and
                                // only those not developed yet (slotFlags not 1) add to the cost.
                                // Needing 1 and 3 with 1 already owned costs only the price of 3.
                                for (int i = 1; i < 6; i++) {
                                    if (WeaponData.requiresTech(weaponId, i)) {
                                        if (techList.equals("")) {
                                            techList = WeaponData.getTechName(i);
                                        } else {
                                            techList = new StringBuffer().append(techList).append(',').append(WeaponData.getTechName(i)).toString();
                                        }
                                        if (PlayerProgress.slotFlags[i] != 1) {
                                            techCost += WeaponData.getTechPrice(i);
                                        }
                                    }
                                }
                                String message = new StringBuffer().append(text).append(techList)
                                        .append(". Unfortunately you do not meet these requirements.").toString();
                                if (battleMode != 1) {
                                    Resources.dialogs.show(new StringBuffer().append(message)
                                            .append("\nGo to the campaign mode. There you can develop your skills. Quick conquest of Europe will provide you with promotions and oblokuje new weapons.")
                                            .toString());
                                } else {
                                    String question = new StringBuffer().append(message)
                                            .append("\nYou must first invent the necessary technologies, Rat on cash for research. In total, the need")
                                            .append(techCost).append("z\u00b3").toString();
                                    // If the profile can pay, action 26 buys directly; otherwise
                                    // action 25 shows the shortfall and a loan. A cost of 9000
                                    // with 6000 held shows 3000 missing.
                                    if (techCost <= Resources.progress.score) {
                                        pendingAction = 26;
                                        Resources.dialogs.show(question, App.optionsTechnology);
                                    } else {
                                        pendingAction = 25;
                                        String loanQuestion = new StringBuffer().append(question).append("\nAre you missing")
                                                .append(techCost - Resources.progress.score)
                                                .append("z\u00b3, but you can use a bank loan.").toString();
                                        Resources.dialogs.show(loanQuestion, App.optionsTechnology);
                                    }
                                }
                            } else {
                                String text = new StringBuffer("The weapon requires a degree of")
                                        .append(PlayerProgress.getRankName(WeaponData.getRequiredRank(weaponId))).toString();
                                String techList = "";
                                for (int i = 1; i < 6; i++) {
                                    if (WeaponData.requiresTech(weaponId, i)) {
                                        if (techList.equals("")) {
                                            techList = WeaponData.getTechName(i);
                                        } else {
                                            techList = new StringBuffer().append(techList).append(',').append(WeaponData.getTechName(i)).toString();
                                        }
                                        if (PlayerProgress.slotFlags[i] != 1) {
                                            WeaponData.getTechPrice(i);
                                        }
                                    }
                                }
                                if (!techList.equals("")) {
                                    text = new StringBuffer().append(text).append("\u00a0and technology:").append(techList).toString();
                                }
                                String message = new StringBuffer().append(text)
                                        .append(". Unfortunately you do not meet these requirements.").toString();
                                if (battleMode != 1) {
                                    Resources.dialogs.show(new StringBuffer().append(message)
                                            .append("\nGo to the campaign mode. There you can develop your skills. Quick conquest of Europe will provide you with promotions and oblokuje new weapons.")
                                            .toString());
                                } else {
                                    // In mode 1 the rank shortfall can be bypassed through the
                                    // black market dialog, whose first option uses action 24.
                                    pendingAction = 0;
                                    Resources.dialogs.show(new StringBuffer().append(message)
                                            .append("\nIt remains you order it on the black market.").toString(),
                                            App.optionsBlackMarket);
                                }
                            }
                        }
                        return;

                    case 6:
                        synchronized (Resources.app.lock) {
                            // Technology purchase: an owned one only shows a note, too little
                            // money offers the bank, and otherwise the current tank pays, the flag
                            // is set, and battleWon becomes true only if every entry of slotFlags,
                            // index 0 included, is now 1.
                            if (PlayerProgress.slotFlags[selectedIndex] == 1) {
                                Resources.dialogs.show("You already have this technology :)");
                            } else if (Battle.tanks[Battle.battleCounter].score < WeaponData.getTechPrice(selectedIndex)) {
                                pendingAction = 0;
                                Resources.dialogs.show("Do you have enough cash to buy the technology! Want to take extra money from the bank?",
                                        App.optionsBank);
                            } else {
                                Battle.tanks[Battle.battleCounter].score -= WeaponData.getTechPrice(selectedIndex);
                                PlayerProgress.slotFlags[selectedIndex] = 1;
                                PlayerProgress.battleWon = true;
                                for (int i = 0; i < PlayerProgress.slotFlags.length; i++) {
                                    if (PlayerProgress.slotFlags[i] != 1) {
                                        PlayerProgress.battleWon = false;
                                    }
                                }
                            }
                        }
                        return;

                    case 7:
                        // Bank rows 0, 1 and 2 request actions 1, 2 and 3, which onSmsResult
                        // credits as 150000, 15000 and 3000.
                        switch (selectedIndex) {
                            case 0:
                                pendingAction = 1;
                                sendSms(null);
                                return;
                            case 1:
                                pendingAction = 2;
                                sendSms(null);
                                return;
                            case 2:
                                pendingAction = 3;
                                sendSms(null);
                                return;
                            default:
                                return;
                        }
                }
                return;

            case -4:
                // Tab changes go through refreshMenu, which wraps within the tabs the mode allows.
                tabIndex++;
                refreshMenu();
                return;

            case -3:
                tabIndex--;
                refreshMenu();
                return;

            case -2:
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    selectedIndex = 0;
                    return;
                }
                break;

            case -1:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                    return;
                }
                break;
        }
    }

    public static void resetState() {
    }

    /**
     * Buys the missing technologies the selected item needs, in order 1 to 5, each only while the
     * profile's score covers it; the money comes from Resources.progress, not the current tank.
     * Needing 2 and 4 at 3000 each with 5000 held buys only 2.
     */
    private void buyTechnologies() {
        int weaponId = menuIds[selectedIndex];
        for (int i = 1; i < 6; i++) {
            if (WeaponData.requiresTech(weaponId, i)
                    && PlayerProgress.slotFlags[i] != 1
                    && WeaponData.getTechPrice(i) <= Resources.progress.score) {
                Resources.progress.score -= (long) WeaponData.getTechPrice(i);
                PlayerProgress.slotFlags[i] = 1;
            }
        }
    }

    /**
     * Wraps tabIndex after a tab step. Mode 4 moves only between 6 and 7, mode 1 uses all tabs 0
     * to 7, other modes use 0 to 4. In mode 2, right from 4 gives 5 and wraps to 0 while left from
     * 0 gives 4; in mode 1 left from 0 gives 7. The item list is rebuilt for tabs below 6, and the
     * selection returns to the top.
     */
    private void refreshMenu() {
        if (battleMode == 4) {
            if (tabIndex > 7) {
                tabIndex = 6;
            } else if (tabIndex < 6) {
                tabIndex = 7;
            }
        } else if (tabIndex > 7 || (battleMode != 1 && tabIndex >= 5)) {
            tabIndex = 0;
        } else if (tabIndex < 0) {
            tabIndex = battleMode != 1 ? 4 : 7;
        }
        if (tabIndex < 6) {
            buildMenuList(tabIndex);
        }
        scrollOffset = 0;
        selectedIndex = 0;
    }

    /**
     * Outcome of an SMS request. On success, under the app lock, pendingAction picks the reward,
     * read per shop tab: tabs 0 to 6 cover money, ordered items and the technology loan, tab 7
     * covers bank amounts and ground rental, and unknown actions credit 150000. Each reward is
     * stored with storeSlot. On failure, actions 1, 2, 3, 7 and 8 offer the retry dialog; the
     * others reuse smsTexts or show a plain notice.
     */
    public final void onSmsResult(boolean ok) {
        Resources.dialogs.closeDialog();
        if (ok) {
            synchronized (Resources.app.lock) {
                switch (tabIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        switch (pendingAction) {
                            case 2:
                                Resources.progress.score += 15000L;
                                Resources.app.storeSlot(0, Resources.saveSlot);
                                Resources.dialogs.show("Received 15,000 z\u00b3");
                                break;
                            case 3:
                                Resources.progress.score += 3000L;
                                Resources.app.storeSlot(0, Resources.saveSlot);
                                Resources.dialogs.show("Received 3,000 z\u00b3");
                                break;
                            case 7:
                                PlayerProgress.soundEnabled = false;
                                Resources.progress.addWeapon(24, 1);
                                Resources.app.storeSlot(0, Resources.saveSlot);
                                break;
                            case 8:
                            case 10:
                                // Actions 8 and 10 add the quantity WeaponData.getQuantity gives
                                // for the selected item and the profile.
                                Resources.progress.addWeapon(menuIds[selectedIndex],
                                        WeaponData.getQuantity(menuIds[selectedIndex], Resources.progress));
                                Resources.app.storeSlot(0, Resources.saveSlot);
                                break;
                            case 24: {
                                int weaponId = menuIds[selectedIndex];
                                Resources.progress.addWeapon(weaponId, 5);
                                Resources.app.storeSlot(0, Resources.saveSlot);
                                break;
                            }
                            // The loan credits 150000 and then buys the required technologies at
                            // once, in ascending order.
                            case 25:
                                Resources.progress.score += 150000L;
                                buyTechnologies();
                                Resources.app.storeSlot(0, Resources.saveSlot);
                                break;
                            default:
                                Resources.progress.score += 150000L;
                                Resources.app.storeSlot(0, Resources.saveSlot);
                                Resources.dialogs.show("Received 150,000 z\u00b3");
                                break;
                        }
                        break;

                    case 7:
                        switch (pendingAction) {
                            case 2:
                                Resources.progress.score += 15000L;
                                Resources.app.storeSlot(0, Resources.saveSlot);
                                Resources.dialogs.show("Received 15,000 z\u00b3");
                                break;
                            case 3:
                                Resources.progress.score += 3000L;
                                Resources.app.storeSlot(0, Resources.saveSlot);
                                Resources.dialogs.show("Received 3,000 z\u00b3");
                                break;
                            case 4:
                                PlayerProgress.coinCount += 10L;
                                Resources.app.storeSlot(0, Resources.saveSlot);
                                break;
                            default:
                                Resources.progress.score += 150000L;
                                Resources.app.storeSlot(0, Resources.saveSlot);
                                Resources.dialogs.show("Received 150,000 z\u00b3");
                                break;
                        }
                        break;
                }
            }
            return;
        }
        switch (pendingAction) {
            case 1:
            case 2:
            case 3:
            case 7:
            case 8:
                Resources.dialogs.show("Failed to send SMS. Try free again?", App.optionsRetry);
                return;
            default:
                if (smsTexts != null) {
                    Resources.dialogs.show("Failed to send SMS. Try free again?", smsTexts);
                    return;
                }
                Resources.dialogs.show("Failed to send SMS. Please try again...");
                return;
        }
    }

    /**
     * Frame entry point: measures the step since the last frame in seconds, then paints the screen
     * named by screenId. The clock is updated before the active check, so a paused screen does not
     * get one huge step on resume. Screen 1 is the shop, 2 the base menu with animation and the
     * inactivity check, 3 the statistics archive.
     */
    public final void paintContent(Graphics g) {
        long now = System.currentTimeMillis();
        float dt = (now - lastFrameTime) / 1000.0f;
        // A clock going backwards gives a small fixed step; the upper bound caps long stalls.
        if (dt < 0.0f) {
            dt = 0.01f;
        } else if (dt > 3000.0f) {
            dt = 3000.0f;
        }
        lastFrameTime = now;

        if (!active) {
            return;
        }

        switch (screenId) {
            case 1: {
                g.setColor(0);
                g.fillRect(0, 0, App.screenWidth, App.screenHeight);
                g.setColor(255, 255, 255);
                g.drawImage(barImage, 0, 0, 0);

                // In mode 4 only the other of tabs 6 and 7 is drawn behind the selected one;
                // otherwise tabs left of the selection go first, then those on the right up to 7
                // in mode 1 and 4 elsewhere, matching the range refreshMenu allows.
                if (battleMode == 4) {
                    switch (tabIndex) {
                        case 6: drawShopTab(g, 7); break;
                        case 7: drawShopTab(g, 6); break;
                    }
                } else {
                    if (tabIndex > 0) {
                        for (int i = 0; i < tabIndex; i++) {
                            drawShopTab(g, i);
                        }
                    }
                    if (battleMode == 1) {
                        if (tabIndex < 7) {
                            for (int i = 7; i > tabIndex; i--) {
                                drawShopTab(g, i);
                            }
                        }
                    } else if (tabIndex < 4) {
                        for (int i = tabIndex + 1; i <= 4; i++) {
                            drawShopTab(g, i);
                        }
                    }
                }

                g.drawImage(tabBarImage, 0, 23, 0);
                drawShopTab(g, tabIndex);

                switch (tabIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        // menuCount sets the row count; the shop list starts at y 41.
                        updateScrollRange(menuCount);
                        g.setClip(0, 41, 291, 190);
                        for (int i = 0; i < itemCount; i++) {
                            int y = 41 - scrollOffset + i * 38;
                            if (i == selectedIndex) {
                                g.drawImage(barActiveImage, 0, y, 0);
                            } else {
                                g.drawImage(barImage, 0, y, 0);
                            }

                            int weaponId = menuIds[i];
                            // Order-only items get one separator and the others two, giving the
                            // price its own cell.
                            if (WeaponData.requiresTech(weaponId, 900)) {
                                g.drawImage(separatorImage, 182, y + 3, 0);
                            } else {
                                g.drawImage(separatorImage, 182, y + 3, 0);
                                g.drawImage(separatorImage, 135, y + 3, 0);
                            }

                            g.drawImage(weaponIcons[weaponId], 6, y + 3, 0);
                            smallFont.drawPair(g, WeaponData.getWeaponName(weaponId), 42, y + 9);

                            int ammo;
                            // A tank without this item shows 0.
                            int ammoIndex = Battle.tanks[Battle.battleCounter].indexOfWeapon(weaponId);
                            if (ammoIndex < 0) {
                                ammo = 0;
                            } else {
                                ammo = Battle.tanks[Battle.battleCounter].weaponAmmo[ammoIndex];
                            }

                            // Price cell for normal items: a rank warning when the rank is too
                            // low, icons of the still missing technologies for special items
                            // placed side by side by icon width, or else the price per pack, with
                            // the l. suffix for id 20.
                            if (!WeaponData.requiresTech(weaponId, 900)) {
                                if (PlayerProgress.currentRank < WeaponData.getRequiredRank(weaponId)) {
                                    byte rank = WeaponData.getRequiredRank(weaponId);
                                    g.drawImage(warnImage, 188, y + 16, 0);
                                    smallFont.drawPair(g, PlayerProgress.getRankName(rank), 198, y + 16);
                                } else if (WeaponData.isSpecialWeapon(weaponId)) {
                                    g.drawImage(warnImage, 188, y + 16, 0);
                                    int offset = 0;
                                    for (int j = 1; j < 6; j++) {
                                        if (WeaponData.requiresTech(weaponId, j)
                                                && PlayerProgress.slotFlags[j] != 1) {
                                            g.drawImage(techIcons[j], offset + 198, y + 3, 0);
                                            offset += techIcons[j].getWidth();
                                        }
                                    }
                                } else if (weaponId == 20) {
                                    smallFont.drawAligned(g, new StringBuffer().append(WeaponData.getPrice(weaponId)).append("z\u00b3 /").append(WeaponData.getPackSize(weaponId)).append(" l.").toString(), 198, y + 16, 0);
                                } else {
                                    smallFont.drawAligned(g, new StringBuffer().append(WeaponData.getPrice(weaponId)).append("z\u00b3 /").append(WeaponData.getPackSize(weaponId)).append("\u00a0pc").toString(), 198, y + 16, 0);
                                }
                            }

                            // Amount cell: Have or Order for order-only items, Max. when ammo is
                            // full, else the count.
                            if (WeaponData.requiresTech(weaponId, 900)) {
                                if (ammo > 0) {
                                    smallFont.drawAligned(g, "Have", 198, y + 16, 0);
                                } else {
                                    smallFont.drawAligned(g, "Order", 198, y + 16, 0);
                                }
                            } else if (Battle.tanks[Battle.battleCounter].hasEnoughAmmo(weaponId)) {
                                smallFont.drawAligned(g, "Max.", 140, y + 16, 0);
                            } else if (weaponId == 20) {
                                smallFont.drawAligned(g, new StringBuffer().append(ammo).append(" l.").toString(), 140, y + 16, 0);
                            } else {
                                smallFont.drawAligned(g, new StringBuffer().append(ammo).append("\u00a0pc").toString(), 140, y + 16, 0);
                            }

                            // Categories run 1 to 5 and are stored at index minus one.
                            g.drawImage(categoryIcons[WeaponData.getCategory(weaponId) - 1], 265, y + 7, 0);
                        }
                        break;
                    }

                    case 6: {
                        updateScrollRange(6);
                        g.setClip(0, 41, 291, 190);
                        for (int i = 0; i < itemCount; i++) {
                            int y = 41 - scrollOffset + i * 38;
                            if (i == selectedIndex) {
                                g.drawImage(barActiveImage, 0, y, 0);
                            } else {
                                g.drawImage(barImage, 0, y, 0);
                            }

                            g.drawImage(techIcons[i], 6, y + 3, 0);
                            smallFont.drawAligned(g, WeaponData.getTechName(i), 42, y + 9, 0);
                            if (PlayerProgress.slotFlags[i] == 1) {
                                smallFont.drawAligned(g, "Developed", 212, y + 16, 2);
                            } else {
                                smallFont.drawAligned(g, new StringBuffer().append(WeaponData.getTechPrice(i)).append("z\u00b3").toString(), 212, y + 16, 2);
                            }
                            g.drawImage(separatorImage, 135, y + 3, 0);
                        }
                        break;
                    }

                    case 7: {
                        updateScrollRange(3);
                        g.setClip(0, 41, 291, 190);
                        for (int i = 0; i < itemCount; i++) {
                            int y = 41 - scrollOffset + i * 38;
                            if (i == selectedIndex) {
                                g.drawImage(barActiveImage, 0, y, 0);
                            } else {
                                g.drawImage(barImage, 0, y, 0);
                            }

                            switch (i) {
                                case 0:
                                    g.drawImage(bigIconImage, 6, y + 3, 0);
                                    smallFont.drawString(g, "Pour 150000z\u00b3", 50, y + 16);
                                    break;
                                case 1:
                                    g.drawImage(bigIconImage, 6, y + 3, 0);
                                    smallFont.drawString(g, "Pour 15000z\u00b3", 50, y + 16);
                                    break;
                                case 2:
                                    g.drawImage(bigIconImage, 6, y + 3, 0);
                                    smallFont.drawString(g, "Pour 3000z\u00b3", 50, y + 16);
                                    break;
                            }
                        }
                        break;
                    }
                }

                // The clip is reset because the filler bars and scroll bar are drawn with
                // full-screen clipping.
                g.setClip(0, 0, App.screenWidth, App.screenHeight);
                for (int i = 0; (itemCount + i) * 38 < 190; i++) {
                    int y = 41 - scrollOffset + (i + itemCount) * 38;
                    g.drawImage(barImage, 0, y, 0);
                }
                if (itemCount * 38 > 190) {
                    Resources.drawScrollBar(g, 289, 41, 183, itemCount * 38 - 190, scrollOffset);
                }

                g.drawImage(softBarImage, 291, 0, 0);
                g.drawImage(guiImage, 0, 217, 0);
                // In mode 3 several humans share the shop, so the current shopper's name is shown
                // beside the money.
                if (battleMode == 3) {
                    BitmapFont.fontLarge.drawAligned(g, Battle.tanks[Battle.battleCounter].name, 62, 225, 2);
                }
                BitmapFont.fontLarge.drawAligned(g, new StringBuffer().append(Battle.tanks[Battle.battleCounter].score).append("z\u00b3").toString(), 231, 225, 2);
                g.drawImage(softImage, 294, 11, 0);
                g.drawImage(softNextImage, 296, 16, 0);
                g.drawImage(softImage, 294, 180, 0);
                g.drawImage(softInfoImage, 296, 183, 0);

                // Shop notices wait until no dialog is open: the first visit shows the shop hint
                // once through bit 4 of menuFlags, and later frames announce a new shopper in mode
                // 3.
                if (Resources.dialogs.popup == null) {
                    if ((Resources.app.menuFlags & 4) == 0) {
                        Resources.app.menuFlags += 4;
                        Resources.app.saveHints();
                        Resources.dialogs.show("Before you go to the front line - Purchasing in the shop. They're waiting for you shields, crazy shots, a variety of weapons. Shop has a structure typical military - rooms are available for privates and the generals. No dog sausage, so only the higher your level, the more advanced marvels you can buy. In addition, you need money, but not a problem, right next to the Bank, which during the war poured over the word means willingly. Especially under the gun.");
                        return;
                    }
                    if (needsShopNotice) {
                        needsShopNotice = false;
                        Resources.dialogs.show(new StringBuffer("Now shopping done").append(Battle.tanks[Battle.battleCounter].name).toString());
                    }
                }
                return;
            }

            case 2: {
                g.setColor(0);
                g.fillRect(0, 0, App.screenWidth, App.screenHeight);
                g.setColor(255, 255, 255);
                g.drawImage(backgroundImage, 0, 0, 0);

                // A frame advances once more than 0.1 s has built up, wrapping after frame 9; the
                // timer restarts at 0, so leftover time is dropped.
                frameTimer += dt;
                if (frameTimer > 0.1f) {
                    frameIndex++;
                    if (frameIndex > 9) {
                        frameIndex = 0;
                    }
                    frameTimer = 0.0f;
                }
                g.drawImage(frameImages[frameIndex], 61, 51, 0);

                // Menu boxes are drawn only while no dialog is open.
                if (Resources.dialogs.popup == null) {
                    if (helpMode) {
                        // The painter sets itemCount, so onCommand wraps at 3 or 8 according to
                        // the menu drawn last.
                        itemCount = 3;
                        MessageBox.drawBorder(g, 55, 95, 91, 69);
                        g.drawImage(arrowRightImage, 146, 100, 0);
                        g.translate(55, 95);
                        g.drawImage(infoIcon, 9, 7, 0);
                        menuFont.drawString(g, "Info", 30, 8);
                        g.drawImage(otherIcon, 9, 28, 0);
                        menuFont.drawString(g, "Other games", 30, 29);
                        g.drawImage(backIcon, 9, 49, 0);
                        menuFont.drawString(g, "Back", 30, 50);

                        // Selector positions match the rows, 21 px apart inside the translated
                        // box.
                        int px = 0;
                        int py = 0;
                        int selected = selectedIndex;
                        switch (selected) {
                            case 0: px = 20; py = 8; break;
                            case 1: px = 20; py = 29; break;
                            case 2: px = 20; py = 50; break;
                            case 3: px = 20; py = 71; break;
                        }
                        if (selected >= 0) {
                            g.drawImage(selectorImage, px, py, 0);
                        }
                        g.translate(-55, -95);
                    } else {
                        itemCount = 8;
                        int centerY;
                        switch (selectedIndex) {
                            case 0:
                                MessageBox.drawBorder(g, 115, 132, 91, 41);
                                // Text is centred in the 41 px box; with 10 px lines, three lines
                                // start (41 - 30) / 2 = 5 px down, at y 137.
                                centerY = 132 + (41 - 3 * menuFont.charHeight) / 2;
                                menuFont.drawAligned(g, "Return to", 160, centerY, 2);
                                menuFont.drawAligned(g, "kampanii", 160, centerY + menuFont.charHeight, 2);
                                if (PlayerProgress.nickname != null) {
                                    menuFont.drawAligned(g, PlayerProgress.nickname, 160, centerY + 2 * menuFont.charHeight, 2);
                                } else {
                                    menuFont.drawAligned(g, "(New game)", 160, centerY + 2 * menuFont.charHeight, 2);
                                }
                                g.drawImage(arrowRightImage, 206, 137, 0);
                                break;

                            case 1:
                                MessageBox.drawBorder(g, 115, 162, 91, 41);
                                centerY = 162 + (41 - 2 * menuFont.charHeight) / 2;
                                menuFont.drawAligned(g, "Earn cash", 160, centerY, 2);
                                if (PlayerProgress.maneuversResumeScreen != 2) {
                                    menuFont.drawAligned(g, "(Resume)", 160, centerY + menuFont.charHeight, 2);
                                }
                                g.drawImage(arrowRightImage, 206, 167, 0);
                                break;

                            case 2:
                                MessageBox.drawBorder(g, 115, 192, 91, 41);
                                centerY = 192 + (41 - 2 * menuFont.charHeight) / 2;
                                menuFont.drawAligned(g, "Play with friends", 160, centerY, 2);
                                if (PlayerProgress.friendsResumeScreen != 2) {
                                    menuFont.drawAligned(g, "(Resume)", 160, centerY + menuFont.charHeight, 2);
                                }
                                g.drawImage(arrowRightImage, 206, 197, 0);
                                break;

                            case 3:
                                MessageBox.drawBorder(g, 78, 163, 91, 41);
                                // Single-line boxes centre on half the box height: 20 px minus
                                // half a line.
                                centerY = 163 + (20 - menuFont.charHeight / 2);
                                menuFont.drawAligned(g, "See trophies", 123, centerY, 2);
                                g.drawImage(arrowLeftImage, 73, 168, 0);
                                break;

                            case 4:
                                MessageBox.drawBorder(g, 166, 136, 91, 41);
                                centerY = 136 + (41 - menuFont.charHeight) / 2;
                                menuFont.drawAligned(g, "Go to store", 211, centerY, 2);
                                g.drawImage(arrowLeftImage, 161, 141, 0);
                                break;

                            case 5:
                                MessageBox.drawBorder(g, 54, 97, 91, 41);
                                centerY = 97 + (41 - menuFont.charHeight) / 2;
                                menuFont.drawAligned(g, "Other", 99, centerY, 2);
                                g.drawImage(arrowRightImage, 146, 100, 0);
                                break;

                            case 6:
                                MessageBox.drawBorder(g, 119, 13, 91, 41);
                                centerY = 13 + (20 - menuFont.charHeight / 2);
                                menuFont.drawAligned(g, "Exit the game", 164, centerY, 2);
                                g.drawImage(arrowRightImage, 210, 18, 0);
                                break;

                            case 7:
                                MessageBox.drawBorder(g, 134, 66, 91, 41);
                                centerY = 66 + (20 - menuFont.charHeight / 2);
                                menuFont.drawAligned(g, "Start from scratch", 179, centerY, 2);
                                g.drawImage(arrowRightImage, 225, 71, 0);
                                break;
                        }
                    }
                }

                // The queued message is taken and cleared before it is shown, so it appears once.
                if (pendingMessage != null) {
                    String msg = pendingMessage;
                    pendingMessage = null;
                    Resources.dialogs.show(msg);
                }

                // Inactivity check, run once per request while no dialog is open. No slots left
                // brings the ransom dialog; periods at or above the remaining slots take all slots
                // and also ask for the ransom; without a nickname the count is dropped; otherwise
                // each period costs one slot. With 5 slots and 2 periods slots drop to 3; with 5
                // periods they drop to 0 and the ransom is asked.
                if (kidnapPending && Resources.dialogs.popup == null) {
                    kidnapPending = false;
                    if (PlayerProgress.slotCount <= 0) {
                        pendingAction = 16;
                        Resources.dialogs.show(
                                "You fall into enemy hands! Fortunately, you can take out of captivity. To pay the ransom?", App.optionsRansom);
                        return;
                    }
                    if (elapsedDays >= PlayerProgress.slotCount) {
                        PlayerProgress.slotCount = 0;
                        elapsedDays = 0L;
                        Resources.app.saveRecord(0);
                        pendingAction = 16;
                        Resources.dialogs.show(
                                "What happened to you has for so long! By your inactivity, you become an easy target. \u00a0You fall victim of a kidnapping. with little hair, and all that is gone! Fortunately, you can still pay the ransom. If you do not, the campaign will have to start from scratch. You decide to pay the kidnappers?", App.optionsRansom);
                        return;
                    }
                    if (PlayerProgress.nickname == null) {
                        elapsedDays = 0L;
                        return;
                    }
                    if (elapsedDays > 0L) {
                        Resources.dialogs.show(
                                new StringBuffer("What happened to you has for so long! By your inactivity, you become an easy target. \u00a0You fall victim").append(elapsedDays).append("\u00a0coup/s. I still play but Embrace and be active, because as you shoot the duck!").toString());
                        PlayerProgress.slotCount = (byte) (int) (PlayerProgress.slotCount - elapsedDays);
                        elapsedDays = 0L;
                        Resources.app.saveRecord(0);
                    }
                    return;
                }

                // A battle popup meant to be visible is brought back whenever no other dialog
                // covers it.
                if (popupVisible && Resources.dialogs.popup == null) {
                    Resources.dialogs.show(popup);
                }

                // The popup's soft key icons are drawn only while that popup is the dialog shown.
                if (Resources.dialogs.popup == popup && popup != null) {
                    g.drawImage(softBarImage, 291, 0, 0);
                    g.drawImage(softImage, 294, 11, 0);
                    g.drawImage(softNextImage, 296, 16, 0);
                    g.drawImage(softImage, 294, 180, 0);
                    g.drawImage(softHideImage, 296, 183, 0);
                }
                return;
            }

            case 3:
                drawStats(g);
                break;
        }
    }

    /**
     * Name pools chosen by config[12] in startFromConfig; entries may repeat within a pool.
     */
    private static String[] namesEnglish = new String[] { "Gray", "Grubber" };

    private static String[] namesCzech = new String[] { "Honza", "Pepicek", "Zdenek" };

    private static String[] namesHungarian = new String[] { "Ferenc", "Kovacs", "Laszlo", "Yosek" };

    private static String[] namesSerbian = new String[] { "Goran", "Zlatko", "Slobodan", "Milos", "Josip" };

    private static String[] namesRussian = new String[] { "Wladimir", "Sasha", "Anatoly", "Sergei",
            "Yevgeny", "Dimitrij", "Mikhail", "Fyodor", "Sasha", "Konstantin", "Boris", "Igor" };

    private static String[] namesFinnish = new String[] { "Mica", "Magnus", "Joonas", "Joel", "Otto",
            "Andreas", "Kristoffer", "Johan", "Patrik", "Hannu" };

    private static String[] namesGreek = new String[] { "Leonidas", "Dimitrios", "Wasilisa", "Socrates",
            "Christos", "Lazaros", "Adonis", "Georgios", "Nikolaos", "Michalis" };

    private static String[] namesUkrainian = new String[] { "Ivan", "Maximus", "Vasyl", "Mykhailo",
            "Andrei", "Petro", "Vadym", "Ruslan", "Victor", "Yuri", "Leonid", "Dimitrij" };

    private static String[] namesGerman = new String[] { "Markus", "Otto", "Klaus", "Helmut", "Heinrich",
            "Franz", "Manfred", "Erich", "Wolfgang", "Rudolf" };

    private static String[] namesItalian = new String[] { "Roberto", "Giuseppe", "Antonio", "Salvatore",
            "Dario", "Franco", "Stefano", "Eusebio", "Miguel", "Luigi", "Andrea", "Pablo" };

    private static String[] namesFrench = new String[] { "Julien", "Stephane", "Benjamin", "Pascal",
            "Gaston", "Gerald", "Sebastien", "Francis", "Clement", "Fabien", "Marcel", "Christopher",
            "Antoine", "Nicolas", "Vincent", "Damien", "Bertrand", "Jean Paul", "Therry", "Olivier" };

    private static String[] namesSpanish = new String[] { "Fernando", "Gonzales", "Enrique", "Miguel",
            "Carlos", "Rafael", "Roberto", "Mendez", "Sergio", "Leonardo", "Julio", "Santiago" };

    private static String[] namesArgentine = new String[] { "Jorge", "Alberto", "Orlando", "Ricardo",
            "Jose", "Hugo", "Eusebio", "Jorge", "Alfredo", "Raul" };

    /**
     * Reads the session written by save, field by field in the same order. Version 1 adds the wind
     * limits at the end; version 0 data keeps the current values, and anything above 1 is
     * rejected. battleMode must be set before the call, because in mode 1 slot 0 is filled with
     * the profile instead of read from the stream. Any failure, checked or not, reaches the caller
     * unchanged through rethrow.
     */
    public static void loadState(ByteArrayInputStream input) {
        try {
            int version = (int) Resources.readNumber(input, 4);
            if (version > 1) {
                throw new Exception("Failed control field");
            }
            pendingAction = (byte) input.read();
            Battle.battleCounter = (int) Resources.readNumber(input, 4);
            Battle.battleNumber = (int) Resources.readNumber(input, 4);
            Battle.battles = (int) Resources.readNumber(input, 4);
            Battle.tankCount = (int) Resources.readNumber(input, 4);
            Battle.playerCount = (int) Resources.readNumber(input, 4);
            Battle.difficultyLevel = (int) Resources.readNumber(input, 4);
            Battle.itemBudget = (int) Resources.readNumber(input, 4);
            Battle.windLevel = (int) Resources.readNumber(input, 4);
            int tankCount = (int) Resources.readNumber(input, 4);

            // Zero tanks restores no list at all.
            if (tankCount == 0) {
                Battle.tanks = null;
            } else {
                // An existing array of the right length is reused.
                if (Battle.tanks == null || Battle.tanks.length != tankCount) {
                    Battle.tanks = new Tank[tankCount];
                }
                int start = 0;
                if (battleMode == 1) {
                    Battle.tanks[0] = Resources.progress;
                    start = 1;
                }
                for (int i = start; i < tankCount; i++) {
                    // Each tank is built with fixed arguments and then filled from the stream by
                    // readState.
                    Battle.tanks[i] = new Tank(i, new StringBuffer().append("Load ").append(i).toString(), 2, 1000);
                    Battle.tanks[i].readState(input, false);
                }
            }

            popupVisible = input.read() == 1;
            if (popupVisible) {
                // The popup mode comes ahead of its contents so createPopup can build the right
                // size before load reads it.
                int mode = (int) Resources.readNumber(input, 4);
                createPopup(mode);
                popup.load(input);
            }

            neverDestroyed = input.read() == 1;
            neverDamaged = input.read() == 1;
            if (version > 0) {
                maxWind = (int) Resources.readNumber(input, 4);
                maxWindChange = (int) Resources.readNumber(input, 4);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Writes the session: a 4-byte version of 1, the action byte, eight 4-byte Battle values, the
     * tank count and tank states, the popup flag with mode and contents, the two flags and the
     * wind limits. In mode 1 slot 0 is the profile: the count includes it but its state is not
     * written here, and loadState mirrors this.
     */
    public static void save(ByteArrayOutputStream output) {
        Resources.writeNumber(output, 1L, 4);
        output.write(pendingAction);
        Resources.writeNumber(output, Battle.battleCounter, 4);
        Resources.writeNumber(output, Battle.battleNumber, 4);
        Resources.writeNumber(output, Battle.battles, 4);
        Resources.writeNumber(output, Battle.tankCount, 4);
        Resources.writeNumber(output, Battle.playerCount, 4);
        Resources.writeNumber(output, Battle.difficultyLevel, 4);
        Resources.writeNumber(output, Battle.itemBudget, 4);
        Resources.writeNumber(output, Battle.windLevel, 4);

        int tankCount = Battle.tanks == null ? 0 : Battle.tanks.length;
        Resources.writeNumber(output, tankCount, 4);
        int start = 0;
        if (battleMode == 1) {
            start = 1;
        }
        for (int i = start; i < tankCount; i++) {
            Battle.tanks[i].writeState(output, false);
        }

        // A visible flag without a popup is cleared, so the stream never promises popup data it
        // cannot hold.
        if (popup == null) {
            popupVisible = false;
        }
        if (popupVisible) {
            output.write(1);
            Resources.writeNumber(output, popup.getMode(), 4);
            popup.save(output);
        } else {
            output.write(0);
        }

        if (neverDestroyed) {
            output.write(1);
        } else {
            output.write(0);
        }
        if (neverDamaged) {
            output.write(1);
        } else {
            output.write(0);
        }
        Resources.writeNumber(output, maxWind, 4);
        Resources.writeNumber(output, maxWindChange, 4);
    }

    /**
     * Starts a paid SMS request chosen by pendingAction: each case passes the prompt text, a
     * number derived from a fixed constant through Resources.priceOffset and priceScale, and a
     * message tag followed by Resources.buildTag. The result arrives later in onSmsResult or
     * onConfirm, which read pendingAction again, so it must stay unchanged meanwhile. The options
     * are kept in smsTexts for a retry; an unknown action shows an error dialog.
     */
    public static void sendSms(String[] responses) {
        smsTexts = responses;
        switch (pendingAction) {
            case 1:
            // Action 25, the technology loan, sends the same request as action 1 and is credited
            // with the same 150000.
            case 25:
                Resources.app.sendSms("Sending the remittance.", new StringBuffer().append((29165422 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#CASH1").append(Resources.buildTag).toString());
                break;

            case 2:
                Resources.app.sendSms("Sending the remittance.", new StringBuffer().append((28022422 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#CASH2").append(Resources.buildTag).toString());
                break;

            case 3:
                Resources.app.sendSms("Sending the remittance.", new StringBuffer().append((27565222 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#CASH3").append(Resources.buildTag).toString());
                break;

            case 4:
                Resources.app.sendSms("Renting a training ground for the game with friends.", new StringBuffer().append((28022422 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#SOFTMULTI").append(Resources.buildTag).toString());
                break;

            case 5:
                Resources.app.sendSms("Sending a request for participation in the maneuvers.", new StringBuffer().append((27565222 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#MANEWRY").append(Resources.buildTag).toString());
                break;

            case 6:
                Resources.app.sendSms("Sending a transfer order.", new StringBuffer().append((28022422 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#STRANSFER#").append(PlayerProgress.bonusPoints).append(Resources.buildTag).toString());
                break;

            case 7:
                Resources.app.sendSms("I order new electronics plate.", new StringBuffer().append((29165422 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#TIME").append(Resources.buildTag).toString());
                break;

            case 8:
                Resources.app.sendSms("Orders improvement tank.", new StringBuffer().append((28022422 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#UPGRADE").append(Resources.buildTag).toString());
                break;

            case 10:
                Resources.app.sendSms("I call on air support.", new StringBuffer().append((27565222 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#AIRSUP#PLAYER").append(Resources.buildTag).toString());
                break;

            case 11:
                Resources.app.sendSms("I call on air support.", new StringBuffer().append((27565222 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#AIRSUP#NEWTURN").append(Resources.buildTag).toString());
                break;

            case 12:
                Resources.app.sendSms("I call on air support.", new StringBuffer().append((27565222 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#AIRSUP#ENDTURN").append(Resources.buildTag).toString());
                break;

            case 13:
                Resources.app.sendSms("I call on air support.", new StringBuffer().append((27565222 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#AIRSUP#ENDBATTLE").append(Resources.buildTag).toString());
                break;

            case 14:
                Resources.app.sendSms("I call on air support.", new StringBuffer().append((27565222 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#AIRSUP#REQEST").append(Resources.buildTag).toString());
                break;

            case 15:
                Resources.app.sendSms("Crediting task.", new StringBuffer().append((29165422 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#QUEST").append(Resources.buildTag).toString());
                break;

            case 16:
                Resources.app.sendSms("Sending a ransom for the release from captivity.", new StringBuffer().append((27565222 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#RES").append(Resources.buildTag).toString());
                break;

            case 18:
                Resources.app.sendSms("Acquisition of intelligence information.", new StringBuffer().append((28022422 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#SPQUEST").append(Resources.buildTag).toString());
                break;

            case 24:
                Resources.app.sendSms("I will ship the order for the supply of weapons.", new StringBuffer().append((27565222 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#WEAPON").append(Resources.buildTag).toString());
                break;

            case 27:
                Resources.app.sendSms("Orders improvement tank.", new StringBuffer().append((28022422 - Resources.priceOffset) / Resources.priceScale).toString(), new StringBuffer().append("J2ME#WOJNA#UPGRADEAUTO").append(Resources.buildTag).toString());
                break;

            default:
                Resources.dialogs.show("SendSMS - QuestionType fatal error !");
                break;
        }
    }

    /**
     * Labels for difficulties 0 to 8, the range getStatRow covers; 2 and 3 share a label.
     */
    public static String getDifficultyName(int level) {
        switch (level) {
            case 0: return "Nursery";
            case 1: return "Kindergarten";
            case 2: return "High School";
            case 3: return "High School";
            case 4: return "Normal";
            case 5: return "Difficult";
            case 6: return "Nasty";
            case 7: return "Nightmare";
            case 8: return "Armagedon";
            default: return "Error";
        }
    }

    /**
     * Score for finishing position alivePos, 1 being best: 100 per place counted from the bottom.
     * With 4 tanks first place gets 400 and last 100. Nothing is awarded while
     * CampaignScreen.pendingMode is 3.
     */
    public static int calcPositionScore(int alivePos) {
        if (CampaignScreen.pendingMode == 3) {
            return 0;
        }
        return (Battle.tanks.length + 1 - alivePos) * 100;
    }

    /**
     * Value of one opponent by AI level: 250 for levels up to 1 and unknown ones, 500, 950 and
     * 1700 for levels 2 to 4, minus 125 per medal, never below 100. Level 3 with 2 medals gives
     * 700; level 2 with 4 medals gives 0, raised to 100.
     */
    private static int calcOpponentPrize(int aiLevel) {
        int price;
        switch (aiLevel) {
            default:
                price = 250;
                break;
            case 2:
                price = 500;
                break;
            case 3:
                price = 950;
                break;
            case 4:
                price = 1700;
                break;
        }

        price -= PlayerProgress.medal * 125;
        if (price < 100) {
            price = 100;
        }
        return price;
    }

    /**
     * Prize money for a finishing position. Outside mode 3 the top prize is three times the
     * opponents' values from the preset row; mode 3 uses a fixed 2000. First place (or lower
     * numbers) gets it all, second half, other places in the top half a quarter, the rest nothing.
     * Difficulty 3 with 4 tanks and no medals: 3 x 3 x 500 = 4500, 2250 for second, and 0 for
     * third since 3 exceeds 4 / 2.
     */
    public static int calcPrize(int alivePos) {
        int maxPrize;
        if (battleMode != 3) {
            int[] stats = getStatRow(Battle.difficultyLevel);
            int cost = 0;
            for (int i = 1; i < Battle.tanks.length; i++) {
                cost += calcOpponentPrize(stats[i - 1]) * 3;
            }
            maxPrize = cost;
        } else {
            maxPrize = 2000;
        }

        if (alivePos < 2) {
            return maxPrize;
        }
        if (alivePos <= Battle.tanks.length / 2) {
            if (alivePos == 2) {
                return maxPrize / 2;
            }
            return maxPrize / 4;
        }
        return 0;
    }

    /**
     * Total opponent value over the series: the sum for the opponents from the preset row times
     * the number of battles. It counts by Battle.tankCount, so no tank list is needed yet.
     * Difficulty 1 with 3 tanks and 4 battles: (500 + 250) x 4 = 3000.
     */
    public static int calcTotalCost() {
        int cost = 0;
        int[] stats = getStatRow(Battle.difficultyLevel);
        for (int i = 1; i < Battle.tankCount; i++) {
            cost += calcOpponentPrize(stats[i - 1]);
        }
        return Battle.battles * cost;
    }

    /**
     * Loads the soft key images, keeping any already present; an exception stops the remaining
     * loads and is ignored, leaving those images null until a later call.
     */
    public static void loadSoftImages() {
        try {
            if (softBarImage == null) {
                softBarImage = Resources.loadImage("g_softbar");
            }
            if (softImage == null) {
                softImage = Resources.loadImage("g_soft");
            }
            if (softNextImage == null) {
                softNextImage = Resources.loadImage("g_soft_next");
            }
            if (softHideImage == null) {
                softHideImage = Resources.loadImage("g_soft_hide");
            }
            if (softMenuImage == null) {
                softMenuImage = Resources.loadImage("g_soft_menu");
            }
            if (softExitImage == null) {
                softExitImage = Resources.loadImage("g_soft_exit");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Drops every soft key image and asks for a collection; loadSoftImages must run again before
     * they are drawn.
     */
    public static void releaseSoftImages() {
        softBarImage = null;
        softImage = null;
        softMenuImage = null;
        softNextImage = null;
        softHideImage = null;
        softExitImage = null;
        System.gc();
    }

    /**
     * Replaces the shared popup: the old one is disposed and collected first, then a new one is
     * sized and placed by mode. Modes 2, 3 and 8 to 10 fill 290 by 238 at (1, 1), modes 4 to 7
     * take 290 by 155 at (1, 43), and any other mode a 197 by 207 panel at (95, 11).
     */
    public static void createPopup(int mode) {
        if (popup != null) {
            popup.dispose();
            popup = null;
            System.gc();
        }

        switch (mode) {
            case 2:
            case 3:
                popup = new BattleListScreen(290, 238);
                popup.offsetX = 1;
                popup.offsetY = 1;
                break;

            case 4:
            case 5:
            case 6:
            case 7:
                popup = new BattleListScreen(290, 155);
                popup.offsetX = 1;
                popup.offsetY = 43;
                break;

            case 8:
            case 9:
            case 10:
                popup = new BattleListScreen(290, 238);
                popup.offsetX = 1;
                popup.offsetY = 1;
                break;

            default:
                popup = new BattleListScreen(197, 207);
                popup.offsetX = 95;
                popup.offsetY = 11;
                break;
        }
    }

    /**
     * Cumulative bonus by rank: each case falls through to every lower one, so the bonus is the
     * sum from the rank down to 0. Rank 2 gives 500 + 350 + 1000 = 1850, and rank 13 gives 25000.
     * Ranks outside 0 to 13 give 0.
     */
    public static int calcRankBonus() {
        int bonus = 0;
        switch (PlayerProgress.currentRank) {
            case 13:
                bonus += 5000;
            case 12:
                bonus += 3500;
            case 11:
                bonus += 3000;
            case 10:
                bonus += 2500;
            case 9:
                bonus += 2250;
            case 8:
                bonus += 1750;
            case 7:
                bonus += 1500;
            case 6:
                bonus += 1250;
            case 5:
                bonus += 1000;
            case 4:
                bonus += 750;
            case 3:
                bonus += 650;
            case 2:
                bonus += 500;
            case 1:
                bonus += 350;
            case 0:
                bonus += 1000;
                break;
        }
        return bonus;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked and erased, so the original throwable leaves
        // as it is; the RuntimeException return type only lets callers write throw rethrow(ex) as
        // the last statement of a catch.
        throw (T) thrown;
    }
}
