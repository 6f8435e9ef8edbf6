/**
 * Loads the endless challenge on its own thread, so the canvas can animate the loading text
 * meanwhile. running stays true until the challenge's dialogue screen is up.
 */
public final class GameLoop2 implements Runnable {
    public static boolean running = false;

    public GameLoop2() {
        new Thread(this).start();
    }

    public void run() {
        GameCanvas canvas = GameCanvas.instance;
        canvas.initialize(5);
        canvas.startGame();
        GameCanvas.pauseMusic();
        canvas.inputEnabled = true;
        running = false;
    }
}
