import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The battle music. mode is 1 while the battle track is the current sound and 0 while the menu
 * music is.
 */
public final class Hud {
    public static int mode = 0;
    private static Player player;

    /**
     * Makes the battle track current and plays it looping, or stops it while sound is off.
     */
    public static void open() {
        mode = 1;
        try {
            if (GameCanvas.selectedSlot != 1) {
                if (player == null) {
                    player = Manager.createPlayer(Hud.class.getResourceAsStream("/music/1.mid"), "audio/midi");
                    player.setLoopCount(-1);
                }
                player.start();
            } else if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void close() {
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player = null;
        }
    }
}
