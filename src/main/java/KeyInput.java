/**
 * Turns key bitmasks into per-frame input state. enqueueKey stores masks in a six-slot ring
 * buffer. updateKeys, run once per frame, takes the next mask, or heldKeys when the queue is
 * empty, and compares it with the previous frame's mask. From that it gets the newly pressed bits,
 * the released bits and a quick double-press flag. isHeld and isPressed test the held and newly
 * pressed bits.
 */
public class KeyInput {
    public static int keysPressed;
    public static int keysNewlyPressed;
    public static int keysReleased;
    public static int keysRepeated;
    public static int lastNewKeys;
    public static int frameCounter;
    public static int heldKeys;
    private static int[] keyQueue;
    private static int queueTail;
    private static int queueHead;

    public static boolean enqueueKey(final int keyCode) {
        // One slot stays empty so a full queue can be told from an empty one, so at most five
        // masks wait; when full, the mask is dropped and false returned.
        if ((KeyInput.queueTail + 1) % 6 == KeyInput.queueHead) {
            return false;
        }
        KeyInput.keyQueue[KeyInput.queueTail] = keyCode;
        KeyInput.queueTail = (KeyInput.queueTail + 1) % 6;
        return true;
    }

    public static int dequeueKey() {
        if (KeyInput.queueTail == KeyInput.queueHead) {
            return KeyInput.heldKeys;
        }
        final int result = KeyInput.keyQueue[KeyInput.queueHead];
        KeyInput.queueHead = (KeyInput.queueHead + 1) % 6;
        return result;
    }

    public static void updateKeys() {
        final int keyMask = dequeueKey();
        // Example: previous mask 0101 and new mask 0110 give newly pressed 0010 and released 0001.
        KeyInput.keysNewlyPressed = (~keysPressed & keyMask);
        KeyInput.keysReleased = (keysPressed & ~keyMask);
        KeyInput.keysPressed = keyMask;
        ++KeyInput.frameCounter;
        if (KeyInput.keysNewlyPressed != 0) {
            // The same bits pressed again while frameCounter is below 4 count as a repeat for this
            // one update, and clearing lastNewKeys makes a third press start over. Press, release,
            // press on consecutive updates reaches this check with frameCounter at 2.
            if (KeyInput.lastNewKeys == 0 || KeyInput.frameCounter >= 4 || KeyInput.lastNewKeys != KeyInput.keysNewlyPressed) {
                KeyInput.frameCounter = 0;
                KeyInput.keysRepeated = 0;
                KeyInput.lastNewKeys = KeyInput.keysNewlyPressed;
            }
            else {
                KeyInput.keysRepeated = KeyInput.keysNewlyPressed;
                KeyInput.lastNewKeys = 0;
            }
        }
        else if (KeyInput.keysRepeated != 0) {
            KeyInput.keysRepeated = 0;
        }
    }

    public static boolean isHeld(final int mask) {
        return (KeyInput.keysPressed & mask) != 0x0;
    }

    public static boolean isPressed(final int mask) {
        return (KeyInput.keysNewlyPressed & mask) != 0x0;
    }

    /**
     * Up to three codes share a bit, such as -1, 1 and 50 for bit 1; any unlisted code maps to 0,
     * which isHeld and isPressed never match.
     */
    public static int keyToMask(final int keyCode) {
        switch (keyCode) {
            case -1:
            case 1:
            case 50: {
                return 1;
            }
            case -2:
            case 6:
            case 56: {
                return 2;
            }
            case -3:
            case 2:
            case 52: {
                return 4;
            }
            case -4:
            case 5:
            case 54: {
                return 8;
            }
            case 48: {
                return 16;
            }
            case 49: {
                return 32;
            }
            case 51: {
                return 64;
            }
            case 55: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 35: {
                return 2048;
            }
            case 42: {
                return 1024;
            }
            case -5:
            case 20:
            case 53: {
                return 16384;
            }
            case -6:
            case 21: {
                return 4096;
            }
            case -7:
            case 22: {
                return 8192;
            }
            default: {
                return 0;
            }
        }
    }

    static {
        // Six slots, matching the modulus in enqueueKey and dequeueKey.
        KeyInput.keyQueue = new int[6];
    }
}
