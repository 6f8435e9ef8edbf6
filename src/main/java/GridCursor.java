import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The two-cell cursor. pixelX and pixelY are the top-left of its upper cell; while it holds a
 * flying group (moveState 1) heldSlot is the held slot and heldGroup the held group, else both are -1.
 */
public final class GridCursor {
    public static int pixelX;
    public static int pixelY;
    public static int column;
    public static int row;
    public static int moveState;
    public static int heldSlot = -1;
    public static int heldGroup = -1;
    public static int targetX;
    public static int targetY;
    private Image image;

    /**
     * Starts at the board's bottom-left, so Game and BattleScene must be built first.
     */
    public GridCursor() {
        pixelX = BattleScene.headerX;
        pixelY = BattleScene.headerY + Game.rows * 20 - 40;
        moveState = 0;
        heldSlot = -1;
        heldGroup = -1;
        targetX = pixelX;
        targetY = pixelY;
        computeCell();
        try {
            image = Image.createImage("/cursor.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void computeCell() {
        column = (pixelX - BattleScene.headerX) / 20;
        row = (pixelY - BattleScene.headerY) / 20;
    }

    /**
     * Puts the cursor on the cell nearest the target, kept inside the board.
     */
    public static void moveToTarget() {
        int targetColumn = Math.max(0, Math.min(Game.columns - 1, (targetX - BattleScene.headerX + 10) / 20));
        int targetRow = Math.max(0, Math.min(Game.rows - 2, (targetY - BattleScene.headerY + 10) / 20));
        pixelX = BattleScene.headerX + targetColumn * 20;
        pixelY = BattleScene.headerY + targetRow * 20;
        computeCell();
    }

    public void draw(Graphics g) {
        drawAt(g, pixelX, pixelY);
    }

    public void drawAt(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void release() {
        image = null;
    }
}
