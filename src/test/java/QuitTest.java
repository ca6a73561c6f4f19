/*
 * Picks 退出游戏, one up from the first main menu item, then checks that the game loop has ended and
 * the emulator holds no context for the MIDlet.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: 退出游戏 ends the MIDlet. */
public class QuitTest {

    @Test
    public void quitEndsTheMidlet() {
        Phone.startAtMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen("none", 5000);
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
    }
}
