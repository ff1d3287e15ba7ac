/*
 * Drives one MicroEmulator session through the main menu, with tests run in name order because
 * each starts where the previous one left the phone: a starts the MIDlet and reaches the menu, b
 * to e open entries from it, and e ends the MIDlet. Keys go through StartUpTest.tap and screens
 * are awaited through Phone and StartUpTest.show. While a test runs, a proxy stands in for the
 * device to record vibrate calls, or for the emulator to record platformRequest, and the real one
 * is put back in finally. FakeAudio is a Java Sound mixer provider that offers a mixer only while
 * on is set and records each call made on its clips.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** One session from the main menu: its entries, the information screens, Settings, sound, and More games last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Filled by the emulator proxy in e and never cleared, so its size counts every
     * platformRequest of the session.
     */
    static final List<String> requests = new ArrayList<>();
    /**
     * What the proxied platformRequest returns; false until the first link has been checked.
     */
    static boolean exitFirst;

    /** Job 3: the date, the greeting, every entry opens its screen, Exit asks. */
    @Test
    public void a_mainMenuShowsDateGreetingAndOpensEveryEntry() {
        // Switched on before start, so the phone's audio finds the fake mixer from its first
        // sound.
        FakeAudio.on = true;
        Phone.start();
        // The same path as Phone.toMenu, with the intro's music checked on the way.
        Phone.waitFor(29, 15000);
        key(Phone.FIRE);
        Phone.waitFor(50, 15000);
        Phone.waitUntil(() -> GameScreens.phase == 1, 6000);
        key(Phone.FIRE); // sound: Yes
        Phone.waitFor(4, 15000);
        Phone.waitUntil(() -> FakeAudio.clipCalls.contains("start"), 3000); // the intro's music
        key(Phone.FIRE);
        Phone.waitFor(30, 15000);
        Phone.waitUntil(() -> GameCanvas.state == 1, 3000);
        key(Phone.FIRE);
        key(Phone.OK);
        Phone.waitUntil(() -> GameCanvas.state == 3, 3000);
        key(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 5, 3000);
        key(Phone.OK);
        Phone.waitFor(5, 15000);
        Phone.waitUntil(() -> GameCanvas.state == 8, 3000);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so March, month 2, reads strings[77], followed by the day,
        // a comma and the year.
        assertEquals(GameCanvas.strings[75 + now.get(Calendar.MONTH)] + " " + now.get(Calendar.DAY_OF_MONTH) + ", "
                + now.get(Calendar.YEAR), GameCanvas.dateText);
        assertTrue(GameCanvas.texts[3].length() > 0);
        assertEquals(GameCanvas.texts[3], GameCanvas.promptText);
        assertEquals(16089387, GameCanvas.blend(16089387, 16089387)); // the entry's pulse keeps its colours
        key(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 1 && GameCanvas.promptState == 0, 3000);

        key(Phone.DOWN);
        key(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 3, 3000); // practice: the category choice
        key(Phone.BACK);
        // Indexed by entry; slots 0 and 1 are unused because those entries are handled above, and
        // entry 8 opens the question screen 27, which Back answers No.
        int[] screens = {0, 0, 7, 8, 51, 11, 10, 9, 27};
        for (int entry = 2; entry <= 8; entry++) {
            openEntry(entry, screens[entry]);
            key(Phone.BACK);
            key(Phone.BACK); // the graph's first key only closes its hint
        }
        menu();
        assertEquals(1, GameCanvas.pauseFlags & 1); // No kept the MIDlet running
        key(Phone.UP, 8);
        key(Phone.FIRE); // daily test
        Phone.waitUntil(() -> Phone.screen() >= 14 && Phone.screen() <= 25, 15000); // through 6
        assertEquals(0, GameCanvas.gameMode);
        StartUpTest.show(Phone.screen());
        key(Phone.FIRE); // closes the game's intro
        Phone.waitUntil(() -> GameCanvas.state == 2, 3000);
        // Main menu is two entries down in the pause menu; its question (27) is then answered Yes
        // with OK.
        key(Phone.OK); // pause menu: Main menu, Yes
        Phone.waitFor(26, 3000);
        key(Phone.DOWN, 2);
        key(Phone.FIRE);
        Phone.waitFor(27, 3000);
        key(Phone.OK);
        Phone.waitFor(5, 15000);
    }

    /** Job 5: About with the descriptor's version, How to play, Records and the six graph views. */
    @Test
    public void b_aboutHelpRecordsAndGraph() {
        openEntry(6, 10);
        // The text itself is the failure message, so a mismatch shows what About holds.
        assertTrue(GameCanvas.texts[0], GameCanvas.texts[0].contains("Version 1.0.0|"));
        key(Phone.BACK);

        openEntry(7, 9);
        key(Phone.RIGHT);
        key(Phone.DOWN);
        key(Phone.RIGHT, 2);
        assertEquals(1, GameScreens.helpState[0]);
        assertEquals(2, GameScreens.helpState[1]);
        // RIGHT, DOWN, RIGHT, RIGHT leaves help at {1, 2}, so the label read is 16 + 3 + 2 = 21.
        assertEquals(GameCanvas.strings[133], GameScreens.labels[16 + 3 * GameScreens.helpState[0] + GameScreens.helpState[1]]);
        key(Phone.BACK);

        openEntry(3, 8);
        key(Phone.LEFT);
        key(Phone.UP);
        key(Phone.LEFT);
        // LEFT, UP, LEFT leaves records at {3, 2}.
        assertEquals(3, GameScreens.recordsState[0]);
        assertEquals(2, GameScreens.recordsState[1]);
        key(Phone.BACK);

        // two past tests, so every view draws lines and labels
        GameCanvas.saveData[436] = 2;
        for (int i = 396; i < 406; i++) {
            // Each byte is i * 7 mod 90, from 0 to 89; i = 396 gives 72.
            GameCanvas.saveData[i] = (byte) (i * 7 % 90);
        }
        openEntry(2, 7);
        key(Phone.RIGHT); // closes the hint
        // Six views, with the seventh press wrapping back to view 0.
        int[] views = {0, 1, 2, 3, 4, 5, 0};
        for (int view : views) {
            key(Phone.RIGHT);
            assertEquals(view, GameCanvas.nextState);
        }
        key(Phone.LEFT, 2);
        // From view 0, two LEFTs wrap through 5 to 4.
        assertEquals(4, GameCanvas.nextState);
        key(Phone.BACK);
        menu();
    }

    /** Job 4: the three switches stay switched, Language reloads the strings, Reset data asks and clears. */
    @Test
    public void c_settingsSwitchesLanguageAndReset() {
        openEntry(5, 11);
        // FIRE, DOWN, FIRE, DOWN, FIRE flips the first three switches; the screen is then closed
        // and reopened to prove they stayed switched.
        key(Phone.FIRE);
        key(Phone.DOWN);
        key(Phone.FIRE);
        key(Phone.DOWN);
        key(Phone.FIRE);
        key(Phone.BACK);
        openEntry(5, 11);
        assertFalse(GameCanvas.soundOn);
        assertFalse(GameCanvas.vibrateOn);
        // The third switch is Tips; with it off, texts[6] ends with strings[28] rather than
        // strings[27].
        assertEquals(1, GameCanvas.saveData[443]);
        assertEquals(GameCanvas.strings[29] + GameCanvas.strings[28], GameCanvas.texts[6]);
        assertEquals(1, saved()[443]); // what the next start reads

        GameCanvas.setSaveInt(251, 999); // progress: a best score and two past tests, saved with the language
        GameCanvas.saveData[436] = 2;
        key(Phone.DOWN, 4);
        key(Phone.FIRE);
        Phone.waitUntil(() -> GameCanvas.state == 3, 3000);
        key(Phone.DOWN);
        key(Phone.FIRE); // Francais: reloaded through 28, back to the language list
        Phone.waitUntil(() -> Phone.screen() == 11 && GameCanvas.state == 3, 15000);
        assertEquals("Options", GameCanvas.strings[15]);
        // After the switch to the second language, slot byte 20 reads 1.
        assertEquals(1, GameCanvas.readSlotByte(20));
        key(Phone.BACK);

        // The language change also wrote the record store, so the two past tests are on disk.
        assertEquals(2, saved()[436]);
        key(Phone.DOWN, 5);
        key(Phone.FIRE);
        StartUpTest.show(27);
        key(Phone.BACK); // No
        StartUpTest.show(11);
        assertEquals(999, GameCanvas.readSlotInt(251));
        key(Phone.FIRE);
        StartUpTest.show(27);
        key(Phone.OK); // Yes
        StartUpTest.show(11);
        assertEquals(0, GameCanvas.readSlotInt(251));
        assertEquals(0, GameCanvas.saveData[436]);
        // Reset keeps 585 at 441 and the one-letter name from the first start.
        assertEquals(585, GameCanvas.readSlotShort(441));
        assertEquals("A", GameCanvas.getSaveString(7));
        assertEquals(0, saved()[436]);
        assertEquals(0, saved()[251]);
        assertEquals(GameCanvas.strings[29] + GameCanvas.strings[27], GameCanvas.texts[6]); // Tips back on
        key(Phone.BACK);
    }

    static byte[] saved() {
        try {
            // Opened without creating, so a missing store throws, and any failure becomes an
            // AssertionError that fails the test.
            return RecordStore.openRecordStore("/brain.sav", false).getRecord(1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Job 8: the MMAPI player and Display.vibrate are reached only while sound and vibration are on. */
    @Test
    public void d_soundAndVibrationReachThePhoneOnlyWhileOn() throws Exception {
        Device device = DeviceFactory.getDevice();
        List<Object> vibrations = new ArrayList<>();
        // Records each vibrate argument, then forwards every call, vibrate included, to the real
        // device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add(args[0]);
                    }
                    return method.invoke(device, args);
                }));
        try {
            openEntry(5, 11); // sound and vibration are off
            // Cleared so only the calls made while sound is off are checked.
            FakeAudio.clipCalls.clear();
            key(Phone.DOWN);
            key(Phone.UP);
            // Called directly, so the switch itself, not just a menu key, is what keeps vibration
            // from the device.
            GameCanvas.vibrate();
            assertEquals("[]", FakeAudio.clipCalls.toString());
            assertEquals(0, vibrations.size());
            key(Phone.FIRE);
            assertTrue(GameCanvas.soundOn);
            Phone.waitUntil(() -> FakeAudio.clipCalls.contains("start"), 3000);
            key(Phone.DOWN);
            key(Phone.FIRE);
            // Switching vibration on vibrates once, for 300.
            Phone.waitUntil(() -> vibrations.size() == 1, 3000);
            assertEquals("[300]", vibrations.toString());
            key(Phone.FIRE);
            Phone.waitUntil(() -> !GameCanvas.vibrateOn, 3000);
            // Switching it off again adds no call.
            assertEquals(1, vibrations.size());
            key(Phone.UP);
            key(Phone.FIRE);
            assertFalse(GameCanvas.soundOn);
            // Switching sound off closes the clip.
            Phone.waitUntil(() -> FakeAudio.clipCalls.contains("close"), 3000);
            FakeAudio.clipCalls.clear();
            key(Phone.DOWN);
            assertEquals("[]", FakeAudio.clipCalls.toString());
            key(Phone.BACK);
        } finally {
            DeviceFactory.setDevice(device);
            // Switched off so later tests find no mixer.
            FakeAudio.on = false;
        }
    }

    /** Job 6: five pages, the link through platformRequest, the exit question when the phone needs it. */
    @Test
    public void e_moreGamesPagesAndLink() {
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                        // true tells the game the MIDlet must end before the request is served,
                        // which makes it ask first.
                        return exitFirst;
                    }
                    return method.invoke(emulator, args);
                }));
        try {
            openEntry(4, 51);
            for (int page : new int[] {1, 2, 3, 4, 0}) {
                key(Phone.RIGHT);
                // values[0] holds the page; five RIGHTs go through pages 1-4 and wrap to 0.
                Phone.waitUntil(() -> GameCanvas.values[0] == page, 3000);
            }
            key(Phone.LEFT);
            // LEFT from page 0 wraps to 4.
            Phone.waitUntil(() -> GameCanvas.values[0] == 4, 3000);
            key(Phone.FIRE);
            Phone.waitUntil(() -> requests.size() == 1, 3000);
            assertEquals("[http://localhost/operator]", requests.toString());
            exitFirst = true;
            // A second request, now answered with true, so the exit question (27) appears.
            key(Phone.OK);
            StartUpTest.show(27);
            key(Phone.BACK); // No
            StartUpTest.show(51);
            key(Phone.BACK);
            openEntry(4, 51);
            key(Phone.OK);
            StartUpTest.show(27);
            key(Phone.OK); // Yes: the MIDlet ends
            Phone.waitUntil(() -> (GameCanvas.pauseFlags & 1) == 0, 3000);
            // Three requests: the FIRE on the link and the two OK presses.
            assertEquals(3, requests.size());
        } finally {
            MIDletBridge.setMicroEmulator(emulator);
        }
    }

    /** A sound card for the phone, found by Java Sound through META-INF/services while a test switches it on. */
    public static class FakeAudio extends MixerProvider {
        /**
         * volatile because Java Sound reads it from its own threads.
         */
        static volatile boolean on;
        /**
         * Copy-on-write, because audio threads append while the test reads and clears it.
         */
        static final List<String> clipCalls = new CopyOnWriteArrayList<>();
        /**
         * An anonymous subclass, because Mixer.Info's constructor is protected.
         */
        static final Mixer.Info INFO = new Mixer.Info("test", "test", "test", "1") {};

        public Mixer.Info[] getMixerInfo() {
            // With no info offered, AudioSystem finds no mixer here while on is false.
            return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
        }

        public Mixer getMixer(Mixer.Info info) {
            // Any info gets a new mixer proxy.
            return (Mixer) line(Mixer.class);
        }

        static Object line(Class<?> type) {
            // One handler serves both the mixer and its clips; only calls on clips are recorded,
            // by method name.
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                String name = method.getName();
                if (type == Clip.class) {
                    clipCalls.add(name);
                }
                switch (name) {
                    // Every line asked of the mixer is a new clip proxy.
                    case "getLine": return line(Clip.class);
                    case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
                    case "getMixerInfo": return INFO;
                    case "isLineSupported": return true;
                    default: break;
                }
                Class<?> r = method.getReturnType();
                // Primitive return types need a value, because a handler returning null for one
                // makes the proxy throw NullPointerException; isOpen gives false and
                // getFrameLength 0.
                return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
                        : r == float.class ? (Object) 0f : null;
            });
        }
    }

    /**
     * From the menu, DOWN entry times then FIRE, and the named screen must show.
     */
    static void openEntry(int entry, int screen) {
        menu();
        key(Phone.DOWN, entry);
        key(Phone.FIRE);
        StartUpTest.show(screen);
    }

    /** The main menu, ready for keys. */
    static void menu() {
        StartUpTest.show(5);
        Phone.waitUntil(() -> GameCanvas.state == 1, 3000);
    }

    /**
     * Both key methods press through StartUpTest.tap, one press for each time.
     */
    static void key(int k) {
        StartUpTest.tap(k);
    }

    static void key(int k, int times) {
        for (int i = 0; i < times; i++) {
            StartUpTest.tap(k);
        }
    }
}
