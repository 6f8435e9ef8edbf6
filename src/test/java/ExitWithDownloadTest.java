/*
 * Checks the other way out of the second exit screen. FIRE there, unlike SOFT2, must close the
 * MIDlet and also leave a page request with the host.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Enter on the second exit screen asks for the download page, then closes the game. */
public class ExitWithDownloadTest {
    @Test
    public void enterOpensTheDownloadPageAndCloses() throws Exception {
        Emulator.startToTitle();
        Emulator.showMenu(6, 5);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT2);
        assertEquals(19, Emulator.menuState());
        Emulator.display().keyPressed(Emulator.FIRE);
        Emulator.waitFor("the game is closed", new Emulator.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(TGameMIDlet.instance) == null;
            }
        });
        // The request is awaited after the close, and the exact size of 1 means a second request
        // would make the wait fail.
        Emulator.waitFor("the host's page request", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.requests.size() == 1;
            }
        });
    }
}
