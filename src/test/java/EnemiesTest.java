/*
 * Plays mission 1 on Recruit with hints off in one session, checking guards, the officer, the
 * sentry, the laser and alarm timing, the elite, ammo, a mine, a turret and spawner, hiding in
 * niches and the retinal scanner. Tests run in name order and each starts from the position,
 * health and alarm the previous one left, so several first wait for a restart or for the alarm to
 * run out. The static helpers turn tile columns and floor rows into fixed-point positions, 256 to
 * the pixel and 8 px per tile, and are reused by EnemiesLateTest.
 */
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
    /**
     * Actor type values matched against Actor.type as given.
     */
    static final int GUARD = 458754, ELITE = 458755, OFFICER = 458756, TURRET = 196613;

    /**
     * Boots to the main menu once for the class; all tests share this session.
     */
    @BeforeClass
    public static void boot() {
        GameHost.startToMenu();
        hintsOffAndPlay();
    }

    /** Turns hints off in Options, then starts New Game and pages the briefing into play. */
    static void hintsOffAndPlay() {
        // Item 2 opens Options; DOWN then SELECT toggles hints, the second option, and SOFT1
        // returns before item 0 starts New Game.
        MainMenuTest.choose(2);
        GameHost.press("DOWN");
        GameHost.press("SELECT");
        GameHost.press("SOFT1");
        MainMenuTest.choose(0);
        GameHost.brief();
        // Play counts as started once the player is in state 0, so callers begin with it standing.
        GameHost.await("standing", 5, () -> GameScreen.player.state == 0);
    }

    static int count(int type) {
        // Counts matches among the first actorCount slots; 0 when there are none.
        int n = 0;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            n += GameScreen.actors[i].type == type ? 1 : 0;
        }
        return n;
    }

    /** The mark (type 12) shown over an actor's head, or null. */
    static Actor mark(Actor over) {
        // Matches by parent reference and returns the first such mark.
        for (int i = 0; i < GameScreen.actorCount; i++) {
            if (GameScreen.actors[i].type == 12 && GameScreen.actors[i].parent == over) {
                return GameScreen.actors[i];
            }
        }
        return null;
    }

    /** Fixed-point X of a column's centre and Y of feet on a floor row. */
    static int cx(int column) {
        // 8 px columns with the centre 4 px in: cx(18) = 148 px = 37888.
        return (8 * column + 4) << 8;
    }

    static int ft(int floor) {
        // Feet one pixel above the row's top edge: ft(10) = 79 px = 20224.
        return (8 * floor - 1) << 8;
    }

    /** Puts the player's feet on a column centre of a floor row and lets the camera follow. */
    static void go(int column, int floor) {
        GameHost.place(cx(column), ft(floor));
        // Twelve ticks give the camera time to follow before anything is checked.
        GameHost.ticks(12);
    }

    /** Turns the player with the arrow key when it faces the other way. */
    static void face(boolean left) {
        // Flag 0x1000000 set is read as facing left; a key is pressed only when the facing
        // differs, and the wait ends once the turn leaves the player in state 0.
        if (((GameScreen.player.flags & 0x1000000) != 0) != left) {
            GameHost.press(left ? "LEFT" : "RIGHT");
            GameHost.await("turned", 5, () -> GameScreen.player.state == 0);
        }
    }

    /** Out of the elite's sight (facing its way) and of the mine's reach, with the laser on screen. */
    static void waitByTheLaser() {
        go(30, 10);
        face(true);
    }

    /** The first column behind a guard walking right from which FIRE grabs it. */
    static int behind(Actor a) {
        // Integer division of the X less 6 px: a guard at 172 px gives (172 - 6) / 8 = 20, whose
        // centre at 164 px is 8 px behind it.
        return ((a.worldX >> 8) - 6) / 8;
    }

    @Test
    public void a_guardsPatrolWaitAtTheEndsThenSpotMarkAndShootThePlayer() {
        // params[6] is 2 at the right end and 0 at the left, with params[1] and params[0] the end
        // X in pixels; twenty ticks at the right end show it waiting.
        Actor guard = GameHost.actor(GUARD, -1);
        GameHost.await("right end", 20, () -> guard.params[6] == 2);
        assertEquals(guard.params[1] << 8, guard.worldX);
        GameHost.ticks(20);
        assertEquals("waits", guard.params[1] << 8, guard.worldX);
        GameHost.await("left end", 20, () -> guard.params[6] == 0);
        assertEquals(guard.params[0] << 8, guard.worldX);

        // Once the guard walks right past 96 px, the player, facing left toward it, is placed at
        // column 18 ahead of it.
        GameHost.await("walking right", 20, () -> guard.params[6] == 1 && guard.worldX > 96 << 8);
        face(true);
        GameHost.place(cx(18), ft(10));
        // Spotted is state 19 plus a mark; the shot lowers the player's timer from 3 to 2, sets a
        // grace count in params[0] and leaves the player in state 11.
        GameHost.await("spotted", 5, () -> guard.state == 19 && mark(guard) != null);
        GameHost.await("shot", 10, () -> GameScreen.player.timer == 2);
        assertTrue("grace", GameScreen.player.params[0] > 0);
        assertTrue(GameScreen.player.state == 11);
    }

    @Test
    public void b_pistolShotsCountHurtAndKillAGuardAndTheHudAmmoDrops() {
        Actor guard = GameHost.actor(GUARD, -1);
        // Shots are fired only from state 0: the first leaves the guard's timer at 1, the second,
        // once the aim is held, takes it down to state 30.
        GameHost.await("standing", 5, () -> GameScreen.player.state == 0);
        int ammo = GameScreen.player.params[6], fired = GameScreen.stats[0], killed = GameScreen.stats[1];
        GameHost.press("SELECT");
        GameHost.await("hit", 5, () -> guard.timer == 1);
        GameHost.await("aim held", 5, () -> GameScreen.player.state == 0);
        GameHost.press("SELECT");
        GameHost.await("down", 5, () -> guard.state == 30);
        // Two rounds spent: params[6] falls by 2, stats[0] rises by 2 and stats[1] by one kill,
        // and the HUD's lastAmmo catches up two ticks later.
        assertEquals(ammo - 2, GameScreen.player.params[6]);
        assertEquals(fired + 2, GameScreen.stats[0]);
        assertEquals(killed + 1, GameScreen.stats[1]);
        GameHost.ticks(2);
        assertEquals(GameScreen.player.params[6], GameScreen.lastAmmo);
    }

    @Test
    public void c_grabDragAndStunAGuardAndCarryTheOfficerToTheScanner() {
        Actor officer = GameHost.actor(OFFICER, -1);
        // The door tagged 2 is the one the scanner opens.
        Actor door = GameHost.actor(131078, 2);
        face(false);
        // params[6] at 1 means the officer walks right, so behind() gives a column at its back.
        assertEquals("not yet met, it walks right", 1, officer.params[6]);
        GameHost.place(cx(behind(officer)), ft(10));
        // One tick of SELECT grabs (player 25, officer 21, then animation 37); six ticks of RIGHT
        // drag it, the officer staying ahead of the player.
        GameHost.hold("SELECT", 1);
        GameHost.await("grabbed", 5, () -> GameScreen.player.state == 25 && officer.state == 21);
        GameHost.await("holding", 5, () -> GameScreen.player.animId == 37);
        int x = GameScreen.player.worldX;
        GameHost.hold("RIGHT", 6);
        assertTrue("dragged", GameScreen.player.worldX > x && officer.worldX > GameScreen.player.worldX);
        // Two-tick RIGHT steps repeat until the player reaches 540 px, beside the scanner.
        GameHost.await("at the scanner", 10, () -> {
            if (GameScreen.player.worldX < 540 << 8) {
                GameHost.hold("RIGHT", 2);
            }
            return GameScreen.player.worldX >= 540 << 8;
        });
        int stunned = GameScreen.stats[2];
        // SELECT at the scanner opens the door; if the grab is still held, a second SELECT knocks
        // the officer out (animation 13, state 21), raising stats[2] by one.
        GameHost.hold("SELECT", 1);
        GameHost.await("door opens", 5, () -> door.frameIndex > 0);
        GameHost.await("holding", 5, () -> GameScreen.player.state == 25 || officer.animId == 13);
        if (GameScreen.player.state == 25) {
            GameHost.hold("SELECT", 1);
        }
        GameHost.await("knocked out", 5, () -> officer.animId == 13 && officer.state == 21);
        assertEquals(stunned + 1, GameScreen.stats[2]);
    }

    @Test
    public void d_aSentryWatchingLeftSeesThePlayerBelowItOnThatSide() {
        // Frame 0 is the sentry's left-facing watch; waiting for no alarm keeps this count apart
        // from an earlier one.
        Actor sentry = GameHost.actor(9, -1);
        assertEquals("not yet met, it watches left", 0, sentry.frameIndex);
        GameHost.await("no alarm", 10, () -> Actor.alarm == 0);
        int alarms = GameScreen.stats[3];
        face(false);
        // Facing right at column 54 puts the player below the sentry on its watched side; the
        // alarm starts, counted once, the frame stays 0, and go(2, 10) then returns to the start.
        GameHost.place(cx(54), ft(10));
        GameHost.await("seen", 5, () -> Actor.alarm > 0);
        assertEquals(0, sentry.frameIndex);
        assertEquals(alarms + 1, GameScreen.stats[3]);
        go(2, 10);
    }

    @Test
    public void e_aLaserCrossedRaisesTheAlarmWhichRunsDownOver120TicksAndCounts() {
        Actor laser = GameHost.actor(8, -1);
        waitByTheLaser();
        GameHost.await("no alarm", 10, () -> Actor.alarm == 0);
        GameHost.await("beam on", 10, () -> laser.params[4] == 1 && laser.params[5] < 5);
        int alarms = GameScreen.stats[3];
        GameHost.place(cx(34), ft(10));
        // Crossing sets params[4] to 2; the alarm is already 118 or more, a tick or two into its
        // run-down, and stats[3] gains one.
        GameHost.await("tripped", 5, () -> laser.params[4] == 2);
        int start = GameScreen.tickCount;
        assertTrue(Actor.alarm >= 118);
        assertEquals(alarms + 1, GameScreen.stats[3]);
        // Back out of the beam, the HUD's lastAlarm must trail Actor.alarm by at most one.
        waitByTheLaser();
        assertTrue("HUD bar", Math.abs(Actor.alarm - GameScreen.lastAlarm) <= 1);
        GameHost.await("alarm over", 10, () -> Actor.alarm == 0);
        // From trip to zero must take 117 to 122 ticks, allowing slack for polling; two more ticks
        // bring the HUD bar to 0.
        int ticks = GameScreen.tickCount - start;
        assertTrue("ran " + ticks + " ticks", ticks >= 117 && ticks <= 122);
        GameHost.ticks(2);
        assertEquals(0, GameScreen.lastAlarm);
    }

    @Test
    public void f_aRunningAlarmIsRefreshedOnlyBelowSixtyAndCountedOnce() {
        Actor laser = GameHost.actor(8, -1);
        GameHost.await("beam on", 10, () -> laser.params[4] == 1 && laser.params[5] < 5);
        int alarms = GameScreen.stats[3];
        GameHost.place(cx(34), ft(10));
        GameHost.await("tripped", 5, () -> laser.params[4] == 2);
        // After six ticks in the beam the alarm has only fallen, to 114 or below, and the laser
        // stays in state 2, so a running alarm above 60 is not reset.
        GameHost.ticks(6);
        assertTrue("still in the beam, not refreshed", Actor.alarm <= 114 && laser.params[4] == 2);
        waitByTheLaser();
        // Once it is below 60 with the beam on, stepping in lifts it above 110, yet stats[3] shows
        // one alarm for both trips.
        GameHost.await("below 60, beam on", 10, () -> Actor.alarm < 60 && laser.params[4] == 1 && laser.params[5] < 5);
        GameHost.place(cx(34), ft(10));
        GameHost.await("refreshed", 5, () -> Actor.alarm > 110);
        assertEquals(alarms + 1, GameScreen.stats[3]);
        waitByTheLaser();
    }

    @Test
    public void g_anEliteThatSeesThePlayerInFrontFiresAtOnceWithoutSearching() {
        Actor elite = GameHost.actor(ELITE, -1);
        GameHost.await("on patrol", 10, () -> elite.state == 18);
        // 24 px ahead in whichever way the elite faces, snapped to a column centre with the &
        // -2048 | 1024 rounding.
        int ahead = (elite.flags & 0x1000000) != 0 ? -24 : 24;
        GameHost.place(elite.worldX + (ahead << 8) & -2048 | 1024, ft(10));
        GameHost.await("attacks", 5, () -> elite.state != 18);
        // The first change from patrol must go straight to state 20; firing is detected as a type
        // 16 actor whose partner is the elite.
        assertEquals("no search first", 20, elite.state);
        GameHost.await("fires", 5, () -> {
            for (int i = 0; i < GameScreen.actorCount; i++) {
                if (GameScreen.actors[i].type == 16 && GameScreen.actors[i].partner == elite) {
                    return true;
                }
            }
            return false;
        });
        go(2, 10);
    }

    @Test
    public void h_withNoRoundsLeftFireShowsNoAmmoAndAnAmmoPickupRefillsThePistol() {
        Actor player = GameScreen.player;
        go(2, 10);
        // Shots expected once empty: the current count plus the rounds left.
        int fired = GameScreen.stats[0] + player.params[6];
        // SELECT is pressed only while standing with ammo, so each press fires once until
        // params[6] reaches 0, within 30 seconds.
        GameHost.await("empty", 30, () -> {
            if (player.params[6] > 0 && player.state == 0) {
                GameHost.press("SELECT");
            }
            return player.params[6] == 0;
        });
        assertEquals(fired, GameScreen.stats[0]);
        GameHost.await("standing", 5, () -> player.state == 0);
        // With no rounds FIRE sets pendingText 9 and leaves stats[0] unchanged.
        GameHost.press("SELECT");
        assertEquals("NO AMMO", 9, GameScreen.pendingText);
        assertEquals(fired, GameScreen.stats[0]);
        int pickups = count(18);
        // Column 19 holds a type 18 pickup: ammo back to 12, pendingText 6, one pickup fewer.
        go(19, 10);
        assertEquals(12, player.params[6]);
        assertEquals("FULL PISTOL AMMO", 6, GameScreen.pendingText);
        assertEquals(pickups - 1, count(18));
    }

    @Test
    public void i_aMineArmsWhenThePlayerComesNearAndGoesOffUnderHim() {
        Actor mine = GameHost.actor(7, -1);
        // Idle is state 13; the player at column 24 starts it arming (state 24, animation 1), then
        // armed (state 0, animation 2).
        assertEquals("idle", 13, mine.state);
        int deaths = GameScreen.stats[4];
        GameHost.place(cx(24), ft(10));
        GameHost.await("arming", 5, () -> mine.state == 24 && mine.animId == 1);
        GameHost.await("armed", 5, () -> mine.state == 0 && mine.animId == 2);
        // Stepping to column 26 sets off the blast, state 11 with sprite sheet 4, leaving the
        // player's timer at 0 or below; the restart brings it back to 3 and adds one to stats[4].
        GameHost.place(cx(26), ft(10));
        GameHost.await("blast", 5, () -> mine.state == 11 && mine.sheet == SpriteSheet.getSprite(4));
        assertTrue(GameScreen.player.timer <= 0);
        GameHost.await("restart", 15, () -> GameScreen.player.state == 0 && GameScreen.player.timer == 3);
        assertEquals(deaths + 1, GameScreen.stats[4]);
    }

    @Test
    public void j_aTurretBurstHitsWithAGraceRaisesTheAlarmAndASpawnerReleasesAGuard() {
        Actor turret = GameHost.actor(TURRET, -1);
        Actor spawner = GameHost.actor(14, -1);
        // Frame 0 watches right; facing left at column 51 brings the player into its sight until
        // it bursts, state 34.
        assertEquals("not yet met, it watches right", 0, turret.frameIndex);
        int alarms = GameScreen.stats[3];
        int guards = count(GUARD);
        face(true);
        GameHost.place(cx(51), ft(10));
        GameHost.await("burst", 10, () -> turret.state == 34);
        // Polls every 5 ms until player state 17; each timer drop must come at least 6 ticks after
        // the previous one, and last starts at -100 so the first hit always passes.
        int health = 3, last = -100;
        while (GameScreen.player.state != 17) {
            if (GameScreen.player.timer != health) {
                assertTrue("grace after a hit", GameScreen.tickCount - last >= 6);
                health = GameScreen.player.timer;
                last = GameScreen.tickCount;
            }
            GameHost.sleep(5);
        }
        // The burst raises one alarm; the spawner then gets a partner, one more GUARD, which
        // reaches state 20 within two seconds facing left exactly when the spawner is right of the
        // player.
        assertEquals(alarms + 1, GameScreen.stats[3]);
        GameHost.await("spawner releases", 5, () -> spawner.partner != null);
        assertEquals(guards + 1, count(GUARD));
        GameHost.await("the guard shoots", 2, () -> spawner.partner.state == 20);
        assertEquals("it faces the player", spawner.worldX > GameScreen.player.worldX, (spawner.partner.flags & 0x1000000) != 0);
    }

    /** Puts the player in a niche and presses UP before the next tick, so nothing sees it arrive. */
    static void hide(int column) {
        // Sets the fields directly, since place() would run two ticks before UP is held; one tick
        // of UP leaves the player in state 13.
        GameScreen.player.worldX = cx(column);
        GameScreen.player.worldY = ft(10);
        GameHost.hold("UP", 1);
        assertEquals(13, GameScreen.player.state);
    }

    @Test
    public void k_aPlayerHiddenInANicheIsSeenByNeitherTheLaserNorTheSentry() {
        Actor player = GameScreen.player;
        // Waits out the restart after j_ and any alarm still running before counting.
        GameHost.await("restart", 15, () -> player.state == 0 && player.timer == 3);
        Actor laser = GameHost.actor(8, -1);
        Actor sentry = GameHost.actor(9, -1);
        GameHost.await("no alarm", 20, () -> Actor.alarm == 0);
        int alarms = GameScreen.stats[3];
        waitByTheLaser();
        // Hides under the laser while the beam is off; after it comes on and ten ticks pass it is
        // still 1, not the tripped 2.
        GameHost.await("beam off", 10, () -> laser.params[4] == 0 && laser.params[5] < 5);
        hide(34); // the niche under the laser
        GameHost.await("beam on", 10, () -> laser.params[4] != 0);
        GameHost.ticks(10);
        assertEquals(1, laser.params[4]);
        GameHost.await("beam off", 10, () -> laser.params[4] == 0);
        // RIGHT leaves the first niche before hiding at column 54, where d_ was seen.
        GameHost.press("RIGHT");
        hide(54); // the niche in the camera's view
        GameHost.ticks(20);
        // The sentry is on screen and still watching left, yet the alarm stays 0 and stats[3] is
        // unchanged.
        assertEquals("watching left", 0, sentry.frameIndex);
        assertTrue(sentry.hasFlag(4));
        assertEquals(0, Actor.alarm);
        assertEquals(alarms, GameScreen.stats[3]);
    }

    @Test
    public void l_atTheScannerWithTheOfficerKnockedOutFireSaysOfficerNeeded() {
        Actor officer = GameHost.actor(OFFICER, -1);
        // params[1] 1 marks a retinal scanner, and params[4] 0 shows it unused again after the
        // restart.
        Actor s = EnemiesLateTest.near(10, 548); // column 68
        assertEquals("a retinal scanner", 1, s.params[1]);
        assertEquals("unused again after the restart", 0, s.params[4]);
        go(2, 10);
        GameHost.press("LEFT"); // out of the niche
        face(false);
        GameHost.place(cx(behind(officer)), ft(10));
        // Grab, then a second SELECT knocks the officer out and ends the hold, so it is not
        // carried to the scanner.
        GameHost.hold("SELECT", 1);
        GameHost.await("holding", 5, () -> GameScreen.player.animId == 37);
        GameHost.hold("SELECT", 1);
        GameHost.await("knocked out", 5, () -> officer.animId == 13 && GameScreen.player.state != 25);
        // Column 69 is beside the scanner at 548 px; once it is on screen, FIRE without the
        // officer sets pendingText 10 and leaves params[4] at 0.
        GameHost.place(cx(69), ft(10));
        GameHost.await("scanner on screen", 5, () -> s.hasFlag(4));
        GameHost.hold("SELECT", 1);
        assertEquals("OFFICER NEEDED!", 10, GameScreen.pendingText);
        assertEquals(0, s.params[4]);
    }
}
