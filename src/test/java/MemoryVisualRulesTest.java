/*
 * Checks the round generators of six mini-games, the grid helpers they use and the sprite decoder,
 * without starting the MIDlet. A class-level setup loads the packed tables into GameCanvas once;
 * rounds then runs one game's generator 400 times, over powers 0-99 with four seeded Randoms each,
 * and hands each finished round to a lambda that reads GameCanvas.values. Every test shares
 * GameCanvas's static fields (values, random, power, nextState), so each sets what its generator
 * reads before calling it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.IntConsumer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the rounds of mini-games 20-25 are built on: GameCanvas's tile helpers, and each
 * game's round generator (its state 3, run on its own) at every power from 0 to 99 on the packed
 * tables (COMMON_DATA), and the sprite decoder their pictures go through. No phone: the generators
 * only read GameCanvas's fields.
 */
public class MemoryVisualRulesTest {
    @BeforeClass
    public static void tables() throws Exception {
        DataInputStream in = new DataInputStream(MemoryVisualRulesTest.class.getResourceAsStream("/COMMON_DATA"));
        // Exactly 1710 bytes are read; readFully throws EOFException if the resource holds fewer.
        byte[] data = new byte[1710];
        in.readFully(data);
        // GameCanvas's fields are static and shared by every test in this JVM, so dataPos is set
        // to 0 before the parse rather than left as an earlier run left it.
        GameCanvas.dataPos = 0;
        GameCanvas.parseData(data);
        // Set once here and never reset by rounds, so every generator shares this one array.
        GameCanvas.order = new int[20];
    }

    /** Builds rounds of a game at each power, with fixed seeds; check reads each round. */
    static void rounds(int size, IntConsumer phase1, Runnable check) {
        for (int power = 0; power < 100; power++) {
            for (int seed = 0; seed < 4; seed++) {
                // Seeds are power * 7 + seed with seed below 7, so all 400 rounds get distinct
                // seeds; power 3, seed 2 uses seed 23, and a failure can be rerun from those two
                // numbers.
                GameCanvas.random = new Random(power * 7 + seed);
                // A new array for each round, so nothing left by the previous round can make a
                // check pass.
                GameCanvas.values = new int[size];
                GameCanvas.power = (byte) power;
                int ready;
                do {
                    // nextState is set back to 3 before each attempt, so the loop ends as soon as
                    // the generator moves it elsewhere.
                    GameCanvas.nextState = 3;
                    phase1.accept(1);
                } while ((ready = GameCanvas.nextState) == 3); // game 23 builds again when its layout fails
                // The generator must hand on to a later state, not an earlier one.
                assertTrue(ready > 3);
                check.run();
            }
        }
    }

    /**
     * Reads the field on each call, because rounds replaces the array for every round.
     */
    static int[] v() {
        return GameCanvas.values;
    }

    @Test
    public void tileHelpersMirrorMatchAndChangeGrids() {
        // Three 9-cell grids share this array: the original at 0, its mirror at 10 and the mirror
        // of the mirror at 20.
        int[] cells = new int[40];
        for (int i = 0; i < 9; i++) {
            // Each cell packs one value in its high nibble and a kind in its low one; i = 7 gives
            // 2 << 4 | 1 = 0x21.
            cells[i] = (i % 5) << 4 | i % 6; // 3 x 3, kinds 0-5
        }
        for (int view = 0; view < 4; view++) { // the reflection game's solution is rotateGrid by viewpoint
            GameCanvas.rotateGrid(cells, 0, 10, 3, view);
            assertArrayEquals(MemoryVisualGamesTest.mirror(cells, 0, 3, view), Arrays.copyOfRange(cells, 10, 19));
            // Applying the same view twice must restore the original, so each view is its own
            // inverse.
            GameCanvas.rotateGrid(cells, 10, 20, 3, view);
            assertArrayEquals(Arrays.copyOf(cells, 9), Arrays.copyOfRange(cells, 20, 29));
        }
        int[] pair = {0x05, 0x21, 0x33, 0x10, 0x41, 0x21, 0x33, 0x10}; // kind 5 matches only as the first grid
        assertTrue(GameCanvas.gridsMatch(pair, 0, 4, 2));
        // The same arrays with the offsets swapped give the opposite answer, so the order of
        // gridsMatch's offsets matters.
        assertFalse(GameCanvas.gridsMatch(pair, 4, 0, 2));
        GameCanvas.values = new int[123];
        // values[102] holds the grid side, as in the reflection rounds below; 2 fits the four-cell
        // arrays used here.
        GameCanvas.values[102] = 2;
        // Fifty seeds, with one expected result each time, show the outcome does not depend on the
        // random draw.
        for (int seed = 0; seed < 50; seed++) {
            GameCanvas.random = new Random(seed);
            int[] g = {0x05, 0x15, 0x12, 0x05};
            GameCanvas.nudgeTile(g, 0, 2); // the one kind that is not 5 moves on
            // Only 0x12 changes: its low nibble goes from 2 to 3 while its high nibble stays.
            assertArrayEquals(new int[] {0x05, 0x15, 0x13, 0x05}, g);
            g = new int[] {0x01, 0x32, 0x03, 0x34};
            GameCanvas.swapPieces(g, 0, 2); // colours 0 and 3 trade
            // High nibbles 0 and 3 swap everywhere, and low nibbles stay: 0x01 becomes 0x31 and
            // 0x32 becomes 0x02.
            assertArrayEquals(new int[] {0x31, 0x02, 0x33, 0x04}, g);
        }
    }

    @Test
    public void reflectionRoundsOfferTheMirrorAndTwoOtherGrids() {
        rounds(123, MenuStage::runMirrorImage, () -> {
            int n = v()[102];
            // Worked: power 24 gives 2, 25 and 69 give 3, 70 gives 4.
            assertEquals(GameCanvas.power < 25 ? 2 : GameCanvas.power < 70 ? 3 : 4, n); // rowTable bands
            assertEquals(n * n, GameCanvas.puzzleGrids[v()[121]].length);
            // The correct answer at 27 is the grid at 2 mirrored by the viewpoint in values[1].
            assertArrayEquals(MemoryVisualGamesTest.mirror(v(), 2, n, v()[1]), Arrays.copyOfRange(v(), 27, 27 + n * n));
            // The three choices sit 25 apart, at 27, 52 and 77; each pair is checked with the
            // lower offset first.
            assertFalse(GameCanvas.gridsMatch(v(), 27, 52, n));
            assertFalse(GameCanvas.gridsMatch(v(), 27, 77, n));
            assertFalse(GameCanvas.gridsMatch(v(), 52, 77, n));
            Set<Integer> x = new HashSet<>(Arrays.asList(v()[107], v()[109], v()[111]));
            assertEquals(new HashSet<>(Arrays.asList(20, 80, 140)), x);
            // values[122] is the slot of the choice drawn at x = values[107]; slot 1 means x = 80.
            assertEquals(v()[107], 20 + 60 * v()[122]);
        });
    }

    @Test
    public void pathRoundsStayOnTheBoardAndNameTheirKeys() {
        int[] masks = {0x8010, 0x10040, 0x4004, 0x20100}; // left, right, up, down
        rounds(60, MenuStage::runPathRecall, () -> {
            // The start cell is at 56 and 57 and the step count at 1; directions follow at 10 and
            // their key masks at 19, so nine steps just fill 10-18.
            int x = v()[56], y = v()[57], n = v()[1];
            assertTrue(n >= 4 && n <= 9 && v()[0] >= 1 && v()[0] <= n);
            // Cells are numbered x * 5 + y on a 5 x 5 board; add returns false on a revisit, so a
            // path that crosses itself fails.
            Set<Integer> seen = new HashSet<>(Arrays.asList(x * 5 + y));
            for (int i = 0; i < n; i++) {
                int d = v()[10 + i];
                assertEquals(masks[d - 1], v()[19 + i]);
                x += d == 1 ? -1 : d == 2 ? 1 : 0;
                y += d == 3 ? -1 : d == 4 ? 1 : 0;
                assertTrue(x >= 0 && x < 5 && y >= 0 && y < 5 && seen.add(x * 5 + y));
            }
        });
    }

    @Test
    public void hocusPocusRoundsSpreadPiecesAndOfferTheOneThatVanishes() {
        rounds(128, MenuStage::runVanishingAct, () -> {
            int groups = v()[43], pieces = 0;
            Set<Integer> codes = new HashSet<>();
            for (int g = 0; g < groups; g++) {
                assertTrue(v()[84 + g] >= 1 && v()[84 + g] <= 3);
                pieces += v()[84 + g];
                // Each group's two fields are combined as a * 14 + b, so two groups with the same
                // pair give one code and fail the size check below.
                codes.add(v()[100 + g] * 14 + v()[92 + g]);
            }
            // values[29] must equal the total of the group counts.
            assertEquals(v()[29], pieces);
            assertEquals(groups, codes.size());
            int n = v()[39];
            // One more choice than pieces, at most 6: 3 pieces give 4 choices and 7 give 6.
            assertEquals(Math.min(6, pieces + 1), n);
            Set<Integer> choices = new HashSet<>();
            for (int z = 0; z < n; z++) {
                assertTrue(v()[122 + z] >= 0 && v()[122 + z] < 70 && choices.add(v()[122 + z]));
            }
            // The group at index values[45] is the answer, and its code must sit at choice
            // values[54].
            assertEquals(v()[100 + v()[45]] * 14 + v()[92 + v()[45]], v()[122 + v()[54]]);
        });
    }

    @Test
    public void orderRoundsAskForAnItemThatWasShown() {
        rounds(116, MenuStage::runInOrder, () -> {
            // values[103] items are shown and values[104] answers offered.
            int shown = v()[103], answers = v()[104];
            Set<Integer> items = new HashSet<>(), places = new HashSet<>(), pairs = new HashSet<>();
            for (int z = 0; z < shown; z++) {
                // Shown items are distinct and below 16; their places are distinct and within 0-8.
                assertTrue(items.add(v()[57 + z]) && v()[57 + z] < 16);
                assertTrue(places.add(v()[78 + z]) && v()[78 + z] >= 0 && v()[78 + z] < 9);
            }
            for (int a = 0; a < answers; a++) {
                // No two answers may share the same pair of fields.
                assertTrue(pairs.add(v()[68 + a] * 16 + v()[73 + a]));
            }
            int nth = v()[67];
            assertTrue(nth < shown);
            // The item asked for is the nth one shown, and the answer at index values[115] must
            // carry both its fields.
            assertEquals(v()[57 + nth], v()[68 + v()[115]]);
            assertEquals(v()[62 + nth], v()[73 + v()[115]]);
        });
    }

    @Test
    public void leastToGreatestRoundsHaveDistinctSizesInTheirOwnRegions() {
        rounds(201, phase -> {
            // This generator is given a fresh times array on every attempt.
            GameCanvas.times = new long[7];
            MenuStage.runFewestToMost(phase);
        }, () -> {
            // An 8 x 8 board, -1 where empty; each drawn piece writes its region's number.
            int[] board = new int[64];
            Arrays.fill(board, -1);
            for (int i = 0; i < 4; i++) {
                // values[68-71] give the regions in order and values[40 + region] their counts.
                int row = v()[68 + i], count = v()[40 + row];
                assertTrue(count <= 15);
                if (i > 0) {
                    assertTrue(count > v()[40 + v()[67 + i]]); // smallest first, no ties
                }
                for (int z = 0; z < count; z++) {
                    int l = v()[72 + 15 * row + z];
                    // Each band has 15 spots, 3 by 5; spot l = 7 (column 1, row 2) lands on cell
                    // 10 at the top, 22 on the right, 50 at the bottom and 17 on the left.
                    int[] cell = {8 * (l % 3) + l / 3, 8 * (l / 3) + l % 3 + 5, 8 * (l % 3) + l / 3 + 40, 8 * (l / 3) + l % 3};
                    int c = cell[row]; // top, right, bottom or left band, as drawn
                    // A cell claimed twice means two regions overlap.
                    assertEquals(-1, board[c]);
                    board[c] = row;
                }
            }
        });
    }

    @Test
    public void tileRoundsUseDistinctChoicesEachInThePattern() {
        rounds(37, MenuStage::runTileCopy, () -> {
            // values[5] choices fill a grid of values[1] by values[2] cells.
            int n = v()[5], cells = v()[1] * v()[2];
            assertTrue(cells >= n && cells <= 12);
            Set<Integer> frames = new HashSet<>(), used = new HashSet<>();
            for (int c = 0; c < n; c++) {
                int f = v()[6 + c];
                // Each frame lies in the window from values[3] of length values[4], below 146, and
                // differs from the others.
                assertTrue(f >= v()[3] && f < v()[3] + v()[4] && f < 146 && frames.add(f));
            }
            for (int c = 0; c < cells; c++) {
                assertTrue(v()[12 + c] >= 0 && v()[12 + c] < n);
                used.add(v()[12 + c]);
            }
            // Every choice must appear in the pattern at least once.
            assertEquals(n, used.size());
        });
    }

    @Test
    public void runLengthPixelsHoldTheIndexInTheLowBitsAndTheCountAboveThem() {
        // BSprite 991: one 6 x 1 module, no frames, one 16-colour palette (colour k is k), run-length pixels
        byte[] sprite = new byte[61];
        // The 22-byte head is followed by 16 two-byte palette entries from 22 and then the
        // module's 7 pixel bytes from 54, which fills the 61-byte array.
        byte[] head = {(byte) 0xDF, 3, 0, 0x10, 0, 0, 1, 0, 6, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0x44, 0x44, 1, 16};
        System.arraycopy(head, 0, sprite, 0, 22);
        for (int k = 0; k < 16; k++) {
            // Entry k gets k in its first byte and 0 in its second.
            sprite[22 + 2 * k] = (byte) k;
        }
        byte[] pixels = {(byte) 0xF0, 0x64, 3, 0, 0x13, 0x15, 0x17}; // indexes 3, 5 and 7, each with a count of 1
        System.arraycopy(pixels, 0, sprite, 54, 7);
        // The decoder writes into this static buffer, so it is set before decoding; only its first
        // 6 entries are compared.
        GameUtil.pixelBuffer = new short[12288];
        // Each run byte yields two pixels here: 0x13 gives 3, 3.
        assertArrayEquals(new short[] {3, 3, 5, 5, 7, 7}, Arrays.copyOf(new GameUtil(sprite, 0).decodeModule(0, 0), 6));
    }
}
