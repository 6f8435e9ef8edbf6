import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One round's board and rules settings, the board drawing, and the stages opened so far. Stages 0
 * to 4 are the story battles, 5 the endless challenge.
 */
public final class Game {
    private static final int[] STAGE_COLUMNS = { 6, 6, 7, 7, 8, 8 };
    /** Gems to push out to beat each story opponent. */
    private static final int[] STAGE_LIFE = { 20, 25, 30, 35, 40 };
    /** Frames between two drops in each story stage. */
    private static final int[] STAGE_DROP_INTERVAL = { 40, 36, 32, 28, 24 };
    /** Frames that the chain banner shakes. */
    private static final int SHAKE_FRAMES = 10;

    public static byte stageIndex;
    public static int columns;
    public static int rows;
    public static int level;
    public static byte[][] cellSlots;
    public static byte[][] cellTypes;
    public static int combo;
    public static int chain;
    public static int lastMove;
    public static boolean shaking;
    public static int pushedOut;
    public static int roundResult;
    public static int opponentLife;
    public static byte timeLimit;
    public static byte fallSpeed;
    public static byte dropSpeed = -10;
    public static byte dropStep = 1;
    public static int dropRow = -1;
    public static int bonusLimit = 9;
    public static Image background;
    public static boolean[] unlocked;
    public static boolean allUnlocked;
    public static int firstUnlocked;
    private static int backgroundIndex = -1;
    private static int shakeTick;
    private static Image gemSheet;
    private static Image effectSheet;

    /**
     * Starts a round of the given stage. GameCanvas.initialize has already set stageIndex.
     */
    public Game(int stage) {
        combo = 0;
        chain = 0;
        lastMove = 0;
        shaking = false;
        pushedOut = 0;
        roundResult = 0;
        GemBoard.cells = new Vector();
        GemBoard.pendingCells = new Vector();
        Effects.effects = new Vector();
        Effects.trails = new Vector();
        columns = STAGE_COLUMNS[stage];
        level = columns;
        // The board starts at y 18 and its rows of 20 px end above y 300.
        rows = (300 - 18) / 20;
        cellSlots = new byte[columns][rows];
        cellTypes = new byte[columns][rows];
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                cellSlots[column][row] = -1;
                cellTypes[column][row] = -1;
            }
        }
        dropSpeed = -10;
        dropStep = 1;
        dropRow = -1;
        bonusLimit = 9;
        if (stage == 5) {
            opponentLife = -1;
            timeLimit = (byte) (30 - 5 * GameCanvas.scoreA);
            fallSpeed = (byte) (7 + 2 * GameCanvas.scoreB);
        } else {
            opponentLife = STAGE_LIFE[stage];
            timeLimit = (byte) STAGE_DROP_INTERVAL[stage];
            fallSpeed = 7;
        }
        if (gemSheet == null) {
            try {
                gemSheet = Image.createImage("/gem.png");
                effectSheet = Image.createImage("/effect.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        loadBackground(stageIndex);
        Hud.open();
    }

    public void dispose() {
        Hud.close();
        background = null;
        backgroundIndex = -1;
    }

    public static void loadBackground(int index) {
        if (background != null && backgroundIndex == index) {
            return;
        }
        try {
            background = Image.createImage("/bg/" + index + ".png");
            backgroundIndex = index;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Background, board frame, effects and trails, the gems by type, and the chain banner while
     * shaking.
     */
    public static void draw(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        BattleScene.drawHint(g, stageIndex);
        // effect.png holds the three effect states and then the trail, 16 px each.
        for (int i = 0; i < Effects.effects.size(); i++) {
            Effect effect = (Effect) Effects.effects.elementAt(i);
            g.drawRegion(effectSheet, effect.state * 16, 0, 16, 16, 0, effect.x, effect.y, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < Effects.trails.size(); i++) {
            Effect trail = (Effect) Effects.trails.elementAt(i);
            g.drawRegion(effectSheet, 48, 0, 16, 16, 0, trail.x, trail.y, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < GemBoard.cells.size(); i++) {
            Element element = (Element) GemBoard.cells.elementAt(i);
            g.drawRegion(gemSheet, element.type * 16, 0, 16, 16, 0, element.x, element.y, Graphics.TOP | Graphics.LEFT);
        }
        if (shaking) {
            int shift = shakeTick % 2 == 0 ? -2 : 2;
            g.drawImage(BattleScene.chainImage, BattleScene.headerX + columns * 10 + shift, BattleScene.headerY + rows * 10, Graphics.HCENTER | Graphics.VCENTER);
            if (++shakeTick >= SHAKE_FRAMES) {
                shakeTick = 0;
                shaking = false;
            }
        }
    }

    /** 7 is the normal fall speed, 6 while the charged skill runs. */
    public static void configureSpeed(int n) {
        fallSpeed = (byte) n;
    }

    public static void applyBonus(int n) {
        bonusLimit = n;
    }

    public static void initUnlocks() {
        unlocked = new boolean[5];
        unlocked[0] = true;
    }

    /**
     * Moves the stage-select marker to the next open stage in the step's direction; it stays where
     * it is when there is none.
     */
    public static void moveSelection(boolean[] unlocked, int step) {
        for (int stage = GameCanvas.playerIndex + step; stage >= 0 && stage < unlocked.length; stage += step) {
            if (unlocked[stage]) {
                GameCanvas.playerIndex = stage;
                return;
            }
        }
    }

    /**
     * Opens the stage after the one just won; after the last one the ending is due instead.
     */
    public static void unlockNext() {
        if (stageIndex < unlocked.length - 1) {
            unlocked[stageIndex + 1] = true;
        } else {
            allUnlocked = true;
        }
    }
}
