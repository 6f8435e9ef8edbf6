import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Test
    public void musicPromptThenLogoThenTitle() throws Exception {
        assertEquals(5, Emulator.menuState());
        Emulator.press(Emulator.SOFT2);
        assertEquals(15, Emulator.menuState());
        Emulator.waitForMenu(18);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, Emulator.menuState());
    }
}
