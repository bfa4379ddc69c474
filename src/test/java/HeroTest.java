/*
 * Plays the first six levels (indexes 0 to 5) and checks the hero's moves by his state, animation,
 * flags and pixel position after taps and held keys. Each step waits for a state or position,
 * through Phone.until or standing, before the next key. The order matters because a move is tried
 * only once the one before has settled. The @After method ends the game loop after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class HeroTest {
    /**
     * Key codes of the keypad digits 1, 7 and 9, which MIDP numbers by their character codes.
     */
    static final int KEY_1 = 49, KEY_7 = 55, KEY_9 = 57;

    @After
    public void stopMidlet() {
        Phone.stop();
    }

    static int state() {
        return Phone.heroInt("state");
    }

    static int anim() {
        return Phone.heroInt("animState");
    }

    static boolean facingLeft() {
        // Bit 0 of flags marks facing left.
        return (Phone.heroInt("flags") & 1) != 0;
    }

    static void standing(int y) {
        // Standing is state 0 at the given pixel y. The heights used step by 16-pixel tiles, such
        // as 223 on the floor and 191 two tiles higher.
        Phone.until("standing at " + y, () -> state() == 0 && Phone.heroY() == y, 5000);
    }

    @Test
    public void walksTurnsJumpsDucksAndRolls() {
        Phone.playLevel(0);
        Phone.walkTo(Phone.RIGHT, 120);
        standing(223);
        Phone.tap(Phone.LEFT);                  // turn
        Phone.until("facing left", HeroTest::facingLeft, 1000);
        Phone.tap(Phone.UP);                    // jump
        // Y grows downwards, so a y below 190 is over 30 pixels above the floor at 223.
        Phone.until("in the air", () -> Phone.heroY() < 190, 2000);
        standing(223);
        Phone.tap(Phone.DOWN);                  // duck
        Phone.until("ducked", () -> state() == 13 && anim() == 6, 1000);
        int x = Phone.heroX();
        Phone.tap(Phone.LEFT);                  // roll forward
        // He faces left, so rolling forward lowers x by more than 30.
        Phone.until("rolled", () -> anim() == 6 && Phone.heroX() < x - 30, 2000);
        Phone.tap(Phone.UP);                    // stand up
        standing(223);
        int from = Phone.heroX();
        Phone.tap(KEY_9);                       // roll backwards, turning round
        // Rolling backwards raises x by over 30, and he must face right afterwards.
        Phone.until("rolled back", () -> anim() == 6 && Phone.heroX() > from + 30, 2000);
        assertFalse(facingLeft());
    }

    @Test
    public void shootsStraightAndAtASlant() {
        Phone.playLevel(0);
        Phone.press(Phone.FIRE);
        // Needs animation 25 and at least one class-11 actor; the first one is checked as the
        // straight shot.
        Phone.until("shooting", () -> anim() == 25 && Phone.actors(11).size() > 0, 2000);
        Object shot = Phone.actors(11).get(0);
        assertTrue(Phone.value(shot, "velX") > 0);
        assertEquals(0, Phone.value(shot, "velY"));
        Phone.release(Phone.FIRE);
        Phone.until("stopped shooting", () -> state() == 0, 1000);
        Phone.sleep(500);
        Phone.press(KEY_1);
        // Slanted shots go upwards, with negative velY.
        Phone.until("slanted shots", () -> anim() == 24
            && Phone.actors(11).stream().anyMatch(s -> Phone.value(s, "velY") < 0), 2000);
        Phone.release(KEY_1);
        Phone.until("stopped shooting", () -> state() == 0, 1000);
    }

    @Test
    public void climbsLedgesDropsOverTheBridgeAndLandsOnOneWayFloors() {
        Phone.playLevel(1);
        Phone.press(Phone.RIGHT);
        Phone.until("at the ledge", () -> Phone.heroX() >= 88, 5000);
        Phone.release(Phone.RIGHT);
        Phone.sleep(200);
        Phone.tap(Phone.UP);                    // climb onto the ledge
        Phone.until("climbing", () -> state() == 19, 1000);
        standing(191);
        Phone.press(Phone.RIGHT);               // walk off its far side: hang and drop
        Phone.until("hanging", () -> state() == 18, 3000);
        Phone.release(Phone.RIGHT);
        standing(223);
        Phone.walkTo(Phone.LEFT, 170);
        Phone.tap(Phone.UP);                    // climb it from the right
        standing(191);
        Phone.walkTo(Phone.RIGHT, 148);
        // Taps RIGHT until x reaches 153, nudging him on from where walkTo stopped.
        while (Phone.heroX() < 153) {
            Phone.tap(Phone.RIGHT);
        }
        Phone.tap(Phone.UP);                    // down over the bridge
        Phone.until("on the bridge", () -> state() == 24, 1000);
        standing(223);
        int x = Phone.heroX();
        Phone.tap(Phone.UP);                    // jump up through the one-way floor
        Phone.until("jumping", () -> state() == 4, 1000);
        standing(191);
        // Jumping up through the floor from 223 leaves him standing at 191 and further right.
        assertTrue(Phone.heroX() > x);
    }

    @Test
    public void goesDownTheLadderAndUpAgain() {
        Phone.playLevel(2);
        Phone.walkTo(Phone.RIGHT, 92);
        // The first DOWN ducks; the second takes him onto the ladder at y 191.
        Phone.tap(Phone.DOWN);
        Phone.until("ducked", () -> anim() == 6, 1000);
        Phone.tap(Phone.DOWN);                  // onto the ladder
        Phone.until("on the ladder", () -> state() == 16 && Phone.heroY() == 191, 2000);
        // UP is held until he stands at the top, at 127.
        Phone.press(Phone.UP);
        standing(127);
        Phone.release(Phone.UP);
        Phone.tap(Phone.DOWN);
        Phone.until("ducked", () -> anim() == 6, 1000);
        Phone.tap(Phone.DOWN);
        Phone.until("on the ladder", () -> state() == 16 && Phone.heroY() == 191, 2000);
        Phone.press(Phone.DOWN);
        standing(223);
        Phone.release(Phone.DOWN);
    }

    @Test
    public void slidesDownTheRopeAndSwims() {
        Phone.playLevel(3);
        Phone.walkTo(Phone.RIGHT, 134);
        Phone.until("on the rope", () -> state() == 22, 2000);
        standing(207);
        Phone.walkTo(Phone.RIGHT, 377);
        Phone.tap(Phone.UP);                    // jump into the water
        Phone.until("in the water", () -> state() == 23, 1000);
        int x = Phone.heroX();
        Phone.press(Phone.RIGHT);
        // Needs animation 59 while he moves over 20 pixels right in the water.
        Phone.until("swimming", () -> anim() == 59 && Phone.heroX() > x + 20, 2000);
        Phone.until("out of the water", () -> state() == 6, 5000);
        Phone.release(Phone.RIGHT);
        standing(303);
        // Health is still full after the swim.
        assertEquals(10, Phone.heroInt("health"));
    }

    @Test
    public void aLongFallCostsHealth() {
        Phone.playLevel(4);
        Phone.walkTo(Phone.RIGHT, 134);
        standing(479);
        // He lands at 479, and the fall leaves health at 7 of 10.
        assertEquals(7, Phone.heroInt("health"));
    }

    @Test
    public void theVehicleShootsAndLeavesTheHeroAtAWall() {
        Phone.playLevel(5);
        // He starts in the vehicle as class 16 and is class 0 once on foot.
        assertEquals(16, Phone.heroInt("classId"));
        Phone.until("shots", () -> Phone.actors(11).size() > 0, 2000);
        // Needs a class-11 actor in animation 0 at exactly (126, 223).
        Phone.until("the bomb blown up where it lay", () -> Phone.actors(11).stream().anyMatch(blast -> Phone.value(blast, "animState") == 0
            && Phone.value(blast, "posX") >> 8 == 126 && Phone.value(blast, "posY") >> 8 == 223), 2000);
        Phone.press(Phone.RIGHT);
        Phone.until("on foot", () -> Phone.heroInt("classId") == 0, 10000);
        Phone.release(Phone.RIGHT);
        standing(223);
        assertTrue(Phone.heroX() > 176);
    }
}
