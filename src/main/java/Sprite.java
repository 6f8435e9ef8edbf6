/*
 * Loads a frame table from a resource text file, then draws one frame of the chosen action by
 * cutting it out of the image. The constructor reads the table through readLines, which trims
 * lines and drops blank ones, and parseNumbers, which splits each line on any non-digit. The first
 * line gives the frame size and each later line one action. setAction picks an action and goes
 * back to its first frame, and nextFrame or update steps through that action's frames in a loop.
 * draw uses the current action, frame and position.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated image. The frame table is a text file: the first line holds the frame width and
 * height, each further line one action as a list of frame numbers. Frames are cut from the image
 * left to right, top to bottom.
 */
public final class Sprite {
    private final Image image;
    private int frameWidth;
    private int frameHeight;
    private int[][] actions;
    private int action;
    private int frame;
    private int x;
    private int y;

    public Sprite(String tablePath, Image image) {
        this.image = image;
        Vector lines = readLines(tablePath);
        int[] size = parseNumbers((String) lines.elementAt(0));
        frameWidth = size[0];
        frameHeight = size[1];
        // The first line is the frame size, so there is one action for each later line.
        actions = new int[lines.size() - 1][];
        for (int i = 1; i < lines.size(); i++) {
            actions[i - 1] = parseNumbers((String) lines.elementAt(i));
        }
    }

    private Vector readLines(String path) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            int c;
            // Each byte is taken as one character, and '\r' is dropped, so files with CRLF line
            // endings give the same lines.
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    addLine(lines, line);
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Keeps a last line that has no newline after it; if the file does end with a newline, the
        // line is empty and addLine drops it.
        addLine(lines, line);
        return lines;
    }

    private static void addLine(Vector lines, StringBuffer line) {
        String text = line.toString().trim();
        if (text.length() > 0) {
            lines.addElement(text);
        }
    }

    private static int[] parseNumbers(String text) {
        Vector numbers = new Vector();
        int start = -1;
        // The loop runs one place past the end so that a number reaching the end of the text is
        // still closed. For example, "16, 24" gives [16, 24].
        for (int i = 0; i <= text.length(); i++) {
            boolean digit = i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9';
            if (digit && start < 0) {
                start = i;
            } else if (!digit && start >= 0) {
                numbers.addElement(text.substring(start, i));
                start = -1;
            }
        }
        int[] values = new int[numbers.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt((String) numbers.elementAt(i));
        }
        return values;
    }

    public void setAction(int n) {
        action = n;
        frame = 0;
    }

    public void setFrame(int n) {
        frame = n;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Draws the current frame with its top-left corner at the position, inside the caller's clip.
     */
    public void draw(Graphics g) {
        // Frames are numbered across each row of the image. With an image 64 wide and frameWidth
        // 16 there are 4 columns, so frame 5 is cut from column 1 of row 1, at source (16,
        // frameHeight).
        int columns = image.getWidth() / frameWidth;
        int index = actions[action][frame];
        g.drawRegion(image, index % columns * frameWidth, index / columns * frameHeight, frameWidth, frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void nextFrame() {
        // After the action's last frame it wraps back to frame 0.
        frame = (frame + 1) % actions[action].length;
    }

    public void update() {
        nextFrame();
    }
}
