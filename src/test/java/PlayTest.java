/*
 * Plays whole-game paths: a new game loading, moving to the next level and saving it, continuing
 * after a restart, the pause menu, death and winning. It also loads an animation layer from a
 * stream that returns few bytes per read. The states checked are 5 loading, 6 playing, 999 paused,
 * 12 after dying, 11 won and 3 main menu. currentLevel and the saved record both count levels from
 * 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest {
    @After
    public void stopMidlet() {
        Phone.stop();
    }

    /**
     * FIRE on the first menu item starts a new game.
     */
    static void newGame() {
        Phone.start();
        Phone.toMenu();
        Phone.tap(Phone.FIRE);
    }

    @Test
    public void newGameLoadsLevelOneAndPlaysIt() {
        newGame();
        Phone.waitState(5, 2000);
        Set<Object> progress = new TreeSet<>();
        // Samples loadProgress every 5 ms while loading. The TreeSet drops repeats, so at least
        // three distinct values must be seen.
        while (Phone.state() == 5) {
            progress.add(Phone.get("GameCanvas", "loadProgress"));
            Phone.sleep(5);
        }
        assertTrue("load progress " + progress, progress.size() >= 3);
        Phone.waitState(6, 1000);
        Phone.sleep(300);
        assertEquals(0, Phone.get("GameCanvas", "currentLevel"));
        assertEquals(10, Phone.heroInt("health"));
        int cameraX = (Integer) Phone.get("ActorManager", "cameraX"), cameraY = (Integer) Phone.get("ActorManager", "cameraY");
        // A screen pixel is the world pixel minus the camera. Ten pixels above the hero's y is his
        // body, 8 below is floor and 60 above is sky.
        assertEquals(0x00FFFF, Phone.pixel(Phone.heroX() - cameraX, Phone.heroY() - 10 - cameraY));  // the hero
        assertEquals(0x8B5A2B, Phone.pixel(Phone.heroX() - cameraX, Phone.heroY() + 8 - cameraY));   // the floor
        assertEquals(0x87CEEB, Phone.pixel(Phone.heroX() - cameraX, Phone.heroY() - 60 - cameraY));  // the sky
        assertEquals(0x008000, Phone.pixel(5, 20));                                                  // the health bar
        Phone.walkTo(Phone.RIGHT, Phone.heroX() + 30);
        assertEquals(6, Phone.state());
    }

    @Test
    public void exitLoadsNextLevelAndSavesIt() throws Exception {
        newGame();
        Phone.waitState(6, 3000);
        Phone.press(Phone.RIGHT);
        Phone.until("level 2", () -> (Integer) Phone.get("GameCanvas", "currentLevel") == 1, 10000);
        Phone.release(Phone.RIGHT);
        Phone.waitState(6, 3000);
        Phone.sleep(200);
        assertEquals(40, Phone.heroX());
        RecordStore store = RecordStore.openRecordStore("c1s1", false);
        // The saved record is a big-endian int, so the bytes 0, 0, 0, 1 read as level 1.
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
    }

    @Test
    public void continueLoadsTheSavedLevelAfterARestart() {
        Phone.playLevel(3);
        assertEquals(3, Phone.get("GameCanvas", "currentLevel"));
        assertEquals(95, Phone.heroY());
        // The restart keeps the record store, so Continue, the second item, loads level 3 again.
        Phone.start();
        Phone.toMenu();
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.waitState(6, 3000);
        assertEquals(3, Phone.get("GameCanvas", "currentLevel"));
    }

    @Test
    public void pauseMenuLeadsEverywhereAndBack() {
        Phone.playLevel(0);
        Phone.walkTo(Phone.RIGHT, 100);
        int x = Phone.heroX();
        Phone.tap(Phone.LEFT_SOFT);
        // Pause is state 999, and FIRE on its first item resumes with the hero where he was.
        Phone.waitState(999, 1000);
        Phone.tap(Phone.FIRE);                  // back to the game
        Phone.waitState(6, 1000);
        assertEquals(x, Phone.heroX());
        // Each pair gives the DOWN taps in the pause menu and the state reached. RIGHT_SOFT from
        // there goes back to the pause menu.
        int[][] items = { { 2, 9 }, { 3, 2 }, { 4, -1 } };  // instructions, credits, exit
        for (int[] item : items) {
            Phone.tap(Phone.LEFT_SOFT);
            Phone.waitState(999, 1000);
            for (int i = 0; i < item[0]; i++) {
                Phone.tap(Phone.DOWN);
            }
            Phone.tap(Phone.FIRE);
            Phone.waitState(item[1], 1000);
            Phone.tap(Phone.RIGHT_SOFT);
            Phone.waitState(999, 1000);
            Phone.tap(Phone.FIRE);
            Phone.waitState(6, 1000);
        }
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitState(999, 1000);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);                  // main menu
        Phone.waitState(3, 1000);
    }

    @Test
    public void spikesEndTheGameThenANewGameStartsAtLevelOne() {
        Phone.playLevel(0);
        Phone.press(Phone.LEFT);
        // Walking left into the spikes leads to dying state 21 with health 0.
        Phone.until("dying", () -> Phone.heroInt("state") == 21, 5000);
        Phone.release(Phone.LEFT);
        assertEquals(0, Phone.heroInt("health"));
        Phone.waitState(12, 5000);
        Phone.waitState(3, 5000);
        Phone.sleep(300);
        Phone.tap(Phone.FIRE);                  // New game
        Phone.waitState(6, 3000);
        assertEquals(0, Phone.get("GameCanvas", "currentLevel"));
        assertEquals(10, Phone.heroInt("health"));
        // The new game restarts level 0 with full health at x 72.
        assertEquals(72, Phone.heroX());
    }

    @Test
    public void finishingLevelTenWinsAndTheRightSoftKeyEnds() {
        Phone.playLevel(9);
        Phone.press(Phone.RIGHT);
        // Index 9 is the last level, and holding RIGHT reaches state 11.
        Phone.waitState(11, 10000);
        Phone.release(Phone.RIGHT);
        Phone.sleep(200);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitState(-2, 2000);
        Phone.sleep(300);
        assertNotEquals("CMIDlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    static Object loadLayer(InputStream in) throws Exception {
        Object layer = Phone.game("ObjectLayer").newInstance();
        // load is called reflectively on an ObjectLayer created from the MIDlet's class loader.
        layer.getClass().getMethod("load", DataInputStream.class).invoke(layer, new DataInputStream(in));
        return layer;
    }

    @Test
    public void aLayerLoadsTheSameFromAStreamThatHandsOutFewBytesAtATime() throws Exception {
        Phone.start();
        byte[] data = Files.readAllBytes(Paths.get("src/main/resources/animation.bin"));
        // animation.bin opens with a 2-byte layer count and count + 1 int offsets. data[1] is the
        // count's low byte as a signed byte, so this needs fewer than 128 layers. With 7 layers,
        // the first layer starts at 2 + 4 * 8 = 34.
        int start = 2 + 4 * (data[1] + 1);              // after the layer count and the layers' offsets
        Object whole = loadLayer(new ByteArrayInputStream(data, start, data.length - start));
        Object pieces = loadLayer(new FilterInputStream(new ByteArrayInputStream(data, start, data.length - start)) {
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // Caps every bulk read at 16 bytes, so load must keep reading until it has what it
                // needs.
                return super.read(buffer, offset, Math.min(length, 16));
            }
        });
        // Both loads must give deeply equal arrays in every listed field.
        for (String field : new String[] { "cellStarts", "animMotions", "animLengths", "animStarts", "frameData", "motionData" }) {
            assertTrue(field, Objects.deepEquals(Phone.get(whole, field), Phone.get(pieces, field)));
        }
    }
}
