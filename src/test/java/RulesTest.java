/*
 * Checks the board rules by building gems directly into GemBoard.cells, stepping GameLoop.update a
 * fixed number of frames, then asserting on scores, gem states, speeds, groups and list indices.
 * Emulator.start runs once per class, and newBoard rebuilds the shared static game state before
 * every test. Tests that need a second board call newBoardQuietly mid-test, because the statics
 * carry over otherwise. The drop helper makes a gem about to land, flying makes a launched gem in
 * a group, and frames advances the loop.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board rules, run frame by frame through GameLoop.update on a stage-1 board while the canvas
 * waits on its first screen.
 */
public class RulesTest {
    /**
     * Index of the lowest row, taken from Game.rows each time a board is built.
     */
    private static int bottom;

    @BeforeClass
    public static void startHost() throws Exception {
        Emulator.start();
    }

    @Before
    public void newBoard() throws Exception {
        // Game state lives in statics, so each piece is rebuilt here in a fixed order, with the
        // stage index reset before the Game is constructed.
        Game.stageIndex = 0;
        new Game(0);
        new BattleScene();
        new GridCursor();
        Emulator.holdDrops();
        // A fixed seed makes the new colours given to cleared gems the same on every run.
        GemBoard.random = new Random(7);
        GameLoop.moveTick = 0;
        bottom = Game.rows - 1;
    }

    /** A gem one pixel above its landing cell in the column. */
    private static Element drop(int column, int type) {
        Element element = new Element();
        element.type = (byte) type;
        element.column = (byte) column;
        // Cells are 20 pixels wide with a 2-pixel inset, so column 2 sits at headerX + 42.
        element.x = BattleScene.headerX + column * 20 + 2;
        // The gem starts one pixel below the top of its landing cell, and targetY is one pixel
        // further, so it reaches its target within a single frame.
        element.y = BattleScene.headerY + GameLoop.findLandRow(column, 0) * 20 + 1;
        element.targetY = element.y + 1;
        element.state = 6;
        GemBoard.cells.addElement(element);
        return element;
    }

    /**
     * Builds a gem already launched upward (state 3, speed -10), tied to the other gems that share
     * its group number.
     */
    private static Element flying(int column, int y, int group, int type) {
        Element element = new Element();
        element.type = (byte) type;
        element.column = (byte) column;
        element.x = BattleScene.headerX + column * 20 + 2;
        element.y = y;
        element.state = 3;
        element.speed = -10;
        element.group = group;
        GemBoard.cells.addElement(element);
        return element;
    }

    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            GameLoop.update();
        }
    }

    @Test
    public void linesAreCountedScoredAndLaunched() {
        // Type 0 in columns 0, 1 and 3, then a drop into column 2 completes four in a row, and 100
        // points per gem gives 400.
        Element a = Emulator.placeGem(0, bottom, 0);
        Emulator.placeGem(1, bottom, 0);
        Emulator.placeGem(3, bottom, 0);
        Element c = drop(2, 0);
        frames(1);
        assertEquals("four in a row score 400", 400, Game.combo);
        assertEquals("each cleared gem is pending once", 4, GemBoard.pendingCells.size());
        assertEquals(3, a.state);
        // After one frame, speed has moved by 1 from -10 to -9.
        assertEquals("a row launches at -10, less this frame's step", -9, a.speed);
        assertEquals(3, c.state);

        newBoardQuietly();
        // Two placed gems plus the drop make a column of three, scored 300 and launched at -15,
        // which reads -14 after the frame.
        Emulator.placeGem(0, bottom, 1);
        Emulator.placeGem(0, bottom - 1, 1);
        Element top = drop(0, 1);
        frames(1);
        assertEquals("three in a column score 300", 300, Game.combo);
        assertEquals("a column launches at -15", -14, top.speed);

        newBoardQuietly();
        // Columns 0 and 1 form only a pair, and type 6 in columns 3 to 5 is excluded from
        // matching, so nothing scores.
        Emulator.placeGem(0, bottom, 0);
        Element pair = drop(1, 0);
        Emulator.placeGem(3, bottom, 6);
        Emulator.placeGem(4, bottom, 6);
        Element odd = drop(5, 6);
        frames(1);
        assertEquals("two in a row and type 6 do not clear", 0, Game.combo);
        assertEquals(0, pair.state);
        assertEquals(0, odd.state);
    }

    private void newBoardQuietly() {
        try {
            newBoard();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void clearedGemsFallBackAndTakeANewColour() {
        Emulator.placeGem(0, bottom, 0);
        // This type 2 gem matches nothing but sits on a cleared gem, and the test expects it to be
        // launched with its column.
        Element above = Emulator.placeGem(0, bottom - 1, 2);
        Emulator.placeGem(1, bottom, 0);
        Element cleared = drop(2, 0);
        frames(1);
        assertEquals("the gem above a cleared one is launched too", 3, above.state);
        assertEquals(7, cleared.type);
        int frames = 0;
        // Steps one frame at a time until the cleared gem settles back to state 0, with a
        // 200-frame cap so a gem that never settles cannot hang the test.
        while (cleared.state != 0 && frames++ < 200) {
            frames(1);
        }
        assertEquals(bottom, cleared.row);
        assertEquals("a cleared gem waits as type 7", 7, cleared.type);
        // The gem is still type 7 after 18 more frames, and after 10 more it has a colour below 6
        // drawn from the seeded Random.
        frames(18);
        assertEquals(7, cleared.type);
        frames(10);
        assertTrue(cleared.type < 6);
        assertEquals(0, above.state);
        assertEquals(bottom - 1, above.row);
    }

    @Test
    public void launchedGroupsThatMeetMergeIntoAChain() {
        // A rising group and a descending gem in the same column, 15 pixels apart, meet in one
        // frame; chain becomes 1, combo 1000, and both share one group.
        Element rising = flying(0, 200, 1, 0);
        Element falling = flying(0, 185, 2, 1);
        falling.state = 6;
        falling.speed = 0;
        falling.targetY = BattleScene.headerY + bottom * 20 + 2;
        frames(1);
        assertEquals(1, Game.chain);
        assertEquals(1000, Game.combo);
        assertEquals(rising.group, falling.group);
        frames(1);
        assertEquals("a merged group counts once", 1, Game.chain);
    }

    @Test
    public void removalAboveTheTopScoresAndRenumbersSlots() {
        // The gem at y 12 is above the top and gets removed from slot 1, so later slots shift down
        // by one.
        Element settled = Emulator.placeGem(0, bottom, 3);
        Element leaving = flying(1, 12, 1, 1);
        Element pending = flying(2, 200, 2, 2);
        flying(3, 200, 3, 3);
        Effects.addEffect(leaving, (byte) 0, (byte) 0, 1);
        Effects.addEffect(pending, (byte) 0, (byte) 0, 2);
        GemBoard.pendingCells.addElement("1");
        GemBoard.pendingCells.addElement("2");
        GridCursor.moveState = 1;
        GridCursor.heldGroup = 3;
        GridCursor.heldSlot = 3;
        frames(1);
        assertEquals(3, GemBoard.cells.size());
        // The gem that was in slot 2 now sits in slot 1.
        assertSame(pending, GemBoard.cells.elementAt(1));
        assertEquals("the removed gem's own entry goes", 1, GemBoard.pendingCells.size());
        assertEquals("1", GemBoard.pendingCells.elementAt(0));
        // The held slot moves from 3 to 2, the remaining effect now points at element 1, and the
        // pending gem's effect index drops to 0.
        assertEquals("the held slot follows its gem", 2, GridCursor.heldSlot);
        assertEquals(1, Effects.effects.size());
        assertEquals(0, pending.effectIndex);
        assertEquals(1, ((Effect) Effects.effects.elementAt(0)).elementIndex);
        assertEquals(0, Game.cellSlots[settled.column][bottom]);
        // One removal scores 50 and counts one gem pushed out, with no round result yet.
        assertEquals(50, Game.combo);
        assertEquals(1, Game.pushedOut);
        assertEquals(0, Game.roundResult);
    }

    @Test
    public void theLastRemovalWinsButNotInTheChallenge() {
        // With pushedOut already equal to opponentLife, one more removal ends the round as a win
        // with roundResult 1, and the canvas flag is cleared afterwards.
        Game.pushedOut = Game.opponentLife;
        flying(0, 12, 1, 1);
        frames(1);
        assertEquals(1, Game.roundResult);
        assertTrue(GameCanvas.inGameLoop);
        GameCanvas.inGameLoop = false;

        newBoardQuietly();
        // An opponentLife of -1 means the challenge, where a removal decides nothing, pushedOut
        // stays 0 and drawWidth equals cellWidth.
        Game.opponentLife = -1;
        flying(0, 12, 1, 1);
        frames(1);
        assertEquals(0, Game.roundResult);
        assertEquals(0, Game.pushedOut);
        assertEquals(BattleScene.cellWidth, BattleScene.drawWidth);
    }

    @Test
    public void gemsLandOnTheStackAndTheTopRowLoses() {
        assertEquals(bottom, GameLoop.findLandRow(0, 0));
        Emulator.placeGem(0, bottom, 0);
        Emulator.placeGem(0, bottom - 1, 1);
        assertEquals(bottom - 2, GameLoop.findLandRow(0, 0));
        // Alternating types 0 and 1 fill rows 1 to bottom-2 without any three in a line, so the
        // next drop can only land in row 0.
        for (int row = 1; row < bottom - 1; row++) {
            Emulator.placeGem(0, row, row % 2);
        }
        Element second = drop(0, 2);
        assertEquals(0, GameLoop.findLandRow(0, 0));
        frames(1);
        assertEquals(0, second.row);
        // A gem landing in row 0 loses the round, giving roundResult 2.
        assertEquals(2, Game.roundResult);
        GameCanvas.inGameLoop = false;
        Emulator.placeGem(1, 0, 3);
        // Column 1 is occupied at row 0, so there is nowhere to land and the result is -1.
        assertEquals("a full column has no landing row", -1, GameLoop.findLandRow(1, 0));
    }

    @Test
    public void dropsGoOnWhenTheIntervalShrinksBelowTheTimer() throws Exception {
        // The private dropTimer is set by reflection to 25, above the new limit of 20, and one
        // frame must still spawn a descending gem in state 6.
        Emulator.set(GameLoop.class, "dropTimer", new Integer(25));
        Game.timeLimit = 20;
        frames(1);
        assertEquals(1, GemBoard.cells.size());
        Element gem = (Element) GemBoard.cells.elementAt(0);
        assertEquals(6, gem.state);
        assertEquals(0, gem.effectIndex);
    }

    @Test
    public void upGrabsAFlyingGroupAndTheHoldMovesAndSwaps() {
        // Three gems of group 5 stacked 20 pixels apart in column 1, with the cursor placed over
        // that column at the top.
        Element top = flying(1, 162, 5, 0);
        Element middle = flying(1, 182, 5, 1);
        Element low = flying(1, 202, 5, 2);
        GridCursor.pixelX = BattleScene.headerX + 20;
        GridCursor.pixelY = BattleScene.headerY;
        GameCanvas.upKey = true;
        frames(1);
        GameCanvas.upKey = false;
        GameLoop.moveTick = 0;
        assertEquals(1, GridCursor.moveState);
        assertEquals("the first gem found above a lower one is held", 0, GridCursor.heldSlot);
        // Down moves the hold to slot 1; a second down followed by up leaves it there.
        GameCanvas.downKey = true;
        frames(1);
        assertEquals(1, GridCursor.heldSlot);
        GameCanvas.downKey = true;
        frames(1);
        GameCanvas.upKey = true;
        frames(1);
        assertEquals(1, GridCursor.heldSlot);
        // Fire swaps the held gem's type with the gem below it: middle becomes 2, low becomes 1,
        // and top keeps 0.
        GameCanvas.fireKey = true;
        frames(1);
        assertEquals("the held gem swaps with the one below", 2, middle.type);
        assertEquals(1, low.type);
        assertEquals(0, top.type);
        // Left at the group's edge releases the hold, setting heldSlot to -1 and moving the cursor
        // to column 0.
        GameCanvas.leftKey = true;
        frames(1);
        assertEquals("left at the group's edge lets go", 0, GridCursor.moveState);
        assertEquals(-1, GridCursor.heldSlot);
        assertEquals(BattleScene.headerX, GridCursor.pixelX);
    }
}
