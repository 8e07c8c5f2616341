import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's start: shows the game canvas on the splash screen and runs its loop. The ad
 * stand-in hands back through resumeMainApp after the mid-game ad.
 */
public final class GameMIDlet extends MIDlet implements AppCallbacks {

    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the canvas and its thread are made only on the first
        // call.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            // Set to the splash before the loop thread starts, so its first frame already has a
            // screen.
            GameState.state = 1;
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void constructorMainApp() {
    }

    public void startMainApp() {
    }

    /** After the mid-game ad: goes on to the next level and shows the game again. */
    public void resumeMainApp() {
        canvas.nextLevel();
        // The level moves on before the screen is shown again.
        Display.getDisplay(this).setCurrent(canvas.returnScreen);
    }
}
