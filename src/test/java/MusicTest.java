import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Which player plays after each key; the host has no sound device, so states are checked. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    /**
     * The array is read again on each call because the game is expected to refill it with new
     * Player objects.
     */
    private static Player menuPlayer(int index) throws Exception {
        return ((Player[]) Emulator.get(GameCanvas.class, "musicPlayers"))[index];
    }

    /**
     * A null player counts as silent, since Hud.player is null once a stage is left.
     */
    private static boolean playing(Player player) {
        return player != null && player.getState() == Player.STARTED;
    }

    private static boolean menuPlaying(int index) throws Exception {
        return playing(menuPlayer(index));
    }

    private static Player battlePlayer() throws Exception {
        return (Player) Emulator.get(Hud.class, "player");
    }

    /**
     * FIRE at the music prompt keeps selectedSlot at 0. Track 2 plays during the logo, and by
     * state 18 only track 0 plays.
     */
    @Test
    public void a_musicPromptPlaysItsTrackThenTheMenuTrack() throws Exception {
        Emulator.press(Emulator.FIRE);
        assertEquals(0, GameCanvas.selectedSlot);
        assertTrue(menuPlaying(2));
        Emulator.waitFor("the menu track after the logo", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return menuPlaying(0);
            }
        });
        assertEquals(18, Emulator.menuState());
        assertFalse(menuPlaying(1) || menuPlaying(2));

        // Choosing SOFT2 at the prompt rebuilds the players, so the wait compares track 0 against
        // the old object. The sleep gives a player time to start before the test asserts that none
        // did. selectedSlot is then set back to 0 for the later tests.
        final Player before = menuPlayer(0);
        Emulator.showMenu(5, 0);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitFor("the players are rebuilt after the logo", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return menuPlayer(0) != before && menuPlayer(2) != null;
            }
        });
        Thread.sleep(300);
        assertFalse("music off plays nothing", menuPlaying(0) || menuPlaying(1) || menuPlaying(2));
        GameCanvas.selectedSlot = 0;
    }

    @Test
    public void b_titleEntriesAndTheSoundSetting() throws Exception {
        // Title rows 0 and 1 both switch from track 0 to track 1.
        int[] entries = { 0, 1 };
        for (int i = 0; i < entries.length; i++) {
            Emulator.showMenu(6, entries[i]);
            Emulator.press(Emulator.FIRE);
            assertTrue(menuPlaying(1));
            assertFalse(menuPlaying(0));
        }
        // On the sound screen RIGHT turns music off and stops tracks 0 and 1. LEFT turns it back
        // on, which restarts the title track.
        Emulator.showMenu(6, 3);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        assertFalse(menuPlaying(0) || menuPlaying(1));
        Emulator.press(Emulator.LEFT);
        assertTrue(menuPlaying(0));

        // SOFT1 in play opens the in-game menu, and its row 1 is the same sound screen (state 2).
        // There the setting stops and starts the battle track instead, and two RIGHTs leave it on.
        Emulator.startStage(0);
        Emulator.press(Emulator.SOFT1);
        Emulator.set(GameCanvas.class, "menuIndex", new Integer(1));
        Emulator.press(Emulator.FIRE);
        assertEquals(2, Emulator.menuState());
        assertTrue(playing(battlePlayer()));
        Emulator.press(Emulator.RIGHT);
        assertFalse("sound off stops the battle track", playing(battlePlayer()));
        Emulator.press(Emulator.RIGHT);
        assertTrue(playing(battlePlayer()));
        Emulator.press(Emulator.SOFT2);
    }

    @Test
    public void c_aStagePlaysTheBattleTrackUntilItIsLeft() throws Exception {
        // openStage stops at the dialogue, where Hud.mode is 1. FIRE steps through it while
        // gameState is 3, and the battle track plays throughout.
        Emulator.openStage(0);
        assertEquals(1, Hud.mode);
        assertTrue("the dialogue screen plays the battle track", playing(battlePlayer()));
        while (GameCanvas.gameState == 3) {
            Emulator.press(Emulator.FIRE);
        }
        assertTrue(playing(battlePlayer()));
        // Row 3 of the in-game menu leaves the stage once two FIREs open and confirm it. That
        // closes Hud.player, sets Hud.mode back to 0 and returns to the title with track 0.
        Emulator.press(Emulator.SOFT1);
        Emulator.set(GameCanvas.class, "menuIndex", new Integer(3));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, Emulator.menuState());
        assertNull("leaving the stage closes it", battlePlayer());
        assertEquals(0, Hud.mode);
        assertTrue(menuPlaying(0));

        // A round is ended by setting roundResult (2 for lost, 1 for won) with inGameLoop true,
        // and SOFT1 passes the result. A lost round needs one more FIRE to reach the title, while
        // a won round goes to the stage select (state 0).
        Emulator.startStage(0);
        Game.roundResult = 2;
        GameCanvas.inGameLoop = true;
        Emulator.press(Emulator.SOFT1);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, Emulator.menuState());
        assertNull(battlePlayer());
        assertTrue("the menu track comes back after a lost round", menuPlaying(0));

        Emulator.startStage(0);
        Game.roundResult = 1;
        GameCanvas.inGameLoop = true;
        Emulator.press(Emulator.SOFT1);
        assertEquals(0, Emulator.menuState());
        assertTrue("and after a won round", menuPlaying(0));
    }

    @Test
    public void d_hidingPausesTheMusicAndAKeyResumesIt() throws Exception {
        // Showing a Form hides the canvas. The test waits for the static paused flag and expects
        // the title track to stop.
        Display display = Display.getDisplay(TGameMIDlet.instance);
        Emulator.showMenu(6, 0);
        assertTrue(menuPlaying(0));
        display.setCurrent(new Form("call"));
        Emulator.waitFor("the game is hidden", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) Emulator.get(GameCanvas.class, "paused")).booleanValue();
            }
        });
        assertFalse(menuPlaying(0));
        display.setCurrent(Emulator.canvas());
        // After the canvas is shown again, the music stays off and the pixel at (10, 10) is 0.
        // Only a key press clears paused and restarts track 0.
        Emulator.settle();
        int[] screen = Emulator.screen();
        assertEquals(0, Emulator.pixel(screen, 10, 10));
        Emulator.press(Emulator.FIRE);
        assertFalse(((Boolean) Emulator.get(GameCanvas.class, "paused")).booleanValue());
        assertTrue(menuPlaying(0));

        // Hiding the canvas during play instead moves to the in-game menu (gameState 0, state 10)
        // and closes the battle player. The first key after returning must start the battle track
        // again while the menu state stays 10.
        Emulator.startStage(0);
        assertTrue(playing(battlePlayer()));
        display.setCurrent(new Form("call"));
        Emulator.waitFor("play goes to the in-game menu", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return GameCanvas.gameState == 0 && Emulator.menuState() == 10;
            }
        });
        assertNull("the battle track closes", battlePlayer());
        display.setCurrent(Emulator.canvas());
        Emulator.settle();
        Emulator.press(Emulator.SOFT1);
        assertTrue(playing(battlePlayer()));
        assertEquals(10, Emulator.menuState());
    }
}
