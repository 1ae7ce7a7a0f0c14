/*
 * Boots the game in headless MicroEmulator and checks the intro, loading, options, controls pages,
 * about screen and exit, in one session shared by all tests in name order. Option toggles are read
 * back both from GameScreen and from the saved record bytes, and the playing song's state is read
 * by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue: boot to the main menu, and each screen of the main menu. One MIDlet run, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void boot() {
        // Starts without waiting, so a_ can watch the intro and loading screens itself.
        GameHost.start();
    }

    /** Moves the main menu's cursor to the item at the given index and selects it. */
    static void choose(int index) {
        // At most five DOWN presses, stopping once the cursor reaches the index; SELECT is pressed
        // either way.
        for (int i = 0; i < 5 && GameScreen.menuCursor != index; i++) {
            GameHost.press("DOWN");
        }
        GameHost.press("SELECT");
    }

    /** The state of the song playing, from the game's players. */
    static int song() throws Exception {
        // players is private, so it is opened by reflection; currentSong indexes it.
        Field players = GameScreen.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((Player[]) players.get(null))[GameScreen.currentSong].getState();
    }

    @Test
    public void a_startShowsIntroThenLoadingThenMainMenu() {
        // State 8 with frameCounter past 16 is taken as the credit pages, then state 1 as loading,
        // then 4 with ready set, loadStep ending at 100.
        GameHost.await("intro credit pages", 30, () -> GameScreen.state == 8 && GameScreen.frameCounter > 16);
        GameHost.await("loading screen", 30, () -> GameScreen.state == 1);
        GameHost.await("main menu", 60, () -> GameScreen.state == 4 && GameScreen.ready);
        assertEquals(100, GameScreen.loadStep);
        assertEquals(0, GameScreen.menuState);
        assertEquals(5, GameScreen.mainMenu.length);
        assertEquals("1.0.0", GameScreen.version);
        SpriteSheet computer = SpriteSheet.sprites[17]; // one run-length frame: never cached
        // Flag 0x1000000, the same bit read as facing left, makes draw mirror the frame.
        computer.draw(Image.createImage(16, 24).getGraphics(), 0, 8, 24, 0x1000000);
        assertEquals("drawn mirrored", Sprite.TRANS_MIRROR, computer.transform);
    }

    @Test
    public void b_optionsToggleSoundAndHintsAndSaveAtOnce() throws Exception {
        assertEquals(Player.STARTED, song());
        choose(2);
        assertEquals(1, GameScreen.menuState);
        GameHost.press("SELECT");
        // Each toggle is saved at once: record byte 6 follows sound and byte 7 hints, and stopping
        // sound leaves the song PREFETCHED.
        assertFalse(GameScreen.soundOn);
        assertEquals("the song stops", Player.PREFETCHED, song());
        assertEquals(0, GameHost.savedRecord()[6]);
        GameHost.press("DOWN");
        GameHost.press("SELECT");
        assertFalse(GameScreen.hintsOn);
        assertEquals(0, GameHost.savedRecord()[7]);
        GameHost.press("SELECT");
        assertTrue(GameScreen.hintsOn);
        assertEquals(1, GameHost.savedRecord()[7]);
        GameHost.press("UP");
        GameHost.press("SELECT");
        assertEquals("and plays again", Player.STARTED, song());
        assertEquals(1, GameHost.savedRecord()[6]);
        GameHost.press("SOFT1");
        assertEquals(0, GameScreen.menuState);
        assertEquals(4, GameScreen.state);
    }

    @Test
    public void c_controlsPageAndStopAtTheEndsThenReturn() {
        choose(3);
        assertEquals(13, GameScreen.state);
        // LEFT on page 0 stays there, and six RIGHT presses stop at page 4, the last.
        GameHost.press("LEFT");
        assertEquals(0, GameScreen.helpPage);
        for (int i = 0; i < 6; i++) {
            GameHost.press("RIGHT");
        }
        assertEquals(4, GameScreen.helpPage);
        GameHost.press("SELECT");
        assertEquals(4, GameScreen.state);
    }

    @Test
    public void d_aboutScrollsCreditsWithTheVersionAndAKeyReturns() {
        choose(4);
        assertEquals(6, GameScreen.state);
        // Twenty ticks move frameCounter past 20 as the credits scroll; SOFT2 returns to the main
        // menu.
        GameHost.ticks(20);
        assertTrue(GameScreen.frameCounter > 20);
        GameHost.press("SOFT2");
        assertEquals(4, GameScreen.state);
        assertEquals(0, GameScreen.menuState);
    }

    @Test
    public void e_exitSavesAndEndsTheMidlet() throws Exception {
        // Quitting sets state -1, and byte 0 of the saved record, the mission, is 1.
        GameHost.quit();
        assertEquals(-1, GameScreen.state);
        assertEquals(1, GameHost.savedRecord()[0]);
    }
}
