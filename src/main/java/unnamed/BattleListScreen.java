/*
 * Renders and drives one scrollable list whose contents depend on the current mode. setMode
 * rebuilds rowOrder, the cursor and the list geometry for that mode. handleKey moves the cursor,
 * steps settings, or commits the choice into Battle, PlayerProgress and the app's screens.
 * paintContent scrolls the cursor row into view and then draws the rows. Depending on the mode,
 * rowOrder maps each visible row to a tank weapon slot, a WeaponData index, a tank index or a task
 * index, so a mode must be set (or loaded) before the first paint or key. The whole list state
 * round-trips through save and load in a fixed field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.Resources;

/**
 * List screen reused for several states: the defense system and arsenal
 * lists, the air-drop list, the battle ranking and summary tables, the rank
 * tasks, the maneuvers/tournament settings and the player setup.
 * {@link #mode} selects which presentation is rendered.
 */
public final class BattleListScreen extends MessageBox {
   /** Icons drawn next to completed / pending tasks (modes 4..7). */
   private Image doneIcon = null;
   private Image todoIcon = null;
   /**
    * Arrow drawn between the current and next rank in the task header.
    */
   private Image arrowIcon = null;
   /**
    * Row highlight for every list mode except the task list, which uses questSelIcon instead.
    */
   private Image selectIcon = null;
   private Image questSelIcon = null;
   /**
    * Row divider strip, drawn under each row of most modes and as a header rule; separator points
    * at the same image.
    */
   private Image separatorIcon;
   /** Separator strip drawn under the rank header of the task list. */
   private Image separator = null;
   /** Tank whose inventory or arsenal is currently displayed. */
   private Tank currentGroup;
   /** Index of the displayed tank in {@link Battle#tanks}. */
   private int index;
   /** Order list resolving cursor row → underlying item index. */
   private int[] rowOrder = null;
   /** Draw bounds of the scrollable list area. */
   private int listX = 0;
   private int listY = 0;
   private int listWidth = 0;
   private int listHeight = 0;
   /** Height of a single list row in pixels. */
   private int rowHeight = 35;
   /** Currently selected row inside the list/menu. */
   public int cursor;
   /** Vertical scroll offset of the list. */
   private int scrollOffset2;
   /**
    * Active presentation: 0 shield list, 1 arsenal, 2 ranking after one battle, 3 final summary, 4
    * to 7 rank tasks, 8 maneuvers setup, 9 tournament setup, 10 player types, 11 air-drop
    * catalogue.
    */
   private int mode;

   /** Row last chosen in the air-drop list (mode 11). */
   private static int savedCursor;
   /**
    * Both list fonts are the same medium font; headerFont writes weapon names and amounts,
    * bodyFont the ranking and summary tables.
    */
   private static BitmapFont headerFont = BitmapFont.fontMedium;
   private static BitmapFont bodyFont = BitmapFont.fontMedium;

   /**
    * Loads the icons through Resources and starts the list unscrolled on row 0; separator is
    * aliased to the same image as separatorIcon.
    */
   public BattleListScreen(int width, int height) {
      super(width, height, BitmapFont.fontSmall);
      Resources.loadImage("LMB_ARROW_U");
      Resources.loadImage("LMB_ARROW_D");
      arrowIcon = Resources.loadImage("LMB_ARROW2");
      doneIcon = Resources.loadImage("LMB_QDONE");
      todoIcon = Resources.loadImage("LMB_QTODO");
      selectIcon = Resources.loadImage("LMB_SEL");
      questSelIcon = Resources.loadImage("LMB_QSEL");
      separatorIcon = Resources.loadImage("LMB_SEP");
      separator = separatorIcon;
      scrollOffset2 = 0;
      cursor = 0;
   }

   public final int getMode() {
      return mode;
   }

   public final int getCursor() {
      return cursor;
   }

   /**
    * Walks the six technology slots and returns true as soon as the weapon needs a slot whose
    * PlayerProgress.slotFlags entry is anything but 1, so a weapon needing no slot yields false.
    */
   private static boolean lacksTechnology(int weaponId) {
      for (int slot = 0; slot < 6; ++slot) {
         if (WeaponData.requiresTech(weaponId, slot) && PlayerProgress.slotFlags[slot] != 1) {
            return true;
         }
      }
      return false;
   }

   /**
    * Switches mode and rebuilds rowOrder, cursor and geometry without touching the dirty flag;
    * handleKey calls it directly for in-screen transitions while setMode wraps it for outside
    * callers. Mode 3 has no case here: handleKey sets it directly after re-sorting rowOrder, and
    * any mode without a case keeps the previous rowOrder.
    */
   private void enterMode(int newMode, int tankIndex) {
      index = tankIndex;
      mode = newMode;
      switch (newMode) {
         case 0:
         {
            // Two passes over the light weapons: the first counts shield slots that still hold
            // ammo to size rowOrder, the second fills it with those slot numbers; both conditions
            // must stay identical or the fill runs past the array or leaves trailing zeros.
            currentGroup = Battle.tanks[tankIndex];
            int count = 0;
            for (int j = 0; j < currentGroup.lightWeaponCount; ++j) {
               if (WeaponData.isShield(currentGroup.weaponIds[j])) {
                  if (currentGroup.weaponAmmo[j] > 0) {
                     ++count;
                  }
               }
            }
            rowOrder = new int[count];
            int k = 0;
            for (int m = 0; m < currentGroup.lightWeaponCount; ++m) {
               if (WeaponData.isShield(currentGroup.weaponIds[m]) && currentGroup.weaponAmmo[m] > 0) {
                  rowOrder[k++] = m;
               }
            }
            // Weapon lists use 35-pixel rows in a 240 by 175 area at (4, 24), so five rows show at
            // once; the cursor resumes at the row this tank used last.
            rowHeight = 35;
            listHeight = 175;
            listWidth = 240;
            listY = 24;
            listX = 4;
            cursor = currentGroup.lastCursor;
            scrollOffset2 = 0;
         }
         break;
         // Maneuvers setup: three fixed rows (battles, level, tanks) whose values are seeded from
         // the player's last maneuvers choices, with battleMode switched to 2.
         case 8:
            rowOrder = new int[3];
            for (int i = 0; i < rowOrder.length; ++i) {
               rowOrder[i] = i;
            }
            rowHeight = 35;
            listHeight = 175;
            listWidth = 240;
            listY = 48;
            listX = 24;
            cursor = 0;
            scrollOffset2 = 0;
            Battle.battleNumber = -1;
            GameScreen.battleMode = 2;
            Battle.tankCount = PlayerProgress.fleetLevel;
            Battle.battles = PlayerProgress.armyLevel;
            Battle.playerCount = 1;
            Battle.itemBudget = GameScreen.calcRankBonus();
            Battle.difficultyLevel = PlayerProgress.reserveLevel;
            break;
         // Tournament setup: five fixed rows (battles, items, tanks, players, wind) seeded from
         // the stored tournament settings, with battleMode switched to 3.
         case 9:
            rowOrder = new int[5];
            for (int i = 0; i < rowOrder.length; ++i) {
               rowOrder[i] = i;
            }
            rowHeight = 35;
            listHeight = 175;
            listWidth = 240;
            listY = 48;
            listX = 24;
            cursor = 0;
            scrollOffset2 = 0;
            Battle.battleNumber = -1;
            GameScreen.battleMode = 3;
            Battle.tankCount = PlayerProgress.maxFleetLevel;
            Battle.battles = PlayerProgress.maxArmyLevel;
            Battle.playerCount = PlayerProgress.maxReserveLevel;
            Battle.itemBudget = PlayerProgress.budget;
            Battle.windLevel = PlayerProgress.creditBonus;
            break;
         // One row per tank in Battle.tanks, in array order, for naming players and setting AI
         // levels.
         case 10:
            rowOrder = new int[Battle.tanks.length];
            for (int i = 0; i < rowOrder.length; ++i) {
               rowOrder[i] = i;
            }
            rowHeight = 35;
            listHeight = 175;
            listWidth = 240;
            listY = 48;
            listX = 24;
            cursor = 0;
            scrollOffset2 = 0;
            break;
         // Arsenal: every light-weapon slot in order, so rowOrder[p] equals p, plus a trailing
         // -9999 sentinel that paintContent draws as the air-drop entry and handleKey turns into
         // mode 11; in tournaments (battleMode 3) the sentinel row is left out.
         case 1:
            currentGroup = Battle.tanks[tankIndex];
            rowOrder = new int[currentGroup.lightWeaponCount + (GameScreen.battleMode != 3 ? 1 : 0)];
            for (int p = 0; p < currentGroup.lightWeaponCount; ++p) {
               rowOrder[p] = p;
            }
            // Extra row for ordering an air drop, except in tournaments
            if (GameScreen.battleMode != 3) {
               rowOrder[currentGroup.lightWeaponCount] = -9999;
            }
            rowHeight = 35;
            listHeight = 175;
            listWidth = 240;
            listY = 24;
            listX = 4;
            cursor = currentGroup.lastCursor;
            scrollOffset2 = 0;
            break;
         case 2:
         {
            // Lists tanks by finishing place: for place 1, 2 and so on it appends every tank
            // holding that place, so tied tanks keep array order. Example: places {2, 1, 3} give
            // rowOrder {1, 0, 2}. A tank whose place falls outside 1..tanks.length is not listed
            // and the unfilled trailing entries stay 0.
            currentGroup = null;
            rowOrder = new int[Battle.tanks.length];
            int row = 0;
            for (int place = 1; place <= Battle.tanks.length; ++place) {
               for (int t = 0; t < Battle.tanks.length; ++t) {
                  if (Battle.tanks[t].place == place) {
                     rowOrder[row++] = t;
                  }
               }
            }
            // Rewards are booked on entry, not on confirm: every entry into mode 2 adds the
            // position score to points and the prize to score, so calling setMode(2) twice for one
            // battle pays twice.
            for (int t = 0; t < Battle.tanks.length; ++t) {
               Battle.tanks[t].points += GameScreen.calcPositionScore(Battle.tanks[t].place);
               Battle.tanks[t].score += GameScreen.calcPrize(Battle.tanks[t].place);
            }
            rowHeight = 35;
            listHeight = 175;
            listWidth = 240;
            listY = 47;
            listX = 36;
            cursor = 0;
            scrollOffset2 = 0;
         }
         break;
         case 4:
         case 5:
         case 6:
         case 7:
            // Task rows keep task order. Scanning from the last task down leaves cursor on the
            // lowest unfinished task, e.g. flags {true, false, false} give cursor 1; if all are
            // finished it stays 0. Rows are 11 pixels high, so 15 fit in the 175-pixel area.
            rowOrder = new int[PlayerProgress.taskCompleted.length];
            cursor = 0;
            for (int i = rowOrder.length - 1; i >= 0; --i) {
               rowOrder[i] = i;
               if (!PlayerProgress.taskCompleted[i]) {
                  cursor = i;
               }
            }
            rowHeight = 11;
            listHeight = 175;
            listWidth = 240;
            listY = 79;
            listX = 28;
            scrollOffset2 = 0;
            break;
         case 11:
         {
            // Air-drop catalogue: rowOrder holds indices into WeaponData.weaponIds, not tank
            // slots. A weapon qualifies when its id is neither 1 nor 20, requiresTech(id, 900) is
            // false, the player's rank reaches its required rank, no needed technology slot is
            // missing, and, if requiresTech(id, 1000) holds, the tank already carries it. The
            // counting pass and the filling pass repeat this condition and must be changed
            // together.
            currentGroup = Battle.tanks[tankIndex];
            int count = 0;
            for (int i = 0; i < WeaponData.weaponIds.length; ++i) {
               if (WeaponData.weaponIds[i] != 1 && WeaponData.weaponIds[i] != 20 && !WeaponData.requiresTech(WeaponData.weaponIds[i], 900) && PlayerProgress.currentRank >= WeaponData.getRequiredRank(WeaponData.weaponIds[i]) && !lacksTechnology(WeaponData.weaponIds[i]) && (!WeaponData.requiresTech(WeaponData.weaponIds[i], 1000) || currentGroup.indexOfWeapon(WeaponData.weaponIds[i]) >= 0)) {
                  ++count;
               }
            }
            rowOrder = new int[count];
            int k = 0;
            for (int i = 0; i < WeaponData.weaponIds.length; ++i) {
               if (WeaponData.weaponIds[i] != 1 && WeaponData.weaponIds[i] != 20 && !WeaponData.requiresTech(WeaponData.weaponIds[i], 900) && PlayerProgress.currentRank >= WeaponData.getRequiredRank(WeaponData.weaponIds[i]) && !lacksTechnology(WeaponData.weaponIds[i]) && (!WeaponData.requiresTech(WeaponData.weaponIds[i], 1000) || currentGroup.indexOfWeapon(WeaponData.weaponIds[i]) >= 0)) {
                  rowOrder[k++] = i;
               }
            }
            rowHeight = 35;
            listHeight = 175;
            listWidth = 240;
            listY = 24;
            listX = 4;
            // savedCursor is static, so the last air-drop choice carries over between tanks and
            // instances; it is dropped when it no longer fits the rebuilt list.
            if (savedCursor >= 0 && savedCursor < rowOrder.length) {
               cursor = savedCursor;
            } else {
               cursor = 0;
            }
            scrollOffset2 = 0;
         }
         break;
         default:
            break;
      }
   }

   /**
    * Synchronized like handleKey and paintContent, so a mode switch never interleaves with a key
    * or a paint on this instance; the inherited dirty flag is set before the rebuild.
    */
   public final synchronized void setMode(int newMode, int tankIndex) {
      dirty = true;
      enterMode(newMode, tankIndex);
   }

   /**
    * Clears GameScreen.popupVisible and closes the dialog; used wherever the list is dismissed.
    */
   private static void hidePopup() {
      GameScreen.popupVisible = false;
      Resources.dialogs.closeDialog();
   }

   /**
    * Dispatches negative key codes: -7 commits the current mode, -6 goes back, -5 acts on the
    * selected row, -4 and -3 step a setting up or down, and -2 and -1 move the cursor. The popup
    * is redrawn before any state changes, and every path returns false, so callers get no handled
    * signal from it.
    */
   public final synchronized boolean handleKey(int keyCode) {
      Resources.dialogs.redrawPopup();
      keys:
      switch (keyCode) {
         case -7:
            switch (mode) {
               case 0:
               case 1:
                  // In mode 0, leaving the list ends the current tank's turn; after the last tank,
                  // currentTank wraps to 0 and gameState becomes 1. The row is kept in lastCursor
                  // for the tank's next visit.
                  if (mode == 0 && ++Battle.currentTank == Battle.tanks.length) {
                     Battle.currentTank = 0;
                     Battle.gameState = 1;
                  }
                  currentGroup.lastCursor = cursor;
                  hidePopup();
                  break;
               case 2:
                  // battleNumber counts battles in the series. While it stays within battles, the
                  // battle is stopped and screen 4 opens; once it passes battles, the final
                  // summary is built instead. Example: with battles 3, battleNumber 3 becomes 4,
                  // which is greater than 3, so the summary starts.
                  synchronized (Resources.app.lock) {
                     if (++Battle.battleNumber > Battle.battles) {
                        // rowOrder is reset to identity first because until now it held the order
                        // by battle place.
                        for (int k = 0; k < Battle.tanks.length; ++k) {
                           rowOrder[k] = k;
                        }
                        // Sort by points, highest first
                        for (int k = 0; k < Battle.tanks.length - 1; ++k) {
                           for (int m = k + 1; m < Battle.tanks.length; ++m) {
                              if (Battle.tanks[rowOrder[k]].points < Battle.tanks[rowOrder[m]].points) {
                                 int n = rowOrder[m];
                                 rowOrder[m] = rowOrder[k];
                                 rowOrder[k] = n;
                              }
                           }
                        }
                        // Equal points share a place
                        int place = 2;
                        // Places follow competition ranking: the place counter advances on every
                        // row, so points 50, 50, 30 give places 1, 1, 3.
                        Battle.tanks[rowOrder[0]].place = 1;
                        for (int m = 1; m < Battle.tanks.length; ++m) {
                           if (Battle.tanks[rowOrder[m]].points == Battle.tanks[rowOrder[m - 1]].points) {
                              Battle.tanks[rowOrder[m]].place = Battle.tanks[rowOrder[m - 1]].place;
                           } else {
                              Battle.tanks[rowOrder[m]].place = place;
                           }
                           ++place;
                        }
                        cursor = 0;
                        mode = 3;
                        // Bit 0x40 of menuFlags records that this hint was shown; adding 64 sets
                        // it because the bit was just tested clear, and saveHints persists it so
                        // the text appears only once.
                        if ((Resources.app.menuFlags & 0x40) == 0) {
                           Resources.app.menuFlags += 64;
                           Resources.app.saveHints();
                           Resources.dialogs.show("\u00a0Summary window after the fighting in the region will show you your effectiveness. To take the region you after the fighting in the region summary window appears, which shows how effective you were, how many enemies you killed. To take the region must be better than the opponents.");
                        }
                     } else {
                        hidePopup();
                        Resources.battle.stopBattle();
                        Resources.app.setScreen(4);
                     }
                     break;
                  }
               case 3:
                  // Statistics count only in the full version. The victory test needs at least two
                  // tanks: it holds when tank 0 leads the points order and the runner-up's place
                  // is above 1, so a shared first place does not count.
                  if (PlayerProgress.isFullVersion()) {
                     synchronized (Resources.app.lock) {
                        if (GameScreen.neverDestroyed) {
                           PlayerProgress.crushingVictories++;
                        }
                        if (GameScreen.neverDamaged && Battle.battles >= 3) {
                           PlayerProgress.victoriesWithoutInjury++;
                        }
                        if (rowOrder[0] == 0 && Battle.tanks[rowOrder[1]].place > 1) {
                           PlayerProgress.victories += 1L;
                        }
                     }
                  }
                  // pendingMode starts at 2. In campaign battles (battleMode 1) it becomes 1 when
                  // regions 0 or 1 end with tank 0 still having health, or when a later region
                  // ends with tank 0 in first place.
                  CampaignScreen.pendingMode = 2;
                  if (GameScreen.battleMode == 1 && CampaignScreen.pendingMode != 3) {
                     switch (CampaignScreen.currentRegion) {
                        case 0:
                        case 1:
                           if (Battle.tanks[0].health > 0) {
                              CampaignScreen.pendingMode = 1;
                           }
                           break;
                        default:
                           if (Battle.tanks[0].place == 1) {
                              CampaignScreen.pendingMode = 1;
                           }
                           break;
                     }
                  }
                  Resources.battle.stopBattle();
                  hidePopup();
                  // What follows depends on battleMode. A campaign stores slot 1 with 5 and opens
                  // screen 5. Maneuvers credit twice tank 0's points to bonusPoints (40 points add
                  // 80), set pendingAction 6 and show a question without changing screens. A
                  // tournament stores slot 3 with 2, then opens screen 2 like any other mode.
                  if (GameScreen.battleMode == 1) {
                     Resources.app.storeSlot(1, 5);
                     Resources.app.setScreen(5);
                     break;
                  }
                  if (GameScreen.battleMode == 2) {
                     PlayerProgress.bonusPoints += (long) (int) (2.0F * Battle.tanks[0].points);
                     GameScreen.pendingAction = 6;
                     Resources.dialogs.show(new StringBuffer("Accumulated").append(PlayerProgress.bonusPoints)
                           .append("z\u00b3 premium maneuvering. The money will be gathered on this special account and waited for the shuttle to the campaign mode.  Now you want to make trasferu to the campaign mode?")
                           .toString(), App.optionsInfo);
                     break;
                  }
                  if (GameScreen.battleMode == 3) {
                     Resources.app.storeSlot(3, 2);
                  }
                  Resources.app.setScreen(2);
                  break;
               case 4:
               case 5:
               case 6:
               case 7:
                  // With no tasks the key is ignored. A finished task only shows its text; an open
                  // task sets pendingAction 15 and shows its text with a question using
                  // App.optionsInfo.
                  if (PlayerProgress.taskCompleted != null && PlayerProgress.taskCompleted.length > 0) {
                     Resources.dialogs.closeDialog();
                     if (PlayerProgress.taskCompleted[cursor]) {
                        Resources.dialogs.show(new StringBuffer().append(PlayerProgress.getTaskText(PlayerProgress.currentRank, cursor)).append("\n\nThe task included!").toString(), App.optionsTaskInfo);
                        break;
                     }
                     GameScreen.pendingAction = 15;
                     Resources.dialogs.show(new StringBuffer().append(PlayerProgress.getTaskText(PlayerProgress.currentRank, cursor)).append("\n\nDo you want to omina\u00c4 \u0087 this task?").toString(), App.optionsInfo);
                     break;
                  }
                  return false;
               case 8:
                  // startPresetGame gets the chosen tank count and level plus a fresh
                  // calcRankBonus. The choices are then written back to PlayerProgress, so the
                  // next setMode(8) shows them again. battleNumber restarts at 1, and the game is
                  // stored in slot 2 under Resources.saveSlot before screen 4 opens.
                  synchronized (Resources.app.lock) {
                     GameScreen.startPresetGame(Battle.tankCount, Battle.difficultyLevel, GameScreen.calcRankBonus());
                     PlayerProgress.reserveLevel = Battle.difficultyLevel;
                     PlayerProgress.fleetLevel = Battle.tankCount;
                     PlayerProgress.armyLevel = Battle.battles;
                     Battle.battleCounter = 0;
                     Battle.battleNumber = 1;
                     Resources.app.storeSlot(2, Resources.saveSlot);
                  }
                  hidePopup();
                  Resources.app.setScreen(4);
                  break;
               case 9:
                  synchronized (Resources.app.lock) {
                     // startFreeGame runs before enterMode(10), so the player-type list is sized
                     // from Battle.tanks as it stands after the game start. The settings are kept
                     // as the next defaults, and the screen stays open in mode 10.
                     GameScreen.startFreeGame(Battle.tankCount, Battle.playerCount, Battle.itemBudget);
                     enterMode(10, 0);
                     PlayerProgress.budget = Battle.itemBudget;
                     PlayerProgress.creditBonus = Battle.windLevel;
                     PlayerProgress.maxReserveLevel = Battle.playerCount;
                     PlayerProgress.maxArmyLevel = Battle.battles;
                     PlayerProgress.maxFleetLevel = Battle.tankCount;
                     Battle.battleCounter = 0;
                     Battle.battleNumber = 1;
                     Resources.app.storeSlot(3, Resources.saveSlot);
                     break;
                  }
               case 10:
                  synchronized (Resources.app.lock) {
                     // Copies the aiLevel of every tank whose level is not 0, in tank order and
                     // without gaps, into PlayerProgress.weaponLevels, then stores slot 3 and
                     // opens screen 4.
                     int n = 0;
                     for (int i = 0; i < Battle.tanks.length; ++i) {
                        if (Battle.tanks[i].aiLevel != 0) {
                           PlayerProgress.weaponLevels[n++] = Battle.tanks[i].aiLevel;
                        }
                     }
                     Battle.battleCounter = 0;
                     Resources.app.storeSlot(3, Resources.saveSlot);
                  }
                  hidePopup();
                  Resources.app.setScreen(4);
                  break;
               case 11:
                  // From the air-drop catalogue, this key returns to the same tank's arsenal and
                  // rebuilds its rows.
                  enterMode(1, index);
                  break;
               default:
                  break;
            }
            break;
         case -6:
            // Back key. Modes 4 and 5 break out to the shared hidePopup below, and mode 4 first
            // opens campaign menu 2. Mode 6 opens Battle menu 4 and falls through to mode 7's
            // hidePopup. Modes 7, 8 and 9 hide the popup themselves, so no path hides it twice. In
            // modes 0 to 3 and 11 the key does nothing.
            switch (mode) {
               case 4:
               {
                  Resources.campaign.openMenu(2);
                  break;
               }
               case 5:
                  break;
               case 6:
               {
                  Battle.openMenu(4);
               }
               case 7:
                  hidePopup();
                  break keys;
               case 8:
                  hidePopup();
                  Resources.app.storeSlot(2, 2);
                  break keys;
               case 9:
                  hidePopup();
                  Resources.app.storeSlot(3, 2);
                  break keys;
               case 10:
                  synchronized (Resources.app.lock) {
                     // Returns to tournament setup; enterMode(9) reloads the settings from
                     // PlayerProgress, then AI levels are copied as on confirm and slot 3 is
                     // stored with 2.
                     enterMode(9, 0);
                     int n = 0;
                     for (int i = 0; i < Battle.tanks.length; ++i) {
                        if (Battle.tanks[i].aiLevel != 0) {
                           PlayerProgress.weaponLevels[n++] = Battle.tanks[i].aiLevel;
                        }
                     }
                  }
                  Resources.app.storeSlot(3, 2);
                  break keys;
               default:
                  break keys;
            }
            hidePopup();
            break;
         case -5:
         {
            switch (mode) {
               // Modes 0 and 1 break out of this switch into the slot handling that follows; every
               // other mode finishes here with break keys or return.
               case 0:
                  break;
               case 1:
                  // The -9999 sentinel row opens the air-drop catalogue for the same tank instead
                  // of selecting a weapon.
                  if (rowOrder[cursor] == -9999) {
                     enterMode(11, index);
                     break keys;
                  }
                  break;
               case 4:
               case 5:
               case 6:
               case 7:
                  if (PlayerProgress.taskCompleted != null && PlayerProgress.taskCompleted.length > 0) {
                     Resources.dialogs.closeDialog();
                     if (PlayerProgress.taskCompleted[cursor]) {
                        Resources.dialogs.show(new StringBuffer().append(PlayerProgress.getTaskText(PlayerProgress.currentRank, cursor)).append("\n\nThe task included!").toString(), App.optionsTaskInfo);
                        break keys;
                     }
                     GameScreen.pendingAction = 15;
                     Resources.dialogs.show(new StringBuffer().append(PlayerProgress.getTaskText(PlayerProgress.currentRank, cursor)).append("\n\nDo you want to omina\u00c4 \u0087 this task?").toString(), App.optionsInfo);
                     break keys;
                  }
                  return false;
               case 10:
                  // Only rows with aiLevel 0 get the nickname prompt, prefilled with the tank's
                  // current name, and pendingAction 22 is set for the reply.
                  if (Battle.tanks[cursor].aiLevel == 0) {
                     GameScreen.pendingAction = 22;
                     Resources.dialogs.askName("Your nickname", Battle.tanks[cursor].name);
                  }
                  break keys;
               case 11:
               {
                  // The row is kept in savedCursor. The weapon id, not the row, is passed to
                  // setPendingWeapon for this tank, and pendingAction 14 is set before sendSms is
                  // called with App.optionsInfo.
                  int row = rowOrder[cursor];
                  savedCursor = cursor;
                  hidePopup();
                  Resources.battle.setPendingWeapon(index, WeaponData.weaponIds[row]);
                  GameScreen.pendingAction = 14;
                  GameScreen.sendSms(App.optionsInfo);
                  break keys;
               }
               default:
                  break keys;
            }
            // In modes 0 and 1, rowOrder holds the tank's slot number. popupClosed records whether
            // the shield branch already hid the popup, so it is not hidden twice.
            int slot = rowOrder[cursor];
            boolean popupClosed = false;
            currentGroup.lastCursor = cursor;
            // Weapons that are not purchasable ignore the key. A purchasable weapon with zero ammo
            // offers an air drop instead of being selected, except in tournaments where nothing
            // happens; the longer text is used when requiresTech(id, 1000) holds.
            if (WeaponData.isPurchasable(currentGroup.weaponIds[slot])) {
               if (currentGroup.weaponAmmo[slot] == 0) {
                  // Out of ammo: offer an air drop, except in tournaments
                  if (GameScreen.battleMode != 3) {
                     hidePopup();
                     Resources.battle.setPendingWeapon(index, currentGroup.weaponIds[slot]);
                     GameScreen.pendingAction = 10;
                     if (WeaponData.requiresTech(currentGroup.weaponIds[slot], 1000)) {
                        Resources.dialogs.show(new StringBuffer("You no longer have").append(WeaponData.getWeaponName(currentGroup.weaponIds[slot]))
                              .append(".\nIt is one of the superweapon gained on the enemy, which can not be bought in a store. However, you can order a supply of air. \u00a0You want to call a plane?")
                              .toString(), App.optionsInfo);
                        break;
                     }
                     Resources.dialogs.show(new StringBuffer("You no longer have").append(WeaponData.getWeaponName(currentGroup.weaponIds[slot]))
                           .append(", But you can order a dump. \u00a0You want to call a plane?")
                           .toString(), App.optionsInfo);
                  }
                  break;
               }
               // A conventional weapon becomes the tank's selected slot. A shield with ammo is
               // activated at once: state takes the weapon id, energy refills to maxEnergy and one
               // charge is spent. Usage is counted only for tank 0 in the full version.
               if (WeaponData.isConventional(currentGroup.weaponIds[slot])) {
                  currentGroup.cursor = slot;
               } else if (WeaponData.isShield(currentGroup.weaponIds[slot]) && currentGroup.weaponAmmo[slot] > 0) {
                  currentGroup.state = currentGroup.weaponIds[slot];
                  currentGroup.energy = currentGroup.maxEnergy;
                  currentGroup.weaponAmmo[slot]--;
                  Battle.refreshColumns();
                  if (PlayerProgress.isFullVersion() && index == 0) {
                     PlayerProgress.setKillsByType(currentGroup.weaponIds[slot], PlayerProgress.getKillsByType(currentGroup.weaponIds[slot]) + 1L);
                     hidePopup();
                     popupClosed = true;
                     Battle.checkTaskResult();
                  }
               }
               // In mode 0 the choice also ends the tank's turn, wrapping currentTank as on the -7
               // path. The chosen slot is moved to the front; in mode 1, cursor equals the slot
               // because rowOrder is the identity there. Afterwards lastCursor, cursor and scroll
               // all reset to 0.
               if (mode == 0) {
                  if (++Battle.currentTank == Battle.tanks.length) {
                     Battle.currentTank = 0;
                     Battle.gameState = 1;
                  }
                  currentGroup.moveWeaponToFront(rowOrder[cursor]);
               } else {
                  currentGroup.moveWeaponToFront(cursor);
               }
               currentGroup.lastCursor = 0;
               cursor = 0;
               scrollOffset2 = 0;
               if (!popupClosed) {
                  hidePopup();
               }
            }
            break;
         }
         case -4:
            switch (mode) {
               case 8:
               case 9:
                  // Increase key on the setup rows, chosen by cursor. Battles rise up to 12. Row 1
                  // is the item count in mode 9 (steps of 1000 up to 25000) or the level up to 8
                  // in mode 8. Tanks and players each rise up to 8, and wind up to 4. Raising
                  // players pulls tanks up so players never exceed tanks: 5 tanks and 5 players
                  // become 6 and 6.
                  switch (cursor) {
                     case 0:
                        if (Battle.battles < 12) {
                           ++Battle.battles;
                        }
                        break;
                     case 1:
                        if (mode == 9) {
                           if (Battle.itemBudget < 25000) {
                              Battle.itemBudget += 1000;
                           }
                           break;
                        }
                        if (Battle.difficultyLevel < 8) {
                           ++Battle.difficultyLevel;
                        }
                        break;
                     case 2:
                        if (Battle.tankCount < 8) {
                           ++Battle.tankCount;
                        }
                        break;
                     case 3:
                        if (Battle.playerCount < 8) {
                           ++Battle.playerCount;
                        }
                        if (Battle.playerCount > Battle.tankCount) {
                           Battle.tankCount = Battle.playerCount;
                        }
                        break;
                     case 4:
                        if (Battle.windLevel < 4) {
                           ++Battle.windLevel;
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               case 10:
                  synchronized (Resources.app.lock) {
                     // Only rows with a non-zero aiLevel can change level, and only within 1 to 4.
                     if (Battle.tanks[cursor].aiLevel != 0 && Battle.tanks[cursor].aiLevel < 4) {
                        ++Battle.tanks[cursor].aiLevel;
                     }
                     break;
                  }
               default:
                  break;
            }
            break;
         case -3:
            switch (mode) {
               case 8:
               case 9:
                  // Decrease key mirrors the increase limits: battles down to 1, items by 1000
                  // while above 0, level to 0, tanks to 2, players to 1, wind to 0. Lowering tanks
                  // drags players down, so 4 tanks and 4 players become 3 and 3.
                  switch (cursor) {
                     case 0:
                        if (Battle.battles > 1) {
                           --Battle.battles;
                        }
                        break;
                     case 1:
                        if (mode == 9) {
                           if (Battle.itemBudget > 0) {
                              Battle.itemBudget -= 1000;
                           }
                           break;
                        }
                        if (Battle.difficultyLevel > 0) {
                           --Battle.difficultyLevel;
                        }
                        break;
                     case 2:
                        if (Battle.tankCount > 2) {
                           --Battle.tankCount;
                        }
                        if (Battle.playerCount > Battle.tankCount) {
                           Battle.playerCount = Battle.tankCount;
                        }
                        break;
                     case 3:
                        if (Battle.playerCount > 1) {
                           --Battle.playerCount;
                        }
                        break;
                     case 4:
                        if (Battle.windLevel > 0) {
                           --Battle.windLevel;
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               case 10:
                  synchronized (Resources.app.lock) {
                     if (Battle.tanks[cursor].aiLevel != 0 && Battle.tanks[cursor].aiLevel > 1) {
                        --Battle.tanks[cursor].aiLevel;
                     }
                     break;
                  }
               default:
                  break;
            }
            break;
         case -2:
            // Cursor moves wrap around: past the last row it returns to 0, and before the first it
            // jumps to the last row; with an empty rowOrder, moving up leaves it at -1.
            ++cursor;
            if (cursor >= rowOrder.length) {
               cursor = 0;
            }
            break;
         case -1:
            --cursor;
            if (cursor < 0) {
               cursor = rowOrder.length - 1;
            }
            break;
         default:
            break;
      }
      return false;
   }

   /**
    * Drops the list and icon references, lets MessageBox release its own, then requests garbage
    * collection and waits 100 ms. rowOrder is null afterwards, so setMode or load must run before
    * this instance is painted or given keys again.
    */
   public final synchronized void dispose() {
      rowOrder = null;
      doneIcon = null;
      todoIcon = null;
      selectIcon = null;
      questSelIcon = null;
      separatorIcon = null;
      separator = null;
      super.dispose();
      System.gc();

      try {
         Thread.sleep(100L);
      } catch (InterruptedException e) {
      }
   }

   /**
    * Reads back exactly what save writes, as 4-byte numbers in the same order: a discarded leading
    * value, ten scalar fields, then the rowOrder length and entries. For modes 0, 1 and 11,
    * currentGroup is resolved again from Battle.tanks[index], so the tanks must be restored first;
    * savedCursor is not part of the record.
    */
   public final void load(ByteArrayInputStream stream) {
      Resources.readNumber(stream, 4);
      mode = (int) Resources.readNumber(stream, 4);
      cursor = (int) Resources.readNumber(stream, 4);
      scrollOffset2 = (int) Resources.readNumber(stream, 4);
      index = (int) Resources.readNumber(stream, 4);
      rowHeight = (int) Resources.readNumber(stream, 4);
      listX = (int) Resources.readNumber(stream, 4);
      listY = (int) Resources.readNumber(stream, 4);
      listWidth = (int) Resources.readNumber(stream, 4);
      listHeight = (int) Resources.readNumber(stream, 4);
      int size = (int) Resources.readNumber(stream, 4);
      rowOrder = new int[size];

      for (int i = 0; i < size; ++i) {
         rowOrder[i] = (int) Resources.readNumber(stream, 4);
      }

      if (mode == 1 || mode == 0 || mode == 11) {
         currentGroup = Battle.tanks[index];
      }
   }

   /**
    * Writes a leading 0 that load skips, then the fields in load's order; a field added here must
    * be read at the same position there. rowOrder must be non-null, meaning a mode was set and
    * dispose has not run.
    */
   public final void save(ByteArrayOutputStream stream) {
      Resources.writeNumber(stream, 0L, 4);
      Resources.writeNumber(stream, mode, 4);
      Resources.writeNumber(stream, cursor, 4);
      Resources.writeNumber(stream, scrollOffset2, 4);
      Resources.writeNumber(stream, index, 4);
      Resources.writeNumber(stream, rowHeight, 4);
      Resources.writeNumber(stream, listX, 4);
      Resources.writeNumber(stream, listY, 4);
      Resources.writeNumber(stream, listWidth, 4);
      Resources.writeNumber(stream, listHeight, 4);
      Resources.writeNumber(stream, rowOrder.length, 4);

      for (int i = 0; i < rowOrder.length; ++i) {
         Resources.writeNumber(stream, rowOrder[i], 4);
      }

   }

   /**
    * Before drawing, scrollOffset2 is moved so the cursor row is fully visible, then clamped to
    * the content height and to 0. Example with 35-pixel rows, a 175-pixel list and 8 rows: cursor
    * 6 gives offset 210, above 140, so scroll becomes 70; the limit is 8 * 35 - 175 = 105, so 70
    * stays.
    */
   public final synchronized void paintContent(Graphics graphics) {
      graphics.setClip(0, 0, width, height);
      // Keep the selected row inside the visible list area
      int offset;
      if ((offset = cursor * rowHeight - scrollOffset2) < 0) {
         scrollOffset2 = cursor * rowHeight;
      } else if (offset > listHeight - rowHeight) {
         scrollOffset2 += offset - (listHeight - rowHeight);
      }
      // When the rows are shorter than the list, this limit is negative, and the next check brings
      // the scroll back to 0.
      if (scrollOffset2 > rowOrder.length * rowHeight - listHeight) {
         scrollOffset2 = rowOrder.length * rowHeight - listHeight;
      }
      if (scrollOffset2 < 0) {
         scrollOffset2 = 0;
      }
      switch (mode) {
         case 0:
         case 1:
            if (mode == 0) {
               BitmapFont.fontLarge.drawAligned(graphics, "The defense system", 99, 5, 2);
            }
            if (mode == 1) {
               BitmapFont.fontLarge.drawAligned(graphics, "Arsenal", 99, 5, 2);
            }
            graphics.setClip(this.listX, this.listY, this.listWidth, this.listHeight);

            // Each row is drawn in two clipped passes: the left clip ends at x 100 and shows
            // separator and highlight at x 0, while the clip starting at x 100 shows the same
            // images shifted left by 82 and 58. The icon frame, the weapon or air icon, the name
            // at +44 and the amount at +150 follow.
            for (int row = 0; row < rowOrder.length; ++row) {
               int weaponSlot = this.rowOrder[row];
               int rowY = this.listY + row * this.rowHeight - this.scrollOffset2;
               graphics.setClip(this.listX, this.listY, 96, this.listHeight);
               graphics.drawImage(separatorIcon, 0, rowY + 32, 0);
               if (row == this.cursor) {
                  graphics.drawImage(selectIcon, 0, rowY, 0);
               }
               graphics.setClip(100, this.listY, this.listWidth, this.listHeight);
               graphics.drawImage(separatorIcon, -82, rowY + 32, 0);
               if (row == this.cursor) {
                  graphics.drawImage(selectIcon, -58, rowY, 0);
               }
               graphics.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
               graphics.drawImage(Resources.battle.backgroundImage, this.listX + 8, rowY, 0);
               if (weaponSlot == -9999) {
                  graphics.drawImage(Resources.battle.airIcon, this.listX + 8, rowY, 0);
                  headerFont.drawAligned(graphics, "Screenshot from the air", this.listX + 44, rowY + 12, 0);
               } else {
                  graphics.drawImage(Resources.battle.weaponIcons[this.currentGroup.weaponIds[weaponSlot]], this.listX + 8, rowY, 0);
                  headerFont.drawAligned(graphics, WeaponData.getWeaponName(this.currentGroup.weaponIds[weaponSlot]), this.listX + 44, rowY + 12, 0);
                  String amountText;
                  // Negative ammo counts print as "oo"; any other count prints as its number.
                  if (this.currentGroup.weaponAmmo[weaponSlot] < 0) {
                     amountText = "oo";
                  } else {
                     amountText = (new StringBuffer()).append(this.currentGroup.weaponAmmo[weaponSlot]).toString();
                  }
                  headerFont.drawAligned(graphics, amountText, this.listX + 150, rowY + 12, 0);
               }
            }

            graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
            // The scrollbar appears only when the rows are taller than the list; its range is the
            // extra height and its position the current scroll.
            if (rowOrder.length * rowHeight > listHeight) {
               Resources.drawScrollBar(graphics, this.listX, this.listY, this.listHeight, rowOrder.length * rowHeight - listHeight, scrollOffset2);
            }
            break;
         case 2:
            BitmapFont.fontLarge.drawAligned(graphics, "Ranking battle", 144, 5, 2);
            BitmapFont.fontLarge.drawAligned(graphics, "Player", 60, 29, 2);
            BitmapFont.fontLarge.drawAligned(graphics, "Points", 237, 29, 2);
            // The Award header is the same for every battleMode. Each row shows place and name,
            // the prize for that place, and points with the position score in parentheses, which
            // enterMode(2) has already added to the points.
            switch (GameScreen.battleMode) {
               case 1:
                  BitmapFont.fontLarge.drawAligned(graphics, "Award", 144, 29, 2);
                  break;
               case 2:
                  BitmapFont.fontLarge.drawAligned(graphics, "Award", 144, 29, 2);
                  break;
               case 3:
                  BitmapFont.fontLarge.drawAligned(graphics, "Award", 144, 29, 2);
                  break;
               default:
                  break;
            }

            graphics.setClip(this.listX, this.listY, this.listWidth, this.listHeight);

            for (int i = 0; i < rowOrder.length; ++i) {
               int idx = this.rowOrder[i];
               int rowY = this.listY + i * this.rowHeight - scrollOffset2;
               int x = this.listX;
               bodyFont.drawAligned(graphics, (new StringBuffer()).append(Battle.tanks[idx].place).append(". ").append(Resources.formatName(Battle.tanks[idx].name)).toString(), x, rowY + 10, 0);
               bodyFont.drawAligned(graphics, (new StringBuffer("+")).append(GameScreen.calcPrize(Battle.tanks[idx].place)).append("of the").toString(), 144, rowY + 10, 2);
               bodyFont.drawAligned(graphics, (new StringBuffer()).append(Battle.tanks[idx].points).append("(+").append(GameScreen.calcPositionScore(Battle.tanks[idx].place)).append(")").toString(), 237, rowY + 10, 2);
               graphics.drawImage(separatorIcon, x, rowY + 32, 0);
            }

            graphics.drawImage(selectIcon, this.listX, this.listY + cursor * rowHeight - scrollOffset2, 0);
            graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
            if (rowOrder.length * rowHeight > listHeight) {
               Resources.drawScrollBar(graphics, this.listX + this.listWidth, this.listY, this.listHeight, rowOrder.length * rowHeight - listHeight, scrollOffset2);
            }
            break;
         case 3:
            // Final summary: rows follow the points order built on confirm and show place, points,
            // name, and kills with selfDestructions; only the title depends on battleMode.
            switch (GameScreen.battleMode) {
               case 1:
                  BitmapFont.fontLarge.drawAligned(graphics, "Battles of the region", 144, 5, 2);
                  break;
               case 2:
                  BitmapFont.fontLarge.drawAligned(graphics, "Summary Maneuvers", 144, 5, 2);
                  break;
               case 3:
                  BitmapFont.fontLarge.drawAligned(graphics, "Ranking Tournament", 144, 5, 2);
                  break;
               default:
                  break;
            }
            BitmapFont.fontLarge.drawAligned(graphics, "Points", 60, 29, 2);
            BitmapFont.fontLarge.drawAligned(graphics, "Player", 144, 29, 2);
            BitmapFont.fontLarge.drawAligned(graphics, "Zab./Sam.", 237, 29, 2);
            graphics.setClip(this.listX, this.listY, this.listWidth, this.listHeight);

            for (int i = 0; i < rowOrder.length; ++i) {
               int idx = this.rowOrder[i];
               int rowY = this.listY + i * this.rowHeight - scrollOffset2;
               bodyFont.drawAligned(graphics, (new StringBuffer()).append(Battle.tanks[idx].place).append(".").toString(), 4, rowY + 10, 0);
               bodyFont.drawAligned(graphics, (new StringBuffer()).append(Battle.tanks[idx].points).toString(), 60, rowY + 10, 2);
               bodyFont.drawAligned(graphics, Resources.formatName(Battle.tanks[idx].name), 144, rowY + 10, 2);
               bodyFont.drawAligned(graphics, (new StringBuffer()).append(Battle.tanks[idx].kills).append("/").append(Battle.tanks[idx].selfDestructions).toString(), 237, rowY + 10, 2);
               graphics.drawImage(separatorIcon, this.listX, rowY + 32, 0);
            }

            graphics.drawImage(selectIcon, this.listX, this.listY + cursor * rowHeight - scrollOffset2, 0);
            graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
            if (rowOrder.length * rowHeight > listHeight) {
               Resources.drawScrollBar(graphics, this.listX + this.listWidth, this.listY, this.listHeight, rowOrder.length * rowHeight - listHeight, scrollOffset2);
            }
            break;
         case 4:
         case 5:
         case 6:
         case 7:
            // The header shows the current rank and, below rank 13, the next rank with its image
            // and the task-list title; a missing rank image is skipped.
            BitmapFont.fontSmall.drawString(graphics, "Your rank :", 28, 10);
            if (PlayerProgress.rankImage != null) {
               graphics.drawImage(PlayerProgress.rankImage, 27, 27, 0);
            }
            BitmapFont.fontSmall.drawPair(graphics, PlayerProgress.getRankName(PlayerProgress.currentRank), 69, 32);
            if (PlayerProgress.currentRank < 13) {
               BitmapFont.fontSmall.drawString(graphics, "Next rank :", 184, 10);
               graphics.drawImage(arrowIcon, 133, 31, 0);
               BitmapFont.fontSmall.drawString(graphics, (new StringBuffer("Tasks for the degree")).append(PlayerProgress.getRankName((byte) (PlayerProgress.currentRank + 1))).append(" :").toString(), 28, 63);
               if (PlayerProgress.nextRankImage != null) {
                  graphics.drawImage(PlayerProgress.nextRankImage, 183, 27, 0);
               }
               BitmapFont.fontSmall.drawPair(graphics, PlayerProgress.getRankName((byte) (PlayerProgress.currentRank + 1)), 224, 32);
            }
            graphics.drawImage(this.separator, 5, 54, 0);
            graphics.setClip(this.listX, this.listY, this.listWidth, this.listHeight);

            for (int i = 0; i < rowOrder.length; ++i) {
               int taskIndex;
               if ((taskIndex = rowOrder[i]) < PlayerProgress.taskCompleted.length) {
                  int rowY = this.listY + i * this.rowHeight - scrollOffset2;
                  BitmapFont.fontSmall.drawString(graphics, (new StringBuffer()).append(PlayerProgress.taskTitles[PlayerProgress.currentRank][taskIndex]).append(" (").append(PlayerProgress.getTaskProgress(taskIndex)).append(")").toString(), this.listX + 16, rowY);
                  if (PlayerProgress.taskCompleted[taskIndex]) {
                     graphics.drawImage(doneIcon, this.listX + 3, rowY, 0);
                  } else {
                     graphics.drawImage(todoIcon, this.listX + 3, rowY, 0);
                  }

                  if (i == this.cursor) {
                     graphics.drawImage(questSelIcon, this.listX + 14, rowY, 0);
                  }
               }
            }

            graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
            if (rowOrder.length * rowHeight > listHeight) {
               Resources.drawScrollBar(graphics, this.listX, this.listY, this.listHeight, rowOrder.length * rowHeight - listHeight, scrollOffset2);
            }
            break;
         case 8:
         case 9:
         {
            String name;
            if (mode == 9) {
               name = "Traverse";
            } else {
               name = "Maneuvers";
            }

            graphics.drawImage(separatorIcon, 5, 32, 0);
            BitmapFont.fontLarge.drawAligned(graphics, name, 146, 12, 2);
            graphics.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
            String rightStr = "";

            // Rows are labelled by row index, not by rowOrder content, with labels depending on
            // mode 8 or 9. A row with an empty label is not drawn; the others get the label at x
            // 142, the value at 199, and arrows at 151 and 245, the right one mirrored by
            // transform 2.
            for (int row = 0; row < rowOrder.length; ++row) {
               String leftStr = "";
               switch (row) {
                  case 0:
                     leftStr = "Battles :";
                     rightStr = (new StringBuffer()).append(Battle.battles).toString();
                     break;
                  case 1:
                     if (mode == 9) {
                        leftStr = "Number of items :";
                        rightStr = (new StringBuffer()).append(Battle.itemBudget).toString();
                        break;
                     }
                     leftStr = "Level :";
                     rightStr = GameScreen.getDifficultyName(Battle.difficultyLevel);
                     break;
                  case 2:
                     leftStr = "Tank :";
                     rightStr = (new StringBuffer()).append(Battle.tankCount).toString();
                     break;
                  case 3:
                     if (mode == 9) {
                        leftStr = "Players :";
                        rightStr = (new StringBuffer()).append(Battle.playerCount).toString();
                        break;
                     }
                     leftStr = (new StringBuffer("Award :")).append(GameScreen.calcTotalCost()).append("of the (").append(Resources.progress.score).append("z\u00b3)").toString();
                     rightStr = "";
                     break;
                  case 4:
                     if (mode == 9) {
                        leftStr = "Wind :";
                        rightStr = (new StringBuffer()).append(GameScreen.getWindName(Battle.windLevel)).toString();
                     }
                     break;
                  default:
                     break;
               }

               if (!leftStr.equals("")) {
                  int rowY = this.listY + row * this.rowHeight - scrollOffset2;
                  BitmapFont.fontLarge.drawAligned(graphics, leftStr, 142, rowY + 12, 1);
                  BitmapFont.fontLarge.drawAligned(graphics, rightStr, 199, rowY + 12, 2);
                  graphics.drawRegion(Resources.arrowImage, 0, 0, Resources.arrowWidth, Resources.arrowHeight, 0, 151, rowY + 17, 0);
                  graphics.drawRegion(Resources.arrowImage, 0, 0, Resources.arrowWidth, Resources.arrowHeight, 2, 245, rowY + 17, 0);
               }
            }

            graphics.drawImage(selectIcon, this.listX + 6, this.listY + cursor * rowHeight - scrollOffset2 + 3, 0);
            graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
            if (rowOrder.length * rowHeight > listHeight) {
               Resources.drawScrollBar(graphics, this.listX + this.listWidth, this.listY, this.listHeight, rowOrder.length * rowHeight - listHeight, scrollOffset2);
            }
            break;
         }
         // Each row shows the tank name and Tank.levelName of its aiLevel. Arrows appear only when
         // aiLevel is not 0, matching the rows the step keys can change.
         case 10:
            BitmapFont.fontLarge.drawAligned(graphics, "Player", 56, 24, 2);
            BitmapFont.fontLarge.drawAligned(graphics, "Type IQ", 186, 24, 2);
            graphics.drawImage(separatorIcon, 5, 44, 0);
            graphics.setClip(this.listX, this.listY, this.listWidth, this.listHeight);

            for (int i = 0; i < rowOrder.length; ++i) {
               int idx = this.rowOrder[i];
               int rowY = this.listY + i * this.rowHeight - scrollOffset2;
               BitmapFont.fontSmall.drawAligned(graphics, Battle.tanks[idx].name, 56, rowY + 12, 2);
               BitmapFont.fontSmall.drawAligned(graphics, Tank.levelName(Battle.tanks[idx].aiLevel), 186, rowY + 12, 2);
               if (Battle.tanks[idx].aiLevel != 0) {
                  graphics.drawRegion(Resources.arrowImage, 0, 0, Resources.arrowWidth, Resources.arrowHeight, 0, 151, rowY + 17, 0);
                  graphics.drawRegion(Resources.arrowImage, 0, 0, Resources.arrowWidth, Resources.arrowHeight, 2, 214, rowY + 17, 0);
               }
               graphics.drawImage(separatorIcon, this.listX, rowY + 32, 0);
            }

            graphics.drawImage(selectIcon, this.listX + 6, this.listY + cursor * rowHeight - scrollOffset2, 0);
            graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
            if (rowOrder.length * rowHeight > listHeight) {
               Resources.drawScrollBar(graphics, this.listX + this.listWidth, this.listY, this.listHeight, rowOrder.length * rowHeight - listHeight, scrollOffset2);
            }
            break;
         // Air-drop rows look up weapon ids through WeaponData.weaponIds and reuse the arsenal
         // layout. The amount is what the current tank holds: "0" when it lacks the weapon, "oo"
         // for negative ammo, otherwise the count.
         case 11:
            BitmapFont.fontLarge.drawAligned(graphics, "Screenshot from the air", 99, 5, 2);
            graphics.setClip(this.listX, this.listY, this.listWidth, this.listHeight);

            for (int i = 0; i < rowOrder.length; ++i) {
               int weaponId = WeaponData.weaponIds[rowOrder[i]];
               int rowY = this.listY + i * this.rowHeight - scrollOffset2;
               graphics.setClip(this.listX, this.listY, 96, this.listHeight);
               graphics.drawImage(separatorIcon, 0, rowY + 32, 0);
               if (i == cursor) {
                  graphics.drawImage(selectIcon, 0, rowY, 0);
               }

               graphics.setClip(100, this.listY, this.listWidth, this.listHeight);
               graphics.drawImage(separatorIcon, -82, rowY + 32, 0);
               if (i == cursor) {
                  graphics.drawImage(selectIcon, -58, rowY, 0);
               }

               graphics.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
               graphics.drawImage(Resources.battle.backgroundImage, this.listX + 8, rowY, 0);
               graphics.drawImage(Resources.battle.weaponIcons[weaponId], this.listX + 8, rowY, 0);
               headerFont.drawAligned(graphics, WeaponData.getWeaponName(weaponId), this.listX + 44, rowY + 12, 0);
               int slot;
               String amountText;
               if ((slot = currentGroup.indexOfWeapon(weaponId)) < 0) {
                  amountText = "0";
               } else if (currentGroup.weaponAmmo[slot] < 0) {
                  amountText = "oo";
               } else {
                  amountText = (new StringBuffer()).append(currentGroup.weaponAmmo[slot]).toString();
               }

               headerFont.drawAligned(graphics, amountText, this.listX + 150, rowY + 12, 0);
            }

            graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
            if (rowOrder.length * rowHeight > listHeight) {
               Resources.drawScrollBar(graphics, this.listX, this.listY, this.listHeight, rowOrder.length * rowHeight - listHeight, scrollOffset2);
            }
            break;
         default:
            break;
      }

      // The clip is reset to the full component so later drawing is not confined to the list area.
      graphics.setClip(0, 0, width, height);
   }
}
