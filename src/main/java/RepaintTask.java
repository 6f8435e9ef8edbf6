import java.util.TimerTask;

/**
 * Shrinks the stage-select stripes one pixel a tick and repaints; at 0 it stops the timer.
 */
public final class RepaintTask extends TimerTask {
    private final GameCanvas canvas;

    public RepaintTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        if (GameCanvas.getTickCounter(canvas) > 0) {
            GameCanvas.decrementTickCounter(canvas);
            canvas.repaint();
        } else {
            GameCanvas.getTimer(canvas).cancel();
        }
    }
}
