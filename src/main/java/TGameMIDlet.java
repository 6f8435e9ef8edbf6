/*
 * Creates the single game canvas the first time startApp runs, loads its saved data and shows it.
 * destroyApp saves that data before the MIDlet ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the MIDlet runner starts. It shows the one game canvas.
 */
public final class TGameMIDlet extends MIDlet {
    static TGameMIDlet instance;
    private GameCanvas canvas;

    public TGameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause, so an existing canvas is only shown again and its
        // state is kept.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.loadData();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        canvas.saveData();
        notifyDestroyed();
    }
}
