/*
 * Static handlers that each run one screen: loading and freeing a stage's resource packs, the
 * first-run questions, the main and pause menus, settings, help, records, result charts, name and
 * date entry, a confirmation dialog and promotional pages. Most handlers reallocate
 * GameCanvas.values and GameCanvas.texts in step 0 as scratch arrays, so each index means
 * something different on each screen. Screens with several pages copy GameCanvas.nextState into
 * GameCanvas.state in step 1, act on that page, and set nextState for the next frame. Results pass
 * between screens through static fields here: pendingInput from showConfirm, pendingTarget into
 * showTextInput, and fromPauseMenu for overlays.
 */
import javax.microedition.lcdui.Image;

/**
 * Screen handlers. Each one is called with step 0 to set up, 1 to update, 2 to paint and 3 to clean up.
 */
public final class GameScreens {
    /**
     * Stage id taken from GameCanvas.firstAction() in step 0 of loadStageConfig. Step 3 and
     * releaseStage read it again to decide which sprites get frames and what to free, so it must
     * still hold the id of the stage that was loaded.
     */
    public static int stageId;
    /**
     * Level whose backdrop sprites are loaded now. loadStageConfig rebuilds the backdrop only when
     * this differs from GameCanvas.selectedLevel, or for stage 5 or stages 7 to 11. runMainMenu
     * sets it to 5 together with selectedLevel so the two match.
     */
    public static int loadedLevel;
    /**
     * Two colours per level, read as palette[level*2] for colorA and palette[level*2+1] for
     * colorB. The eight entries cover levels 0 to 3; for example level 1 takes entries 2 and 3.
     */
    public static int[] palette = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210};
    /**
     * Update frames counted by releaseStage after its set-up. The post-increment test passes when
     * the counter reads 5, which is the sixth update.
     */
    public static int releaseTicks;
    /**
     * True while showPauseMenu is up. showHowToPlay and showRecords check it to draw inside a box
     * over the paused game instead of the menu backdrop, and to leave GameCanvas.nextState alone
     * on back. showHowToPlay also starts at the running game's level and variant and ignores the
     * arrow keys.
     */
    public static boolean fromPauseMenu;
    /**
     * Seven pause-menu labels, built in step 0 and dropped in step 3. When painted, entries 3 and
     * 4 get string 27 or 28 appended according to the sound or vibration flag.
     */
    public static String[] optionLabels;
    /**
     * Four x,y pairs for the legend markers of the combined results chart. Category n reads [n*2]
     * for x and [n*2+1] for y, counted from the first category plotted.
     */
    static final int[] dotPositions = {29, 172, 118, 172, 29, 187, 118, 187};
    /**
     * Scroll position of the about text. It grows on each painted frame until drawWrapped reports
     * nothing left, then goes back to 0.
     */
    public static int scrollOffset;
    /**
     * Application version, read once when the class loads, with a '|' appended. showAbout puts it
     * into string 145 in place of the 'x.x.x' marker.
     */
    public static final String versionText = GloftBRBO.instance.getAppProperty("MIDlet-Version") + "|";
    /**
     * Chart colours in pairs per category. [n*2] colours the line, bar or point, and [n*2+1] the
     * bar's label box in showTestResult. Entry 8 serves category 4, the averaged series in
     * showResultsGraph.
     */
    public static int[] chartColors = {44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 0};
    /**
     * Five particle effects that spawn around the result gauge in showTestResult while the average
     * is shown as rising.
     */
    public static Particle[] sparks;
    /**
     * Painted frames since the last spark spawned. A ready spark spawns only once this passes 4,
     * and the count then restarts at 0.
     */
    public static int sparkTick;
    /**
     * Milliseconds spent in the first phase of showBanner, summed from GameCanvas.frameMillis.
     * Past 4000 the banner switches to its question phase.
     */
    public static int elapsed;
    /**
     * Banner phase: 0 while showBanner shows its timed text, 1 while it shows the two-answer
     * question.
     */
    public static int phase;
    /**
     * Answer picked in showBanner: 1 when the second answer was confirmed, else 0. showNotice
     * reads it and turns sound off when it is 1.
     */
    public static int bannerChoice;
    /**
     * String index of the question that showBanner asks. playOrContinue and chooseLanguage set it,
     * together with the two answer indices, to 146, 147 and 148.
     */
    public static int questionText;
    public static int firstAnswerText;
    public static int secondAnswerText;
    /**
     * Help screen state. [0] is the level 0..3, [1] the variant 0..2, [2] the scroll of the help
     * text, [3] which of the two rows the side keys change, and [4] the width read from
     * GameUtil.maxLineWidth after setLabel.
     */
    public static int[] helpState;
    /**
     * 28 help strings: entries 0..3 are level names, 4..15 variant names and 16..27 help texts.
     * The last two groups are both indexed by 3*level + variant.
     */
    public static String[] labels;
    /**
     * Records screen state. [0], [1] and [3] mean the same as in helpState; [4] is the label width
     * plus 14 pixels of margin.
     */
    public static int[] recordsState;
    /**
     * 16 labels: the four level names, then twelve variant names at 4 + 3*level + variant.
     */
    public static String[] recordsLabels;
    /**
     * Answer that showConfirm leaves for the screen beneath it: 0 for none, 1 when actionKind was
     * 1, 2 when it was 2. Every reader in this class acts on it once and then resets it to 0.
     */
    public static int pendingInput;
    /**
     * String index shown by showConfirm: 197 when the queue entry after the dialog is 51,
     * otherwise 176.
     */
    public static int confirmText;
    /**
     * Name being edited in showTextInput. The buffer survives between visits, but each time the
     * editor opens it is refilled from save string 7.
     */
    public static StringBuffer inputText;
    /**
     * Which editor showTextInput opens. -1 runs the whole sequence from the name. -2 keeps the
     * page runMainMenu already chose. 0 or more is the page that settings asked for, cursor*2, so
     * 0 is the name, 2 the choice and 4 the date. Step 3 of showTextInput resets it to -1.
     */
    public static int pendingTarget = -1;
    /**
     * 36 symbols laid out in the name editor as four rows of nine. The symbol under the cursor is
     * charset[row*9 + column].
     */
    public static final String[] charset = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Days in each month from January, with February given 29.
     */
    public static final byte[] DAYS_IN_MONTH = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Promotional images for pages 0 to 2. At most one is held at a time, and a failed load leaves
     * its slot null.
     */
    public static Image[] images;
    /**
     * Blink phase of the link label on the promotional pages. It flips every sixth update.
     */
    public static boolean flashOn;
    public static boolean urlActive;
    public static final String[] urls = {GloftBRBO.instance.getAppProperty("URL-PHBJ"),
            GloftBRBO.instance.getAppProperty("URL-LMNS"), GloftBRBO.instance.getAppProperty("URL-PSDK"),
            GloftBRBO.instance.getAppProperty("URL-BRAIN"), GloftBRBO.instance.getAppProperty("URL-OPERATOR")};

    /**
     * Maps a resource id to the name it is stored under; several ids share one name, and ids
     * outside 0..71 give an empty string. showMoreGames loads '/' + spriteName(45 + page), so
     * pages 0, 1 and 2 read IGP_1, IGP_2 and IGP_3. loadStageConfig asks for id 35 + the saved
     * language byte, and both 35 and 36 map to STRINGS.
     */
    public static final String spriteName(int n) {
        switch (n) {
            case 0:  return "SPRITES_GAMELOFT";
            case 1:  return "SPRITES_COMMON";
            case 2:  return "SPRITES_COMMON";
            case 3:  return "SPRITES_COMMON";
            case 4:  return "SPRITES_COMMON";
            case 5:  return "SPRITES_COMMON";
            case 6:  return "SPRITES_COMMON";
            case 7:  return "SPRITES_COMMON";
            case 8:  return "SPRITES_COMMON";
            case 9:  return "SPRITES_COMMON";
            case 10: return "SPRITES_COMMON";
            case 11: return "SPRITES_COMMON";
            case 12: return "SPRITES_COMMON";
            case 13: return "SPRITES_BG";
            case 14: return "SPRITES_BG";
            case 15: return "SPRITES_BG";
            case 16: return "SPRITES_MENU";
            case 17: return "SPRITES_MENU";
            case 18: return "SPRITES_MENU";
            case 19: return "SPRITES_MENU";
            case 20: return "SPRITES_MENU";
            case 21: return "SPRITES_MENU";
            case 22: return "SPRITES_MENU";
            case 23: return "SPRITES_CLOCK";
            case 24: return "SPRITES_TILES";
            case 25: return "SPRITES_LEASTGREATEST";
            case 26: return "SPRITES_LEASTGREATEST";
            case 27: return "SPRITES_HOCUSPOCUS";
            case 28: return "SPRITES_HOCUSPOCUS";
            case 29: return "SPRITES_BALANCE";
            case 30: return "SPRITES_TRAVELLING";
            case 31: return "SPRITES_MYSTERY";
            case 32: return "SPRITES_SHAPE_REFLECTION";
            case 33: return "SPRITES_ORDER";
            case 34: return "SPRITES_PRINT_PRESS";
            case 35: return "STRINGS";
            case 36: return "STRINGS";
            case 37: return "SPRITES_INTRO";
            case 38: return "SPRITES_GRADE";
            case 39: return "SPRITES_GRADE";
            case 40: return "BALANCEDB";
            case 41: return "COMMON_DATA";
            case 42: return "SPRITES_IGP";
            case 43: return "SPRITES_IGP";
            case 44: return "SPRITES_IGP";
            case 45: return "IGP_1";
            case 46: return "IGP_2";
            case 47: return "IGP_3";
            case 48: return "COMMON_GAMESOUNDS";
            case 49: return "COMMON_GAMESOUNDS";
            case 50: return "COMMON_GAMESOUNDS";
            case 51: return "COMMON_GAMESOUNDS";
            case 52: return "COMMON_GAMESOUNDS";
            case 53: return "COMMON_GAMESOUNDS";
            case 54: return "COMMON_GAMESOUNDS";
            case 55: return "COMMON_GAMESOUNDS";
            case 56: return "COMMON_GAMESOUNDS";
            case 57: return "COMMON_GAMESOUNDS";
            case 58: return "COMMON_GAMESOUNDS";
            case 59: return "COMMON_GAMESOUNDS";
            case 60: return "COMMON_GAMESOUNDS";
            case 61: return "COMMON_GAMESOUNDS";
            case 62: return "COMMON_GAMESOUNDS";
            case 63: return "COMMON_GAMESOUNDS";
            case 64: return "COMMON_GAMESOUNDS";
            case 65: return "COMMON_GAMESOUNDS";
            case 66: return "COMMON_GAMESOUNDS";
            case 67: return "COMMON_GAMESOUNDS";
            case 68: return "COMMON_GAMESOUNDS";
            case 69: return "COMMON_GAMESOUNDS";
            case 70: return "COMMON_GAMESOUNDS";
            case 71: return "COMMON_GAMESOUNDS";
            default: return "";
        }
    }

    /**
     * Prepares what the stage at the head of the queue needs. Step 0 fills the GameCanvas pack,
     * sound and data lists; step 1 polls loadNextStep; step 2 paints the loading screen. Step 3
     * selects frames on the backdrop sprites and records the loaded level. Step 3 repeats the test
     * from step 0, so both steps agree on whether a new backdrop was asked for.
     */
    public static final void loadStageConfig(int step) {
        if (step == 0) {
            stageId = GameCanvas.firstAction();
            // The backdrop is rebuilt every time for stage 5 and stages 7 to 11. For any other
            // stage it is rebuilt only when the selected level differs from the one already
            // loaded, so replaying the same level keeps its sprites.
            if (stageId == 5 || loadedLevel != GameCanvas.selectedLevel || stageId >= 7 && stageId <= 11) {
                if (stageId == 5 || stageId >= 7 && stageId <= 11) {
                    // Stage 7 asks for resource 14 with mask 1 and uses its own colorA. Stages 5
                    // and 8 to 11 ask for mask 31 on that resource and use a different colorA.
                    if (stageId == 7) {
                        GameCanvas.spriteCountB = 3;
                        GameCanvas.bgPackList = new int[]{13, 2, 14, 1, 15, 1};
                        GameCanvas.colorA = 5328205;
                        GameCanvas.colorB = 6858447;
                    } else {
                        GameCanvas.spriteCountB = 3;
                        GameCanvas.bgPackList = new int[]{13, 2, 14, 31, 15, 1};
                        GameCanvas.colorA = 16089387;
                        GameCanvas.colorB = 6858447;
                    }
                } else if (GameCanvas.selectedLevel < 5) {
                    int offset = 0;
                    // The shift count is selectedLevel + 1, because + binds tighter than <<. For
                    // example, level 2 gives 1 << 3 = 8 for resources 13, 14 and 15, and step 3
                    // then selects frame 3 on each sprite.
                    int mask = 1 << GameCanvas.selectedLevel + 1;
                    GameCanvas.spriteCountB = 3;
                    GameCanvas.bgPackList = new int[]{13, mask, 14, mask, 15, mask};
                    GameCanvas.colorA = palette[GameCanvas.selectedLevel << 1];
                    GameCanvas.colorB = palette[(GameCanvas.selectedLevel << 1) + 1];
                }
            }
            // Each pack list holds pairs of resource id and mask, and packCount gives the number
            // of pairs. soundIds and soundPriorities are parallel arrays with soundCount entries
            // each, rebuilt here for every stage that plays sounds.
            switch (stageId) {
                case 2: {
                    GameCanvas.spriteCountA = 9;
                    // Nine id/mask pairs for the shared sprite set; spriteCountA must match the
                    // number of pairs.
                    GameCanvas.spriteInfoA = new int[]{1, 1, 2, 31, 3, 15, 4, 63, 5, 1, 6, 3, 9, 1, 10, 1, 12, 1};
                    GameCanvas.dataCount = 3;
                    // The first data entry is 35 + the language saved in byte 20 by
                    // chooseLanguage, so language 0 loads id 35 and language 1 loads id 36.
                    GameCanvas.dataInfo = new int[]{35 + GameCanvas.readSlotByte(20), 11, 41};
                    break;
                }
                case 3: {
                    GameCanvas.packCount = 1;
                    GameCanvas.packList = new int[]{0, 1};
                    GameCanvas.loadingDone = false;
                    break;
                }
                case 4: {
                    GameCanvas.packCount = 1;
                    GameCanvas.packList = new int[]{37, 1};
                    GameCanvas.soundCount = 1;
                    GameCanvas.soundIds = new int[GameCanvas.soundCount];
                    GameCanvas.soundPriorities = new int[GameCanvas.soundCount];
                    GameCanvas.soundIds[0] = 19;
                    GameCanvas.soundPriorities[0] = 0;
                    GameCanvas.loadingDone = false;
                    break;
                }
                case 5: {
                    GameCanvas.packCount = 3;
                    // Stage 5 loads three menu resources and four sounds with priorities 3, 0, 1
                    // and 2.
                    GameCanvas.packList = new int[]{16, 1, 17, 31, 18, 1};
                    GameCanvas.soundCount = 4;
                    GameCanvas.soundIds = new int[GameCanvas.soundCount];
                    GameCanvas.soundPriorities = new int[GameCanvas.soundCount];
                    GameCanvas.soundIds[0] = 19;
                    GameCanvas.soundPriorities[0] = 3;
                    GameCanvas.soundIds[1] = 20;
                    GameCanvas.soundPriorities[1] = 0;
                    GameCanvas.soundIds[2] = 21;
                    GameCanvas.soundPriorities[2] = 1;
                    GameCanvas.soundIds[3] = 22;
                    GameCanvas.soundPriorities[3] = 2;
                    break;
                }
                case 7: {
                    GameCanvas.packCount = 2;
                    GameCanvas.packList = new int[]{16, 1, 17, 31};
                    GameCanvas.soundCount = 2;
                    GameCanvas.soundIds = new int[GameCanvas.soundCount];
                    GameCanvas.soundPriorities = new int[GameCanvas.soundCount];
                    GameCanvas.soundIds[0] = 20;
                    GameCanvas.soundPriorities[0] = 0;
                    GameCanvas.soundIds[1] = 21;
                    GameCanvas.soundPriorities[1] = 1;
                    break;
                }
                case 8: {
                    GameCanvas.packCount = 2;
                    GameCanvas.packList = new int[]{16, 1, 17, 31};
                    GameCanvas.soundCount = 2;
                    GameCanvas.soundIds = new int[GameCanvas.soundCount];
                    GameCanvas.soundPriorities = new int[GameCanvas.soundCount];
                    GameCanvas.soundIds[0] = 20;
                    GameCanvas.soundPriorities[0] = 0;
                    GameCanvas.soundIds[1] = 21;
                    GameCanvas.soundPriorities[1] = 1;
                    break;
                }
                case 9: {
                    GameCanvas.packCount = 2;
                    GameCanvas.packList = new int[]{16, 1, 17, 31};
                    GameCanvas.soundCount = 2;
                    GameCanvas.soundIds = new int[GameCanvas.soundCount];
                    GameCanvas.soundPriorities = new int[GameCanvas.soundCount];
                    GameCanvas.soundIds[0] = 20;
                    GameCanvas.soundPriorities[0] = 0;
                    GameCanvas.soundIds[1] = 21;
                    GameCanvas.soundPriorities[1] = 1;
                    break;
                }
                case 12: {
                    GameCanvas.packCount = 2;
                    // Stage 12 loads two resources, the second with mask 3, and five sounds with
                    // rising priorities 1 to 5.
                    GameCanvas.packList = new int[]{38, 1, 39, 3};
                    GameCanvas.soundCount = 5;
                    GameCanvas.soundIds = new int[GameCanvas.soundCount];
                    GameCanvas.soundPriorities = new int[GameCanvas.soundCount];
                    GameCanvas.soundIds[0] = 56;
                    GameCanvas.soundPriorities[0] = 1;
                    GameCanvas.soundIds[1] = 57;
                    GameCanvas.soundPriorities[1] = 2;
                    GameCanvas.soundIds[2] = 58;
                    GameCanvas.soundPriorities[2] = 3;
                    GameCanvas.soundIds[3] = 59;
                    GameCanvas.soundPriorities[3] = 4;
                    GameCanvas.soundIds[4] = 60;
                    GameCanvas.soundPriorities[4] = 5;
                    break;
                }
                case 13: {
                    GameCanvas.packCount = 3;
                    GameCanvas.packList = new int[]{16, 1, 7, 1, 8, 1};
                    GameCanvas.soundCount = 8;
                    GameCanvas.soundIds = new int[GameCanvas.soundCount];
                    GameCanvas.soundPriorities = new int[GameCanvas.soundCount];
                    GameCanvas.soundIds = new int[GameCanvas.soundCount];
                    GameCanvas.soundPriorities = new int[GameCanvas.soundCount];
                    GameCanvas.soundIds[0] = 20;
                    GameCanvas.soundPriorities[0] = 0;
                    GameCanvas.soundIds[1] = 21;
                    GameCanvas.soundPriorities[1] = 1;
                    GameCanvas.soundIds[2] = 56;
                    GameCanvas.soundPriorities[2] = 1;
                    GameCanvas.soundIds[3] = 66;
                    GameCanvas.soundPriorities[3] = 4;
                    GameCanvas.soundIds[4] = 67;
                    GameCanvas.soundPriorities[4] = 4;
                    GameCanvas.soundIds[5] = 68;
                    GameCanvas.soundPriorities[5] = 4;
                    GameCanvas.soundIds[6] = 69;
                    GameCanvas.soundPriorities[6] = 4;
                    GameCanvas.soundIds[7] = 70;
                    GameCanvas.soundPriorities[7] = 4;
                    break;
                }
                case 14: {
                    GameCanvas.packCount = 1;
                    // Cases 14 to 25 set only their packs here; their shared sound list is
                    // assigned after the switch.
                    GameCanvas.packList = new int[]{29, 1};
                    break;
                }
                case 15: {
                    GameCanvas.packCount = 1;
                    GameCanvas.packList = new int[]{31, 31};
                    break;
                }
                case 16: {
                    GameCanvas.packCount = 1;
                    GameCanvas.packList = new int[]{34, 3};
                    break;
                }
                case 17: 
                case 18: {
                    break;
                }
                case 19: {
                    GameCanvas.packCount = 1;
                    GameCanvas.packList = new int[]{23, 1};
                    break;
                }
                case 20: {
                    GameCanvas.packCount = 1;
                    GameCanvas.packList = new int[]{30, 3};
                    break;
                }
                case 21: {
                    GameCanvas.packCount = 2;
                    GameCanvas.packList = new int[]{27, 1, 28, 31};
                    break;
                }
                case 22: {
                    GameCanvas.packCount = 1;
                    GameCanvas.packList = new int[]{33, 15};
                    break;
                }
                case 23: {
                    GameCanvas.packCount = 2;
                    GameCanvas.packList = new int[]{25, 255, 26, 15};
                    break;
                }
                case 24: {
                    GameCanvas.packCount = 1;
                    GameCanvas.packList = new int[]{24, 1};
                    break;
                }
                case 25: {
                    GameCanvas.packCount = 1;
                    GameCanvas.packList = new int[]{32, 31};
                    break;
                }
                case 28: {
                    GameCanvas.dataCount = 1;
                    // Stage 28 loads only the strings for the saved language. chooseLanguage and
                    // the language page in showSettings raise slot 28 after storing a new
                    // language, and releaseStage drops these data objects afterwards.
                    GameCanvas.dataInfo = new int[]{35 + GameCanvas.readSlotByte(20)};
                    GameCanvas.loadingDone = false;
                    break;
                }
                case 29: {
                    GameCanvas.loadingDone = false;
                    break;
                }
                case 51: {
                    GameCanvas.packCount = 3;
                    GameCanvas.packList = new int[]{42, 1, 43, 1, 44, 1};
                    GameCanvas.soundCount = 2;
                    GameCanvas.soundIds = new int[GameCanvas.soundCount];
                    GameCanvas.soundPriorities = new int[GameCanvas.soundCount];
                    GameCanvas.soundIds[0] = 20;
                    GameCanvas.soundPriorities[0] = 0;
                    GameCanvas.soundIds[1] = 21;
                    GameCanvas.soundPriorities[1] = 1;
                    break;
                }
                case 50: {
                    GameCanvas.loadingDone = false;
                    break;
                }
                default: {
                    GameCanvas.loadingDone = false;
                }
            }
            // Ids 14 to 25 equal the slot 14 + level*3 + variant that runMainMenu and advanceRound
            // raise; for example level 2, variant 1 is stage 21. These stages share this
            // fourteen-sound list. It is assigned after the switch, so it replaces any sound list
            // set there.
            if (stageId >= 14 && stageId <= 25) {
                GameCanvas.soundCount = 14;
                GameCanvas.soundIds = new int[GameCanvas.soundCount];
                GameCanvas.soundPriorities = new int[GameCanvas.soundCount];
                GameCanvas.soundIds[0] = 48;
                GameCanvas.soundPriorities[0] = 7;
                GameCanvas.soundIds[1] = 49;
                GameCanvas.soundPriorities[1] = 6;
                GameCanvas.soundIds[2] = 50;
                GameCanvas.soundPriorities[2] = 8;
                GameCanvas.soundIds[3] = 51;
                GameCanvas.soundPriorities[3] = 4;
                GameCanvas.soundIds[4] = 52;
                GameCanvas.soundPriorities[4] = 5;
                GameCanvas.soundIds[5] = 53;
                GameCanvas.soundPriorities[5] = 2;
                GameCanvas.soundIds[6] = 54;
                GameCanvas.soundPriorities[6] = 2;
                GameCanvas.soundIds[7] = 55;
                GameCanvas.soundPriorities[7] = 1;
                GameCanvas.soundIds[8] = 61;
                GameCanvas.soundPriorities[8] = 1;
                GameCanvas.soundIds[9] = 62;
                GameCanvas.soundPriorities[9] = 1;
                GameCanvas.soundIds[10] = 63;
                GameCanvas.soundPriorities[10] = 1;
                GameCanvas.soundIds[11] = 64;
                GameCanvas.soundPriorities[11] = 0;
                GameCanvas.soundIds[12] = 65;
                GameCanvas.soundPriorities[12] = 0;
                GameCanvas.soundIds[13] = 71;
                GameCanvas.soundPriorities[13] = 1;
            }
        }
        // loadNextStep is called once per update, and the screen calls hasQueued on the first true
        // result.
        if (step == 1 && GameCanvas.loadNextStep()) {
            GameCanvas.hasQueued();
        }
        if (step == 2) {
            // The loading screen is drawn over whatever backdrop is in the GameCanvas sprites.
            GameCanvas.drawSpriteAt(-5, -5);
            GameCanvas.paintLoading(GameCanvas.graphics);
        }
        if (step == 3) {
            // This is the same test as in step 0, so frames are set only on sprites that step 0
            // asked to load.
            if (stageId == 5 || loadedLevel != GameCanvas.selectedLevel || stageId >= 7 && stageId <= 11) {
                if (stageId == 5 || stageId >= 7 && stageId <= 11) {
                    // Stage 5 and stages 7 to 11 use fixed frames 1 and 0; only stage 7 also sets
                    // frame 0 on the third sprite.
                    GameCanvas.spritesB[0].setFrame(1);
                    GameCanvas.spritesB[1].setFrame(0);
                    if (stageId == 7) {
                        GameCanvas.spritesB[2].setFrame(0);
                    }
                } else if (GameCanvas.selectedLevel < 5) {
                    // Level stages show frame level+1 on all three backdrop sprites, which matches
                    // the single mask bit requested in step 0.
                    GameCanvas.spritesB[0].setFrame(GameCanvas.selectedLevel + 1);
                    GameCanvas.spritesB[2].setFrame(GameCanvas.selectedLevel + 1);
                    GameCanvas.spritesB[1].setFrame(GameCanvas.selectedLevel + 1);
                }
                // Recording the level here makes the next load skip the background reload when the
                // same level is chosen again. Stages 7 to 11 record none (-2), so the stage after
                // them drops their backdrop and loads its own.
                loadedLevel = stageId >= 7 && stageId <= 11 ? -2 : GameCanvas.selectedLevel;
            }
            GameUtil.gcAndWait();
        }
    }

    /**
     * Frees what the finished stage loaded. Step 0 clears GameCanvas state, drops the backdrop
     * sprites when the level changes or after stage 5, drops stage 28's data objects, and collects
     * garbage. Step 1 waits six updates before calling hasQueued.
     */
    public static final void releaseStage(int step) {
        if (step == 0) {
            GameCanvas.resetAll();
            // This also covers stages 7 to 11: they left loadedLevel at -2, and no level this
            // class assigns is -2. Each sprite's pixel cache is cleared before the array itself is
            // dropped, and the background list goes with it so the next load rebuilds both.
            if (stageId == 5 || loadedLevel != GameCanvas.selectedLevel) {
                for (int i = 0; GameCanvas.spritesB != null && i < GameCanvas.spritesB.length; ++i) {
                    if (GameCanvas.spritesB[i] == null) continue;
                    GameCanvas.spritesB[i].decodedPixelCache = null;
                }
                GameCanvas.spritesB = null;
                GameCanvas.bgPackList = null;
            }
            // dataObjs is cleared only after stage 28, the stage whose step 0 loaded just the
            // strings for the language.
            if (stageId == 28) {
                GameCanvas.dataObjs = null;
            }
            // Garbage is collected before the waiting frames start, so the freed sprites can be
            // reclaimed before the next stage loads.
            GameUtil.gcAndWait();
            releaseTicks = 0;
        }
        if (step == 1 && releaseTicks++ >= 5) {
            GameCanvas.hasQueued();
        }
    }

    /**
     * Clears slot 29 and calls hasQueued in its set-up step; it never paints.
     */
    public static final void showTitle(int step) {
        if (step == 0) {
            GameCanvas.setSlot(29, false);
            GameCanvas.hasQueued();
        }
    }

    /**
     * Save byte 19 records that the first-run question was asked. When the byte is already 1, this
     * raises slot 5 and sets routeCode 3, which makes the main menu hand over to settings and
     * settings open on its language page. Otherwise it writes and saves the byte, chooses question
     * strings 146..148 for showBanner, and raises slots 50 and 4. Both paths call hasQueued.
     */
    public static final void playOrContinue(int step) {
        if (step == 0) {
            if (GameCanvas.readSlotByte(19) == 1) {
                GameCanvas.setSlot(5, true);
                GameCanvas.routeCode = 3;
            } else {
                GameCanvas.setSaveByte(19, 1);
                // The marker is saved at once, so the question is asked only once even if the game
                // stops before the next save.
                GameCanvas.saveRecords(true);
                questionText = 146;
                firstAnswerText = 147;
                secondAnswerText = 148;
                GameCanvas.setSlot(50, true);
                GameCanvas.setSlot(4, true);
            }
            GameCanvas.hasQueued();
        }
    }

    /**
     * Asks for the language, but only on first run. When save byte 19 is set, it restores the
     * language from byte 20, sets the same question strings and slots as playOrContinue, and calls
     * hasQueued. Otherwise it shows a two-entry chooser. Confirming stores the language in byte
     * 20, saves it, and raises slot 28, whose stage loads the strings for that language.
     */
    public static final void chooseLanguage(int step) {
        if (step == 0) {
            if (GameCanvas.readSlotByte(19) == 1) {
                GameCanvas.language = GameCanvas.readSlotByte(20);
                questionText = 146;
                firstAnswerText = 147;
                secondAnswerText = 148;
                GameCanvas.setSlot(50, true);
                GameCanvas.setSlot(4, true);
                GameCanvas.hasQueued();
            } else {
                GameCanvas.language = 0;
                GameCanvas.drawSpriteAt(-5, -3);
            }
        }
        // Any held key wakes the handler. Key mask 16388 lowers the index and 131328 raises it,
        // each clamped to the two entries 0 and 1.
        if (step == 1 && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) != 0) {
            if ((GameCanvas.keysHeld & 16388) != 0) {
                if (--GameCanvas.language < 0) {
                    GameCanvas.language = 0;
                }
            }
            if ((GameCanvas.keysHeld & 131328) != 0) {
                if (++GameCanvas.language > 1) {
                    GameCanvas.language = 1;
                }
            }
            // Masks 8192 and 262176 both confirm the language shown.
            if ((GameCanvas.keysHeld & 8192) != 0 || (GameCanvas.keysHeld & 262176) != 0) {
                GameCanvas.setSaveByte(20, GameCanvas.language);
                GameCanvas.saveRecords(true);
                GameCanvas.setSlot(28, true);
                GameCanvas.hasQueued();
            }
        }
        // Painted only on first run, while byte 19 is still 0.
        if (step == 2 && GameCanvas.readSlotByte(19) == 0) {
            GameCanvas.graphics.setClip(0, 0, 208, 208);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 208, 208);
            int offset = 0;
            GameCanvas.graphics.setColor(16750848);
            GameCanvas.graphics.fillRect(0, 80, 208, 48);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawLine(0, 81, 208, 81);
            GameCanvas.graphics.drawLine(0, 126, 208, 126);
            GameCanvas.spritesA[1].setFrame(1);
            // The prompt string 44 is wrapped into the 208 by 80 band centred on x = 104.
            GameCanvas.spritesA[1].drawWrapped(GameCanvas.graphics, GameCanvas.strings[44], 104, 90, 208, 80, 0, true);
            GameCanvas.graphics.setColor(6710886);
            // The highlight bar starts 2 pixels above its entry: y = 99 behind the line at 101 for
            // language 0, and 109 behind 111 for language 1.
            GameCanvas.graphics.fillRect(0, 101 + GameCanvas.language * 10 - 1 - 1, 208, 10);
            GameCanvas.spritesA[1].setFrame(3);
            GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.strings[33], 104, 101, 17);
            GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.strings[39], 104, 111, 17);
            GameCanvas.drawPanel();
        }
    }

    /**
     * Shows an animation for 69 updates counted in values[0], then raises slot 2 and calls
     * hasQueued. The count is in frames, not milliseconds, so its length depends on the frame
     * rate.
     */
    public static final void showSplash(int step) {
        if (step == 0) {
            GameCanvas.values = new int[1];
            GameCanvas.values[0] = 0;
            GameCanvas.graphics.setClip(0, 0, 208, 208);
        }
        if (step == 1) {
            GameCanvas.values[0]++;
            if (GameCanvas.values[0] > 68) {
                GameCanvas.setSlot(2, true);
                GameCanvas.hasQueued();
            }
        }
        if (step == 2) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 208, 208);
            GameCanvas.graphics.setClip(0, 0, 208, 208);
            GameCanvas.sprites[0].paintAnimationSlot(GameCanvas.graphics, 0, 104, 104, 0, 0, 0);
        }
    }

    /**
     * Static notice shown until any key is pressed; the key stops sound, raises slot 5 and calls
     * hasQueued. A 1 in bannerChoice, the second answer in showBanner, turns sound off before the
     * prompt is set.
     */
    public static final void showNotice(int step) {
        if (step == 0) {
            if (bannerChoice == 1) {
                GameCanvas.soundOn = false;
            }
            GameCanvas.graphics.setClip(0, 0, 208, 208);
            GameCanvas.spritesA[1].setFrame(3);
            GameCanvas.setPrompt(0);
            if (GameCanvas.soundOn) {
                System.currentTimeMillis();
            }
        }
        if (step == 1 && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) != 0) {
            GameCanvas.stopSound();
            GameCanvas.setSlot(5, true);
            GameCanvas.hasQueued();
        }
        if (step == 2) {
            GameCanvas.graphics.setClip(0, 0, 208, 208);
            // The notice is frame 0 of sprites[0], centred on the 208 by 208 screen, with the icon
            // below it at y = 194.
            GameCanvas.sprites[0].paintFrame(GameCanvas.graphics, 0, 104, 104, 0, 0, 0);
            GameCanvas.drawIcon(GameCanvas.spritesA[1], 104, 194, 17);
        }
    }

    /**
     * Main menu, plus the level, variant and difficulty pickers that start a game in mode 1, run
     * as a state machine on GameCanvas.state. values[0] is the first visible row of the lower
     * list, values[1] a one-shot flag for state 8, and values[2] marks a random pick. texts[4] and
     * up hold the entries on screen; texts[0] and texts[1] hold the chosen level and variant
     * names.
     */
    public static final void runMainMenu(int step) {
        if (step == 0) {
            GameCanvas.values = new int[3];
            GameCanvas.texts = new String[13];
            // An empty name, byte 13 at 2, or year 1900 marks a profile that was never completed,
            // and state 9 then sends the player to the matching editor. Otherwise the menu opens
            // with selectedLevel and loadedLevel both set to 5.
            if (GameCanvas.getSaveString(7).length() == 0 || GameCanvas.readSlotByte(13) == 2 || GameCanvas.readSlotShort(14) == 1900) {
                GameCanvas.nextState = 9;
            } else {
                GameCanvas.nextState = 0;
                GameCanvas.selectedLevel = 5;
                loadedLevel = 5;
            }
            GameCanvas.readDate();
            GameCanvas.setPrompt(0);
            GameCanvas.drawSpriteAt(-5, -3);
        }
        if (step == 1) {
            GameCanvas.state = GameCanvas.nextState;
            GameCanvas.stepPrompt();
            GameCanvas.hasInput();
            switch (GameCanvas.state) {
                case 0: {
                    // The best value shown is byte 4 of the newest history record. Records are
                    // five bytes at 391 + 5*n for n = 1..count, and saveData[436] holds the count;
                    // with a count of 0 this reads saveData[395].
                    GameCanvas.bestValue = GameCanvas.saveData[391 + GameCanvas.saveData[436] * 5 + 4];
                    // The range covers the nine entries texts[4..12] filled below; values[0] = 2
                    // starts the scrolling list at entry 2.
                    GameCanvas.setRange(0, 9, 0, 2047);
                    GameCanvas.texts[4] = GameCanvas.strings[12];
                    GameCanvas.texts[5] = GameCanvas.strings[13];
                    GameCanvas.texts[6] = GameCanvas.strings[14];
                    GameCanvas.texts[7] = GameCanvas.strings[21];
                    GameCanvas.texts[8] = GameCanvas.strings[189];
                    GameCanvas.texts[9] = GameCanvas.strings[15];
                    GameCanvas.texts[10] = GameCanvas.strings[16];
                    GameCanvas.texts[11] = GameCanvas.strings[20];
                    GameCanvas.texts[12] = GameCanvas.strings[175];
                    GameCanvas.texts[2] = GameCanvas.strings[201];
                    GameCanvas.values[0] = 2;
                    GameCanvas.nextState();
                    // routeCode 3 or 4 goes straight on to queue entry 11, the same target as menu
                    // entry 5. showSettings reads the code to pick its starting page and then
                    // clears it.
                    if (GameCanvas.routeCode != 3 && GameCanvas.routeCode != 4) {
                        // When optionFlag is set and the saveData[443] toggle from settings is 0,
                        // the menu first shows the build date in state 8. optionFlag is cleared,
                        // so this happens only once.
                        if (GameCanvas.optionFlag && GameCanvas.saveData[443] == 0) {
                            GameCanvas.nextState = 8;
                            GameCanvas.texts[3] = GameCanvas.buildDate();
                            GameCanvas.values[1] = 0;
                            GameCanvas.optionFlag = false;
                            break;
                        }
                        GameCanvas.nextState = 1;
                        break;
                    }
                    GameCanvas.enqueue(11);
                    break;
                }
                // Entry 0 starts mode 0 at level -1, and advanceRound raises that to 0 for the
                // first round. Entry 1 opens the picker for mode 1. The other entries push screen
                // ids onto the queue. Every entry except 0 and 4 plays sound prompt 3.
                case 1: {
                    int cursor = GameCanvas.cursorIndex;
                    // A confirm dialog has just returned. Answer 2 on entry 8 clears bit 0 of
                    // pauseFlags. Because the entry handling below is an else-if, the frame that
                    // consumes the answer does not also act on the menu entry.
                    if (pendingInput > 0) {
                        if (pendingInput == 2 && cursor == 8) {
                            GameCanvas.pauseFlags &= ~1;
                        }
                        pendingInput = 0;
                    } else if (GameCanvas.handleMove() || GameCanvas.actionKind == 2) {
                        if (cursor != 4 && cursor != 0) {
                            GameCanvas.setPrompt(3);
                        }
                        if (cursor == 0) {
                            GameCanvas.gameMode = 0;
                            GameCanvas.selectedLevel = -1;
                            GameCanvas.setTimer(1, 60);
                            GameCanvas.setSlot(6, false);
                            GameCanvas.hasQueued();
                        } else if (cursor == 1) {
                            GameCanvas.gameMode = 1;
                            GameCanvas.nextState = 2;
                        } else if (cursor == 2) {
                            GameCanvas.enqueue(7);
                        } else if (cursor == 4) {
                            GameCanvas.setSlot(51, true);
                            GameCanvas.setSlot(5, true);
                            GameCanvas.hasQueued();
                        } else if (cursor == 5) {
                            GameCanvas.enqueue(11);
                        } else if (cursor == 6) {
                            GameCanvas.enqueue(10);
                        } else if (cursor == 7) {
                            GameCanvas.enqueue(9);
                        } else if (cursor == 3) {
                            GameCanvas.enqueue(8);
                        } else if (cursor == 8) {
                            GameCanvas.enqueue(27);
                        }
                    }
                    GameCanvas.drawSpriteAt(-5, -3);
                    break;
                }
                // Level grid with five entries: the four levels from strings 47..50 and a random
                // pick from string 59.
                case 2: {
                    GameCanvas.setRange(2, 5, 0, 255);
                    GameCanvas.texts[4] = GameCanvas.strings[47];
                    GameCanvas.texts[5] = GameCanvas.strings[48];
                    GameCanvas.texts[6] = GameCanvas.strings[49];
                    GameCanvas.texts[7] = GameCanvas.strings[50];
                    GameCanvas.texts[8] = GameCanvas.strings[59];
                    GameCanvas.setLine(0, GameCanvas.strings[58]);
                    GameCanvas.drawSpriteAt(-2, -3);
                    GameCanvas.nextState = 3;
                    break;
                }
                case 3: {
                    // Back (actionKind 1) returns to the main menu. Any other frame without a
                    // selection waits here.
                    if (!(GameCanvas.handleMove() || GameCanvas.actionKind == 2)) {
                        if (GameCanvas.actionKind == 1) {
                            GameCanvas.nextState = 0;
                        }
                        break;
                    }
                    GameCanvas.setPrompt(3);
                    int choice = GameCanvas.cursorIndex;
                    if (choice == 4) {
                        // Masking with 0xFFFF keeps the modulo non-negative. A level's three
                        // unlock bits are bits level*3 to level*3+2 of short 441; for example,
                        // with bits 3 and 4 set, level 1 gives (v >> 3) & 7 = 3, so variants 0 and
                        // 1 can be drawn. The retry loop ends only if the chosen level has at
                        // least one of its bits set.
                        GameCanvas.selectedLevel = (GameCanvas.random.nextInt() & 0xFFFF) % 4;
                        int unlocked = GameCanvas.readSlotShort(441) >> GameCanvas.selectedLevel * 3 & 7;
                        do {
                            GameCanvas.levelA = (GameCanvas.random.nextInt() & 0xFFFF) % 3;
                        } while ((unlocked & 1 << GameCanvas.levelA) == 0);
                        GameCanvas.texts[1] = GameCanvas.strings[59];
                        // values[2] = 1 marks the random route, so backing out of the difficulty
                        // page returns to the level grid rather than to a variant list that was
                        // never shown.
                        GameCanvas.values[2] = 1;
                        GameCanvas.nextState = 6;
                    } else {
                        GameCanvas.selectedLevel = choice;
                        GameCanvas.values[2] = 0;
                        GameCanvas.nextState = 4;
                    }
                    // texts[0] takes the level name from the grid labels still in texts[4..7], and
                    // the later pages show it.
                    GameCanvas.texts[0] = GameCanvas.texts[4 + GameCanvas.selectedLevel];
                    break;
                }
                // Variant list for the chosen level. Locked variants keep texts[2] (string 201);
                // unlocked ones take strings[level*3 + variant]. The unlock mask is passed as the
                // last argument of setRange, and the paint step draws the down arrow only when the
                // next variant is unlocked.
                case 4: {
                    int unlocked = GameCanvas.readSlotShort(441) >> GameCanvas.selectedLevel * 3 & 7;
                    GameCanvas.setRange(0, 3, 0, unlocked);
                    GameCanvas.texts[4] = GameCanvas.texts[2];
                    GameCanvas.texts[5] = GameCanvas.texts[2];
                    GameCanvas.texts[6] = GameCanvas.texts[2];
                    if ((unlocked & 1) != 0) {
                        GameCanvas.texts[4] = GameCanvas.strings[GameCanvas.selectedLevel * 3 + 0];
                    }
                    if ((unlocked & 2) != 0) {
                        GameCanvas.texts[5] = GameCanvas.strings[GameCanvas.selectedLevel * 3 + 0 + 1];
                    }
                    if ((unlocked & 4) != 0) {
                        GameCanvas.texts[6] = GameCanvas.strings[GameCanvas.selectedLevel * 3 + 0 + 2];
                    }
                    GameCanvas.setLine(0, GameCanvas.strings[57]);
                    GameCanvas.drawSpriteAt(-2, -3);
                    GameCanvas.nextState = 5;
                    break;
                }
                case 5: {
                    if (!(GameCanvas.handleMove() || GameCanvas.actionKind == 2)) {
                        if (GameCanvas.actionKind == 1) {
                            GameCanvas.nextState = 2;
                        }
                        break;
                    }
                    GameCanvas.setPrompt(3);
                    GameCanvas.levelA = GameCanvas.cursorIndex;
                    // texts[1] keeps the chosen variant's name as the heading for the difficulty
                    // page.
                    GameCanvas.texts[1] = GameCanvas.texts[4 + GameCanvas.levelA];
                    GameCanvas.nextState = 6;
                    break;
                }
                // Difficulty page with three entries, strings 60..62, the same names the records
                // screen lists.
                case 6: {
                    GameCanvas.setRange(0, 3, 0, 255);
                    GameCanvas.texts[4] = GameCanvas.strings[60];
                    GameCanvas.texts[5] = GameCanvas.strings[61];
                    GameCanvas.texts[6] = GameCanvas.strings[62];
                    GameCanvas.nextState();
                    GameCanvas.drawSpriteAt(-2, -3);
                    GameCanvas.nextState = 7;
                    break;
                }
                case 7: {
                    // Back returns to the level grid after a random pick (values[2] = 1),
                    // otherwise to the variant list.
                    if (!(GameCanvas.handleMove() || GameCanvas.actionKind == 2)) {
                        if (GameCanvas.actionKind == 1) {
                            if (GameCanvas.values[2] == 1) {
                                GameCanvas.nextState = 2;
                                break;
                            }
                            GameCanvas.nextState = 4;
                        }
                        break;
                    }
                    // Starts a round. The slot 14 + level*3 + variant matches stage ids 14..25 in
                    // loadStageConfig; for example level 2, variant 1 gives 21. levelB keeps the
                    // difficulty index 0..2, which showGameResult uses to file the best score.
                    GameCanvas.setTimer(1, 90);
                    GameCanvas.levelB = GameCanvas.cursorIndex;
                    GameCanvas.setSlot(14 + GameCanvas.selectedLevel * 3 + GameCanvas.levelA, true);
                    GameCanvas.setSlot(12, true);
                    GameCanvas.setSlot(5, true);
                    GameCanvas.hasQueued();
                    break;
                }
                // Puts the build date text in the help line once, then waits for any key before
                // returning to the menu in state 1.
                case 8: {
                    if (GameCanvas.values[1] == 0) {
                        GameCanvas.setLine(0, GameCanvas.texts[3]);
                        GameCanvas.values[1]++;
                    }
                    if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) != 0) {
                        GameCanvas.nextState();
                        GameCanvas.nextState = 1;
                    }
                    break;
                }
                // Picks showTextInput's first page from the first missing field: 0 for the name, 2
                // for the choice, 4 for the date. Setting pendingTarget to -2 tells
                // showTextInput's step 0 to keep this nextState, because both screens share
                // GameCanvas.nextState.
                case 9: {
                    GameCanvas.setSlot(30, false);
                    GameCanvas.setSlot(5, false);
                    GameCanvas.hasQueued();
                    if (GameCanvas.getSaveString(7).length() == 0) {
                        GameCanvas.nextState = 0;
                    } else if (GameCanvas.readSlotByte(13) == 2) {
                        GameCanvas.nextState = 2;
                    } else if (GameCanvas.readSlotShort(14) == 1900) {
                        GameCanvas.nextState = 4;
                    }
                    pendingTarget = -2;
                    break;
                }
                case 10: {
                    GameCanvas.enqueue(11);
                    GameCanvas.nextState = 3;
                    break;
                }
                default:
                    break;
            }
        }
        // Nothing is painted while routeCode is above 0, or in state 9; both hand over at once to
        // another screen.
        if (step == 2 && GameCanvas.routeCode <= 0) {
            if (GameCanvas.state == 9) {
                return;
            }
            int count = GameCanvas.keyLimitA;
            int cursor = GameCanvas.cursorIndex;
            // Language 2 uses background frame 11 instead of 0, and each menu-styled screen in
            // this class makes the same choice.
            GameCanvas.sprites[0].paintFrame(GameCanvas.graphics, GameCanvas.language == 2 ? 11 : 0, 0, 0, 0, 0, 0);
            GameCanvas.graphics.setClip(0, 34, 208, 174);
            GameCanvas.spritesB[0].paintFrame(GameCanvas.graphics, 0, 104, 104, 0, 0, 0);
            GameCanvas.graphics.setClip(0, 0, 208, 208);
            int offset = 0;
            GameCanvas.spritesA[1].setFrame(3);
            GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.dateText, 206, 25, 24);
            switch (GameCanvas.state) {
                // Two large buttons for entries 0 and 1, then a three-row list for entries 2 and
                // up. The selected button gets a blended fill, an outline 2 pixels outside it, and
                // arrows; the others show frame 0 of sprites[1] inside a plain outline.
                case 0: 
                case 1: 
                case 8: {
                    GameCanvas.spritesA[3].setFrame(3);
                    GameCanvas.spritesA[5].setFrame(0);
                    int column = 0;
                    int y = 49;
                    if (cursor == 0) {
                        GameCanvas.graphics.setColor(GameCanvas.blend(16089387, 16777215));
                        GameCanvas.graphics.fillRect(16, 49, 176, 32);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawRect(14, 47, 179, 35);
                        GameCanvas.drawArrow(GameCanvas.spritesA[5], 1, 104, 84, 0, 1, 8);
                    } else {
                        GameCanvas.sprites[1].paintFrame(GameCanvas.graphics, 0, 104, 49, 0, 0, 0);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawRect(16, 49, 176, 32);
                    }
                    // Languages 1, 4 and 5 get their own x or y for the button labels; the rest
                    // share one position.
                    if (GameCanvas.language == 5) {
                        GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[4], 83, 60, 0);
                    } else if (GameCanvas.language == 1) {
                        GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[4], 81, 56, 0);
                    } else {
                        GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[4], 83, 56, 0);
                    }
                    y += 47;
                    if (cursor == 1) {
                        GameCanvas.graphics.setColor(GameCanvas.blend(16089387, 16777215));
                        GameCanvas.graphics.fillRect(16, 96, 176, 32);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawRect(14, 94, 179, 35);
                        GameCanvas.drawArrow(GameCanvas.spritesA[5], 0, 104, 92, 0, -1, 8);
                        GameCanvas.drawArrow(GameCanvas.spritesA[5], 1, 104, 131, 0, 1, 8);
                    } else {
                        GameCanvas.sprites[1].paintFrame(GameCanvas.graphics, 0, 104, 96, 0, 0, 0);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawRect(16, 96, 176, 32);
                    }
                    if (GameCanvas.language == 5) {
                        GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[5], 131, 103, 24);
                    } else if (GameCanvas.language == 4) {
                        GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[5], 115, 107, 24);
                    } else {
                        GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[5], 130, 107, 24);
                    }
                    GameCanvas.sprites[0].paintFrame(GameCanvas.graphics, 4, 156, 112, 0, 0, 0);
                    // bestValue, read in state 0 from the newest history record, is drawn at (52,
                    // 69).
                    GameCanvas.drawValue(52, 69, GameCanvas.bestValue);
                    // keep the highlighted entry inside the three visible list rows
                    if (cursor >= 2) {
                        // Example: with nine entries and values[0] = 2, moving the cursor to 7
                        // gives 7 >= 5, so values[0] becomes 5 and rows 5, 6 and 7 show. Moving
                        // back to 4 then sets values[0] to 4.
                        if (cursor >= GameCanvas.values[0] + 3) {
                            GameCanvas.values[0] = cursor - 3 + 1;
                        } else if (cursor < GameCanvas.values[0]) {
                            GameCanvas.values[0] = cursor;
                        }
                    }
                    y += 47;
                    // List rows are 16 pixels apart, starting at y = 143 (49 + 47 + 47).
                    // Unselected rows are clipped to their own box while the backdrop frame is
                    // painted into them.
                    for (int item = GameCanvas.values[0]; item < GameCanvas.values[0] + 3; item++) {
                        if (cursor >= 2 && item == cursor) {
                            GameCanvas.graphics.setColor(GameCanvas.blend(16089387, 16777215));
                            GameCanvas.graphics.fillRect(16, y, 176, 11);
                            GameCanvas.graphics.setColor(0);
                            GameCanvas.graphics.drawRect(14, y - 2, 179, 14);
                        } else {
                            GameCanvas.spritesB[1].setFrame(0);
                            GameCanvas.graphics.setClip(16, y, 176, 11);
                            GameCanvas.spritesB[1].paintFrame(GameCanvas.graphics, 0, 104, y, 0, 0, 0);
                            GameCanvas.graphics.setClip(0, 0, 208, 208);
                            GameCanvas.graphics.setColor(0);
                            GameCanvas.graphics.drawRect(16, y, 176, 11);
                        }
                        GameCanvas.spritesA[3].setFrame(3);
                        // Entry 4 gets its own text frames. While save byte 18 is 1 it also gets a
                        // badge that shows on four frames out of every eight; showMoreGames clears
                        // that byte.
                        if (item == 4) {
                            if (cursor == item) {
                                GameCanvas.spritesA[3].setFrame(0);
                            } else {
                                GameCanvas.spritesA[3].setFrame(2);
                            }
                            if (GameCanvas.readSlotByte(18) == 1 && GameCanvas.frameCount % 8 < 4) {
                                GameCanvas.sprites[2].paintFrame(GameCanvas.graphics, GameCanvas.language == 1 ? 1 : 0, 18, y + 0 + 1, 0, 0, 0);
                            }
                        }
                        GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[4 + item], 104, y + 1 + 0, 17);
                        if (item == 4) {
                            GameCanvas.spritesA[3].setFrame(3);
                        }
                        y += 16;
                    }
                    // The list arrows are drawn only while the cursor is inside the list. The down
                    // arrow is dropped on the last entry, keyLimitA - 1.
                    if (cursor >= 2) {
                        GameCanvas.drawArrow(GameCanvas.spritesA[5], 0, 104, y - 48 - 3 - 1, 0, -1, 8);
                        if (cursor < count - 1) {
                            GameCanvas.drawArrow(GameCanvas.spritesA[5], 1, 104, y - 5 + 3, 0, 1, 8);
                        }
                    }
                    break;
                }
                // Two-column grid for every entry but the last: even items at x = 63, odd items at
                // x = 145, with y advancing 46 after each odd item. The last entry is a wide
                // button underneath. Example: five entries put items 0..3 at y = 44 and y = 90,
                // and the last button at y = 136.
                case 2: 
                case 3: {
                    GameCanvas.spritesA[3].setFrame(3);
                    GameCanvas.spritesA[5].setFrame(0);
                    int column = 0;
                    int row = 0;
                    int y = 44;
                    for (int item = 0; item < count - 1; item++) {
                        int rightColumn;
                        int x;
                        if ((rightColumn = (item & 1) != 0 ? 1 : 0) != 0) {
                            x = 145;
                        } else {
                            x = 63;
                        }
                        if (item == cursor) {
                            GameCanvas.graphics.setColor(GameCanvas.blend(16089387, 16777215));
                            GameCanvas.graphics.fillRect(x - 31, y, 63, 32);
                            GameCanvas.graphics.setColor(0);
                            GameCanvas.graphics.drawRect(x - 31 - 2, y - 2, 66, 35);
                            GameCanvas.drawArrow(GameCanvas.spritesA[5], 1, x, y + 32 + 3, 0, 1, 8);
                            // The first row (items 0 and 1) gets no up arrow. The side arrow
                            // always points towards the other column.
                            if (item >= 2) {
                                GameCanvas.drawArrow(GameCanvas.spritesA[5], 0, x, y - 3 - 1, 0, -1, 8);
                            }
                            if (rightColumn != 0) {
                                GameCanvas.drawArrow(GameCanvas.spritesA[5], 3, x - 31 - 3 - 1, y + 16, -1, 0, 8);
                            } else {
                                GameCanvas.drawArrow(GameCanvas.spritesA[5], 2, x + 31 + 3, y + 16, 1, 0, 8);
                            }
                        } else {
                            // Unselected tiles show the level picture, frame item + 1; the wide
                            // button uses frame 0, clipped to its row.
                            GameCanvas.sprites[1].setFrame(item + 1);
                            GameCanvas.sprites[1].paintFrame(GameCanvas.graphics, 2, x, y, 0, 0, 0);
                            GameCanvas.graphics.setColor(0);
                            GameCanvas.graphics.drawRect(x - 31, y, 62, 31);
                        }
                        GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[4 + item], x, y + 11 + 0, 17);
                        if (rightColumn != 0) {
                            y += 46;
                        }
                    }
                    if (cursor == count - 1) {
                        GameCanvas.graphics.setColor(GameCanvas.blend(16089387, 16777215));
                        GameCanvas.graphics.fillRect(59, y, 91, 16);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawRect(57, y - 2, 94, 19);
                        GameCanvas.drawArrow(GameCanvas.spritesA[5], 0, 104, y - 3 - 1, 0, -1, 8);
                    } else {
                        GameCanvas.sprites[1].setFrame(0);
                        GameCanvas.graphics.setClip(0, y, 208, 16);
                        GameCanvas.sprites[1].paintFrame(GameCanvas.graphics, 1, 104, y, 0, 0, 0);
                        GameCanvas.graphics.setClip(0, 0, 208, 208);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawRect(59, y, 90, 15);
                    }
                    GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[4 + count - 1], 104, y + 3, 17);
                    break;
                }
                // The chosen level's tile stays on the left. The variant entries are listed from x
                // = 102, starting at y = 62 and spaced 33 pixels apart.
                case 4: 
                case 5: {
                    int unlocked = GameCanvas.readSlotShort(441) >> GameCanvas.selectedLevel * 3 & 7;
                    GameCanvas.spritesA[3].setFrame(3);
                    GameCanvas.spritesA[5].setFrame(0);
                    int y = 84;
                    GameCanvas.sprites[1].setFrame(1 + GameCanvas.selectedLevel);
                    GameCanvas.sprites[1].paintFrame(GameCanvas.graphics, 2, 32, 84, 0, 0, 0);
                    GameCanvas.graphics.drawRect(1, 84, 63, 32);
                    GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[0], 32, 95, 17);
                    GameCanvas.spritesB[1].setFrame(1 + GameCanvas.selectedLevel);
                    int column = 0;
                    y -= 22;
                    for (int item = 0; item < count; item++) {
                        if (item == cursor) {
                            GameCanvas.graphics.setColor(GameCanvas.blend(16089387, 16777215));
                            GameCanvas.graphics.fillRect(102, y, 106, 11);
                            GameCanvas.graphics.setColor(0);
                            GameCanvas.graphics.drawRect(100, y - 2, 109, 14);
                        } else {
                            GameCanvas.graphics.setClip(102, y, 106, 11);
                            GameCanvas.spritesB[1].paintFrame(GameCanvas.graphics, 0, 155, y, 0, 0, 0);
                            GameCanvas.graphics.setClip(0, 0, 208, 208);
                            GameCanvas.graphics.setColor(0);
                            GameCanvas.graphics.drawRect(102, y, 106, 11);
                        }
                        GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[4 + item], 104, y + 1 + 0, 20);
                        y += 33;
                    }
                    if (cursor > 0) {
                        GameCanvas.drawArrow(GameCanvas.spritesA[5], 0, 155, 57, 0, -1, 8);
                    }
                    // The down arrow appears only while the next variant's unlock bit, bit
                    // cursor+1 of the level's three-bit mask, is set.
                    if (cursor < count - 1 && (unlocked & 1 << cursor + 1) != 0) {
                        GameCanvas.drawArrow(GameCanvas.spritesA[5], 1, 155, 151, 0, 1, 8);
                    }
                    break;
                }
                // Difficulty rows are 32 pixels tall with 3 pixels between them, centred in the
                // 161 pixels below y = 47. With three rows, y starts at 47 + (161 - 96 - 6) / 2 =
                // 76.
                case 6: 
                case 7: {
                    GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[1], 104, 38, 17);
                    GameCanvas.spritesA[3].setFrame(3);
                    GameCanvas.spritesA[1].setFrame(3);
                    GameCanvas.spritesA[5].setFrame(0);
                    int column = 0;
                    int y = 47 + (161 - count * 32 - (count - 1) * 3 >> 1);
                    if (cursor > 0) {
                        GameCanvas.drawArrow(GameCanvas.spritesA[5], 0, 104, y - 2, 0, -1, 8);
                    }
                    if (cursor < count - 1) {
                        GameCanvas.drawArrow(GameCanvas.spritesA[5], 1, 104, y + count * 32 + (count - 1) * 3 + 2, 0, 1, 8);
                    }
                    for (int item = 0; item < count; item++) {
                        if (item == cursor) {
                            GameCanvas.graphics.setColor(GameCanvas.blend(16089387, 16777215));
                            GameCanvas.graphics.fillRect(24, y, 63, 32);
                        } else {
                            GameCanvas.sprites[1].paintFrame(GameCanvas.graphics, 2, 55, y, 0, 0, 0);
                        }
                        GameCanvas.sprites[1].paintFrame(GameCanvas.graphics, 3, 103, y, 0, 0, 0);
                        GameCanvas.sprites[1].paintFrame(GameCanvas.graphics, 2, 153, y, 0, 0, 0);
                        // Best scores are four-byte ints at 247 + (level*9 + variant*3 +
                        // difficulty)*4: 36 of them, ending just before the history at 391. A
                        // score above 0 also gets a rank frame chosen by rankForScore.
                        int best = GameCanvas.readSlotInt(247 + (GameCanvas.selectedLevel * 3 * 3 + GameCanvas.levelA * 3 + item) * 4);
                        GameCanvas.spritesA[3].drawNumber(GameCanvas.graphics, best, 181, y + 11, 24);
                        if (best > 0) {
                            GameCanvas.sprites[0].paintFrame(GameCanvas.graphics, 5 + GameCanvas.rankForScore(best), 103, y + 16, 0, 0, 0);
                        }
                        GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[4 + item], 27, y + 11, 20);
                        GameCanvas.graphics.setColor(0);
                        if (item == cursor) {
                            GameCanvas.graphics.drawRect(22, y - 2, 162, 35);
                        } else {
                            GameCanvas.graphics.drawRect(24, y, 159, 32);
                        }
                        y += 35;
                    }
                    break;
                }
                // Fallback plain list: 14-pixel rows centred on y = 104, with a 10-pixel highlight
                // bar behind the cursor row.
                default: {
                    int y = 104 - 7 * count;
                    GameCanvas.graphics.setColor(65280);
                    GameCanvas.graphics.fillRect(0, y + (7 * cursor << 1) - 1, 208, 10);
                    for (int item = 0; item < count; item++) {
                        GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.texts[4 + item], 104, y, 17);
                        y += 14;
                    }
                    break;
                }
            }
            GameCanvas.spritesB[1].setFrame(1);
            GameCanvas.drawPrompt();
            GameCanvas.drawPanel();
        }
    }

    /**
     * Pause overlay with seven entries, painted over the running game. Entries 1, 2 and 6 push
     * queue id 27, the confirm dialog, and act on its answer when pendingInput comes back as 2.
     * Entry 1 then calls hasQueued, entry 2 resets the queue and raises slot 5, and entry 6 clears
     * bit 0 of pauseFlags. Entry 0 or back calls setFlagPaused; entries 3 and 4 toggle sound and
     * vibration in place.
     */
    public static final void showPauseMenu(int step) {
        if (step == 0) {
            GameCanvas.stopSound();
            GameCanvas.setRange(0, 7, 0, 255);
            optionLabels = new String[7];
            optionLabels[0] = GameCanvas.strings[17];
            optionLabels[1] = GameCanvas.strings[19];
            optionLabels[2] = GameCanvas.strings[18];
            optionLabels[3] = GameCanvas.strings[26];
            optionLabels[4] = GameCanvas.strings[25];
            optionLabels[5] = GameCanvas.strings[20];
            optionLabels[6] = GameCanvas.strings[175];
            // Set here and cleared in step 3, so the help and records screens opened from this
            // menu see it for as long as the menu is under them.
            fromPauseMenu = true;
        }
        if (step == 1) {
            GameCanvas.drawSpriteAt(-2, -3);
            GameCanvas.hasInput();
            boolean goBack = false;
            if (GameCanvas.actionKind == 1) {
                goBack = true;
            }
            int cursor = GameCanvas.cursorIndex;
            // Any answer, 1 or 2, resets the soft keys with drawSpriteAt(-5, -5); only answer 2
            // runs the entry's action.
            if (pendingInput > 0) {
                if (pendingInput == 2) {
                    if (cursor == 1) {
                        GameCanvas.hasQueued();
                    } else if (cursor == 6) {
                        GameCanvas.pauseFlags &= ~1;
                    } else if (cursor == 2) {
                        GameCanvas.resetQueue();
                        GameCanvas.setSlot(5, true);
                        GameCanvas.hasQueued();
                    }
                    GameCanvas.drawSpriteAt(-5, -5);
                }
                pendingInput = 0;
            } else if (GameCanvas.handleMove() || GameCanvas.actionKind == 2) {
                if (cursor == 0) {
                    goBack = true;
                } else if (cursor == 2) {
                    GameCanvas.enqueue(27);
                } else if (cursor == 1) {
                    GameCanvas.enqueue(27);
                } else if (cursor == 3) {
                    // Turning sound on calls setPrompt(13) with fromPauseMenu briefly false and
                    // restores the flag straight after, so only that call sees it cleared.
                    GameCanvas.soundOn = !GameCanvas.soundOn;
                    if (!GameCanvas.soundOn) {
                        GameCanvas.stopSound();
                    } else {
                        fromPauseMenu = false;
                        GameCanvas.stopSound();
                        GameCanvas.setPrompt(13);
                        fromPauseMenu = true;
                    }
                } else if (cursor == 4) {
                    // Vibration gives a short buzz as it is switched on, so the new setting can be
                    // felt.
                    GameCanvas.vibrateOn = !GameCanvas.vibrateOn;
                    if (GameCanvas.vibrateOn) {
                        GameCanvas.vibrate();
                    }
                } else if (cursor == 5) {
                    GameCanvas.enqueue(9);
                } else if (cursor == 6) {
                    GameCanvas.enqueue(27);
                }
            }
            if (goBack) {
                GameCanvas.drawSpriteAt(-5, -1);
                GameCanvas.setFlagPaused();
            }
        }
        if (step == 2) {
            // Nothing is painted while firstAction() returns 5.
            if (GameCanvas.firstAction() == 5) {
                return;
            }
            // The queue entry after the head is the game's stage id, 14..25; minus 14, it indexes
            // the variant name strings 0..11 for the title. The HUD, grid and game state are
            // painted underneath before the menu box.
            GameCanvas.drawTitle(GameCanvas.graphics, GameCanvas.strings[0 + GameCanvas.inputQueue[(GameCanvas.queueHead + 1) % 32] - 14]);
            GameCanvas.drawHud();
            GameCanvas.drawGrid();
            GameCanvas.drawState();
            GameCanvas.drawBox(27, 34, 154, 140);
            if (!GameCanvas.panelShown) {
                GameCanvas.drawPanel();
            }
            int cursor = GameCanvas.cursorIndex;
            if (cursor > 0) {
                GameCanvas.drawArrow(GameCanvas.spritesA[5], 0, 104, 50, 0, -1, 8);
            }
            // Arrows appear only when there are entries above or below: the up arrow when the
            // cursor is past 0, the down arrow before the last index, 6.
            if (cursor < 6) {
                GameCanvas.drawArrow(GameCanvas.spritesA[5], 1, 104, 161, 0, 1, 8);
            }
            GameCanvas.spritesA[3].setFrame(3);
            for (int i = 0; i < 7; i++) {
                if (i == cursor) {
                    GameCanvas.graphics.setColor(0);
                    // Rows sit 15 pixels apart from y = 55. The selected row gets an outline 2
                    // pixels outside its fill and the blended colour; other rows get a flat fill.
                    GameCanvas.graphics.drawRect(34, 53 + 15 * i, 139, 14);
                    GameCanvas.graphics.setColor(GameCanvas.blend(16089387, 16777215));
                } else {
                    GameCanvas.graphics.setColor(12632256);
                }
                GameCanvas.graphics.fillRect(36, 15 * i + 55, 136, 11);
                if (i == 3) {
                    GameCanvas.spritesA[3].drawString(GameCanvas.graphics, optionLabels[0 + i] + GameCanvas.strings[GameCanvas.soundOn ? 27 : 28], 104, 15 * i + 56 - 0, 17);
                } else if (i == 4) {
                    GameCanvas.spritesA[3].drawString(GameCanvas.graphics, optionLabels[0 + i] + GameCanvas.strings[GameCanvas.vibrateOn ? 27 : 28], 104, 15 * i + 56 - 0, 17);
                } else {
                    GameCanvas.spritesA[3].drawString(GameCanvas.graphics, optionLabels[0 + i], 104, 15 * i + 56 - 0, 17);
                }
            }
        }
        if (step == 3) {
            optionLabels = null;
            fromPauseMenu = false;
        }
    }

    /**
     * Moves to the next level. selectedLevel goes from -1, set by the main menu, to 0 on the first
     * call, and rises by one on each later call. The raised slot 14 + level*3 + variant is the
     * stage loadStageConfig builds for that pair. At level 3 slot 13 is raised instead of slot 6.
     * Step 1 calls hasQueued.
     */
    public static final void advanceRound(int step) {
        if (step == 0) {
            ++GameCanvas.selectedLevel;
            // This takes the per-level counter, then increments it, so the variants cycle 0, 1, 2
            // in order. The counter is read unsigned, so it goes on past 127.
            GameCanvas.levelA = (GameCanvas.saveData[437 + GameCanvas.selectedLevel]++ & 0xFF) % 3;
            GameCanvas.setSlot(14 + GameCanvas.selectedLevel * 3 + GameCanvas.levelA, true);
            if (GameCanvas.selectedLevel == 3) {
                GameCanvas.setSlot(13, true);
            } else {
                GameCanvas.setSlot(6, true);
            }
        }
        if (step == 1) {
            GameCanvas.hasQueued();
        }
    }

    /**
     * Line chart of the test history with six pages: 0..3 show one category each, 4 the averaged
     * byte of each record, and 5 categories 0..3 together with a legend. With firstAction() at 5
     * it uses other colours and soft keys, and back clears values[7] and calls setFlagPaused;
     * otherwise actionKind 2 raises slot 5 and calls hasQueued. values[7] gates painting.
     */
    public static final void showResultsGraph(int step) {
        if (step == 0) {
            if (GameCanvas.firstAction() == 5) {
                GameCanvas.colorA = 5328205;
                GameCanvas.drawSpriteAt(-2, -5);
            } else {
                GameCanvas.colorA = 1079149;
                GameCanvas.drawSpriteAt(-5, -3);
            }
            GameCanvas.colorB = 6858447;
            GameCanvas.values = new int[8];
            GameCanvas.texts = new String[13];
            // The chart opens on page 5, all four categories.
            GameCanvas.state = 5;
            GameCanvas.nextState = 5;
            GameCanvas.texts[0] = GameCanvas.strings[47];
            GameCanvas.texts[1] = GameCanvas.strings[48];
            GameCanvas.texts[2] = GameCanvas.strings[49];
            GameCanvas.texts[3] = GameCanvas.strings[50];
            GameCanvas.texts[4] = GameCanvas.strings[236];
            GameCanvas.texts[5] = GameCanvas.strings[237];
            GameCanvas.spritesA[3].setFrame(3);
            GameCanvas.spritesA[3].setLabel(GameCanvas.texts[0 + GameCanvas.state]);
            // values[4] takes GameUtil.maxLineWidth straight after setLabel. The paint step puts
            // the side arrows at half that width on either side of the centred page title, and it
            // is refreshed whenever the page changes.
            GameCanvas.values[4] = GameUtil.maxLineWidth;
            GameCanvas.values[7] = 1;
            GameCanvas.setLine(0, GameCanvas.strings[140]);
        }
        if (step == 1) {
            GameCanvas.state = GameCanvas.nextState;
            GameCanvas.stepPrompt();
            GameCanvas.hasInput();
            if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) != 0) {
                // While GameCanvas is not idle, a key only calls nextState() and returns, leaving
                // the page unchanged.
                if (!GameCanvas.isIdle()) {
                    GameCanvas.nextState();
                    return;
                }
                int sound = 2;
                if ((GameCanvas.keysHeld & 32784) != 0) {
                    sound = 1;
                    // Pages wrap in both directions: (state - 1 + 6) % 6 takes page 0 back to 5,
                    // and (state + 1) % 6 takes page 5 to 0.
                    GameCanvas.nextState = (GameCanvas.state - 1 + 6) % 6;
                } else if ((GameCanvas.keysHeld & 65600) != 0) {
                    sound = 1;
                    GameCanvas.nextState = (GameCanvas.state + 1) % 6;
                } else if (GameCanvas.hasInput()) {
                    sound = -1;
                    if (GameCanvas.firstAction() == 5 && GameCanvas.actionKind == 1) {
                        GameCanvas.values[7] = 0;
                        GameCanvas.nextState = 0;
                        GameCanvas.setFlagPaused();
                    } else if (GameCanvas.firstAction() != 5 && GameCanvas.actionKind == 2) {
                        GameCanvas.setSlot(5, true);
                        GameCanvas.hasQueued();
                    }
                }
                // A sound of -1 means an action key was handled, so no prompt plays. Otherwise the
                // prompt index is one lower unless firstAction() is 5.
                if (sound != -1) {
                    if (GameCanvas.firstAction() == 5) {
                        GameCanvas.setPrompt(sound);
                    } else {
                        GameCanvas.setPrompt(sound - 1);
                    }
                }
                GameCanvas.spritesA[3].setFrame(3);
                GameCanvas.spritesA[3].setLabel(GameCanvas.texts[0 + GameCanvas.nextState]);
                GameCanvas.values[4] = GameUtil.maxLineWidth;
            }
        }
        if (step == 2 && GameCanvas.values[7] == 1) {
            int offset = 0;
            GameCanvas.drawTitle(GameCanvas.graphics, GameCanvas.strings[14]);
            GameCanvas.spritesA[3].setFrame(3);
            GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[0 + GameCanvas.nextState], 104, 25, 17);
            GameCanvas.spritesA[5].setFrame(0);
            GameCanvas.drawArrow(GameCanvas.spritesA[5], 3, 104 - GameCanvas.values[4] / 2 - 2, 29, -1, 0, 8);
            GameCanvas.drawArrow(GameCanvas.spritesA[5], 2, 104 + GameCanvas.values[4] / 2 + 2, 29, 1, 0, 8);
            GameCanvas.drawTextBox(26, 152, 161, 91, true, true, 7, 5, 10, 10, true, 1, 2, GameCanvas.language == 3 ? "Z" : "T", GameCanvas.language == 3 ? "P" : "PCT");
            // values[5]..values[6] is the range of categories plotted. A single-category page
            // plots only its own index, so page 4 plots byte 4 of each record, the average, in
            // chartColors[8].
            GameCanvas.values[5] = GameCanvas.values[6] = GameCanvas.state;
            // state 5 shows all four categories at once
            if (GameCanvas.state == 5) {
                GameCanvas.values[5] = 0;
                GameCanvas.values[6] = 3;
            }
            int column = 0;
            for (int category = GameCanvas.values[5]; category <= GameCanvas.values[6]; category++) {
                GameCanvas.graphics.setColor(chartColors[category << 1]);
                // Scores map to y = 149 - (score + 2)*90*208/204/100 in integer steps: score 0
                // gives 148, 50 gives 102 and 100 gives 56. The first point is record 1 at x = 24,
                // and record n sits at x = 24 + (n-1)*23, so record 8 lands at 185.
                GameCanvas.values[1] = 149 - (0 + GameCanvas.saveData[396 + category] + 2) * 90 * 208 / 204 / 100;
                if (GameCanvas.saveData[436] >= 1) {
                    GameCanvas.graphics.fillArc(24, GameCanvas.values[1], 6, 6, 0, 360);
                }
                GameCanvas.values[2] = 24;
                GameCanvas.values[3] = GameCanvas.values[1];
                for (int entry = 2; entry <= GameCanvas.saveData[436]; entry++) {
                    GameCanvas.values[1] = 149 - (0 + GameCanvas.saveData[391 + 5 * entry + category] + 2) * 90 * 208 / 204 / 100;
                    GameCanvas.values[0] = 24 + (entry - 1) * 23;
                    // Each segment joins the previous point to this one, 3 pixels down to meet the
                    // centres of the 6-pixel dots. values[2] and values[3] carry the previous
                    // point into the next pass.
                    GameCanvas.graphics.drawLine(GameCanvas.values[0], GameCanvas.values[1] + 3, GameCanvas.values[2], GameCanvas.values[3] + 3);
                    GameCanvas.graphics.fillArc(GameCanvas.values[0], GameCanvas.values[1], 6, 6, 0, 360);
                    GameCanvas.values[2] = GameCanvas.values[0];
                    GameCanvas.values[3] = GameCanvas.values[1];
                }
                if (GameCanvas.state == 5) {
                    // On the combined page each category gets a small marker and its name at its
                    // dotPositions pair, counted from the first category plotted.
                    GameCanvas.graphics.fillRect(dotPositions[category - GameCanvas.values[5] << 1] - 1, dotPositions[(category - GameCanvas.values[5] << 1) + 1] - 1, 3, 3);
                    GameCanvas.graphics.fillRect(dotPositions[category - GameCanvas.values[5] << 1] - 3, dotPositions[(category - GameCanvas.values[5] << 1) + 1], 7, 1);
                    GameCanvas.spritesA[1].setFrame(1);
                    GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.texts[0 + category - GameCanvas.values[5]], dotPositions[category - GameCanvas.values[5] << 1] + 7, dotPositions[(category - GameCanvas.values[5] << 1) + 1] + 1, 6);
                }
                // Single-category pages put a value box above the newest point, clipped to 21 by
                // 11 pixels, showing that record's stored value plus one.
                if (GameCanvas.saveData[436] >= 1 && GameCanvas.state < 5) {
                    int x = GameCanvas.values[2] - 10;
                    int y = GameCanvas.values[3] - 3 - 7 - 5;
                    GameCanvas.graphics.setClip(x, y, 21, 11);
                    GameCanvas.graphics.setColor(16764827);
                    GameCanvas.graphics.fillRect(x, y + 1, 21, 9);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.drawRect(x, y, 20, 10);
                    GameCanvas.spritesA[1].drawNumber(GameCanvas.graphics, GameCanvas.saveData[391 + 5 * GameCanvas.saveData[436] + category] + 1, x + 10 + 1, y + 2, 17);
                    GameCanvas.graphics.setClip(0, 0, 208, 208);
                }
            }
            GameCanvas.drawPrompt();
            GameCanvas.drawPanel();
        }
        // Restores the default colours that step 0 changed.
        if (step == 3) {
            GameCanvas.colorA = 16089387;
            GameCanvas.colorB = 6858447;
        }
    }

    /**
     * Scrolling about text with the version inserted. Step 0 requires string 145 to contain
     * 'x.x.x'; without it indexOf gives -1 and the substring call throws.
     */
    public static final void showAbout(int step) {
        if (step == 0) {
            GameCanvas.drawSpriteAt(-2, -5);
            GameCanvas.texts[0] = GameCanvas.strings[145];
            int index = GameCanvas.texts[0].indexOf("x.x.x");
            scrollOffset = 0;
            // Only the first 'x.x.x' is replaced; the text after its five characters is appended
            // unchanged.
            GameCanvas.texts[0] = GameCanvas.texts[0].substring(0, index) + versionText + GameCanvas.texts[0].substring(index + 5, GameCanvas.texts[0].length());
        }
        if (step == 1) {
            GameCanvas.hasInput();
            // Back sets nextState to 0 and calls setFlagPaused; no other key does anything here.
            if (GameCanvas.actionKind == 1) {
                GameCanvas.nextState = 0;
                GameCanvas.setFlagPaused();
            }
        }
        if (step == 2) {
            GameCanvas.sprites[0].paintFrame(GameCanvas.graphics, GameCanvas.language == 2 ? 11 : 0, 0, 0, 0, 0, 0);
            GameCanvas.graphics.setClip(0, 34, 208, 174);
            GameCanvas.spritesB[0].paintFrame(GameCanvas.graphics, 0, 104, 104, 0, 0, 0);
            GameCanvas.graphics.setClip(0, 0, 208, 208);
            GameCanvas.spritesA[1].setFrame(3);
            GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.dateText, 206, 25, 24);
            GameCanvas.spritesA[1].setFrame(1);
            // drawWrapped returns more than 0 while text remains beyond the window. The scroll
            // grows 2 per frame, or 6 with key mask 262176 held, and snaps back to 0 at the end,
            // so the text loops.
            if (GameCanvas.spritesA[1].drawWrapped(GameCanvas.graphics, GameCanvas.texts[0], 104, 115, 208, 149, scrollOffset, true) > 0) {
                scrollOffset += 2;
                if (((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) & 262176) != 0) {
                    scrollOffset += 4;
                }
            } else {
                scrollOffset = 0;
            }
            GameCanvas.drawPanel();
        }
    }

    /**
     * Settings as a state machine: states 0 and 1 are the main list, 2 and 3 the language page, 4
     * and 5 the profile page, and 6 hands over to showTextInput. Even states build labels and move
     * on to the next odd state, which handles input. routeCode 3 opens the language page and 4 the
     * profile page; either is then reset to 0.
     */
    public static final void showSettings(int step) {
        if (step == 0) {
            GameCanvas.values = new int[3];
            GameCanvas.texts = new String[13];
            GameCanvas.nextState = 0;
        }
        if (step == 1) {
            GameCanvas.state = GameCanvas.nextState;
            GameCanvas.stepPrompt();
            GameCanvas.hasInput();
            switch (GameCanvas.state) {
                case 0: {
                    GameCanvas.setRange(0, 6, 0, 255);
                    GameCanvas.texts[4] = GameCanvas.strings[26] + GameCanvas.strings[GameCanvas.soundOn ? 27 : 28];
                    GameCanvas.texts[5] = GameCanvas.strings[25] + GameCanvas.strings[GameCanvas.vibrateOn ? 27 : 28];
                    // saveData[443] at 0 shows string 27 after label 29, and at 1 shows string 28.
                    // showGameResult reads the same byte to decide whether an extra page follows
                    // the results.
                    GameCanvas.texts[6] = GameCanvas.strings[29] + GameCanvas.strings[GameCanvas.saveData[443] == 0 ? 27 : 28];
                    GameCanvas.texts[7] = GameCanvas.strings[30];
                    GameCanvas.texts[8] = GameCanvas.strings[32];
                    GameCanvas.texts[9] = GameCanvas.strings[40];
                    GameCanvas.texts[0] = GameCanvas.strings[15];
                    GameCanvas.setLine(0, GameCanvas.strings[146]);
                    GameCanvas.drawSpriteAt(-2, -3);
                    if (GameCanvas.routeCode == 3) {
                        GameCanvas.nextState = 2;
                        GameCanvas.routeCode = 0;
                        break;
                    }
                    if (GameCanvas.routeCode == 4) {
                        GameCanvas.nextState = 4;
                        GameCanvas.routeCode = 0;
                        break;
                    }
                    GameCanvas.nextState = 1;
                    break;
                }
                case 1: {
                    if (GameCanvas.actionKind == 1) {
                        GameCanvas.nextState = 0;
                        GameCanvas.setFlagPaused();
                    }
                    int cursor = GameCanvas.cursorIndex;
                    // A confirm answer has come back. Answer 2 on entry 5 calls
                    // drawDateBlock(false), saves, and rebuilds label 6 from saveData[443].
                    if (pendingInput > 0) {
                        GameCanvas.drawSpriteAt(-2, -3);
                        if (pendingInput == 2 && cursor == 5) {
                            GameCanvas.drawDateBlock(false);
                            GameCanvas.saveRecords(true);
                            GameCanvas.texts[6] = GameCanvas.strings[29] + GameCanvas.strings[GameCanvas.saveData[443] == 0 ? 27 : 28];
                        }
                        pendingInput = 0;
                    }
                    if (GameCanvas.handleMove() || GameCanvas.actionKind == 2) {
                        if (cursor == 0) {
                            GameCanvas.soundOn = !GameCanvas.soundOn;
                            if (GameCanvas.soundOn) {
                                GameCanvas.setPrompt(0);
                            } else {
                                GameCanvas.stopSound();
                            }
                            GameCanvas.texts[4] = GameCanvas.strings[26] + GameCanvas.strings[GameCanvas.soundOn ? 27 : 28];
                        } else if (cursor == 1) {
                            GameCanvas.vibrateOn = !GameCanvas.vibrateOn;
                            if (GameCanvas.vibrateOn) {
                                GameCanvas.vibrate();
                            }
                            GameCanvas.texts[5] = GameCanvas.strings[25] + GameCanvas.strings[GameCanvas.vibrateOn ? 27 : 28];
                        } else if (cursor == 2) {
                            // 1 - value flips the stored byte between 0 and 1, and it is saved at
                            // once.
                            GameCanvas.saveData[443] = (byte) (1 - GameCanvas.saveData[443]);
                            GameCanvas.saveRecords(true);
                            GameCanvas.texts[6] = GameCanvas.strings[29] + GameCanvas.strings[GameCanvas.saveData[443] == 0 ? 27 : 28];
                        } else if (cursor == 3) {
                            GameCanvas.setPrompt(3);
                            GameCanvas.nextState = 4;
                        } else if (cursor == 4) {
                            GameCanvas.setPrompt(3);
                            GameCanvas.nextState = 2;
                        } else if (cursor == 5) {
                            GameCanvas.setPrompt(3);
                            GameCanvas.enqueue(27);
                        }
                    }
                    // The help line follows the cursor. Each branch compares first, so setLine
                    // runs only when the text changes and not on every frame.
                    if (cursor == 0) {
                        if (GameCanvas.promptText.equals(GameCanvas.strings[146])) break;
                        GameCanvas.setLine(0, GameCanvas.strings[146]);
                        break;
                    }
                    if (cursor == 2) {
                        if (GameCanvas.promptText.equals(GameCanvas.strings[42])) break;
                        GameCanvas.setLine(0, GameCanvas.strings[42]);
                        break;
                    }
                    if (cursor == 3) {
                        if (GameCanvas.promptText.equals(GameCanvas.strings[43])) break;
                        GameCanvas.setLine(0, GameCanvas.strings[43]);
                        break;
                    }
                    if (cursor == 4) {
                        if (GameCanvas.promptText.equals(GameCanvas.strings[44])) break;
                        GameCanvas.setLine(0, GameCanvas.strings[44]);
                        break;
                    }
                    if (cursor == 5) {
                        if (GameCanvas.promptText.equals(GameCanvas.strings[45])) break;
                        GameCanvas.setLine(0, GameCanvas.strings[45]);
                        break;
                    }
                    if (cursor != 1 || GameCanvas.promptText.equals(GameCanvas.strings[41])) break;
                    GameCanvas.setLine(0, GameCanvas.strings[41]);
                    break;
                }
                // Language page with two entries, strings 33 and 39, the same ones the first-run
                // chooser shows.
                case 2: {
                    GameCanvas.setRange(0, 2, 0, 255);
                    GameCanvas.texts[4] = GameCanvas.strings[33];
                    GameCanvas.texts[5] = GameCanvas.strings[39];
                    GameCanvas.texts[0] = GameCanvas.strings[32];
                    GameCanvas.setLine(0, GameCanvas.strings[44]);
                    GameCanvas.drawSpriteAt(-2, -3);
                    GameCanvas.nextState = 3;
                    break;
                }
                case 3: {
                    if (GameCanvas.actionKind == 1) {
                        GameCanvas.nextState = 0;
                    }
                    if (!(GameCanvas.handleMove() || GameCanvas.actionKind == 2)) break;
                    int choice = GameCanvas.cursorIndex;
                    // Choosing a different language stores it in byte 20, saves it, resets the
                    // queue and raises slot 28, whose loadStageConfig case loads strings 35 +
                    // language. Choosing the current language does nothing.
                    if (GameCanvas.language == 0 + choice) break;
                    GameCanvas.language = 0 + choice;
                    GameCanvas.setSaveByte(20, GameCanvas.language);
                    GameCanvas.saveRecords(true);
                    GameCanvas.resetQueue();
                    GameCanvas.setSlot(28, true);
                    GameCanvas.hasQueued();
                    break;
                }
                // Profile page. texts[4..7] are labels, and texts[8..10] hold the values drawn
                // under the entries: the name, the two-way choice from byte 13, and the date as
                // day/month/year from bytes 16 and 17 and short 14.
                case 4: {
                    GameCanvas.setRange(0, 3, 0, 255);
                    GameCanvas.texts[4] = GameCanvas.strings[209];
                    GameCanvas.texts[5] = GameCanvas.strings[214];
                    GameCanvas.texts[6] = GameCanvas.strings[215];
                    GameCanvas.texts[7] = GameCanvas.strings[211];
                    GameCanvas.texts[8] = GameCanvas.getSaveString(7);
                    GameCanvas.texts[9] = GameCanvas.readSlotByte(13) == 0 ? GameCanvas.strings[207] : GameCanvas.strings[208];
                    short year = GameCanvas.readSlotShort(14);
                    byte day = GameCanvas.readSlotByte(16);
                    byte month = GameCanvas.readSlotByte(17);
                    GameCanvas.texts[10] = day + "/" + month + "/" + year;
                    GameCanvas.texts[0] = GameCanvas.strings[31];
                    GameCanvas.setLine(0, GameCanvas.strings[43]);
                    GameCanvas.drawSpriteAt(-2, -3);
                    GameCanvas.nextState = 5;
                    break;
                }
                case 5: {
                    if (GameCanvas.actionKind == 1) {
                        GameCanvas.nextState = 0;
                    }
                    if (!(GameCanvas.handleMove() || GameCanvas.actionKind == 2)) break;
                    GameCanvas.setPrompt(3);
                    // Entry n opens showTextInput at page n*2: 0 for the name, 2 for the choice, 4
                    // for the date. When that editor finishes it sets routeCode 4, which brings
                    // this screen back on the profile page.
                    pendingTarget = GameCanvas.cursorIndex * 2;
                    GameCanvas.nextState = 6;
                    break;
                }
                // Clears slots 30 and 5 and calls hasQueued, the same hand-over runMainMenu uses
                // in its state 9.
                case 6: {
                    GameCanvas.resetQueue();
                    GameCanvas.setSlot(30, false);
                    GameCanvas.setSlot(5, false);
                    GameCanvas.hasQueued();
                    break;
                }
                default:
                    break;
            }
        }
        // Painted only on frames where state equals nextState; state 6 paints nothing.
        if (step == 2 && GameCanvas.state == GameCanvas.nextState) {
            if (GameCanvas.state == 6) {
                return;
            }
            GameCanvas.sprites[0].paintFrame(GameCanvas.graphics, GameCanvas.language == 2 ? 11 : 0, 0, 0, 0, 0, 0);
            GameCanvas.graphics.setClip(0, 34, 208, 174);
            GameCanvas.spritesB[0].paintFrame(GameCanvas.graphics, 0, 104, 104, 0, 0, 0);
            GameCanvas.graphics.setClip(0, 0, 208, 208);
            int offset = 0;
            GameCanvas.spritesA[1].setFrame(3);
            GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.dateText, 206, 25, 24);
            GameCanvas.spritesA[3].setFrame(3);
            GameCanvas.spritesA[5].setFrame(0);
            int y = 84;
            GameCanvas.sprites[1].setFrame(0);
            GameCanvas.sprites[1].paintFrame(GameCanvas.graphics, 2, 32, 84, 0, 0, 0);
            GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[0], 33, 99, 3);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawRect(1, 84, 63, 32);
            y -= 33;
            if (GameCanvas.cursorIndex > 0) {
                GameCanvas.drawArrow(GameCanvas.spritesA[5], 0, 155, 50, 0, -1, 8);
            }
            GameCanvas.spritesB[1].setFrame(0);
            for (int item = 0; item < GameCanvas.keyLimitA; item++) {
                if (item == GameCanvas.cursorIndex) {
                    GameCanvas.graphics.setColor(GameCanvas.blend(16089387, 16777215));
                    GameCanvas.graphics.fillRect(102, y, 106, 11);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.drawRect(100, y - 2, 109, 14);
                } else {
                    GameCanvas.graphics.setClip(102, y, 106, 11);
                    GameCanvas.spritesB[1].paintFrame(GameCanvas.graphics, 0, 155, y, 0, 0, 0);
                    GameCanvas.graphics.setClip(0, 0, 208, 208);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.drawRect(102, y, 106, 11);
                }
                GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[4 + item], 104, y + 1 + 0, 20);
                // On the profile page each entry is 11 pixels taller and shows its value
                // right-aligned at x = 205.
                if (GameCanvas.state == 4 || GameCanvas.state == 5) {
                    y += 11;
                    GameCanvas.spritesA[1].setFrame(1);
                    GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.texts[8 + item], 205, y + 3, 24);
                }
                y += 17;
            }
            // The down arrow is lifted 5 pixels and shown only while entries remain below the
            // cursor.
            if (GameCanvas.cursorIndex < GameCanvas.keyLimitA - 1) {
                y -= 5;
                GameCanvas.drawArrow(GameCanvas.spritesA[5], 1, 155, y + 2, 0, 1, 8);
            }
            GameCanvas.spritesB[1].setFrame(1);
            GameCanvas.drawPrompt();
            GameCanvas.drawPanel();
        }
    }

    /**
     * Results of one round, shown as a timed sequence. Step 0 works out accuracy and stores the
     * score as the best for its level, variant and difficulty. Step 1 waits, counts the score up
     * and plays the tier prompts; on a key it shows the best-score page or the extra text page.
     * Step 3 clears the game selections.
     */
    public static final void showGameResult(int step) {
        if (step == 0) {
            GameCanvas.values = new int[7];
            GameCanvas.values[0] = 0;
            GameCanvas.values[2] = 0;
            GameCanvas.values[3] = 1;
            // A negative score is raised to 0 before it is compared or stored.
            if (GameCanvas.accumulator < 0) {
                GameCanvas.accumulator = 0;
            }
            GameCanvas.values[1] = 0;
            // Accuracy in percent, truncated: 30 hits and 10 misses give 100*30/40 = 75. With no
            // attempts it stays 0 instead of dividing by zero.
            if (GameCanvas.tickCount + GameCanvas.missCount > 0) {
                GameCanvas.values[1] = 100 * GameCanvas.tickCount / (GameCanvas.tickCount + GameCanvas.missCount);
            }
            GameCanvas.spritesA[2].setLabel(GameCanvas.strings[67]);
            GameCanvas.values[4] = GameUtil.maxLineWidth;
            GameCanvas.nextState = 0;
            GameCanvas.values[5] = 0;
            GameCanvas.values[6] = 0;
            // Same best-score layout as runMainMenu; the tier byte goes to 452 + the same index,
            // 36 bytes from 452. The comparison is >=, so a score equal to the old best also
            // rewrites it and its tier.
            if (GameCanvas.accumulator >= GameCanvas.readSlotInt(247 + 4 * (GameCanvas.selectedLevel * 3 * 3 + GameCanvas.levelA * 3 + GameCanvas.levelB))) {
                GameCanvas.setSaveInt(247 + 4 * (GameCanvas.selectedLevel * 3 * 3 + GameCanvas.levelA * 3 + GameCanvas.levelB), GameCanvas.accumulator);
                GameCanvas.setSaveByte(452 + (GameCanvas.selectedLevel * 3 * 3 + GameCanvas.levelA * 3 + GameCanvas.levelB), GameCanvas.scoreTier);
                GameCanvas.saveRecords(true);
            }
        }
        if (step == 1) {
            GameCanvas.state = GameCanvas.nextState;
            GameCanvas.stepPrompt();
            switch (GameCanvas.state) {
                case 0: {
                    // values[0] sums frameMillis; past 2000 ms the score starts to count up.
                    GameCanvas.values[0] = (int) (GameCanvas.values[0] + GameCanvas.frameMillis);
                    if (GameCanvas.values[0] > 2000) {
                        GameCanvas.values[0] = 0;
                        GameCanvas.nextState = 1;
                    }
                    break;
                }
                case 1: {
                    // The shown score rises by 1, 2, 3, ... per update, so after n updates it is
                    // n(n+1)/2. A score of 100 is reached on the 14th update (105, then clamped).
                    // Any key jumps to the final value.
                    GameCanvas.values[2] += GameCanvas.values[3];
                    GameCanvas.values[3]++;
                    if (GameCanvas.values[2] < GameCanvas.accumulator && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0) break;
                    GameCanvas.values[2] = GameCanvas.accumulator;
                    GameCanvas.nextState = 2;
                    GameCanvas.setPrompt(0);
                    break;
                }
                case 2: {
                    // values[5] orders the prompts: prompt 1 at once, then, after 1000 ms summed
                    // in values[6], one prompt chosen by scoreTier (4 for tiers 0-1, 3 for 2-3, 2
                    // for 4-5). values[0] keeps counting and moves on after 2000 ms.
                    if (GameCanvas.values[5] == 0) {
                        GameCanvas.setPrompt(1);
                        GameCanvas.values[5] = 1;
                    } else if (GameCanvas.values[5] == 1) {
                        GameCanvas.values[6] = (int) (GameCanvas.values[6] + GameCanvas.frameMillis);
                        if (GameCanvas.values[6] >= 1000 && GameCanvas.values[5] == 1) {
                            GameCanvas.values[5] = 2;
                            switch (GameCanvas.scoreTier) {
                                case 0: 
                                case 1: {
                                    GameCanvas.setPrompt(4);
                                    break;
                                }
                                case 2: 
                                case 3: {
                                    GameCanvas.setPrompt(3);
                                    break;
                                }
                                case 4: 
                                case 5: {
                                    GameCanvas.setPrompt(2);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    GameCanvas.values[0] = (int) (GameCanvas.values[0] + GameCanvas.frameMillis);
                    if (GameCanvas.values[0] > 2000) {
                        GameCanvas.values[0] = 0;
                        GameCanvas.nextState = 3;
                    }
                    break;
                }
                case 3: {
                    if (GameCanvas.values[0] == 0) {
                        GameCanvas.setLine(1, null);
                        GameCanvas.values[0]++;
                        break;
                    }
                    if (GameCanvas.promptState == 3) {
                        GameCanvas.nextState = 4;
                    }
                    break;
                }
                case 4: {
                    // A key here leads to the best-score page when checkBest() is true, and that
                    // page always goes on to the text page. Otherwise the screen calls hasQueued
                    // at once when saveData[443] is 1, or goes to the text page.
                    if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0) break;
                    if (GameCanvas.checkBest()) {
                        GameCanvas.nextState = 6;
                        break;
                    }
                    if (GameCanvas.saveData[443] == 1) {
                        GameCanvas.hasQueued();
                        break;
                    }
                    GameCanvas.nextState = 7;
                    break;
                }
                case 5: {
                    if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0) break;
                    GameCanvas.hasQueued();
                    break;
                }
                case 6: {
                    if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0) break;
                    GameCanvas.nextState = 7;
                    break;
                }
                case 7: {
                    // Shows the string after promptTextIdx from its start, then waits in state 5
                    // for a key.
                    GameCanvas.setLine(0, GameCanvas.strings[GameCanvas.promptTextIdx + 1]);
                    GameCanvas.promptIndex = 0;
                    GameCanvas.nextState = 5;
                    break;
                }
                default:
                    break;
            }
        }
        if (step == 2) {
            // States 0 to 4 show hits, misses and accuracy. The score appears from state 1 and the
            // tier badge from state 2.
            if (GameCanvas.state <= 4) {
                GameCanvas.drawTitle(GameCanvas.graphics, GameCanvas.strings[23]);
                int offsetX = 0;
                int offsetY = 0;
                GameCanvas.graphics.setColor(GameCanvas.colorB);
                GameCanvas.graphics.fillRect(0, 36, 208, 49);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.fillRect(0, 37, 208, 1);
                GameCanvas.graphics.fillRect(0, 83, 208, 1);
                GameCanvas.spritesA[1].setFrame(0);
                GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.strings[64], 48, 43, 0);
                GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.strings[65], 48, 57, 0);
                GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.strings[66], 48, 71, 0);
                GameCanvas.spritesA[3].setFrame(3);
                GameCanvas.spritesA[3].drawNumber(GameCanvas.graphics, GameCanvas.tickCount, 156, 43, 24);
                GameCanvas.spritesA[3].drawNumber(GameCanvas.graphics, GameCanvas.missCount, 156, 57, 24);
                GameCanvas.spritesA[3].drawNumber(GameCanvas.graphics, GameCanvas.values[1], 156, 71, 24);
                GameCanvas.spritesA[3].drawString(GameCanvas.graphics, "%", 157, 71, 0);
                if (GameCanvas.state >= 1) {
                    GameCanvas.spritesA[2].setFrame(1);
                    GameCanvas.spritesA[2].drawString(GameCanvas.graphics, GameCanvas.strings[67], 52, 100, 17);
                    GameCanvas.spritesA[2].setFrame(2);
                    GameCanvas.spritesA[2].drawNumber(GameCanvas.graphics, GameCanvas.values[2], 52, 125, 17);
                    GameCanvas.graphics.setColor(GameCanvas.colorA);
                    // The line under the score uses the width read after setLabel for string 67 in
                    // step 0, centred on x = 52.
                    GameCanvas.graphics.fillRect(52 - (GameCanvas.values[4] >> 1), 121, GameCanvas.values[4], 1);
                }
                if (GameCanvas.state >= 2) {
                    // Tier 0 uses its own badge frame. Higher tiers draw the base badge and then
                    // frame tier - 1 of sprites[0] over it.
                    if (GameCanvas.scoreTier == 0) {
                        GameCanvas.sprites[1].setFrame(1);
                        GameCanvas.sprites[1].paintFrame(GameCanvas.graphics, 1, 156, 121, 0, 0, 0);
                    } else {
                        GameCanvas.sprites[1].setFrame(0);
                        GameCanvas.sprites[1].paintFrame(GameCanvas.graphics, 0, 156, 121, 0, 0, 0);
                        GameCanvas.sprites[0].paintFrame(GameCanvas.graphics, GameCanvas.scoreTier - 1, 156, 121, 0, 0, 0);
                    }
                }
            } else if (GameCanvas.state == 5 || GameCanvas.state == 7) {
                GameCanvas.drawTitle(GameCanvas.graphics, GameCanvas.strings[24]);
                GameCanvas.showMenu(true);
            } else if (GameCanvas.state == 6) {
                GameCanvas.drawTitle(GameCanvas.graphics, GameCanvas.strings[200]);
                GameCanvas.drawBest();
            }
            GameCanvas.drawPrompt();
            if (GameCanvas.state >= 3) {
                GameCanvas.spritesA[1].setFrame(1);
                // The icon under the panel appears from state 3, once the counting and prompts are
                // done.
                GameCanvas.drawIcon(GameCanvas.spritesA[1], 104, 163, 33);
            }
        }
        // Resets mode, level, variant and difficulty to -1.
        if (step == 3) {
            GameCanvas.gameMode = -1;
            GameCanvas.selectedLevel = -1;
            GameCanvas.levelA = -1;
            GameCanvas.levelB = -1;
            GameCanvas.nextState();
        }
    }

    /**
     * Results of a test: a bar chart of the four category scores, then the change in the running
     * average with a gauge and sparks. Step 0 appends the new scores to the eight-record history
     * in saveData and works out the old and new averages. Step 1 animates through states 0 to 5
     * and saves on the final key.
     */
    public static final void showTestResult(int step) {
        if (step == 0) {
            GameCanvas.values = new int[41];
            GameCanvas.texts = new String[4];
            GameCanvas.values[0] = 0;
            GameCanvas.values[1] = 1;
            GameCanvas.nextState = 0;
            GameCanvas.values[2] = 0;
            GameCanvas.values[3] = 0;
            GameCanvas.values[4] = 0;
            // values[4] becomes the highest category score, at least 1000, and values[9] the
            // divisor for bar height, so the tallest bar is about 100 pixels. Example: a top score
            // of 2350 gives divisor 23 and a bar 102 pixels tall; a top score up to 1000 uses 1000
            // and 10.
            for (int i = 0; i < 4; i++) {
                if (GameCanvas.values[4] < GameCanvas.scores[i]) {
                    GameCanvas.values[4] = GameCanvas.scores[i];
                }
            }
            if (GameCanvas.values[4] > 1000) {
                GameCanvas.values[9] = GameCanvas.values[4] / 100;
            } else {
                GameCanvas.values[4] = 1000;
                GameCanvas.values[9] = 10;
            }
            GameCanvas.texts[0] = GameCanvas.strings[51];
            GameCanvas.texts[1] = GameCanvas.strings[52];
            GameCanvas.texts[2] = GameCanvas.strings[53];
            GameCanvas.texts[3] = GameCanvas.strings[54];
            // the history keeps at most eight entries; drop the oldest when full
            if (GameCanvas.saveData[436] < 8) {
                GameCanvas.saveData[436]++;
            } else {
                // Shifting records 2..8 (bytes 401..435) down to 396..430 frees record 8 for the
                // new entry, and the count stays at 8.
                System.arraycopy(GameCanvas.saveData, 401, GameCanvas.saveData, 396, 35);
            }
            // The new record copies the four current category bytes from 391..394. Its byte 4 is
            // their sum divided by 4, truncated.
            GameCanvas.saveData[391 + GameCanvas.saveData[436] * 5 + 0] = GameCanvas.saveData[391];
            GameCanvas.saveData[391 + GameCanvas.saveData[436] * 5 + 1] = GameCanvas.saveData[392];
            GameCanvas.saveData[391 + GameCanvas.saveData[436] * 5 + 2] = GameCanvas.saveData[393];
            GameCanvas.saveData[391 + GameCanvas.saveData[436] * 5 + 3] = GameCanvas.saveData[394];
            GameCanvas.saveData[391 + GameCanvas.saveData[436] * 5 + 4] = 0;
            GameCanvas.values[17] = 0;
            GameCanvas.values[18] = 0;
            for (int i = 0; i < 4; i++) {
                GameCanvas.values[18] += GameCanvas.saveData[391 + i];
                // values[17] totals the four full scores for the animated sum; values[18] sums the
                // stored category bytes for the average.
                GameCanvas.values[17] += GameCanvas.scores[i];
            }
            GameCanvas.values[16] = 0;
            GameCanvas.saveData[391 + GameCanvas.saveData[436] * 5 + 4] = (byte) (GameCanvas.values[18] / 4);
            GameCanvas.values[10] = 0;
            // values[13] is the new average, and values[14] the previous record's average, or 0
            // for the first record.
            GameCanvas.values[14] = GameCanvas.values[13] = GameCanvas.saveData[391 + GameCanvas.saveData[436] * 5 + 4];
            if (GameCanvas.saveData[436] > 1) {
                GameCanvas.values[14] = GameCanvas.saveData[391 + (GameCanvas.saveData[436] - 1) * 5 + 4];
            } else {
                GameCanvas.values[14] = 0;
            }
            sparks = new Particle[5];
            GameCanvas.values[39] = 0;
            for (int i = 0; i < 5; i++) {
                // Five sparks, each built with i % 4 and its index i. Their slot animations are
                // restarted here and again every seventh painted frame.
                GameCanvas.sprites[1].setSlotAnimation(i, 0, true);
                sparks[i] = new Particle(i % 4, i);
            }
        }
        if (step == 1) {
            GameCanvas.state = GameCanvas.nextState;
            switch (GameCanvas.state) {
                case 0: {
                    // The bars grow by values[1] per update, which rises 2, 3, 4, ...; the shown
                    // total in values[16] grows by total*step/values[4]. With a total of 2000 and
                    // a scale of 1000, the first update adds 2000*2/1000 = 4. Both snap to their
                    // final values when either one finishes or on any key.
                    GameCanvas.values[0] += GameCanvas.values[1];
                    GameCanvas.values[1]++;
                    GameCanvas.values[16] += GameCanvas.values[17] * GameCanvas.values[1] / GameCanvas.values[4];
                    if (GameCanvas.values[16] < GameCanvas.values[17] && GameCanvas.values[0] < GameCanvas.values[4] && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0) break;
                    GameCanvas.values[16] = GameCanvas.values[17];
                    GameCanvas.values[0] = GameCanvas.values[4];
                    GameCanvas.nextState = 1;
                    GameCanvas.setPrompt(2);
                    break;
                }
                case 1: {
                    if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0) break;
                    // A key goes to the best-score page when checkBest() is true, otherwise
                    // straight to the average panel.
                    if (GameCanvas.checkBest()) {
                        GameCanvas.nextState = 2;
                        break;
                    }
                    GameCanvas.nextState = 3;
                    break;
                }
                case 2: {
                    if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0) break;
                    GameCanvas.nextState = 3;
                    break;
                }
                case 3: {
                    // Waits 11 updates, or until a key, before the average starts to move;
                    // stateElapsed restarts for state 4.
                    if (GameCanvas.values[10] <= 10 && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0) {
                        GameCanvas.values[10]++;
                        break;
                    }
                    GameCanvas.nextState = 4;
                    GameCanvas.stateElapsed = 0;
                    GameCanvas.values[10] = 0;
                    break;
                }
                case 4: {
                    // values[15] runs linearly from 0 to new minus old average over 3000 ms: old
                    // 40 and new 55 give 7 at 1500 ms and 15 at 3000. A key, or reaching the new
                    // value, sets it exactly.
                    if (GameCanvas.values[14] + GameCanvas.values[15] != GameCanvas.values[13] && (GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0) {
                        GameCanvas.values[10]++;
                        GameCanvas.values[15] = (GameCanvas.values[13] - GameCanvas.values[14]) * GameCanvas.stateElapsed / 3000;
                        GameCanvas.stateElapsed = (int) (GameCanvas.stateElapsed + GameCanvas.frameMillis);
                        if (GameCanvas.stateElapsed > 3000) {
                            GameCanvas.stateElapsed = 3000;
                        }
                        break;
                    }
                    GameCanvas.values[15] = GameCanvas.values[13] - GameCanvas.values[14];
                    GameCanvas.nextState = 5;
                    GameCanvas.values[10] = 0;
                    break;
                }
                case 5: {
                    GameCanvas.stepPrompt();
                    if (GameCanvas.values[10] == 0) {
                        int tier;
                        // Prompt 3 + tier, where tier = (average - 1)/20 clamped to 0..4. An
                        // average of 55 gives 54/20 = 2, so prompt 5. Java division truncates
                        // toward zero, so an average of 0 also gives tier 0.
                        if ((tier = (GameCanvas.values[13] - 1) / 20) < 0) {
                            tier = 0;
                        } else if (tier > 4) {
                            tier = 4;
                        }
                        GameCanvas.setPrompt(3 + tier);
                        // The help line shows the string index returned by pickTileCode for the
                        // old and new averages.
                        GameCanvas.values[11] = GameCanvas.pickTileCode(GameCanvas.values[14], GameCanvas.values[13]);
                        GameCanvas.setLine(0, GameCanvas.strings[GameCanvas.values[11]]);
                        // promptIcon follows the change in average: up by more than 10 gives 1, up
                        // by 1..10 gives 2, no change 3, down by 1..5 gives 4, down by more than 5
                        // gives 5.
                        if (GameCanvas.values[13] - GameCanvas.values[14] > 10) {
                            GameCanvas.promptIcon = 1;
                        } else if (GameCanvas.values[13] - GameCanvas.values[14] > 0) {
                            GameCanvas.promptIcon = 2;
                        } else if (GameCanvas.values[14] - GameCanvas.values[13] > 5) {
                            GameCanvas.promptIcon = 5;
                        } else if (GameCanvas.values[14] - GameCanvas.values[13] > 0) {
                            GameCanvas.promptIcon = 4;
                        } else {
                            GameCanvas.promptIcon = 3;
                        }
                        GameCanvas.values[10]++;
                    }
                    // Any key saves the updated history, clears slot 7 and calls hasQueued.
                    if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) == 0) break;
                    GameCanvas.saveRecords(true);
                    GameCanvas.setSlot(7, false);
                    GameCanvas.hasQueued();
                    break;
                }
                default:
                    break;
            }
        }
        if (step == 2) {
            GameCanvas.drawTitle(GameCanvas.graphics, GameCanvas.strings[69]);
            if (GameCanvas.state <= 1) {
                GameCanvas.drawTextBox(26, 169, 167, 1000 / GameCanvas.values[9], false, true, 0, 5, 10, 31, false, -1, 1, "", "");
                for (int i = 0; i < 4; i++) {
                    // Bars are 31 pixels wide every 41 pixels from x = 31, standing on y = 170.
                    // Each shows the smaller of the animated value and its own score, so shorter
                    // bars stop at their scores while the count runs on.
                    GameCanvas.values[5] = GameCanvas.values[0] > GameCanvas.scores[i] ? GameCanvas.scores[i] : GameCanvas.values[0];
                    GameCanvas.graphics.setColor(chartColors[i << 1]);
                    GameCanvas.values[8] = GameCanvas.values[5] / GameCanvas.values[9];
                    GameCanvas.values[6] = 31 + 41 * i;
                    GameCanvas.values[7] = 170 - GameCanvas.values[8];
                    GameCanvas.graphics.fillRect(GameCanvas.values[6], GameCanvas.values[7], 31, GameCanvas.values[8]);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.drawRect(GameCanvas.values[6], GameCanvas.values[7], 31, GameCanvas.values[8]);
                    GameCanvas.graphics.setColor(chartColors[(i << 1) + 1]);
                    // A label box 12 pixels above each bar, in the pair's second colour, carries
                    // the bar's value.
                    GameCanvas.graphics.fillRect(GameCanvas.values[6], GameCanvas.values[7] - 7 - 2 - 3, 31, 9);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.drawRect(GameCanvas.values[6], GameCanvas.values[7] - 7 - 2 - 3, 31, 9);
                    GameCanvas.spritesA[1].setFrame(1);
                    GameCanvas.spritesA[1].drawNumber(GameCanvas.graphics, GameCanvas.values[5], GameCanvas.values[6] + 15, GameCanvas.values[7] - 1, 33);
                    int offset = 0;
                    GameCanvas.spritesA[1].setFrame(1);
                    GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.texts[i], GameCanvas.values[6] + 15 + 1, 173, 17);
                }
                GameCanvas.spritesA[1].setFrame(1);
                GameCanvas.drawIcon(GameCanvas.spritesA[1], 104, 207, 33);
                GameCanvas.spritesA[3].setFrame(3);
                GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.strings[22], 88, 31, 17);
                GameCanvas.spritesA[3].setFrame(2);
                GameCanvas.spritesA[3].drawNumber(GameCanvas.graphics, GameCanvas.values[16], 204, 31, 9);
            } else if (GameCanvas.state != 3 && GameCanvas.state != 4 && GameCanvas.state != 5) {
                if (GameCanvas.state == 2) {
                    GameCanvas.drawTitle(GameCanvas.graphics, GameCanvas.strings[200]);
                    GameCanvas.drawBest();
                    GameCanvas.spritesA[1].setFrame(1);
                    GameCanvas.drawIcon(GameCanvas.spritesA[1], 104, 187, 17);
                }
            } else {
                GameCanvas.graphics.setColor(13816530);
                GameCanvas.graphics.fillRect(0, 49, 208, 110);
                GameCanvas.graphics.setColor(16359737);
                GameCanvas.graphics.fillRect(0, 51, 208, 12);
                GameCanvas.graphics.setColor(14642688);
                GameCanvas.graphics.drawLine(0, 49, 208, 49);
                GameCanvas.graphics.drawLine(0, 159, 208, 159);
                GameCanvas.graphics.setColor(-1);
                GameCanvas.graphics.drawLine(0, 50, 208, 50);
                GameCanvas.graphics.drawLine(0, 158, 208, 158);
                GameCanvas.spritesA[1].setFrame(1);
                GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.strings[70], 104, 57, 3);
                if (GameCanvas.state >= 3) {
                    // The old average sits at x = 52 and the new one at x = 156. While the average
                    // is rising, the right side draws gauge frame 3 + value/10 and the value plus
                    // one as a percentage.
                    GameCanvas.drawValue(52, 104, GameCanvas.values[14]);
                }
                if (GameCanvas.state >= 4) {
                    if (GameCanvas.values[14] >= GameCanvas.values[13]) {
                        GameCanvas.drawValue(156, 104, GameCanvas.values[14] + GameCanvas.values[15]);
                    } else {
                        int offset = 0;
                        int bonusPct = GameCanvas.values[14] + GameCanvas.values[15];
                        GameCanvas.spritesA[0].paintFrame(GameCanvas.graphics, 0, 156, 104, 0, 0, 0);
                        GameCanvas.spritesA[0].paintFrame(GameCanvas.graphics, 3 + bonusPct / 10, 156, 104, 0, 0, 0);
                        GameCanvas.spritesA[3].setFrame(1);
                        GameCanvas.sprites[2].drawString(GameCanvas.graphics, "" + (bonusPct > 0 ? bonusPct + 1 : 0) + "%", 156, 101, 17);
                    }
                }
                if (GameCanvas.state >= 5) {
                    GameCanvas.drawPrompt();
                }
                // During the pause in state 3 the arrow is drawn only when values[10] is a
                // multiple of 3, so it blinks.
                if (GameCanvas.state != 3 || GameCanvas.values[10] % 3 == 0) {
                    GameCanvas.spritesA[5].setFrame(0);
                    GameCanvas.spritesA[5].paintFrame(GameCanvas.graphics, 2, 104, 104, 0, 0, 0);
                }
                GameCanvas.spritesA[1].setFrame(1);
                GameCanvas.drawIcon(GameCanvas.spritesA[1], 104, 159, 33);
                // Sparks appear only while the average shown is rising. One ready spark spawns
                // once more than four frames have passed, with a flag that is true one time in
                // four.
                if (GameCanvas.values[15] > 0) {
                    // The spark's x falls in 151..196 and its y in 33..65. Masking with 0x7FFFFFFF
                    // keeps the modulo non-negative.
                    int sparkX = ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 181 + 0 >> 2) + 150 + 1;
                    int sparkY = ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 65 + 0 >> 1) + 32 + 1;
                    ++sparkTick;
                    for (int i = 0; i < 5; i++) {
                        if (sparks[i].ready && sparkTick > 4) {
                            sparks[i].spawn(sparkX, sparkY, (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 4 + 0 == 0);
                            sparkTick = 0;
                        }
                        sparks[i].update();
                    }
                    GameCanvas.graphics.setClip(0, 0, 208, 208);
                    // Every seventh painted frame restarts the five slot animations; the extra
                    // nextInt() call only advances the random sequence.
                    if (++GameCanvas.values[39] > 6) {
                        GameCanvas.values[39] = 0;
                        GameCanvas.random.nextInt();
                        for (int i = 0; i < 5; i++) {
                            GameCanvas.sprites[1].setSlotAnimation(i, 0, true);
                        }
                    }
                    for (int i = 0; i < 5; i++) {
                        sparks[i].draw(GameCanvas.graphics);
                    }
                }
            }
        }
        if (step == 3) {
            GameCanvas.gameMode = -1;
            GameCanvas.selectedLevel = -1;
            GameCanvas.levelA = -1;
            GameCanvas.levelB = -1;
            GameCanvas.nextState();
        }
    }

    /**
     * Two phases. First, string 144 for 4000 ms of frame time. Then the question in questionText
     * with two answers: key mask 131328 or 16388 toggles between them, and 8192 or 262176
     * confirms. The confirmed answer goes to bannerChoice, which showNotice reads.
     */
    public static final void showBanner(int step) {
        if (step == 0) {
            GameCanvas.values = new int[1];
            bannerChoice = 0;
            GameCanvas.values[0] = 0;
            elapsed = 0;
            phase = 0;
        }
        if (step == 1) {
            if (phase == 0) {
                elapsed = (int) (elapsed + GameCanvas.frameMillis);
                // The soft keys and GameUtil.flag change only when the question appears, so keys
                // are ignored during the timed text.
                if (elapsed > 4000) {
                    phase = 1;
                    GameUtil.flag = false;
                    GameCanvas.drawSpriteAt(-5, -3);
                }
            } else if ((GameCanvas.keysHeld & 8192) != 0 || (GameCanvas.keysHeld & 262176) != 0) {
                if (GameCanvas.values[0] == 1) {
                    bannerChoice = 1;
                } else {
                    bannerChoice = 0;
                }
                GameCanvas.hasQueued();
            } else if ((GameCanvas.keysHeld & 131328) != 0 || (GameCanvas.keysHeld & 16388) != 0) {
                GameCanvas.values[0] = (GameCanvas.values[0] + 1) % 2;
            }
        }
        if (step == 2) {
            GameCanvas.graphics.setClip(0, 0, 208, 208);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 208, 208);
            if (phase == 0) {
                int offset = 0;
                GameCanvas.graphics.setColor(16750848);
                GameCanvas.graphics.fillRect(0, 56, 208, 96);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.drawLine(0, 57, 208, 57);
                GameCanvas.graphics.drawLine(0, 150, 208, 150);
                GameCanvas.spritesA[1].setFrame(1);
                GameCanvas.spritesA[1].drawWrapped(GameCanvas.graphics, GameCanvas.strings[144], 104, 104, 182, 96, 0, true);
            } else {
                int offset = 0;
                GameCanvas.graphics.setColor(16750848);
                GameCanvas.graphics.fillRect(0, 76, 208, 55);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.drawLine(0, 77, 208, 77);
                GameCanvas.graphics.drawLine(0, 129, 208, 129);
                GameCanvas.spritesA[1].setFrame(1);
                GameCanvas.spritesA[1].drawWrapped(GameCanvas.graphics, GameCanvas.strings[questionText], 104, 90, 208, 50, 0, true);
                GameCanvas.graphics.setColor(6710886);
                // The highlight row sits at y = 103 behind the first answer, or at 113 behind the
                // second.
                int highlightOffset = -1;
                if (GameCanvas.values[0] == 1) {
                    highlightOffset = 9;
                }
                GameCanvas.graphics.fillRect(0, 104 + highlightOffset, 208, 9);
                GameCanvas.spritesA[1].setFrame(3);
                GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.strings[firstAnswerText], 104, 104, 17);
                GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.strings[secondAnswerText], 104, 114, 17);
                GameCanvas.drawPanel();
            }
        }
        if (step == 3) {
            GameCanvas.drawSpriteAt(-5, -5);
        }
    }

    /**
     * Help pages for each level and variant. From the main menu two rows of side keys pick the
     * level and variant. From the pause menu the running game's level and variant are shown and
     * the arrow keys are ignored. The help text scrolls with helpState[2] and restarts when the
     * choice changes.
     */
    public static final void showHowToPlay(int step) {
        if (step == 0) {
            labels = new String[28];
            helpState = new int[5];
            GameCanvas.drawSpriteAt(-2, -5);
            if (!fromPauseMenu) {
                helpState[1] = 0;
                helpState[0] = 0;
            } else {
                // From the pause menu the help matches the game in progress.
                helpState[0] = GameCanvas.selectedLevel;
                helpState[1] = GameCanvas.levelA;
            }
            labels[0] = GameCanvas.strings[47];
            labels[1] = GameCanvas.strings[48];
            labels[2] = GameCanvas.strings[49];
            labels[3] = GameCanvas.strings[50];
            // Variant names come from strings 0..11 and help texts from 128..139, both indexed by
            // 3*level + variant. Level 2, variant 1 gives labels[11] = strings[7] and labels[23] =
            // strings[135].
            for (int i = 0; i < 12; i++) {
                labels[4 + i] = GameCanvas.strings[0 + i];
                labels[16 + i] = GameCanvas.strings[128 + i];
            }
            GameCanvas.spritesA[3].setFrame(4);
            GameCanvas.spritesA[3].setLabel(labels[0 + helpState[0]]);
            helpState[4] = GameUtil.maxLineWidth;
        }
        if (step == 1) {
            GameCanvas.hasInput();
            if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) != 0 && !fromPauseMenu) {
                GameUtil.flag = false;
                int sound = 2;
                if ((GameCanvas.keysHeld & 32784) != 0) {
                    sound = 1;
                    // helpState[3] selects the row: 0 changes the level and resets the variant, 1
                    // cycles the variant through 0..2.
                    if (helpState[3] == 0) {
                        helpState[1] = 0;
                        if (--helpState[0] < 0) {
                            helpState[0] = 3;
                        }
                    } else if (--helpState[1] < 0) {
                        helpState[1] = 2;
                    }
                    // Changing the level or variant restarts the help text scroll from the top.
                    helpState[2] = 0;
                } else if ((GameCanvas.keysHeld & 65600) != 0) {
                    sound = 1;
                    if (helpState[3] == 0) {
                        helpState[1] = 0;
                        if (++helpState[0] >= 4) {
                            helpState[0] = 0;
                        }
                    } else if (++helpState[1] >= 3) {
                        helpState[1] = 0;
                    }
                    helpState[2] = 0;
                } else if ((GameCanvas.keysHeld & 16388) != 0) {
                    sound = 1;
                    // The up and down masks switch which row the side keys change, wrapping
                    // between the two rows.
                    if (--helpState[3] < 0) {
                        helpState[3] = 1;
                    }
                } else if ((GameCanvas.keysHeld & 131328) != 0) {
                    sound = 1;
                    if (++helpState[3] >= 2) {
                        helpState[3] = 0;
                    }
                }
                // The sound prompt plays only when actionKind is 0.
                if (GameCanvas.actionKind == 0) {
                    GameCanvas.setPrompt(sound);
                }
                GameCanvas.spritesA[3].setFrame(4);
                if (helpState[3] == 0) {
                    GameCanvas.spritesA[3].setLabel(labels[0 + helpState[0]]);
                } else {
                    // The label measured is the one on the active row, so the arrows in the paint
                    // step frame that row's text.
                    GameCanvas.spritesA[3].setLabel(labels[4 + 3 * helpState[0] + helpState[1]]);
                }
                helpState[4] = GameUtil.maxLineWidth;
            }
            if (GameCanvas.actionKind == 1) {
                if (!fromPauseMenu) {
                    GameCanvas.nextState = 0;
                }
                GameCanvas.setFlagPaused();
                GameCanvas.drawSpriteAt(-5, -3);
            }
        }
        if (step == 2) {
            int offset = 0;
            if (fromPauseMenu) {
                // The title comes from the queue entry two past the head, the game's stage id,
                // minus 14.
                GameCanvas.drawTitle(GameCanvas.graphics, GameCanvas.strings[0 + GameCanvas.inputQueue[(GameCanvas.queueHead + 2) % 32] - 14]);
                GameCanvas.drawHud();
                GameCanvas.drawGrid();
                GameCanvas.drawState();
                GameCanvas.drawBox(27, 34, 154, 140);
            } else {
                GameCanvas.colorA = 5328205;
                GameCanvas.colorB = 6858447;
                GameCanvas.drawTitle(GameCanvas.graphics, GameCanvas.strings[20]);
            }
            int textTop;
            if (!fromPauseMenu) {
                if (helpState[3] == 0) {
                    GameCanvas.spritesA[3].setFrame(3);
                } else {
                    GameCanvas.spritesA[3].setFrame(4);
                }
                GameCanvas.spritesA[3].drawString(GameCanvas.graphics, labels[0 + helpState[0]], 182, 17, 24);
                GameCanvas.spritesA[5].setFrame(0);
                if (helpState[3] == 0) {
                    GameCanvas.drawArrow(GameCanvas.spritesA[5], 3, 182 - helpState[4] - 2, 21, -1, 0, 8);
                    GameCanvas.drawArrow(GameCanvas.spritesA[5], 2, 184, 21, 1, 0, 8);
                }
                GameCanvas.spritesA[3].setFrame(1);
                GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.strings[56], 26, 17, 20);
                if (helpState[3] == 1) {
                    GameCanvas.spritesA[3].setFrame(3);
                } else {
                    GameCanvas.spritesA[3].setFrame(4);
                }
                GameCanvas.spritesA[3].drawString(GameCanvas.graphics, labels[4 + 3 * helpState[0] + helpState[1]], 182, 30, 24);
                if (helpState[3] == 1) {
                    GameCanvas.drawArrow(GameCanvas.spritesA[5], 3, 182 - helpState[4] - 3, 34, -1, 0, 8);
                    GameCanvas.drawArrow(GameCanvas.spritesA[5], 2, 184, 34, 1, 0, 8);
                }
                GameCanvas.spritesA[3].setFrame(1);
                GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.strings[55], 26, 30, 20);
                textTop = 0;
                GameCanvas.colorA = 16089387;
                GameCanvas.colorB = 6858447;
            } else {
                textTop = 50;
            }
            GameCanvas.spritesA[1].setFrame(1);
            // The text box is centred on y = 104 when opened from the pause menu, otherwise on 104
            // + 43/2 = 125. Its height is 208 - textTop - 43: 115 or 165 pixels. helpState[2]
            // grows by one per frame while drawWrapped reports more text, then restarts.
            if (GameCanvas.spritesA[1].drawWrapped(GameCanvas.graphics, labels[16 + 3 * helpState[0] + helpState[1]], 104, 104 + (fromPauseMenu ? 0 : (43 - textTop) / 2), fromPauseMenu ? 160 : 187, 208 - textTop - 43, helpState[2], true) > 0) {
                helpState[2]++;
            } else {
                helpState[2] = 0;
            }
            GameCanvas.drawPanel();
        }
        if (step == 3) {
            labels = null;
            helpState = null;
        }
    }

    /**
     * Best scores for each level and variant across the three difficulties, chosen with the same
     * two rows of side keys as showHowToPlay. The help line switches between strings 58 and 57
     * with the active row. Scores are read from the save slots on every paint, so they always
     * match what is stored.
     */
    public static final void showRecords(int step) {
        if (step == 0) {
            recordsLabels = new String[16];
            recordsState = new int[13];
            GameCanvas.drawSpriteAt(-2, -5);
            GameCanvas.setLine(0, GameCanvas.strings[58]);
            recordsState[1] = 0;
            recordsState[0] = 0;
            recordsLabels[0] = GameCanvas.strings[47];
            recordsLabels[1] = GameCanvas.strings[48];
            recordsLabels[2] = GameCanvas.strings[49];
            recordsLabels[3] = GameCanvas.strings[50];
            for (int i = 0; i < 12; i++) {
                recordsLabels[4 + i] = GameCanvas.strings[0 + i];
            }
            GameCanvas.spritesA[3].setFrame(4);
            GameCanvas.spritesA[3].setLabel(recordsLabels[0 + recordsState[0]]);
            // Adding 14 pixels to the label width places the side arrows with a small margin
            // around the centred label.
            recordsState[4] = GameUtil.maxLineWidth + 14;
        }
        if (step == 1) {
            // The help line advances only on the full-screen version; from the pause menu no
            // prompt is drawn.
            if (!fromPauseMenu) {
                GameCanvas.stepPrompt();
            }
            GameCanvas.hasInput();
            if (GameCanvas.actionKind == 1) {
                if (!fromPauseMenu) {
                    GameCanvas.nextState = 0;
                }
                GameCanvas.setFlagPaused();
            }
            if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) != 0) {
                int sound = 2;
                if ((GameCanvas.keysHeld & 32784) != 0) {
                    sound = 1;
                    if (recordsState[3] == 0) {
                        recordsState[1] = 0;
                        if (--recordsState[0] < 0) {
                            recordsState[0] = 3;
                        }
                    } else if (--recordsState[1] < 0) {
                        recordsState[1] = 2;
                    }
                } else if ((GameCanvas.keysHeld & 65600) != 0) {
                    sound = 1;
                    if (recordsState[3] == 0) {
                        recordsState[1] = 0;
                        if (++recordsState[0] >= 4) {
                            recordsState[0] = 0;
                        }
                    } else if (++recordsState[1] >= 3) {
                        recordsState[1] = 0;
                    }
                } else if ((GameCanvas.keysHeld & 16388) != 0) {
                    sound = 1;
                    if (--recordsState[3] < 0) {
                        recordsState[3] = 1;
                    }
                } else if ((GameCanvas.keysHeld & 131328) != 0) {
                    sound = 1;
                    if (++recordsState[3] >= 2) {
                        recordsState[3] = 0;
                    }
                }
                if (sound != -1 && GameCanvas.actionKind == 0) {
                    GameCanvas.setPrompt(sound);
                }
                if (recordsState[3] == 0) {
                    GameCanvas.spritesA[3].setLabel(recordsLabels[0 + recordsState[0]]);
                    GameCanvas.setLine(0, GameCanvas.strings[58]);
                } else {
                    GameCanvas.spritesA[3].setLabel(recordsLabels[4 + 3 * recordsState[0] + recordsState[1]]);
                    GameCanvas.setLine(0, GameCanvas.strings[57]);
                }
                recordsState[4] = GameUtil.maxLineWidth + 14;
            }
        }
        if (step == 2) {
            if (fromPauseMenu) {
                GameCanvas.drawBox(27, 34, 154, 140);
            } else {
                GameCanvas.sprites[0].paintFrame(GameCanvas.graphics, GameCanvas.language == 2 ? 11 : 0, 0, 0, 0, 0, 0);
                GameCanvas.graphics.setClip(0, 34, 208, 174);
                GameCanvas.spritesB[0].paintFrame(GameCanvas.graphics, 0, 104, 104, 0, 0, 0);
                GameCanvas.graphics.setClip(0, 0, 208, 208);
                GameCanvas.spritesA[1].setFrame(3);
                GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.dateText, 206, 25, 24);
            }
            if (recordsState[3] == 0) {
                GameCanvas.spritesA[3].setFrame(3);
            } else {
                GameCanvas.spritesA[3].setFrame(4);
            }
            GameCanvas.spritesA[3].drawString(GameCanvas.graphics, recordsLabels[0 + recordsState[0]], 104, 43, 17);
            GameCanvas.spritesA[5].setFrame(0);
            if (recordsState[3] == 0) {
                GameCanvas.drawArrow(GameCanvas.spritesA[5], 3, 104 - recordsState[4] / 2 - 2, 47, -1, 0, 8);
                GameCanvas.drawArrow(GameCanvas.spritesA[5], 2, 104 + recordsState[4] / 2 + 2, 47, 1, 0, 8);
            }
            if (recordsState[3] == 1) {
                GameCanvas.spritesA[3].setFrame(3);
            } else {
                GameCanvas.spritesA[3].setFrame(4);
            }
            GameCanvas.spritesA[3].drawString(GameCanvas.graphics, recordsLabels[4 + 3 * recordsState[0] + recordsState[1]], 104, 56, 17);
            if (recordsState[3] == 1) {
                GameCanvas.drawArrow(GameCanvas.spritesA[5], 3, 104 - recordsState[4] / 2 - 2, 60, -1, 0, 8);
                GameCanvas.drawArrow(GameCanvas.spritesA[5], 2, 104 + recordsState[4] / 2 + 2, 60, 1, 0, 8);
            }
            GameCanvas.spritesA[3].setFrame(1);
            GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.strings[21], 104, 74, 17);
            GameCanvas.spritesA[3].setFrame(3);
            for (int i = 0; i < 3; i++) {
                // Row y values are 100 + i*27/2: 100, 113 and 127.
                GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.strings[60 + i], 34, 100 + i * 9 * 3 / 2, 20);
            }
            GameCanvas.spritesA[3].setFrame(1);
            for (int i = 0; i < 3; i++) {
                // The best-score offset matches showGameResult: 247 + (level*9 + variant*3 + i)*4.
                GameCanvas.spritesA[3].drawNumber(GameCanvas.graphics, GameCanvas.readSlotInt(247 + ((recordsState[0] * 3 + recordsState[1]) * 3 + i) * 4), 174, 100 + i * 9 * 3 / 2, 24);
            }
            if (!fromPauseMenu) {
                GameCanvas.spritesB[1].setFrame(1);
                GameCanvas.drawPrompt();
            }
            GameCanvas.drawPanel();
        }
        if (step == 3) {
            recordsLabels = null;
            recordsState = null;
        }
    }

    /**
     * Profile editors: the name in states 0-1, a two-way choice stored in byte 13 in states 2-3,
     * and a date in states 4-5. On first run they follow one another. From settings only the
     * requested editor runs, and then routeCode 4 sends control back to the settings profile page.
     * Step 3 saves and resets pendingTarget.
     */
    public static final void showTextInput(int step) {
        if (step == 0) {
            GameCanvas.texts = new String[3];
            GameCanvas.values = new int[13];
            // pendingTarget 0 or higher opens one editor from the settings screen. -2 keeps the
            // state already set by runMainMenu, and -1 starts at the name editor.
            if (pendingTarget >= 0) {
                GameCanvas.nextState = pendingTarget;
            } else if (pendingTarget != -2) {
                GameCanvas.nextState = 0;
            }
            GameCanvas.readDate();
        }
        if (step == 1) {
            GameCanvas.hasInput();
            GameCanvas.stepPrompt();
            GameCanvas.state = GameCanvas.nextState;
            switch (GameCanvas.state) {
                case 0: {
                    GameCanvas.setLine(0, GameCanvas.strings[203]);
                    // The buffer is reused across visits and refilled from save string 7, so edits
                    // that were never committed are discarded.
                    if (inputText == null) {
                        inputText = new StringBuffer(GameCanvas.getSaveString(7));
                    } else {
                        inputText.delete(0, inputText.length());
                        inputText.append(GameCanvas.getSaveString(7));
                    }
                    // values[0] is the grid row 0..4, where 4 is the button row; values[1] the
                    // column; values[2] the name length; values[12] the flag the done button sets.
                    GameCanvas.values[0] = 0;
                    GameCanvas.values[1] = 0;
                    GameCanvas.values[2] = inputText.length();
                    // The second argument changes to -5 while the name is empty, the case where
                    // confirming with actionKind 2 does nothing.
                    GameCanvas.drawSpriteAt(pendingTarget >= 0 ? -2 : -5, GameCanvas.values[2] == 0 ? -5 : -3);
                    GameCanvas.values[12] = 0;
                    GameCanvas.texts[0] = GameCanvas.strings[202];
                    GameCanvas.texts[1] = GameCanvas.strings[149];
                    GameCanvas.texts[2] = GameCanvas.strings[204];
                    GameCanvas.nextState = 1;
                    break;
                }
                case 1: {
                    // The name is committed by actionKind 2 with at least one character, or by the
                    // done button. From settings this returns to the profile page; otherwise the
                    // choice editor follows. Back leaves only when the editor was opened from
                    // settings.
                    if (GameCanvas.actionKind == 2 && GameCanvas.values[2] > 0 || GameCanvas.values[12] == 1) {
                        GameCanvas.setSaveString(7, inputText.toString());
                        if (pendingTarget >= 0) {
                            GameCanvas.routeCode = 4;
                            GameCanvas.hasQueued();
                        } else {
                            GameCanvas.nextState = 2;
                        }
                    } else if (GameCanvas.actionKind == 1 && pendingTarget >= 0) {
                        GameCanvas.routeCode = 4;
                        GameCanvas.hasQueued();
                    }
                    if ((GameCanvas.keysHeld & 16388) != 0) {
                        if (--GameCanvas.values[0] < 0) {
                            GameCanvas.values[0] = 0;
                        }
                        break;
                    }
                    if ((GameCanvas.keysHeld & 131328) != 0) {
                        // row 4 holds the two buttons under the letter grid
                        if (++GameCanvas.values[0] >= 4) {
                            // Only the first move into the button row resets the column to 0;
                            // further presses are clamped and leave the column alone.
                            if (GameCanvas.values[0] == 4) {
                                GameCanvas.values[1] = 0;
                            }
                            GameCanvas.values[0] = 4;
                        }
                        break;
                    }
                    if ((GameCanvas.keysHeld & 32784) != 0) {
                        if (--GameCanvas.values[1] < 0) {
                            GameCanvas.values[1] = 0;
                        }
                        break;
                    }
                    if ((GameCanvas.keysHeld & 65600) != 0) {
                        // Columns run 0..8 in the letter grid and 0..1 in the button row.
                        int lastColumn = GameCanvas.values[0] >= 4 ? 1 : 8;
                        if (++GameCanvas.values[1] > lastColumn) {
                            GameCanvas.values[1] = lastColumn;
                        }
                        break;
                    }
                    if ((GameCanvas.keysHeld & 262176) != 0) {
                        // In the grid, charset[row*9 + column] is appended while the name is under
                        // six characters; row 2, column 3 gives index 21, 'V'. In the button row,
                        // column 0 marks done and column 1 deletes the last character, and both
                        // need a non-empty name.
                        if (GameCanvas.values[0] < 4) {
                            if (GameCanvas.values[2] < 6) {
                                inputText.append(charset[GameCanvas.values[0] * 9 + GameCanvas.values[1]]);
                                GameCanvas.values[2]++;
                            }
                        } else if (GameCanvas.values[2] > 0) {
                            if (GameCanvas.values[1] == 0) {
                                GameCanvas.values[12] = 1;
                            } else {
                                GameCanvas.values[2]--;
                                inputText.deleteCharAt(GameCanvas.values[2]);
                            }
                        }
                        GameCanvas.drawSpriteAt(pendingTarget >= 0 ? -2 : -5, GameCanvas.values[2] == 0 ? -5 : -3);
                    }
                    break;
                }
                case 2: {
                    GameCanvas.setLine(0, GameCanvas.strings[212]);
                    GameCanvas.drawSpriteAt(-2, -3);
                    GameCanvas.texts[0] = GameCanvas.strings[207];
                    GameCanvas.texts[1] = GameCanvas.strings[208];
                    // Byte 13 at 2 means unset, and the choice then starts at 0.
                    GameCanvas.values[0] = GameCanvas.readSlotByte(13) == 2 ? 0 : GameCanvas.readSlotByte(13);
                    GameCanvas.nextState = 3;
                    break;
                }
                case 3: {
                    if (GameCanvas.actionKind != 2 && (GameCanvas.keysHeld & 262176) == 0) {
                        // On first run, back returns to the name editor. From settings it goes
                        // back through routeCode 4.
                        if (GameCanvas.actionKind == 1) {
                            if (pendingTarget > 0) {
                                GameCanvas.routeCode = 4;
                                GameCanvas.hasQueued();
                            } else {
                                GameCanvas.nextState = 0;
                            }
                        }
                    } else {
                        GameCanvas.setSaveByte(13, GameCanvas.values[0]);
                        if (pendingTarget >= 0) {
                            GameCanvas.routeCode = 4;
                            GameCanvas.hasQueued();
                        } else {
                            GameCanvas.nextState = 4;
                        }
                    }
                    if ((GameCanvas.keysHeld & 16388) == 0 && (GameCanvas.keysHeld & 32784) == 0 && (GameCanvas.keysHeld & 131328) == 0 && (GameCanvas.keysHeld & 65600) == 0) break;
                    // Any of the four direction masks flips the choice: (v + 1) & 1 maps 0 to 1
                    // and 1 to 0.
                    GameCanvas.values[0] = GameCanvas.values[0] + 1 & 1;
                    break;
                }
                case 4: {
                    GameCanvas.setLine(0, GameCanvas.strings[210]);
                    GameCanvas.drawSpriteAt(-2, -3);
                    GameCanvas.texts[0] = GameCanvas.strings[210];
                    // Year 1900 marks an unset date and is shown as 1980. The digits go to
                    // values[3..4] for the day, [5..6] for the month and [7..10] for the year, so
                    // 1985 splits into 1, 9, 8, 5. values[11] is the cursor over these eight
                    // digits.
                    short year = GameCanvas.readSlotShort(14);
                    if (year == 1900) {
                        year = 1980;
                    }
                    GameCanvas.values[7] = year / 1000;
                    GameCanvas.values[8] = year / 100 % 10;
                    GameCanvas.values[9] = year / 10 % 10;
                    GameCanvas.values[10] = year % 10;
                    byte day = GameCanvas.readSlotByte(16);
                    GameCanvas.values[3] = day / 10;
                    GameCanvas.values[4] = day % 10;
                    byte month = GameCanvas.readSlotByte(17);
                    GameCanvas.values[5] = month / 10;
                    GameCanvas.values[6] = month % 10;
                    GameCanvas.values[11] = 0;
                    GameCanvas.nextState = 5;
                    break;
                }
                case 5: {
                    // The date is committed by actionKind 2, or by key mask 262144 with the cursor
                    // on the last digit. The digits are rebuilt into numbers: 2,5 / 0,3 / 2,0,0,1
                    // give day 25, month 3, year 2001. On first run, back returns to the choice
                    // editor.
                    if (GameCanvas.actionKind != 2 && (GameCanvas.values[11] != 7 || (GameCanvas.keysHeld & 262144) == 0)) {
                        if (GameCanvas.actionKind == 1) {
                            if (pendingTarget > 0) {
                                GameCanvas.routeCode = 4;
                                GameCanvas.hasQueued();
                            } else {
                                GameCanvas.nextState = 2;
                            }
                        }
                    } else {
                        int year = GameCanvas.values[7] * 1000 + GameCanvas.values[8] * 100 + GameCanvas.values[9] * 10 + GameCanvas.values[10];
                        int day = GameCanvas.values[3] * 10 + GameCanvas.values[4];
                        int month = GameCanvas.values[5] * 10 + GameCanvas.values[6];
                        GameCanvas.setSaveShort(14, year);
                        GameCanvas.setSaveByte(16, day);
                        GameCanvas.setSaveByte(17, month);
                        if (pendingTarget >= 0) {
                            GameCanvas.routeCode = 4;
                        }
                        GameCanvas.hasQueued();
                    }
                    if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) != 0) {
                        // Masks 16384 and 131072, in either held set, step the digit under the
                        // cursor by +1 or -1 with wrap-around: (d + delta + 10) % 10 turns 0 minus
                        // 1 into 9. Other keys move the cursor, 32768 to the left and 65536 or
                        // 262144 to the right, clamped to 0..7.
                        if ((GameCanvas.keysHeld & 16384) == 0 && (GameCanvas.keysHeldAlt & 16384) == 0 && (GameCanvas.keysHeld & 131072) == 0
                                && (GameCanvas.keysHeldAlt & 131072) == 0) {
                            if ((GameCanvas.keysHeld & 32768) != 0) {
                                if (--GameCanvas.values[11] < 0) {
                                    GameCanvas.values[11] = 0;
                                }
                                break;
                            }
                            if ((GameCanvas.keysHeld & 65536) == 0 && (GameCanvas.keysHeld & 262144) == 0) {
                                // a digit key was pressed: store it and move to the next position
                                if ((GameCanvas.keysHeld & 1023) != 0) {
                                    // The old digit is passed to setSelection and the stored digit
                                    // is what selectDigit(9) returns. normalizeDate then gets the
                                    // position that changed.
                                    GameCanvas.setSelection(GameCanvas.values[3 + GameCanvas.values[11]]);
                                    GameCanvas.values[3 + GameCanvas.values[11]] = GameCanvas.selectDigit(9);
                                    GameCanvas.normalizeDate(GameCanvas.values[11]);
                                    if (++GameCanvas.values[11] > 7) {
                                        GameCanvas.values[11] = 7;
                                    }
                                }
                                break;
                            }
                            if (++GameCanvas.values[11] > 7) {
                                GameCanvas.values[11] = 7;
                            }
                            break;
                        }
                        int delta;
                        if ((GameCanvas.keysHeld & 16384) == 0 && (GameCanvas.keysHeldAlt & 16384) == 0) {
                            delta = -1;
                        } else {
                            delta = 1;
                        }
                        GameCanvas.values[3 + GameCanvas.values[11]] = (GameCanvas.values[3 + GameCanvas.values[11]] + delta + 10) % 10;
                        GameCanvas.normalizeDate(GameCanvas.values[11]);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (step == 2) {
            GameCanvas.sprites[0].paintFrame(GameCanvas.graphics, GameCanvas.language == 2 ? 11 : 0, 0, 0, 0, 0, 0);
            GameCanvas.graphics.setClip(0, 34, 208, 174);
            GameCanvas.spritesB[0].paintFrame(GameCanvas.graphics, 0, 104, 104, 0, 0, 0);
            GameCanvas.graphics.setClip(0, 0, 208, 208);
            int offset = 0;
            GameCanvas.spritesA[1].setFrame(3);
            GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.dateText, 206, 25, 24);
            switch (GameCanvas.state) {
                case 0: 
                case 1: {
                    int y = 50;
                    GameCanvas.spritesA[3].setFrame(1);
                    GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[0], 104, 50, 17);
                    y += 13;
                    GameCanvas.graphics.setClip(75, 63, 58, 13);
                    GameCanvas.graphics.setColor(3165023);
                    GameCanvas.graphics.drawRect(75, 63, 57, 12);
                    GameCanvas.graphics.setColor(10470638);
                    GameCanvas.graphics.fillRect(76, 64, 56, 11);
                    GameCanvas.spritesA[3].drawString(GameCanvas.graphics, inputText.toString(), 104, 65, 17);
                    y += 29;
                    GameCanvas.graphics.setClip(32, 92, 145, 54);
                    GameCanvas.graphics.setColor(10066346);
                    GameCanvas.graphics.drawRect(32, 92, 144, 53);
                    GameCanvas.graphics.setColor(16777164);
                    GameCanvas.graphics.fillRect(33, 93, 143, 52);
                    y += 5;
                    GameCanvas.spritesA[1].setFrame(1);
                    int letter = 0;
                    // Four rows of nine symbols, 11 pixels apart from x = 60 and 9 pixels apart in
                    // y. The clip is narrowed to the highlighted cell while it is drawn.
                    for (int row = 0; row < 4; row++) {
                        int x = 60;
                        for (int column = 0; column < 9; column++) {
                            if (row == GameCanvas.values[0] && column == GameCanvas.values[1]) {
                                GameCanvas.graphics.setClip(x - 3 - 2, y, 11, 9);
                                GameCanvas.graphics.setColor(10066346);
                                GameCanvas.graphics.fillRect(x - 3 - 2, y, 11, 9);
                            } else {
                                GameCanvas.graphics.setClip(0, 0, 208, 208);
                            }
                            GameCanvas.spritesA[1].drawString(GameCanvas.graphics, charset[letter++], x, y + 1, 17);
                            x += 11;
                        }
                        y += 9;
                    }
                    if (GameCanvas.values[0] >= 4) {
                        int length = GameCanvas.texts[2].length();
                        // Both button highlights use the width of texts[2], centred 36 pixels left
                        // of x = 104 for column 0 or 36 pixels right for column 1.
                        int x = 104 - 7 * length / 2 - 2 + (GameCanvas.values[1] == 0 ? -36 : 36);
                        GameCanvas.graphics.setClip(x, y, 7 * length + 4, 9);
                        GameCanvas.graphics.setColor(10066346);
                        GameCanvas.graphics.fillRect(x, y, 7 * length + 4, 9);
                    }
                    GameCanvas.graphics.setClip(0, 0, 208, 208);
                    GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.texts[2], 68, y + 1, 17);
                    GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.texts[1], 140, y + 1, 17);
                    break;
                }
                case 2: 
                case 3: {
                    GameCanvas.spritesA[3].setFrame(1);
                    GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[0], 100, 97, 40);
                    GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[1], 100, 101, 24);
                    GameCanvas.graphics.setColor(10066346);
                    GameCanvas.graphics.drawRect(108, 88, 8, 8);
                    GameCanvas.graphics.drawRect(108, 101, 8, 8);
                    GameCanvas.graphics.setColor(16777164);
                    GameCanvas.graphics.fillRect(109, 89, 7, 7);
                    GameCanvas.graphics.fillRect(109, 102, 7, 7);
                    // A tick mark from spritesA[7] fills whichever box matches values[0], the
                    // upper box for 0 and the lower for 1.
                    if (GameCanvas.values[0] == 0) {
                        GameCanvas.spritesA[7].paintFrame(GameCanvas.graphics, 2, 109, 89, 0, 0, 0);
                        break;
                    }
                    GameCanvas.spritesA[7].paintFrame(GameCanvas.graphics, 2, 109, 102, 0, 0, 0);
                    break;
                }
                case 4: 
                case 5: {
                    GameCanvas.spritesA[3].setFrame(1);
                    GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[0], 104, 79, 3);
                    GameCanvas.spritesA[1].setFrame(1);
                    int x = 49;
                    int digit = 0;
                    // Ten positions along the row, with slashes at positions 2 and 5 for
                    // day/month/year, 11 pixels apart from x = 49. digit counts only the eight
                    // digit boxes, so it indexes values[3 + digit].
                    for (int i = 0; i < 10; i++) {
                        if (i != 2 && i != 5) {
                            GameCanvas.graphics.setColor(10066346);
                            GameCanvas.graphics.drawRect(x - 3 - 2, 108, 10, 10);
                            if (digit == GameCanvas.values[11]) {
                                GameCanvas.graphics.setColor(10066346);
                            } else {
                                GameCanvas.graphics.setColor(16777164);
                            }
                            GameCanvas.graphics.fillRect(x - 3 - 2 + 1, 109, 9, 9);
                            GameCanvas.spritesA[3].drawNumber(GameCanvas.graphics, GameCanvas.values[3 + digit++], x, 109, 17);
                            if (digit - 1 == GameCanvas.values[11]) {
                                GameCanvas.drawArrow(GameCanvas.spritesA[7], 5, x, 107, 0, -1, 8);
                                GameCanvas.drawArrow(GameCanvas.spritesA[7], 4, x, 121, 0, 1, 8);
                            }
                        } else {
                            GameCanvas.spritesA[3].drawString(GameCanvas.graphics, "/", x, 109, 17);
                        }
                        x += 11;
                    }
                    break;
                }
                default:
                    break;
            }
            GameCanvas.spritesB[1].setFrame(1);
            GameCanvas.drawPrompt();
            GameCanvas.drawPanel();
        }
        // Saves whatever was written and sets pendingTarget back to -1 for the next caller.
        if (step == 3) {
            GameCanvas.saveRecords(true);
            pendingTarget = -1;
        }
    }

    /**
     * Modal yes/no dialog over the screen beneath it. Any action ends it, leaving pendingInput at
     * 1 or 2 and calling setFlagPaused, and the screen below reads the answer on its next update.
     * Queue id 51, which selects the alternative text, is the stage whose loadStageConfig case
     * loads resources 42 to 44.
     */
    public static final void showConfirm(int step) {
        if (step == 0) {
            pendingInput = 0;
            confirmText = 176;
            if (GameCanvas.inputQueue[(GameCanvas.queueHead + 1) % 32] == 51) {
                confirmText = 197;
            }
            GameCanvas.drawSpriteAt(-2, -3);
        }
        if (step == 1) {
            GameCanvas.hasInput();
            if (GameCanvas.actionKind != 0) {
                pendingInput = 1;
                if (GameCanvas.actionKind == 2) {
                    pendingInput = 2;
                }
                GameCanvas.setFlagPaused();
            }
        }
        if (step == 2) {
            // paint the screen underneath first, then the dialog over it
            int head = GameCanvas.queueHead;
            // queueHead moves one entry forward only while the screen below paints, then goes
            // back, so updates and later paints still address this dialog.
            GameCanvas.queueHead = (GameCanvas.queueHead + 1) % 32;
            GameCanvas.dispatchAction(2);
            GameCanvas.queueHead = head;
            GameCanvas.drawBox(27, 34, 154, 140);
            GameCanvas.spritesA[3].setFrame(3);
            GameCanvas.spritesA[3].drawWrapped(GameCanvas.graphics, GameCanvas.strings[confirmText], 104, 84, 134, 122, 0, true);
            GameCanvas.spritesA[1].setFrame(1);
            GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.strings[147], 30, 164, 20);
            GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.strings[148], 178, 164, 24);
            GameCanvas.drawPanel();
        }
    }

    /**
     * Five promotional pages: 0 to 2 with an image and text, 3 and 4 with text only; page 3 is
     * skipped when its link is missing. Step 0 clears save byte 18, which drives the main menu
     * badge. Activating a page with a link calls platformRequest, and when that returns true,
     * meaning the MIDlet must exit before the request is served, queue id 27 is pushed.
     */
    public static final void showMoreGames(int step) {
        if (step == 0) {
            GameCanvas.setSaveByte(18, 0);
            GameCanvas.saveRecords(true);
            GameCanvas.values = new int[6];
            GameCanvas.texts = new String[15];
            GameCanvas.values[0] = 0;
            images = new Image[3];
            try {
                // Only the current page's image is loaded. A resource that fails to load is
                // ignored and leaves the slot null.
                images[GameCanvas.values[0]] = Image.createImage("/" + spriteName(45 + GameCanvas.values[0]));
            } catch (Exception exception) {
            }
            flashOn = false;
            if (urls[GameCanvas.values[0]] != null && urls[GameCanvas.values[0]].indexOf("http://") >= 0) {
                GameCanvas.drawSpriteAt(-2, -3);
                urlActive = true;
            } else {
                urlActive = false;
                GameCanvas.drawSpriteAt(-2, -5);
            }
            GameCanvas.texts[0] = GameCanvas.strings[184];
            GameCanvas.texts[1] = GameCanvas.strings[185];
            GameCanvas.texts[2] = GameCanvas.strings[186];
            GameCanvas.texts[3] = GameCanvas.strings[191];
            GameCanvas.texts[4] = GameCanvas.strings[190];
            GameCanvas.texts[5] = GameCanvas.strings[178];
            GameCanvas.texts[6] = GameCanvas.strings[179];
            GameCanvas.texts[7] = GameCanvas.strings[180];
            GameCanvas.texts[8] = GameCanvas.strings[181];
            GameCanvas.texts[9] = GameCanvas.strings[182];
            GameCanvas.texts[10] = GameCanvas.strings[193];
            GameCanvas.texts[11] = GameCanvas.strings[194];
            GameCanvas.texts[12] = GameCanvas.strings[195];
            GameCanvas.texts[13] = GameCanvas.strings[196];
            GameCanvas.texts[14] = GameCanvas.strings[192];
            // values[3] and values[4] keep the width and line height of label 3 for the blink box
            // on the image pages; values[2] keeps the width of label 4 for the text pages.
            GameCanvas.spritesA[3].setLabel(GameCanvas.texts[3]);
            GameCanvas.values[3] = GameUtil.maxLineWidth;
            GameCanvas.values[4] = GameUtil.lineHeight;
            GameCanvas.spritesA[3].setLabel(GameCanvas.texts[4]);
            GameCanvas.values[2] = GameUtil.maxLineWidth;
        }
        if (step == 1) {
            GameCanvas.hasInput();
            // Confirm answer 2 clears bit 0 of pauseFlags, as in the main and pause menus.
            if (pendingInput > 0) {
                if (pendingInput == 2) {
                    GameCanvas.pauseFlags &= ~1;
                }
                pendingInput = 0;
            } else if (GameCanvas.actionKind == 1) {
                GameCanvas.hasQueued();
            } else if ((GameCanvas.actionKind == 2 || (GameCanvas.keysHeld & 262176) != 0) && urls[GameCanvas.values[0]] != null && urls[GameCanvas.values[0]].indexOf("http://") >= 0) {
                try {
                    // Exceptions from platformRequest are ignored, so a refused request leaves the
                    // page as it was.
                    if (GloftBRBO.instance.platformRequest(urls[GameCanvas.values[0]])) {
                        GameCanvas.enqueue(27);
                    }
                } catch (Exception exception) {
                }
            }
            if ((GameCanvas.keysHeld | GameCanvas.keysHeldAlt) != 0) {
                GameUtil.flag = false;
                int sound = 1;
                if ((GameCanvas.keysHeld & 32784) != 0) {
                    sound = 0;
                    // Pages wrap: left from 0 goes to 4, right from 4 goes to 0. Page 3 without a
                    // link is stepped over in the direction of travel.
                    if (--GameCanvas.values[0] < 0) {
                        GameCanvas.values[0] = 4;
                    }
                    // skip the page without a link
                    if (GameCanvas.values[0] == 3 && (urls[GameCanvas.values[0]] == null || urls[GameCanvas.values[0]].indexOf("http://") < 0)) {
                        GameCanvas.values[0]--;
                    }
                    // For image pages, every held image is dropped and garbage is collected before
                    // the new one loads, so at most one image is in memory.
                    if (GameCanvas.values[0] >= 0 && GameCanvas.values[0] <= 2) {
                        images[0] = null;
                        images[1] = null;
                        images[2] = null;
                        GameUtil.gcAndWait();
                        try {
                            images[GameCanvas.values[0]] = Image.createImage("/" + spriteName(45 + GameCanvas.values[0]));
                        } catch (Exception exception) {
                        }
                        GameUtil.gcAndWait();
                    }
                } else if ((GameCanvas.keysHeld & 65600) != 0) {
                    sound = 0;
                    if (++GameCanvas.values[0] >= 5) {
                        GameCanvas.values[0] = 0;
                    }
                    if (GameCanvas.values[0] == 3 && (urls[GameCanvas.values[0]] == null || urls[GameCanvas.values[0]].indexOf("http://") < 0)) {
                        GameCanvas.values[0]++;
                    }
                    if (GameCanvas.values[0] >= 0 && GameCanvas.values[0] <= 2) {
                        images[0] = null;
                        images[1] = null;
                        images[2] = null;
                        GameUtil.gcAndWait();
                        try {
                            images[GameCanvas.values[0]] = Image.createImage("/" + spriteName(45 + GameCanvas.values[0]));
                        } catch (Exception exception) {
                        }
                        GameUtil.gcAndWait();
                    }
                }
                if (sound != -1 && (GameCanvas.keysHeld & 274464) == 0) {
                    GameCanvas.setPrompt(sound);
                }
                // The soft keys and urlActive are re-evaluated on every key, so they follow the
                // page just reached.
                if (urls[GameCanvas.values[0]] != null && urls[GameCanvas.values[0]].indexOf("http://") >= 0) {
                    urlActive = true;
                    GameCanvas.drawSpriteAt(-2, -3);
                } else {
                    urlActive = false;
                    GameCanvas.drawSpriteAt(-2, -5);
                }
            }
            // values[1] counts updates; every sixth update flips flashOn and restarts the count.
            if (++GameCanvas.values[1] % 6 == 0) {
                flashOn = !flashOn;
                GameCanvas.values[1] = 0;
            }
        }
        if (step == 2) {
            if (GameCanvas.values[0] == 3) {
                GameCanvas.sprites[0].paintFrame(GameCanvas.graphics, 0, 104, 104, 0, 0, 0);
            } else {
                GameCanvas.sprites[0].paintFrame(GameCanvas.graphics, 1, 104, 104, 0, 0, 0);
            }
            GameCanvas.graphics.setColor(16711680);
            GameCanvas.spritesA[1].setFrame(0);
            if (GameCanvas.values[0] == 3) {
                GameCanvas.sprites[1].paintFrame(GameCanvas.graphics, 0, 104, 0, 0, 0, 0);
                if (GameCanvas.language == 1) {
                    GameCanvas.sprites[1].paintFrame(GameCanvas.graphics, 3, 104, 0, 0, 0, 0);
                }
                int y = 108;
                for (int i = 0; i < 5; i++) {
                    if (i == 1) {
                        GameCanvas.spritesA[3].setFrame(5);
                    } else {
                        GameCanvas.spritesA[3].setFrame(3);
                    }
                    GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[5 + i], 104, y, 17);
                    y += 11;
                }
                if (flashOn && urlActive) {
                    // The blinking link label is drawn only on visible blink frames of a page with
                    // a link, inside a box of the measured width plus 4 pixels.
                    GameCanvas.graphics.setClip(104 - GameCanvas.values[2] / 2 - 2, 186, GameCanvas.values[2] + 4, 9);
                    GameCanvas.graphics.fillRect(104 - GameCanvas.values[2] / 2 - 2, 186, GameCanvas.values[2] + 4, 9);
                    GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.texts[4], 104, 187, 17);
                }
            } else if (GameCanvas.values[0] == 4) {
                GameCanvas.sprites[2].paintFrame(GameCanvas.graphics, 0, 104, 0, 0, 0, 0);
                GameCanvas.spritesA[3].setFrame(5);
                GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[14], 104, 30, 17);
                int y = 108;
                for (int i = 0; i < 4; i++) {
                    if (i == 1) {
                        GameCanvas.spritesA[3].setFrame(5);
                    } else {
                        GameCanvas.spritesA[3].setFrame(3);
                    }
                    GameCanvas.spritesA[3].drawString(GameCanvas.graphics, GameCanvas.texts[10 + i], 104, y, 17);
                    y += 11;
                }
                if (flashOn && urlActive) {
                    GameCanvas.graphics.setClip(104 - GameCanvas.values[2] / 2 - 2, 186, GameCanvas.values[2] + 4, 9);
                    GameCanvas.graphics.fillRect(104 - GameCanvas.values[2] / 2 - 2, 186, GameCanvas.values[2] + 4, 9);
                    GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.texts[4], 104, 187, 17);
                }
            } else {
                GameCanvas.graphics.drawImage(images[GameCanvas.values[0]], 104, 2, 17);
                GameCanvas.spritesA[1].drawWrapped(GameCanvas.graphics, GameCanvas.texts[0 + GameCanvas.values[0]], 104, 189, 208, 37, 0, true);
                if (flashOn && urlActive) {
                    GameCanvas.graphics.setClip(104 - GameCanvas.values[3] / 2 - 2, 103 - (GameCanvas.values[4] >> 1), GameCanvas.values[3] + 4, GameCanvas.values[4]);
                    GameCanvas.graphics.fillRect(104 - GameCanvas.values[3] / 2 - 2, 103 - (GameCanvas.values[4] >> 1), GameCanvas.values[3] + 4, GameCanvas.values[4]);
                    GameCanvas.spritesA[1].drawString(GameCanvas.graphics, GameCanvas.texts[3], 104, 104, 3);
                }
            }
            GameCanvas.graphics.setClip(0, 0, 208, 208);
            // Side decorations from sprites[1] frames 2 and 1 are painted on every page at the
            // left and right edges, halfway down.
            GameCanvas.sprites[1].paintFrame(GameCanvas.graphics, 2, 0, 104, 0, 0, 0);
            GameCanvas.sprites[1].paintFrame(GameCanvas.graphics, 1, 208, 104, 0, 0, 0);
            GameCanvas.drawPanel();
        }
        if (step == 3) {
            images = null;
        }
    }
}
