import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One phone's life: the first start, the profile editor, then a second start of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest {
    /** Job 1: logo, language choice, notice and sound question, intro, menu, then the profile editor. */
    @Test
    public void a_firstStartRunsLogoLanguageSoundQuestionIntroAndOpensTheProfileEditor() {
        MenuTest.FakeAudio.on = true;
        Phone.start();
        Phone.waitFor(3, 15000);
        Phone.waitFor(29, 15000);
        tap(Phone.DOWN, 2);
        assertEquals(1, GameCanvas.language);
        tap(Phone.UP);
        assertEquals(0, GameCanvas.language);
        tap(Phone.DOWN);
        tap(Phone.FIRE);
        Phone.waitFor(50, 15000);
        assertEquals(1, GameCanvas.readSlotByte(20));
        assertEquals(1, GameCanvas.readSlotByte(19));
        assertEquals("Options", GameCanvas.strings[15]);
        // keys do nothing while the notice shows; then DOWN and fire answer No
        tap(Phone.FIRE);
        assertEquals(50, Phone.screen());
        // Phase 1 is awaited before the answer keys; the fire before it left screen 50 showing.
        Phone.waitUntil(() -> GameScreens.phase == 1, 6000);
        tap(Phone.DOWN);
        tap(Phone.FIRE);
        show(4);
        assertFalse(GameCanvas.soundOn);
        assertEquals("[]", MenuTest.FakeAudio.clipCalls.toString()); // no music after No
        tap(Phone.LEFT);
        Phone.waitFor(30, 15000);
        assertEquals(5, GameCanvas.firstAction());
    }

    /** Job 2: name from the grid, the two-way choice and the birth date, saved and reopened from Settings. */
    @Test
    public void b_profileEditorSavesNameChoiceAndValidDate() throws Exception {
        Phone.waitUntil(() -> GameCanvas.state == 1, 5000);
        // OK on an empty name keeps the grid open (state 1).
        tap(Phone.OK);
        assertEquals(1, GameCanvas.state);
        // Seven presses give six letters, because the name stops at six characters.
        tap(Phone.FIRE, 7);
        assertEquals("AAAAAA", GameScreens.inputText.toString());
        tap(Phone.DOWN, 4);
        tap(Phone.RIGHT);
        tap(Phone.FIRE);
        tap(Phone.UP);
        tap(Phone.FIRE);
        assertEquals("AAAAA2", GameScreens.inputText.toString());
        tap(Phone.OK);
        Phone.waitUntil(() -> GameCanvas.state == 3, 3000);
        tap(Phone.DOWN);
        tap(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 5, 3000);
        assertEquals("01/01/1980", date());
        // Digits overwrite month, day and year in turn. 1980 is a leap year, so 29 February
        // stands.
        typeDigits("0229");
        assertEquals("02/29/1980", date());
        // 2980 is past the range and becomes 2020, which is still a leap year.
        typeDigits("2");
        assertEquals("02/29/2020", date());
        // 2019 is not a leap year, so the day falls to 28.
        typeDigits("019");
        assertEquals("02/28/2019", date());
        // UP wraps the last year digit from 9 to 0 with no carry, so 2019 becomes 2010.
        tap(Phone.UP);
        assertEquals("02/28/2010", date());
        tap(Phone.LEFT);
        tap(Phone.DOWN);
        assertEquals("02/28/2000", date());
        tap(Phone.OK);
        Phone.waitFor(5, 15000);
        byte[] saved = RecordStore.openRecordStore("/brain.sav", false).getRecord(1);
        assertEquals("AAAAA2", GameCanvas.getSaveString(7));
        assertEquals(1, saved[13]);
        assertEquals(2, saved[16]);
        assertEquals(28, saved[17]);
        // The year is two bytes at 14, low byte first.
        assertEquals(2000, (saved[14] & 0xff) + (saved[15] << 8));
        // Name letters are stored as offsets from space, six of them from byte 7: the last, '2',
        // is 18 at byte 12.
        assertEquals('2' - ' ', saved[12]);

        Phone.waitUntil(() -> GameCanvas.state == 8, 3000);
        tap(Phone.FIRE); // closes the greeting
        tap(Phone.DOWN, 5);
        tap(Phone.FIRE);
        Phone.waitFor(11, 5000);
        tap(Phone.DOWN, 3);
        tap(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 5, 3000);
        assertEquals("AAAAA2", GameCanvas.texts[8]);
        assertEquals("2/28/2000", GameCanvas.texts[10]);
        tap(Phone.FIRE);
        Phone.waitFor(30, 5000);
        Phone.waitUntil(() -> GameCanvas.state == 1, 3000);
        assertEquals("AAAAA2", GameScreens.inputText.toString());
        tap(Phone.BACK);
        Phone.waitFor(11, 15000);
        Phone.waitUntil(() -> GameCanvas.state == 5, 3000);
    }

    /**
     * Job 7 and the later start of job 1: Exit from the menu ends the MIDlet; started again, it skips the language
     * choice and reads back what the player set and scored.
     */
    @Test
    public void c_saveRecordSurvivesARestart() {
        // Slot 9 + 2 * 3 + 1 = 16 is the second category's third variant at medium, in bytes
        // 311..314.
        GameCanvas.setSaveInt(247 + 4 * (9 + 2 * 3 + 1), 4321); // a best score, as a result screen writes it
        tap(Phone.BACK);
        tap(Phone.DOWN, 4);
        tap(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 3, 3000);
        tap(Phone.FIRE); // English
        Phone.waitUntil(() -> "Settings".equals(GameCanvas.strings[15]) && Phone.screen() == 11, 15000);
        Phone.waitUntil(() -> GameCanvas.state == 3, 3000);
        tap(Phone.BACK);
        tap(Phone.BACK);
        Phone.waitFor(5, 3000);
        tap(Phone.DOWN, 8);
        tap(Phone.FIRE);
        Phone.waitFor(27, 3000);
        tap(Phone.OK);
        Phone.waitUntil(() -> (GameCanvas.pauseFlags & 1) == 0, 3000);

        // what a new VM would hold: nothing read yet, COMMON_DATA parsed from offset 0
        GameCanvas.saveData = new byte[488];
        GameCanvas.strings = null;
        GameCanvas.dataPos = 0;
        Phone.start();
        Phone.waitFor(50, 20000); // with no key pressed: the language choice is skipped
        assertEquals(0, GameCanvas.language);
        assertEquals("Settings", GameCanvas.strings[15]);
        assertEquals("AAAAA2", GameCanvas.getSaveString(7));
        assertEquals(2000, GameCanvas.readSlotShort(14));
        assertEquals(28, GameCanvas.readSlotByte(17));
        assertEquals(4321, GameCanvas.readSlotInt(247 + 4 * (9 + 2 * 3 + 1)));
    }

    /** The rule job 2 rests on: months 1..12, each month's days with leap years, years 1901..2020. */
    @Test
    public void d_normalizeDateKeepsDatesValid() {
        int[] game = GameCanvas.values;
        try {
            assertEquals("01/15/1990", normalized("00151990", 1));
            assertEquals("12/15/1990", normalized("13151990", 1));
            assertEquals("04/30/1990", normalized("04311990", 3));
            assertEquals("06/01/1990", normalized("06001990", 3));
            // 2000 is divisible by 400, so February keeps 29.
            assertEquals("02/29/2000", normalized("02302000", 3));
            // 1900 is raised to 1901, which is not a leap year, so 29 becomes 28.
            assertEquals("02/28/1901", normalized("02291900", 7));
            assertEquals("12/31/2020", normalized("12312999", 4));
        } finally {
            GameCanvas.values = game;
        }
    }

    static String normalized(String digits, int position) {
        // values[3..10] hold the digits MMDDYYYY; the game's own array is put back in the finally
        // block.
        GameCanvas.values = new int[13];
        for (int i = 0; i < 8; i++) {
            GameCanvas.values[3 + i] = digits.charAt(i) - '0';
        }
        GameCanvas.normalizeDate(position);
        return date();
    }

    static String date() {
        int[] v = GameCanvas.values;
        return "" + v[3] + v[4] + "/" + v[5] + v[6] + "/" + v[7] + v[8] + v[9] + v[10];
    }

    /** A press short enough that the game's key repeat (from the fifth frame held) never starts. */
    static void tap(int key) {
        // Presses go straight to MicroEmulator's display: 40 ms down, then 160 ms before the next
        // key.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Phone.sleep(40);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Phone.sleep(160);
    }

    /** Waits for a screen and three more frames, so that its set-up has run and a key reaches its choices. */
    static void show(int id) {
        Phone.waitFor(id, 15000);
        int frame = GameCanvas.frameCount;
        Phone.waitUntil(() -> GameCanvas.frameCount >= frame + 3, 3000);
    }

    static void tap(int key, int times) {
        for (int i = 0; i < times; i++) {
            tap(key);
        }
    }

    static void typeDigits(String digits) {
        for (char c : digits.toCharArray()) {
            // A digit char is its own MIDP key code: '0' is 48, KEY_NUM0.
            tap(c);
        }
    }
}
