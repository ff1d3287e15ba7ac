import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One session in a practice game (memory, path recall: 20) with the pause menu (26) and its questions (27). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    /**
     * OK is the left soft key.
     */
    static void pause() {
        Phone.press(Phone.OK);
        Phone.waitFor(26, 3000);
    }

    /** Job: the left soft key pauses the game and its clock; Back and Resume carry on where it was. */
    @Test
    public void a_leftSoftKeyPausesAndResumeCarriesOn() {
        Phone.toMenu();
        PracticeFlowTest.practice(2, 0);
        PracticeFlowTest.begin(20);
        int[] game = GameCanvas.values;
        pause();
        // The slot after the head still holds 20, the game the pause menu returns to. The queue
        // has 32 slots, so the index wraps.
        assertEquals(20, GameCanvas.inputQueue[(GameCanvas.queueHead + 1) % 32]);
        int elapsed = GameCanvas.stateElapsed;
        // The game's clock does not move while paused.
        Phone.sleep(300);
        assertEquals(elapsed, GameCanvas.stateElapsed);
        Phone.press(Phone.BACK);
        Phone.waitFor(20, 3000);
        pause();
        Phone.press(Phone.FIRE); // Resume
        Phone.waitFor(20, 3000);
        // The same array means the round was not built again.
        assertSame(game, GameCanvas.values);
        assertTrue(GameCanvas.state > 2);
    }

    /** Job: Sound and Vibration switch in place; How to play (9) shows this game's page and Back returns. */
    @Test
    public void b_soundVibrationAndHowToPlayForThisGame() {
        pause();
        // Three down from Resume is Sound, and Vibration and How to play follow.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.soundOn);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.vibrateOn);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(9, 3000);
        assertEquals(2, GameScreens.helpState[0]); // memory
        assertEquals(0, GameScreens.helpState[1]); // its first game
        Phone.press(Phone.BACK);
        Phone.waitFor(26, 3000);
        // The cursor is back on How to play, entry 5.
        assertEquals(5, GameCanvas.cursorIndex);
    }

    /** Job: Restart asks (27); No stays paused, Yes starts the game over. */
    @Test
    public void c_restartAsksThenStartsTheGameOver() {
        int[] game = GameCanvas.values;
        // Four up from entry 5 is Restart, entry 1.
        Phone.press(Phone.UP, 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor(27, 3000);
        Phone.press(Phone.BACK); // No
        Phone.waitFor(26, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(27, 3000);
        Phone.press(Phone.OK); // Yes
        Phone.waitFor(20, 3000);
        Phone.waitUntil(() -> GameCanvas.state == 0, 3000); // its intro again
        assertNotSame(game, GameCanvas.values);
        assertEquals(0, GameCanvas.stateElapsed);
    }

    /** Job: when the phone hides the game (a call), the pause menu is what shows on return. */
    @Test
    public void d_hidingTheGameOpensThePauseMenu() {
        PracticeFlowTest.begin(20);
        Display display = Display.getDisplay(GloftBRBO.instance);
        Displayable canvas = display.getCurrent();
        // Putting a Form in front hides the canvas as a call would. Bit 1 of pauseFlags marks the
        // game hidden.
        display.setCurrent(new Form("call"));
        Phone.waitUntil(() -> (GameCanvas.pauseFlags & 2) != 0, 3000);
        display.setCurrent(canvas);
        Phone.waitFor(26, 3000);
        assertEquals(20, GameCanvas.inputQueue[(GameCanvas.queueHead + 1) % 32]);
    }

    /** Job: Main menu asks (27), then leaves the game for the menu. */
    @Test
    public void e_quitAsksThenOpensTheMenu() {
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(27, 3000);
        Phone.press(Phone.OK);
        Phone.menu();
    }

    /** Job: Exit game asks (27), then ends the MIDlet. */
    @Test
    public void f_exitAsksThenEndsTheMidlet() {
        PracticeFlowTest.practice(2, 0);
        PracticeFlowTest.begin(20);
        pause();
        Phone.press(Phone.DOWN, 6);
        Phone.press(Phone.FIRE);
        Phone.waitFor(27, 3000);
        // Called directly, because press would wait for frames that never come once the MIDlet
        // ends.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.OK); // Yes: the frames stop here
        Phone.waitUntil(() -> (GameCanvas.pauseFlags & 1) == 0, 3000);
    }
}
