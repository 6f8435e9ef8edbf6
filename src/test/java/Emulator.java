import java.lang.reflect.Field;
import java.util.Vector;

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

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static GameCanvas canvas() {
        return GameCanvas.instance;
    }

    /** Presses and releases a key, and waits until the host has delivered both. */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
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
        display().serviceRepaints();
        Thread.sleep(50);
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
