import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The daily test from the main menu: four rounds, its result, the history graph and back to the menu. */
public class DailyTestFlowTest {
    /** Job 1: one game a category with its variant turning, 60 s each, then the result (13), the graph (7), the menu. */
    @Test
    public void dailyTestPlaysFourRoundsThenResultGraphAndMenu() {
        Phone.toMenu();
        byte[] saved = GameCanvas.saveData;
        System.arraycopy(new byte[] {0, 1, 2, 3}, 0, saved, 437, 4); // each category's next variant
        Phone.press(Phone.FIRE);
        // With those variants seeded, each category's round is the game listed here.
        int[] games = {14, 18, 22, 23};
        for (int category = 0; category < 4; category++) {
            PracticeFlowTest.begin(games[category]);
            assertEquals(0, GameCanvas.gameMode);
            assertEquals(60, GameCanvas.stateTimeLimit);
            if (category == 0) {
                // Only the first round gets answers, so only scores[0] must be above zero.
                for (int i = 0; i < 5; i++) {
                    PracticeFlowTest.weigh(true);
                }
            }
            PracticeFlowTest.timeUp();
        }
        Phone.waitFor(13, 15000);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOfRange(saved, 437, 441));
        // The result screen first goes through state 0, then reaches state 1 once its counting has
        // finished.
        Phone.waitUntil(() -> GameCanvas.state == 0, 3000);
        Phone.waitUntil(() -> GameCanvas.state == 1, 15000); // the bars and the total counted up
        int[] v = GameCanvas.values;
        assertTrue(GameCanvas.scores[0] > 0);
        assertEquals(GameCanvas.scores[0] + GameCanvas.scores[1] + GameCanvas.scores[2] + GameCanvas.scores[3], v[16]);
        assertEquals(1, saved[436]); // the history's new entry: the four levels and their average
        assertTrue(saved[391] > 3);
        assertArrayEquals(Arrays.copyOfRange(saved, 391, 395), Arrays.copyOfRange(saved, 396, 400));
        // The average is integer division. Levels 10, 4, 4, 4 give 22 / 4 = 5.
        assertEquals((saved[391] + saved[392] + saved[393] + saved[394]) / 4, saved[400]);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 4, 3000); // no award at one play; the gauge moves
        assertArrayEquals(new byte[] {1, 1, 1, 1}, Arrays.copyOfRange(saved, 444, 448));
        Phone.waitUntil(() -> GameCanvas.state == 5, 5000);
        // Waits for a frame after the current one, so state 5 has set v[14] and v[15] before they
        // are read.
        int frame = GameCanvas.frameCount + 1;
        Phone.waitUntil(() -> GameCanvas.frameCount > frame, 3000); // state 5's first frame has run
        // This is the first history entry, so the rise starts from 0 and v[15] is the whole new
        // level.
        assertEquals(0, v[14]);
        assertEquals(saved[400], v[14] + v[15]); // from the last level to the new one
        assertTrue(v[11] >= 89 && v[11] <= 94 || v[11] >= 101 && v[11] <= 106); // a comment for a rise
        assertEquals(GameCanvas.strings[v[11]], GameCanvas.promptText);
        Phone.press(Phone.FIRE);
        Phone.waitFor(7, 15000);
        Phone.press(Phone.OK); // closes the graph's hint
        // The first OK may only close the hint. A second press is needed only while the graph is
        // still showing.
        if (Phone.screen() == 7) {
            Phone.press(Phone.OK);
        }
        Phone.menu();
        assertEquals(saved[400], GameCanvas.bestValue); // the menu's gauge shows the new level
    }
}
