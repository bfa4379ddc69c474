/*
 * MIDlet lifecycle entry that keeps one static GameCanvas, starts its game and shows it on each
 * startApp, and forwards pauseApp to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CMIDlet extends MIDlet {
    public static GameCanvas canvas = null;
    public Display display;

    @Override
    public void destroyApp(final boolean unconditional) {
    }

    @Override
    public void startApp() throws MIDletStateChangeException {
        // The canvas is built only once, so a later startApp after a pause reuses the same canvas.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        canvas.startGame();
        if (this.display == null) {
            this.display = Display.getDisplay(this);
        }
        this.display.setCurrent(canvas);
    }

    @Override
    public void pauseApp() {
        // Relies on startApp having run first, since canvas stays null until then.
        canvas.hideNotify();
    }
}
