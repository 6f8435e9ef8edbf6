/**
 * One gem. type 0 to 5 are the colours, 6 and above never match, and 7 marks a cleared cell
 * waiting for a new colour. state 0 is settled, 3 launched up, 6 falling and 7 lifted.
 */
public final class Element {
    public byte type;
    public byte column;
    public byte row;
    public int x;
    public int y;
    public int targetY;
    public byte state;
    public byte speed;
    public int group;
    public int linkIndex = -1;
    public byte effectIndex = -1;
    public byte trailIndex = -1;
    public byte lifePhase;
    public byte lifeTimer;
    public int chainCount;
    public boolean marked;
    public boolean lifted;
}
