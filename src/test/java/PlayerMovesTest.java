/*
 * Exercises the player's moves in mission 1 through key presses on the emulated device, in one
 * MIDlet run that boot starts and briefs once. Each test moves the player into place with stand or
 * GameHost.place, but the level's objects and the player's health carry over from test to test, so
 * the name order matters: b1 needs full health, b2 and b3 take hits that b4 refills, and d4
 * expects the door, lift and computer that d1 and d3 changed. Positions are fixed point, 256 units
 * to a pixel and 8 pixels to a tile. The helpers wrap the waits for a move to end and for keys
 * held across ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The player's moves in mission 1, through the game loop with the phone's keys: walking, running,
 * crouching, jumps, ledges, falls, niches, goggles, pickups, terminals, doors, the ladder, the
 * lift, hints and checkpoints. One MIDlet run; each test sets its scene by placing the player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerMovesTest {
    /**
     * Fixed-point units per pixel; worldX and worldY are in these units.
     */
    static final int PX = 256;
    static final int FLOOR = 79 * PX; // feet on floor row 10

    @BeforeClass
    public static void boot() {
        GameHost.startToMenu();
        GameHost.press("SELECT");
        GameHost.brief();
    }

    static Actor p() {
        return GameScreen.player;
    }

    /**
     * Shifting by 11 divides by 256 and then by 8, e.g. the centre of column 2, (2 * 8 + 4) * 256
     * = 5120, gives 5120 >> 11 = 2.
     */
    static int col() {
        return p().worldX >> 11;
    }

    /**
     * Flag bit 0x1000000 set means the player faces left.
     */
    static boolean left() {
        return (p().flags & 0x1000000) != 0;
    }

    /** Puts the player's feet at the centre of a column at world height y (px) and waits until it stands. */
    static void stand(int column, int y) {
        GameHost.closeText();
        // The player is only moved once it is standing (state 0) or hanging (state 8); both state
        // 8 and moveFlags bit 4 count as hanging and are let go with DOWN.
        GameHost.await("a move to end", 5, () -> p().state == 0 || p().state == 8);
        if (p().state == 8 || (p().moveFlags & 4) != 0) {
            tap("DOWN"); // let go of a ledge
        }
        // The column centre is column * 8 + 4 pixels, e.g. column 5 gives 44 px, 11264 units.
        GameHost.place((column * 8 + 4) * PX, y * PX);
        GameHost.ticks(12); // the view follows, and the objects it shows wake up
        GameHost.closeText();
        if ((p().moveFlags & 4) != 0) {
            tap("DOWN"); // let go of a ledge
        }
        // Standing here means state 0, moveFlags bit 16 clear and no horizontal speed.
        GameHost.await("standing", 5, () -> p().state == 0 && (p().moveFlags & 16) == 0 && p().speedX == 0);
    }

    /** A quick press, seen by one tick. */
    static void tap(String name) {
        GameHost.hold(name, 1);
    }

    /** DOWN twice: a crouch, then the climb down (a ledge or a ladder); a move under way may take the first. */
    static void downTwice() {
        tap("DOWN");
        // Two ticks give the first press time to act; if the player is no longer in state 0, a
        // move under way took it and the second press is skipped.
        GameHost.ticks(2);
        if (p().state == 0) {
            tap("DOWN");
        }
    }

    /** Holds a button until a condition holds, then lets it go. */
    static void holdUntil(String name, String what, GameHost.Condition condition) {
        // The button is pressed on the emulator's input method directly so it stays down across
        // ticks until the condition holds.
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonPressed(GameHost.button(name), '\0');
        try {
            GameHost.await(what, 10, condition);
        } finally {
            input.buttonReleased(GameHost.button(name), '\0');
        }
    }

    /** Faces the player right with a quick turn, if it faces left. */
    static void faceRight() {
        if (left()) {
            GameHost.press("RIGHT");
            GameHost.await("turned", 5, () -> !left() && p().state == 0);
        }
    }

    // --- the moves, one by one ---

    @Test
    public void a0_aHintZoneShowsItsTextOnceAndAKeyClosesIt() {
        // The zone at column 4 opens dialog 3 (state 18) the first time; walking into it again
        // after the text is closed leaves the game in play (state 0).
        stand(2, 79);
        faceRight();
        GameHost.press("RIGHT"); // into the zone at column 4
        GameHost.await("hint", 5, () -> GameScreen.state == 18);
        assertEquals(3, GameScreen.dialogId);
        GameHost.closeText();
        stand(2, 79);
        GameHost.press("RIGHT");
        GameHost.ticks(10);
        assertEquals(0, GameScreen.state);
    }

    @Test
    public void a1_walksOneStrideAndTurnsInPlace() {
        stand(2, 79);
        faceRight();
        // faceRight may have just pressed RIGHT, so 12 ticks keep the next RIGHT from counting as
        // the second press of a run.
        GameHost.ticks(12); // past the double-press window
        int x = p().worldX;
        GameHost.press("RIGHT");
        GameHost.await("stride", 5, () -> p().state == 0);
        GameHost.ticks(1);
        // One stride moves exactly one tile, 8 * 256 = 2048 units, and a press against the facing
        // only turns the player.
        assertEquals(x + 8 * PX, p().worldX);
        GameHost.press("LEFT");
        GameHost.await("turn", 5, () -> p().state == 0);
        assertTrue(left());
        assertEquals(x + 8 * PX, p().worldX);
    }

    @Test
    public void a2_runsOnADoublePressWithin500msAndOnlyWalksOnASlowOne() {
        stand(2, 79);
        faceRight();
        GameHost.ticks(12);
        GameHost.press("RIGHT");
        // Twelve ticks are 600 ms, past the 500 ms window, so the held RIGHT only walks at 341
        // units a tick; the later press with no wait in between starts a run.
        GameHost.ticks(12); // 600 ms
        holdUntil("RIGHT", "second stride", () -> p().state == 1 && p().frameIndex == 1);
        assertEquals(341, p().speedX); // a walk
        GameHost.await("stop", 5, () -> p().state == 0);
        stand(2, 79);
        GameHost.ticks(12);
        GameHost.press("RIGHT");
        holdUntil("RIGHT", "run", () -> p().state == 2);
        assertEquals(3, p().animId);
        assertEquals(1024, p().speedX); // 4 px a tick
        GameHost.await("stop", 5, () -> p().state == 0);
    }

    @Test
    public void a3_crouchesCrawlsAndStandsUp() {
        stand(2, 79);
        faceRight();
        GameHost.press("DOWN");
        // moveFlags bit 1 marks the crouch; it stays set through the crawl and only UP clears it.
        assertEquals(1, p().moveFlags & 1);
        int x = p().worldX;
        GameHost.hold("RIGHT", 4);
        assertEquals(4, p().animId); // crawl
        GameHost.await("crawl end", 5, () -> p().state == 0);
        assertTrue(p().worldX > x);
        assertEquals(1, p().moveFlags & 1);
        tap("UP");
        GameHost.ticks(1);
        assertEquals(0, p().moveFlags & 1);
    }

    @Test
    public void a4_leapsForwardToTheFloorOrToALedgeInReach() {
        // Facing left at column 4, UP leaps left above the floor and lands two or more columns
        // back; facing right from column 1 it catches the block's edge instead, and a second UP
        // climbs on top at 47 px.
        stand(4, 79);
        if (!left()) {
            GameHost.press("LEFT");
        }
        GameHost.press("UP");
        assertEquals(10, p().state);
        assertTrue(p().worldY < FLOOR);
        GameHost.await("landed", 5, () -> p().state == 0 && p().worldY == FLOOR && p().speedX == 0);
        assertTrue(col() <= 2);
        stand(1, 79);
        faceRight();
        GameHost.press("UP");
        GameHost.await("hanging from the block", 5, () -> p().state == 8);
        GameHost.press("UP");
        GameHost.await("on the block", 5, () -> p().state == 0 && p().worldY == 47 * PX);
    }

    @Test
    public void a5_climbsOntoTheBlockAndWalksOffItsEnd() {
        // From column 4 the block's edge is in reach; the climb ends on top at column 5, and
        // walking right drops off its far end.
        stand(4, 79);
        faceRight();
        GameHost.press("UP");
        GameHost.await("hanging from its edge", 5, () -> p().state == 8);
        GameHost.press("UP");
        GameHost.await("on the block", 5, () -> p().state == 0 && p().worldY == 47 * PX);
        assertEquals(5, col());
        holdUntil("RIGHT", "off the end", () -> p().worldY > 47 * PX);
        // the fall catches the lip of the wall at column 9; DOWN lets go
        GameHost.await("hanging from the wall", 5, () -> p().state == 0 && (p().moveFlags & 4) != 0);
        tap("DOWN");
        // moveFlags bits 4 and 16 (20) are both clear once the player stands on the floor at
        // column 8.
        GameHost.await("dropped", 5, () -> p().state == 0 && p().worldY == FLOOR && (p().moveFlags & 20) == 0);
        assertEquals(8, col());
    }

    @Test
    public void a6_suspendsFromTheBlocksEdgeClimbsBackAndDrops() {
        stand(7, 47);
        // The first pass climbs back up with UP; the second drops with DOWN, so the loop ends on
        // the floor at column 8, below the edge.
        for (int i = 0; i < 2; i++) {
            downTwice();
            GameHost.await("hanging", 5, () -> p().state == 8);
            assertTrue(p().worldY > 70 * PX);
            assertEquals(8, col());
            GameHost.press(i == 0 ? "UP" : "DOWN");
            GameHost.await("standing", 5, () -> p().state == 0 && (p().moveFlags & 16) == 0);
        }
        assertEquals(FLOOR, p().worldY);
        assertEquals(8, col());
    }

    // --- falls, pickups, goggles ---
    @Test
    public void b0_thePropStandsWhereTheLevelPutsItAndShowsOnScreen() {
        stand(2, 79);
        // hasFlag(4) is awaited as the mark that the prop is shown on screen, the same test d1
        // uses for the computer.
        Actor prop = GameHost.actor(13, -1);
        assertNotNull(prop);
        assertEquals(1, prop.worldX >> 11);
        assertEquals(FLOOR, prop.worldY);
        GameHost.await("prop on screen", 5, () -> prop.hasFlag(4));
    }


    @Test
    public void b1_aPickupAtFullCountStays() {
        // With full health (timer 3) the pickup at column 6 must give no text and stay the same
        // actor.
        Actor health = GameHost.actor(18, -1);
        assertEquals(0, health.params[0]);
        assertEquals(3, p().timer);
        stand(5, 47);
        faceRight();
        GameHost.press("RIGHT"); // a stride onto it
        GameHost.ticks(6);
        assertEquals(0, GameScreen.pendingText);
        assertTrue(GameHost.actor(18, -1) == health);
    }

    @Test
    public void b2_aFallOfSevenTilesOnlyLandsAndOfEightCostsAHitPoint() {
        stand(2, 79);
        // Feet at 23 px fall 79 - 23 = 56 px, seven tiles, and only land (state 11, animation 13);
        // from 15 px the fall is 64 px, eight tiles, and costs one point.
        GameHost.place((2 * 8 + 4) * PX, 23 * PX); // 56 px up
        GameHost.await("landing", 5, () -> p().state == 11 && p().animId == 13);
        assertEquals(3, p().timer);
        stand(2, 79);
        GameHost.place((2 * 8 + 4) * PX, 15 * PX); // 64 px up
        GameHost.await("hurt", 5, () -> p().timer < 3);
        assertEquals(2, p().timer);
        GameHost.await("up again", 5, () -> p().state == 0);
    }

    @Test
    public void b3_theGogglesMoveTheViewWithinLimitsNotThePlayerAndAHitEndsThem() {
        stand(2, 79);
        // Key 0 switches on free camera; RIGHT presses then move freeCamX instead of the player,
        // and eight presses are enough to reach the limit, two 1024 steps less the box's third
        // value.
        GameHost.press("0");
        assertTrue(GameScreen.freeCam);
        int x = p().worldX;
        for (int i = 0; i < 8; i++) {
            GameHost.press("RIGHT");
        }
        assertEquals(x, p().worldX);
        int[] box = p().computeBounds();
        assertEquals(-2 * 1024 - box[2], GameScreen.freeCamX); // the limit on that side
        // The hit from a 64 px fall has to switch the free camera off.
        GameHost.place(x, 15 * PX); // fall 64 px: a hit
        GameHost.await("hurt", 5, () -> p().state == 11);
        assertFalse(GameScreen.freeCam);
    }

    @Test
    public void b4_aHealthPickupRefillsWhatIsMissingAndVanishes() {
        // Health is below 3 after b2 and b3; stepping onto the pickup refills it to 3, queues text
        // 5, and two ticks later another actor (or none) answers actor(18, -1).
        Actor health = GameHost.actor(18, -1);
        assertTrue(p().timer < 3);
        stand(5, 47);
        faceRight();
        GameHost.press("RIGHT");
        GameHost.await("picked up", 5, () -> p().timer == 3);
        assertEquals(5, GameScreen.pendingText); // FULL HEALTH
        GameHost.ticks(2);
        assertTrue(GameHost.actor(18, -1) != health);
    }

    // --- stealth ---

    @Test
    public void c1_upInTheDarkNicheHidesFromAPassingGuardAndASideKeyLeavesIt() {
        Actor guard = GameHost.actor(458754, -1);
        stand(8, 79);
        // The player waits at column 8 until the guard is heading right (params[6] == 1) past 120
        // px, so the move to 92 px is not seen.
        GameHost.await("guard walking away", 30, () -> guard.params[6] == 1 && guard.worldX > 120 * PX);
        GameHost.place(92 * PX, FLOOR);
        GameHost.closeText(); // the niche's hint
        tap("UP");
        // UP in the niche gives state 13, snaps x to 96 px and puts the player on draw layer 0; a
        // side key leaves it and sets layer 2.
        assertEquals(13, p().state);
        assertEquals(96 * PX, p().worldX); // between the niche's two tiles
        assertEquals(0, p().drawLayer);
        GameHost.await("stealth meter dark", 5, () -> GameScreen.stealthLevel == 0);
        // The guard walking back past 92 px must raise no alarm and cost no health while the
        // player is hidden.
        GameHost.await("guard passing", 30, () -> guard.worldX < 92 * PX);
        assertEquals(0, Actor.alarm);
        assertEquals(3, p().timer);
        GameHost.press("RIGHT");
        assertTrue(p().state != 13);
        assertEquals(2, p().drawLayer);
    }

    // --- objects ---

    @Test
    public void d1_theComputerOpensTheDoorThatBlockedTheWay() {
        Actor door = GameHost.actor(131078, 1);
        Actor guard = GameHost.actor(458754, -1);
        stand(2, 79); // out of the guard's sight until it walks back left
        GameHost.await("guard walking left", 30, () -> Actor.alarm == 0 && guard.params[6] == 3 && guard.worldX < 110 * PX);
        stand(21, 79);
        faceRight();
        // Ten ticks of RIGHT from column 21 must stop short of 176 px, the closed door at column
        // 22.
        GameHost.hold("RIGHT", 10);
        GameHost.await("stopped", 5, () -> p().state == 0);
        assertTrue(p().worldX < 176 * PX); // the closed door
        stand(20, 79);
        Actor terminal = GameHost.actor(10, -1);
        GameHost.await("computer on screen", 5, () -> terminal.hasFlag(4)); // it shows PRESS FIRE
        GameHost.press("SELECT");
        // SELECT on the computer sets its params[4] to 25 and queues text 3; the door then
        // animates to frame 7, after which walking right passes 184 px.
        assertEquals(25, terminal.params[4]);
        assertEquals(3, GameScreen.pendingText); // ACTIVATED!
        GameHost.closeText();
        GameHost.await("door open", 5, () -> door.frameIndex == 7);
        stand(21, 79);
        GameHost.hold("RIGHT", 12);
        GameHost.closeText(); // the ladder's hint
        GameHost.await("through", 5, () -> p().worldX > 184 * PX);
    }

    @Test
    public void d2_climbsTheLadderToTheWalkwayAndBackDown() {
        stand(23, 79);
        faceRight();
        GameHost.press("UP");
        // At column 23 UP takes the ladder, and a RIGHT tap steps off it to column 24.
        tap("RIGHT"); // steps off, the body's rows beside the ladder being clear
        GameHost.await("off the ladder", 5, () -> p().state == 0);
        assertEquals(24, col());
        stand(23, 79);
        GameHost.press("UP");
        assertEquals(14, p().state);
        // Holding UP climbs off the ladder's top onto the walkway at 39 px; downTwice then gets
        // back on the ladder, and holding DOWN leaves it at the floor.
        holdUntil("UP", "off the top", () -> p().state != 14);
        GameHost.await("on top", 5, () -> p().state == 0 && p().worldY == 39 * PX);
        assertEquals(23, col());
        downTwice();
        GameHost.await("on the ladder", 5, () -> p().state == 14);
        holdUntil("DOWN", "off the bottom", () -> p().state != 14);
        GameHost.await("on the floor", 5, () -> p().state == 0 && p().worldY == FLOOR);
    }

    @Test
    public void d2a_hangsUnderTheWalkwaysSolidLipClimbsBackAndDrops() {
        stand(24, 39);
        for (int i = 0; i < 2; i++) {
            downTwice();
            // Unlike the block in a6, hanging under this lip keeps state 0 with moveFlags bit 4
            // set; UP climbs back, DOWN drops to the floor at the same column.
            GameHost.await("hanging", 5, () -> p().state == 0 && (p().moveFlags & 4) != 0);
            assertEquals(24, col()); // under the lip
            tap(i == 0 ? "UP" : "DOWN");
            GameHost.await("standing", 5, () -> p().state == 0 && (p().moveFlags & 20) == 0 && p().speedY == 0);
        }
        assertEquals(FLOOR, p().worldY);
        assertEquals(24, col());
    }

    @Test
    public void d3_theLiftCarriesThePlayerDownFromTheWalkway() {
        Actor lift = GameHost.actor(11, 3);
        stand(28, 39);
        faceRight();
        GameHost.press("RIGHT"); // a stride onto the lift
        // Lift params[2] is 1 while it carries the player down and 3 once it waits at the bottom
        // after the player has walked off left, past 232 px.
        GameHost.await("riding", 5, () -> lift.params[2] == 1);
        GameHost.await("at the bottom", 5, () -> lift.worldY == FLOOR && p().state == 0);
        assertEquals(FLOOR, p().worldY);
        GameHost.press("LEFT"); // turn, then off to the left, away from the elite guard
        GameHost.await("turned", 5, () -> left() && p().state == 0);
        holdUntil("LEFT", "off", () -> p().worldX < 232 * PX);
        GameHost.await("lift ready", 5, () -> lift.params[2] == 3); // waits at the bottom to go up
    }

    @Test
    public void d4_theCheckpointRespawnKeepsDoorLiftAndComputer() {
        Actor checkpoint = null;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor a = GameScreen.actors[i];
            // params[2] > 300 picks the checkpoint past the start area; the last match in the list
            // wins.
            if (a.type == 15 && a.state == 2 && a.params[2] > 300) {
                checkpoint = a;
            }
        }
        assertNotNull(checkpoint);
        int spawn = checkpoint.params[2] << 8;
        stand(46, 79);
        GameHost.await("checkpoint", 5, () -> GameScreen.spawnX == spawn);
        // A fall 64 px below the map kills the player; the wait ends with the player back at the
        // checkpoint's spawn once the failure screen is gone.
        GameHost.place(p().worldX, (GameScreen.mapHeight * 8 + 64) * PX);
        GameHost.await("restart", 20, () -> p().state == 0 && p().worldX == spawn && !GameScreen.missionFailed);
        // The door's frame 7, the lift at the floor and the computer's 25 are all expected to
        // survive the checkpoint restart.
        assertEquals(7, GameHost.actor(131078, 1).frameIndex);
        assertEquals(FLOOR, GameHost.actor(11, 3).worldY);
        assertEquals(25, GameHost.actor(10, -1).params[4]);
    }

    @Test
    public void d6_withHintsOffAHintZoneOpensNoText() {
        // zone starts as the first type-15 actor and is replaced by the one in state 1 whose
        // params[3] is 8.
        Actor zone = GameHost.actor(15, -1);
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor a = GameScreen.actors[i];
            if (a.type == 15 && a.state == 1 && a.params[3] == 8) {
                zone = a; // dialog 7, at columns 32-33
            }
        }
        GameHost.press("SOFT2");
        GameHost.await("in-game menu", 5, () -> GameScreen.state == 5);
        // Cursor 2 is the Hints entry; its SELECT turns hints off, and two UP presses return to
        // entry 0, Resume.
        while (GameScreen.menuCursor != 2) {
            GameHost.press("DOWN");
        }
        GameHost.press("SELECT"); // Hints are On -> Off
        assertFalse(GameScreen.hintsOn);
        GameHost.press("UP");
        GameHost.press("UP");
        GameHost.press("SELECT"); // Resume
        GameHost.await("play", 5, () -> GameScreen.state == 0);
        GameHost.place((32 * 8 + 4) * PX, FLOOR);
        GameHost.ticks(12);
        // params[5] at 1 shows the zone fired, yet no text opens and the game stays in play (state
        // 0).
        assertEquals(1, zone.params[5]); // it fired
        assertEquals(0, GameScreen.state);
    }
}
