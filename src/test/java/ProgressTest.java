import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;

/** Round ends, the score table and the stages that open one after another. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.startToTitle();
    }

    /** Ends the running round as won (1) or lost (2) with the score. */
    private static void endRound(int result, int score) throws Exception {
        Game.combo = score;
        Game.roundResult = result;
        GameCanvas.inGameLoop = true;
        Emulator.settle();
    }

    @Test
    public void a_stageSelectMovesOnlyAmongOpenStages() throws Exception {
        // Only stage 1 is open at the start, so RIGHT cannot reach stage 2. With stage 3 opened by
        // hand, DOWN jumps to index 2, RIGHT stays there, and UP and LEFT go back to 0. Stage 3 is
        // then closed again so the later tests start without it.
        assertTrue(Game.unlocked[0]);
        assertFalse(Game.unlocked[1]);
        assertEquals(0, GameCanvas.playerIndex);
        Emulator.showMenu(0, 0);
        Emulator.press(Emulator.RIGHT);
        assertEquals("stage 2 is closed", 0, GameCanvas.playerIndex);
        Game.unlocked[2] = true;
        Emulator.press(Emulator.DOWN);
        assertEquals("closed stages are skipped", 2, GameCanvas.playerIndex);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, GameCanvas.playerIndex);
        Emulator.press(Emulator.UP);
        assertEquals(0, GameCanvas.playerIndex);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, GameCanvas.playerIndex);
        Emulator.screen();
        Game.unlocked[2] = false;
    }

    @Test
    public void b_aWonRoundEntersTheScoreAndOpensTheNextStage() throws Exception {
        // The table is sorted from high to low. A score of 35 goes in after 40, shifting 30 and 20
        // down and dropping 10, to give {50, 40, 35, 30, 20}. images[4] must be set as well.
        int[] table = { 50, 40, 30, 20, 10 };
        System.arraycopy(table, 0, ImageCache.counters, 0, 5);
        Emulator.startStage(0);
        endRound(1, 35);
        Emulator.press(Emulator.SOFT1);
        assertArrayEquals(new int[] { 50, 40, 35, 30, 20 }, ImageCache.counters);
        assertNotNull(ImageCache.images[4]);
        assertEquals(0, Emulator.menuState());
        // Winning stage 1 opens stage 2 and selects it on the stage select (playerIndex 1).
        assertTrue(Game.unlocked[1]);
        assertEquals("the next stage is selected", 1, GameCanvas.playerIndex);
    }

    @Test
    public void c_openedStagesComeBackAtTheNextStart() throws Exception {
        // initUnlocks and playerIndex 0 reset the progress held in memory, so loadData alone must
        // bring back stage 2 as open, stage 3 as closed, and the furthest open stage as selected.
        Game.initUnlocks();
        GameCanvas.playerIndex = 0;
        Emulator.canvas().loadData();
        assertTrue(Game.unlocked[1]);
        assertFalse(Game.unlocked[2]);
        assertEquals("the furthest stage is selected", 1, GameCanvas.playerIndex);
    }

    @Test
    public void d_aLostRoundShowsTheScoreTableThenTheTitle() throws Exception {
        Emulator.startStage(0);
        // 5 is below the lowest entry, 20, so the table stays as it was. The lost round shows the
        // table screen (17), and DOWN leaves it for the title.
        endRound(2, 5);
        Emulator.press(Emulator.SOFT1);
        assertEquals(17, Emulator.menuState());
        assertArrayEquals("a score below the table leaves it", new int[] { 50, 40, 35, 30, 20 }, ImageCache.counters);
        assertEquals("the built window fits the title and five rows", 0x6070a0, Emulator.pixel(Emulator.screen(), 70, 249));
        Emulator.press(Emulator.DOWN);
        assertEquals(6, Emulator.menuState());
    }

    @Test
    public void e_winningTheLastStageShowsTheEndingOnce() throws Exception {
        // Index 4 is stage 5. Winning it with 90 puts that score at the top of the table and shows
        // the ending (16) with allUnlocked still false, and FIRE then goes to the title.
        Emulator.startStage(4);
        endRound(1, 90);
        Emulator.press(Emulator.SOFT1);
        assertEquals(90, ImageCache.counters[0]);
        assertEquals(16, Emulator.menuState());
        assertFalse(Game.allUnlocked);
        Emulator.screen();
        Emulator.press(Emulator.FIRE);
        assertEquals(6, Emulator.menuState());
    }

    @Test
    public void f_leavingPlayReleasesHeldKeys() throws Exception {
        Emulator.startStage(0);
        // RIGHT is still held when SOFT1 opens the in-game menu. rightKey and moveTick must
        // already be cleared, so after play resumes the cursor stays put for 400 ms.
        Emulator.holdDrops();
        Emulator.hold(Emulator.RIGHT);
        Emulator.hold(Emulator.SOFT1);
        assertEquals(10, Emulator.menuState());
        assertFalse(GameCanvas.rightKey);
        assertEquals(0, GameLoop.moveTick);
        Emulator.press(Emulator.SOFT2);
        Emulator.assertState(1);
        int x = GridCursor.pixelX;
        Thread.sleep(400);
        assertEquals("the cursor stays put", x, GridCursor.pixelX);
    }
}
