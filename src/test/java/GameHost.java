import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts cMIDlet in headless MicroEmulator with the game's phone profile, as the host starts it,
 * and presses the phone's buttons through the host's input method.
 */
final class GameHost {
    interface Condition {
        boolean holds();
    }

    static {
        // the record store lives in files under a fresh home, so it outlives a MIDlet run
        try {
            // Set in the static initializer, which runs on first use of GameHost, before any
            // record store opens.
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static void start() {
        // --rms file stores records under user.home, set above.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--device", "phone/device.xml",
                "cMIDlet", "--propertiesjad", "target/game.jad"});
    }

    /** Ends the MIDlet with the left soft key on the main menu, as a player quits. */
    static void quit() {
        press("SOFT1");
        // Done when the current MIDlet is no longer a cMIDlet.
        await("MIDlet destroyed", 10, () -> !(MIDletBridge.getCurrentMIDlet() instanceof cMIDlet));
    }

    /** From play or the in-game menu, goes to the main menu through the in-game menu. */
    static void toMainMenu() {
        // Opens the in-game menu only if it is not already showing.
        if (GameScreen.state != 5) {
            press("SOFT2");
            await("in-game menu", 5, () -> GameScreen.state == 5);
        }
        // At most five presses, so a cursor that never reaches item 4 ends in the await's timeout
        // instead of an endless loop.
        for (int i = 0; i < 5 && GameScreen.menuCursor != 4; i++) {
            press("UP");
        }
        press("SELECT");
        await("main menu", 10, () -> GameScreen.state == 4);
    }

    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SplinterCell2", false);
        try {
            // Reads the first record. The store must already exist, since it is opened without
            // creating it.
            return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            store.closeRecordStore();
        }
    }

    /** Writes the progress record a previous run would have saved: mission, difficulty, ... */
    static void saveProgress(int... values) throws Exception {
        // Always 10 bytes. Values past those given stay 0, each value is cut to a byte, and more
        // than 10 values throw.
        byte[] data = new byte[10];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        RecordStore store = RecordStore.openRecordStore("SplinterCell2", true);
        try {
            // Overwrites the first existing record, so one must have been saved before.
            store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    /** From a mission's intro, pages through the briefing with SELECT until play starts. */
    static void brief() {
        await("briefing", 30, () -> GameScreen.state == 9);
        // No timeout here: paging relies on SELECT always advancing the briefing.
        while (GameScreen.state == 9) {
            press("SELECT");
        }
        closeText();
    }

    /** Waits for play, closing with a key the text box that a hint opens. */
    static void closeText() {
        // State 18 is the text box a hint opens. Either it or play must come within 10 s.
        await("play", 10, () -> GameScreen.state == 0 || GameScreen.state == 18);
        while (GameScreen.state == 18) {
            press("SOFT1");
        }
        await("play", 10, () -> GameScreen.state == 0);
    }

    /** The first actor of a type in the world, with the given tag unless that is negative. */
    static Actor actor(int type, int tag) {
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor a = GameScreen.actors[i];
            if (a.type == type && (tag < 0 || a.tag == tag)) {
                return a;
            }
        }
        return null;
    }

    /** The actor that sends the mission's exit event 500: a trigger zone or a terminal. */
    static Actor exit() {
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor a = GameScreen.actors[i];
            // A zone (type 15) qualifies only in state 1.
            if ((a.type == 15 && a.state == 1 && a.params[2] == 500) || (a.type == 10 && a.params[0] == 500)) {
                return a;
            }
        }
        throw new AssertionError("mission " + GameScreen.mission + " has no exit");
    }

    /** Puts the player's feet at a spot, in fixed point (256 to the world pixel). */
    static void place(int x, int y) {
        GameScreen.player.worldX = x;
        GameScreen.player.worldY = y;
        ticks(2);
    }

    /** Walks the player into the mission's exit, using a terminal there with FIRE. */
    static void reachExit() {
        Actor exit = exit();
        if (exit.type == 15) {
            // Midway between the zone's edges in X, with feet one pixel (256) above params[1].
            place((exit.worldX + exit.params[0]) / 2, exit.params[1] - 256);
        } else {
            place(exit.worldX, exit.worldY);
        }
        await("mission complete", 20, () -> {
            // FIRE is pressed only in play, so it never pages the completion screens.
            if (exit.type == 10 && GameScreen.state == 0) {
                hold("SELECT", 1);
            }
            return GameScreen.state == 16;
        });
    }

    /** Starts the MIDlet and waits through the intro and loading until the main menu shows. */
    static void startToMenu() {
        start();
        await("main menu", 60, () -> GameScreen.ready && GameScreen.state == 4 && GameScreen.menuState == 0);
    }

    static void await(String what, int seconds, Condition condition) {
        // 1000L keeps the product in long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.state + ", mission " + GameScreen.mission + ")");
            }
            sleep(10);
        }
    }

    /** Lets the game loop run the given number of ticks, or until it ends. */
    static void ticks(int count) {
        int end = GameScreen.tickCount + count;
        // State -1 means the MIDlet has ended, so waiting ends then too.
        await(count + " ticks", 30, () -> GameScreen.tickCount >= end || GameScreen.state == -1);
    }

    static J2SEButton button(String name) {
        for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name)) {
                return button;
            }
        }
        throw new AssertionError("no button " + name);
    }

    /** Presses a button for the given number of ticks, then releases it and lets two ticks pass. */
    static void hold(String name, int count) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = button(name);
        // No character goes with the button, only its key.
        input.buttonPressed(button, '\0');
        ticks(count);
        input.buttonReleased(button, '\0');
        // Two ticks after release, so the game reads the release before the next call.
        ticks(2);
    }

    static void press(String name) {
        hold(name, 2);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
