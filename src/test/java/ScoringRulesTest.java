import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scoring rules the results rest on, called directly on a started phone whose frame loop is held
 * (as while the phone hides the game), with the balance game (14) at the head of the queue.
 */
public class ScoringRulesTest {
    static int[] t;
    static final int R = 11; // game 14's row: 3 + globals (8) + 12 * 0

    @BeforeClass
    public static void heldPhone() {
        Phone.start();
        Phone.waitFor(29, 15000); // strings and the tuning table are loaded
        // Bit 1 holds the frame loop. The sleep lets a frame already under way finish before
        // fields are set by hand.
        GameCanvas.pauseFlags |= 2;
        Phone.sleep(300);
        GameCanvas.soundOn = false;
        GameCanvas.vibrateOn = false;
        GameCanvas.inputQueue[GameCanvas.queueHead] = 14;
        t = GameCanvas.intTable;
        // the row's steps, distinct per third and mode, so that each column shows
        System.arraycopy(new int[] {11, 12, 13, 21, 22, 23}, 0, t, R, 6);
    }

    static void start(int mode, int difficulty) {
        GameCanvas.gameMode = mode;
        GameCanvas.levelB = difficulty;
        GameCanvas.tickCount = GameCanvas.missCount = GameCanvas.streak = GameCanvas.accumulator = 7; // a game before
        // Set so that startLevel is seen to overwrite it.
        GameCanvas.power = 99;
        GameCanvas.startLevel();
    }

    /** Answers once, timed at ms since the question showed; returns the power step (tenths) it made. */
    static int answer(boolean right, int ms) {
        int delta = GameCanvas.powerDelta;
        GameCanvas.targetTick = ms;
        GameCanvas.recordResult(right);
        return GameCanvas.powerDelta - delta;
    }

    static int points(int power) {
        // Points rise linearly from t[R + 6] at power 0 to t[R + 7] at 100: with 10 and 50, power
        // 50 gives 30.
        return t[R + 6] + (t[R + 7] - t[R + 6]) * power / 100;
    }

    @Test
    public void startLevelTakesPowerFromTheLastTestOrTheDifficulty() {
        GameCanvas.saveData[436] = 0;
        start(0, -1); // first daily test: 0, at most 15
        assertEquals(0, GameCanvas.power);
        assertEquals(15, GameCanvas.powerMax);
        assertEquals(0, GameCanvas.tickCount + GameCanvas.missCount + GameCanvas.streak + GameCanvas.accumulator);
        assertEquals(5, GameCanvas.scoreTier);
        assertEquals(t[R + 8], GameCanvas.lowRange);
        assertEquals(t[R + 10], GameCanvas.highRange);
        GameCanvas.saveData[436] = 2; // two tests in the history, the last gave math 40
        GameCanvas.selectedLevel = 1;
        GameCanvas.saveData[391 + 2 * 5 + 1] = 40;
        start(0, -1);
        // The last test's 40 gives power 35, low 30 and max 55 (five back, ten back, fifteen on);
        // with no history they are 0 and 15.
        assertArrayEquals(new int[] {35, 30, 55}, new int[] {GameCanvas.power, GameCanvas.powerLow, GameCanvas.powerMax});
        assertEquals(t[R + 8] + 35 * (t[R + 9] - t[R + 8]) / 100, GameCanvas.lowRange);
        assertEquals(t[R + 10] + 35 * (t[R + 11] - t[R + 10]) / 100, GameCanvas.highRange);
        for (int d = 0; d < 3; d++) { // practice: a third of 0..99 each
            start(1, d);
            // Medium is 33..65, and hard runs to 99, not 98.
            assertArrayEquals(new int[] {d * 33, d * 33, d == 2 ? 99 : d * 33 + 32},
                    new int[] {GameCanvas.power, GameCanvas.powerLow, GameCanvas.powerMax});
        }
        GameCanvas.saveData[436] = 0;
    }

    @Test
    public void answersMovePowerAndScoreByThirdSpeedAndStreak() {
        int[][] thirds = {{0, 30, 50, 70}, {1, 0, 34, 68}}; // mode, then a power in each third
        for (int[] m : thirds) {
            for (int third = 0; third < 3; third++) {
                start(m[0], 0);
                GameCanvas.power = (byte) m[1 + third];
                // An answer at exactly both ranges is neither fast nor slow, so the row's plain
                // step for that third and mode applies.
                int onTime = GameCanvas.lowRange = GameCanvas.highRange = 1000;
                assertEquals(t[R + 3 * m[0] + third], answer(true, onTime));
                assertEquals(points(m[1 + third]), GameCanvas.accumulator);
            }
        }
        start(0, -1);
        int step = t[R];
        int score = points(GameCanvas.power) * t[9] / 100;
        assertEquals(t[3] * step / 100, answer(true, 0)); // fast
        assertEquals(score, GameCanvas.accumulator);
        score += points(GameCanvas.power) * t[10] / 100;
        assertEquals(t[4] * step / 100, answer(true, GameCanvas.highRange + 1)); // slow
        assertEquals(score, GameCanvas.accumulator);
        score -= points(GameCanvas.power);
        assertEquals(-step, answer(false, 0)); // a miss: the plain step back, no streak, points lost
        assertEquals(0, GameCanvas.streak);
        assertEquals(1, GameCanvas.missCount);
        assertEquals(score, GameCanvas.accumulator);
        answer(false, 0);
        answer(false, 0);
        assertEquals(0, GameCanvas.accumulator); // never below 0
        assertEquals(0, GameCanvas.power);
        int[] steps = new int[16];
        for (int i = 1; i <= 15; i++) {
            // At lowRange itself an answer is not fast, so only the streak scales these steps; the
            // fourth is still plain.
            steps[i] = answer(true, GameCanvas.lowRange);
        }
        assertArrayEquals(new int[] {step, step * t[5] / 100, step * t[6] / 100, step * t[7] / 100},
                new int[] {steps[4], steps[5], steps[10], steps[15]});
        assertEquals(15, GameCanvas.power); // held at the top of its range
        assertEquals(GameCanvas.rankForScore(GameCanvas.accumulator), GameCanvas.scoreTier);
    }

    @Test
    public void countdownTakesOffAllTheTimeBuiltUp() {
        GameCanvas.timerLeft = 3999;
        GameCanvas.animTimer = GameCanvas.timerPhase = 0;
        GameCanvas.frameMillis = 40;
        for (int frame = 0; frame < 5; frame++) {
            assertFalse(GameCanvas.updateTimer());
        }
        assertEquals(3999 - 120, GameCanvas.timerLeft); // 120 ms built up by the third frame, 80 still building
        assertEquals(80, GameCanvas.animTimer);
    }

    @Test
    public void dailyRoundsTakeTheVariantsInTurnPast127Tests() {
        GameCanvas.selectedLevel = -1;
        // 200 is negative as a byte, so the variant 200 % 3 = 2 shows the counter is read
        // unsigned.
        GameCanvas.saveData[437] = (byte) 200; // the first category's counter after 200 daily tests
        GameScreens.advanceRound(0);
        assertEquals(0, GameCanvas.selectedLevel);
        assertEquals(200 % 3, GameCanvas.levelA);
        assertEquals((byte) 201, GameCanvas.saveData[437]);
        // The queue holds 32 entries, so the index wraps with & 31.
        assertEquals(16, GameCanvas.inputQueue[GameCanvas.queueTail - 4 & 31]); // its game comes next, then round 2
    }

    @Test
    public void rankForScoreGivesATierPer200Points() {
        // Tiers change at each multiple of 200: 999 is tier 1 and 1000 is tier 0.
        int[] score = {5000, 1000, 999, 800, 799, 600, 599, 400, 399, 200, 199, 0};
        int[] tier = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
        for (int i = 0; i < score.length; i++) {
            assertEquals("score " + score[i], tier[i], GameCanvas.rankForScore(score[i]));
        }
    }

    @Test
    public void checkBestAwardsOnceAtFiveAndTenPlays() {
        GameCanvas.setSaveShort(441, 585);
        // Play counts per category start at byte 444. 4 and 9 reach 5 and 10, awarding bit 1
        // (first category, second variant) and bit 5 (second category, third variant); 15 is held.
        System.arraycopy(new byte[] {4, 9, 14, 15}, 0, GameCanvas.saveData, 444, 4);
        GameCanvas.gameMode = 0; // the daily test counts a play of every category
        assertTrue(GameCanvas.checkBest());
        assertEquals(585, GameCanvas.bestMask); // the mask before, so the screen lists only new awards
        assertEquals(585 | 1 << 1 | 1 << 5, GameCanvas.readSlotShort(441));
        assertArrayEquals(new byte[] {5, 10, 15, 15}, Arrays.copyOfRange(GameCanvas.saveData, 444, 448));
        // The counts go on to 6 and 11, but only reaching 5 or 10 gives an award.
        assertFalse(GameCanvas.checkBest());
        assertEquals(585 | 1 << 1 | 1 << 5, GameCanvas.readSlotShort(441));
        GameCanvas.gameMode = 1; // practice counts its own category only
        GameCanvas.selectedLevel = 3;
        // Category 3 reaching 5 awards bit 3 * 3 + 1 = 10.
        GameCanvas.saveData[447] = 4;
        assertTrue(GameCanvas.checkBest());
        assertEquals(585 | 1 << 1 | 1 << 5 | 1 << 10, GameCanvas.readSlotShort(441));
        assertArrayEquals(new byte[] {6, 11, 15, 5}, Arrays.copyOfRange(GameCanvas.saveData, 444, 448));
    }
}
