import java.util.Random;
import java.util.Vector;

/**
 * The gems of the round. Elements are referred to by their slot in cells; pendingCells holds the
 * slots of cleared gems, as decimal strings, until they take a new colour.
 */
public final class GemBoard {
    public static Vector cells = new Vector();
    public static Vector pendingCells = new Vector();
    public static Random random = new Random();
    /** The last group number handed out, 1 to 8. */
    public static int lastGroup = 1;

    public static byte pickType() {
        return (byte) Math.abs(random.nextInt() % 6);
    }
}
