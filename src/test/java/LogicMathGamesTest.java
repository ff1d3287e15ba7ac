import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mini-games 14-19 from the practice menu, one phone: each game's tip, countdown, one round
 * answered right and one wrong (the answer worked out from what the game draws), time's up, results.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LogicMathGamesTest {
    interface Round {
        boolean ready();

        /** The choice (or, for the number path, the first key) that the picture makes right. */
        int right();

        /** Picks the given choice. */
        void pick(int choice);
    }

    static int[] v() {
        return GameCanvas.values;
    }

    /** Presses a key until done holds (a press the game missed is pressed again), at most 16 times. */
    static void keyUntil(int k, BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // Fails after 16 presses with no effect, naming the key and the state, instead of
            // waiting forever.
            assertTrue("no effect of key " + k + " on state " + GameCanvas.state, i < 16);
            Phone.press(k);
        }
    }

    @BeforeClass
    public static void firstStart() {
        Phone.toMenu();
        GameCanvas.setSaveShort(441, 0xFFF); // variants 2 and 3 open with play-count awards: grant them
    }

    /** Moves the menu cursor to an entry and opens it (a press the game missed is pressed again). */
    static void select(int key, int entry) {
        // An odd state equal to nextState means the menu takes keys and no change is pending. A
        // press sent during a change would be lost.
        Phone.waitUntil(() -> GameCanvas.state % 2 == 1 && GameCanvas.state == GameCanvas.nextState, 5000); // menu states 1, 3, 5, 7 take keys
        keyUntil(key, () -> GameCanvas.cursorIndex == entry);
        int state = GameCanvas.state;
        // The last selection leaves screen 5 for the game without a menu state change, so leaving
        // the screen also counts as done.
        keyUntil(Phone.FIRE, () -> GameCanvas.state != state || Phone.screen() != 5);
    }

    /** Practice: category, variant, difficulty; then the game up to its results and the menu. */
    static void play(int game, int difficulty, int choices, Round round) {
        Phone.waitFor(5, 15000);
        Phone.waitUntil(() -> GameCanvas.state == 1 || GameCanvas.state == 8, 5000);
        if (GameCanvas.state == 8) {
            Phone.press(Phone.FIRE); // the greeting
        }
        select(Phone.DOWN, 1); // practice
        select(Phone.RIGHT, (game - 14) / 3); // logic, then math, in the top row
        select(Phone.DOWN, (game - 14) % 3);
        select(Phone.DOWN, difficulty);
        Phone.waitFor(game, 10000);
        assertEquals(difficulty, GameCanvas.levelB);
        Phone.waitUntil(() -> GameCanvas.state == 0, 5000); // the tip
        keyUntil(Phone.FIRE, () -> GameCanvas.state == 2); // 3-2-1
        // Cuts the 3-2-1 countdown to its last second.
        GameCanvas.timerLeft = 1000; // its last second
        for (boolean right : new boolean[] {true, false}) {
            Phone.waitUntil(round::ready, 20000);
            int hits = GameCanvas.tickCount, misses = GameCanvas.missCount, score = GameCanvas.accumulator;
            int answer = round.right();
            // The wrong answer is the next choice, wrapping. With 4 choices, answer 3 becomes 0,
            // so it is never the right one.
            round.pick(right ? answer : (answer + 1) % choices);
            Phone.waitUntil(() -> GameCanvas.tickCount + GameCanvas.missCount > hits + misses, 5000);
            assertEquals(right ? hits + 1 : hits, GameCanvas.tickCount);
            assertTrue("score " + score + " -> " + GameCanvas.accumulator,
                    right ? GameCanvas.accumulator > score : GameCanvas.accumulator < score);
            Phone.press(Phone.FIRE); // a key ends the mark, and the next round comes
        }
        // Setting the elapsed time to the limit in milliseconds ends the round clock on the next
        // frame.
        GameCanvas.stateElapsed = GameCanvas.stateTimeLimit * 1000; // the clock runs out
        Phone.waitUntil(() -> GameCanvas.state == 1, 3000); // time's up
        Phone.waitFor(12, 10000);
        Phone.resultsToMenu();
    }

    /** Moves a wrapping cursor to a choice with a key (a press the game missed is pressed again), then fires. */
    static void move(int key, IntSupplier cursor, int to) {
        keyUntil(key, () -> cursor.getAsInt() == to);
        // Fire is repeated until an answer is counted, since the cursor move alone counts nothing.
        int answers = GameCanvas.tickCount + GameCanvas.missCount;
        keyUntil(Phone.FIRE, () -> GameCanvas.tickCount + GameCanvas.missCount != answers);
    }

    @Test
    public void game14BalancePicksTheObjectTheScalesWeighHeaviest() {
        play(14, 0, 4, new Round() {
            public boolean ready() {
                return GameCanvas.state == 4;
            }

            public int right() { // the scales draw weight 1 (the heaviest) as object v[12]; choice p shows v[12 + v[7 + p]]
                int p = 0;
                // Relies on exactly one shown choice holding object v[12]. Otherwise the loop runs
                // past the choices.
                while (v()[12 + v()[7 + p]] != v()[12]) {
                    p++;
                }
                return p;
            }

            public void pick(int p) {
                // v[6] choices are shown (2 to 4), but the wrong pick wraps over 4. With 3 shown,
                // a wrong pick of 3 becomes 0.
                move(Phone.RIGHT, () -> v()[17], p % v()[6]);
            }
        });
    }

    @Test
    public void game15AnalogiesPicksTheFigureThatCompletesTheThirdRow() {
        play(15, 2, 3, new Round() {
            public boolean ready() {
                return GameCanvas.state == 4;
            }

            public int right() {
                int z = 0;
                while (!LogicMathRulesTest.figure(2, 3).equals(LogicMathRulesTest.option(z))) {
                    z++;
                }
                return z;
            }

            public void pick(int z) {
                move(Phone.RIGHT, () -> v()[90], z);
            }
        });
    }

    @Test
    public void game16PrintPressPicksTheRowThatPrintsTheStamp() {
        play(16, 1, 3, new Round() {
            public boolean ready() {
                return GameCanvas.state == 4;
            }

            public int right() { // the row (y 135, 155 or 175) drawn with the pieces the stamp is drawn with
                int[] from = {2, 14, 22}; // the rows at y v[11], v[12], v[13] draw slots from here
                for (int k = 0; ; k++) {
                    if (Arrays.equals(Arrays.copyOfRange(v(), 2, 10), Arrays.copyOfRange(v(), from[k], from[k] + 8))) {
                        // Rows lie at y 135 + 20 * row, so y 155 gives row 1.
                        return (v()[11 + k] - 135) / 20;
                    }
                }
            }

            public void pick(int row) {
                move(Phone.DOWN, () -> GameCanvas.menuIndex, row);
            }
        });
    }

    @Test
    public void game17NumberPathWalksToTheNextNumber() {
        int[] keys = {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT};
        play(17, 2, 4, new Round() {
            public boolean ready() {
                return GameCanvas.state == 4;
            }

            public int right() { // the neighbour of the lit cell that holds the lit number plus the step shown
                // equationText reads like "+3" or "-2". Dropping the "+" leaves a number that
                // parseInt takes, with its sign if negative.
                int w = v()[21], cell = v()[83 + v()[26]], next = v()[45 + cell] + Integer.parseInt(MenuStage.equationText.replace("+", ""));
                int[] to = {cell - w, cell + 1, cell + w, cell - 1};
                for (int d = 0; d < 4; d++) {
                    // Up and down stay in the column. Left and right must stay in the same row, so
                    // the last cell of a row does not step into the next row's first cell.
                    if (to[d] >= 0 && to[d] < v()[23] && (d % 2 == 0 || to[d] / w == cell / w) && v()[45 + to[d]] == next) {
                        return d;
                    }
                }
                throw new AssertionError("no neighbour holds " + next);
            }

            public void pick(int d) {
                // Each step moves the lit cell, so the right direction is worked out again before
                // every press until the round ends.
                if (d == right()) {
                    for (int i = 0; GameCanvas.state == 4; i++) {
                        assertTrue(i < 16);
                        Phone.press(keys[right()]);
                    }
                } else {
                    int w = v()[21], cell = v()[83 + v()[26]]; // a wrong way that stays on the grid
                    // Turns clockwise past directions that would leave the grid or that are the
                    // right one.
                    while (d == 0 && cell < w || d == 1 && cell % w == w - 1 || d == 2 && cell + w >= v()[23] || d == 3 && cell % w == 0 || d == right()) {
                        d = (d + 1) % 4;
                    }
                    int wrong = d;
                    keyUntil(keys[wrong], () -> GameCanvas.state != 4);
                }
            }
        });
    }

    @Test
    public void game18EquationPicksTheMissingPart() {
        play(18, 1, 4, new Round() {
            public boolean ready() {
                return GameCanvas.state == 5 && GameCanvas.menuIndex >= 0;
            }

            public int right() {
                for (int z = 0; ; z++) {
                    int[] t = {v()[10], v()[11], v()[12], v()[13]};
                    // Position 1 is the operator, so the choice itself is the operator (0-3). The
                    // other positions take the number from v[24 + z].
                    t[v()[14]] = v()[14] == 1 ? z : v()[24 + z];
                    if (LogicMathRulesTest.holds(t[0], t[1], t[2], t[3])) {
                        return z;
                    }
                }
            }

            public void pick(int z) {
                move(Phone.RIGHT, () -> GameCanvas.menuIndex, z);
            }
        });
    }

    @Test
    public void game19ClockPicksTheTimeBetweenTheClocks() {
        play(19, 0, 3, new Round() {
            public boolean ready() {
                return GameCanvas.state == 9 && GameCanvas.menuIndex >= 0;
            }

            public int right() { // hands in 5-minute steps: the first clock, then the second once it has stopped
                // Times are counted in 5-minute steps, 144 per 12 hours. The added 144 keeps the
                // difference positive across 12 o'clock. From 11:55 (143) to 0:10 (2), (2 - 143 +
                // 144) % 144 = 3, so 15 minutes have passed.
                int passed = (v()[2] * 12 + v()[3] - v()[0] * 12 - v()[1] + 144) % 144, i = 0;
                // A choice packs hours << 8 | 5-minute steps.
                while ((v()[15 + i] >> 8) * 12 + (v()[15 + i] & 255) != passed) {
                    i++;
                }
                return i;
            }

            public void pick(int i) {
                move(Phone.DOWN, () -> GameCanvas.menuIndex, i);
            }
        });
    }
}
