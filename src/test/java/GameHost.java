import java.util.Enumeration;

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

    static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--device", "phone/device.xml", "cMIDlet",
                "--propertiesjad", "target/game.jad"});
    }

    /** Starts the MIDlet and waits through the intro and loading until the main menu shows. */
    static void startToMenu() {
        start();
        await("main menu", 60, () -> GameScreen.ready && GameScreen.state == 4 && GameScreen.menuState == 0);
    }

    static void await(String what, int seconds, Condition condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.state + ")");
            }
            sleep(10);
        }
    }

    /** Lets the game loop run the given number of ticks, or until it ends. */
    static void ticks(int count) {
        int end = GameScreen.tickCount + count;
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
        input.buttonPressed(button, '\0');
        ticks(count);
        input.buttonReleased(button, '\0');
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
