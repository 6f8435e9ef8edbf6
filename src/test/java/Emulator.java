import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs the game in MicroEmulator's headless runner inside the test JVM and drives it through the
 * host's own key and pointer events. Key codes are the host's: -1 up, -2 down, -3 left, -4 right,
 * -5 centre, -6 left soft key, -7 right soft key.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    /** URLs the game asked the host to open. */
    static final Vector requests = new Vector();

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        // MicroEmulator 2.0.4's EventDispatcher.put reads its pending paint event outside the lock
        // its dispatch thread clears it under, so a repaint() now and then throws a
        // NullPointerException. When that ends the game's loop thread, the loop is started again,
        // as it would have gone on.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                e.printStackTrace();
                StackTraceElement[] stack = e.getStackTrace();
                if (e instanceof NullPointerException && stack.length > 0 && stack[0].getClassName().endsWith("EventDispatcher")
                        && stack[stack.length - 2].getClassName().equals("GameCanvas")) {
                    new Thread(GameCanvas.instance).start();
                }
            }
        });
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                if (text != null && text.indexOf("handle the following URL") >= 0) {
                    requests.addElement(text);
                }
            }
        });
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "TGameMIDlet" });
        waitFor("the canvas is shown", new Condition() {
            public boolean holds() {
                return display() != null && display().getCurrent() instanceof GameCanvas;
            }
        });
    }

    /** Starts the game with music off and goes on to the title. */
    static void startToTitle() throws Exception {
        start();
        press(SOFT2);
        waitForMenu(18);
        press(FIRE);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static GameCanvas canvas() {
        return GameCanvas.instance;
    }

    /** Presses and releases a key, and waits until the host has delivered both. */
    static void press(int key) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(key);
        display.keyReleased(key);
        settle();
    }

    static void hold(int key) throws Exception {
        display().keyPressed(key);
        settle();
    }

    static void release(int key) throws Exception {
        display().keyReleased(key);
        settle();
    }

    static void touch(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        settle();
    }

    /** Waits for the host's event queue to run everything queued so far. */
    static void settle() throws Exception {
        if (display() == null) {
            return;
        }
        final boolean[] done = new boolean[1];
        Display.getDisplay(TGameMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        waitFor("the host's events are handled", new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    static int menuState() throws Exception {
        return ((Number) field(GameCanvas.class, "menuState").get(null)).intValue();
    }

    static void waitForMenu(final int state) throws Exception {
        waitFor("menu state " + state, new Condition() {
            public boolean holds() throws Exception {
                return GameCanvas.gameState == 0 && menuState() == state;
            }
        });
    }

    static Object get(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        return field(type, name).get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        field(type, name).set(owner instanceof Class ? null : owner, value);
    }

    private static Field field(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Holds a key for two frames, so that play moves once. */
    static void tap(int key) throws Exception {
        hold(key);
        Thread.sleep(100);
        release(key);
    }

    /** Shows a menu screen, as if the player had just reached it. */
    static void showMenu(int state, int index) throws Exception {
        GameCanvas.gameState = 0;
        GameCanvas.inGameLoop = false;
        set(GameCanvas.class, "menuState", new Byte((byte) state));
        set(GameCanvas.class, "menuIndex", new Integer(index));
        settle();
    }

    /** Opens the stage from the stage select, on its dialogue screen. */
    static void openStage(int stage) throws Exception {
        Game.unlocked[stage] = true;
        GameCanvas.playerIndex = stage;
        showMenu(0, 0);
        press(FIRE);
        assertState(3);
    }

    /** Opens the stage and steps through its dialogue into play. */
    static void startStage(int stage) throws Exception {
        openStage(stage);
        while (GameCanvas.gameState == 3) {
            press(FIRE);
        }
        assertState(1);
    }

    static void assertState(int gameState) {
        if (GameCanvas.gameState != gameState) {
            throw new AssertionError("game state " + GameCanvas.gameState + ", expected " + gameState);
        }
    }

    /** Stops random drops for about six seconds. */
    static void holdDrops() throws Exception {
        Game.timeLimit = 127;
        set(GameLoop.class, "dropTimer", new Integer(0));
    }

    /** Puts a settled gem of the type in the cell, as a landing leaves it. */
    static Element placeGem(int column, int row, int type) {
        Element element = new Element();
        element.type = (byte) type;
        element.column = (byte) column;
        element.row = (byte) row;
        element.x = BattleScene.headerX + column * 20 + 2;
        element.y = BattleScene.headerY + row * 20 + 2;
        element.targetY = element.y;
        GemBoard.cells.addElement(element);
        Game.cellSlots[column][row] = (byte) (GemBoard.cells.size() - 1);
        Game.cellTypes[column][row] = (byte) type;
        return element;
    }

    /** Paints the canvas into a 240x320 image, as the host would on screen. */
    static int[] screen() {
        Image image = Image.createImage(240, 320);
        canvas().paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * 240 + x] & 0xffffff;
    }
}
