public class Layout {
    // the screen the game draws on: {_, x, y, width, height}
    public static int[] screenRect = { 0, 0, 0, 176, 208 };
}
