/*
 * Drives the game from its first screen until the MIDlet closes, then checks what closing stored.
 * It changes values on title row 1 and the sound screen, leaves through both exit screens, and
 * reads record 1 of the game's record store. It then zeroes the statics and reloads them with
 * loadData. The test only passes if the first three stored bytes are 2, 1 and 1, and if loadData
 * puts them back into scoreA, scoreB and selectedSlot in that order.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit screens, and the settings that closing the game stores and the next start reads. */
public class ExitTest {
    @Test
    public void exitScreensCloseTheGameAndKeepTheSettings() throws Exception {
        Emulator.start();
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(18);
        Emulator.press(Emulator.FIRE);

        // These arrow presses on state 1 are what must leave the first two stored bytes at 2 and
        // 1.
        Emulator.showMenu(6, 1);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.menuState());
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT2);
        // FIRE at the music prompt left selectedSlot at 0, and RIGHT on the sound screen flips it
        // to 1 - 0 = 1.
        Emulator.showMenu(6, 3);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT2);
        assertEquals(1, GameCanvas.selectedSlot);

        Emulator.showMenu(6, 5);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, Emulator.menuState());
        // State 4 is the first exit screen: FIRE returns to the title, and SOFT2 moves on to the
        // second exit screen, state 19.
        Emulator.press(Emulator.FIRE);
        assertEquals("Enter goes back", 6, Emulator.menuState());
        Emulator.showMenu(6, 5);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT2);
        assertEquals("the second exit screen", 19, Emulator.menuState());
        // The key is sent straight to the display. The MIDlet counts as closed once MIDletBridge
        // returns no context for it.
        Emulator.display().keyPressed(Emulator.SOFT2);
        Emulator.waitFor("the game is closed", new Emulator.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(TGameMIDlet.instance) == null;
            }
        });

        // The store is opened with createIfNecessary false, so this call throws if closing never
        // created it.
        RecordStore store = RecordStore.openRecordStore(GameStrings.recordStoreName, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(2, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals(1, in.readByte());
        store.closeRecordStore();

        // The statics are zeroed first so the asserts after loadData can only pass if the values
        // come from the store.
        GameCanvas.scoreA = 0;
        GameCanvas.scoreB = 0;
        GameCanvas.selectedSlot = 0;
        Emulator.canvas().loadData();
        assertEquals(2, GameCanvas.scoreA);
        assertEquals(1, GameCanvas.scoreB);
        assertEquals(1, GameCanvas.selectedSlot);
    }
}
