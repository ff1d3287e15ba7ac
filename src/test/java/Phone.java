import java.io.File;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator without a window, in this JVM (the system class loader,
 * so a test reads GameCanvas's fields), and presses keys through the phone's display as a
 * player does. Each test class runs in a JVM of its own (see pom.xml), so each gets a new phone
 * with its own record store folder.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;
    /**
     * A new folder per JVM, so record stores from another test class never carry over.
     */
    static final File HOME = new File("target/phone-" + System.nanoTime());

    /** Starts (or, after the MIDlet ended, starts again) the MIDlet and waits for its first screen. */
    static void start() {
        HOME.mkdirs();
        // Set before Headless starts, so the file record store lands under HOME.
        System.setProperty("user.home", HOME.getAbsolutePath());
        // Cleared so the wait below passes only once this run has made its queue. After a restart
        // the old queue would pass at once.
        GameCanvas.inputQueue = null;
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice",
                "208", "208", "--propertiesjad", "src/main/jad/game.jad", "GloftBRBO"});
        // Bit 0 of pauseFlags is set while the MIDlet runs.
        waitUntil(() -> GameCanvas.inputQueue != null && (GameCanvas.pauseFlags & 1) != 0, 10000);
    }

    /** A first start to the main menu: English, sound on (after the 4 s notice), the intro, a one-letter name. */
    static void toMenu() {
        start();
        waitFor(29, 15000);
        press(FIRE);
        waitFor(50, 15000);
        waitUntil(() -> GameScreens.phase == 1, 6000);
        press(FIRE);
        waitFor(4, 15000);
        press(FIRE);
        waitFor(30, 15000);
        waitUntil(() -> GameCanvas.state == 1, 3000);
        press(FIRE);
        press(OK);
        waitUntil(() -> GameCanvas.state == 3, 3000);
        press(FIRE);
        waitUntil(() -> GameCanvas.state == 5, 3000);
        press(OK);
        menu();
    }

    /** Waits for the main menu's entry list, closing the greeting if it shows. */
    static void menu() {
        waitFor(5, 15000);
        waitUntil(() -> GameCanvas.state == 1 || GameCanvas.state == 8, 3000);
        if (GameCanvas.state == 8) {
            press(FIRE);
        }
        waitUntil(() -> GameCanvas.state == 1, 3000);
    }

    /** Presses through the practice result (12) until the menu (5) shows, for at most 15 s. */
    static void resultsToMenu() {
        long end = System.currentTimeMillis() + 15000;
        while (screen() != 5 && System.currentTimeMillis() < end) {
            if (screen() == 12) {
                press(FIRE);
            }
            sleep(20);
        }
    }

    /** The screen id at the head of the queue. */
    static int screen() {
        return GameCanvas.inputQueue[GameCanvas.queueHead];
    }

    /** A short press, held for two frames so the game's key repeat does not start. */
    static void press(int key) {
        // Held until frameCount passes the current count plus 2, then released with one more frame
        // waited, so the next press reads as a new one.
        int f = GameCanvas.frameCount + 2;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        waitUntil(() -> GameCanvas.frameCount > f, 3000);
        int g = GameCanvas.frameCount + 1;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        waitUntil(() -> GameCanvas.frameCount > g, 3000);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Waits until the screen is id, else fails naming the screen that is showing. */
    static void waitFor(int id, long ms) {
        waitUntil(() -> screen() == id, ms);
    }

    static void waitUntil(java.util.function.BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The queue is null before the first start, and screen() would throw there.
                throw new AssertionError("timed out on screen "
                        + (GameCanvas.inputQueue == null ? "none" : "" + screen()) + ", state " + GameCanvas.state);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
