/**
 * Reads back the element slots that GemBoard.pendingCells keeps as decimal strings.
 */
public final class CharIndex {
    public static int parse(String slot) {
        return Integer.parseInt(slot);
    }
}
