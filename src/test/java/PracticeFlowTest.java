import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Practice from the main menu to its result and back; the helpers also serve the daily test and pause menu tests. */
public class PracticeFlowTest {
    /** From the menu's first entry: practice, a category (top row, then bottom row), its first variant, a difficulty. */
    static void practice(int category, int difficulty) {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Categories sit two to a row: bit 0 of category is the column and bit 1 the row, so
        // category 3 is one RIGHT and one DOWN.
        Phone.press(Phone.RIGHT, category & 1);
        Phone.press(Phone.DOWN, category >> 1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, difficulty);
        Phone.press(Phone.FIRE);
    }

    /** Closes the game's intro and lets its 3-2-1 run out at once, so the game is being played. */
    static void begin(int game) {
        Phone.waitFor(game, 15000);
        Phone.waitUntil(() -> GameCanvas.state == 0, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 2, 3000);
        // Zeroing the 3-2-1 here lets the next frame end it, instead of the test waiting it out.
        GameCanvas.timerLeft = 0;
        Phone.waitUntil(() -> GameCanvas.state > 2, 3000);
    }

    /** Balance: moves to the heaviest object (or the next one) and picks it, then waits out the mark. */
    static void weigh(boolean right) {
        Phone.waitUntil(() -> GameCanvas.state == 4, 5000);
        int[] v = GameCanvas.values;
        // A wrong pick is the object after the right one, wrapping at the count v[6]: with the
        // right one at 2 of 3, it is 0.
        int pick = right ? v[5] : (v[5] + 1) % v[6];
        // Adding v[6] keeps the press count non-negative: cursor v[17] at 2, pick 0 and 3 objects
        // give 1 press.
        Phone.press(Phone.RIGHT, (pick - v[17] + v[6]) % v[6]);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 5 || GameCanvas.state == 6, 3000);
        Phone.press(Phone.FIRE); // a key ends the mark
    }

    /** Runs the game's clock out (a frame may add its time after this), then closes time's up. */
    static void timeUp() {
        Phone.waitUntil(() -> {
            // This is set again on every poll, so a frame that adds time cannot leave the clock
            // running.
            GameCanvas.stateElapsed = GameCanvas.stateTimeLimit * 1000;
            return GameCanvas.state == 1;
        }, 3000);
        Phone.press(Phone.FIRE);
    }

    /** Job 2: category grid, unlocked variants, difficulty, a 90 s game, result, award, tip, and the best score kept. */
    @Test
    public void practiceGameShowsResultAwardTipAndKeepsTheBestScore() throws Exception {
        Phone.toMenu();
        GameCanvas.setSaveByte(444, 4); // logic played four times: this practice is the fifth
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 3, 3000);
        assertEquals(5, GameCanvas.keyLimitA); // four categories and random
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 5, 3000);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.cursorIndex); // the other two variants are locked
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 7, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // medium
        begin(14);
        assertEquals(90, GameCanvas.stateTimeLimit);
        assertEquals(33, GameCanvas.power); // medium starts at a third of the power range
        weigh(true);
        weigh(true);
        weigh(true);
        weigh(false);
        int score = GameCanvas.accumulator;
        assertTrue(score > 0);
        timeUp();
        Phone.waitFor(12, 15000);
        Phone.waitUntil(() -> GameCanvas.state == 4, 15000); // counted up, graded, commented
        assertEquals(75, GameCanvas.values[1]); // 3 of 4 right
        assertEquals(score, GameCanvas.values[2]);
        int comment = 107 + 3 * GameCanvas.scoreTier; // the grade's comment is one of its three
        assertTrue(GameCanvas.promptText.equals(GameCanvas.strings[comment])
                || GameCanvas.promptText.equals(GameCanvas.strings[comment + 1])
                || GameCanvas.promptText.equals(GameCanvas.strings[comment + 2]));
        // A slot is category * 9 + variant * 3 + difficulty. Its best score is an int at 247 + 4 *
        // slot and its rank a byte at 452 + slot.
        int slot = 0 * 9 + 0 * 3 + 1; // logic, its first variant, medium
        assertEquals(score, GameCanvas.readSlotInt(247 + 4 * slot));
        assertEquals(GameCanvas.rankForScore(score), GameCanvas.readSlotByte(452 + slot));
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 6, 3000); // new award: the fifth play unlocks the second variant
        assertEquals(5, GameCanvas.readSlotByte(444));
        // There are three bits per category, one per variant: 585 sets each category's first
        // variant, and 2 adds logic's second.
        assertEquals(585 | 2, GameCanvas.readSlotShort(441));
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 5, 3000); // the tip
        assertEquals(GameCanvas.strings[GameCanvas.promptTextIdx + 1], GameCanvas.promptText);
        Phone.press(Phone.FIRE);
        Phone.menu();
        RecordStore store = RecordStore.openRecordStore("/brain.sav", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        // Slot 1's score starts at 247 + 4 = 251, low byte first; this reads its low two bytes.
        assertEquals(score, (saved[251] & 0xff) | (saved[252] & 0xff) << 8);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 5, 3000);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.cursorIndex); // the unlocked variant can be chosen now
        Phone.press(Phone.BACK);
        Phone.waitUntil(() -> GameCanvas.state == 3, 3000);
        // Two DOWN presses from the top-left cell reach random, the fifth entry.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE); // random: a category and one of its unlocked variants, then the difficulty
        Phone.waitUntil(() -> GameCanvas.state == 7, 3000);
        assertTrue(GameCanvas.selectedLevel >= 0 && GameCanvas.selectedLevel < 4);
        assertTrue((GameCanvas.readSlotShort(441) >> 3 * GameCanvas.selectedLevel & 1 << GameCanvas.levelA) != 0);
    }
}
