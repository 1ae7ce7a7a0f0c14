/*
 * Drives one game session from mission 1 through mission 6 on Recruit and then into Veteran,
 * checking weapons, throws, a door, an elite's sight, grenades, the rifle and an alarm restart. It
 * presses phone buttons through GameHost and reads GameScreen and Actor fields directly. Every
 * test shares that single session and JUnit runs them in name order, so each starts where the
 * previous one left off, and next() finishes the current mission and pages into the following one.
 * Positions are in fixed point, 256 to the pixel, and name order puts c0_ before c_ because '0'
 * sorts before '_'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue: enemies, alarms and weapons through missions 1-6 on Recruit with hints off: the weapons
 * each mission gives, throwing a guard and the elite's close range (mission 2), grenades (5) and
 * the rifle (6); from the player's moves, a door shutting on a second event (mission 2). One
 * MIDlet run, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemiesLateTest {
    static final Actor player() {
        return GameScreen.player;
    }

    /**
     * Boots to the main menu once for the whole class; every test below depends on this one
     * session.
     */
    @BeforeClass
    public static void boot() {
        GameHost.startToMenu();
        // Reuses EnemiesTest's setup, so play starts in mission 1 with hints off and the player
        // standing.
        EnemiesTest.hintsOffAndPlay();
    }

    /** Completes the mission at its exit, pressing FIRE at a terminal, up to the debriefing. */
    static void complete() {
        GameHost.reachExit();
        // State 10 is what is awaited as the debriefing; the SELECT after it leaves that screen,
        // which next() relies on before paging the briefing.
        GameHost.await("debriefing", 5, () -> GameScreen.state == 10);
        GameHost.press("SELECT");
    }

    /**
     * Advances by exactly one mission: complete, page the new briefing, then wait for player state
     * 0 so the following steps start with the player standing.
     */
    static void next() {
        complete();
        GameHost.brief();
        GameHost.await("standing", 5, () -> player().state == 0);
    }

    /** The actor of a type nearest to a world X in pixels. */
    static Actor near(int type, int x) {
        // Ties keep the earlier actor because the comparison is strict, and null comes back when
        // no actor of that type exists; x is shifted into fixed point to match worldX, so x = 172
        // compares against 44032.
        Actor best = null;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor a = GameScreen.actors[i];
            if (a.type == type && (best == null || Math.abs(a.worldX - (x << 8)) < Math.abs(best.worldX - (x << 8)))) {
                best = a;
            }
        }
        return best;
    }

    @Test
    public void a_missionsOneToThreeGiveOnlyThePistolSoSevenKeepsIt() {
        // Mission 1 starts with params[4] and params[5] both 1, and pressing 7 leaves params[4] at
        // 1, which the name reads as the pistol being the only weapon.
        assertEquals(1, GameScreen.mission);
        assertEquals(1, player().params[4]);
        assertEquals(1, player().params[5]);
        GameHost.press("7");
        assertEquals(1, player().params[4]);
    }

    @Test
    public void b_aGuardDraggedOverAnEdgeIsThrownAndTheFallKillsIt() {
        // Mission 1 to 2.
        next();
        assertEquals(2, GameScreen.mission);
        assertEquals(1, player().params[5]);
        Actor guard = near(EnemiesTest.GUARD, 172);
        // The guard found near 172 px must stand on the block with its feet at 47 px (12032), so
        // the drop to the floor at 79 px is a real fall.
        assertEquals("on the block", 47 << 8, guard.worldY);
        int killed = GameScreen.stats[1];
        // Worked example: a guard at 172 px gives behind() = (172 - 6) / 8 = 20, so the player
        // stands at cx(20) = 164 px, 8 px behind it, on floor row 6.
        GameHost.place(EnemiesTest.cx(EnemiesTest.behind(guard)), EnemiesTest.ft(6));
        // One tick of SELECT grabs; state 25 with animation 37 is then awaited as the hold.
        GameHost.hold("SELECT", 1);
        GameHost.await("grabbed", 5, () -> player().state == 25 && player().animId == 37);
        // The condition also acts: while the guard is held in state 21, each poll drags it right
        // for four ticks, until it goes over the edge into state 26.
        GameHost.await("thrown", 5, () -> {
            if (guard.state == 21) {
                GameHost.hold("RIGHT", 4);
            }
            return guard.state == 26;
        });
        GameHost.await("landed", 5, () -> guard.state == 30);
        // 79 << 8 equals ft(10), the floor row below, and the fall must add exactly one kill to
        // stats[1].
        assertEquals(79 << 8, guard.worldY);
        assertEquals(killed + 1, GameScreen.stats[1]);
    }

    @Test
    public void c0_aDoorShutsOnItsNextEventAndPushesThePlayerOutOfItsWay() {
        // The door is the type 131078 actor tagged 1; the computer near 444 px sits at column 55,
        // since cx(55) = 8 * 55 + 4 = 444 px.
        Actor door = GameHost.actor(131078, 1);
        Actor computer = near(10, 444);
        // Faces right, toward the door, before standing at the computer.
        EnemiesTest.face(false);
        GameHost.place(EnemiesTest.cx(55), EnemiesTest.ft(10));
        // Flag 4 is what these tests await as on screen before using a terminal.
        GameHost.await("computer on screen", 5, () -> computer.hasFlag(4));
        GameHost.press("SELECT");
        // closeText waits out any text box the computer opens; the door then counts as open at
        // frame 7.
        GameHost.closeText();
        GameHost.await("open", 5, () -> door.frameIndex == 7);
        GameHost.place(EnemiesTest.cx(56), EnemiesTest.ft(10));
        GameHost.ticks(12); // past the double-press window
        GameHost.press("RIGHT"); // a stride into the doorway, touching the zone behind it
        // animId 1 reaching frame 7 is taken as the door fully shut, after it has pushed the
        // player.
        GameHost.await("shut", 5, () -> door.animId == 1 && door.frameIndex == 7);
        GameHost.await("standing", 5, () -> player().state == 0);
        // computeBounds()[0] and [2] serve as left and right edges, so the player's left edge must
        // lie at or beyond the door's right edge.
        int doorRight = door.computeBounds()[2];
        assertTrue(player().computeBounds()[0] >= doorRight);
    }

    @Test
    public void c_anEliteSpotsAPlayerWithin24PxBehindIt() {
        // The elite nearest 244 px, still walking right because it has not met the player, so
        // lower X is behind it.
        Actor elite = near(EnemiesTest.ELITE, 244);
        assertEquals("not yet met, it walks right", 1, elite.params[6]);
        // Arithmetic binds before & and |: subtract 32 px, round down to a multiple of 2048 (an 8
        // px column), then add 1024 (4 px) to land on a column centre; an elite at 244 px gives
        // 212 px = 54272, & -2048 = 53248, | 1024 = 54272, which is cx(26).
        GameHost.place(elite.worldX - (32 << 8) & -2048 | 1024, EnemiesTest.ft(10));
        GameHost.ticks(4);
        // After four ticks the elite is still in state 18, its patrol, because 32 px behind is
        // outside its sight.
        assertEquals("32 px behind: unseen", 18, elite.state);
        // 14 px behind snaps the same way into the 24 px range the name gives; state 19 with a
        // mark over its head counts as spotted.
        GameHost.place(elite.worldX - (14 << 8) & -2048 | 1024, EnemiesTest.ft(10));
        GameHost.await("spotted behind", 5, () -> elite.state == 19 && EnemiesTest.mark(elite) != null);
    }

    @Test
    public void d_missionFourGivesNoWeapon() {
        // Two advances: mission 2 to 3, then 3 to 4.
        next();
        next();
        assertEquals(4, GameScreen.mission);
        // Mission 4 leaves both params at 0, so neither 7 nor SELECT changes the weapon or the
        // shots counted in stats[0].
        assertEquals(0, player().params[4]);
        assertEquals(0, player().params[5]);
        int fired = GameScreen.stats[0];
        GameHost.press("7");
        GameHost.press("SELECT");
        assertEquals(0, player().params[4]);
        assertEquals(fired, GameScreen.stats[0]);
    }

    @Test
    public void e_grenadesThrownAfterTheFuseDisableALaserAndStunAGuardInReach() {
        // Mission 4 to 5, where params[5] is 3.
        next();
        assertEquals(5, GameScreen.mission);
        assertEquals(3, player().params[5]);
        GameHost.press("7");
        // A single press of 7 moves params[4] from 1 to 2, and two ticks later the HUD's
        // lastStance mirrors it.
        assertEquals("one step per press", 2, player().params[4]);
        GameHost.ticks(2);
        assertEquals(2, GameScreen.lastStance);
        Actor laser = GameHost.actor(8, -1);
        Actor guard = GameHost.actor(EnemiesTest.GUARD, -1);
        EnemiesTest.face(false);
        EnemiesTest.go(8, 10);
        int grenades = player().params[7];
        // One tick of SELECT starts the fuse, already above 20 right after; the grenade actor,
        // type 17, is then awaited, and params[7] must have dropped by one.
        GameHost.hold("SELECT", 1);
        // The tick of the throw, from which the minimum of 29 ticks before the blast is measured.
        int start = GameScreen.tickCount;
        assertTrue("fuse running", GameScreen.grenadeFuse > 20);
        GameHost.await("thrown", 5, () -> GameHost.actor(17, -1) != null);
        Actor grenade = GameHost.actor(17, -1);
        assertEquals(grenades - 1, player().params[7]);
        GameHost.await("about to go off", 5, () -> GameScreen.grenadeFuse <= 3);
        // Near the end of the fuse the guard is moved onto the grenade, 4 px lower, so it is in
        // reach when the blast, state 33, comes.
        guard.worldX = grenade.worldX;
        guard.worldY = grenade.worldY + (4 << 8);
        GameHost.await("blast", 5, () -> grenade.state == 33);
        assertTrue("after the fuse", GameScreen.tickCount - start >= 29);
        // The blast sets the laser's params[5] to -100 and params[4] to 0, and stuns the guard
        // into state 21; two ticks later the HUD's lastAmmo matches the grenades left.
        assertEquals(-100, laser.params[5]);
        assertEquals(0, laser.params[4]);
        assertEquals(21, guard.state);
        GameHost.ticks(2);
        assertEquals(player().params[7], GameScreen.lastAmmo);
    }

    @Test
    public void f_aBlastWrecksATurretAndASentryWithin48PxButStunsGuardsOnlyWithin16() {
        // Runs right after e_, whose guard is still stunned in state 21; its timer is kept as the
        // hit points it must not regain.
        Actor sentry = GameHost.actor(9, -1);
        Actor turret = GameHost.actor(EnemiesTest.TURRET, -1);
        Actor elite = GameHost.actor(EnemiesTest.ELITE, -1);
        Actor stunned = GameHost.actor(EnemiesTest.GUARD, -1);
        int hp = stunned.timer;
        // actor(17, -1) returns the first type 17 actor, so the old grenade must be gone before
        // the new one can be told apart.
        GameHost.await("grenade gone", 5, () -> GameHost.actor(17, -1) == null);
        EnemiesTest.go(25, 34);
        GameHost.hold("SELECT", 1);
        GameHost.await("thrown", 5, () -> GameHost.actor(17, -1) != null);
        Actor grenade = GameHost.actor(17, -1);
        GameHost.await("about to go off", 5, () -> GameScreen.grenadeFuse <= 3);
        // Just before the blast the elite is set 20 px left of the grenade and the stunned guard
        // onto it, 4 px lower.
        elite.worldX = grenade.worldX - (20 << 8);
        elite.worldY = grenade.worldY;
        assertEquals("still stunned", 21, stunned.state);
        stunned.worldX = grenade.worldX;
        stunned.worldY = grenade.worldY + (4 << 8);
        GameHost.await("blast", 5, () -> grenade.state == 33);
        assertEquals("a stunned guard gains no hit point", hp, stunned.timer);
        // Turret and sentry lie within 48 px of the blast horizontally, so both are wrecked:
        // turret timer at or below 0 in state 30, sentry params[3] at -100 and frame 1; the elite,
        // 20 px off, is beyond the 16 px stun reach.
        assertTrue(Math.abs(grenade.worldX - turret.worldX) < 48 << 8 && Math.abs(grenade.worldX - sentry.worldX) < 48 << 8);
        assertTrue("turret destroyed", turret.timer <= 0 && turret.state == 30);
        assertEquals(-100, sentry.params[3]);
        assertEquals(1, sentry.frameIndex);
        assertTrue("elite 20+ px away not stunned", elite.state != 21 && grenade.worldX - elite.worldX >= 20 << 8);
    }

    @Test
    public void g_theRifleScopeAimsLocksFiresOneRoundPerPressWithin190Px() {
        // Mission 5 to 6, where params[5] is 7.
        next();
        assertEquals(6, GameScreen.mission);
        assertEquals(7, player().params[5]);
        Actor guard = GameHost.actor(EnemiesTest.GUARD, -1);
        // Each press of 9 steps params[4], 1 to 2 and then 2 to 4, after which the rifle scope
        // opens.
        GameHost.press("9");
        assertEquals(2, player().params[4]);
        GameHost.press("9");
        assertEquals(4, player().params[4]);
        GameHost.await("scope", 5, () -> GameScreen.rifleAiming);
        int rounds = player().params[8], killed = GameScreen.stats[1];
        // Each poll nudges the aim one tick toward the guard's X until the game reports a lock,
        // within 10 seconds.
        GameHost.await("locked on the guard", 10, () -> {
            if (!GameScreen.targetLocked) {
                GameHost.hold(GameScreen.aimX < guard.worldX ? "RIGHT" : "LEFT", 1);
            }
            return GameScreen.targetLocked;
        });
        // One press spends exactly one round from params[8], and the locked guard falls into state
        // 30, counted as a kill.
        GameHost.press("SELECT");
        assertEquals("one round", rounds - 1, player().params[8]);
        GameHost.await("down", 5, () -> guard.state == 30);
        assertEquals(killed + 1, GameScreen.stats[1]);

        // Forty ticks of RIGHT push the aim away from aimOriginX; the distance, shifted back to
        // pixels, must end above 190 and at most 200, and a shot there spends no round.
        GameHost.hold("RIGHT", 40);
        int dist = (GameScreen.aimX - GameScreen.aimOriginX) >> 8;
        assertTrue("out of range at " + dist, dist > 190 && dist <= 200);
        GameHost.press("SELECT");
        assertEquals("TARGET OUT OF RANGE: no round", rounds - 1, player().params[8]);
    }

    @Test
    public void h_onVeteranAnAlarmRestartsTheMission() {
        // Pressing 9 from 4 brings params[4] back to 1.
        GameHost.press("9");
        assertEquals(1, player().params[4]);
        // Completing mission 6 ends at state 17 instead of another briefing; SELECT there restarts
        // at mission 1 with difficulty 1, the Veteran of the name.
        complete();
        assertEquals(17, GameScreen.state);
        GameHost.press("SELECT");
        GameHost.brief();
        assertEquals(1, GameScreen.difficulty);
        assertEquals(1, GameScreen.mission);
        Actor laser = GameHost.actor(8, -1);
        // Waits by the laser at column 30 until the beam is on, then steps into it at column 34.
        EnemiesTest.waitByTheLaser();
        GameHost.await("beam on", 10, () -> laser.params[4] == 1 && laser.params[5] < 5);
        int restarts = GameScreen.stats[4];
        GameHost.place(EnemiesTest.cx(34), EnemiesTest.ft(10));
        GameHost.await("tripped", 5, () -> Actor.alarm > 0);
        // On this difficulty the trip restarts the mission, counted in stats[4]; two ticks later
        // the alarm is 0 and the player is back at column 2's centre.
        GameHost.await("restarted", 5, () -> GameScreen.stats[4] == restarts + 1);
        GameHost.ticks(2);
        assertEquals(0, Actor.alarm);
        assertEquals("back at the start", EnemiesTest.cx(2), player().worldX);
    }
}
