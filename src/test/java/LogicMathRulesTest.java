/*
 * Checks the round generators of mini-games 14 to 19 without a running phone. tables() loads the
 * packed data once, then each test passes rounds() a setup, one game's generator and a check.
 * rounds() replaces GameCanvas.random and GameCanvas.values before every round, so each round is
 * reproducible and independent of the last. The check reads the generated values back the way the
 * drawing code does. option, figure and holds are also called by LogicMathGamesTest to work out
 * the right answer on the phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.function.IntConsumer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the rounds of mini-games 14-19 are built on: each game's round generator (its
 * state 3, run on its own) at every power from 0 to 99 on the packed tables (COMMON_DATA,
 * BALANCEDB), and GameCanvas's piece helpers. No phone: the generators only read GameCanvas's fields.
 */
public class LogicMathRulesTest {
    /**
     * Sized to hold BALANCEDB whole: readFully throws EOFException if the resource is shorter, and
     * bytes past 778 are never read.
     */
    static byte[] balance = new byte[778];

    @BeforeClass
    public static void tables() throws Exception {
        // COMMON_DATA is read in the same way, and must be at least 1710 bytes long.
        byte[] data = new byte[1710];
        new DataInputStream(LogicMathRulesTest.class.getResourceAsStream("/COMMON_DATA")).readFully(data);
        // dataPos is static, so it is set to 0 before this buffer is parsed.
        GameCanvas.dataPos = 0;
        GameCanvas.parseData(data);
        new DataInputStream(LogicMathRulesTest.class.getResourceAsStream("/BALANCEDB")).readFully(balance);
        GameCanvas.sprites = new GameUtil[] {new GameUtil()};
    }

    /** Builds rounds of a game at each power, with fixed seeds; check reads each round. */
    static void rounds(int size, Runnable setUp, IntConsumer phase1, Runnable check) {
        for (int power = 0; power < 100; power++) {
            for (int seed = 0; seed < 5; seed++) {
                // The seed is power * 7 + seed, and seeds stay below 5, so no two rounds share
                // one: power 3, seed 2 gives 23, while power 4 starts at 28.
                GameCanvas.random = new Random(power * 7 + seed);
                // A fresh array means nothing carries over from the previous round; setUp then
                // writes into this array, as loadBalance does with v[21..28].
                GameCanvas.values = new int[size];
                setUp.run();
                GameCanvas.power = (byte) power;
                do {
                    // The loop ends only once the generator moves nextState off 3.
                    GameCanvas.nextState = 3;
                    phase1.accept(1);
                } while (GameCanvas.nextState == 3); // the number path builds again when its walk is stuck
                check.run();
            }
        }
    }

    static int[] v() {
        return GameCanvas.values;
    }

    /** BALANCEDB as game 14 reads it: 8 band ends (index << 3) from byte 2, then u64 puzzles. */
    static void loadBalance() {
        GameCanvas.times = new long[100];
        for (int i = 0; i < 8; i++) {
            // Each band end is a big-endian short, shifted down 3 bits: bytes 0x00 0x50 give 80 >>
            // 3 = 10.
            v()[21 + i] = ((balance[2 + 2 * i] & 255) << 8 | balance[3 + 2 * i] & 255) >> 3;
        }
        // The eighth band end, v[28], serves as the puzzle count; starting at byte 18, at most
        // (778 - 18) / 8 = 95 puzzles fit in the buffer.
        for (int i = 0; i < v()[28]; i++) {
            for (int b = 0; b < 8; b++) {
                GameCanvas.times[i] = GameCanvas.times[i] << 8 | balance[18 + 8 * i + b] & 255;
            }
        }
    }

    @Test
    public void balanceRoundsAskForTheObjectTheScalesShowHeaviest() {
        // Each value is the first power past its band; power 10 falls in band 1, since 10 >= 6 and
        // 10 < 12.
        int[] ends = {6, 12, 25, 40, 55, 72, 90, 100};
        rounds(60, LogicMathRulesTest::loadBalance, MenuStage::runBalance, () -> {
            int band = 0, n = v()[6];
            while (GameCanvas.power >= ends[band]) {
                band++;
            }
            // v[20] is never written, so it stays 0 and becomes band 0's lower bound.
            assertTrue(v()[20 + band] <= v()[4] && v()[4] < v()[21 + band]);
            long entry = GameCanvas.times[v()[4]];
            // The low two bits of the entry count its scale statements, so they must be 1 to 3.
            assertTrue(n >= 2 && n <= 4 && (entry & 3) > 0);
            // the choice at position p shows object v[12 + v[7 + p]]; the scales draw weight w as v[12 + w - 1]
            HashSet<Integer> shown = new HashSet<>();
            for (int p = 0; p < n; p++) {
                shown.add(v()[12 + v()[7 + p]]);
            }
            assertEquals(n, shown.size());
            assertEquals(v()[12], v()[12 + v()[7 + v()[5]]]);
            boolean fits = false;
            for (int code = 0; code < 1296; code++) { // weights 1..6 for up to 4 objects
                // w[0] = 0 makes pan index 0 an empty place on the pan; code 7 gives objects 1 to
                // 4 the weights 2, 2, 1, 1.
                int[] w = {0, 1 + code % 6, 1 + code / 6 % 6, 1 + code / 36 % 6, 1 + code / 216};
                boolean all = true;
                for (int s = 0; s < (entry & 3); s++) {
                    // Statement s takes 19 bits starting at bit 2 + 19s. Left-pan indexes sit at
                    // bits 16, 13 and 10, right-pan indexes at bits 6, 3 and 0.
                    long f = entry >> 2 + 19 * s;
                    int left = 0, right = 0;
                    for (int k = 0; k < 3; k++) {
                        int l = (int) (f >> 16 - 3 * k & 7), r = (int) (f >> 6 - 3 * k & 7);
                        assertTrue(l <= n && r <= n);
                        left += w[l];
                        right += w[r];
                    }
                    // When bit 9 is set, the left pan must be heavier; otherwise both pans must
                    // balance.
                    all &= (f >> 9 & 1) == 1 ? left > right : left == right;
                }
                if (all) {
                    fits = true;
                    for (int o = 2; o <= n; o++) {
                        assertTrue(Long.toHexString(entry), w[1] > w[o]);
                    }
                }
            }
            assertTrue(fits);
        });
    }

    /** An answer option as the drawing code shows it: big shape, its colour and mark; small symbol, colour, turn. */
    static String option(int z) {
        // A part that is not drawn becomes an empty string before the "|", so two options are
        // equal only when every drawn attribute matches.
        return (v()[1] == 1 ? v()[60 + z] + "/" + v()[63 + z] + "/" + (v()[8] == 1 ? v()[51 + z] : v()[7] == 1 ? v()[54 + z] : 0) : "")
                + "|" + (v()[2] == 1 ? v()[72 + z] + "/" + v()[69 + z] + "/" + v()[66 + z] : "");
    }

    /** Row z's left (0) or right (3) figure, as its drawing code reads it. */
    static String figure(int z, int side) {
        // side picks the second figure of a row: figure(2, 3) reads shape v[14], colour v[20] and
        // symbol v[38].
        return (v()[1] == 1 ? v()[9 + z + side] + "/" + v()[15 + z + side] + "/"
                + (v()[8] == 1 ? v()[21 + z + side] : v()[7] == 1 ? v()[27 + z + side] : 0) : "")
                + "|" + (v()[2] == 1 ? v()[33 + z + side] + "/" + v()[39 + z + side] + "/" + v()[45 + z + side] : "");
    }

    @Test
    public void analogyRoundsOfferTheFigureThatCompletesTheThirdRow() {
        rounds(110, () -> { }, MenuStage::runAnalogies, () -> {
            HashSet<String> options = new HashSet<>(Arrays.asList(option(0), option(1), option(2)));
            assertEquals(3, options.size());
            assertEquals(figure(2, 3), option(v()[103]));
            int mark = v()[8] == 1 ? 21 : 27; // the mark changes the same way in every row (13 + k, or 28 + k on the diamond)
            int shift = v()[36] - v()[33];
            for (int z = 0; z < 3; z++) {
                // Shape 12 counts its marks from 28; every other shape counts them from 13.
                int off = v()[9 + z] == 12 ? 28 : 13;
                assertEquals(v()[9 + z], v()[12 + z]);
                if (v()[1] == 1 && v()[7] + v()[8] > 0) {
                    // Each row's mark, minus its shape's offset, must equal row 0's mark minus row
                    // 0's offset.
                    assertEquals(v()[mark] - (v()[9] == 12 ? 28 : 13), v()[mark + z] - off);
                    assertEquals(v()[mark + 3] - (v()[9] == 12 ? 28 : 13), v()[mark + 3 + z] - off);
                }
                assertEquals(shift, v()[36 + z] - v()[33 + z]);
                assertEquals(v()[48], v()[48 + z]);
            }
            for (int colour : new int[] {15, 39}) { // the third row's colour change is the first's or the second's
                assertTrue(v()[colour + 2] == v()[colour] && v()[colour + 5] == v()[colour + 3]
                        || v()[colour + 2] == v()[colour + 1] && v()[colour + 5] == v()[colour + 4]);
            }
        });
    }

    @Test
    public void printPressRowsPrintTheStampOnceAndMixItTwice() {
        rounds(40, () -> { }, MenuStage::runPrintPress, () -> {
            int r = 0; // the last cellTable row whose first column is at most power + 1
            while (r + 1 < GameCanvas.cellTable.length && GameCanvas.cellTable[r + 1][0] <= GameCanvas.power + 1) {
                r++;
            }
            assertEquals(GameCanvas.cellTable[r][1], v()[10]);
            int[] stamp = Arrays.copyOfRange(v(), 2, 10), a = Arrays.copyOfRange(v(), 14, 22), b = Arrays.copyOfRange(v(), 22, 30);
            HashSet<Integer> pieces = new HashSet<>();
            String gaps = "";
            for (int i = 0; i < 8; i++) {
                // 12 marks a gap. Any other piece must be below the size limit and not yet seen;
                // add returns false on a duplicate.
                assertTrue(stamp[i] == 12 || stamp[i] < GameCanvas.sizeTable[v()[10] - 3] && pieces.add(stamp[i]));
                gaps += stamp[i] == 12 ? "-" : "o";
                assertEquals(stamp[i] == 12, a[i] == 12); // pieces swap among themselves
            }
            assertEquals(v()[10], pieces.size());
            // On low powers, three or four pieces may lie only in these fixed layouts.
            if (v()[10] == 3 && GameCanvas.power < 10) {
                assertTrue(gaps, Arrays.asList("o-o-o---", "--o-o-o-", "o---o-o-").contains(gaps));
            } else if (v()[10] == 4 && GameCanvas.power < 31) {
                assertTrue(gaps, gaps.equals("o-o-o-o-") || gaps.equals("-o-o-o-o"));
            }
            int[] sorted = stamp.clone(), mixed = a.clone();
            Arrays.sort(sorted);
            Arrays.sort(mixed);
            assertArrayEquals(sorted, mixed);
            // Both mixes must differ from the stamp and from each other, so only one row can print
            // it.
            assertFalse(Arrays.equals(stamp, a) || Arrays.equals(stamp, b) || Arrays.equals(a, b));
            // v[39] is the right row: row 2 is drawn at y 135 + 40 = 175.
            assertEquals(135 + 20 * v()[39], v()[11]);
            assertEquals(new HashSet<>(Arrays.asList(135, 155, 175)), new HashSet<>(Arrays.asList(v()[11], v()[12], v()[13])));
        });
    }

    @Test
    public void numberPathRoundsWalkTheSequenceThroughNeighbours() {
        int[][] step = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}}; // up, right, down, left
        rounds(112, () -> { }, MenuStage::runNumberPath, () -> {
            // power * 20 / 100 maps 0..99 to entries 0..19. Bits 8 to 11 hold the smallest step,
            // and the low byte holds the largest.
            short info = GameCanvas.numberPathLevels[GameCanvas.power * 20 / 100];
            int w = v()[21], h = v()[22], cell = v()[83], by = v()[32] * v()[33];
            assertTrue(v()[33] >= (info >> 8 & 15) && v()[33] <= (info & 255) && v()[33] != 10);
            // The shown step is the product v[32] * v[33]: a product of 6 reads "+6", and -4
            // carries its own minus sign.
            assertEquals("" + (by < 0 ? "" : "+") + by, MenuStage.equationText);
            assertEquals(v()[70], v()[45 + cell]);
            for (int i = 0; i < v()[36]; i++) {
                int x = cell % w, y = cell / w, next = v()[70 + i] + by;
                for (int d = 0; d < 4; d++) { // only the neighbour in the step's direction holds the next number
                    int nx = x + step[d][0], ny = y + step[d][1];
                    boolean on = nx >= 0 && ny >= 0 && nx < w && ny < h;
                    // Only the direction recorded in v[96 + i] may lead to a cell that holds the
                    // next number; diagonals are never checked.
                    assertEquals(d == v()[96 + i], on && v()[45 + ny * w + nx] == next);
                }
                cell = v()[83 + i + 1];
                assertTrue(next >= 0 && next <= v()[34]);
            }
        });
    }

    static boolean holds(int a, int op, int b, int c) {
        // Operator 3 is division, checked as a == b * c with b non-zero, so only exact quotients
        // hold; 7, 3, 2, 3 holds, but 7, 3, 2, 2 does not.
        return op == 0 ? a + b == c : op == 1 ? a - b == c : op == 2 ? a * b == c : b != 0 && a == b * c;
    }

    @Test
    public void equationRoundsHoldAndOnlyOneChoiceCompletesThem() {
        int[] hidden = new int[4];
        rounds(31, () -> { }, MenuStage::runEquations, () -> {
            hidden[v()[14]]++;
            int[] shown = Arrays.copyOfRange(v(), 10, 14);
            int right = 0;
            assertTrue(holds(shown[0], shown[1], shown[2], shown[3]));
            assertTrue(shown[0] >= 0 && shown[2] >= 0 && shown[3] >= 0 && shown[3] < 100);
            assertTrue(v()[29] != 1 || (v()[6] == 0 ? v()[8] : v()[5]) >= 10); // kind 1's sums cross 10
            for (int z = 0; z < 4; z++) {
                int[] t = shown.clone();
                // When the operator is hidden, choice z is itself the operator code; any other
                // hidden part takes the value of choice z.
                t[v()[14]] = v()[14] == 1 ? z : v()[24 + z];
                if (holds(t[0], t[1], t[2], t[3])) {
                    right++;
                    assertEquals(v()[28], z);
                }
            }
            assertEquals(1, right);
        });
        // The counts cover all 500 rounds, so each of the four positions must be hidden at least
        // once.
        assertTrue(Arrays.toString(hidden), hidden[0] > 0 && hidden[1] > 0 && hidden[2] > 0 && hidden[3] > 0); // the operator too
    }

    @Test
    public void clockRoundsAskTheTimeFromTheFirstClockToTheSecond() {
        rounds(21, () -> MenuStage.dice = new int[4], MenuStage::runElapsedTime, () -> {
            int passed = (v()[19] * 12 + v()[20] - v()[0] * 12 - v()[1] + 144) % 144; // hands in 5-minute steps
            for (int i = 0; i < 3; i++) {
                int h = v()[15 + i] >> 8, m = v()[15 + i] & 255;
                assertTrue(h < 12 && m < 12);
                // Only the chosen index v[18] may equal the time that passed. From 11:00 (11, 0)
                // to 1:30 (1, 6), 18 - 132 + 144 = 30 steps, which is hour 2 and minute step 6.
                assertEquals(i == v()[18], h * 12 + m == passed);
                // The cyclic pairs 0-1, 1-2 and 2-0 together make all three choices differ.
                assertNotEquals(v()[15 + i], v()[15 + (i + 1) % 3]);
            }
        });
    }
}
