/*
 * Runs the whole game from static state. run() drives a frame loop that repaints about every 80
 * ms, and paint() hands each frame to drawFrame. drawFrame calls the handler for the screen id at
 * the head of the inputQueue ring with a phase number: 0 on entry, 1 and 2 every frame, and 3 when
 * the screen finishes. Resources load one per loadNextStep call into sprite, string, table and
 * sound arrays, each read as a byte range out of a pack file chosen by id. Shared helpers cover
 * the sliding prompt panel, a countdown and answer timer, the power level and score of a round,
 * tile and piece puzzles, sound playback, key masks and a 488-byte save record kept in a record
 * store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All fields and nearly all methods are static; the instance side is the constructor, the platform
 * callbacks and keyToMask, which feed key bits and the frame loop into the static state.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Created on first use by drawFrame.
	 */
	public static GameScreens gameStage;
	public static MenuStage menuStage;
	/**
	 * Index of the next load step; resetAll sets it to 0, and a negative value makes loadNextStep
	 * skip the work of a step while still counting it.
	 */
	public static int loadStep;
	/**
	 * Sum of the six load counts, fixed when loadNextStep runs step 0.
	 */
	public static int loadStepCount;
	public static int packCount;
	/**
	 * Pairs of resource id and palette mask for sprites: entry k reads indices 2k and 2k+1, and
	 * spriteInfoA and bgPackList use the same layout for their arrays.
	 */
	public static int[] packList;
	public static GameUtil[] sprites;
	public static int spriteCountA;
	public static int[] spriteInfoA;
	public static GameUtil[] spritesA;
	public static int spriteCountB;
	public static int[] bgPackList;
	public static GameUtil[] spritesB;
	public static int objCount;
	/**
	 * One resource id per entry; loadNextStep stores each raw byte array in objs.
	 */
	public static int[] objInfo;
	public static Object[] objs;
	public static int dataCount;
	/**
	 * Resource ids for dataObjs; entries 0, 1 and 2 are not stored there but become strings,
	 * intTable and the parseData tables.
	 */
	public static int[] dataInfo;
	public static Object[] dataObjs;
	public static String[] strings;
	/**
	 * Unsigned 16-bit values read big-endian; startLevel and recordResult index it with per-screen
	 * rows.
	 */
	public static int[] intTable;
	/**
	 * Scratch slots shared by the puzzle helpers, e.g. values[102] grid side, values[121] chosen
	 * grid, values[10] piece count and values[32] swap count; clearTables drops it.
	 */
	public static int[] values;
	public static long[] times;
	public static String[] texts;
	/**
	 * Set by resetAll; while true, paintLoading shows a percentage of loadStepCount.
	 */
	public static boolean loadingDone;
	public static int soundCount;
	/**
	 * Resource ids of the sounds, loaded into objsC and moved to soundData by finishLoading;
	 * setPrompt indexes soundData and soundPriorities by the same number.
	 */
	public static int[] soundIds;
	public static Object[] objsC;
	public static int[] soundPriorities;
	public static int colorA;
	public static int colorB;
	/**
	 * Set by drawTextBox: the x where the horizontal axis ends and the y where the vertical axis
	 * tops out.
	 */
	public static int rangeEnd;
	public static int rangeStart;
	/**
	 * Timer mode read by updateState and drawState; stateTimeLimit is in seconds and stateElapsed
	 * in milliseconds.
	 */
	public static int stateKind;
	public static int stateTimeLimit;
	public static int stateElapsed;
	/**
	 * While true, updateState adds no frame time; startLevel sets it and updateTimer clears it
	 * when the countdown ends.
	 */
	public static boolean paused;
	/**
	 * Prompt panel phase: 0 hidden, 1 sliding up, 2 sliding the icon in, 3 showing text; promptX
	 * and promptY start at 81 and 45 and halve toward 1.
	 */
	public static int promptState = 0;
	public static int promptKind = 0;
	public static int promptX = 81;
	public static int promptY = 45;
	public static String promptText;
	public static int promptIcon;
	public static int promptFrame;
	/**
	 * Cursor rules for handleMove: bit 0 of keyBitsA wraps at the ends and bit 1 uses a two-column
	 * layout; with keyBitsA 0, only indices whose bit is set in keyMaskA can be chosen.
	 */
	public static int keyBitsA;
	public static int keyLimitA;
	public static int cursorIndex;
	public static int cursorPrev;
	public static int keyMaskA;
	/**
	 * Power changes kept in tenths: power is powerMin plus powerDelta / 10, held between powerLow
	 * and powerMax.
	 */
	public static int powerDelta;
	public static byte powerMin;
	public static byte powerLow;
	public static byte powerMax;
	/**
	 * Current level 0..99; drawHud shows it plus one.
	 */
	public static byte power;
	/**
	 * Window ends for the current power: lowRange is interpolated between minA and maxA, highRange
	 * between minB and maxB.
	 */
	public static int minA;
	public static int maxA;
	public static int minB;
	public static int maxB;
	public static int lowRange;
	public static int highRange;
	/**
	 * Milliseconds since the current target started, or -1 when none is being timed; tickTimer
	 * only adds frame time while it is 0 or more.
	 */
	public static int targetTick;
	public static int streak;
	/**
	 * 1 when the last answer came before lowRange, -1 when after highRange, 0 inside the window.
	 */
	public static int trendNow;
	public static int baseLow;
	public static int baseHigh;
	/**
	 * Per-level step sizes used outside mode 0, indexed by power / 34, so 0..33, 34..67 and 68..99
	 * pick entries 0, 1 and 2.
	 */
	public static int[] levelBonus = new int[3];
	/**
	 * Filled by readDate from Calendar; monthNow is 0-based and hourNow is the 12-hour field.
	 */
	public static int dayOfMonth;
	public static int yearNow;
	public static int monthNow;
	public static int hourNow;
	public static int amPm;
	/**
	 * Digits typed so far, built up by selectDigit.
	 */
	public static int keyBuffer;
	/**
	 * Shared counters for the puzzle helpers; a helper calls another only after its own loop over
	 * them has finished, as the shown callers do, since the callee resets them.
	 */
	public static int loopA = 0;
	public static int loopB = 0;
	public static int loopC = 0;
	public static int swapTmp = 0;
	public static int pickIndex = 0;
	/**
	 * Holds either a permutation of the five tile colors or, with -1 for absent ones, the set of
	 * colors a grid uses.
	 */
	public static int[] shuffleOrder = {0, 1, 2, 3, 4};
	/**
	 * Rows of first level, grid group, percent base and per-level step; shuffleBoard uses columns
	 * 0 and 1, buildRow columns 0, 2 and 3.
	 */
	public static int[][] rowTable = {{1, 0, 50, 3}, {11, 1, 42, 3}, {26, 2, 36, 2}, {41, 3, 30, 2}, {56, 4, 24, 2},
			{71, 5, 18, 2}, {86, 6, 10, 1}, {101, 6, 0, 0}};
	public static int stepA = 0;
	public static int tmpA = 0;
	public static int tmpB = 0;
	public static int tmpC = 0;
	public static int tmpD = 0;
	public static int posA = 0;
	public static int posB = 0;
	/**
	 * Number of distinct values initPieces draws from, indexed by values[10] - 3.
	 */
	public static int[] sizeTable = {4, 6, 8, 10, 10, 12};
	public static int[][] cellTable = {{1, 3, 1, 0}, {15, 3, 1, 1}, {22, 4, 1, 0}, {29, 4, 1, 1}, {34, 4, 1, 3},
			{38, 5, 2, 1}, {46, 5, 2, 3}, {47, 5, 1, 2}, {54, 6, 2, 1}, {61, 6, 2, 3}, {62, 6, 1, 3}, {70, 7, 3, 1},
			{74, 7, 3, 3}, {75, 7, 2, 3}, {80, 7, 1, 3}, {85, 8, 3, 3}, {91, 8, 2, 3}, {96, 8, 1, 3}, {101, 8, 1, 3}};
	/**
	 * Soft key icons for drawPanel; -1..-4 draw frames 0..3 and -5 draws nothing.
	 */
	public static int rightSoftKey;
	public static int leftSoftKey;
	/**
	 * Set by hasInput: 1 for mask 0x1000, 2 for mask 0x2000, else 0.
	 */
	public static int actionKind;
	/**
	 * Save record bytes: 7..12 a six-character text, 16 month and 17 day, 391 onward saved power
	 * per level, 441..442 unlock mask, 443 tip flag, 444..447 play counts, 448..451 save time in
	 * seconds.
	 */
	public static byte[] saveData = new byte[488];
	/**
	 * Countdown state for updateTimer: animTimer gathers frame time, timerLeft is milliseconds
	 * left and timerPhase the last cue given.
	 */
	public static int animTimer;
	public static int timerLeft;
	public static int pulseTimer;
	/**
	 * True while pulseReady is waiting; drawArrow then draws without its offset.
	 */
	public static boolean pulsing;
	public static int timerPhase;
	/**
	 * Selected index for moveCursor; -1 makes the next call start at the middle.
	 */
	public static int menuIndex;
	/**
	 * Read position inside the byte array parseData walks; readBytes and readShorts advance it.
	 */
	public static int dataPos = 0;
	public static byte[] elapsedTimeLevels;
	public static byte[] fewestToMostLevels;
	public static byte[] patternIndex;
	public static short[] patternTable;
	public static short[] delayTable;
	public static byte[] analogyFlags;
	public static byte[] rowOffsets;
	public static byte[][] puzzleGrids;
	public static short[] numberPathLevels;
	/**
	 * Index into strings of the tip text, and the scroll step passed to drawWrapped.
	 */
	public static int promptTextIdx;
	public static int promptIndex;
	public static int[] order;
	public static int[][] adjacency = {{3, 4, 5}, {7, 4, 1}, {7, 4, 1, 3}, {0, 4, 7, 5}, {0, 1, 2, 4},
			{0, 1, 2, 4, 7}, {7, 4, 1, 3, 5}, {6, 4, 2, 1, 0}, {0, 4, 7, 5, 2}};
	public static int[] stepValues = {0, 1, 2, 5, 9};
	/**
	 * Sine at 5 degree steps from 0 to 90, scaled by 1024.
	 */
	public static int[] sinTable;
	static String dateText;
	public static Graphics graphics;
	/**
	 * Bit 0 keeps the frame loop running; bit 1 is set while the canvas is hidden and stops frame
	 * work.
	 */
	public static int pauseFlags;
	public static long lastTime;
	public static long nowTime;
	/**
	 * Time since the previous frame in ms, set to 100 by run when above 300 or negative.
	 */
	public static long frameMillis;
	public static int frameCount;
	/**
	 * Ring of 32 slots in inputQueue: queueHead is the screen shown, queueTail the next free slot,
	 * queueCount the number of entries.
	 */
	public static int queueHead;
	public static int queueTail;
	public static int queueCount;
	/**
	 * Set to finish the current screen at the end of the frame; needsReload makes the next frame
	 * send phase 0.
	 */
	public static boolean redrawPending;
	public static boolean needsReload;
	public static int[] inputQueue;
	/**
	 * Set by enqueue so drawFrame moves the head back onto the inserted screen.
	 */
	public static boolean pendingPop;
	public static boolean keepHistory;
	public static int auxValue;
	/**
	 * keysPressed and keysReleased gather key events between frames; updateHeldKeys moves the
	 * press bits into keysHeld once per frame.
	 */
	public static int keysPressed;
	public static int keysReleased;
	public static int lastKey;
	public static int keyRepeat;
	public static int keysHeld;
	public static int keysHeldAlt;
	public static int unusedCounter;
	/**
	 * tickTimer needs it above 0, and hideNotify above 1, before queueing screen 26.
	 */
	public static int state;
	public static int nextState;
	public static int gameMode;
	public static int selectedLevel;
	public static int levelA;
	public static int levelB;
	public static int auxLevel;
	public static int language;
	public static int routeCode;
	public static int bestValue;
	public static boolean panelShown;
	/**
	 * Last score per level, written by saveLevel in mode 0.
	 */
	public static int[] scores;
	public static int tickCount;
	public static int missCount;
	public static int accumulator;
	/**
	 * 0..5 from rankForScore, 0 for the highest scores; setLine picks text and icon by it.
	 */
	public static int scoreTier;
	public static boolean optionFlag;
	public static int bestSlot;
	/**
	 * Unlock mask as read before checkBest changed it; drawBest lists only slots missing from it.
	 */
	public static int bestMask;
	private static Player player;
	static Object[] soundData;
	private static int soundIndex;
	/**
	 * Time of the last sound start; setPrompt starts nothing new within 500 ms of it.
	 */
	private static long soundTime;
	public static Random random;
	public static InputStream resStream;
	public static int resIndex;
	/**
	 * Pack index the stream belongs to, and how far into it the last read ended.
	 */
	public static int resOffset;
	public static boolean soundOn;
	public static boolean vibrateOn;
	/**
	 * Set by run before repaint and cleared by paint, so run waits until each frame is painted.
	 */
	public static boolean repaintPending;

	static {
		sinTable = new int[]{0, 89, 178, 265, 350, 433, 512, 587, 658, 724, 784, 839, 887, 928, 962, 989, 1008,
				1020, 1024};
		scores = new int[4];
		optionFlag = true;
		// -1 means no sound has been started.
		soundIndex = -1;
		soundTime = 0L;
		random = new Random();
		soundOn = true;
		vibrateOn = true;
	}

	// Pack index of each resource id
	public static final int spriteKind(int id) {
		switch (id) {
		case 0:
			return 0;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			return 1;
		case 13:
		case 14:
		case 15:
			return 2;
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
			return 3;
		case 23:
			return 4;
		case 24:
			return 5;
		case 25:
		case 26:
			return 6;
		case 27:
		case 28:
			return 7;
		case 29:
			return 8;
		case 30:
			return 9;
		case 31:
			return 10;
		case 32:
			return 11;
		case 33:
			return 12;
		case 34:
			return 13;
		case 35:
		case 36:
			return 14;
		case 37:
			return 15;
		case 38:
		case 39:
			return 16;
		case 40:
			return 17;
		case 41:
			return 18;
		case 42:
		case 43:
		case 44:
			return 19;
		case 45:
			return 20;
		case 46:
			return 21;
		case 47:
			return 22;
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
			return 23;
		default:
			return -1;
		}
	}

	// Pack file holding each resource id
	public static final String spriteName(int id) {
		switch (id) {
		case 0:
			return "SPRITES_GAMELOFT";
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			return "SPRITES_COMMON";
		case 13:
		case 14:
		case 15:
			return "SPRITES_BG";
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
			return "SPRITES_MENU";
		case 23:
			return "SPRITES_CLOCK";
		case 24:
			return "SPRITES_TILES";
		case 25:
		case 26:
			return "SPRITES_LEASTGREATEST";
		case 27:
		case 28:
			return "SPRITES_HOCUSPOCUS";
		case 29:
			return "SPRITES_BALANCE";
		case 30:
			return "SPRITES_TRAVELLING";
		case 31:
			return "SPRITES_MYSTERY";
		case 32:
			return "SPRITES_SHAPE_REFLECTION";
		case 33:
			return "SPRITES_ORDER";
		case 34:
			return "SPRITES_PRINT_PRESS";
		case 35:
		case 36:
			return "STRINGS";
		case 37:
			return "SPRITES_INTRO";
		case 38:
		case 39:
			return "SPRITES_GRADE";
		case 40:
			return "BALANCEDB";
		case 41:
			return "COMMON_DATA";
		case 42:
		case 43:
		case 44:
			return "SPRITES_IGP";
		case 45:
			return "IGP_1";
		case 46:
			return "IGP_2";
		case 47:
			return "IGP_3";
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
			return "COMMON_GAMESOUNDS";
		default:
			return "";
		}
	}

	// Byte size of each resource id inside its pack
	public static final int spriteWidth(int id) {
		switch (id) {
		case 0:
			return 11132;
		case 1:
			return 2692;
		case 2:
			return 2260;
		case 3:
			return 6258;
		case 4:
			return 2483;
		case 5:
			return 2353;
		case 6:
			return 200;
		case 7:
			return 3240;
		case 8:
			return 1766;
		case 9:
			return 14268;
		case 10:
			return 325;
		case 11:
			return 310;
		case 12:
			return 458;
		case 13:
			return 14274;
		case 14:
			return 2494;
		case 15:
			return 429;
		case 16:
			return 19519;
		case 17:
			return 800;
		case 18:
			return 632;
		case 19:
			return 9134;
		case 20:
			return 117;
		case 21:
			return 225;
		case 22:
			return 276;
		case 23:
			return 3509;
		case 24:
			return 6039;
		case 25:
			return 242;
		case 26:
			return 5276;
		case 27:
			return 691;
		case 28:
			return 5292;
		case 29:
			return 7385;
		case 30:
			return 5290;
		case 31:
			return 5956;
		case 32:
			return 1037;
		case 33:
			return 3408;
		case 34:
			return 6562;
		case 35:
			return 11992;
		case 36:
			return 11201;
		case 37:
			return 43570;
		case 38:
			return 2918;
		case 39:
			return 3466;
		case 40:
			return 778;
		case 41:
			return 1710;
		case 42:
			return 4832;
		case 43:
			return 8462;
		case 44:
			return 2055;
		case 45:
			return 14681;
		case 46:
			return 11074;
		case 47:
			return 8635;
		case 48:
			return 849;
		case 49:
			return 605;
		case 50:
			return 336;
		case 51:
			return 141;
		case 52:
			return 242;
		case 53:
			return 177;
		case 54:
			return 184;
		case 55:
			return 205;
		case 56:
			return 179;
		case 57:
			return 143;
		case 58:
			return 292;
		case 59:
			return 339;
		case 60:
			return 397;
		case 61:
		case 62:
			return 219;
		case 63:
			return 243;
		case 64:
			return 117;
		case 65:
			return 225;
		case 66:
			return 266;
		case 67:
			return 260;
		case 68:
			return 240;
		case 69:
			return 297;
		case 70:
			return 697;
		case 71:
			return 276;
		default:
			return -1;
		}
	}

	// Byte offset of each resource id inside its pack
	public static final int spriteHeight(int id) {
		// Within a pack each id starts where the previous one ends: id 2 begins at 2692, the size
		// of id 1, and id 3 at 2692 + 2260 = 4952.
		switch (id) {
		case 0:
		case 1:
			return 0;
		case 2:
			return 2692;
		case 3:
			return 4952;
		case 4:
			return 11210;
		case 5:
			return 13693;
		case 6:
			return 16046;
		case 7:
			return 16246;
		case 8:
			return 19486;
		case 9:
			return 21252;
		case 10:
			return 35520;
		case 11:
			return 35845;
		case 12:
			return 36155;
		case 13:
			return 0;
		case 14:
			return 14274;
		case 15:
			return 16768;
		case 16:
			return 0;
		case 17:
			return 19519;
		case 18:
			return 20319;
		case 19:
			return 20951;
		case 20:
			return 30085;
		case 21:
			return 30202;
		case 22:
			return 30427;
		case 23:
		case 24:
		case 25:
			return 0;
		case 26:
			return 242;
		case 27:
			return 0;
		case 28:
			return 691;
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
			return 0;
		case 36:
			return 11992;
		case 37:
		case 38:
			return 0;
		case 39:
			return 2918;
		case 40:
		case 41:
		case 42:
			return 0;
		case 43:
			return 4832;
		case 44:
			return 13294;
		case 45:
		case 46:
		case 47:
		case 48:
			return 0;
		case 49:
			return 849;
		case 50:
			return 1454;
		case 51:
			return 1790;
		case 52:
			return 1931;
		case 53:
			return 2173;
		case 54:
			return 2350;
		case 55:
			return 2534;
		case 56:
			return 2739;
		case 57:
			return 2918;
		case 58:
			return 3061;
		case 59:
			return 3353;
		case 60:
			return 3692;
		case 61:
			return 4089;
		case 62:
			return 4308;
		case 63:
			return 4527;
		case 64:
			return 4770;
		case 65:
			return 4887;
		case 66:
			return 5112;
		case 67:
			return 5378;
		case 68:
			return 5638;
		case 69:
			return 5878;
		case 70:
			return 6175;
		case 71:
			return 6872;
		default:
			return -1;
		}
	}

	/**
	 * Frees everything loaded and zeroes the load counts so callers can fill new lists before
	 * calling loadNextStep; spritesA, spritesB and dataObjs are kept and only replaced when their
	 * counts are positive again.
	 */
	public static final void resetAll() {
		for (int index = 0; sprites != null && index < sprites.length; index++) {
			if (sprites[index] != null)
				sprites[index].decodedPixelCache = null;
		}
		sprites = null;
		packList = null;
		objs = null;
		objInfo = null;
		clearTables();
		stopSound();
		releaseSound();
		soundCount = 0;
		objsC = null;
		soundPriorities = null;
		GameUtil.gcAndWait();
		loadStep = 0;
		spriteCountA = 0;
		spriteCountB = 0;
		packCount = 0;
		dataCount = 0;
		objCount = 0;
		soundCount = 0;
		loadingDone = true;
	}

	public static final void clearTables() {
		values = null;
		times = null;
		texts = null;
	}

	/**
	 * Does one step per call in the order spritesA, spritesB, sprites, data, objs and sounds, and
	 * returns true on the call that finishes the last step, after finishLoading. With counts 2, 1,
	 * 3, 1, 0 and 2 there are 9 steps: 0..1 fill spritesA, 2 spritesB, 3..5 sprites, 6 the string
	 * table and 7..8 the sounds.
	 */
	public static final boolean loadNextStep() {
		if (loadStep >= 0) {
			if (loadStep == 0) {
				// Arrays are made only on step 0, and a count of zero leaves the old array in
				// place.
				loadStepCount = spriteCountA + spriteCountB + packCount
						+ dataCount + objCount + soundCount;
				if (spriteCountA > 0)
					spritesA = new GameUtil[spriteCountA];
				if (spriteCountB > 0)
					spritesB = new GameUtil[spriteCountB];
				if (packCount > 0)
					sprites = new GameUtil[packCount];
				if (dataCount > 0)
					dataObjs = new Object[dataCount];
				if (objCount > 0)
					objs = new Object[objCount];
				if (soundCount > 0)
					objsC = new Object[soundCount];
			}
			// Only the final step asks readResource to close the pack stream.
			boolean bool = loadStep == loadStepCount - 1;
			if (loadStep < spriteCountA + spriteCountB + packCount) {
				int i_3_;
				int[] is;
				GameUtil[] gameutils;
				if (loadStep < spriteCountA) {
					i_3_ = loadStep;
					is = spriteInfoA;
					gameutils = spritesA;
				} else if (loadStep < spriteCountA + spriteCountB) {
					i_3_ = loadStep - spriteCountA;
					is = bgPackList;
					gameutils = spritesB;
				} else {
					i_3_ = loadStep - spriteCountA - spriteCountB;
					is = packList;
					gameutils = sprites;
				}
				int i_4_;
				// Sprite info holds pairs of resource id and palette mask. A negative id leaves
				// that entry null. Ids 2, 3 and 4 are set up with the flag true.
				if ((i_4_ = is[i_3_ << 1]) >= 0) {
					gameutils[i_3_] = new GameUtil(readResource(i_4_, bool), 0);
					if (i_4_ == 3 || i_4_ == 4 || i_4_ == 2)
						gameutils[i_3_].preparePalettes(is[(i_3_ << 1) + 1],
								true);
					else
						gameutils[i_3_].preparePalettes(is[(i_3_ << 1) + 1],
								false);
				}
				// After the last sprite of all three groups the shared pixel buffer is let go.
				if (loadStep == (spriteCountA + spriteCountB + packCount) - 1)
					GameUtil.releasePixelBuffer();
			} else if (loadStep < loadStepCount) {
				int i_11_;
				if ((i_11_ = loadStep - spriteCountA - spriteCountB
						- packCount) < dataCount) {
					int i_6_ = i_11_;
					int[] is = dataInfo;
					Object[] objects = dataObjs;
					int i_7_ = is[i_6_];
					// Data entry 0 becomes the string table (readInt gives the count, readString
					// each string), entry 1 becomes intTable, entry 2 goes to parseData through a
					// read that closes the stream, and any other entry is stored raw in dataObjs.
					if (i_11_ < dataCount && i_6_ == 0) {
						int i_8_;
						byte[] is_9_;
						strings = new String[i_8_ = readInt(is_9_ = readResource(
								i_7_, bool))];
						for (int i_10_ = 0; i_10_ < i_8_; i_10_++)
							strings[i_10_] = readString(is_9_, i_10_);
					} else if (i_11_ < dataCount && i_6_ == 1) {
						byte[] is_12_;
						int i_13_;
						// Two bytes per value, high byte first, so 0x01 0x2C gives 300.
						intTable = new int[(i_13_ = (is_12_ = readResource(
								i_7_, bool)).length) >> 1];
						for (int i_14_ = 0; i_14_ < i_13_; i_14_ += 2)
							intTable[i_14_ >> 1] = ((is_12_[i_14_] & 0xff) << 8)
									+ (is_12_[i_14_ + 1] & 0xff);
					} else if (i_11_ < dataCount && i_6_ == 2)
						parseData(readResource(i_7_, true));
					else
						objects[i_6_] = readResource(i_7_, bool);
				} else if (i_11_ < dataCount + objCount) {
					int i_6_ = i_11_ - dataCount;
					int[] is = objInfo;
					Object[] objects = objs;
					int i_7_ = is[i_6_];
					objects[i_6_] = readResource(i_7_, bool);
				} else {
					int i_6_ = i_11_ - dataCount - objCount;
					int[] is = soundIds;
					Object[] objects = objsC;
					int i_7_ = is[i_6_];
					objects[i_6_] = readResource(i_7_, bool);
				}
			}
		}
		// The counter advances even when loadStep was negative, so a negative start runs those
		// calls without loading anything.
		loadStep++;
		if (loadStep >= loadStepCount) {
			finishLoading();
			return true;
		}
		return false;
	}

	/**
	 * Draws a bar over a black 208 by 208 screen, a progress graphic whose frame is 3 plus step /
	 * 10, so 0..100 gives frames 3..13, and the step as a percent.
	 */
	public static final void paintLoading(Graphics graphics, int step) {
		graphics.setClip(0, 0, 208, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 208, 208);
		int margin = 0;
		graphics.setColor(16750848);
		graphics.fillRect(margin, 86, 208 - (margin << 1), 64);
		graphics.setColor(0);
		graphics.drawLine(margin, 87, 208 - (margin << 1), 87);
		graphics.drawLine(margin, 148, 208 - (margin << 1), 148);
		if (spritesA != null) {
			if (spritesA[0] != null) {
				spritesA[0].paintFrame(graphics, 0, 104, 104, 0, 0, 0);
				spritesA[0].paintFrame(graphics, 3 + step / 10, 104, 104, 0, 0, 0);
			}
			if (spritesA[1] != null) {
				spritesA[1].setFrame(1);
				spritesA[1].drawString(graphics, new StringBuffer().append("").append(
						step).append("%").toString(), 104, 104, 17);
			}
			// The caption needs the string table, which exists only after the data step that fills
			// strings.
			if (spritesA[1] != null && strings != null && strings[153] != null) {
				spritesA[1].setFrame(1);
				spritesA[1].drawString(graphics, strings[153], 104, 145, 3);
			}
		}
	}

	/**
	 * Shows loadStep as a percent of loadStepCount, capped at 100: 5 of 20 steps gives 25. When
	 * loadStepCount is 0 or less, loadStep + 4 is the divisor. When loadingDone is false, the raw
	 * loadStep is passed only when the next queued screen is 28 and the previous one 11.
	 */
	public static final void paintLoading(Graphics graphics) {
		if (loadingDone) {
			int total;
			if ((total = loadStepCount) <= 0)
				total = loadStep + 4;
			int percent;
			paintLoading(graphics,
					(percent = loadStep * 100 / total) <= 100 ? percent : 100);
		} else if (firstAction() == 28 && lastAction() == 11)
			paintLoading(graphics, loadStep);
	}

	/**
	 * Paints the background and a title band. On mini-game screens (id 14 or more) or when the
	 * options screen 26 comes next, a 34 px block on the left holds a sprite module and
	 * strings[72], and the text starts at x 42; otherwise it is centered at 104.
	 */
	public static final void drawTitle(Graphics graphics, String text) {
		int i = 0;
		int offY = 0;
		spritesA[3].setFrame(0);
		spritesA[1].setFrame(0);
		spritesB[0].paintFrame(graphics, 0, 104, 104, 0, 0, 0);
		if (inputQueue[queueHead] >= 14
				|| inputQueue[(queueHead + 1) % 32] == 26) {
			i = 34;
			spritesB[2].paintModule(graphics, 2, i, offY, 0);
		}
		graphics.setColor(colorA);
		graphics.fillRect(0, offY, i, 22);
		graphics.fillRect(i, offY + 0, 208 - i, 13);
		if (inputQueue[queueHead] >= 14
				|| inputQueue[(queueHead + 1) % 32] == 26)
			spritesA[1].drawString(graphics, strings[72], i / 2, offY + (0 - 1), 17);
		int i_19_ = 0;
		int i_20_ = i + 4 + 4;
		if (inputQueue[queueHead] < 14
				&& inputQueue[(queueHead + 1) % 32] != 26) {
			i_19_ = 1;
			i_20_ = 104;
		}
		spritesA[3].drawString(graphics, text, i_20_, offY + (2 - 0), i_19_);
	}

	// Draws the frame shifted by (dx, dy) on frames selected by the mask, unless pulsing
	public static final void drawArrow(GameUtil sprite, int frame, int x,
			int y, int dx, int dy, int mask) {
		// With mask 8 the offset applies while bit 3 of frameCount is set: 8 frames shifted, then
		// 8 frames in place.
		if ((frameCount & mask) != 0 && !pulsing)
			sprite.paintFrame(graphics, frame, x + dx, y + dy, 0, 0, 0);
		else
			sprite.paintFrame(graphics, frame, x, y, 0, 0, 0);
	}

	/**
	 * Draws the right or wrong mark for an answer; on a right one it adds a white box with one 7
	 * px line for a trend message and one for a streak that is a multiple of 5.
	 */
	public static final void finishStage(boolean bool) {
		graphics.setClip(0, 0, 208, 208);
		int i = 104;
		int i_26_ = 104;
		boolean bool_27_ = false;
		// Screen 17 falls through to the 21 case and so gets x 166 and y 54; screens 14, 15 and 25
		// use y 167; any other screen keeps the 104, 104 center.
		switch (inputQueue[queueHead]) {
		case 17:
			i = 166;
		case 21:
			i_26_ = 54;
			break;
		case 14:
		case 15:
		case 25:
			i_26_ = 167;
			break;
		}
		if (bool) {
			spritesA[4].paintFrame(graphics, 1, i, i_26_ - 15, 0, 0, 0);
			int i_28_ = trendNow;
			int i_29_ = streak;
			boolean bool_30_ = i_29_ > 0 && i_29_ % 5 == 0;
			int i_31_ = 0;
			if (i_28_ != 0)
				i_31_++;
			if (bool_30_)
				i_31_++;
			// Box height is lines times 7 plus 1: a trend and a streak of 10 give a 15 px box.
			if (i_31_ > 0) {
				graphics.setColor(16777215);
				i_26_++;
				graphics.fillRect(i - 32 - 8 - 2, i_26_, 84, i_31_ * 7 + 1);
				graphics.setColor(0);
				graphics.drawRect(i - 32 - 8 - 2, i_26_, 83, i_31_ * 7 + 1);
				spritesA[1].setFrame(1);
				i_26_++;
				if (i_28_ == -1) {
					spritesA[1].drawString(graphics, strings[126], i, i_26_, 17);
					i_26_ += 7;
				} else if (i_28_ == 1) {
					spritesA[1].drawString(graphics, strings[125], i, i_26_, 17);
					i_26_ += 7;
				}
				if (bool_30_) {
					String string = new StringBuffer().append("")
							.append(i_29_).toString();
					string = new StringBuffer().append(string).append(" ")
							.toString();
					string = new StringBuffer().append(string)
							.append(strings[127]).toString();
					spritesA[1].drawString(graphics, string, i, i_26_, 17);
				}
			}
		} else
			spritesA[4].paintFrame(graphics, 0, i, i_26_ - 15, 0, 0, 0);
	}

	/**
	 * Puts strings[73] in a white box sized from GameUtil's line metrics, then sets both soft key
	 * icons to -5, which drawPanel leaves blank.
	 */
	public static final void drawTimer() {
		graphics.setClip(0, 0, 208, 208);
		spritesA[2].setFrame(2);
		spritesA[2].setLabel(strings[73]);
		graphics.setColor(16777215);
		graphics.fillRect(104 - GameUtil.maxLineWidth, 104 - GameUtil.lineHeight,
				GameUtil.maxLineWidth << 1, GameUtil.lineHeight << 1);
		graphics.setColor(0);
		graphics.drawRect(104 - GameUtil.maxLineWidth, 104 - GameUtil.lineHeight,
				(GameUtil.maxLineWidth << 1) - 1, (GameUtil.lineHeight << 1) - 1);
		spritesA[2].drawString(graphics, strings[73], 104, 104, 3);
		drawSpriteAt(-5, -5);
	}

	// Pulses between two RGB colors over time
	public static final int blend(int from, int to) {
		int phase;
		// currentTimeMillis >> 3 counts 8 ms units; modulo 128 and folded above 64, it ramps 0..64
		// and back over about a second. Weights are out of 100, so at 64 a channel going from 0 to
		// 200 reaches 128, and the target color is never fully reached.
		if ((phase = (int) ((System.currentTimeMillis() >> 3) % 128L)) > 64)
			phase = 128 - phase;
		return (((((from & 0xff0000) >> 16) * (100 - phase) + ((to & 0xff0000) >> 16) * phase)
				/ 100 << 16)
				| ((((from & 0xff00) >> 8) * (100 - phase) + ((to & 0xff00) >> 8) * phase) / 100 << 8)
				| (((from & 0xff) >> 0) * (100 - phase) + ((to & 0xff) >> 0) * phase) / 100);
	}

	public static final void drawTextBox(int i, int i_35_, int i_36_, int i_37_,
			boolean bool, boolean bool_38_, int i_39_, int i_40_, int i_41_,
			int i_42_, boolean bool_43_, int i_44_, int i_45_, String string,
			String string_46_) {
		// Axes reach i_41_ past the right and i_42_ above the top; the ends are kept in rangeEnd
		// and rangeStart for callers.
		rangeEnd = i + i_36_ + i_41_;
		rangeStart = i_35_ - i_37_ - i_42_;
		if (bool_43_) {
			graphics.setColor(-1);
			graphics.fillRect(i, i_35_ - i_37_ - 2, i_36_ + 3, i_37_ + 2);
			graphics.setColor(11331071);
			int i_47_;
			for (i_47_ = 0; i_47_ <= i_39_; i_47_++)
				graphics.drawLine(i + 1 + i_36_ / i_39_ * i_47_,
						i_35_ - 1, i + 1 + i_36_ / i_39_ * i_47_,
						i_35_ - i_37_ - 1);
			for (i_47_ = 0; i_47_ <= i_40_; i_47_++) {
				graphics.setColor(11331071);
				graphics.drawLine(i + 1, i_35_ - 1 - i_37_ / i_40_ * i_47_,
						i + i_36_, i_35_ - 1 - i_37_ / i_40_ * i_47_);
				// A zero-length black line marks each grid crossing on this row.
				graphics.setColor(0);
				for (int i_48_ = 0; i_48_ <= i_39_; i_48_++)
					graphics.drawLine(i + 1 + i_36_ / i_39_ * i_48_,
							i_35_ - 1 - i_37_ / i_40_ * i_47_,
							i + 1 + i_36_ / i_39_ * i_48_,
							i_35_ - 1 - i_37_ / i_40_ * i_47_);
			}
		}
		graphics.setColor(0);
		graphics.drawLine(i - 1, i_35_ + 1, i - 1, rangeStart);
		graphics.drawLine(i - 1, i_35_ + 1, rangeEnd, i_35_ + 1);
		graphics.drawLine(rangeEnd - 1, i_35_, rangeEnd - 1, i_35_ + 2);
		graphics.drawLine(rangeEnd - 2, i_35_ - 1, rangeEnd - 2,
				i_35_ + 3);
		graphics.drawLine(i - 2, rangeStart + 1, i, rangeStart + 1);
		graphics.drawLine(i - 3, rangeStart + 2, i + 1, rangeStart + 2);
		graphics.setColor(9348032);
		int i_49_;
		if (bool) {
			spritesA[1].setFrame(1);
			for (i_49_ = 0; i_49_ <= i_39_; i_49_++) {
				graphics.fillRect(i + 1 + i_49_ * (i_36_ / i_39_),
						i_35_ + 3, 1, 2);
				if (i_44_ >= 0)
					spritesA[1].drawNumber(graphics, i_44_ + i_49_,
							i + 1 + i_49_ * (i_36_ / i_39_), i_35_ + 6,
							17);
			}
			spritesA[3].setFrame(1);
			spritesA[3].drawString(graphics, string, rangeEnd + 1, i_35_ + 1, 6);
		}
		if (bool_38_) {
			spritesA[1].setFrame(1);
			for (i_49_ = 0; i_49_ <= i_40_; i_49_++) {
				graphics.fillRect(i - 4,
						i_35_ - 1 - i_49_ * (i_37_ / i_40_), 2, 1);
				if (i_49_ > 0) {
					// Style 1 counts sprite frames down from 9 as rows go up; style 2 labels rows
					// 20, 40, 60 and so on.
					if (i_45_ == 1)
						sprites[0].paintFrame(graphics, 10 - i_49_,
								i - 4 - 1 - 6,
								i_35_ - 1 - i_49_ * (i_37_ / i_40_), 0, 0,
								0);
					else if (i_45_ == 2)
						spritesA[1].drawNumber(graphics, 20 + (i_49_ - 1) * 20,
								i - 4 - 1,
								i_35_ - i_49_ * (i_37_ / i_40_), 10);
				}
			}
			spritesA[3].drawString(graphics, string_46_, i - 1,
					rangeStart - 1, 33);
		}
	}

	/**
	 * Draws the description of the chosen level on an orange panel, with heading strings[152] plus
	 * the level name and body text at 128 + selectedLevel * 3 + levelA. Returns true while
	 * drawWrapped reports more text past scroll, so the caller moves to the next scroll step.
	 */
	public static final boolean resultPanel(int scroll) {
		graphics.setClip(0, 0, 208, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 208, 208);
		int margin = 0;
		graphics.setColor(16750848);
		graphics.fillRect(margin, 13, 208 - (margin << 1), 96 + 96 - 11);
		graphics.setColor(0);
		graphics.drawLine(margin, 13 + margin + 1, 208 - (margin << 1),
				13 + margin + 1);
		graphics.drawLine(margin, 192, 208 - (margin << 1), 192);
		spritesA[1].setFrame(0);
		drawIcon(spritesA[1], 104, 195, 17);
		spritesA[1].setFrame(1);
		spritesA[1].drawString(graphics,
				new StringBuffer().append(strings[152]).append(
						strings[47 + selectedLevel]).toString(),
				104, 20, 17);
		spritesA[3].drawString(graphics, strings[selectedLevel * 3 + levelA + 0], 104, 34, 17);
		if (spritesA[1].drawWrapped(graphics, strings[128 + selectedLevel * 3 + levelA], 104, 115, 208,
				130, scroll, true) > 0)
			return true;
		return false;
	}

	public static final void setTimer(int kind, int seconds) {
		stateKind = kind;
		stateTimeLimit = seconds;
		stateElapsed = 0;
	}

	/**
	 * Only kind 1 is timed. Remaining seconds are limit - elapsed / 1000. Warning sounds are
	 * requested every frame, and setPrompt's throttle keeps them from restarting. Elapsed time
	 * only grows while not paused. Returns true once elapsed passes limit * 1000 ms.
	 */
	public static final boolean updateState() {
		// Example: a 60 s limit after 47500 ms gives 60 - 47 = 13 s left, inside the 15 s warning
		// band.
		int secondsLeft = stateTimeLimit - stateElapsed / 1000;
		switch (stateKind) {
		case 1:
			if (secondsLeft <= 5)
				setPrompt(0);
			else if (secondsLeft <= 15)
				setPrompt(1);
			if (!paused)
				stateElapsed += frameMillis;
			if (stateElapsed > stateTimeLimit * 1000) {
				setPrompt(2);
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Shows seconds left as two digit frames (16 plus the digit) for kinds 1..3. At 15 s or less
	 * the frame set changes and the digits blink, hidden whenever bit 9 of stateElapsed is clear,
	 * so off and on for 512 ms each. Kinds 2 and 3 are drawn but never counted down by
	 * updateState.
	 */
	public static final void drawState() {
		boolean bool;
		switch (stateKind) {
		default:
			break;
		case 1:
		case 2:
		case 3:
			int i;
			if ((i = stateTimeLimit - stateElapsed / 1000) < 0)
				i = 0;
			bool = false;
			if (i <= 15) {
				spritesA[2].setFrame(2);
				if ((stateElapsed & 0x200) == 0)
					bool = true;
			} else
				spritesA[2].setFrame(3);
			if (!bool) {
				spritesA[2].paintFrame(graphics, 16 + i / 10, 2, 5, 0, 0, 0);
				spritesA[2].paintFrame(graphics, 16 + i % 10, 17, 5, 0, 0, 0);
			}
			break;
		case 0:
			break;
		}
	}

	public static final boolean isIdle() {
		if (promptState != 0)
			return false;
		return true;
	}

	/**
	 * Style 1 picks one of three lines for scoreTier, strings 107 + 3 * tier + 0..2, with icon 1
	 * for tier 0, 2 for tiers 1 and 2, and the tier itself above that; tier 4 gives strings
	 * 119..121 and icon 4. Other styles show msg with no icon. A hidden panel starts sliding in,
	 * while a panel already showing keeps its position.
	 */
	public static final void setLine(int style, String msg) {
		promptKind = style;
		promptFrame = 0;
		GameUtil.flag = false;
		if (promptKind == 1) {
			int stringIndex = 107 + 3 * scoreTier + (random.nextInt() & 0xff) % 3;
			promptText = strings[stringIndex];
			if (scoreTier == 0)
				promptIcon = 1;
			else if (scoreTier == 1 || scoreTier == 2)
				promptIcon = 2;
			else
				promptIcon = 3 + scoreTier - 3;
		} else {
			promptText = msg;
			promptIcon = 0;
		}
		switch (promptState) {
		case 0:
			promptState = 1;
		default:
			break;
		}
	}

	/**
	 * Hides the prompt and puts its offsets back to the start of the slide.
	 */
	public static final void nextState() {
		promptX = 81;
		promptY = 45;
		promptState = 0;
	}

	// Slides the prompt in: first vertically, then horizontally
	public static final void stepPrompt() {
		if (promptState != 0) {
			switch (promptState) {
			case 1:
				if (promptY == 1) {
					promptState = 2;
					return;
				}
				// From 45 it goes 22, 11, 5, 2, 1, and the call after reaching 1 moves to phase 2;
				// promptX halves from 81 the same way.
				promptY >>= 1;
				return;
			case 2:
				if (promptX == 1) {
					promptState = 3;
					return;
				}
				promptX >>= 1;
				break;
			default:
				break;
			}
		}
	}

	public static final void drawPrompt() {
		if (promptState != 0) {
			graphics.setColor(0);
			if (promptState >= 1) {
				// promptY 45 puts the edge line at y 208, off screen, and promptY 1 at 164.
				spritesB[1].paintFrame(graphics, 1, 104, 208 - (45 - promptY), 0, 0, 0);
				graphics.drawLine(0, 208 - (45 - promptY), 208, 208 - (45 - promptY));
			}
			if (promptState >= 2) {
				// The icon slides from x -80 when promptX is 81 to x 0 when it is 1.
				spritesA[6].paintFrame(graphics, promptIcon, -80 + (81 - promptX), 164, 0, 0, 0);
				graphics.drawLine(0, 207, 208, 207);
			}
			graphics.drawLine(0, 208 - (45 - promptY), 208, 208 - (45 - promptY));
			if (promptState == 3) {
				GameUtil.flag = false;
				spritesA[1].setFrame(1);
				// promptFrame scrolls while drawWrapped reports more text and goes back to 0 once
				// all of it has been shown.
				if (spritesA[1].drawWrapped(graphics, promptText, 149, 186, 117, 43, promptFrame,
						true) > 0)
					promptFrame++;
				else
					promptFrame = 0;
			}
		}
	}

	public static final void setRange(int flags, int limit, int index, int mask) {
		keyBitsA = flags;
		keyLimitA = limit;
		cursorIndex = index;
		keyMaskA = mask;
	}

	/**
	 * Moves cursorIndex by key groups from keyToMask: 0x4004 and 0x20100 step back and forward by
	 * one, or by two in two-column mode; 0x8010 and 0x10040 step back and forward, or switch
	 * column in two-column mode. At the ends it wraps when bit 0 of keyBitsA is set and clamps
	 * otherwise. A move plays sound 1 and a blocked move sound 2. Returns true only for the
	 * 0x40020 group; cursorPrev keeps the index left behind.
	 */
	public static final boolean handleMove() {
		if ((keysHeld | keysHeldAlt) != 0) {
			int i = cursorIndex;
			boolean bool = false;
			if ((keysHeld & 0x4004) != 0) {
				bool = true;
				if (keyBitsA == 0) {
					// Skips indices whose bit in keyMaskA is clear; running off the end restores
					// the old index and counts as blocked.
					do {
						if (--cursorIndex < 0) {
							cursorIndex = i;
							bool = false;
							break;
						}
					} while ((1 << cursorIndex & keyMaskA) == 0);
				} else
					cursorIndex--;
				if ((keyBitsA & 0x2) != 0) {
					// Stepping back from the last index takes a single step when the cursor came
					// from the index just above, so it returns where it was.
					if (i != keyLimitA - 1 || cursorPrev != cursorIndex)
						cursorIndex--;
				}
			} else if ((keysHeld & 0x20100) != 0) {
				bool = true;
				if (keyBitsA == 0) {
					do {
						if (++cursorIndex >= keyLimitA) {
							cursorIndex = i;
							bool = false;
							break;
						}
					} while ((1 << cursorIndex & keyMaskA) == 0);
				} else
					cursorIndex++;
				if ((keyBitsA & 0x2) != 0)
					cursorIndex++;
			} else if ((keysHeld & 0x8010) != 0) {
				bool = true;
				if ((keyBitsA & 0x2) != 0 && (cursorIndex & 0x1) == 0) {
					if ((keyBitsA & 0x1) != 0)
						cursorIndex++;
					else
						bool = false;
				} else if (keyBitsA == 0) {
					do {
						if (--cursorIndex < 0) {
							cursorIndex = i;
							bool = false;
							break;
						}
					} while ((1 << cursorIndex & keyMaskA) == 0);
				} else
					cursorIndex--;
			} else if ((keysHeld & 0x10040) != 0) {
				bool = true;
				if ((keyBitsA & 0x2) != 0) {
					if ((cursorIndex & 0x1) != 0) {
						if ((keyBitsA & 0x1) != 0)
							cursorIndex--;
						else
							bool = false;
					} else if (cursorIndex == 4)
						bool = false;
					else
						cursorIndex++;
				} else if (keyBitsA == 0) {
					do {
						if (++cursorIndex >= keyLimitA) {
							cursorIndex = i;
							bool = false;
							break;
						}
					} while ((1 << cursorIndex & keyMaskA) == 0);
				} else
					cursorIndex++;
			} else if ((keysHeld & 0x40020) != 0)
				return true;
			// Example in two-column mode without wrap, limit 6, index 4: the 0x20100 group adds 2
			// to reach 6, which counts as blocked and clamps to 5.
			if (cursorIndex >= keyLimitA) {
				if ((keyBitsA & 0x1) != 0) {
					cursorIndex = 0;
					bool = true;
				} else {
					if (cursorIndex == 6)
						bool = false;
					cursorIndex = keyLimitA - 1;
				}
			} else if (cursorIndex < 0) {
				if ((keyBitsA & 0x1) != 0) {
					cursorIndex = keyLimitA - 1;
					bool = true;
				} else {
					if (cursorIndex == -2)
						bool = false;
					cursorIndex = 0;
				}
			}
			if (!GameScreens.fromPauseMenu)
				if (bool)
					setPrompt(1);
				else if (actionKind == 0 && keysHeldAlt == 0)
					setPrompt(2);
			if (i != cursorIndex)
				cursorPrev = i;
		}
		return false;
	}

	/**
	 * Returns a greeting chosen by randRange(0, 5): cases 0..2 take one of strings 216..219, case
	 * 3 compares today with the month and day saved at 16 and 17, case 4 reports hours since the
	 * save time at 448, and case 5 picks by time of day.
	 */
	public static final String buildDate() {
		switch (randRange(0, 5)) {
		case 4:
			// Only when a save time exists and at least 7200 s have passed (the hour count must
			// exceed 1); otherwise it falls through to case 2.
			if (readSlotInt(448) != 0) {
				int i;
				int i_68_;
				if ((i_68_ = (i = (int) (System.currentTimeMillis() / 1000L))
						- readSlotInt(448)) / 3600 > 1)
					return new StringBuffer().append(strings[227]).append(i_68_ / 3600)
							.append(strings[228]).append(strings[230]).toString();
			}
		case 2:
			return strings[randRange(216, 219)];
		case 3:
			// The same day and month as saved gives strings 221 + text + 224; a saved day at least
			// 2 days later in the same month gives a countdown, worded with 222 and 225 when 5 or
			// more days away and with 223 and 226 otherwise.
			if ((byte) dayOfMonth == readSlotByte(17)
					&& (byte) monthNow + 1 == readSlotByte(16))
				return new StringBuffer().append(strings[221])
						.append(getSaveString(7)).append(strings[224])
						.toString();
			if ((byte) dayOfMonth + 1 < readSlotByte(17)
					&& (byte) monthNow + 1 == readSlotByte(16)) {
				if ((byte) dayOfMonth + 4 < readSlotByte(17))
					return new StringBuffer().append(strings[221])
							.append(getSaveString(7)).append(strings[222])
							.append(readSlotByte(17) - dayOfMonth)
							.append(strings[225]).toString();
				return new StringBuffer().append(strings[221])
						.append(getSaveString(7)).append(strings[223])
						.append(readSlotByte(17) - dayOfMonth)
						.append(strings[226]).toString();
			}
			return strings[randRange(216, 219)];
		case 5:
			String string;
			// Calendar.AM_PM is 0 for the morning: before 6 it uses strings[233] alone, later
			// strings[231] plus the saved text; in the afternoon, hours up to 10 use strings[232]
			// plus the text and later ones strings[233].
			if (amPm == 0) {
				string = strings[hourNow < 6 ? 233 : 231];
				if (hourNow >= 6)
					string = new StringBuffer().append(string)
							.append(getSaveString(7)).toString();
			} else {
				string = strings[hourNow > 10 ? 233 : 232];
				if (hourNow <= 10)
					string = new StringBuffer().append(string)
							.append(getSaveString(7)).toString();
			}
			return string;
		case 0:
		case 1:
			return strings[randRange(216, 219)];
		default:
			return "";

		}
	}

	/**
	 * Reads the current mini-game's row from intTable at 3 + intTable[1] + intTable[2] * (screen
	 * id - 14); if intTable[1] were 5 and intTable[2] 12, screen 15 would read fields from 20,
	 * with minA at 28. Fields 0..2 are mode 0 step sizes, 3..5 levelBonus, 6..7 score base and
	 * 8..11 window ends.
	 */
	public static final void startLevel() {
		stateElapsed = 0;
		paused = true;
		minA = intTable[3 + intTable[1] + intTable[2]
				* (inputQueue[queueHead] - 14) + 8];
		maxA = intTable[3 + intTable[1] + intTable[2]
				* (inputQueue[queueHead] - 14) + 9];
		minB = intTable[3 + intTable[1] + intTable[2]
				* (inputQueue[queueHead] - 14) + 10];
		maxB = intTable[3 + intTable[1] + intTable[2]
				* (inputQueue[queueHead] - 14) + 11];
		baseLow = intTable[3 + intTable[1] + intTable[2]
				* (inputQueue[queueHead] - 14) + 6];
		baseHigh = intTable[3 + intTable[1] + intTable[2]
				* (inputQueue[queueHead] - 14) + 7];
		levelBonus[0] = intTable[3 + intTable[1] + intTable[2]
				* (inputQueue[queueHead] - 14) + 3];
		levelBonus[1] = intTable[3 + intTable[1] + intTable[2]
				* (inputQueue[queueHead] - 14) + 4];
		levelBonus[2] = intTable[3 + intTable[1] + intTable[2]
				* (inputQueue[queueHead] - 14) + 5];
		powerDelta = 0;
		targetTick = -1;
		streak = 0;
		tickCount = 0;
		missCount = 0;
		accumulator = 0;
		// Mode 0 starts 5 below the saved level, with a floor 5 lower and a ceiling 20 higher;
		// with no saved level this gives 0..15 after clamping. Other modes fix power to a third of
		// the range: levelB 1 gives 33..65.
		if (gameMode == 0) {
			powerMin = -5;
			if (saveData[436] > 0)
				powerMin = (byte) (saveData[391 + saveData[436] * 5 + selectedLevel]
						- 5);
			powerLow = (byte) (powerMin - 5);
			powerMax = (byte) (powerMin + 20);
		} else {
			powerMin = (byte) (levelB * 100 / 3);
			powerLow = powerMin;
			powerMax = (byte) ((levelB + 1) * 100 / 3 - 1);
		}
		if (powerMin < 0)
			powerMin = 0;
		if (powerLow < 0)
			powerLow = 0;
		if (powerMax >= 100)
			powerMax = 99;
		power = powerMin;
		lowRange = minA + power * (maxA - minA) / 100;
		highRange = minB + power * (maxB - minB) / 100;
		scoreTier = 5;
		// 3999 is below 4000, so the first updateTimer call gives the first cue right away.
		timerLeft = 3999;
		pulseTimer = 0;
		timerPhase = 0;
	}

	/**
	 * Clips to -127..100 before the byte cast so the value cannot wrap, then to
	 * powerLow..powerMax.
	 */
	public static final void setLevelClamped(int value) {
		if (value > 100)
			value = 100;
		if (value < -127)
			value = -127;
		power = (byte) value;
		if (power < powerLow)
			power = powerLow;
		else if (power > powerMax)
			power = powerMax;
	}

	/**
	 * Scores one answer. A right answer takes a step chosen by power, scales it by intTable[3] or
	 * intTable[4] percent when targetTick fell before or after the window, and by intTable[5..7]
	 * percent at streaks 5..9, 10..14 and 15 on; the score grows by the base for this power times
	 * intTable[9], intTable[10] or 100 percent. A wrong one subtracts the unscaled step and the
	 * full base, resets the streak and vibrates. Power then becomes powerMin + powerDelta / 10:
	 * powerMin 20 and powerDelta 25 give 22.
	 */
	public static final void recordResult(boolean bool) {
		int i = 0;
		int i_84_ = 0;
		if (bool) {
			if (gameMode == 0) {
				if (power <= 33)
					i += intTable[3 + intTable[1] + intTable[2]
							* (inputQueue[queueHead] - 14) + 0];
				else if (power <= 66)
					i += intTable[3 + intTable[1] + intTable[2]
							* (inputQueue[queueHead] - 14) + 1];
				else
					i += intTable[3 + intTable[1] + intTable[2]
							* (inputQueue[queueHead] - 14) + 2];
			} else
				i += levelBonus[power / 34];
			int i_85_ = -1;
			int i_86_;
			if (targetTick < lowRange) {
				trendNow = 1;
				i = intTable[3] * i / 100;
				i_86_ = intTable[9];
				if (stateTimeLimit - stateElapsed / 1000 > 15) {
					// stopSound clears the player, so setPrompt skips its priority check for this
					// cue.
					stopSound();
					i_85_ = 7;
				}
			} else if (targetTick > highRange) {
				trendNow = -1;
				i = intTable[4] * i / 100;
				i_86_ = intTable[10];
			} else {
				trendNow = 0;
				i_86_ = 100;
				if (stateTimeLimit - stateElapsed / 1000 > 15)
					i_85_ = 6;
			}
			streak++;
			if (streak >= 5)
				if (streak < 10)
					i = intTable[5] * i / 100;
				else if (streak < 15)
					i = intTable[6] * i / 100;
				else
					i = intTable[7] * i / 100;
			int i_87_;
			// Streak cues: 5 plays sound 8, 10 sound 9, and 15 or more sound 10; like the other
			// cues they only play while more than 15 s remain.
			if ((i_87_ = stateTimeLimit - stateElapsed / 1000) > 15
					&& streak % 5 == 0
					&& stateTimeLimit - stateElapsed / 1000 > 15)
				i_85_ = 8 + (streak > 15 ? 2 : streak / 5 - 1);
			if (i_85_ >= 0)
				setPrompt(i_85_);
			tickCount++;
			accumulator += (baseLow + (baseHigh - baseLow) * power / 100)
					* i_86_ / 100;
		} else {
			if (gameMode == 0) {
				if (power <= 33)
					i -= intTable[3 + intTable[1] + intTable[2]
							* (inputQueue[queueHead] - 14) + 0];
				else if (power <= 66)
					i -= intTable[3 + intTable[1] + intTable[2]
							* (inputQueue[queueHead] - 14) + 1];
				else
					i -= intTable[3 + intTable[1] + intTable[2]
							* (inputQueue[queueHead] - 14) + 2];
			} else
				i -= levelBonus[power / 34];
			missCount++;
			streak = 0;
			accumulator -= baseLow + (baseHigh - baseLow) * power / 100;
			// The score never drops below 0.
			if (accumulator < 0)
				accumulator = 0;
			if (stateTimeLimit - stateElapsed / 1000 > 15)
				setPrompt(5);
			vibrate();
		}
		powerDelta += i;
		setLevelClamped(powerMin + powerDelta / 10);
		lowRange = minA + power * (maxA - minA) / 100;
		highRange = minB + power * (maxB - minB) / 100;
		targetTick = -1;
		scoreTier = rankForScore(accumulator);
	}

	/**
	 * Tiers of 200 points from the top: 750 lands in tier 2.
	 */
	public static final int rankForScore(int score) {
		if (score >= 1000)
			return 0;
		if (score >= 800)
			return 1;
		if (score >= 600)
			return 2;
		if (score >= 400)
			return 3;
		if (score >= 200)
			return 4;
		return 5;
	}

	/**
	 * Counts answer time only while a target is active; in a screen with state above 0, the 0x2000
	 * soft key puts the options screen 26 in front.
	 */
	public static final void tickTimer() {
		if (targetTick >= 0)
			targetTick += frameMillis;
		if (state > 0 && hasInput() && actionKind == 2)
			enqueue(26);
	}

	public static final void drawHud() {
		spritesA[3].setFrame(0);
		// power is 0-based, so 0..99 shows as 1..100.
		spritesA[3].drawNumber(graphics, power + 1, 206, 2, 8);
		spritesA[3].drawString(graphics, strings[177], 190, 2, 8);
		if (!GameScreens.fromPauseMenu)
			drawPanel();
	}

	public static final void saveLevel() {
		if (gameMode == 0) {
			// Only mode 0 keeps results, at byte 391 + level.
			saveData[391 + selectedLevel] = power;
			scores[selectedLevel] = accumulator;
		}
	}

	public static final void readDate() {
		Calendar calendar;
		// Calendar fields 5, 1, 2, 10 and 9 are day of month, year, month from 0, the 12-hour hour
		// and AM/PM.
		dayOfMonth = (calendar = Calendar.getInstance()).get(5);
		yearNow = calendar.get(1);
		monthNow = calendar.get(2);
		hourNow = calendar.get(10);
		dateText = formatDate();
		amPm = calendar.get(9);
	}

	public static final void stampTime() {
		// Seconds since the epoch, kept at bytes 448..451 for buildDate.
		setSaveInt(448, (int) (System.currentTimeMillis() / 1000L));
	}

	public static final String formatDate() {
		// Month names start at strings[75]; the result is the month name, a space, the day, a
		// comma and space, and the year.
		String text = strings[75 + monthNow - 0];
		text = new StringBuffer().append(text).append(" ")
				.toString();
		text = new StringBuffer().append(text).append(dayOfMonth)
				.toString();
		text = new StringBuffer().append(text).append(", ")
				.toString();
		text = new StringBuffer().append(text).append(yearNow)
				.toString();
		return text;
	}

	public static final void setSelection(int value) {
		keyBuffer = value;
	}

	/**
	 * Bits 0..9 of keysHeld are the digit keys 0..9 in keyToMask. The digit is appended, and a
	 * result at or above limit restarts from that digit: with limit 32, 3 then 5 gives 5. Returns
	 * -1 when no digit is held; the lowest digit wins if several are.
	 */
	public static final int selectDigit(int limit) {
		int bit = 1;
		for (int digit = 0; digit < 10; digit++) {
			if ((keysHeld & bit) != 0) {
				keyBuffer = keyBuffer * 10 + digit;
				if (keyBuffer >= limit)
					keyBuffer = digit;
				return keyBuffer;
			}
			bit <<= 1;
		}
		return -1;
	}

	// Keeps the month, day and year digits being edited within valid ranges
	public static final void normalizeDate(int digit) {
		// Digits: values[3..4] month, [5..6] day, [7..10] year. Month and year edits re-clamp the
		// day, and the day branch needs a month of 1..12.
		int year = values[7] * 1000 + values[8] * 100 + values[9] * 10 + values[10];
		int month = values[3] * 10 + values[4];
		int day = values[5] * 10 + values[6];
		if (digit < 2) {
			if (month > 12) {
				values[3] = 1;
				values[4] = 2;
			} else if (month <= 0) {
				values[3] = 0;
				values[4] = 1;
			}
			normalizeDate(2);
		} else if (digit < 4) {
			// February takes 28 or 29 days by the Gregorian leap rule; other months cap at
			// GameScreens.DAYS_IN_MONTH[month - 1], and every month raises day 0 to 1.
			if (month == 2) {
				int daysInFebruary = 28;
				if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0)
					daysInFebruary = 29;
				if (day > daysInFebruary)
					day = daysInFebruary;
				else if (day <= 0)
					day = 1;
			} else if (day > GameScreens.DAYS_IN_MONTH[month - 1])
				day = GameScreens.DAYS_IN_MONTH[month - 1];
			else if (day <= 0)
				day = 1;
			values[5] = day / 10;
			values[6] = day % 10;
		} else {
			// A year outside the bounds is reset to the nearer bound, then the day is checked
			// again for it.
			if (year > 2020) {
				values[7] = 2;
				values[8] = 0;
				values[9] = 2;
				values[10] = 0;
			} else if (year < 1901) {
				values[7] = 1;
				values[8] = 9;
				values[9] = 0;
				values[10] = 1;
			}
			normalizeDate(2);
		}
	}

	/**
	 * Frame 3 + percent / 10 as in paintLoading; the label shows percent + 1, except that 0 stays
	 * 0.
	 */
	public static final void drawValue(int x, int y, int percent) {
		spritesA[0].paintFrame(graphics, 0, x, y, 0, 0, 0);
		spritesA[0].paintFrame(graphics, 3 + percent / 10, x, y, 0, 0, 0);
		spritesA[3].setFrame(1);
		spritesA[3].drawString(graphics, new StringBuffer().append("").append(
				percent > 0 ? percent + 1 : 0).append("%").toString(), x, y, 17);
	}

	/**
	 * Fills side * side cells at start with a random grid for the level. The level picks a
	 * rowTable row whose group selects grids rowOffsets[group]..rowOffsets[group + 1] - 1: level
	 * 30 falls in the row starting at 26, group 2. Colors are remapped through a random
	 * permutation of 0..4, and the grid gets one of four transforms.
	 */
	public static final void shuffleBoard(int[] cells, int start, int level) {
		stepA = 0;
		while (stepA < rowTable.length - 1) {
			if (rowTable[stepA + 1][0] > level + 1) {
				level = rowTable[stepA][1];
				break;
			}
			stepA++;
		}
		pickIndex = randRange(rowOffsets[level], rowOffsets[level + 1] - 1);
		values[121] = pickIndex;
		// Grid length 4, 9 or 16 gives side 2, 3 or 4 in values[102].
		switch (puzzleGrids[pickIndex].length) {
		case 4:
			values[102] = 2;
			break;
		case 9:
			values[102] = 3;
			break;
		case 16:
			values[102] = 4;
			break;
		}
		loopA = 0;
		while (loopA < 5) {
			shuffleOrder[loopA] = loopA;
			loopA++;
		}
		loopA = 0;
		while (loopA < 5) {
			// Each position swaps with a random one; the mask keeps the modulo non-negative.
			loopC = (random.nextInt() & 0xffff) % 5;
			swapTmp = shuffleOrder[loopA];
			shuffleOrder[loopA] = shuffleOrder[loopC];
			shuffleOrder[loopC] = swapTmp;
			loopA++;
		}
		loopA = 0;
		while (loopA < values[102] * values[102]) {
			cells[start + loopA] = packTile(shuffleOrder[tileColor(puzzleGrids[values[121]][loopA])],
					tileKind(puzzleGrids[values[121]][loopA]));
			loopA++;
		}
		// Transforms into scratch cells from 52, then copies back. cells must hold 52 + side² entries,
		// and the source must not overlap them.
		rotateGrid(cells, start, 52, values[102],
				(random.nextInt() & 0xffff) % 4);
		loopA = 0;
		while (loopA < values[102] * values[102]) {
			cells[start + loopA] = cells[52 + loopA];
			loopA++;
		}
	}

	/**
	 * Copies the side * side cells at i to i_107_ and transforms the copy: mode 0 reverses row
	 * order, mode 1 reverses each row, and modes 2 and 3 first turn a quarter clockwise and then
	 * reverse each row or the row order. Tile kinds are remapped at each step to match the new
	 * layout.
	 */
	public static final void rotateGrid(int[] is, int i, int i_107_, int i_108_,
			int i_109_) {
		loopA = 0;
		while (loopA < i_108_ * i_108_) {
			is[i_107_ + loopA] = is[i + loopA];
			loopA++;
		}
		switch (i_109_) {
		case 0:
			rotateTile(is, i_107_, i_108_);
			break;
		case 1:
			mirrorTile(is, i_107_, i_108_);
			break;
		case 2:
			orientGrid(is, i, i_107_, i_108_);
			mirrorTile(is, i_107_, i_108_);
			break;
		case 3:
			orientGrid(is, i, i_107_, i_108_);
			rotateTile(is, i_107_, i_108_);
			break;
		}
	}

	/**
	 * Writes into dst a variant of src that differs from src and, unless i_113_ is -1, from the
	 * grid at i_113_. The percent p comes from rowTable: level 30 uses the row starting at 26, so
	 * p = 36 - 4 * 2 = 28. Up to three tries use a transform (chance (100 - p) / 2, or always with
	 * one color) or a color swap. If all still match, or with chance p anyway, single-tile changes
	 * are retried until it differs, two per try below level 10.
	 */
	public static final void buildRow(int[] is, int src, int dst,
			int i_113_, int i_114_, int level) {
		int i_115_ = 0;
		stepA = 0;
		while (stepA < rowTable.length - 1) {
			if (rowTable[stepA + 1][0] > level + 1) {
				i_115_ = rowTable[stepA][2]
						- (level - rowTable[stepA][0])
						* rowTable[stepA][3];
				break;
			}
			stepA++;
		}
		loopA = 0;
		while (loopA < 5) {
			shuffleOrder[loopA] = -1;
			loopA++;
		}
		loopA = 0;
		// Colors are counted from dst as it stands on entry, before src is copied over it.
		while (loopA < i_114_ * i_114_) {
			shuffleOrder[tileColor(is[dst + loopA])] = tileColor(is[dst
					+ loopA]);
			loopA++;
		}
		loopC = 0;
		loopA = 0;
		while (loopA < 5) {
			if (shuffleOrder[loopA] != -1)
				loopC++;
			loopA++;
		}
		int i_116_ = loopC;
		int i_117_ = 0;
		do {
			loopA = 0;
			while (loopA < i_114_ * i_114_) {
				is[dst + loopA] = is[src + loopA];
				loopA++;
			}
			if (i_116_ == 1
					|| (random.nextInt() & 0xffff) % 100 < (100 - i_115_) / 2)
				randomTransformGrid(is, src, dst, i_114_);
			else
				swapPieces(is, dst, i_114_);
		} while (++i_117_ < 3 && !isSolved(is, src, dst, i_113_, i_114_));
		if (!isSolved(is, src, dst, i_113_, i_114_)
				|| (random.nextInt() & 0xffff) % 100 < i_115_) {
			do {
				loopA = 0;
				while (loopA < i_114_ * i_114_) {
					is[dst + loopA] = is[src + loopA];
					loopA++;
				}
				nudgeTile(is, dst, i_114_);
				if (level < 10)
					nudgeTile(is, dst, i_114_);
			} while (!isSolved(is, src, dst, i_113_, i_114_));
		}
	}

	/**
	 * Reverses each row in place and swaps kinds 1 and 2 and kinds 3 and 4; the 240 mask keeps the
	 * color nibble, and kind 5 is left alone.
	 */
	public static final void mirrorTile(int[] is, int i, int i_118_) {
		for (loopB = 0; loopB < i_118_; loopB++) {
			for (loopA = 0; loopA < i_118_ / 2; loopA++) {
				loopC = is[i + loopB * i_118_ + loopA];
				is[i + loopB * i_118_ + loopA] = is[i + loopB * i_118_
						+ i_118_ - loopA - 1];
				is[i + loopB * i_118_ + i_118_ - loopA - 1] = loopC;
			}
		}
		loopA = 0;
		while (loopA < i_118_ * i_118_) {
			switch (tileKind(is[i + loopA])) {
			case 1:
				is[i + loopA] = 2 | is[i + loopA] & 240;
				break;
			case 2:
				is[i + loopA] = 1 | is[i + loopA] & 240;
				break;
			case 3:
				is[i + loopA] = 4 | is[i + loopA] & 240;
				break;
			case 4:
				is[i + loopA] = 3 | is[i + loopA] & 240;
				break;
			case 0:
				is[i + loopA] = 0 | is[i + loopA] & 240;
				break;
			}
			loopA++;
		}
	}

	/**
	 * Reverses the row order in place (a top-bottom flip) and swaps kinds 1 and 3 and kinds 2 and
	 * 4.
	 */
	public static final void rotateTile(int[] is, int i, int i_119_) {
		for (loopA = 0; loopA < i_119_; loopA++) {
			for (loopB = 0; loopB < i_119_ / 2; loopB++) {
				loopC = is[i + loopB * i_119_ + loopA];
				is[i + loopB * i_119_ + loopA] = is[i + (i_119_
						- 1 - loopB)
						* i_119_ + loopA];
				is[i + (i_119_ - 1 - loopB) * i_119_ + loopA] = loopC;
			}
		}
		loopA = 0;
		while (loopA < i_119_ * i_119_) {
			switch (tileKind(is[i + loopA])) {
			case 1:
				is[i + loopA] = 3 | is[i + loopA] & 240;
				break;
			case 2:
				is[i + loopA] = 4 | is[i + loopA] & 240;
				break;
			case 3:
				is[i + loopA] = 1 | is[i + loopA] & 240;
				break;
			case 4:
				is[i + loopA] = 2 | is[i + loopA] & 240;
				break;
			case 0:
				is[i + loopA] = 0 | is[i + loopA] & 240;
				break;
			}
			loopA++;
		}
	}

	/**
	 * Writes a clockwise quarter turn of the grid at i into i_120_: source row b, column a lands
	 * at row a, column side - 1 - b, so the top-left cell goes top-right. Kinds then cycle 1 to 3,
	 * 3 to 4, 4 to 2 and 2 to 1.
	 */
	public static final void orientGrid(int[] is, int i, int i_120_, int i_121_) {
		for (loopB = 0; loopB < i_121_; loopB++) {
			for (loopA = 0; loopA < i_121_; loopA++)
				is[i_120_ + loopA * i_121_ + i_121_ - 1 - loopB] = is[i
						+ loopB * i_121_ + loopA];
		}
		loopA = 0;
		while (loopA < i_121_ * i_121_) {
			switch (tileKind(is[i_120_ + loopA])) {
			case 3:
				is[i_120_ + loopA] = 4 | is[i_120_ + loopA] & 240;
				break;
			case 1:
				is[i_120_ + loopA] = 3 | is[i_120_ + loopA] & 240;
				break;
			case 4:
				is[i_120_ + loopA] = 2 | is[i_120_ + loopA] & 240;
				break;
			case 2:
				is[i_120_ + loopA] = 1 | is[i_120_ + loopA] & 240;
				break;
			case 0:
				is[i_120_ + loopA] = 0 | is[i_120_ + loopA] & 240;
				break;
			}
			loopA++;
		}
	}

	// Tiles of kind 5 match anything
	public static final boolean gridsMatch(int[] cells, int first, int second, int side) {
		loopA = 0;
		while (loopA < side * side) {
			// Only a kind 5 in the first grid is a wildcard; one in the second grid must match
			// exactly.
			if ((tileKind(cells[first + loopA]) != tileKind(cells[second + loopA])
					|| tileColor(cells[first + loopA]) != tileColor(cells[second + loopA]))
					&& tileKind(cells[first + loopA]) != 5)
				return false;
			loopA++;
		}
		return true;
	}

	/**
	 * Color is bits 4..7 and kind bits 0..3: packTile(3, 2) gives 50, and tileColor and tileKind
	 * get 3 and 2 back.
	 */
	public static final int tileColor(int tile) {
		return (tile & 0xf0) >> 4;
	}

	public static final int tileKind(int tile) {
		return tile & 0xf;
	}

	public static final int packTile(int color, int kind) {
		return color << 4 | kind;
	}

	/**
	 * Changes one random non-wildcard cell to the next kind, 0..5 in a cycle, so kind 4 becomes
	 * the wildcard 5. The search needs at least one cell whose kind is not 5, or it never ends.
	 */
	public static final void nudgeTile(int[] cells, int start, int side) {
		values[113] = (random.nextInt() & 0xffff) % (side * side);
		while (tileKind(cells[start + values[113]]) == 5) {
			values[113]++;
			if (values[113] >= side * side)
				values[113] = 0;
		}
		values[114] = tileKind(cells[start + values[113]]);
		if (++values[114] >= 6)
			values[114] = 0;
		cells[start + values[113]] = cells[start + values[113]] & 0xf0 | values[114];
	}

	/**
	 * Swaps two colors that both appear in the grid; with only one color the grid is left as it
	 * is.
	 */
	public static final void swapPieces(int[] cells, int start, int side) {
		loopA = 0;
		while (loopA < 5) {
			shuffleOrder[loopA] = -1;
			loopA++;
		}
		loopA = 0;
		while (loopA < side * side) {
			shuffleOrder[tileColor(cells[start + loopA])] = tileColor(cells[start + loopA]);
			loopA++;
		}
		loopC = 0;
		loopA = 0;
		while (loopA < 5) {
			if (shuffleOrder[loopA] != -1)
				loopC++;
			loopA++;
		}
		if (loopC > 1) {
			swapTmp = (random.nextInt() & 0xffff) % 5;
			while (shuffleOrder[swapTmp] == -1)
				swapTmp = (random.nextInt() & 0xffff) % 5;
			pickIndex = (random.nextInt() & 0xffff) % 5;
			while (shuffleOrder[pickIndex] == -1 || pickIndex == swapTmp)
				pickIndex = (random.nextInt() & 0xffff) % 5;
			loopC = shuffleOrder[swapTmp];
			shuffleOrder[swapTmp] = shuffleOrder[pickIndex];
			shuffleOrder[pickIndex] = loopC;
			loopA = 0;
			// The cell count comes from values[102], which must equal the side passed in.
			while (loopA < values[102] * values[102]) {
				cells[start + loopA] = packTile(shuffleOrder[tileColor(cells[start + loopA])],
						tileKind(cells[start + loopA]));
				loopA++;
			}
		}
	}

	public static final void randomTransformGrid(int[] cells, int src, int dst, int side) {
		int mode = (random.nextInt() & 0xffff) % 4;
		rotateGrid(cells, src, dst, side, mode);
	}

	/**
	 * Returns true when the grid at dst differs from src and, unless alt is -1, also from the grid
	 * at alt; buildRow loops until this holds.
	 */
	public static final boolean isSolved(int[] cells, int src, int dst, int alt,
			int side) {
		int unused = 0;
		boolean differs;
		if ((differs = !gridsMatch(cells, src, dst, side))
				&& alt != -1)
			differs = !gridsMatch(cells, alt, dst, side);
		return differs;
	}

	/**
	 * Cells are 11 px apart: on a side-3 grid, cell 5 sits at column 2, row 1, drawn at x + 22, y
	 * + 11, with color as the frame set and kind as the frame.
	 */
	public static final void drawDice(int[] cells, int start, int x, int y) {
		loopA = 0;
		while (loopA < values[102] * values[102]) {
			sprites[0].setFrame(tileColor(cells[start + loopA]));
			values[105] = loopA % values[102] * 11
					+ x;
			values[106] = loopA / values[102] * 11
					+ y;
			sprites[0].paintFrame(graphics, tileKind(cells[start + loopA]),
					values[105], values[106], 0, 0, 0);
			loopA++;
		}
	}

	// Value 12 marks an empty slot
	public static final void initPieces(int[] is, int i) {
		stepA = 0;
		while (stepA < 8) {
			is[i + stepA] = 12;
			stepA++;
		}
		// Places values[10] (3..8, indexing sizeTable) distinct values below sizeTable[values[10]
		// - 3], at most 11, so they never equal the empty marker 12.
		stepA = 0;
		while (stepA < values[10]) {
			do {
				tmpC = 0;
				tmpA = (random.nextInt() & 0xffff) % sizeTable[values[10] - 3];
				tmpB = 0;
				while (tmpB < values[10]) {
					if (is[i + tmpB] == tmpA)
						tmpC = 1;
					tmpB++;
				}
			} while (tmpC == 1);
			is[i + stepA] = tmpA;
			stepA++;
		}
		// With three pieces and values[1] below 10, pieces land in slots 0, 2 and 4, then stay
		// there or move to 2, 4, 6 or to 0, 4, 6.
		if (values[10] == 3 && values[1] < 10) {
			is[i + 4] = is[i + 1];
			is[i + 1] = 12;
			tmpA = (random.nextInt() & 0xffff) % 3;
			if (tmpA == 1) {
				stepA = 2;
				while (stepA >= 0) {
					is[i + stepA * 2 + tmpA * 2] = is[i + stepA * 2];
					is[i + stepA * 2] = 12;
					stepA--;
				}
			} else if (tmpA == 2) {
				is[i + 6] = is[i + 2];
				is[i + 2] = 12;
			}
		} else if (values[10] == 4 && values[1] < 31) {
			// Four pieces with values[1] below 31 sit at 0, 2, 4, 6, shifted to 1, 3, 5, 7 half
			// the time; other cases shuffle all 8 slots.
			is[i + 4] = is[i + 1];
			is[i + 1] = 12;
			is[i + 6] = is[i + 3];
			is[i + 3] = 12;
			tmpA = (random.nextInt() & 0xffff) % 2;
			if (tmpA != 0) {
				stepA = 3;
				while (stepA >= 0) {
					is[i + stepA * 2 + tmpA] = is[i + stepA * 2];
					is[i + stepA * 2] = 12;
					stepA--;
				}
			}
		} else {
			for (stepA = 0; stepA < 8; stepA++) {
				tmpA = (random.nextInt() & 0xffff) % 8;
				tmpB = is[i + tmpA];
				is[i + tmpA] = is[i + stepA];
				is[i + stepA] = tmpB;
			}
		}
	}

	/**
	 * Builds two mixed copies of the base row at first and second; if they came out equal, second
	 * becomes the base with one slot raised by one, so 11 becomes the empty marker and 12 wraps to
	 * 0.
	 */
	public static final void mutatePieces(int[] pieces, int base, int first, int second) {
		copyAndMix(pieces, base, first);
		copyAndMix(pieces, base, second);
		if (sameBoard(pieces, first, second)) {
			stepA = 0;
			while (stepA < 8) {
				pieces[second + stepA] = pieces[base + stepA];
				stepA++;
			}
			tmpA = (random.nextInt() & 0xffff) % 8;
			pieces[second + tmpA]++;
			if (pieces[second + tmpA] > 12)
				pieces[second + tmpA] = 0;
		}
	}

	public static final boolean sameBoard(int[] pieces, int first, int second) {
		for (stepA = 0; stepA < 8; stepA++) {
			if (pieces[first + stepA] != pieces[second + stepA])
				return false;
		}
		return true;
	}

	/**
	 * Does values[32] swaps. Pieces are picked by rank among non-empty slots, so empty slots never
	 * move. values[10] must be at least 2, and values[32] at most 3 for the 4-slot pair record.
	 */
	public static final void copyAndMix(int[] is, int i, int i_140_) {
		for (stepA = 0; stepA < 8; stepA++)
			is[i_140_ + stepA] = is[i + stepA];
		int i_141_ = 0;
		int[] is_142_ = new int[4];
		while (i_141_ < values[32]) {
			int i_143_ = 0;
			while (i_143_ == 0) {
				i_143_ = 1;
				// tmpA and tmpB are ranks among occupied slots, counted by tmpC in the scan below:
				// with slots 5, 12, 7, ranks 0 and 1 map to slots 0 and 2.
				tmpC = -1;
				tmpA = (random.nextInt() & 0xffff) % values[10];
				do
					tmpB = (random.nextInt() & 0xffff)
							% values[10];
				while (tmpB == tmpA);
				if (i_141_ != 0)
					for (int i_144_ = 0; i_144_ < i_141_; i_144_++) {
						// Redraws when both ranks match two stored entries, so the same pair is
						// not swapped back.
						if ((is_142_[i_144_ + 0] == tmpA || is_142_[i_144_
								+ 0] == tmpB)
								&& (is_142_[i_144_ + 1] == tmpA || is_142_[i_144_
										+ 1] == tmpB))
							i_143_ = 0;
					}
			}
			is_142_[i_141_ + 0] = tmpA;
			is_142_[i_141_ + 1] = tmpB;
			i_141_++;
			for (stepA = 0; stepA < 8; stepA++) {
				if (is[i_140_ + stepA] != 12) {
					tmpC++;
					if (tmpA == tmpC)
						posA = stepA;
					if (tmpB == tmpC)
						posB = stepA;
				}
			}
			tmpD = is[i_140_ + posA];
			is[i_140_ + posA] = is[i_140_ + posB];
			is[i_140_ + posB] = tmpD;
		}
	}

	/**
	 * Slots are drawn right to left at 17 px, rotated by shift positions. With shift 2, slot 0
	 * lands at x + 17. The row matching values[30] is highlighted.
	 */
	public static final void drawDiceRow(int i, int i_145_, int[] is, int i_146_, int i_147_) {
		if (i_145_ == values[30]) {
			graphics.setColor(14840383);
			sprites[0].setFrame(1);
		} else {
			graphics.setColor(3688257);
			sprites[0].setFrame(0);
		}
		graphics.drawLine(i - 17, i_145_, i, i_145_);
		for (stepA = 7; stepA >= 0; stepA--) {
			if (stepA >= i_147_)
				tmpB = stepA - i_147_;
			else
				tmpB = stepA + (8 - i_147_);
			// Values draw as frame value + 98; an empty slot draws as a 17 px line.
			if (is[i_146_ + stepA] != 12)
				sprites[0].paintFrame(graphics, is[i_146_ + stepA] + 98,
						i + (7 - tmpB) * 17, i_145_, 0, 0, 0);
			else
				graphics.drawLine(i + (7 - tmpB) * 17, i_145_, i
						+ (8 - tmpB) * 17 - 1, i_145_);
		}
	}

	/**
	 * Sets the two soft key icons that drawPanel paints and clears actionKind.
	 */
	public static final void drawSpriteAt(int rightIcon, int leftIcon) {
		rightSoftKey = rightIcon;
		leftSoftKey = leftIcon;
		actionKind = 0;
	}

	public static final int getAction() {
		return actionKind;
	}

	/**
	 * Mask 0x1000 (key code 7) is checked before 0x2000 (key code 6), so it wins when both are
	 * held.
	 */
	public static final boolean hasInput() {
		if ((keysHeld | keysHeldAlt) != 0) {
			if ((keysHeld & 0x1000) != 0) {
				actionKind = 1;
				return true;
			}
			if ((keysHeld & 0x2000) != 0) {
				actionKind = 2;
				return true;
			}
		}
		actionKind = 0;
		return false;
	}

	/**
	 * Icons -1..-4 draw frames 0..3, the right one at x 199 and the left at x 0; values of 0 or
	 * more and -5 draw nothing.
	 */
	public static final void drawPanel() {
		spritesA[1].setFrame(3);
		int unused = 0;
		if (rightSoftKey < 0 && rightSoftKey > -5)
			spritesA[7]
					.paintFrame(graphics, -rightSoftKey - 1, 199, 199, 0, 0, 0);
		if (leftSoftKey >= 0)
			return;
		if (leftSoftKey > -5)
			spritesA[7].paintFrame(graphics, -leftSoftKey - 1, 0, 199, 0, 0,
					0);
	}

	/**
	 * Draws a dial: a face frame chosen by i_152_ (below 33, below 66, or above), a long hand for
	 * i_151_ and a shorter black one for i_150_, each turning 30 degrees per unit from -90. Each
	 * hand is two triangles meeting at side points a short radius out at plus and minus 15 or 30
	 * degrees. i_151_ 3 gives angle 0, so its tip is at x + 33, y.
	 */
	public static final void drawDie(int i, int i_149_, int i_150_, int i_151_,
			int i_152_) {
		int i_153_ = 33;
		int i_154_ = 11;
		int i_155_ = 8;
		int i_157_ = 0;
		if (i_152_ < 33)
			i_157_ = 0;
		else if (i_152_ < 66)
			i_157_ = 1;
		else
			i_157_ = 2;
		switch (i_157_) {
		case 2:
			sprites[0].paintFrame(graphics, 2, i, i_149_, 0, 0, 0);
			break;
		case 1:
			sprites[0].paintFrame(graphics, 1, i, i_149_, 0, 0, 0);
			break;
		case 0:
			sprites[0].paintFrame(graphics, 0, i, i_149_, 0, 0, 0);
			break;
		}
		int i_158_ = i_151_ * 30 - 90;
		// Angles above 6 degrees shift the long hand 1 px right.
		if (i_158_ > 6)
			i++;
		int i_159_ = (i_153_ * sinScaled(1, i_158_) >> 10)
				+ i;
		int i_160_ = (i_153_ * sinScaled(0, i_158_) >> 10)
				+ i_149_;
		int i_161_ = (i_154_ * sinScaled(1, i_158_ - 15) >> 10)
				+ i;
		int i_162_ = (i_154_ * sinScaled(0, i_158_ - 15) >> 10)
				+ i_149_;
		int i_163_ = (i_154_ * sinScaled(1, i_158_ + 15) >> 10)
				+ i;
		int i_164_ = (i_154_ * sinScaled(0, i_158_ + 15) >> 10)
				+ i_149_;
		graphics.setColor(9637917);
		graphics.fillTriangle(i, i_149_, i_161_, i_162_, i_163_, i_164_);
		graphics.fillTriangle(i_159_, i_160_, i_161_, i_162_, i_163_, i_164_);
		i_158_ = i_150_ * 30 - 90;
		int i_165_ = (25 * sinScaled(1, i_158_) >> 10)
				+ i;
		int i_166_ = (25 * sinScaled(0, i_158_) >> 10)
				+ i_149_;
		int i_167_ = (i_155_ * sinScaled(1, i_158_ - 30) >> 10)
				+ i;
		int i_168_ = (i_155_ * sinScaled(0, i_158_ - 30) >> 10)
				+ i_149_;
		int i_169_ = (i_155_ * sinScaled(1, i_158_ + 30) >> 10)
				+ i;
		int i_170_ = (i_155_ * sinScaled(0, i_158_ + 30) >> 10)
				+ i_149_;
		graphics.setColor(0);
		graphics.fillTriangle(i, i_149_, i_167_, i_168_, i_169_, i_170_);
		graphics.fillTriangle(i_165_, i_166_, i_167_, i_168_, i_169_, i_170_);
	}

	/**
	 * Highlights the row and animates the side arrows when selected, then draws hours and minutes
	 * with their labels.
	 */
	public static final void drawTimeChoice(int x, int y, int hours, int minutes,
			boolean selected) {
		if (selected) {
			graphics.setColor(colorB);
			graphics.fillRect(20, y, 166, 19);
			drawArrow(spritesA[5], 2, 7, y + 9, -2, 0, 8);
			drawArrow(spritesA[5], 3, 201, y + 9, 2, 0, 8);
		}
		spritesA[3].setFrame(1);
		spritesA[3].drawString(graphics, strings[234], 76, y + 5, 20);
		spritesA[3].drawString(graphics, strings[235], 161, y + 5, 24);
		spritesA[2].setFrame(3);
		spritesA[2].drawNumber(graphics, hours, 73, y + 1 + 0, 24);
		spritesA[2].drawNumber(graphics, minutes, 139, y + 1 + 0, 24);
	}

	/**
	 * Moves menuIndex with wrap-around; starting from -1 it picks the middle, index 2 of 5. Axis 0
	 * uses the 0x8010 and 0x10040 keys, axis 1 the 0x4004 and 0x20100 keys. Any other key except
	 * select plays sound 12 while actionKind is 0 and more than 15 s remain. Returns false on
	 * every path.
	 */
	public static final boolean moveCursor(int axis, int count) {
		if (menuIndex == -1)
			menuIndex = (count - 1) / 2;
		if ((keysHeld | keysHeldAlt) != 0) {
			if ((axis == 0 && (keysHeld & 0x8010) != 0) || (axis == 1
					&& (keysHeld & 0x4004) != 0))
				menuIndex--;
			else if ((axis == 0 && (keysHeld & 0x10040) != 0) || (axis == 1
					&& (keysHeld & 0x20100) != 0))
				menuIndex++;
			// Adding count before the modulo turns -1 into count - 1.
			menuIndex = (menuIndex + count) % count;
			if (stateTimeLimit - stateElapsed / 1000 > 15
					&& (keysHeld & 0x40020) == 0
					&& getAction() == 0
					&& ((axis == 0 && (keysHeld & 0x8010) == 0
							&& (keysHeld & 0x10040) == 0)
							|| (axis == 1 && (keysHeld & 0x4004) == 0
									&& (keysHeld & 0x20100) == 0)))
				setPrompt(12);
		}
		return false;
	}

	public static final boolean checkAnswer(int answer) {
		boolean correct;
		recordResult(correct = menuIndex == answer);
		return correct;
	}

	public static final void drawGrid() {
		// 53 rows at 4 px cover the 208 px screen.
		for (int row = 0; row < 53; row++) {
			spritesA[8].paintFrame(graphics, 0, 104, 4 * row, 0, 0, 0);
		}
	}

	public static final void drawBox(int x, int y, int width, int height) {
		graphics.setColor(15663103);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(3394764);
		graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
	}

	/**
	 * timerLeft drops by the time built up in animTimer once that reaches 100 ms. Cues
	 * sound at 4000, 3000 and 2000 (sound 3) and 1000 (sound 4). At 0 it unpauses, which lets
	 * updateState start counting.
	 */
	public static final boolean updateTimer() {
		// Frame time is gathered until 100 ms, so at 80 ms frames timerLeft drops by 160 every
		// second frame.
		if ((animTimer += frameMillis) >= 100) {
			timerLeft -= animTimer;
			animTimer = 0;
		}
		// Only one cue per call, and each phase fires once; phase 4 waits for 0.
		if (timerLeft <= 4000 && timerPhase == 0) {
			stopSound();
			setPrompt(3);
			timerPhase = 1;
		} else if (timerLeft <= 3000 && timerPhase == 1) {
			stopSound();
			setPrompt(3);
			timerPhase = 2;
		} else if (timerLeft <= 2000 && timerPhase == 2) {
			stopSound();
			setPrompt(3);
			timerPhase = 3;
		} else if (timerLeft <= 1000 && timerPhase == 3) {
			setPrompt(4);
			timerPhase = 4;
		} else if (timerLeft <= 0) {
			animTimer = 0;
			timerLeft = 0;
			timerPhase = 0;
			paused = false;
			return true;
		}
		return false;
	}

	/**
	 * Returns true after 1 s or any key; until then pulsing holds drawArrow still.
	 */
	public static final boolean pulseReady() {
		pulsing = true;
		pulseTimer += frameMillis;
		if (pulseTimer < 1000 && (keysHeld | keysHeldAlt) == 0)
			return false;
		pulseTimer = 0;
		pulsing = false;
		return true;
	}

	/**
	 * Adds a play to each counted level slot at 444 + slot, capped at 15; mode 0 counts slots
	 * 0..3, other modes only selectedLevel. A count reaching 5 or 10 sets bit slot * 3 + count / 5
	 * at 441, shows strings[200] and makes it return true: slot 2 reaching 10 sets bit 8. The
	 * record is saved on every call.
	 */
	public static final boolean checkBest() {
		boolean bool = false;
		int i;
		int i_194_;
		if (gameMode == 0) {
			i = 0;
			i_194_ = 3;
		} else
			i = i_194_ = selectedLevel;
		// Kept from before the update so drawBest lists only the newly set bits.
		bestMask = readSlotShort(441);
		for (int i_195_ = i; i_195_ < i_194_ + 1; i_195_++) {
			int i_197_;
			int i_196_;
			if ((i_196_ = readSlotByte(i_197_ = 444 + i_195_)) < 15)
				i_196_++;
			setSaveByte(i_197_, i_196_);
			if (i_196_ == 5 || i_196_ == 10) {
				bestSlot = 0 + i_195_ * 3 + i_196_ / 5;
				setSaveShort(441, readSlotShort(441) | 1 << bestSlot);
				setLine(0, strings[200]);
				bool = true;
			}
		}
		saveRecords(true);
		return bool;
	}

	/**
	 * Shows whole seconds left, or strings[71] once 1000 ms or less remain.
	 */
	public static final void drawTimeLeft(int millis) {
		int unusedX = 0;
		int unusedY = 0;
		graphics.setClip(0, 0, 208, 208);
		graphics.setColor(16777215);
		graphics.fillRect(72, 72, 64, 64);
		graphics.setColor(0);
		graphics.drawRect(72, 72, 63, 63);
		if (millis <= 1000) {
			spritesA[2].setFrame(2);
			spritesA[2].drawString(graphics, strings[71], 104,
					104, 3);
			spritesA[2].setFrame(1);
		} else {
			spritesA[2].setFrame(1);
			spritesA[2].drawNumber(graphics, millis / 1000, 104,
					104, 3);
		}
	}

	/**
	 * Advances the slide; any held key hides the prompt, sets icons -5 and -1 and returns true.
	 */
	public static final boolean cancelPrompt() {
		stepPrompt();
		if (keysHeld != 0 || keysHeldAlt != 0) {
			nextState();
			drawSpriteAt(-5, -1);
			return true;
		}
		return false;
	}

	/**
	 * Mode 0 shows resultPanel, other modes a tip box with strings[promptTextIdx]; both advance
	 * promptIndex while text remains and reset it to 0 at the end. A false hideHint adds the
	 * prompt panel and strings[151].
	 */
	public static final void showMenu(boolean hideHint) {
		if (gameMode == 0) {
			if (resultPanel(promptIndex))
				promptIndex++;
			else
				promptIndex = 0;
		} else {
			drawBox(15, 30, 178, 116);
			spritesA[1].setFrame(1);
			GameUtil.flag = false;
			if (spritesA[1].drawWrapped(graphics, strings[promptTextIdx], 104, 88,
					171, 109, promptIndex, true)
					> 0)
				promptIndex++;
			else
				promptIndex = 0;
			if (!hideHint) {
				drawPrompt();
				spritesA[1].setFrame(1);
				spritesA[1].drawString(graphics, strings[151], 104,
						163, 33);
			}
		}
	}

	public static final void drawBest() {
		spritesA[3].setFrame(3);
		spritesA[3].drawString(graphics, strings[198], 104, 40, 17);
		spritesA[1].setFrame(1);
		spritesA[1].drawString(graphics, strings[199], 104, 80, 17);
		spritesA[3].setFrame(1);
		int y = 110;
		for (int slot = 0; slot < 4; slot++) {
			int offset;
			byte plays;
			// Counts of exactly 5 or 10 name a bit the same way checkBest does.
			if ((plays = readSlotByte(offset = 444 + slot)) == 5 || plays == 10) {
				bestSlot = 0 + slot * 3 + plays / 5;
				if ((bestMask & 1 << bestSlot) == 0) {
					spritesA[3].drawString(graphics, strings[0 + bestSlot], 104, y, 17);
					y += 13;
				}
			}
		}
	}

	/**
	 * Reads the puzzle tables in a fixed order from dataPos, which is not reset here: 9, 30 and 21
	 * bytes, 47 and 7 shorts, 20 bytes, 124 grids each led by a length byte, 8 row offsets and 20
	 * shorts.
	 */
	public static final void parseData(byte[] bytes) {
		elapsedTimeLevels = readBytes(bytes, 9);
		fewestToMostLevels = readBytes(bytes, 30);
		patternIndex = readBytes(bytes, 21);
		patternTable = readShorts(bytes, 47);
		delayTable = readShorts(bytes, 7);
		analogyFlags = readBytes(bytes, 20);
		puzzleGrids = new byte[124][];
		for (int grid = 0; grid < 124; grid++) {
			byte length = bytes[dataPos++];
			puzzleGrids[grid] = readBytes(bytes, length);
		}
		rowOffsets = readBytes(bytes, 8);
		numberPathLevels = readShorts(bytes, 20);
	}

	public static final byte[] readBytes(byte[] bytes, int count) {
		byte[] result = new byte[count];
		System.arraycopy(bytes, dataPos, result, 0, count);
		dataPos += count;
		return result;
	}

	public static final short[] readShorts(byte[] bytes, int count) {
		short[] result = new short[count];
		for (int index = 0; index < count; index++)
			result[index] = readShortAt(bytes, index * 2 + dataPos);
		dataPos += count * 2;
		return result;
	}

	/**
	 * Big-endian and signed: 0x01 0x2C gives 300 and 0xFF 0xFF gives -1.
	 */
	public static final short readShortAt(byte[] bytes, int offset) {
		return (short) (((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
	}

	/**
	 * With save byte 443 at 1 it goes straight to seenState; otherwise it goes to tipState with a
	 * random tip, strings 238 + 2k for k 0..22, the even indices 238..282.
	 */
	public static final void setScreen(int seenState, int tipState) {
		if (saveData[443] == 1) {
			nextState = seenState;
			drawSpriteAt(-5, -1);
		} else {
			nextState = tipState;
			promptTextIdx = 238 + (randRange(0, 22) << 1);
			promptIndex = 0;
			if (gameMode != 0)
				setLine(0, strings[220]);
			drawSpriteAt(-5, -5);
		}
	}

	public static final void swapEntries(int[] array, int first, int second) {
		int temp = array[first];
		array[first] = array[second];
		array[second] = temp;
	}

	/**
	 * Fills order with 0..count - 1 and swaps each position with a random one; order holds 20
	 * entries, so count must not exceed 20.
	 */
	public static final void advanceRandom(int count) {
		for (int index = 0; index < count; index++)
			order[index] = index;
		for (int index = 0; index < count; index++)
			swapEntries(order, index, randRange(0,
					count - 1));
	}

	/**
	 * values[46] packs 3-bit fields 1..7.
	 */
	public static final void drawBitBlock(int shift) {
		for (int index = 0; index < values[53]; index++) {
			// Positions are offsets from values[54] and values[55]: the first block sits 10 px
			// left unless there are exactly two, the last sits at values[54] itself, the rest 20
			// px left; the first of three is 36 px up, the others 18.
			if (index == 0 && values[53] != 2)
				values[51] = values[54] - 10;
			else if (values[53] - index == 1)
				values[51] = values[54];
			else
				values[51] = values[54] - 20;
			if (index == 0 && values[53] == 3)
				values[52] = values[55] - 36;
			else
				values[52] = values[55] - 18;
			// Block k reads the 3 bits at shift - 3k: shift 6 and k 1 read bits 3..5; the field
			// value 1..7 picks values[12..18], offset by values[1] * 4.
			sprites[0].paintFrame(graphics, values[12 + (values[46] >> shift - 3 * index & 7) - 1]
					+ values[1] * 4, values[51], values[52], 0, 0, 0);
		}
	}

	/**
	 * Picks a frame code from how current compares with previous, each with a random 0 or 1 added:
	 * lower by up to 5 gives 97..98, lower by more 99..100, equal 95..96. Higher gives, one time
	 * in three, 101 + current / 20 (106 at 99 or more), else 89 + (difference - 1) / 5 * 2: from
	 * 10 to 17 gives 91 or 92.
	 */
	public static final int pickTileCode(int previous, int current) {
		if (previous > current)
			return (previous - current <= 5 ? 97 : 99)
					+ ((random.nextInt() & 0x7fffffff) % 2 + 0);
		if (previous == current)
			return 95 + ((random.nextInt() & 0x7fffffff) % 2 + 0);
		if ((random.nextInt() & 0x7fffffff) % 3 + 0 == 0) {
			if (current < 99)
				return 101 + current / 20;
			return 106;
		}
		return 89 + (current - previous - 1) / 5 * 2
				+ ((random.nextInt() & 0x7fffffff) % 2 + 0);
	}

	/**
	 * Inclusive at both ends; the mask keeps the modulo non-negative.
	 */
	public static final int randRange(int lo, int hi) {
		return (random.nextInt() & 0x7fffffff) % (hi - lo + 1) + lo;
	}

	// Fixed-point sine (i == 0) or cosine (i == 1) of an angle in degrees, scaled by 1024
	public static final int sinScaled(int i, int i_215_) {
		// Angles are folded by one turn only, so they must lie in -360..720. Resolution is 5
		// degrees, truncated: sin 30 is 512, cos 120 folds to 60 with a negative sign and returns
		// -512, and 34 degrees reads the 30 degree entry.
		int i_216_ = 1;
		if (i_215_ < 0)
			i_215_ += 360;
		if (i_215_ > 360)
			i_215_ -= 360;
		if (i_215_ >= 180) {
			i_215_ -= 180;
			i_216_ = -1;
		}
		if (i_215_ > 90) {
			i_215_ = 180 - i_215_;
			if (i == 1)
				i_216_ *= -1;
		}
		if (i == 1)
			i_215_ = 90 - i_215_;
		return i_216_ * sinTable[i_215_ / 5];
	}

	/**
	 * With reset it writes default profile bytes: 18 set to 1, a blank six-character text, 13 set
	 * to 2, a default short at 14, and month and day 1. It always clears bytes 21 onward and sets
	 * the unlock mask to 585, bits 0, 3, 6 and 9, the slot * 3 bit of each of the four slots.
	 */
	public static final void drawDateBlock(boolean reset) {
		if (reset) {
			setSaveByte(18, 1);
			setSaveString(7, "");
			setSaveByte(13, 2);
			setSaveShort(14, 1900);
			setSaveByte(16, 1);
			setSaveByte(17, 1);
		}
		for (int offset = 21; offset < 488; offset++)
			saveData[offset] = 0;
		setSaveShort(441, 585);
	}

	public static final void setSaveByte(int offset, int value) {
		saveData[offset] = (byte) value;
	}

	public static final byte readSlotByte(int offset) {
		return saveData[offset];
	}

	/**
	 * Shorts and ints are stored little-endian: 300 becomes 0x2C then 0x01.
	 */
	public static final void setSaveShort(int offset, int value) {
		saveData[offset] = (byte) (value & 0xff);
		saveData[offset + 1] = (byte) (value >> 8 & 0xff);
	}

	/**
	 * Returns a signed short, so values above 32767 come back negative.
	 */
	public static final short readSlotShort(int offset) {
		return (short) ((saveData[offset] & 0xff) + ((saveData[offset + 1] & 0xff) << 8));
	}

	public static final void setSaveInt(int offset, int value) {
		saveData[offset] = (byte) (value & 0xff);
		saveData[offset + 1] = (byte) (value >> 8 & 0xff);
		saveData[offset + 2] = (byte) (value >> 16 & 0xff);
		saveData[offset + 3] = (byte) (value >> 24 & 0xff);
	}

	public static final int readSlotInt(int offset) {
		return (saveData[offset] & 0xff) + ((saveData[offset + 1] & 0xff) << 8)
				+ ((saveData[offset + 2] & 0xff) << 16)
				+ ((saveData[offset + 3] & 0xff) << 24);
	}

	// Stores up to 6 characters, offset by the space character
	public static final void setSaveString(int offset, String value) {
		for (int index = 0; index < 6; index++) {
			// Each char is stored as its code minus 32; a space therefore stores as 0, which
			// getSaveString treats as the end.
			if (index >= value.length())
				setSaveByte(offset, 0);
			else
				setSaveByte(offset, value.charAt(index) - ' ');
			offset++;
		}
	}

	/**
	 * Reads until a zero byte or six characters.
	 */
	public static final String getSaveString(int offset) {
		String text = "";
		for (int index = 0; index < 6 && readSlotByte(offset) != 0; index++) {
			text = new StringBuffer().append(text).append(
					(char) (readSlotByte(offset) + 32)).toString();
			offset++;
		}
		return text;
	}

	/**
	 * One 488-byte record, id 1. With the flag set the record is written: an empty store gets a
	 * new record, while an existing one is time-stamped first and overwritten. Without the flag
	 * the record is read. Returns false when reading from an empty store, or when the store
	 * fails; the store is closed either way.
	 */
	public static final boolean saveRecords(boolean bool) {
		RecordStore recordstore = null;
		try {
			if ((recordstore = RecordStore.openRecordStore("/brain.sav", true))
					.getNumRecords() <= 0) {
				if (!bool) {
					recordstore.closeRecordStore();
					return false;
				}
				recordstore.addRecord(saveData, 0, 488);
			} else if (bool) {
				// stampTime writes the save time into the record before it is stored.
				stampTime();
				recordstore.setRecord(1, saveData, 0, 488);
			} else
				recordstore.getRecord(1, saveData, 0);
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			try {
				if (recordstore != null)
					recordstore.closeRecordStore();
			} catch (Exception closed) {
			}
			return false;
		}
		return true;
	}

	/**
	 * Hands the loaded sounds to soundData, which setPrompt plays from, after releasing the old
	 * player and sounds.
	 */
	static final void finishLoading() {
		releaseSound();
		soundData = objsC;
		objsC = null;
		GameUtil.gcAndWait();
	}

	/**
	 * A sound starts only if sound is on and the game is not suspended. If another sound is
	 * playing, the new one must also have a higher soundPriorities[] priority.
	 */
	static final void setPrompt(int i) {
		if (i >= 0 && soundOn && !GameScreens.fromPauseMenu
				&& (player == null || soundIndex < 0
						|| player.getState() != 400 || soundPriorities[i] > soundPriorities[soundIndex])) {
			// Player state 400 is STARTED; asking for the sound already playing only refreshes
			// soundTime and does not restart it.
			if (player == null || i != soundIndex || player.getState() != 400) {
				if (player != null)
					stopSound();
				// A new start is dropped within 500 ms of the last one.
				if (nowTime - soundTime >= 500L) {
					soundTime = nowTime;
					soundIndex = i;
					try {
						byte[] is;
						// Data starting with "RIFF" is WAV, anything else is MIDI
						if ((is = (byte[]) soundData[soundIndex])[0] == 82
								&& is[1] == 73 && is[2] == 70 && is[3] == 70)
							player = Manager.createPlayer(
									new ByteArrayInputStream(is),
									"audio/x-wav");
						else
							player = Manager.createPlayer(
									new ByteArrayInputStream(is),
									"audio/midi");
						player.realize();
						player.start();
						Thread.yield();
					} catch (Exception exception) {
					}
				}
			} else
				soundTime = nowTime;
		}
	}

	/**
	 * Stops a STARTED (400) player, deallocates a PREFETCHED (300) one and closes it; errors are
	 * ignored and player ends null either way.
	 */
	static final void stopSound() {
		try {
			if (player != null) {
				if (player.getState() == 400)
					player.stop();
				if (player.getState() == 300)
					player.deallocate();
				player.close();
				player = null;
			}
		} catch (Exception exception) {
		}
		player = null;
	}

	/**
	 * Each step has its own try so one failure does not skip the rest; soundIndex -1 turns off the
	 * priority comparison in setPrompt.
	 */
	static final void releaseSound() {
		soundIndex = -1;
		soundData = null;
		if (player != null) {
			try {
				player.stop();
			} catch (Exception exception) {
			}
			try {
				player.deallocate();
			} catch (Exception exception) {
			}
			try {
				player.close();
			} catch (Exception exception) {
			}
			player = null;
			GameUtil.gcAndWait();
		}
	}

	static final void clearPlayer() {
		player = null;
	}

	/**
	 * Vibrates for 300 ms when enabled, ignoring errors.
	 */
	public static final void vibrate() {
		if (vibrateOn)
			try {
				Display.getDisplay(GloftBRBO.instance).vibrate(300);
			} catch (Exception exception) {
			}
	}

	/**
	 * Resets screen and queue state, loads the save record or writes defaults when none can be
	 * read, then queues screens 1, 0 and 3.
	 */
	public static final void initGame() {
		gameMode = -1;
		levelA = -1;
		levelB = -1;
		selectedLevel = 5;
		GameScreens.loadedLevel = 5;
		queueHead = 0;
		queueTail = 0;
		queueCount = 0;
		redrawPending = false;
		needsReload = true;
		inputQueue = new int[32];
		order = new int[20];
		for (int slot = 0; slot < 32; slot++)
			inputQueue[slot] = -1;
		nowTime = System.currentTimeMillis();
		frameCount = 0;
		unusedCounter = 0;
		if (!saveRecords(false))
			drawDateBlock(true);
		setSlot(3, true);
	}

	// A key held for more than 4 frames repeats
	public static final void updateHeldKeys(int keys) {
		keysHeld = keys;
		if (lastKey != -1) {
			keyRepeat++;
			// keyPressed sets lastKey to the mask and keyReleased sets -1, so from the fifth frame
			// of a hold keysHeldAlt repeats the key every frame.
			if (keyRepeat > 4)
				keysHeldAlt = lastKey;
			else
				keysHeldAlt = 0;
		} else {
			keyRepeat = 0;
			keysHeldAlt = 0;
		}
	}

	/**
	 * inputQueue is a 32-slot ring of screen ids with -1 for empty slots. When the flag is set,
	 * any id other than 0 and 1 is preceded by 1 and then 0. For example, setSlot(3, true) on
	 * an empty queue fills slots 0..2 with 1, 0, 3 and leaves the tail at 3.
	 */
	public static final boolean setSlot(int screen, boolean withSetup) {
		if (screen != 0 && screen != 1 && withSetup) {
			if (!setSlot(1, true))
				return false;
			if (!setSlot(0, true))
				return false;
		}
		if ((queueTail + 1 & 0x1f) == queueHead)
			return false;
		inputQueue[queueTail] = screen;
		// The tail wraps with & 0x1f, the same as % 32 for these values.
		queueTail = ++queueTail & 0x1f;
		queueCount++;
		return true;
	}

	/**
	 * Inserts a screen in front of the current one rather than at the tail. The head itself only
	 * moves in drawFrame, so until then inputQueue[queueHead] still names the screen that was
	 * showing. The full test matches setSlot, though the tail is not moved.
	 */
	public static final boolean enqueue(int screen) {
		if ((queueTail + 1 & 0x1f) == queueHead)
			return false;
		pendingPop = true;
		// The slot before the head is overwritten, not shifted, so whatever it held is lost.
		inputQueue[(queueHead + 32 - 1) % 32] = screen;
		queueCount++;
		return true;
	}

	/**
	 * Finishes the current screen at the end of the frame without a new phase 0 for the next one,
	 * and clears its slot.
	 */
	public static final void setFlagPaused() {
		redrawPending = true;
		keepHistory = true;
	}

	/**
	 * Drops everything queued after the current screen.
	 */
	public static final void resetQueue() {
		queueTail = (queueHead + 1) % 32;
		queueCount = 1;
	}

	/**
	 * Walks back from the slot before the head over all 32 slots, the head last, and returns the
	 * first id that is not 0 or 1, or -1.
	 */
	public static final int lastAction() {
		int slot = queueHead + 32 - 1 & 0x1f;
		int remaining = 32;
		while (remaining-- > 0) {
			if (inputQueue[slot] != 0 && inputQueue[slot] != 1)
				return inputQueue[slot];
			slot = slot + 32 - 1 & 0x1f;
		}
		return -1;
	}

	/**
	 * Walks forward from after the head up to the tail and returns the first id that is not 0 or
	 * 1, or -1.
	 */
	public static final int firstAction() {
		if (queueHead != queueTail) {
			for (int slot = queueHead + 1 & 0x1f; slot != queueTail; slot = slot + 1 & 0x1f) {
				if (inputQueue[slot] != 0 && inputQueue[slot] != 1)
					return inputQueue[slot];
			}
		}
		return -1;
	}

	/**
	 * When another screen waits, also marks the current one to finish this frame.
	 */
	public static final boolean hasQueued() {
		if (queueHead != queueTail) {
			redrawPending = true;
			return true;
		}
		return false;
	}

	/**
	 * Sends phase i to the handler for the screen id at the head; ids with no branch, including
	 * -1, do nothing.
	 */
	public static final void dispatchAction(int i) {
		if (inputQueue[queueHead] == 0)
			GameScreens.loadStageConfig(i);
		else if (inputQueue[queueHead] == 1)
			GameScreens.releaseStage(i);
		else if (inputQueue[queueHead] == 2)
			GameScreens.showTitle(i);
		else if (inputQueue[queueHead] == 28)
			GameScreens.playOrContinue(i);
		else if (inputQueue[queueHead] == 3)
			GameScreens.showSplash(i);
		else if (inputQueue[queueHead] == 4)
			GameScreens.showNotice(i);
		else if (inputQueue[queueHead] == 5)
			GameScreens.runMainMenu(i);
		else if (inputQueue[queueHead] == 26)
			GameScreens.showPauseMenu(i);
		else if (inputQueue[queueHead] == 6)
			GameScreens.advanceRound(i);
		else if (inputQueue[queueHead] == 7)
			GameScreens.showResultsGraph(i);
		else if (inputQueue[queueHead] == 10)
			GameScreens.showAbout(i);
		else if (inputQueue[queueHead] == 11)
			GameScreens.showSettings(i);
		else if (inputQueue[queueHead] == 12)
			GameScreens.showGameResult(i);
		else if (inputQueue[queueHead] == 13)
			GameScreens.showTestResult(i);
		else if (inputQueue[queueHead] == 19)
			MenuStage.runElapsedTime(i);
		else if (inputQueue[queueHead] == 16)
			MenuStage.runPrintPress(i);
		else if (inputQueue[queueHead] == 24)
			MenuStage.runTileCopy(i);
		else if (inputQueue[queueHead] == 22)
			MenuStage.runInOrder(i);
		else if (inputQueue[queueHead] == 18)
			MenuStage.runEquations(i);
		else if (inputQueue[queueHead] == 14)
			MenuStage.runBalance(i);
		else if (inputQueue[queueHead] == 23)
			MenuStage.runFewestToMost(i);
		else if (inputQueue[queueHead] == 25)
			MenuStage.runMirrorImage(i);
		else if (inputQueue[queueHead] == 15)
			MenuStage.runAnalogies(i);
		else if (inputQueue[queueHead] == 20)
			MenuStage.runPathRecall(i);
		else if (inputQueue[queueHead] == 17)
			MenuStage.runNumberPath(i);
		else if (inputQueue[queueHead] == 21)
			MenuStage.runVanishingAct(i);
		else if (inputQueue[queueHead] == 9)
			GameScreens.showHowToPlay(i);
		else if (inputQueue[queueHead] == 8)
			GameScreens.showRecords(i);
		else if (inputQueue[queueHead] == 27)
			GameScreens.showConfirm(i);
		else if (inputQueue[queueHead] == 30)
			GameScreens.showTextInput(i);
		else if (inputQueue[queueHead] == 29)
			GameScreens.chooseLanguage(i);
		else if (inputQueue[queueHead] == 50)
			GameScreens.showBanner(i);
		else if (inputQueue[queueHead] == 51)
			GameScreens.showMoreGames(i);
	}

	public static final void drawFrame(Graphics graphics) {
		if (gameStage == null)
			gameStage = new GameScreens();
		if (menuStage == null)
			menuStage = new MenuStage();
		// Nothing runs while bit 1 of pauseFlags says the canvas is hidden.
		if ((pauseFlags & 2) == 0) {
			GameCanvas.graphics = graphics;
			// Key bits pressed since the last frame become this frame's keysHeld.
			updateHeldKeys(keysPressed);
			keysReleased = 0;
			keysPressed = 0;
			// Phase 0 goes to a screen once on entry, then phases 1 and 2 every frame.
			if (needsReload) {
				dispatchAction(0);
				GameUtil.flag = false;
				needsReload = false;
			}
			dispatchAction(1);
			dispatchAction(2);
			// Moving the head back makes the screen enqueue inserted current, and needsReload
			// gives it phase 0 next frame.
			if (pendingPop) {
				pendingPop = false;
				queueHead = (queueHead + 32 - 1) % 32;
				needsReload = true;
			}
			// Finishing a screen: it gets phase 3 and the head advances. With keepHistory set by
			// setFlagPaused, the finished slot is cleared to -1 and needsReload stays false. The
			// screen behind it then carries on without a new phase 0, which is how an interrupted
			// screen resumes.
			if (redrawPending) {
				dispatchAction(3);
				redrawPending = false;
				if (!keepHistory)
					needsReload = true;
				else
					inputQueue[queueHead] = -1;
				keepHistory = false;
				if (queueHead != queueTail) {
					queueHead = (queueHead + 1) % 32;
					queueCount--;
				}
			}
			frameCount++;
		}
	}

	public static final void drawIcon(GameUtil sprite, int x, int y, int anchor) {
		if (System.currentTimeMillis() % 800L > 400L)
			sprite.drawString(graphics, strings[151], x, y, anchor);
	}

	/**
	 * Full-screen mode is set before initGame loads the save.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		initGame();
		GameUtil.gcAndWait();
	}

	/**
	 * The first call runs the frame loop until bit 0 of pauseFlags is cleared, then closes the
	 * app. A call made while that bit is set runs loadNextStep until loading is done instead, so a
	 * second thread started on this canvas loads while frames keep drawing.
	 */
	public final void run() {
		if ((pauseFlags & 1) != 0) {
			while (loadStepCount >= 0 && loadStep < loadStepCount) {
				loadNextStep();
				Thread.yield();
			}
		} else {
			pauseFlags |= 1;
			while ((pauseFlags & 1) != 0) {
				if ((pauseFlags & 2) != 0) {
					Thread.yield();
					continue;
				}
				lastTime = nowTime;
				nowTime = System.currentTimeMillis();
				frameMillis = nowTime - lastTime;
				// Long gaps and clock jumps count as one 100 ms frame.
				if (frameMillis > 300L || frameMillis < 0L)
					frameMillis = 100L;
				if ((pauseFlags & 2) == 0) {
					repaintPending = true;
					repaint();
					// Waits for paint to clear repaintPending, so a frame never starts before the
					// last one was drawn.
					while (repaintPending)
						Thread.yield();
				}
				try {
					// Sleeps 80 ms minus the measured interval; an interval of 30 ms sleeps 50.
					if (frameMillis < 80L && frameMillis >= 0L)
						Thread.sleep(80L - frameMillis);
				} catch (Exception exception) {
					System.out
							.println("cGame: run: Thread Sleep Exception");
				}
			}
			clearPlayer();
			Display.getDisplay(GloftBRBO.instance).setCurrent(null);
			GloftBRBO.instance.destroyApp(true);
		}
	}

	public final void paint(Graphics graphics) {
		drawFrame(graphics);
		repaintPending = false;
	}

	/**
	 * Resumes frames, drops any key state left from before, and sends phase 6 to the current
	 * screen.
	 */
	public final void showNotify() {
		pauseFlags &= ~0x2;
		if ((keysPressed | keysReleased | lastKey | keyRepeat | keysHeld | keysHeldAlt)
				!= 0) {
			keysHeldAlt = 0;
			keysHeld = 0;
			keyRepeat = 0;
			lastKey = 0;
			keysReleased = 0;
			keysPressed = 0;
		}
		dispatchAction(6);
	}

	/**
	 * Entering a mini-game screen (ids 14..25) with state above 1 puts the options screen 26
	 * in front of it. Because enqueue does not move the head, the checks below still see the
	 * screen that was showing.
	 */
	public final void hideNotify() {
		if (inputQueue[queueHead] >= 14 && inputQueue[queueHead] <= 25
				&& state > 1)
			enqueue(26);
		stopSound();
		pauseFlags |= 2;
		// When the options screen is showing and the slot before it is not 27, its cursor restarts
		// at 0.
		if (inputQueue[queueHead] == 26 && inputQueue[(queueHead + 32 - 1) % 32] != 27)
			cursorIndex = 0;
		// values may be null here, since clearTables drops it.
		if (inputQueue[queueHead] == 50 && values != null)
			values[0] = 0;
	}

	/**
	 * Bits gather until drawFrame hands them to updateHeldKeys.
	 */
	protected final void keyPressed(int keyCode) {
		int mask = keyToMask(keyCode);
		keysPressed |= mask;
		lastKey = mask;
	}

	protected final void keyReleased(int keyCode) {
		int mask = keyToMask(keyCode);
		keysReleased |= mask;
		lastKey = -1;
	}

	/**
	 * Negative codes are mirrored to positive. The MIDP digit codes 48..57 map to bits 0..9, '#'
	 * (35) to bit 10 and '*' (42) to bit 11; codes 1..7, 20, 23 and 24 take bits 12..20, with 5
	 * and 20 sharing bit 18. Unknown codes give 0.
	 */
	protected final int keyToMask(int keyCode) {
		if (keyCode < 0)
			keyCode = -keyCode;
		switch (keyCode) {
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		case 35:
			return 1024;
		case 42:
			return 2048;
		case 7:
			return 4096;
		case 6:
			return 8192;
		case 1:
			return 16384;
		case 3:
			return 32768;
		case 2:
			return 131072;
		case 4:
			return 65536;
		case 5:
		case 20:
			return 262144;
		case 23:
			return 524288;
		case 24:
			return 1048576;
		default:
			return 0;
		}
	}

	/**
	 * Closes the pack stream, ignoring errors, and resets the offset.
	 */
	public static final void closeResource() {
		try {
			resStream.close();
		} catch (Exception exception) {
		}
		resStream = null;
		resOffset = 0;
	}

	/**
	 * Reads string i from a table: byte 0 is the width w, bytes 1..w the count, then w-byte
	 * offsets at 3 + i * w, then zero-terminated single-byte text from 3 + count * w. With w 2 and
	 * 200 strings, entry i is at 3 + 2i and the text area starts at 403. With null bytes it
	 * returns the already loaded strings[i].
	 */
	public static final String readString(byte[] bytes, int i) {
		if (bytes == null)
			return strings[i];
		int i_222_ = bytes[0];
		int i_223_ = 0;
		for (int i_224_ = 0; i_224_ < i_222_; i_224_++)
			i_223_ = (i_223_ << 8) + (bytes[i_224_ + 1] & 0xff);
		int i_225_ = 0;
		for (int i_226_ = 0; i_226_ < i_222_; i_226_++)
			i_225_ = (i_225_ << 8) + (bytes[i_226_ + 3 + i * i_222_] & 0xff);
		int i_227_ = i_225_ + (i_223_ * i_222_ + 3);
		// Scans to the terminating zero to find the length.
		for (i_225_ = i_227_; bytes[i_225_] != 0; i_225_++) {
		}
		String string = null;
		try {
			char[] chars = new char[i_225_ - i_227_];
			for (int i_228_ = 0; i_228_ < i_225_ - i_227_; i_228_++)
				chars[i_228_] = (char) bytes[i_227_ + i_228_];
			string = new String(chars);
		} catch (Exception exception) {
		}
		return string;
	}

	/**
	 * Byte 0 is the width, then that many bytes big-endian; width 2 with 0x00 0xC8 gives 200.
	 */
	public static final int readInt(byte[] bytes) {
		int width = bytes[0];
		int value = 0;
		for (int pos = 0; pos < width; pos++)
			value = (value << 8) + (bytes[pos + 1] & 0xff);
		return value;
	}

	// Reads one resource from its pack; packs are read sequentially and cached in memory
	public static final byte[] readResource(int i, boolean bool) {
		int i_231_ = spriteKind(i);
		int i_232_ = spriteHeight(i);
		int i_233_ = spriteWidth(i);
		// Switching to another pack closes the old stream.
		if (resIndex != i_231_) {
			if (resStream != null)
				closeResource();
			resIndex = i_231_;
		}
		// resStream is nulled after every read, so each call reads the whole pack into memory
		// again and starts from offset 0.
		if (resStream == null) {
			try {
				byte[] is = null;
				resStream = GloftBRBO.instance.getClass().getResourceAsStream(
						new StringBuffer().append("/").append(
								spriteName(i)).toString());
				byte[] is_234_ = new byte[resStream.available()];
				resStream.read(is_234_);
				resStream.close();
				System.gc();
				resStream = new ByteArrayInputStream(is_234_);
				System.gc();
			} catch (Exception exception) {
			}
			resStream.mark(0);
			resOffset = 0;
		}
		int i_235_;
		// Example: id 3 is in pack 1, so 4952 bytes are skipped and 6258 read. A negative skip
		// prints a message and returns null.
		if ((i_235_ = i_232_ - resOffset) >= 0) {
			try {
				resStream.skip(i_235_);
				byte[] is = new byte[i_233_];
				resStream.read(is, 0, i_233_);
				// With the flag the stream is closed; otherwise the offset moves past this
				// resource.
				if (bool)
					closeResource();
				else
					resOffset += i_235_ + i_233_;
				resStream = null;
				return is;
			} catch (Exception exception) {
			}
		}
		System.out.println("OFFSET IS NEGATIVE!!!!!!!!!!!!");
		return null;
	}
}
