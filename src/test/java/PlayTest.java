/*
 * Plays stage 1 through keys, mostly by setting board and timer statics directly and then waiting
 * for the game loop to react. startQuietStage gives a test an empty board with drops held back. It
 * clears GemBoard.cells and the Game.cellSlots and Game.cellTypes grids, where -1 marks an empty
 * cell, and gems are then placed or pushed in by hand. Positions are pixels counted from
 * BattleScene.headerX and headerY, with cells 20 pixels apart and a gem sitting 2 pixels in from
 * its cell's left edge. Drawn results are checked by comparing single screen pixels against the
 * three colour constants.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playing a story stage through the host's keys, as a player would. */
public class PlayTest {
    /**
     * Expected pixel colours for the dialogue box border, the board frame and the result banner.
     */
    private static final int DIALOG_FRAME = 0xf0f0f0;
    private static final int BOARD_FRAME = 0x405070;
    private static final int BANNER = 0xe3b235;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.startToTitle();
    }

    /**
     * The canvas keeps the running stage's BattleScene in a private field, and the last test
     * expects that field to be null after the stage is left.
     */
    private static BattleScene scene() throws Exception {
        return (BattleScene) Emulator.get(Emulator.canvas(), "battleScene");
    }

    /** Starts stage 1 with an empty board and no drops for a while. */
    private static void startQuietStage() throws Exception {
        // The element list and both grids are cleared together, so the board is empty in every
        // form the game reads.
        Emulator.startStage(0);
        Emulator.holdDrops();
        GemBoard.cells.removeAllElements();
        for (int column = 0; column < Game.columns; column++) {
            for (int row = 0; row < Game.rows; row++) {
                Game.cellSlots[column][row] = -1;
                Game.cellTypes[column][row] = -1;
            }
        }
    }

    /** A gem launched just under the board's top, about to leave it. */
    private static void pushOut() {
        // The gem is placed at column 0's x (headerX + 2) at y 20 with state 3 and speed -10. The
        // tests expect it to leave the board over the top and be counted as pushed out.
        Element gem = new Element();
        gem.x = BattleScene.headerX + 2;
        gem.y = 20;
        gem.state = 3;
        gem.speed = -10;
        GemBoard.cells.addElement(gem);
    }

    /**
     * panelY 140 is where the banner comes to rest, and at that position the pixel (150, 170) lies
     * inside it.
     */
    private static void bannerSlidesDown() throws Exception {
        Emulator.waitFor("the banner slides down", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Emulator.get(BattleScene.class, "panelY")).intValue() == 140;
            }
        });
        assertEquals(BANNER, Emulator.pixel(Emulator.screen(), 150, 170));
    }

    @Test
    public void dialogueLinesStepThenPlayStarts() throws Exception {
        // openStage stops at the first dialogue line, with the opponent's box in the upper half.
        // FIRE and SOFT1 each step one line, so two presses reach lineIndex 2, whose box is in the
        // lower half.
        Emulator.openStage(0);
        assertEquals("the opponent's line sits in the upper box", DIALOG_FRAME, Emulator.pixel(Emulator.screen(), 10, 60));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT1);
        assertEquals(2, scene().lineIndex);
        int[] screen = Emulator.screen();
        assertEquals("the hero's line sits in the lower box", DIALOG_FRAME, Emulator.pixel(screen, 10, 230));
        assertFalse(Emulator.pixel(screen, 10, 60) == DIALOG_FRAME);
        // FIRE is pressed until the last index of dialogues[0]. The state is still 3 at that
        // point, and one more FIRE starts play (state 1).
        while (scene().lineIndex < BattleScene.dialogues[0].length - 1) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.assertState(3);
        Emulator.press(Emulator.FIRE);
        Emulator.assertState(1);
    }

    @Test
    public void gemsDropIntoColumnsAndStack() throws Exception {
        // With timeLimit lowered to 3, the wait looks for any column whose two lowest cells, rows
        // - 1 and rows - 2, both hold a type.
        Emulator.startStage(0);
        assertEquals("the board sits in its frame", BOARD_FRAME, Emulator.pixel(Emulator.screen(), 30, 60));
        Game.timeLimit = 3;
        Emulator.waitFor("two gems stacked in one column", new Emulator.Condition() {
            public boolean holds() {
                for (int column = 0; column < Game.columns; column++) {
                    if (Game.cellTypes[column][Game.rows - 1] >= 0 && Game.cellTypes[column][Game.rows - 2] >= 0) {
                        return true;
                    }
                }
                return false;
            }
        });
        // A dropped gem's x is headerX + column * 20 + 2. For column 1 that gives headerX + 22.
        Element gem = (Element) GemBoard.cells.elementAt(0);
        assertEquals(BattleScene.headerX + gem.column * 20 + 2, gem.x);
    }

    @Test
    public void cursorMovesRepeatsAndStaysOnTheBoard() throws Exception {
        startQuietStage();
        // The cursor starts at the left column, at headerY + rows * 20 - 40, which is its lowest
        // position. With 10 rows that would be headerY + 160.
        int left = BattleScene.headerX;
        int bottom = BattleScene.headerY + Game.rows * 20 - 40;
        assertEquals(left, GridCursor.pixelX);
        assertEquals(bottom, GridCursor.pixelY);
        // tap moves one step per press. The digit keys work like the arrows: '4' goes left, '6'
        // right, '8' down and '2' up, and both edges hold.
        Emulator.tap(Emulator.RIGHT);
        assertEquals(left + 20, GridCursor.pixelX);
        Emulator.tap('4');
        assertEquals(left, GridCursor.pixelX);
        Emulator.tap(Emulator.LEFT);
        assertEquals("the left edge holds", left, GridCursor.pixelX);
        Emulator.tap('8');
        assertEquals("the bottom holds", bottom, GridCursor.pixelY);
        // A held '2' must repeat until the cursor reaches headerY, and the extra 200 ms checks
        // that it stops there. Holding '6' for a second must likewise end at the last column, left
        // + (columns - 1) * 20.
        Emulator.hold('2');
        Emulator.waitFor("the held key repeats up to the top", new Emulator.Condition() {
            public boolean holds() {
                return GridCursor.pixelY == BattleScene.headerY;
            }
        });
        Thread.sleep(200);
        Emulator.release('2');
        assertEquals(BattleScene.headerY, GridCursor.pixelY);
        Emulator.hold('6');
        Thread.sleep(1000);
        Emulator.release('6');
        assertEquals(left + (Game.columns - 1) * 20, GridCursor.pixelX);
    }

    @Test
    public void swappingMakesALineThatClearsLaunchesAndRefills() throws Exception {
        // Column 0 has type 0 at the bottom with type 1 above it, and columns 1 and 2 have type 1
        // on the bottom row. FIRE swaps the types of the cursor's pair in column 0, which
        // completes three type-1 gems in the bottom row. The test expects combo 300, and the upper
        // element now holds type 0.
        startQuietStage();
        int bottom = Game.rows - 1;
        Element red = Emulator.placeGem(0, bottom, 0);
        Element blue = Emulator.placeGem(0, bottom - 1, 1);
        final Element b1 = Emulator.placeGem(1, bottom, 1);
        Emulator.placeGem(2, bottom, 1);
        Emulator.tap(Emulator.FIRE);
        assertEquals(300, Game.combo);
        assertEquals(0, blue.type);
        // The cleared gems must first rise above the bottom cell's y, headerY + (rows - 1) * 20 +
        // 2. They then land with state 0, a new type below 6 and no pending cells left, back in
        // the bottom row.
        Emulator.waitFor("the cleared gems fly", new Emulator.Condition() {
            public boolean holds() {
                return b1.y < BattleScene.headerY + (Game.rows - 1) * 20 + 2;
            }
        });
        Emulator.waitFor("they land back and take a new colour", new Emulator.Condition() {
            public boolean holds() {
                return b1.state == 0 && b1.type < 6 && GemBoard.pendingCells.size() == 0 && red.state == 0;
            }
        });
        assertEquals(Game.rows - 1, b1.row);
    }

    @Test
    public void enterUnderAnEmptyCellLiftsTheGemBelow() throws Exception {
        // With an empty cell above the gem at the bottom of column 0, FIRE lifts that gem, and it
        // must rise and then settle at its starting y.
        startQuietStage();
        final Element gem = Emulator.placeGem(0, Game.rows - 1, 2);
        final int start = gem.y;
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the gem rises", new Emulator.Condition() {
            public boolean holds() {
                return gem.y < start;
            }
        });
        Emulator.waitFor("and lands again", new Emulator.Condition() {
            public boolean holds() {
                return gem.state == 0;
            }
        });
        assertEquals(start, gem.y);
    }

    @Test
    public void aGemPushedOutScoresAndShrinksTheLifeBar() throws Exception {
        startQuietStage();
        // drawWidth starts equal to cellWidth, a full life bar. After one gem leaves it becomes
        // (life - 1) * 100 / life * cellWidth / 100 in integer steps. For example, life 10 and
        // cellWidth 60 give 90 * 60 / 100 = 54.
        assertEquals(BattleScene.cellWidth, BattleScene.drawWidth);
        pushOut();
        Emulator.waitFor("the gem leaves", new Emulator.Condition() {
            public boolean holds() {
                return GemBoard.cells.size() == 0;
            }
        });
        assertEquals(50, Game.combo);
        assertEquals(1, Game.pushedOut);
        assertEquals((Game.opponentLife - 1) * 100 / Game.opponentLife * BattleScene.cellWidth / 100, BattleScene.drawWidth);
        assertTrue(BattleScene.drawWidth < BattleScene.cellWidth);
    }

    @Test
    public void opponentScheduleAndChargedSkill() throws Exception {
        startQuietStage();
        // frameTimer is set just below each scheduled frame so the waits stay short. Charging
        // (state 1) comes at 300, the spell that sets waitingB and bonusLimit 11 at 600, and its
        // end with bonusLimit 9 at 990.
        BattleScene.frameTimer = 290;
        Emulator.waitFor("the opponent charges at frame 300", new Emulator.Condition() {
            public boolean holds() {
                return BattleScene.state == 1;
            }
        });
        BattleScene.frameTimer = 590;
        Emulator.waitFor("its spell at frame 600", new Emulator.Condition() {
            public boolean holds() {
                return BattleScene.waitingB;
            }
        });
        assertEquals(11, Game.bonusLimit);
        BattleScene.frameTimer = 980;
        Emulator.waitFor("the spell ends at frame 990", new Emulator.Condition() {
            public boolean holds() {
                return !BattleScene.waitingB;
            }
        });
        assertEquals(9, Game.bonusLimit);

        // gauge 1 lets the gauge run empty at once, after which the tip scrolls. Key '1' then
        // shows the panel and sets phase 2 and fallSpeed 6. Refilling to 90 brings back phase 1
        // and fallSpeed 7 and hides the panel.
        BattleScene.gauge = 1;
        Emulator.waitFor("the gauge runs empty and the tip scrolls", new Emulator.Condition() {
            public boolean holds() {
                return BattleScene.gauge == 0 && BattleScene.scrolling;
            }
        });
        Emulator.press('1');
        assertTrue(BattleScene.showPanel);
        assertEquals(2, BattleScene.phase);
        assertEquals(6, Game.fallSpeed);
        BattleScene.gauge = 90;
        Emulator.waitFor("the gauge refills", new Emulator.Condition() {
            public boolean holds() {
                return BattleScene.phase == 1;
            }
        });
        assertEquals(7, Game.fallSpeed);
        assertFalse(BattleScene.showPanel);
    }

    @Test
    public void aGemLandingInTheTopRowLosesTheRound() throws Exception {
        startQuietStage();
        // Rows 1 to rows - 1 of column 0 are filled with types 1, 0, 1 and so on. No three in the
        // column match, and only row 0 stays free.
        for (int row = 1; row < Game.rows; row++) {
            Emulator.placeGem(0, row, row % 2);
        }
        // A type 2 gem in state 6 starts above the board at y -20. It must land in row 0, which
        // loses the round (roundResult 2).
        Element gem = new Element();
        gem.type = 2;
        gem.x = BattleScene.headerX + 2;
        gem.y = -20;
        gem.state = 6;
        GemBoard.cells.addElement(gem);
        Emulator.waitFor("the round is lost", new Emulator.Condition() {
            public boolean holds() {
                return Game.roundResult == 2 && GameCanvas.inGameLoop;
            }
        });
        assertEquals(0, gem.row);
        bannerSlidesDown();
    }

    @Test
    public void pushingOutTheWholeLifeWinsTheRound() throws Exception {
        startQuietStage();
        // With pushedOut already equal to opponentLife, the gem pushed out next must win the round
        // (roundResult 1).
        Game.pushedOut = Game.opponentLife;
        pushOut();
        Emulator.waitFor("the round is won", new Emulator.Condition() {
            public boolean holds() {
                return Game.roundResult == 1 && GameCanvas.inGameLoop;
            }
        });
        bannerSlidesDown();
    }

    @Test
    public void inGameMenuResumesAndReturnsToTheTitle() throws Exception {
        startQuietStage();
        // SOFT1 in play opens the in-game menu (gameState 0, state 10), which has five rows with
        // wrapping. Both SOFT2 and row 0 resume play.
        Emulator.press(Emulator.SOFT1);
        assertEquals(0, GameCanvas.gameState);
        assertEquals(10, Emulator.menuState());
        Emulator.press(Emulator.UP);
        assertEquals("five rows, wrapping", 4, Emulator.get(GameCanvas.class, "menuIndex"));
        Emulator.press(Emulator.SOFT2);
        Emulator.assertState(1);

        Emulator.press(Emulator.SOFT1);
        Emulator.set(GameCanvas.class, "menuIndex", new Integer(0));
        Emulator.press(Emulator.FIRE);
        Emulator.assertState(1);

        // Rows 1, 2 and 4 open screens 2, 3 and 4, which are left with SOFT2, SOFT2 and FIRE. Each
        // returns to state 10, and SOFT2 then resumes play.
        int[] rows = { 1, 2, 4 };
        int[] screens = { 2, 3, 4 };
        int[] backKeys = { Emulator.SOFT2, Emulator.SOFT2, Emulator.FIRE };
        for (int i = 0; i < rows.length; i++) {
            Emulator.press(Emulator.SOFT1);
            Emulator.set(GameCanvas.class, "menuIndex", new Integer(rows[i]));
            Emulator.press(Emulator.FIRE);
            assertEquals(screens[i], Emulator.menuState());
            Emulator.press(backKeys[i]);
            assertEquals(10, Emulator.menuState());
            Emulator.press(Emulator.SOFT2);
            Emulator.assertState(1);
        }

        // Row 3 asks for confirmation in state 30, where SOFT2 answers no. Two FIREs reopen it
        // from row 3 and answer yes, which goes to the title and leaves battleScene null.
        Emulator.press(Emulator.SOFT1);
        Emulator.set(GameCanvas.class, "menuIndex", new Integer(3));
        Emulator.press(Emulator.FIRE);
        assertEquals(30, Emulator.menuState());
        Emulator.press(Emulator.SOFT2);
        assertEquals("F2 says no", 10, Emulator.menuState());
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals("Enter says yes", 6, Emulator.menuState());
        assertNull(Emulator.get(Emulator.canvas(), "battleScene"));
    }
}
