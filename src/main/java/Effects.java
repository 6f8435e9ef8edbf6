import java.util.Vector;

/**
 * The effects and trails attached to elements. Each element keeps the index of its own in
 * effectIndex and trailIndex, so a removal renumbers the later ones through GameLoop.
 */
public final class Effects {
    public static Vector effects = new Vector();
    public static Vector trails = new Vector();

    public static void addEffect(Element element, byte type, byte state, int slot) {
        Effect effect = new Effect();
        effect.x = element.x;
        effect.y = element.y + 20;
        effect.state = state;
        effect.elementIndex = slot;
        effects.addElement(effect);
        element.effectIndex = (byte) (effects.size() - 1);
    }

    public static void addTrail(Element element) {
        Effect trail = new Effect();
        trail.x = element.x;
        trail.y = element.y;
        trails.addElement(trail);
        element.trailIndex = (byte) (trails.size() - 1);
    }

    public static void removeEffect(int index, Element element) {
        if (index >= 0 && index < effects.size()) {
            effects.removeElementAt(index);
            element.effectIndex = -1;
            GameLoop.decrementEffectIndex(index);
        }
    }

    public static void removeTrail(int index, Element element) {
        if (index >= 0 && index < trails.size()) {
            trails.removeElementAt(index);
            element.trailIndex = -1;
            GameLoop.decrementTrailIndex(index);
        }
    }
}
