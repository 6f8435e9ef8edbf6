/*
 * Drives the options screen and the endless challenge through the emulator's key events. The first
 * test checks that the first option row stays between 0 and 3, sets both option rows, and starts
 * the challenge from them. It then checks the settings the round takes from those rows, before and
 * after a minute of play, and that a lost challenge leads to the score table. The second test
 * paints one frame while the loading flag is set and looks for the loading text.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The options screen and the endless challenge it starts. */
public class ChallengeTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.startToTitle();
    }

    @Test
    public void optionsLoadingAndTheEndlessRound() throws Exception {
        Emulator.showMenu(6, 1);
        Emulator.press(Emulator.FIRE);
        // FIRE on entry 1 of menu 6 opens menu state 1, the options screen; SOFT2 later returns to
        // menu 6.
        assertEquals(1, Emulator.menuState());
        Emulator.press(Emulator.LEFT);
        assertEquals("rows stop at 0", 0, GameCanvas.scoreA);
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals("and at 3", 3, GameCanvas.scoreA);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.UP);
        // After LEFT has set scoreA to 2, UP moves to option row 1, whose RIGHT sets scoreB to 1
        // and leaves scoreA at 2.
        assertEquals(1, Emulator.get(GameCanvas.class, "optionIndex"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, GameCanvas.scoreA);
        assertEquals(1, GameCanvas.scoreB);
        Emulator.screen();
        Emulator.press(Emulator.SOFT2);
        assertEquals(6, Emulator.menuState());

        Emulator.showMenu(6, 1);
        Emulator.press(Emulator.FIRE);
        // The second FIRE starts the challenge loading on GameLoop2's thread, so the test waits
        // for both state 3 and the end of loading.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the challenge is loaded", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 3 && !GameLoop2.running;
            }
        });
        assertEquals(5, Game.stageIndex);
        assertEquals(8, Game.columns);
        assertEquals(-1, Game.opponentLife);
        // These follow the Game constructor's stage 5 formulas: 30 - 5 * 2 = 20 and 7 + 2 * 1 = 9.
        assertEquals("drop interval from the first row", 20, Game.timeLimit);
        assertEquals("fall speed from the second row", 9, Game.fallSpeed);
        Emulator.waitFor("the challenge dialogue shows", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((BattleScene) Emulator.get(Emulator.canvas(), "battleScene")).speakerIndex == 5;
            }
        });
        for (int line = 0; line < BattleScene.dialogues[5].length; line++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.assertState(1);

        // seconds and frameTick are forced so that a minute of play ends at once; the test then
        // waits for scoreA to reach 3.
        Emulator.set(GameLoop.class, "seconds", new Integer(60));
        GameLoop.frameTick = GameCanvas.frameRate;
        Emulator.waitFor("a minute passes", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.scoreA == 3;
            }
        });
        // These match the constructor's formulas with the new scores: 30 - 5 * 3 = 15 and 7 + 2 *
        // 2 = 11.
        assertEquals(15, Game.timeLimit);
        assertEquals(2, GameCanvas.scoreB);
        assertEquals(11, Game.fallSpeed);

        // roundResult 2 with inGameLoop set is expected to make SOFT1 end the round as lost and
        // open menu state 17.
        Game.roundResult = 2;
        GameCanvas.inGameLoop = true;
        Emulator.press(Emulator.SOFT1);
        assertEquals("a lost challenge shows the score table", 17, Emulator.menuState());
        Emulator.press(Emulator.FIRE);
        assertEquals(6, Emulator.menuState());
    }

    @Test
    public void loadingTextShowsWhileTheChallengeLoads() throws Exception {
        // running is set only while this one frame is painted, so that the canvas draws its
        // loading text.
        GameLoop2.running = true;
        int[] screen = Emulator.screen();
        GameLoop2.running = false;
        boolean text = false;
        // Looks for any white pixel in x 120 to 199 and y 280 to 299; pixel masks off alpha, so
        // white is 0xffffff.
        for (int x = 120; x < 200; x++) {
            for (int y = 280; y < 300; y++) {
                text |= Emulator.pixel(screen, x, y) == 0xffffff;
            }
        }
        assertTrue(text);
        assertEquals(0, Emulator.pixel(screen, 10, 10));
    }
}
