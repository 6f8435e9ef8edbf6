/*
 * Runs the whole game on one full-screen MIDP Canvas. The constructor loads the menu art and
 * music, then starts a thread that executes run(). run() loops on the static gameState (0 for menu
 * screens, 1 for play, 3 and 4 for the screens entered before play) and sleeps and repaints at a
 * pace set by menuState or frameRate. Key and pointer events are routed by gameState to
 * handleKeyAction, handleMenuKey or handleRepeatKey, which change menuState or gameState, and
 * paint() reads both to choose what to draw. Most state is static and shared with Game,
 * BattleScene, GameLoop, GridCursor, Hud and Session, so initialize must build the game objects
 * before play starts and releaseGame tears them down afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can hand this instance to its own thread; zhuanSprites,
 * used by initEffect, is not declared in this class and so comes from the Resources interface.
 */
public final class GameCanvas extends Canvas implements Runnable, Resources {

    /**
     * Set true by the constructor just before the thread starts; the outer loop of run and the
     * inner loops for gameState 0, 3 and 4 all test it.
     */
    private static boolean running = false;
    private GameLoop gameLoop;
    private Game game;
    private GridCursor cursor;
    private BattleScene battleScene;

    /**
     * Top-level mode read by run, paint, pointerPressed and keyPressed: 0 means the menu screens
     * picked by menuState, 1 means play, 3 is the screen whose keys step through
     * BattleScene.dialogues before play, and 4 only repaints; other values fall through every
     * switch in this class.
     */
    public static byte gameState = 0;
    /**
     * While true during gameState 1, run stops calling GameLoop.update and only updates the shake,
     * and paint adds BattleScene's panel on top of the scene.
     */
    public static boolean inGameLoop = false;
    /**
     * The five pressed flags are set in handleMenuKey and cleared in keyReleased, in each case
     * from both the keypad digit and the matching game action.
     */
    public static boolean upKey = false;
    public static boolean downKey = false;
    public static boolean leftKey = false;
    public static boolean rightKey = false;
    public static boolean fireKey = false;
    /**
     * Set by startPlaying and cleared by releaseGame; on the pause menu the first item resumes
     * play only while this is true, otherwise it opens the stage picker.
     */
    private static boolean playing = false;
    /**
     * Real canvas size, captured by enterFullScreen after full-screen mode changes the drawable
     * area; play drawing clips to it.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Frames per second for the play loop. initialize sets it to 20, so run sleeps 1000 / 20 = 50
     * ms per frame; it is 0 until then, so the play loop depends on initialize having run first.
     */
    public static int frameRate = 0;
    /**
     * Set by hideNotify. While true, paint shows only the return prompt, and the next key press or
     * release goes to resumeFromPause instead of the normal handlers.
     */
    private static boolean paused = false;
    /**
     * Cleared while slow transitions run so that keyPressed drops keys pressed in the meantime.
     */
    boolean inputEnabled = true;
    /**
     * Fixed layout size for the menu screens, set to 240 by 320 in the constructor, independent of
     * the real canvas size.
     */
    static int screenW = 0;
    static int screenH = 0;
    /**
     * Toggled between 0 and 1 on the settings screen. playMusic starts a track only while this is
     * not 1; with 1 it stops every player instead. Saved as the third byte of the record.
     */
    static int selectedSlot = 0;
    /**
     * Twice the bold font height (shift left by one), added to the y of every menu row.
     */
    private static int menuOffsetY = GameStrings.boldFont.getHeight() << 1;
    /**
     * Which screen is active while gameState is 0. It starts at 5, the first screen, whose two
     * soft keys set selectedSlot to choose whether music plays and then move to the logo animation
     * (15).
     */
    private static byte menuState = 5;
    /**
     * Set by the constructor to centre nine heights of uiImages[1] on the 320-pixel screen: with a
     * height of 20 the block is 180 tall, so menuTopY = (320 - 180) / 2 = 70.
     */
    private static int menuTopY;
    /**
     * Cursor on the title menu (wraps over 0 to 5) and the pause menu (wraps over 0 to 4);
     * drawTitle and drawPlayerSelect use it to place the highlight.
     */
    private static int menuIndex;
    /**
     * Cursor on the help submenu, wrapping over 0 to 3; reset to 0 whenever that menu is left.
     */
    private static int subIndex;
    private Image[] logoImages;
    private Image[] splashImages;
    /**
     * Phase of the logo animation: 2 lets the pieces drop, 3 animates the three columns;
     * updateLogo and drawLogo both branch on it.
     */
    private byte logoPhase;
    /**
     * Top-left of logoImages[2], centred on a 240 by 320 screen by the constructor.
     */
    private short logoY;
    private short logoX;
    /**
     * Pixels the logo pieces have moved down in phase 2, in steps of 5 up to 40.
     */
    private short logoDrop;
    /**
     * Per-column flags: while set, the column cycles its frame; once cleared by the tick schedule
     * in updateLogo, the column's piece rises to its rest height instead.
     */
    private boolean flagA = false;
    private boolean flagB = false;
    private boolean flagC = false;
    /**
     * The three frame counters cycle 0, 1, 2 and choose which of logoImages 7, 6 or 8 is drawn for
     * each column.
     */
    private byte frameC;
    /**
     * Ticks counted in logo phase 3; one tick per 40 ms run step, and the screen moves on once it
     * passes 60.
     */
    private short logoTick;
    /**
     * Y offsets of the three logo pieces drawn in phase 3, starting at 10 and settling at 80.
     */
    private short barHeightA;
    private short barHeightB;
    private short barHeightC;
    /**
     * Construction time; phase 2 of the logo waits until one second has passed before pieces start
     * dropping.
     */
    private long startTime;
    private byte frameB;
    private byte frameA;
    private Image[] backImages;
    private Image[] uiImages;
    private Image[] stoneImages;
    private static Image[] manImages;
    private Image changeImage;
    private Image effectImage;
    private static Sprite effectPlayer;
    private Image yImage1;
    private Image yImage2;
    private Image yImage3;
    private Image yImage4;
    private Image yImage5;
    private Image yImage6;
    private TGameMIDlet midlet;
    private Timer timer;
    /**
     * Height of each strip of the overlay drawn on the stage picker, starting at one twelfth of
     * the canvas height; getTickCounter and decrementTickCounter expose it to code holding this
     * canvas.
     */
    private int tickCounter = getHeight() / 12;
    private static Thread gameThread = null;
    static GameCanvas instance;
    private int storyIndex = 0;
    private boolean menuFlag = false;
    /**
     * Three MIDI players: index 0 the menu tune, 1 the stage tune, 2 the third sound file; rebuilt
     * by loadMusic.
     */
    private static Player[] musicPlayers = null;
    /**
     * X centres of the five pause-menu buttons (slotX) and the four help-menu buttons (slotXAlt);
     * resetOffsets puts them left of the screen and run slides them in.
     */
    private int[] slotX;
    private int[] slotXAlt;
    /**
     * Grey level of the story and ending text, raised from 60 towards 245 so the text fades in.
     */
    private int fadeLevel = 60;
    /**
     * Stage highlighted on the stage picker (0 to 4). It chooses that screen's grid layout and
     * figure image and is passed to initialize; loadData sets it to Game.firstUnlocked.
     */
    static int playerIndex = 0;
    /**
     * Cycles 0, 1, 2 every 100 ms while the stage picker is shown.
     */
    private static int frameIndex = 0;
    /**
     * Grid of small icons on the stage picker: columns 10 px apart from x 124, six rows 17 px
     * apart from y 205.
     */
    private int gridX = 124;
    private int gridStep = 10;
    private int gridRowH = 17;
    private int gridY = 205;
    /**
     * Dot count of the loading text, cycled 0 to 2 by run while GameLoop2.running is set.
     */
    private int loadingFrame;
    /**
     * Selected row (0 or 1) on the options screen; up and down wrap between the two rows.
     */
    private static int optionIndex = 0;
    /**
     * Levels 0 to 3 for the two option rows, shown by drawSlots as that many plus one filled
     * markers and saved as the first two bytes of the record.
     */
    static int scoreA = 0;
    static int scoreB = 0;
    /**
     * Last key seen; resumeFromPause reads it to decide what the key that ended the pause should
     * do.
     */
    private int keyCode;
    /**
     * Which menu a submenu returns to: 0 when it was opened from the title menu (6), 1 when opened
     * from the pause menu (10).
     */
    private static int continueChoice;
    private RecordStore recordStore;
    /**
     * Copies of the loaded settings and best combo, taken at the end of loadData.
     */
    int savedScoreA;
    int savedScoreB;
    int savedPlayerIndex;
    int savedCount;
    int savedTotal = 0;
    /**
     * Set by hideNotify in menus and in play, and cleared by resumeFromPause when it switches to
     * menuState 12.
     */
    private boolean wasPausedFlag;
    /**
     * Screen to redraw and return to after a pause; menuState 12 paints it and any key restores
     * it.
     */
    private byte savedState;

    /**
     * Builds a fresh Game, BattleScene, GameLoop and GridCursor for the stage and sets the 20 fps
     * play rate; releaseGame relies on all four existing together.
     */
    public final void initialize(int stage) {
        // Stage 5 keeps Game.stageIndex at 4 while the Game itself is still built with 5.
        if (stage != 5) {
            Game.stageIndex = (byte) stage;
        } else {
            Game.stageIndex = 4;
        }
        game = new Game(stage);
        battleScene = new BattleScene();
        gameLoop = new GameLoop();
        cursor = new GridCursor();
        frameRate = 20;
    }

    /**
     * Called on every change of gameState so screenWidth and screenHeight match the canvas after
     * full-screen mode is set.
     */
    private void enterFullScreen() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Key handler for play (gameState 1, and 4). Keypad codes 48 to 57 are MIDP KEY_NUM0 to
     * KEY_NUM9, so 50, 52, 53, 54 and 56 are keys 2, 4, 5, 6 and 8, and -6 is the left soft key
     * here.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case -6:
                if (Game.roundResult == 1 || Game.roundResult == 2) {
                    // Game.roundResult of 1 or 2 means the round has ended, so this soft key records
                    // the combo and leaves play. With any other value the key goes straight to
                    // returnToMenu, the in-game menu, and the game objects are kept.
                    if (ImageCache.counters[4] < Game.combo) {
                        ImageCache.counters[4] = Game.combo;
                        // Sorts counters in descending order with pairwise swaps, so the new
                        // combo, written over index 4, moves to its rank: counters {9,7,5,3,1}
                        // with combo 6 become {9,7,5,3,6}, then {9,7,6,5,3}. The check above
                        // treats index 4 as the lowest entry, which this sort keeps true.
                        for (int idx = 0; idx < ImageCache.counters.length; ++idx) {
                            for (int sub = idx + 1; sub < ImageCache.counters.length; ++sub) {
                                if (ImageCache.counters[idx] < ImageCache.counters[sub]) {
                                    int tmp = ImageCache.counters[idx];
                                    ImageCache.counters[idx] = ImageCache.counters[sub];
                                    ImageCache.counters[sub] = tmp;
                                }
                            }
                        }
                    }
                    // Rebuilds the five score images from the counters; if rendering one fails the
                    // error is printed and that slot stays null.
                    for (int idx = 0; idx < 5; idx++) {
                        try {
                            ImageCache.images[idx] = null;
                            ImageCache.images[idx] = NumberRenderer.renderNumber(NumberRenderer.digitSheet, ImageCache.counters[idx], 0);
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer().append("initScoreImage - ").append(ex.toString()).toString());
                        }
                    }
                    BattleScene.buildTitleImage();
                    gameState = 0;
                    // With roundResult 2 the score table (menuState 17) is shown first, and its key
                    // handler then calls exitToTitle. With roundResult 1, continueGame unlocks the next
                    // stage at once.
                    if (Game.roundResult == 2) {
                        menuState = 17;
                        break;
                    } else {
                        continueGame();
                        break;
                    }
                }
                returnToMenu();
                break;
            case -5:
            default:
                break;
            case 49:
                // Key 1 (code 49) acts only once BattleScene.gauge has reached 0: it shows the
                // panel, sets phase 2, sets speed 6 and stops scrolling at x 150.
                if (BattleScene.gauge == 0) {
                    BattleScene.showPanel = true;
                    BattleScene.phase = 2;
                    Game.configureSpeed(6);
                    BattleScene.scrolling = false;
                    BattleScene.scrollX = 150;
                }
                break;
            case 50:
                upKey = true;
                break;
            case 52:
                leftKey = true;
                break;
            case 53:
                fireKey = true;
                break;
            case 54:
                rightKey = true;
                break;
            case 56:
                downKey = true;
                break;
        }
        // The same key is also mapped through getGameAction, so arrow keys and the joystick set
        // the same flags as the digits. getGameAction throws IllegalArgumentException for a code
        // with no key, such as some soft keys, and the catch ignores it.
        try {
            int gameAction = super.getGameAction(key);
            switch (gameAction) {
                case 1:
                    upKey = true;
                    return;
                case 2:
                    leftKey = true;
                    return;
                case 5:
                    rightKey = true;
                    return;
                case 6:
                    downKey = true;
                    return;
                case 8:
                    fireKey = true;
                    return;
                case 3:
                case 4:
                case 7:
                default:
                    return;
            }
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Only acts while game is set, so a second call does nothing.
     */
    private void releaseGame() {
        playing = false;
        if (game != null) {
            // cursor and battleScene are used without null checks because initialize creates them
            // together with game.
            gameLoop = null;
            game.dispose();
            game = null;
            cursor.release();
            cursor = null;
            battleScene.releaseImages();
            battleScene = null;
            inGameLoop = false;
        }
    }

    /**
     * Draws the current screen: the pause prompt first, then the loading text, then by gameState
     * and, in menus, by menuState.
     */
    public final void paint(Graphics gfx) {
        // Uses the fixed 240 by 320 size, not the canvas size, for the black background.
        if (paused) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 320);
            gfx.setFont(GameStrings.smallFont);
            gfx.setColor(16777215);
            gfx.drawString("按中心键返回", 70, 160, 20);
            return;
        }
        // Set while GameLoop2 loads; the text grows from one to three dots as run advances
        // loadingFrame every 200 ms.
        if (GameLoop2.running) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 320);
            gfx.setColor(16777215);
            switch (loadingFrame) {
                case 0:
                    gfx.drawString("加载中.", 120, 280, 20);
                    return;
                case 1:
                    gfx.drawString("加载中..", 120, 280, 20);
                    return;
                case 2:
                    gfx.drawString("加载中...", 120, 280, 20);
                    break;
                default:
                    return;
            }
            return;
        } else {
            switch (gameState) {
                case 0: {
                    gfx.setColor(16777215);
                    gfx.fillRect(0, 0, screenW, screenH);
                    switch (menuState) {
                        // Stage picker. The highlighted stage's marker bobs 5 px: blinkState flips
                        // every fifth paint, and blinkCounter wraps to 0 before reaching the int
                        // maximum.
                        case 0: {
                            gfx.setColor(16777215);
                            gfx.fillRect(0, 0, getWidth(), getHeight());
                            gfx.drawImage(backImages[1], screenW / 2, screenH / 2, 3);
                            gfx.drawImage(stoneImages[0], (GameStrings.iconOffset[0] + 5), (GameStrings.iconOffset[1] + 5), 20);
                            for(int idx = 0; idx < 5; ++idx) {
                                if(idx == playerIndex) {
                                    if (++BattleScene.blinkCounter > 2147483642) {
                                        BattleScene.blinkCounter = 0;
                                    }
                                    if (BattleScene.blinkCounter % 5 == 0) {
                                        BattleScene.blinkState = !BattleScene.blinkState;
                                    }


                                    if (BattleScene.blinkState) {
                                        gfx.drawImage(changeImage, GameStrings.spawnPoints[idx][0], GameStrings.spawnPoints[idx][1], 3);
                                    } else {
                                        gfx.drawImage(changeImage, GameStrings.spawnPoints[idx][0], (GameStrings.spawnPoints[idx][1] + 5), 3);
                                    }

                                    gfx.drawImage(manImages[idx], (GameStrings.buttonOffset[0] + 6), (GameStrings.buttonOffset[1] - 5), 20);
                                    // uiImages[17] holds five labels stacked vertically; the clip
                                    // shows one fifth of its height, shifted by idx slices. With
                                    // height 100 each slice is 20 px and stage 2 shows rows 40 to
                                    // 59.
                                    drawClippedImage((GameStrings.textOffset[0] + 7), GameStrings.textOffset[1], (uiImages[17].getWidth()), (uiImages[17].getHeight() / 5), 0, (idx * uiImages[17].getHeight() / 5), (uiImages[17]), gfx);
                                }
                            }
                            // Six icon rows, row k at y = 205 + 17k (row 3 at 256), each repeating
                            // its image 3, 6, 8 or 10 times at 10 px steps by stage; stage 4 fills
                            // every row to 10.
                            switch (playerIndex) {
                                case 0:
                                    for(int idx = 0; idx < 10; ++idx) {
                                        gfx.drawImage(yImage1, gridX + gridStep * idx, gridY, 20);
                                    }
                                    for(int idx = 0; idx < 3; ++idx) {
                                        gfx.drawImage(yImage2, gridX + gridStep * idx, gridY + gridRowH, 20);
                                        gfx.drawImage(yImage3, gridX + gridStep * idx, gridY + (gridRowH << 1), 20);
                                        gfx.drawImage(yImage5, gridX + gridStep * idx, gridY + (gridRowH << 2), 20);
                                    }
                                    for(int idx = 0; idx < 6; ++idx) {
                                        gfx.drawImage(yImage4, gridX + gridStep * idx, gridY + gridRowH * 3, 20);
                                        gfx.drawImage(yImage6, gridX + gridStep * idx, gridY + gridRowH * 5, 20);
                                    }
                                    break;
                                case 1:
                                    for(int idx = 0; idx < 3; ++idx) {
                                        gfx.drawImage(yImage1, gridX + gridStep * idx, gridY, 20);
                                        gfx.drawImage(yImage3, gridX + gridStep * idx, gridY + (gridRowH << 1), 20);
                                        gfx.drawImage(yImage6, gridX + gridStep * idx, gridY + gridRowH * 5, 20);
                                    }
                                    for(int idx = 0; idx < 10; ++idx) {
                                        gfx.drawImage(yImage2, gridX + gridStep * idx, gridY + gridRowH, 20);
                                    }
                                    for(int idx = 0; idx < 8; ++idx) {
                                        gfx.drawImage(yImage4, gridX + gridStep * idx, gridY + gridRowH * 3, 20);
                                    }
                                    for(int idx = 0; idx < 6; ++idx) {
                                        gfx.drawImage(yImage5, gridX + gridStep * idx, gridY + (gridRowH << 2), 20);
                                    }
                                    break;
                                case 2:
                                    for(int idx = 0; idx < 6; ++idx) {
                                        gfx.drawImage(yImage1, gridX + gridStep * idx, gridY, 20);
                                    }
                                    for(int idx = 0; idx < 3; ++idx) {
                                        gfx.drawImage(yImage2, gridX + gridStep * idx, gridY + gridRowH, 20);
                                        gfx.drawImage(yImage5, gridX + gridStep * idx, gridY + (gridRowH << 2), 20);
                                    }
                                    for(int idx = 0; idx < 10; ++idx) {
                                        gfx.drawImage(yImage3, gridX + gridStep * idx, gridY + (gridRowH << 1), 20);
                                    }
                                    for(int idx = 0; idx < 8; ++idx) {
                                        gfx.drawImage(yImage4, gridX + gridStep * idx, gridY + gridRowH * 3, 20);
                                        gfx.drawImage(yImage6, gridX + gridStep * idx, gridY + gridRowH * 5, 20);
                                    }
                                    break;
                                case 3:
                                    for(int idx = 0; idx < 10; ++idx) {
                                        gfx.drawImage(yImage4, gridX + gridStep * idx, gridY + gridRowH * 3, 20);
                                    }
                                    for(int idx = 0; idx < 3; ++idx) {
                                        gfx.drawImage(yImage1, gridX + gridStep * idx, gridY, 20);
                                        gfx.drawImage(yImage3, gridX + gridStep * idx, gridY + (gridRowH << 1), 20);
                                        gfx.drawImage(yImage6, gridX + gridStep * idx, gridY + gridRowH * 5, 20);
                                    }
                                    for(int idx = 0; idx < 6; ++idx) {
                                        gfx.drawImage(yImage2, gridX + gridStep * idx, gridY + gridRowH, 20);
                                    }
                                    for(int idx = 0; idx < 8; ++idx) {
                                        gfx.drawImage(yImage5, gridX + gridStep * idx, gridY + (gridRowH << 2), 20);
                                    }
                                    break;
                                case 4:
                                    for(int idx = 0; idx < 10; ++idx) {
                                        gfx.drawImage(yImage1, gridX + gridStep * idx, gridY, 20);
                                        gfx.drawImage(yImage2, gridX + gridStep * idx, gridY + gridRowH, 20);
                                        gfx.drawImage(yImage3, gridX + gridStep * idx, gridY + (gridRowH << 1), 20);
                                        gfx.drawImage(yImage5, gridX + gridStep * idx, gridY + (gridRowH << 2), 20);
                                        gfx.drawImage(yImage4, gridX + gridStep * idx, gridY + gridRowH * 3, 20);
                                        gfx.drawImage(yImage6, gridX + gridStep * idx, gridY + gridRowH * 5, 20);
                                    }
                                    break;
                            }
                            // Redraws backImages[0] in horizontal strips every height/12 rows,
                            // each tickCounter tall; at height 320 strips start every 26 px, and
                            // as tickCounter shrinks the strips thin out.
                            for(int idx = 0; idx < getHeight(); idx += getHeight() / 12) {
                                gfx.setClip(0, idx, getWidth(), tickCounter);
                                gfx.drawImage(backImages[0], 0, 0, 20);
                            }
                            break;
                        }
                        case 1:
                            drawOptions(gfx);
                            drawSlots(gfx);
                            break;
                        case 2:
                            drawSettings(gfx);
                            break;
                        case 3:
                            drawLevelSelect(gfx);
                            break;
                        case 4:
                            drawSplashTop(gfx);
                            break;
                        // First screen, shown until one of its soft keys picks the music choice.
                        case 5: {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, screenW, screenH);
                            gfx.drawImage(logoImages[1], screenW / 2, screenH / 2, 3);
                            gfx.drawImage(logoImages[12], screenW / 2, screenH / 2 + 128, 3);
                            break;
                        }
                        case 6:
                            // Drops the logo images once the title menu draws; states 5, 15 and
                            // 18, which use them, are only reached before state 6.
                            logoImages = null;
                            drawTitle(gfx);
                            break;
                        case 7:
                            drawMenu(gfx);
                            break;
                        case 8:
                            drawInfo(gfx);
                            break;
                        case 9:
                            drawList(gfx);
                            break;
                        case 10:
                            drawPlayerSelect(gfx);
                            break;
                        // Pause-return screen: draws whatever screen savedState names, captured by
                        // hideNotify.
                        case 12: {
                            switch (savedState) {
                                case 1:
                                    drawOptions(gfx);
                                    drawSlots(gfx);
                                    break;
                                case 2:
                                    drawSettings(gfx);
                                    break;
                                case 3:
                                    drawLevelSelect(gfx);
                                    break;
                                case 4:
                                    drawSplashTop(gfx);
                                    break;
                                case 5:
                                case 11:
                                case 12:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 22:
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                case 27:
                                case 28:
                                case 29:
                                default:
                                    break;
                                case 6:
                                    drawTitle(gfx);
                                    break;
                                case 7:
                                    drawMenu(gfx);
                                    break;
                                case 8:
                                    drawInfo(gfx);
                                    break;
                                case 9:
                                    drawList(gfx);
                                    break;
                                case 10:
                                    drawPlayerSelect(gfx);
                                    break;
                                case 13:
                                    drawStory(gfx);
                                    break;
                                case 19:
                                    drawSplashBottom(gfx);
                                    break;
                                case 20:
                                    drawConfirmDialog(gfx);
                                    break;
                                case 21:
                                    drawOpeningPage(gfx);
                                    break;
                                case 30:
                                    drawConfirmReturn(gfx);
                                    break;
                            }
                            break;
                        }
                        case 13:
                            drawStory(gfx);
                            break;
                        case 11:
                        case 14:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        default:
                            break;
                        case 15:
                            drawLogo(gfx);
                            break;
                        // Ending screen, reached from continueGame once every stage is unlocked;
                        // run raises fadeLevel so the text fades in.
                        case 16: {
                            gfx.drawImage(backImages[2], screenW / 2, screenH / 2, 3);
                            gfx.setFont(GameStrings.smallFont);
                            gfx.setColor(fadeLevel, fadeLevel, fadeLevel);
                            TextRenderer.drawWrappedShadow(gfx, GameStrings.endingText[0], screenW - 40, screenW / 10, screenH / 10, 30, 0, 14922293);
                            break;
                        }
                        // Score table shown after a lost round; windowText and windowTextAlt are
                        // drawn above the list.
                        case 17: {
                            gfx.drawImage(backImages[0], screenW / 2, screenH / 2, 3);
                            gfx.setFont(GameStrings.smallFont);
                            gfx.setColor(3024936);
                            gfx.drawImage(BattleScene.windowText, 65, 76, 20);
                            gfx.drawImage(BattleScene.windowTextAlt, 103, 94, 20);
                            gfx.setClip(0, 0, 240, 320);
                            // Each score image is centred in a 110-px column from x 65; rows step
                            // by 2 + 2h/3 + 10, so with image height 30 they are 32 px apart from
                            // y 111.
                            for(int idx = 0; idx < ImageCache.images.length; ++idx) {
                                gfx.drawImage(ImageCache.images[idx], (65 + (110 - ImageCache.images[idx].getWidth()) / 2), (111 + idx * (2 + (ImageCache.images[0].getHeight() << 1) / 3 + 10)), 0);
                            }
                            break;
                        }
                        // Shown after the logo animation; any key moves on to the title menu.
                        case 18:
                            gfx.drawImage(logoImages[11], screenW / 2, screenH / 2, 3);
                            break;
                        case 19:
                            drawSplashBottom(gfx);
                            break;
                        case 20:
                            drawConfirmDialog(gfx);
                            break;
                        case 21:
                            drawOpeningPage(gfx);
                            break;
                        case 30:
                            drawConfirmReturn(gfx);
                            break;
                    }
                    break;
                }

                // Play: the game, then the cursor, then the battle scene, then the panel while
                // inGameLoop is set.
                case 1: {
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    Game.draw(gfx);
                    // The clip is set again after Game.draw so the cursor and scene draw over the
                    // full screen whatever clip was left behind.
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    // moveState 0 draws the cursor at its own position, 1 at GridCursor.targetX
                    // and targetY; other values draw no cursor.
                    switch (GridCursor.moveState) {
                        case 0:
                            cursor.draw(gfx);
                            break;
                        case 1:
                            cursor.drawAt(gfx, GridCursor.targetX, GridCursor.targetY);
                            break;
                    }
                    battleScene.paintScene(gfx);
                    // Returning here skips the final break; the panel is the last layer drawn.
                    if (inGameLoop) {
                        BattleScene.resetAndDrawPanel(gfx);
                        return;
                    }
                    break;
                }
                case 2:
                default:
                    break;
                // Dialogue screen drawn by BattleScene for the current stage.
                case 3:
                    battleScene.drawSelectScreen(gfx, Game.stageIndex);
                    return;
                // gameState 4 draws nothing here.
                case 4:
                    return;
            }
        }
    }

    /**
     * Game thread body. Each pass of the outer loop enters the inner loop for the current
     * gameState, which runs until the state changes.
     */
    public final void run() {
        while (running) {
            switch (gameState) {
                case 0:
                    // Menu loop: each menuState picks its own sleep and animation step. States
                    // without a case do not sleep and only repaint, so the loop runs as fast as
                    // repaint allows.
                    while(running && gameState == 0) {
                        if (GameLoop2.running) {
                            // Cycles 0, 1, 2 with a 200 ms step; no menu animation runs while
                            // loading.
                            loadingFrame = ++loadingFrame % 3;
                            try {
                                Thread.sleep(200L);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            repaint();
                        } else {
                            // Only the animated screens advance state here; paint does the drawing
                            // on the repaint below.
                            switch (menuState) {
                                case 0:
                                    try {
                                        Thread.sleep(100L);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                    // Steps 0, 1, 2 and back to 0, one step per 100 ms.
                                    frameIndex = ++frameIndex > 2 ? 0 : frameIndex;
                                    break;
                                case 1:
                                case 2:
                                case 4:
                                case 5:
                                case 7:
                                case 8:
                                case 9:
                                default:
                                    break;
                                case 3:
                                    try {
                                        Thread.sleep(10L);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                    // Help buttons slide right 10 px every 10 ms until each
                                    // reaches screenW / 2. A button of width 100 starting at -110
                                    // arrives at 120 after 23 steps.
                                    advanceOffsets(slotXAlt);
                                    break;
                                case 6:
                                case 10:
                                    try {
                                        Thread.sleep(10L);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                    advanceOffsets(slotX);
                                    break;
                                case 13:
                                    try {
                                        Thread.sleep(20L);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                    // Fade-in: +4 every 20 ms from 60, with the last step clamped,
                                    // so 60 reaches 244 after 46 steps and the 47th gives 245.
                                    if (fadeLevel <= 245) {
                                        fadeLevel = fadeLevel + 4 > 245 ? 245 : fadeLevel + 4;
                                    }
                                    // At full brightness the line is held 2 s, then the next line
                                    // starts again at 60.
                                    if (fadeLevel == 245) {
                                        try {
                                            Thread.sleep(2000L);
                                        } catch (InterruptedException ex) {
                                            ex.printStackTrace();
                                        }
                                        // storyIndex stops at the last line, which stays drawn for
                                        // a further 2 s hold before menuState moves to 0.
                                        if (storyIndex + 1 > GameStrings.storyText.length - 1) {
                                            try {
                                                Thread.sleep(2000L);
                                            } catch (InterruptedException ex) {
                                                ex.printStackTrace();
                                            }
                                            menuState = 0;
                                        } else {
                                            storyIndex = storyIndex + 1;
                                            fadeLevel = 60;
                                        }
                                    }
                                    break;
                                case 15:
                                    try {
                                        Thread.sleep(40L);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                    updateLogo();
                                    break;
                                // The ending text uses the same fade as the story but never
                                // advances; a key leaves it.
                                case 16:
                                    try {
                                        Thread.sleep(20L);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                    if (fadeLevel <= 245) {
                                        fadeLevel = fadeLevel + 4 > 245 ? 245 : fadeLevel + 4;
                                    }
                                    break;
                            }
                            repaint();
                        }
                    }
                    break;
                // Play loop at 1000 / frameRate ms per frame (50 ms at 20 fps).
                case 1:
                    // First phase: game logic runs each frame until inGameLoop is set.
                    while(!inGameLoop && gameState == 1) {
                        GameLoop.update();
                        repaint();
                        try {
                            Thread.sleep(1000 / frameRate);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Second phase: only the shake effect updates while the panel is shown.
                    while(inGameLoop && gameState == 1) {
                        BattleScene.updateShake();
                        repaint();
                        try {
                            Thread.sleep(1000 / frameRate);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                case 2:
                default:
                    break;
                // Screens 3 and 4 repaint in a tight loop with no sleep until gameState changes.
                case 3:
                    while(running && gameState == 3) {
                        repaint();
                    }
                    break;
                case 4:
                    while(running && gameState == 4) {
                        repaint();
                    }
                    break;
            }
        }
    }

    /**
     * Taps in the bottom strip (y 291 to 319) act as soft keys: x 1 to 59 is the left key, x 171
     * to 239 the right.
     */
    protected final void pointerPressed(int x, int y) {
        switch (gameState) {
            case 0:
                // In menus the left tap sends -5, which the menu handler treats like the left soft
                // key, except on screen 21, which reacts only to -5.
                if (x > 0 && x < 60) {
                    if (y < 320 && y > 290) {
                        handleKeyAction(-5);
                        return;
                    }
                }
                if (x > 170 && x < 240) {
                    if (y < 320 && y > 290) {
                        handleKeyAction(-7);
                        return;
                    }
                }
                break;
            // In play and on the dialogue screen the left tap sends -6, the code handleMenuKey
            // checks for the round-end action.
            case 1:
                if (x > 0 && x < 60) {
                    if (y < 320 && y > 290) {
                        handleMenuKey(-6);
                        return;
                    }
                }
                if (x > 170 && x < 240) {
                    if (y < 320 && y > 290) {
                        handleMenuKey(-7);
                        return;
                    }
                }
                break;
            case 2:
            default:
                break;
            case 3:
                if (x > 0 && x < 60) {
                    if (y < 320 && y > 290) {
                        handleRepeatKey(-6);
                        return;
                    }
                }
                if (x > 170 && x < 240) {
                    if (y < 320 && y > 290) {
                        handleRepeatKey(-7);
                        return;
                    }
                }
                break;
            case 4:
                return;
        }
    }

    /**
     * Releases are ignored, so pointer input only gives presses.
     */
    protected final void pointerReleased(int x, int y) {
    }

    /**
     * Press dispatcher by gameState; gameState 4 shares the play handler.
     */
    protected final void keyPressed(int keyCode) {
        // Stored before the pause check so resumeFromPause sees the key that ended the pause.
        this.keyCode = keyCode;
        // A press while paused only resumes; it is not passed to any handler.
        if (paused) {
            resumeFromPause();
            System.out.println("eeeeeeeeeeeeeeeeeaaaaaaaaaa");
            return;
        } else if (!inputEnabled) {
            return;
        } else {
            switch (gameState) {
                case 0:
                    handleKeyAction(keyCode);
                    return;
                case 1:
                    handleMenuKey(keyCode);
                    return;
                case 3:
                    handleRepeatKey(keyCode);
                    return;
                case 4:
                    handleMenuKey(keyCode);
                    return;
            }
        }
    }

    /**
     * In play, releasing a key clears the flag its press set, by digit and by game action, and
     * resets GameLoop.moveTick.
     */
    protected final void keyReleased(int key) {
        // As with presses, a release while paused resumes instead of being handled.
        if (paused) {
            resumeFromPause();
            System.out.println("eeeeeeeeeeeeeeeee");
            return;
        } else {
            switch (gameState) {
                case 0:
                    return;
                case 1:
                    GameLoop.moveTick = 0;
                    switch(key) {
                        case 50:
                            upKey = false;
                            break;
                        case 52:
                            leftKey = false;
                            break;
                        case 53:
                            fireKey = false;
                            break;
                        case 54:
                            rightKey = false;
                            break;
                        case 56:
                            downKey = false;
                            break;
                    }
                    // getGameAction may throw for a code with no mapped key; the catch leaves the
                    // digit handling above as the only effect.
                    try {
                        int gameAction = super.getGameAction(key);
                        switch (gameAction) {
                            case 1:
                                upKey = false;
                                return;
                            case 2:
                                leftKey = false;
                                return;
                            case 5:
                                rightKey = false;
                                return;
                            case 6:
                                downKey = false;
                                return;
                            case 8:
                                fireKey = false;
                                return;
                            default:
                                return;
                        }
                    } catch (Throwable e) {
                        return;
                    }
                case 2:
                default:
                    return;
                case 3:
                    return;
                case 4:
                    return;
            }
        }
    }

    /**
     * Loads all menu resources, starts the repaint timer and finally starts the game thread, which
     * only begins after every field it reads has been set.
     */
    public GameCanvas(TGameMIDlet midlet) {
        recordStore = null;
        // instance is set first so static code can reach this canvas during the rest of
        // construction.
        instance = this;
        setFullScreenMode(true);
        this.midlet = midlet;
        Game.initUnlocks();
        ImageCache.initArrays(5);
        // The logo images must load here because the next lines read logoImages[2] for centring.
        if (logoImages == null) {
            logoImages = loadImageSeries(13, "/logo");
        }
        if (splashImages == null) {
            splashImages = loadImageSeries(5, "/logo_1");
        }
        logoPhase = 2;
        // Subtraction binds tighter than the shift, so this is (240 - width) / 2: a 170-px image
        // gets x 35.
        logoX = (short) (240 - logoImages[2].getWidth() >> 1);
        logoY = (short) (320 - logoImages[2].getHeight() >> 1);
        logoDrop = 0;
        frameA = frameB = frameC = 1;
        flagA = flagB = flagC = true;
        logoTick = 0;
        startTime = System.currentTimeMillis();
        barHeightA = barHeightB = barHeightC = 10;
        // uiImages must be loaded before menuTopY and resetOffsets below, which read uiImages[1].
        if (backImages == null) {
            backImages = loadImageSeries(3, "/back");
        }
        if (uiImages == null) {
            uiImages = loadImageSeries(20, "/cmd");
        }
        if (stoneImages == null) {
            stoneImages = loadImageSeries(1, "/stone");
        }
        if (manImages == null) {
            manImages = loadImageSeries(5, "/man");
        }
        if (yImage1 == null) {
            try {
                yImage1 = Image.createImage("/y1.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (yImage2 == null) {
            try {
                yImage2 = Image.createImage("/y2.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (yImage3 == null) {
            try {
                yImage3 = Image.createImage("/y3.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (yImage4 == null) {
            try {
                yImage4 = Image.createImage("/y4.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (yImage5 == null) {
            try {
                yImage5 = Image.createImage("/y5.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (yImage6 == null) {
            try {
                yImage6 = Image.createImage("/y6.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (changeImage == null) {
            try {
                changeImage = Image.createImage("/change.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        loadMusic();
        // The repaint task starts after 2 s and then runs every 100 ms.
        timer = new Timer();
        RepaintTask task = new RepaintTask(this);
        timer.schedule(task, 2000L, 100L);
        slotX = new int[5];
        slotXAlt = new int[4];
        // screenW and screenH must be fixed before menuTopY is computed from screenH.
        screenH = 320;
        screenW = 240;
        // Nine heights of uiImages[1]: five rows plus four gaps of the same height.
        menuTopY = uiImages[1].getHeight() * 5 + (uiImages[1].getHeight() << 2);
        menuTopY = (screenH - menuTopY) / 2;
        menuIndex = subIndex = 0;
        // Set before the thread starts, or run would exit at once.
        running = true;
        initEffect();
        resetOffsets(slotX);
        resetOffsets(slotXAlt);
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Loads prefix/0.png up to prefix/(count-1).png, so "/logo" with 13 loads /logo/0.png to
     * /logo/12.png; a file that fails to load leaves a null slot.
     */
    private static Image[] loadImageSeries(int count, String prefix) {
        Image[] images = new Image[count];
        for(int idx = 0; idx < count; ++idx) {
            try {
                images[idx] = Image.createImage(new StringBuffer().append(prefix).append("/").append(idx).append(".png").toString());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return images;
    }

    /**
     * Draws only a w by h window of a sprite sheet at (x, y) by clipping and shifting the image by
     * (offX, offY), then resets the clip to the full screenW by screenH.
     */
    private static void drawClippedImage(int x, int y, int w, int h, int offX, int offY, Image image, Graphics graphics) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - offX, y - offY, 20);
        graphics.setClip(0, 0, screenW, screenH);
    }

    /**
     * Creates the three MIDI players from resources; an exception stops the remaining ones from
     * being created and is only printed.
     */
    private void loadMusic() {
        musicPlayers = new Player[3];
        try {
            InputStream menuStream = getClass().getResourceAsStream("/menu.mid");
            InputStream stageStream = getClass().getResourceAsStream("/music/2.mid");
            InputStream soundStream = getClass().getResourceAsStream("joy_sound.mid");
            musicPlayers[0] = Manager.createPlayer(menuStream, "audio/midi");
            musicPlayers[1] = Manager.createPlayer(stageStream, "audio/midi");
            musicPlayers[2] = Manager.createPlayer(soundStream, "audio/midi");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops every player and loops the chosen track indefinitely (loop count -1), unless
     * selectedSlot is 1, in which case all music is stopped instead.
     */
    private void playMusic(int index) {
        Hud.mode = 0;
        if(musicPlayers != null && selectedSlot != 1) {
            int track = index;
            Hud.mode = 0;
            try {
                // All three are stopped first so only one track plays; if any player is missing
                // the exception is printed and no track starts.
                for(int idx = 0; idx < musicPlayers.length; ++idx) {
                    musicPlayers[idx].stop();
                }
                musicPlayers[track].setLoopCount(-1);
                musicPlayers[track].start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            pauseMusic();
        }
    }

    /**
     * Stops, deallocates and closes each player and clears its slot, so loadMusic must run again
     * before playMusic; callers do releaseMusic, loadMusic, playMusic in that order.
     */
    private static void releaseMusic() {
        try {
            for (int idx = 0; idx < musicPlayers.length; ++idx) {
                if (musicPlayers[idx] != null) {
                    musicPlayers[idx].stop();
                    musicPlayers[idx].deallocate();
                    musicPlayers[idx].close();
                    musicPlayers[idx] = null;
                    System.gc();
                }
            }
        } catch (Exception ex) {
            System.out.println("close music error!");
        }
    }

    /**
     * Stops every player but keeps them, so playMusic can start one again without reloading; an
     * exception ends the loop and is ignored.
     */
    public static void pauseMusic() {
        if(musicPlayers != null) {
            try {
                for (int idx = 0; idx < musicPlayers.length; ++idx) {
                    musicPlayers[idx].stop();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * One step of the logo animation, called by run every 40 ms while menuState is 15.
     */
    private void updateLogo() {
        try {
            switch (logoPhase) {
                case 2:
                    // Phase 2 waits one second after construction, then drops 5 px per step,
                    // reaching 40 after eight steps (about 320 ms).
                    if(System.currentTimeMillis() - startTime >= 1000L) {
                        logoDrop = (short)(logoDrop + 5);
                    }
                    // Entering phase 3 sets all three column flags so every column animates at
                    // first.
                    if (logoDrop >= 40) {
                        logoPhase = 3;
                        flagB = flagC = flagA = true;
                    }
                    return;
                case 3:
                    ++logoTick;
                    // The flags clear in turn: flagC on ticks 10 to 19, flagB on 20 to 29, flagA
                    // on 30 to 39.
                    if (logoTick >= 20 && logoTick < 30) {
                        flagB = false;
                    }
                    if (logoTick >= 10 && logoTick < 20) {
                        flagC = false;
                    }
                    if (logoTick >= 30 && logoTick < 40) {
                        flagA = false;
                    }
                    // A column with its flag set cycles its frame 1, 2, 0, 1; one with its flag
                    // cleared moves its piece instead.
                    if (flagB) {
                        if (frameA < 2) {
                            ++frameA;
                        } else {
                            frameA = 0;
                        }
                    } else if (barHeightC < 80) {
                        barHeightC = (short)(barHeightC + 20);
                    } else if (barHeightC > 80) {
                        barHeightC = (short)(barHeightC - 2);
                    } else {
                        barHeightC = 80;
                    }
                    if (flagC) {
                        if (frameB < 2) {
                            ++frameB;
                        } else {
                            frameB = 0;
                        }
                    } else if (barHeightB < 80) {
                        barHeightB = (short)(barHeightB + 20);
                    } else if (barHeightB > 80) {
                        barHeightB = (short)(barHeightB - 2);
                    } else {
                        barHeightB = 80;
                    }
                    if (flagA) {
                        if (frameC < 2) {
                            ++frameC;
                        } else {
                            frameC = 0;
                        }
                    } else if (barHeightA < 80) {
                        barHeightA = (short)(barHeightA + 20);
                    } else if (barHeightA > 80) {
                        barHeightA = (short)(barHeightA - 2);
                    } else {
                        barHeightA = 80;
                    }
                    // After tick 60 (about 2.4 s of phase 3) the screen switches to 18 and the
                    // menu music is reloaded and started; run stops calling this method once
                    // menuState leaves 15.
                    if (logoTick > 60) {
                        menuState = 18;
                        releaseMusic();
                        loadMusic();
                        playMusic(0);
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the logo animation on black for the phase updateLogo has reached.
     */
    private void drawLogo(Graphics graphics) {
        try {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            switch (logoPhase) {
                case 2:
                    graphics.drawImage(logoImages[2], logoX, logoY, 20);
                    // The clip is a 170 by 80 window below the logo top, so pieces disappear as
                    // they drop by logoDrop.
                    graphics.setClip(logoX, logoY + 60, 170, 80);
                    graphics.drawImage(logoImages[3], logoX + 14, logoY + 80 + logoDrop, 20);
                    graphics.drawImage(logoImages[4], logoX + 63, logoY + 85 + logoDrop, 20);
                    graphics.drawImage(logoImages[5], logoX + 114, logoY + 85 + logoDrop, 20);
                    break;
                case 3:
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(logoImages[2], logoX, logoY, 20);
                    // Phase 3 first clears the clip so the whole logo draws, then clips the
                    // columns to an 88-px band.
                    graphics.setClip(logoX, logoY + 60, logoImages[2].getWidth(), 88);
                    if (flagB) {
                        switch (frameA) {
                            case 0:
                                graphics.drawImage(logoImages[7], logoX + 10, logoY + 73, 20);
                                break;
                            case 1:
                                graphics.drawImage(logoImages[6], logoX + 14, logoY + 70, 20);
                                break;
                            case 2:
                                graphics.drawImage(logoImages[8], logoX + 10, logoY + 73, 20);
                                break;
                        }
                    }
                    if (flagC) {
                        switch (frameB) {
                            case 0:
                                graphics.drawImage(logoImages[7], logoX + 62, logoY + 73, 20);
                                break;
                            case 1:
                                graphics.drawImage(logoImages[6], logoX + 66, logoY + 70, 20);
                                break;
                            case 2:
                                graphics.drawImage(logoImages[8], logoX + 62, logoY + 73, 20);
                                break;
                        }
                    }
                    if (flagA) {
                        switch (frameC) {
                            case 0:
                                graphics.drawImage(logoImages[7], logoX + 114, logoY + 73, 20);
                                break;
                            case 1:
                                graphics.drawImage(logoImages[6], logoX + 116, logoY + 70, 20);
                                break;
                            case 2:
                                graphics.drawImage(logoImages[8], logoX + 114, logoY + 73, 20);
                                break;
                        }
                    }
                    // The three pieces are drawn at their current bar heights whether or not their
                    // columns still animate.
                    graphics.drawImage(logoImages[9], logoX + 12, logoY + barHeightC, 20);
                    graphics.drawImage(logoImages[3], logoX + 64, logoY + barHeightB, 20);
                    graphics.drawImage(logoImages[10], logoX + 116, logoY + barHeightA, 20);
                    break;
                default:
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both splash screens centre one image and put a second one 128 px lower on black.
     */
    private void drawSplashTop(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenW, screenH);
        graphics.drawImage(splashImages[0], screenW / 2, screenH / 2, 3);
        graphics.drawImage(splashImages[1], screenW / 2, screenH / 2 + 128, 3);
    }

    private void drawSplashBottom(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenW, screenH);
        graphics.drawImage(splashImages[2], screenW / 2, screenH / 2, 3);
        graphics.drawImage(splashImages[3], screenW / 2, screenH / 2 + 128, 3);
    }

    /**
     * Draws the prompt shown from the title menu, with the two soft-key labels near the bottom
     * corners.
     */
    private void drawConfirmDialog(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenW, screenH);
        graphics.drawImage(splashImages[2], screenW / 2, screenH / 2, 3);
        graphics.drawImage(splashImages[4], screenW / 2, screenH / 2 + 128, 3);
        graphics.setColor(16777215);
        graphics.setFont(GameStrings.smallFont);
        // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so each label hugs its own edge.
        graphics.drawString("\u786e\u5b9a", 17, screenH - 43, 20);
        graphics.drawString("\u8fd4\u56de", screenW - 20, screenH - 43, 24);
    }

    /**
     * Fixed text screen on black, centred at x 120 by anchor 17 (TOP|HCENTER).
     */
    private static void drawOpeningPage(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("正在打开网页", 120, 120, 17);
        graphics.drawString("请稍候...", 120, 150, 17);
    }

    /**
     * Moves each button 10 px right and caps it at screenW / 2 = 120, the centre where drawing
     * anchors it.
     */
    private static void advanceOffsets(int[] offsets) {
        for(int idx = 0; idx < offsets.length; ++idx) {
            offsets[idx] += 10;
            if (offsets[idx] > screenW / 2) {
                offsets[idx] = screenW / 2;
            }
        }
    }

    /**
     * Staggers start positions left of the screen, each 50 px further: with button width 100 they
     * are -110, -160, -210, -260, -310, so the buttons arrive one after another.
     */
    private void resetOffsets(int[] offsets) {
        for(int idx = 0; idx < offsets.length; ++idx) {
            offsets[idx] = -idx * 50 - uiImages[1].getWidth() - 10;
        }
    }

    /**
     * Builds the marker sprite from the first frame set of zhuanSprites over effectImage, loading
     * the image only if it is not held; called again when the story is left.
     */
    private void initEffect() {
        if (effectImage == null) {
            try {
                effectImage = Image.createImage("/zhuan.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // A new sprite is created on every call, so its frame restarts at action 0.
        effectPlayer = new Sprite(zhuanSprites[0], effectImage);
        effectPlayer.setAction(0);
    }

    /**
     * Title menu: the menu image from x 0 and the animated marker to its right on the selected
     * row.
     */
    private void drawTitle(Graphics graphics) {
        graphics.drawImage(backImages[0], screenW / 2, screenH / 2, 3);
        graphics.drawImage(uiImages[2], screenW / 2 - 120, screenH / 2, 20);
        // Rows step by the menu image height / 7 - 1, so a 210-px image gives 29 px per item below
        // screenH / 2 + 15.
        effectPlayer.setPosition(uiImages[2].getWidth() + 10, screenH / 2 + 15 + (uiImages[2].getHeight() / 7 - 1) * menuIndex);
        effectPlayer.draw(graphics);
        effectPlayer.nextFrame();
    }

    /**
     * Current story line at the grey level set by run, plus a label at the bottom right (anchor 40
     * is BOTTOM|RIGHT).
     */
    private void drawStory(Graphics graphics) {
        graphics.drawImage(backImages[2], screenW / 2, screenH / 2, 3);
        graphics.setFont(GameStrings.smallFont);
        graphics.setColor(fadeLevel, fadeLevel, fadeLevel);
        TextRenderer.drawWrappedShadow(graphics, GameStrings.storyText[storyIndex], screenW - 40, screenW / 10, screenH / 10, 30, 0, 14922293);
        graphics.setColor(255, 255, 255);
        graphics.drawString(GameStrings.musicMenuText[0], screenW - 27, screenH - 13, 40);
    }

    /**
     * Pause menu: five buttons, each at its slotX position, with the selected one using
     * highlighted images.
     */
    private void drawPlayerSelect(Graphics graphics) {
        graphics.drawImage(backImages[0], screenW / 2, screenH / 2, 3);
        for (int idx = 0; idx < slotX.length; ++idx) {
            if (idx == menuIndex) {
                // Rows are screenH / 7 apart, evaluated left to right as idx * 320 / 7, so row 2
                // sits 91 px below row 0.
                graphics.drawImage(uiImages[1], slotX[idx], menuTopY + idx * screenH / 7 + menuOffsetY, 3);
                // The label sheet holds five rows; lifting by a tenth of its height plus one
                // centres a fifth-high slice on the button.
                drawClippedImage(slotX[idx] - uiImages[10].getWidth() / 2, menuTopY + idx * screenH / 7 + menuOffsetY - uiImages[10].getHeight() / 10 - 1, uiImages[10].getWidth(), uiImages[10].getHeight() / 5, 0, idx * uiImages[10].getHeight() / 5, uiImages[10], graphics);
            } else {
                graphics.drawImage(uiImages[0], slotX[idx], menuTopY + idx * screenH / 7 + menuOffsetY, 3);
                drawClippedImage(slotX[idx] - uiImages[9].getWidth() / 2, menuTopY + idx * screenH / 7 + menuOffsetY - uiImages[9].getHeight() / 10 - 1, uiImages[9].getWidth(), uiImages[9].getHeight() / 5, 0, idx * uiImages[9].getHeight() / 5, uiImages[9], graphics);
            }
        }
        TextRenderer.drawShadow(graphics, "\u786e\u8ba4", 14, 298, 0, 14922293, 20);
        TextRenderer.drawShadow(graphics, "\u8fd4\u56de", 200, 298, 0, 14922293, 20);
    }

    /**
     * Options screen: two rows screenH / 3 (106 px) apart, each label taken from a two-row sheet.
     */
    private void drawOptions(Graphics graphics) {
        graphics.drawImage(backImages[0], screenW / 2, screenH / 2, 3);
        for (int idx = 0; idx < 2; ++idx) {
            if (idx == optionIndex) {
                graphics.drawImage(uiImages[15], screenW / 2, menuTopY + idx * screenH / 3 + menuOffsetY, 3);
                drawClippedImage((screenW / 2 - uiImages[13].getWidth() / 2), (menuTopY + idx * screenH / 3 + menuOffsetY - uiImages[13].getHeight() / 2), ((uiImages[13]).getWidth()), ((uiImages[13]).getHeight() / 2), 0, idx * uiImages[13].getHeight() / 2, uiImages[13], graphics);
            } else {
                graphics.drawImage(uiImages[11], screenW / 2, menuTopY + idx * screenH / 3 + menuOffsetY, 3);
                drawClippedImage(screenW / 2 - uiImages[12].getWidth() / 2, menuTopY + idx * screenH / 3 + menuOffsetY - uiImages[12].getHeight() / 2, uiImages[12].getWidth(), uiImages[12].getHeight() / 2, 0, idx * uiImages[12].getHeight() / 2, uiImages[12], graphics);
            }
        }

        TextRenderer.drawShadow(graphics, "\u786e\u8ba4", 14, 298, 0, 14922293, 20);
        TextRenderer.drawShadow(graphics, "\u8fd4\u56de", 200, 298, 0, 14922293, 20);
    }

    /**
     * Four empty markers per row at x 48, 96, 144 and 192, then filled markers on the selected row
     * only.
     */
    private void drawSlots(Graphics graphics) {
        for (int idx = 0; idx < 4; ++idx) {
            graphics.drawImage(uiImages[16], idx * screenW / 5 + screenW / 5, menuTopY + menuOffsetY + uiImages[16].getHeight() - 5, 3);
            graphics.drawImage(uiImages[16], idx * screenW / 5 + screenW / 5, menuTopY + menuOffsetY + screenH / 3 + uiImages[16].getHeight() - 5, 3);
        }
        switch (optionIndex) {
            case 0:
                // A level of 0 fills one marker and 3 fills all four.
                for (int idx = 0; idx < scoreA + 1; ++idx) {
                    graphics.drawImage(uiImages[14], idx * screenW / 5 + screenW / 5, menuTopY + menuOffsetY + uiImages[14].getHeight() - 5, 3);
                }
                return;
            case 1:
                for (int idx = 0; idx < scoreB + 1; ++idx) {
                    graphics.drawImage(uiImages[14], idx * screenW / 5 + screenW / 5, menuTopY + screenH / 3 + menuOffsetY + uiImages[14].getHeight() - 5, 3);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Settings screen: a caption image at the top and two buttons side by side at y 212, since
     * (320 / 3) << 1 = 212.
     */
    private void drawSettings(Graphics graphics) {
        graphics.drawImage(backImages[0], screenW / 2, screenH / 2, 3);
        graphics.drawImage(uiImages[11], screenW / 2, screenH / 3, 3);
        graphics.drawImage(uiImages[6], screenW / 2, screenH / 3, 3);
        for(int idx = 0; idx < 2; ++idx) {
            if (idx == selectedSlot) {
                graphics.drawImage(uiImages[5], idx * (screenW / 2 - 15) + screenW / 4 + 7, screenH / 3 << 1, 3);
                // The label sheet is split into two columns; idx times half the width selects the
                // left or right label.
                drawClippedImage(screenW / 4 + idx * (screenW / 2 - uiImages[19].getWidth() / 2), (screenH / 3 << 1) - uiImages[19].getHeight() / 2, uiImages[19].getWidth() / 2, uiImages[19].getHeight(), idx * uiImages[19].getWidth() / 2, 0, uiImages[19], graphics);
            } else {
                graphics.drawImage(uiImages[4], idx * (screenW / 2 - 15) + screenW / 4 + 7, screenH / 3 << 1, 3);
                drawClippedImage(screenW / 4 + idx * (screenW / 2 - uiImages[18].getWidth() / 2), (screenH / 3 << 1) - uiImages[18].getHeight() / 2, uiImages[18].getWidth() / 2, uiImages[18].getHeight(), idx * uiImages[18].getWidth() / 2, 0, uiImages[18], graphics);
            }
        }
        TextRenderer.drawShadow(graphics, "\u786e\u8ba4", 14, 298, 0, 14922293, 20);
        TextRenderer.drawShadow(graphics, "\u8fd4\u56de", 200, 298, 0, 14922293, 20);
    }

    /**
     * Help submenu: four buttons at their slotXAlt positions, labels from a four-row sheet.
     */
    private void drawLevelSelect(Graphics graphics) {
        graphics.drawImage(backImages[0], screenW / 2, screenH / 2, 3);
        for(int idx = 0; idx < slotXAlt.length; ++idx) {
            if (idx == subIndex) {
                graphics.drawImage(uiImages[1], slotXAlt[idx], menuTopY + idx * screenH / 7 + menuOffsetY, 3);
                // Lifting by an eighth of the sheet height centres a quarter-high slice on its
                // button.
                drawClippedImage(slotXAlt[idx] - uiImages[8].getWidth() / 2, menuTopY + idx * screenH / 7 + menuOffsetY - uiImages[8].getHeight() / 8, uiImages[8].getWidth(), uiImages[8].getHeight() / 4, 0, idx * uiImages[8].getHeight() / 4, uiImages[8], graphics);
            } else {
                graphics.drawImage(uiImages[0], slotXAlt[idx], menuTopY + idx * screenH / 7 + menuOffsetY, 3);
                drawClippedImage(slotXAlt[idx] - uiImages[7].getWidth() / 2, menuTopY + idx * screenH / 7 + menuOffsetY - uiImages[7].getHeight() / 8, uiImages[7].getWidth(), uiImages[7].getHeight() / 4, 0, idx * uiImages[7].getHeight() / 4, uiImages[7], graphics);
            }
        }
        TextRenderer.drawShadow(graphics, "\u786e\u8ba4", 14, 298, 0, 14922293, 20);
        TextRenderer.drawShadow(graphics, "\u8fd4\u56de", 200, 298, 0, 14922293, 20);
    }

    /**
     * Key hints, one line per screenH / 16 = 20 px.
     */
    private void drawMenu(Graphics graphics) {
        graphics.drawImage(backImages[0], screenW / 2, screenH / 2, 3);
        for(int idx = 0; idx < GameStrings.keyHints.length; ++idx) {
            graphics.setFont(GameStrings.smallFont);
            graphics.setFont(GameStrings.smallFont);
            TextRenderer.drawShadow(graphics, GameStrings.keyHints[idx], screenW / 10 - 10, screenH / 16 * (idx + 1), 0, 14922293, 20);
        }
        graphics.setFont(GameStrings.smallFont);
        TextRenderer.drawShadow(graphics, "\u8fd4\u56de", 190, 298, 0, 14922293, 20);
    }

    /**
     * Wrapped introduction text with a back label at the bottom right.
     */
    private void drawInfo(Graphics graphics) {
        graphics.drawImage(backImages[0], screenW / 2, screenH / 2, 3);
        graphics.setFont(GameStrings.smallFont);
        TextRenderer.drawWrappedShadow(graphics, GameStrings.gameIntro[0], screenW - 40, screenW / 10, screenH / 10 - 15, 20, 0, 14922293);
        TextRenderer.drawShadow(graphics, "\u8fd4\u56de", 190, 298, 0, 14922293, 20);
    }

    private void drawList(Graphics graphics) {
        graphics.drawImage(backImages[0], screenW / 2, screenH / 2, 3);
        for(int idx = 0; idx < GameStrings.appInfo.length; ++idx) {
            graphics.setFont(GameStrings.smallFont);
            TextRenderer.drawShadow(graphics, GameStrings.appInfo[idx], screenW / 10, screenH / 16 * (idx + 1) + 20, 0, 14922293, 20);
        }
        TextRenderer.drawShadow(graphics, "\u8fd4\u56de", 190, 298, 0, 14922293, 20);
    }

    /**
     * Menu key handler chosen by menuState. Within it -1 and -2 move up and down, -3 and -4 change
     * values sideways, -5 and -6 confirm, and -7 goes back.
     */
    private void handleKeyAction(int keyCode) {
        this.keyCode = keyCode;
        switch (menuState) {
            case 0: {
                switch (this.keyCode) {
                    // Back from the stage picker to the title menu, with menu music reloaded.
                    case -7:
                        menuState = 6;
                        releaseMusic();
                        loadMusic();
                        playMusic(0);
                        menuIndex = 0;
                        return;
                    // Input stays blocked while initialize builds the game, then the dialogue
                    // screen (gameState 3) starts with its timer reset and the music released.
                    case -6:
                    case -5:
                        inputEnabled = false;
                        initialize(playerIndex);
                        releaseMusic();
                        gameState = 3;
                        BattleScene.frameTimer = 0;
                        enterFullScreen();
                        inputEnabled = true;
                        return;
                    // Sideways keys move the stage choice through Game.unlocked.
                    case -4:
                    case -2:
                        Game.moveSelection(Game.unlocked, 1);
                        return;
                    case -3:
                    case -1:
                        Game.moveSelection(Game.unlocked, -1);
                        return;
                    default:
                        return;
                }
            }
            // Options screen.
            case 1: {
                switch (this.keyCode) {
                    case -7:
                        menuState = 6;
                        menuIndex = 0;
                        return;
                    case -6:
                    case -5:
                        inputEnabled = false;
                        // running is set and the repaint forced before GameLoop2 is created, so
                        // the loading text is on screen while it works.
                        GameLoop2.running = true;
                        serviceRepaints();
                        new GameLoop2();
                        return;
                    // The right key raises the selected row's level and the left key lowers it,
                    // both clamped to 0 to 3.
                    case -4:
                        switch (optionIndex) {
                            case 0:
                                scoreA += 1;
                                if (scoreA > 3) {
                                    scoreA = 3;
                                    return;
                                }
                                return;
                            case 1:
                                scoreB += 1;
                                if (scoreB > 3) {
                                    scoreB = 3;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case -3:
                        switch (optionIndex) {
                            case 0:
                                scoreA -= 1;
                                if (scoreA < 0) {
                                    scoreA = 0;
                                    return;
                                }
                                return;
                            case 1:
                                scoreB -= 1;
                                if (scoreB < 0) {
                                    scoreB = 0;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    // Up and down wrap optionIndex between its two rows.
                    case -2:
                        optionIndex += 1;
                        if (optionIndex > 1) {
                            optionIndex = 0;
                            return;
                        }
                        return;
                    case -1:
                        optionIndex -= 1;
                        if (optionIndex < 0) {
                            optionIndex = 1;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            // Settings screen: back and confirm both return to the menu recorded in
            // continueChoice.
            case 2: {
                switch (this.keyCode) {
                    case -7:
                        if (continueChoice == 1) {
                            menuState = 10;
                        } else if (continueChoice == 0) {
                            menuState = 6;
                        }
                        menuIndex = 0;
                        return;
                    case -6:
                    case -5:
                        if (continueChoice == 1) {
                            menuState = 10;
                        } else if (continueChoice == 0) {
                            menuState = 6;
                        }
                        menuIndex = 0;
                        return;
                    // The new setting takes effect at once: with Hud.mode 0 playMusic starts or
                    // stops the menu track according to selectedSlot, and with mode 1 the Hud is
                    // opened.
                    case -4:
                        selectedSlot = selectedSlot + 1;
                        if (selectedSlot > 1) {
                            selectedSlot = 0;
                        }
                        if(Hud.mode == 0) {
                            playMusic(0);
                            return;
                        } else if(Hud.mode == 1) {
                            Hud.open();
                            return;
                        }
                        return;
                    case -3:
                        selectedSlot = selectedSlot - 1;
                        if (selectedSlot < 0) {
                            selectedSlot = 1;
                        }
                        if(Hud.mode == 0) {
                            playMusic(0);
                            return;
                        } else if(Hud.mode == 1) {
                            Hud.open();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            // Help submenu: back returns to the menu in continueChoice.
            case 3: {
                switch (this.keyCode) {
                    case -7:
                        if (continueChoice == 1) {
                            menuState = 10;
                        } else if (continueChoice == 0) {
                            menuState = 6;
                        }
                        menuIndex = 0;
                        subIndex = 0;
                        return;
                    // Items 0, 1 and 2 open the info (8), key-hint (7) and list (9) screens, whose
                    // back key returns here.
                    case -6:
                    case -5:
                        switch (subIndex) {
                            case 0:
                                menuState = 8;
                                subIndex = 0;
                                return;
                            case 1:
                                menuState = 7;
                                subIndex = 0;
                                return;
                            case 2:
                                menuState = 9;
                                subIndex = 0;
                                return;
                            // Item 3 leaves the submenu and resets the pause-menu buttons so they
                            // slide in again.
                            case 3:
                                if (continueChoice == 1) {
                                    menuState = 10;
                                } else if (continueChoice == 0) {
                                    menuState = 6;
                                }
                                resetOffsets(slotX);
                                menuIndex = 0;
                                subIndex = 0;
                                return;
                            default:
                                return;
                        }
                    case -4:
                    case -3:
                    case 0:
                    default:
                        return;
                    case -2:
                        subIndex += 1;
                        if (subIndex > 3) {
                            subIndex = 0;
                            return;
                        }
                        return;
                    case -1:
                        subIndex -= 1;
                        if (subIndex < 0) {
                            subIndex = 3;
                            return;
                        }
                        return;
                }
            }
            // Splash screen: back leads to the exit screen, confirm returns to the menu in
            // continueChoice.
            case 4: {
                switch (this.keyCode) {
                    case -7:
                        menuState = 19;
                        return;
                    case -6:
                    case -5:
                        System.out.println("ssssssssssss");
                        if (continueChoice == 1) {
                            menuState = 10;
                            menuIndex = 0;
                            return;
                        } else if (continueChoice == 0) {
                            menuState = 6;
                            menuIndex = 0;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            // First screen: the right soft key turns music off (selectedSlot 1) and the left one
            // turns it on with track 2, then the logo animation starts.
            case 5: {
                switch (this.keyCode) {
                    case -7:
                        selectedSlot = 1;
                        playMusic(0);
                        menuState = 15;
                        return;
                    case -6:
                    case -5:
                        selectedSlot = 0;
                        playMusic(2);
                        menuState = 15;
                        return;
                    default:
                        return;
                }
            }
            // Title menu, six items wrapping over 0 to 5.
            case 6: {
                switch (this.keyCode) {
                    case -1:
                        menuIndex -= 1;
                        if (menuIndex < 0) {
                            menuIndex = 5;
                            return;
                        }
                        return;
                    // Items: 0 story with the stage tune, 1 options with the stage tune, 2 prompt
                    // screen, 3 settings, 4 help, 5 splash. Items 3 to 5 set continueChoice 0 so
                    // their back key returns here.
                    case -6:
                    case -5:
                        switch (menuIndex) {
                            case 0:
                                inputEnabled = false;
                                menuState = 13;
                                storyIndex = 0;
                                releaseMusic();
                                loadMusic();
                                playMusic(1);
                                inputEnabled = true;
                                break;
                            case 1:
                                releaseMusic();
                                loadMusic();
                                playMusic(1);
                                menuState = 1;
                                System.out.println("jiba");
                                break;
                            case 2:
                                menuState = 20;
                                break;
                            case 3:
                                menuState = 2;
                                continueChoice = 0;
                                break;
                            case 4:
                                menuState = 3;
                                resetOffsets(slotXAlt);
                                continueChoice = 0;
                                break;
                            case 5:
                                menuState = 4;
                                continueChoice = 0;
                                break;
                        }
                        // Dropped after any choice; the story's back key calls initEffect, which
                        // reloads it.
                        effectImage = null;
                        return;
                    case -4:
                    case -3:
                    default:
                        return;
                    case -2:
                        menuIndex += 1;
                        if (menuIndex > 5) {
                            menuIndex = 0;
                            return;
                        }
                        return;
                }
            }
            case 7: {
                switch (this.keyCode) {
                    case -7:
                        menuState = 3;
                        return;
                    default:
                        return;
                }
            }
            case 8: {
                switch (this.keyCode) {
                    case -7:
                        menuState = 3;
                        return;
                    default:
                        return;
                }
            }
            case 9: {
                switch (this.keyCode) {
                    case -7:
                        menuState = 3;
                        return;
                    default:
                        return;
                }
            }
            // Pause menu shown during play; the back key resumes play.
            case 10: {
                switch (this.keyCode) {
                    case -7:
                        startPlaying();
                        return;
                    case -6:
                    case -5:
                        switch (menuIndex) {
                            case 0:
                                // The first item resumes only while a game is active, otherwise it
                                // opens the stage picker.
                                if (playing) {
                                    startPlaying();
                                    return;
                                } else {
                                    menuState = 0;
                                    return;
                                }
                            case 1:
                                menuState = 2;
                                continueChoice = 1;
                                return;
                            case 2:
                                menuState = 3;
                                resetOffsets(slotXAlt);
                                continueChoice = 1;
                                return;
                            case 3:
                                menuState = 30;
                                return;
                            case 4:
                                menuState = 4;
                                continueChoice = 1;
                                return;
                            default:
                                return;
                        }
                    case -4:
                    case -3:
                    case 0:
                    default:
                        return;
                    case -2:
                        menuIndex += 1;
                        if (menuIndex > 4) {
                            menuIndex = 0;
                            return;
                        }
                        return;
                    case -1:
                        menuIndex -= 1;
                        if (menuIndex < 0) {
                            menuIndex = 4;
                            return;
                        }
                        return;
                }
            }
            case 11:
            case 14:
            case 15:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            default:
                return;
            // Any key returns to the screen saved before the pause and restarts the menu track.
            case 12: {
                playMusic(0);
                menuState = savedState;
                return;
            }
            case 13: {
                switch (this.keyCode) {
                    case -7:
                        // Back skips the story to the stage picker and resets the story line and
                        // fade, rebuilding the marker sprite.
                        initEffect();
                        menuState = 0;
                        storyIndex = 0;
                        fadeLevel = 60;
                        return;
                    default:
                        return;
                }
            }
            // Any key leaves the ending screen for the title menu.
            case 16:
                menuState = 6;
                return;
            case 17: {
                // Same routing as the round-end soft key: roundResult 1 continues, 2 exits to the
                // title, and anything else returns to the in-game menu.
                if (Game.roundResult == 1) {
                    continueGame();
                    return;
                } else if (Game.roundResult == 2) {
                    exitToTitle();
                    return;
                }
                returnToMenu();
                return;
            }
            case 18:
                menuState = 6;
                return;
            // Exit screen: confirm asks the platform to open a fixed web address and closes the
            // app, and back also closes it.
            case 19: {
                switch (this.keyCode) {
                    case -6:
                    case -5:
                        try {
                            TGameMIDlet.instance.platformRequest("http://portal.example/download");
                        } catch (ConnectionNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        midlet.destroyApp(false);
                        return;
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 0:
                    case 1:
                    default:
                        return;
                    case -7:
                        midlet.destroyApp(false);
                        return;
                }
            }
            // Prompt opened from the title menu: confirm asks the platform to open the same
            // address and stays on the screen, back returns to the title menu.
            case 20: {
                switch (this.keyCode) {
                    case -6:
                    case -5:
                        try {
                            TGameMIDlet.instance.platformRequest("http://portal.example/download");
                        } catch (ConnectionNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        return;
                    case -7:
                        menuState = 6;
                        menuIndex = 0;
                        return;
                    default:
                        return;
                }
            }
            case 21: {
                switch (this.keyCode) {
                    case -5:
                        menuState = 6;
                        return;
                    default:
                        return;
                }
            }
            // Confirmation to leave play: confirm tears the game down, back returns to the pause
            // menu.
            case 30: {
                switch (this.keyCode) {
                    case -6:
                    case -5:
                        // The game is released first, then BattleScene's statics are set back to
                        // start values so the next stage does not inherit this one's state.
                        releaseGame();
                        BattleScene.frameTimer = 0;
                        BattleScene.waitingA = false;
                        BattleScene.waitingB = false;
                        BattleScene.waitingC = false;
                        BattleScene.showPanel = false;
                        BattleScene.gauge = 90;
                        BattleScene.state = 0;
                        BattleScene.scrollX = 10000000;
                        BattleScene.releaseAll();
                        loadMusic();
                        playMusic(0);
                        resetOffsets(slotX);
                        menuIndex = 0;
                        menuState = 6;
                        return;
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 0:
                    case 1:
                    default:
                        return;
                    case -7:
                        menuState = 10;
                        return;
                }
            }
        }
    }

    /**
     * Dialogue key handler: each confirm shows the next line, and the press that moves lineIndex
     * to the speaker's line count starts play. With three lines, the press that makes lineIndex 3
     * starts it.
     */
    private void handleRepeatKey(int keyCode) {
        this.keyCode = keyCode;
        storyIndex = 0;
        switch (this.keyCode) {
            case -6:
            case -5:
                // Both confirm codes fall through to the return; other keys only reset storyIndex.
                battleScene.lineIndex += 1;
                if (battleScene.lineIndex >= BattleScene.dialogues[battleScene.speakerIndex].length) {
                    startPlaying();
                }
            default:
                return;
        }
    }

    /**
     * Opens the store, creating it when this canvas has not opened it before; later opens do not
     * create. An exception leaves recordStore as it was.
     */
    private void openRecord() {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore(GameStrings.recordStoreName, true);
            } else if (recordStore != null) {
                recordStore = RecordStore.openRecordStore(GameStrings.recordStoreName, false);
            }
        } catch (Exception ex) {
            return;
        }

    }

    /**
     * Any error while closing is printed and ignored.
     */
    private void closeRecord() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads record 1 and restores the two option levels, selectedSlot and the best combo, then
     * loads Session and points the stage picker at the first unlocked stage.
     */
    public final void loadData() {
        byte[] record;
        openRecord();
        try {
            // A next ID above 1 means record 1 has been written; a new store keeps the defaults.
            if (recordStore.getNextRecordID() > 1) {
                record = recordStore.getRecord(1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream dataIn;
                // Record layout: byte scoreA, byte scoreB, byte selectedSlot, int best combo;
                // seven bytes in the order saveData writes them.
                scoreA = (dataIn = new DataInputStream(stream)).readByte();
                scoreB = dataIn.readByte();
                selectedSlot = dataIn.readByte();
                savedTotal = dataIn.readInt();
                stream.close();
                dataIn.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        closeRecord();
        Session.load();
        // The snapshots are taken after reading, so they hold the stored values, or the defaults
        // when no record exists.
        playerIndex = Game.firstUnlocked;
        savedScoreA = scoreA;
        savedPlayerIndex = selectedSlot;
        savedScoreB = scoreB;
        savedCount = savedTotal;
    }

    /**
     * Raises the stored best combo if this game beat it, then writes the same seven-byte layout
     * loadData reads.
     */
    public final void saveData() {
        if (savedTotal < Game.combo) {
            savedTotal = Game.combo;
        }
        openRecord();
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(stream)).writeByte(scoreA);
            dataOut.writeByte(scoreB);
            dataOut.writeByte(selectedSlot);
            dataOut.writeInt(savedTotal);
            byte[] bytes = stream.toByteArray();
            // The first save adds the record, which becomes ID 1; after that record 1 is
            // overwritten.
            if (recordStore.getNextRecordID() == 1) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else if (recordStore.getNextRecordID() != 1) {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }

            stream.close();
            dataOut.close();
            closeRecord();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("MyCanvas SaveData() - Exception : ").append(ex).toString());
        }
    }

    /**
     * Showing again does nothing by itself; the pause lasts until a key reaches resumeFromPause.
     */
    public final void showNotify() {
    }

    /**
     * Runs when the canvas is hidden: marks the pause, stops music and records which screen to
     * come back to.
     */
    public final void hideNotify() {
        // paint shows the return prompt from now until a key resumes.
        paused = true;
        switch (GameCanvas.gameState) {
            case 0:
                pauseMusic();
                if (GameCanvas.gameState == 0) {
                    switch (menuState) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 13:
                        case 19:
                        case 20:
                        case 21:
                            pauseMusic();
                            break;
                    }
                }
                // The current menu is remembered so menuState 12 can redraw it after resuming.
                savedState = menuState;
                wasPausedFlag = true;
                return;
            // Play is ended with the same routing as the round-end key before the state is saved,
            // so savedState is the menu that routing chose.
            case 1:
                if (Game.roundResult == 1) {
                    continueGame();
                } else if (Game.roundResult == 2) {
                    exitToTitle();
                } else {
                    returnToMenu();
                }

                Hud.close();
                savedState = menuState;
                wasPausedFlag = true;
                return;
            // The dialogue screen closes the Hud and saves the menu screen without setting
            // wasPausedFlag.
            case 3:
                Hud.close();
                savedState = menuState;
                return;
            // gameState 4 saves 4 as the screen to redraw.
            case 4:
                Hud.close();
                savedState = 4;
                return;
            default:
                return;
        }
    }

    /**
     * Enters the dialogue screen for stage index 5 without calling initialize, so battleScene must
     * already exist, since paint in gameState 3 uses it.
     */
    public final void startGame() {
        gameState = 3;
        Game.stageIndex = 5;
        BattleScene.frameTimer = 0;
        enterFullScreen();
    }

    /**
     * Switches to play; run then enters its play loop, which needs frameRate from initialize.
     */
    private void startPlaying() {
        playing = true;
        gameState = 1;
        enterFullScreen();
    }

    /**
     * Back to the pause menu while keeping the game objects, so the first pause-menu item can
     * resume play.
     */
    private void returnToMenu() {
        gameState = 0;
        enterFullScreen();
        Session.reset();
        menuState = 10;
    }

    /**
     * After a won round: unlocks and selects the next stage, frees the game and restarts the menu
     * music.
     */
    private void continueGame() {
        gameState = 0;
        enterFullScreen();
        Game.unlockNext();
        Game.moveSelection(Game.unlocked, 1);
        Session.reset();
        releaseGame();
        // When every stage is unlocked the ending screen shows once and the flag is cleared;
        // otherwise the stage picker opens.
        if (Game.allUnlocked) {
            menuState = 16;
            Game.allUnlocked = false;
        } else {
            menuState = 0;
        }
        loadMusic();
        playMusic(0);
    }

    /**
     * After a lost round: frees the game and returns to the title menu with menu music.
     */
    private void exitToTitle() {
        gameState = 0;
        enterFullScreen();
        Session.reset();
        releaseGame();
        menuState = 6;
        loadMusic();
        playMusic(0);
    }

    /**
     * Confirmation text with two one-character labels above the left and right soft keys.
     */
    private static void drawConfirmReturn(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", 70, 120, 20);
        graphics.drawString("\u662f", 20, 270, 20);
        graphics.drawString("\u5426", 200, 270, 20);
    }

    /**
     * Clears the pause, then acts only for the two confirm codes; any other key just ends the
     * pause.
     */
    private void resumeFromPause() {
        paused = false;
        System.out.println(keyCode);
        // In menus, confirm restarts the menu track or reopens the Hud by Hud.mode.
        switch (keyCode) {
            case -6:
            case -5:
                switch (gameState) {
                    case 0:
                        if(Hud.mode == 0) {
                            playMusic(0);
                        } else if(Hud.mode == 1) {
                            System.out.println("22222");
                            Hud.open();
                        }
                        System.out.println(Hud.mode);
                        return;
                    // In play and on the dialogue screen, a flagged pause shows menuState 12, from
                    // which a further key returns to the saved screen.
                    case 1:
                        if (wasPausedFlag) {
                            menuState = 12;
                            System.out.println("1111111111111111111111111111");
                            wasPausedFlag = false;
                        }
                        return;
                    case 3:
                        if (wasPausedFlag) {
                            menuState = 12;
                            wasPausedFlag = false;
                        }
                        Hud.open();
                        return;
                }
        }
    }

    /**
     * Static accessors give code holding this canvas, such as the repaint task built with it,
     * access to its private fields.
     */
    static int getTickCounter(GameCanvas canvas) {
        return canvas.tickCounter;
    }

    /**
     * Postfix decrement: returns the value before lowering it, so with tickCounter 5 it returns 5
     * and leaves 4.
     */
    static int decrementTickCounter(GameCanvas canvas) {
        return canvas.tickCounter--;
    }

    /**
     * Returns the timer that the constructor schedules the repaint task on.
     */
    static Timer getTimer(GameCanvas canvas) {
        return canvas.timer;
    }
}
