/*
 * Walks the title menu (state 6) and the screens it opens, checking menu states and cursor fields
 * of the canvas. The game is started once for the whole class. Each test first puts the title up
 * at a chosen row with showMenu, so no test depends on where another one left off. Private fields
 * such as menuIndex and subIndex are read and written by reflection through the emulator's get and
 * set.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu screens, from the music prompt to the help pages. */
public class MenuTest {
    /**
     * Goes from the music prompt (state 5) through the logo (15) to the screen that waits for a
     * key (18), and from there to the title. SOFT2 at the prompt is what leaves selectedSlot at 1.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
        assertEquals(5, Emulator.menuState());
        Emulator.press(Emulator.SOFT2);
        assertEquals("F2 starts with music off", 1, GameCanvas.selectedSlot);
        assertEquals("the logo plays", 15, Emulator.menuState());
        Emulator.waitForMenu(18);
        Emulator.press(Emulator.FIRE);
        assertEquals("any key opens the title", 6, Emulator.menuState());
    }

    @Test
    public void titleCursorWrapsOverSixEntries() throws Exception {
        // The title has six rows, 0 to 5. UP from 0 wraps to 5, and two DOWNs go 5 to 0 to 1.
        Emulator.showMenu(6, 0);
        Emulator.press(Emulator.UP);
        assertEquals(5, Emulator.get(GameCanvas.class, "menuIndex"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.get(GameCanvas.class, "menuIndex"));
        Emulator.screen();
    }

    @Test
    public void storyPagesThenStageSelectAndBack() throws Exception {
        // Row 0 opens the story (state 13). Its pages advance with no key pressed, so storyIndex
        // moves from 0 to 1 while the test only waits.
        Emulator.showMenu(6, 0);
        Emulator.press(Emulator.FIRE);
        assertEquals(13, Emulator.menuState());
        assertEquals(0, Emulator.get(Emulator.canvas(), "storyIndex"));
        Emulator.waitFor("the second page", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Emulator.get(Emulator.canvas(), "storyIndex")).intValue() == 1;
            }
        });
        // screen() is called inside the condition so that the last page is drawn while the state
        // changes under it. The stage select is gameState 0 with menu state 0.
        Emulator.waitFor("the stage select, the last page drawn while it is held", new Emulator.Condition() {
            public boolean holds() throws Exception {
                Emulator.screen();
                return GameCanvas.gameState == 0 && Emulator.menuState() == 0;
            }
        });
        Emulator.press(Emulator.SOFT2);
        assertEquals("F2 on the stage select goes back", 6, Emulator.menuState());

        // A second run checks that SOFT2 on the first story page skips straight to the stage
        // select.
        Emulator.showMenu(6, 0);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT2);
        assertEquals("F2 skips the story", 0, Emulator.menuState());
        Emulator.screen();
    }

    @Test
    public void moreGamesAsksTheHostForTheDownloadPage() throws Exception {
        // Row 2 opens state 20. FIRE there must add a request, which is counted against the size
        // taken beforehand because earlier tests may already have added entries.
        Emulator.showMenu(6, 2);
        Emulator.press(Emulator.FIRE);
        assertEquals(20, Emulator.menuState());
        int before = Emulator.requests.size();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the host's page request", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.requests.size() > before;
            }
        });
        // The newest request must contain the download page's address.
        assertTrue(((String) Emulator.requests.lastElement()).indexOf("http://portal.example/download") >= 0);
        Emulator.press(Emulator.SOFT2);
        assertEquals(6, Emulator.menuState());
    }

    @Test
    public void soundScreenSwitchesMusicAndGoesBack() throws Exception {
        // Each of FIRE, SOFT1 and SOFT2 is tried once as the key that leaves the sound screen,
        // starting from the title on every pass. RIGHT flips selectedSlot between 0 and 1 (1 -
        // slot), and LEFT flips it back.
        int[] backKeys = { Emulator.FIRE, Emulator.SOFT1, Emulator.SOFT2 };
        for (int i = 0; i < backKeys.length; i++) {
            Emulator.showMenu(6, 3);
            Emulator.press(Emulator.FIRE);
            assertEquals(2, Emulator.menuState());
            int slot = GameCanvas.selectedSlot;
            Emulator.press(Emulator.RIGHT);
            assertEquals(1 - slot, GameCanvas.selectedSlot);
            Emulator.press(Emulator.LEFT);
            assertEquals(slot, GameCanvas.selectedSlot);
            Emulator.press(backKeys[i]);
            assertEquals(6, Emulator.menuState());
        }
    }

    @Test
    public void helpRowsOpenTheirPagesAndGoBack() throws Exception {
        // The help screen (state 3) has four rows. UP from row 0 wraps to row 3, and DOWN wraps
        // row 3 back to 0.
        Emulator.showMenu(6, 4);
        Emulator.press(Emulator.FIRE);
        assertEquals(3, Emulator.menuState());
        Emulator.press(Emulator.UP);
        assertEquals("up wraps to the last row", 3, Emulator.get(GameCanvas.class, "subIndex"));
        Emulator.press(Emulator.DOWN);
        assertEquals(0, Emulator.get(GameCanvas.class, "subIndex"));
        // Rows 0, 1 and 2 open pages 8, 7 and 9, and SOFT2 leaves each one. subIndex is set
        // directly rather than reached by stepping.
        int[] pages = { 8, 7, 9 };
        for (int row = 0; row < pages.length; row++) {
            Emulator.set(GameCanvas.class, "subIndex", new Integer(row));
            Emulator.press(Emulator.FIRE);
            assertEquals(pages[row], Emulator.menuState());
            Emulator.screen();
            Emulator.press(Emulator.SOFT2);
            assertEquals(3, Emulator.menuState());
        }
        // One DOWN from row 2 reaches row 3, which returns to the title instead of opening a page.
        Emulator.set(GameCanvas.class, "subIndex", new Integer(2));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("the fourth row goes back to the title", 6, Emulator.menuState());
    }

    @Test
    public void touchAtTheBottomActsAsSoftKeys() throws Exception {
        // All three touches are at y 305, near the bottom edge. x 30 acts like the left soft key
        // and opens row 2's screen, x 100 is ignored, and x 200 acts like the right soft key.
        Emulator.showMenu(6, 2);
        Emulator.touch(30, 305);
        assertEquals("bottom left confirms", 20, Emulator.menuState());
        Emulator.touch(100, 305);
        assertEquals("the middle does nothing", 20, Emulator.menuState());
        Emulator.touch(200, 305);
        assertEquals("bottom right goes back", 6, Emulator.menuState());
    }
}
