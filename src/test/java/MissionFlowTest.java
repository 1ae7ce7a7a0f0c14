/*
 * Drives one emulated MIDlet run through the mission sequence, with the test methods run in name
 * order so each one starts from the screens, static GameScreen fields and saved store that the one
 * before it left. boot starts the game once, at the main menu; every test then presses keys
 * through GameHost and waits on GameScreen's static fields. Tests e, f and h quit the MIDlet and
 * start it again, and f and h call saveProgress between quit and startToMenu, so the next start
 * begins from that record. Renaming a test moves it in the run and can break the tests after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Issue: the six missions, from New Game to the last debriefing. One MIDlet run, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionFlowTest {
    @BeforeClass
    public static void boot() {
        GameHost.startToMenu();
    }

    @Test
    public void a_newGameOnAFreshStoreGoesThroughTheBriefingToPlay() {
        GameHost.press("SELECT");
        // Either state passes here because the next await waits for 9 anyway; mission and
        // difficulty are checked as soon as the intro starts, and on a fresh store they must be 1
        // and 0.
        GameHost.await("mission 1 intro", 10, () -> GameScreen.state == 3 || GameScreen.state == 9);
        assertEquals(1, GameScreen.mission);
        assertEquals(0, GameScreen.difficulty);
        GameHost.await("briefing", 30, () -> GameScreen.state == 9);
        assertTrue(GameScreen.dialogIds.length >= 2);
        // One SELECT turns the briefing to page 1; brief() then has to end it and place the
        // player, with timer 3 and params[4] at 1.
        GameHost.press("SELECT");
        assertEquals(1, GameScreen.briefingPage);
        GameHost.brief();
        assertTrue(GameScreen.playerPlaced);
        assertEquals(3, GameScreen.player.timer);
        assertEquals(1, GameScreen.player.params[4]);
    }

    @Test
    public void b_inGameMenuResumesShowsControlsAndOpensWhenHidden() throws Exception {
        GameHost.press("SOFT2");
        assertEquals(5, GameScreen.state);
        GameHost.press("SELECT");
        assertEquals(0, GameScreen.state);

        GameHost.press("SOFT2");
        // Three DOWN presses from the top entry reach the controls screen (state 13), whose SELECT
        // returns to the menu; three UP presses go back to the top entry, Resume.
        for (int i = 0; i < 3; i++) {
            GameHost.press("DOWN");
        }
        GameHost.press("SELECT");
        assertEquals(13, GameScreen.state);
        GameHost.press("SELECT");
        assertEquals(5, GameScreen.state);
        GameHost.press("UP");
        GameHost.press("UP");
        GameHost.press("UP");
        GameHost.press("SELECT");
        assertEquals(0, GameScreen.state);

        // Showing another Displayable hides the game canvas, and the game must open its in-game
        // menu on its own; after pauseApp the frame counter has to stay still for five ticks.
        Display display = Display.getDisplay(cMIDlet.instance);
        display.setCurrent(new Form("call"));
        GameHost.await("in-game menu on hide", 5, () -> GameScreen.state == 5);
        display.setCurrent(cMIDlet.controller);
        MIDletBridge.getMIDletAccess().pauseApp();
        int frames = GameScreen.frameCounter;
        GameHost.ticks(5);
        assertEquals(frames, GameScreen.frameCounter);
        MIDletBridge.getMIDletAccess().startApp();
        GameHost.ticks(5);
        assertTrue(GameScreen.frameCounter > frames);
        GameHost.press("SELECT");
        assertEquals(0, GameScreen.state);
    }

    @Test
    public void c_deathShowsMissionFailedCountsOnceAndRestartsAtTheCheckpoint() {
        // The loop keeps overwriting, so checkpoint ends up as the last type-15 actor in state 2.
        Actor checkpoint = null;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            if (GameScreen.actors[i].type == 15 && GameScreen.actors[i].state == 2) {
                checkpoint = GameScreen.actors[i];
            }
        }
        // params[2] is shifted left by 8 to match worldX's fixed point, so it can be compared
        // directly with GameScreen.spawnX.
        int spawnX = checkpoint.params[2] << 8;
        GameHost.place((checkpoint.worldX + checkpoint.params[0]) / 2, checkpoint.params[1] - 256);
        GameHost.await("checkpoint passed", 10, () -> GameScreen.spawnX == spawnX);
        // mapHeight * 8 + 64 pixels lies 64 px below the map's last row, shifted into fixed point,
        // a fall that must kill the player.
        GameHost.place(GameScreen.player.worldX, (GameScreen.mapHeight * 8 + 64) << 8);
        GameHost.await("death", 5, () -> GameScreen.player.state == 17);
        GameHost.await("MISSION FAILED", 5, () -> GameScreen.missionFailed);
        GameHost.await("restart", 15, () -> GameScreen.player.state != 17);
        GameHost.ticks(3);
        // stats[4] must be exactly 1, so the death is counted once even though the failure screen
        // stays up across several ticks.
        assertEquals(1, GameScreen.stats[4]);
        assertEquals(GameScreen.spawnX, GameScreen.player.worldX);
        assertEquals(0, GameScreen.state);
    }

    @Test
    public void d_theExitCompletesTheMissionDebriefsAndOpensTheNext() throws Exception {
        GameHost.reachExit();
        GameHost.await("debriefing", 5, () -> GameScreen.state == 10);
        assertEquals(2, GameScreen.mission);
        // The cleared mission must already be raised to 2 in missionLimits[0] and in index 3 of
        // the saved record before the debriefing is dismissed.
        assertEquals(2, GameScreen.missionLimits[0]);
        assertEquals(2, GameHost.savedRecord()[3]);
        assertEquals(1, GameScreen.stats[4]);
        assertTrue(GameScreen.stats[5] > 0);
        GameHost.press("SELECT");
        assertTrue(GameScreen.state == 3 || GameScreen.state == 9);
    }

    @Test
    public void e_progressOutlivesTheMidletAndContinueStartsTheSavedMission() throws Exception {
        GameHost.brief();
        // SOFT2, DOWN, SELECT picks the in-game menu's second entry; the assertFalse on soundOn
        // after the restart expects this to have turned sound off and stored it.
        GameHost.press("SOFT2");
        GameHost.press("DOWN");
        GameHost.press("SELECT");
        GameHost.toMainMenu();
        GameHost.quit();
        GameHost.startToMenu();
        assertEquals(2, GameScreen.mission);
        assertEquals(2, GameScreen.missionLimits[0]);
        assertFalse(GameScreen.soundOn);
        // After the restart the main menu cursor starts on entry 1, so a single SELECT continues
        // the saved mission 2.
        assertEquals(1, GameScreen.menuCursor);
        GameHost.press("SELECT");
        GameHost.brief();
        assertEquals(2, GameScreen.mission);
    }

    @Test
    public void f_theLastRecruitMissionUnlocksVeteranAndItsRewardLeadsToVeteranMissionOne() throws Exception {
        GameHost.toMainMenu();
        GameHost.quit();
        GameHost.saveProgress(6, 0, 0, 6, 1, 1, 0, 1);
        GameHost.startToMenu();
        GameHost.press("SELECT");
        GameHost.brief();
        GameHost.reachExit();
        GameHost.await("debriefing", 5, () -> GameScreen.state == 10);
        // Clearing the last recruit mission must raise maxDifficulty to 1 and write it to index 2
        // of the saved record.
        assertEquals(1, GameScreen.maxDifficulty);
        assertEquals(1, GameHost.savedRecord()[2]);
        GameHost.press("SELECT");
        // The debriefing's SELECT leads to state 17, whose SELECT starts mission 1 at difficulty
        // 1.
        assertEquals(17, GameScreen.state);
        GameHost.press("SELECT");
        assertEquals(1, GameScreen.difficulty);
        assertEquals(1, GameScreen.mission);
        GameHost.brief();
    }

    @Test
    public void g_newGameAsksTheDifficultyThenOffersTheUnlockedMissions() {
        GameHost.toMainMenu();
        MainMenuTest.choose(0);
        assertEquals(2, GameScreen.menuState);
        GameHost.press("SELECT");
        assertEquals(4, GameScreen.menuState);
        // UP raises the selected mission and wraps 6 to 1; DOWN lowers it and wraps 1 to 6, so two
        // DOWN presses from 1 give 6, then 5.
        assertEquals(6, GameScreen.missionSelect);
        GameHost.press("UP");
        assertEquals(1, GameScreen.missionSelect);
        GameHost.press("DOWN");
        GameHost.press("DOWN");
        assertEquals(5, GameScreen.missionSelect);
        // Each SOFT1 backs out one level: mission choice (4) to difficulty (2) to the main menu
        // (0).
        GameHost.press("SOFT1");
        assertEquals(2, GameScreen.menuState);
        GameHost.press("SOFT1");
        assertEquals(0, GameScreen.menuState);
    }

    @Test
    public void h_onVeteranAnAlarmRestartsAndTheLastMissionEndsAtTheMainMenu() throws Exception {
        GameHost.quit();
        GameHost.saveProgress(6, 1, 1, 6, 6, 1, 0, 0);
        GameHost.startToMenu();
        GameHost.press("SELECT");
        GameHost.brief();
        Actor guard = null;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            if (GameScreen.actors[i].type == 458754) {
                guard = GameScreen.actors[i];
            }
        }
        // 6144 fixed-point units are 24 px to the guard's left, close enough for the guard to
        // raise the alarm.
        GameHost.place(guard.worldX - 6144, guard.worldY);
        GameHost.await("alarm", 20, () -> Actor.alarm > 0);
        GameHost.await("restart", 10, () -> GameScreen.stats[4] == 1);
        GameHost.ticks(3);
        GameHost.reachExit();
        GameHost.await("debriefing", 5, () -> GameScreen.state == 10);
        GameHost.press("SELECT");
        // After the last veteran mission the debriefing leads to state 4 with menuState 0, the
        // main menu, not to another mission.
        assertEquals(4, GameScreen.state);
        assertEquals(0, GameScreen.menuState);
    }
}
