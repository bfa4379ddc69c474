/*
 * Plays four levels of the game in the emulator through Phone and checks how enemies, hazards,
 * platforms and switches act, reading actor fields by reflection. Most tests start a fresh MIDlet
 * with playLevel, walk and fire with held keys, then wait on conditions with Phone.until. A stuck
 * wait fails with a timeout message instead of hanging. The helpers find actors by class id near
 * an x in pixels, and the @After method ends the game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ActorTest {
    @After
    public void stopMidlet() {
        Phone.stop();
    }

    static int hp() {
        return Phone.heroInt("health");
    }

    /**
     * Positions are fixed point with 8 fraction bits, so a posX of 38400 shifts down to pixel 150.
     */
    static int x(Object actor) {
        return Phone.value(actor, "posX") >> 8;
    }

    /** The active actor of a class standing nearest to x, or null. */
    static Object near(int classId, int x) {
        // Keeps the closest actor within 40 pixels. Looking for 150 among actors at 130, 160 and
        // 191, the one at 191 is out of range (41), and 160 (10 away) beats 130 (20 away). Returns
        // null when none is in range, which the tests use to tell that an actor has gone.
        Object found = null;
        for (Object actor : Phone.actors(classId)) {
            if (Math.abs(x(actor) - x) < 40 && (found == null || Math.abs(x(actor) - x) < Math.abs(x(found) - x))) {
                found = actor;
            }
        }
        return found;
    }

    static boolean shotFlying(int direction) {
        // Class 11 holds the shots. A direction of -1 matches a shot moving towards smaller x and
        // 1 one moving towards larger x; velX 0 matches neither.
        return Phone.actors(11).stream().anyMatch(shot -> Integer.signum(Phone.value(shot, "velX")) == direction);
    }

    static void shootUntilGone(int classId, int x, int dying1, int dying2) {
        // The enemy is fixed before firing, so the first wait follows that one actor. FIRE stays
        // held through both waits, and either of the two animation states counts.
        Object enemy = near(classId, x);
        Phone.press(Phone.FIRE);
        Phone.until("dying", () -> Phone.value(enemy, "animState") == dying1 || Phone.value(enemy, "animState") == dying2, 3000);
        Phone.until("gone", () -> near(classId, x) == null, 3000);
        Phone.release(Phone.FIRE);
        Phone.sleep(200);
    }

    @Test
    public void chasersShootTheHeroAndDieOfHisShots() {
        // playLevel takes a zero-based index, so this is the seventh level.
        Phone.playLevel(6);
        Phone.walkTo(Phone.RIGHT, 75);
        // The hero stops at 75, left of the chaser near 150, so its shots fly towards smaller x.
        Phone.until("an enemy shot", () -> shotFlying(-1), 3000);
        Phone.until("hit", () -> hp() < 10 && Phone.heroInt("hurtTimer") > 0, 3000);
        shootUntilGone(1, 150, 39, 39);
        Phone.walkTo(Phone.RIGHT, 225);         // variant 3, from its own animation 17
        Object third = near(1, 300);
        Phone.until("shooting", () -> Phone.value(third, "animState") == 20, 3000);
        Phone.until("its shot", () -> shotFlying(-1), 3000);
    }

    @Test
    public void patrollersWalkTheirBoundsShootAndDie() {
        Phone.playLevel(6);
        Phone.walkTo(Phone.RIGHT, 390);
        Object walker = near(2, 500);
        int from = x(walker);
        // The patroller must be in animation 1 and have moved from where it was first seen.
        Phone.until("walking", () -> Phone.value(walker, "animState") == 1 && x(walker) != from, 3000);
        assertTrue(Math.abs(x(walker) - 500) <= 40);
        shootUntilGone(2, x(walker), 67, 34);
        Phone.walkTo(Phone.RIGHT, 690);
        Object guard = near(2, 750);
        Phone.until("aiming", () -> Phone.value(guard, "animState") == 3, 5000);
        Phone.until("its shot", () -> shotFlying(-1), 3000);
    }

    @Test
    public void chaserVariantsSnipeThrowAndShootFromTheirOwnAnimations() {
        Phone.playLevel(7);
        Phone.walkTo(Phone.RIGHT, 165);
        // Exactly one class-18 actor, placed 15 pixels above the hero's y.
        List<Object> sights = Phone.actors(18);          // variant 4's sight over the hero
        assertEquals(1, sights.size());
        assertEquals(Phone.heroY() - 15, Phone.value(sights.get(0), "posY") >> 8);
        Phone.until("sniped", () -> hp() == 5, 10000);
        shootUntilGone(1, 260, 39, 39);
        Phone.until("sight gone", () -> Phone.actors(18).isEmpty(), 1000);
        Phone.walkTo(Phone.RIGHT, 350);                   // the medic
        Phone.until("healed", () -> hp() == 10, 3000);
        Phone.walkTo(Phone.RIGHT, 480);                   // variant 1 throws a grenade
        Phone.until("grenade", () -> Phone.actors(11).stream().anyMatch(shot -> Phone.value(shot, "animState") == 16), 5000);
        Phone.walkTo(Phone.RIGHT, 580);
        Object second = near(1, 720);
        assertEquals(15, Phone.value(second, "animState"));
        Phone.walkTo(Phone.RIGHT, 650);                   // variant 2 sees him
        Phone.until("seen", () -> Phone.value(second, "animState") != 15, 3000);
        shootUntilGone(1, 720, 39, 39);
        Phone.walkTo(Phone.RIGHT, 840);                   // variant 5 shoots down at him
        // Positive velY moves down the screen, since y grows downwards.
        Phone.until("shot downwards", () -> Phone.actors(11).stream().anyMatch(shot -> Phone.value(shot, "velY") > 0), 5000);
    }

    @Test
    public void fallingBombsAndMinesExplodeOnTheHero() {
        Phone.playLevel(9);
        Phone.until("bomb falls", () -> hp() == 9, 5000);
        assertTrue(Phone.actors(17).isEmpty());
        Phone.until("explosion", () -> Phone.actors(11).stream().anyMatch(shot -> Phone.value(shot, "animState") == 0), 1000);
        Phone.sleep(1800);
        // LEFT stays held across both waits. Each wait needs one more point of damage and the
        // hazard gone from near its starting x.
        Phone.press(Phone.LEFT);
        Phone.until("mine", () -> hp() == 8 && near(3, 180) == null, 5000);
        Phone.until("bomb", () -> hp() == 7 && near(9, 140) == null, 5000);
        Phone.release(Phone.LEFT);
    }

    @Test
    public void sentriesAndFlamesHurtAndTheCheckpointLights() {
        Phone.playLevel(9);
        Phone.walkTo(Phone.LEFT, 126);
        Object sentry = near(13, 100);
        Phone.until("sentry strikes", () -> Phone.value(sentry, "animState") == 3, 5000);
        int before = hp();
        Phone.walkTo(Phone.LEFT, 100);
        Phone.until("hurt by the sentry", () -> hp() < before, 3000);
        Object flame = near(15, 60);
        Phone.until("flame out", () -> Phone.value(flame, "animState") == 1, 3000);
        int hurt = hp();
        Phone.sleep(1800);
        Phone.walkTo(Phone.LEFT, 60);
        Phone.until("burnt", () -> hp() < hurt, 5000);
        Phone.walkTo(Phone.LEFT, 42);
        Object checkpoint = near(8, 20);
        // Dark means flag bit 0x08 is clear, while lit needs both 0x08 and 0x80. For example,
        // flags 0x8C pass and 0x0C do not.
        Phone.until("checkpoint dark", () -> (Phone.value(checkpoint, "flags") & 0x08) == 0, 5000);
        Phone.walkTo(Phone.LEFT, 24);
        Phone.until("checkpoint lit", () -> (Phone.value(checkpoint, "flags") & 0x88) == 0x88, 2000);
    }

    @Test
    public void anActorLowInATallMapWakesInItsOwnRow() throws Exception {
        // Only the game's classes are needed, so no level is played. set writes the map's static
        // size before the call.
        Phone.start();
        Phone.set("TileMap", "mapPixelWidth", 256);
        Phone.set("TileMap", "mapPixelHeight", 768);
        Object mask = Phone.game("ActorManager").getMethod("computeCellMask", short[].class).invoke(null, new short[] { 0, 600, 100, 700 });
        // The long literal boxes to a Long, so equals matches only a Long result with just bit 2
        // set.
        assertEquals(1L << 2, mask);
    }

    /** Level 9 as far as the top of its lift. */
    static void rideTheLift() {
        // Index 8 is the ninth level, and the hero's y reading 159 marks the top of the lift.
        Phone.playLevel(8);
        Phone.walkTo(Phone.RIGHT, 140);
        Phone.until("lifted", () -> Phone.heroY() == 159, 5000);
        Phone.sleep(300);
    }

    @Test
    public void platformsCarryTheHeroUpAndAcross() {
        rideTheLift();
        Phone.walkTo(Phone.RIGHT, 812);
        Object flyer = near(14, 824);
        Phone.until("flying", () -> Phone.actors(18).size() == 1 && Phone.value(flyer, "state") == 1, 3000);
        Phone.until("carried across", () -> Phone.heroX() == 848 && Phone.heroY() == 175, 5000);
        Phone.until("landed", () -> Phone.actors(18).isEmpty(), 2000);
    }

    @Test
    public void theTurretBeamBlinksAndBurns() {
        rideTheLift();
        Phone.walkTo(Phone.RIGHT, 285);
        Phone.until("burnt", () -> hp() < 10, 5000);
        // The camera is read once, after the hero has stopped, and converts the world point (310,
        // 211) to screen coordinates on every poll.
        int cameraX = (Integer) Phone.get("ActorManager", "cameraX"), cameraY = (Integer) Phone.get("ActorManager", "cameraY");
        Phone.until("beam", () -> {
            int colour = Phone.pixel(310 - cameraX, 211 - cameraY);
            return colour == 0x00FF00 || colour == 0xFF0000;
        }, 5000);
    }

    @Test
    public void theSwitchRemovesOneObjectAndShowsAnother() {
        rideTheLift();
        Phone.walkTo(Phone.RIGHT, 432);
        Object lever = near(7, 450), shown = near(6, 500);
        assertTrue(near(15, 540) != null);
        Phone.tap(Phone.FIRE);
        // The hero must end exactly at x 450, where the lever was looked for.
        Phone.until("switched", () -> Phone.value(lever, "state") == 1 && Phone.heroX() == 450, 2000);
        assertEquals(null, near(15, 540));
        assertEquals(1, Phone.value(shown, "animState"));
        Phone.until("shown and gone", () -> near(6, 500) == null, 3000);
        Phone.walkTo(Phone.RIGHT, 625);                   // the other spawner sends a chaser
        Phone.until("spawned", () -> near(1, 690) != null, 5000);
    }
}
