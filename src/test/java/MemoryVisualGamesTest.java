import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mini-games 20-25 from the practice menu, one phone: each game's tip, countdown, one round
 * answered right and one wrong (the answer read off what the game draws), time's up, results.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemoryVisualGamesTest {
    /**
     * Index is step - 1: step 1 is LEFT, 2 RIGHT, 3 UP, 4 DOWN.
     */
    static final int[] DIRECTION_KEY = {Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN}; // path steps 1-4
    static final int[] GROUP_KEY = {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT}; // rows of game 23

    interface Round {
        boolean ready();

        void answer(boolean right);
    }

    static int[] v() {
        return GameCanvas.values;
    }

    @BeforeClass
    public static void firstStart() {
        Phone.toMenu();
        // a category's second and third games open with play-count awards (checkBest's bits in
        // save short 441): grant them, as 10 plays of each category would
        GameCanvas.setSaveShort(441, 0xFFF);
    }

    /** Practice: category, variant, difficulty; then the game up to its results and the menu. */
    static void play(int game, int difficulty, Round round) {
        Phone.waitFor(5, 15000);
        Phone.waitUntil(() -> GameCanvas.state == 1 || GameCanvas.state == 8, 5000);
        if (GameCanvas.state == 8) {
            Phone.press(Phone.FIRE); // the greeting
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Categories sit two to a row. Game 23 gives 9 / 6 = 1 down and 9 / 3 % 2 = 1 right. Game
        // 20 gives 1 down and 0 right.
        Phone.press(Phone.DOWN, (game - 14) / 6); // categories in two columns
        Phone.press(Phone.RIGHT, (game - 14) / 3 % 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, (game - 14) % 3);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, difficulty);
        Phone.press(Phone.FIRE);
        Phone.waitFor(game, 10000);
        assertEquals(difficulty, GameCanvas.levelB);
        Phone.waitUntil(() -> GameCanvas.state == 0, 5000); // the tip
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 2, 2000); // 3-2-1
        if (game != 20) {
            GameCanvas.timerLeft = 1000; // the whole countdown runs in game 20; here its last second
        }
        for (boolean right : new boolean[] {true, false}) {
            Phone.waitUntil(round::ready, 20000);
            int hits = GameCanvas.tickCount, misses = GameCanvas.missCount, score = GameCanvas.accumulator;
            round.answer(right);
            Phone.waitUntil(() -> GameCanvas.tickCount + GameCanvas.missCount > hits + misses, 5000);
            assertEquals(right ? hits + 1 : hits, GameCanvas.tickCount);
            assertTrue("score " + score + " -> " + GameCanvas.accumulator,
                    right ? GameCanvas.accumulator > score : GameCanvas.accumulator < score);
        }
        // A limit of 0 ends the round clock on the next frame.
        GameCanvas.stateTimeLimit = 0; // the clock runs out (the menu sets 90 s again)
        Phone.waitUntil(() -> GameCanvas.state == 1, 3000); // time's up
        Phone.waitFor(12, 10000);
        // Only the wrong round counts a miss.
        assertEquals(1, GameCanvas.missCount);
        Phone.resultsToMenu();
    }

    /** Moves a wrapping cursor from one choice to another with RIGHT, then fires. */
    static void pick(int from, int to, int count) {
        // RIGHT wraps, so going from 2 to 0 of 3 choices takes (0 - 2 + 3) % 3 = 1 press.
        Phone.press(Phone.RIGHT, (to - from + count) % count);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void game20TravellingReplaysTheDrawnPath() {
        play(20, 1, new Round() {
            public boolean ready() {
                return GameCanvas.state == 6 || GameCanvas.state == 7;
            }

            public void answer(boolean right) {
                int first = v()[10]; // steps as drawn: 1 left, 2 right, 3 up, 4 down from the walker
                if (!right) {
                    // Steps 1 and 3 index the key for 2 and 4, and steps 2 and 4 index the key for
                    // 1 and 3. A first step left is answered RIGHT, a first step down is answered
                    // UP.
                    Phone.press(DIRECTION_KEY[first % 2 == 1 ? first : first - 2]); // the opposite way
                    return;
                }
                for (int i = 0, n = v()[1]; i < n; i++) {
                    Phone.press(DIRECTION_KEY[v()[10 + i] - 1]);
                }
            }
        });
    }

    @Test
    public void game21HocusPocusPicksThePieceThatVanished() {
        Map<Integer, Integer> shown = new HashMap<>();
        play(21, 2, new Round() {
            public boolean ready() {
                // ready is polled every frame, so the pieces are snapshot while state 11 still
                // shows them all.
                if (GameCanvas.state == 11) { // the pieces wait above the hat
                    shown.clear();
                    shown.putAll(pieces());
                }
                return GameCanvas.state == 6;
            }

            public void answer(boolean right) {
                Map<Integer, Integer> left = pieces();
                int gone = -1;
                for (int code : shown.keySet()) {
                    // A group with no pieces left counts as 0, so a group that vanished whole is
                    // still found.
                    if (!shown.get(code).equals(left.getOrDefault(code, 0))) {
                        gone = code;
                    }
                }
                int n = v()[39], to = -1;
                for (int z = 0; z < n; z++) {
                    // The right pick takes the vanished piece. The wrong pick takes the last
                    // choice that is not it.
                    if ((v()[122 + z] == gone) == right) {
                        to = z;
                    }
                }
                pick(v()[52], to, n);
            }
        });
    }

    /** Drawn pieces: colour * 14 + shape of each group, with its count. */
    static Map<Integer, Integer> pieces() {
        Map<Integer, Integer> m = new HashMap<>();
        for (int g = 0; g < v()[43]; g++) {
            m.put(v()[100 + g] * 14 + v()[92 + g], v()[84 + g]);
        }
        return m;
    }

    @Test
    public void game22OrderPicksTheItemShownNth() {
        play(22, 2, new Round() {
            public boolean ready() {
                return GameCanvas.state == 5 && GameCanvas.menuIndex >= 0;
            }

            public void answer(boolean right) {
                int nth = v()[67], n = v()[104], to = -1; // the question shows nth + 1
                for (int a = 0; a < n; a++) {
                    // An answer matches only when both of its values equal those of the item shown
                    // at nth.
                    boolean same = v()[68 + a] == v()[57 + nth] && v()[73 + a] == v()[62 + nth];
                    if (same == right) {
                        to = a;
                    }
                }
                pick(GameCanvas.menuIndex, to, n);
            }
        });
    }

    @Test
    public void game23LeastToGreatestPressesTheRowsBySize() {
        play(23, 1, new Round() {
            public boolean ready() {
                return GameCanvas.state == 4;
            }

            public void answer(boolean right) {
                Integer[] rows = {0, 1, 2, 3};
                // Rows are sorted ascending by cell count. The wrong answer presses the biggest
                // row first.
                java.util.Arrays.sort(rows, (a, b) -> v()[40 + a] - v()[40 + b]); // cells drawn per row
                if (!right) {
                    Phone.press(GROUP_KEY[rows[3]]); // the biggest first
                    return;
                }
                for (int row : rows) {
                    Phone.press(GROUP_KEY[row]);
                }
            }
        });
    }

    @Test
    public void game24TilesCopiesThePattern() {
        play(24, 0, new Round() {
            public boolean ready() {
                return GameCanvas.state == 5;
            }

            public void answer(boolean right) {
                for (int cell = 0, n = v()[5]; cell < v()[1] * v()[2]; cell++) {
                    // Waits before each cell for the game to be back in state 5 after the previous
                    // pick.
                    Phone.waitUntil(() -> GameCanvas.state == 5, 3000);
                    int frame = v()[6 + v()[12 + cell]], to = -1; // the pattern's cell as drawn
                    for (int c = 0; c < n; c++) {
                        if ((v()[6 + c] == frame) == right) {
                            to = c;
                        }
                    }
                    pick(v()[25], to, n);
                    // One wrong cell is enough to end the round.
                    if (!right) {
                        return;
                    }
                }
            }
        });
    }

    @Test
    public void game25ShapeReflectionPicksTheMirrorImage() {
        play(25, 2, new Round() {
            public boolean ready() {
                return GameCanvas.state == 4;
            }

            public void answer(boolean right) {
                int[] mirror = mirror(v(), 2, v()[102], v()[1]);
                int to = -1, matches = 0;
                for (int row = 0; row < 3; row++) { // choices at 27, 52, 77, drawn at x 20, 80 or 140
                    boolean same = true;
                    for (int i = 0; i < mirror.length; i++) {
                        same &= v()[27 + 25 * row + i] == mirror[i];
                    }
                    matches += same ? 1 : 0;
                    if (same == right) {
                        // Choices are drawn at x 20, 80 or 140, so x / 60 gives cursor positions
                        // 0, 1 and 2.
                        to = v()[107 + 2 * row] / 60;
                    }
                }
                // Exactly one choice is the mirror image, so a wrong pick is never also right.
                assertEquals(1, matches);
                pick(GameCanvas.menuIndex, to, 3);
            }
        });
    }

    /**
     * The grid at from (side n) as seen in the mirror of viewpoint 0 (below), 1 (right), 2 (top-right
     * diagonal) or 3 (bottom-right diagonal). Kinds 1-4 are the corners top-right, top-left,
     * bottom-right, bottom-left; 0 and 5 are symmetric. A tile is colour << 4 | kind.
     */
    static int[] mirror(int[] cells, int from, int n, int view) {
        // Each row maps a corner kind to its mirror image for one view. Below swaps the top and
        // bottom corners (1↔3, 2↔4), right swaps left and right (1↔2, 3↔4).
        int[][] kinds = {{0, 3, 4, 1, 2, 5}, {0, 2, 1, 4, 3, 5}, {0, 4, 2, 3, 1, 5}, {0, 1, 3, 2, 4, 5}};
        int[] out = new int[n * n];
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                int t = cells[from + r * n + c];
                // Target cell per view: row flipped, column flipped, transposed, or transposed
                // across the other diagonal.
                int[] to = {(n - 1 - r) * n + c, r * n + n - 1 - c, c * n + r, (n - 1 - c) * n + n - 1 - r};
                // The colour in the high nibble is kept, and only the corner kind in the low
                // nibble is remapped.
                out[to[view]] = t & 0xF0 | kinds[view][t & 15];
            }
        }
        return out;
    }
}
