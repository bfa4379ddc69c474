/*
 * Checks the front screens and the main menu by the game state each key reaches and by the colours
 * of screen pixels. The states used are 0 splash, 1 title, 3 main menu, 9 instructions, 2 credits,
 * -1 the exit question and -2 ended. A fresh MIDlet starts before every test, and its loop is
 * ended after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    /**
     * Colour of the menu cursor.
     */
    static final int CURSOR = 0xC00000;

    @Before
    public void startMidlet() {
        Phone.start();
    }

    @After
    public void stopMidlet() {
        Phone.stop();
    }

    @Test
    public void splashThenTitleThenMenu() {
        Phone.waitState(0, 3000);
        Phone.sleep(300);
        assertEquals(0x203060, Phone.pixel(88, 104));  // the logo
        Phone.waitState(1, 5000);
        Phone.sleep(1600);
        assertEquals(0x304020, Phone.pixel(10, 10));   // the title's background
        Phone.tap(Phone.FIRE);
        Phone.waitState(3, 2000);
    }

    @Test
    public void cursorMovesOverFiveItemsAndWraps() {
        Phone.toMenu();
        // Item rows are 26 pixels apart, with item 1 at y 55 and item 2 at y 81.
        assertEquals(CURSOR, Phone.pixel(47, 55));  // item 1
        Phone.tap(Phone.DOWN);
        assertEquals(1, Phone.get("GameCanvas", "subState"));
        assertEquals(CURSOR, Phone.pixel(47, 81));
        assertNotEquals(CURSOR, Phone.pixel(47, 55));
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        // subState wraps: up from 1 gives 0, up again gives 4, and down from 4 gives 0.
        assertEquals(4, Phone.get("GameCanvas", "subState"));
        Phone.tap(Phone.DOWN);
        assertEquals(0, Phone.get("GameCanvas", "subState"));
    }

    static void choose(int item) {
        // Items count from 1, so item 3 taps DOWN twice, then FIRE.
        for (int i = 1; i < item; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.FIRE);
    }

    @Test
    public void instructionsTurnPagesAndGoBack() {
        Phone.toMenu();
        choose(3);
        Phone.waitState(9, 2000);
        assertTrue((Integer) Phone.get("GameCanvas", "pageCount") > 1);
        Phone.tap(Phone.RIGHT);
        assertEquals(1, Phone.get("GameCanvas", "pageIndex"));
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.LEFT);
        assertEquals(0, Phone.get("GameCanvas", "pageIndex"));
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitState(3, 2000);
    }

    @Test
    public void creditsAndBack() {
        Phone.toMenu();
        choose(4);
        Phone.waitState(2, 2000);
        Phone.sleep(200);
        assertEquals(0x402030, Phone.pixel(2, 2));
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitState(3, 2000);
    }

    @Test
    public void exitAsksThenBackOrEnd() {
        Phone.toMenu();
        choose(5);
        Phone.waitState(-1, 2000);
        // At the question, RIGHT_SOFT returns to the menu and LEFT_SOFT ends the MIDlet.
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitState(3, 2000);
        choose(5);
        Phone.waitState(-1, 2000);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitState(-2, 2000);
        Phone.sleep(300);
        // After the end, the emulator's current MIDlet is no longer CMIDlet.
        assertNotEquals("CMIDlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
