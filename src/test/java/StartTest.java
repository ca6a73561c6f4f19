import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: splash, loading and the intro; the right soft key skips into the main menu. */
public class StartTest {

    @Test
    public void rightSoftKeySkipsTheIntroAndTheMenuTakesKeys() {
        Phone.start();
        assertEquals("playIntro", Phone.screen());
        Phone.press(Phone.BACK);
        Phone.awaitScreen("run", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen("runOptions", 3000);
    }
}
