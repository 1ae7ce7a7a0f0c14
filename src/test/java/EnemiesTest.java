import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue: enemies, alarms and weapons, in mission 1 on Recruit with hints off. One MIDlet run, in
 * order: each job through the game's loop, then the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemiesTest {
    static final int GUARD = 458754, ELITE = 458755, OFFICER = 458756, TURRET = 196613;

    @BeforeClass
    public static void boot() {
        GameHost.startToMenu();
        hintsOffAndPlay();
    }

    /** Turns hints off in Options, then starts New Game and pages the briefing into play. */
    static void hintsOffAndPlay() {
        MainMenuTest.choose(2);
        GameHost.press("DOWN");
        GameHost.press("SELECT");
        GameHost.press("SOFT1");
        MainMenuTest.choose(0);
        GameHost.brief();
        GameHost.await("standing", 5, () -> GameScreen.player.state == 0);
    }

    static Actor find(int type) {
        for (int i = 0; i < GameScreen.actorCount; i++) {
            if (GameScreen.actors[i].type == type) {
                return GameScreen.actors[i];
            }
        }
        return null;
    }

    static int count(int type) {
        int n = 0;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            n += GameScreen.actors[i].type == type ? 1 : 0;
        }
        return n;
    }

    /** The mark (type 12) shown over an actor's head, or null. */
    static Actor mark(Actor over) {
        for (int i = 0; i < GameScreen.actorCount; i++) {
            if (GameScreen.actors[i].type == 12 && GameScreen.actors[i].parent == over) {
                return GameScreen.actors[i];
            }
        }
        return null;
    }

    /** Fixed-point X of a column's centre and Y of feet on a floor row. */
    static int cx(int column) {
        return (8 * column + 4) << 8;
    }

    static int ft(int floor) {
        return (8 * floor - 1) << 8;
    }

    /** Puts the player's feet on a column centre of a floor row and lets the camera follow. */
    static void go(int column, int floor) {
        GameHost.place(cx(column), ft(floor));
        GameHost.ticks(12);
    }

    static boolean facingLeft(Actor a) {
        return (a.flags & 0x1000000) != 0;
    }

    /** Turns the player with the arrow key when it faces the other way. */
    static void face(boolean left) {
        if (facingLeft(GameScreen.player) != left) {
            GameHost.press(left ? "LEFT" : "RIGHT");
            GameHost.await("turned", 5, () -> GameScreen.player.state == 0);
        }
    }

    /** The first column behind a guard walking right from which FIRE grabs it. */
    static int behind(Actor a) {
        return ((a.worldX >> 8) - 6) / 8;
    }

    @Test
    public void a_guardsPatrolWaitAtTheEndsThenSpotMarkAndShootThePlayer() {
        Actor guard = find(GUARD);
        GameHost.await("right end", 20, () -> guard.params[6] == 2);
        assertEquals(guard.params[1] << 8, guard.worldX);
        GameHost.ticks(20);
        assertEquals("waits", guard.params[1] << 8, guard.worldX);
        GameHost.await("left end", 20, () -> guard.params[6] == 0);
        assertEquals(guard.params[0] << 8, guard.worldX);

        GameHost.await("walking right", 20, () -> guard.params[6] == 1 && guard.worldX > 96 << 8);
        face(true);
        GameHost.place(cx(18), ft(10));
        GameHost.await("spotted", 5, () -> guard.state == 19 && mark(guard) != null);
        GameHost.await("shot", 10, () -> GameScreen.player.timer == 2);
        assertTrue("grace", GameScreen.player.params[0] > 0);
        assertTrue(GameScreen.player.state == 11);
    }

    @Test
    public void b_pistolShotsCountHurtAndKillAGuardAndTheHudAmmoDrops() {
        Actor guard = find(GUARD);
        GameHost.await("standing", 5, () -> GameScreen.player.state == 0);
        int ammo = GameScreen.player.params[6], fired = GameScreen.stats[0], killed = GameScreen.stats[1];
        GameHost.press("SELECT");
        GameHost.await("hit", 5, () -> guard.timer == 1);
        GameHost.await("aim held", 5, () -> GameScreen.player.state == 0);
        GameHost.press("SELECT");
        GameHost.await("down", 5, () -> guard.state == 30);
        assertEquals(ammo - 2, GameScreen.player.params[6]);
        assertEquals(fired + 2, GameScreen.stats[0]);
        assertEquals(killed + 1, GameScreen.stats[1]);
        GameHost.ticks(2);
        assertEquals(GameScreen.player.params[6], GameScreen.lastAmmo);
    }

    @Test
    public void c_grabDragAndStunAGuardAndCarryTheOfficerToTheScanner() {
        Actor officer = find(OFFICER);
        Actor door = null;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            if (GameScreen.actors[i].type == 131078 && GameScreen.actors[i].tag == 2) {
                door = GameScreen.actors[i];
            }
        }
        face(false);
        assertEquals("not yet met, it walks right", 1, officer.params[6]);
        GameHost.place(cx(behind(officer)), ft(10));
        GameHost.hold("SELECT", 1);
        GameHost.await("grabbed", 5, () -> GameScreen.player.state == 25 && officer.state == 21);
        GameHost.await("holding", 5, () -> GameScreen.player.animId == 37);
        int x = GameScreen.player.worldX;
        GameHost.hold("RIGHT", 6);
        assertTrue("dragged", GameScreen.player.worldX > x && officer.worldX > GameScreen.player.worldX);
        GameHost.await("at the scanner", 10, () -> {
            if (GameScreen.player.worldX < 540 << 8) {
                GameHost.hold("RIGHT", 2);
            }
            return GameScreen.player.worldX >= 540 << 8;
        });
        Actor d = door;
        int stunned = GameScreen.stats[2];
        GameHost.hold("SELECT", 1);
        GameHost.await("door opens", 5, () -> d.frameIndex > 0);
        GameHost.await("holding", 5, () -> GameScreen.player.state == 25 || officer.animId == 13);
        if (GameScreen.player.state == 25) {
            GameHost.hold("SELECT", 1);
        }
        GameHost.await("knocked out", 5, () -> officer.animId == 13 && officer.state == 21);
        assertEquals(stunned + 1, GameScreen.stats[2]);
    }
}
