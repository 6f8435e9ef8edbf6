/**
 * A glow or trail that follows the element in slot elementIndex. lifetime counts down to its
 * removal; a negative lifetime never expires.
 */
public final class Effect {
    public int x;
    public int y;
    public byte state;
    public int lifetime = -1;
    public int elementIndex = -1;
}
