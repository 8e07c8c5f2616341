import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator's Headless host, in this JVM, once; taps
 * through the host's event queue; records the URLs handed to platformRequest and whether the
 * MIDlet asked to close.
 */
final class GameDriver {

    static MIDlet midlet;
    static GameCanvas canvas;
    static final Vector requests = new Vector();
    static boolean destroyed;
    private static MIDletContext context;
    private static Display screen;
    private static DisplayAccess access;

    private GameDriver() {
    }

    /** Starts the game once, and waits for its canvas. */
    static synchronized void start() throws Exception {
        // Static state lives for the whole JVM, so only the first call starts the host. Later
        // calls, from any test class, reuse the running MIDlet.
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
        midlet = MIDletBridge.getCurrentMIDlet();
        context = MIDletBridge.getMIDletContext(midlet);
        screen = Display.getDisplay(midlet);
        access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Keep the real host before the proxy replaces it. Every call except the two intercepted
        // below is forwarded to it.
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(GameDriver.class.getClassLoader(),
            new Class[] { MicroEmulator.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // The URL is recorded, not opened. FALSE tells the MIDlet it need not exit for
                    // the request to go ahead.
                    if (method.getName().equals("platformRequest")) {
                        requests.addElement(args[0]);
                        return Boolean.FALSE;
                    }
                    // Closing is only recorded, so the MIDlet and its display stay usable
                    // afterwards; reopen() clears the flag.
                    if (method.getName().equals("notifyDestroyed")) {
                        destroyed = true;
                        return null;
                    }
                    return method.invoke(host, args);
                }
            }));
        // The canvas may become current only after main returns, so it is polled for.
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return current() instanceof GameCanvas;
            }
        });
        canvas = (GameCanvas) current();
    }

    /** Starts the game and waits until the menu has dropped in. */
    static void startAtMenu() throws Exception {
        start();
        waitFor("the menu", new Condition() {
            public boolean holds() {
                // State 2 alone is not enough: the tests tap buttons at their resting places, so
                // the drop must be over.
                return GameState.state == 2 && !((Boolean) get("menuDropping")).booleanValue();
            }
        });
    }

    /** Hands the game back to the host after it asked to close, and shows its canvas again. */
    static void reopen() throws Exception {
        // Registers the saved context again and clears the flag before showing the canvas, so a
        // later test finds the game as startAtMenu left it.
        MIDletBridge.registerMIDletContext(context);
        destroyed = false;
        screen.setCurrent(canvas);
        frames(3);
    }

    static Displayable current() {
        return screen.getCurrent();
    }

    /** A tap: press and release at one point, handled, then two frames. */
    static void tap(int x, int y) throws Exception {
        access.pointerPressed(x, y);
        access.pointerReleased(x, y);
        settle();
    }

    /** Waits until the host has handled the events sent so far, then two frames. */
    private static void settle() throws Exception {
        // A one-element array, so the anonymous Runnable can set it and it can be locked on.
        final boolean[] handled = new boolean[1];
        // callSerially runs this after the events already queued, so run() marks that the input
        // sent before it was handled.
        screen.callSerially(new Runnable() {
            public void run() {
                synchronized (handled) {
                    handled[0] = true;
                    handled.notifyAll();
                }
            }
        });
        synchronized (handled) {
            // The check covers a run that finished before the wait began. The wait gives up after
            // 10 s without failing.
            if (!handled[0]) {
                handled.wait(10000);
            }
        }
        frames(2);
    }

    /** A drag from one point to another, released there. */
    static void drag(int fromX, int fromY, int toX, int toY) throws Exception {
        access.pointerPressed(fromX, fromY);
        access.pointerDragged(toX, toY);
        access.pointerReleased(toX, toY);
        settle();
    }

    /** Runs a command of the screen shown. */
    static void command(Command command) throws Exception {
        access.commandAction(command, current());
        settle();
    }

    /** Waits about n frames of the game loop. */
    static void frames(int n) throws Exception {
        // Assumes about 40 ms per frame, so n = 2 sleeps 80 ms.
        Thread.sleep(40L * n);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Polls every 20 ms and fails after 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitForState(final int state) throws Exception {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return GameState.state == state;
            }
        });
    }

    /** Reads a field of the game canvas. */
    static Object get(String name) {
        // Any reflection failure, such as a renamed field, becomes an unchecked exception, so the
        // test fails at once.
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a field of the game canvas. */
    static void set(String name, Object value) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(canvas, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** From the menu, opens level n through its card and the help screen it may show first. */
    static void playLevel(int n) throws Exception {
        // Level n is stored at index n - 1. Unlocking it first lets its card open.
        ScoreStore.setUnlocked(n - 1, true);
        tap(300, 43);
        // Fifteen cards to a page, five to a row, 60 px apart. For example, level 18 is page 1,
        // card 2, tapped at (199, 63).
        int page = (n - 1) / 15;
        int card = (n - 1) % 15;
        // Only two pages are handled; the second lies 400 px to the right.
        if (page == 1) {
            tap(376, 120);
            waitFor("page 2", new Condition() {
                public boolean holds() {
                    return getInt("menuScrollX") == 400;
                }
            });
        }
        tap(79 + 60 * (card % 5), 63 + 60 * (card / 5));
        // State 14 is the help some levels show first. Level 5 has its OK at the second entry of
        // HELP_OK.
        if (GameState.state == 14) {
            tap(HELP_OK[n == 5 ? 1 : 0][0], HELP_OK[n == 5 ? 1 : 0][1]);
        }
        waitForState(4);
        // Level 1 takes one more tap at (96, 72) before play.
        if (n == 1) {
            tap(96, 72);
        }
    }

    /** Waits for the result screen, until its panel has slid in and takes taps. */
    static void waitForResult() throws Exception {
        waitForState(5);
        waitFor("the result panel", new Condition() {
            public boolean holds() {
                // Taps before the panel rests at y = 20 could miss its buttons.
                return getInt("resultPanelY") == 20;
            }
        });
    }

    /** Where the OK of the help before a level lies: levels 1 and 2, level 5. */
    static final int[][] HELP_OK = { { 70, 24 }, { 135, 72 } };

    /** Drags the waiting penguin along the top edge to x and drops it. */
    static void drop(int x) throws Exception {
        drag(55, 120, x, 120);
    }

    /** Taps the pause button and waits until the pause menu has dropped in. */
    static void pause() throws Exception {
        tap(376, 20);
        waitForState(12);
        waitFor("the pause drop", new Condition() {
            public boolean holds() {
                return !((Boolean) get("dropAnimating")).booleanValue();
            }
        });
    }

    /** Pauses the level and goes to the menu through the pause menu. */
    static void leaveToMenu() throws Exception {
        pause();
        tap(185, 143);
        waitForState(2);
    }

    /** The body of the penguin entity i of the level. */
    static PhysicsBody penguin(int i) {
        return ((LevelEntity[]) get("levelObjects"))[i].body;
    }

    static int getInt(String name) {
        return ((Integer) get(name)).intValue();
    }
}
