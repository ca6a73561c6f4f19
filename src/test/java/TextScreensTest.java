import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 4 and 5: 游戏帮助 scrolls GameUtils.helpText 6 px a frame and 游戏关于 scrolls
 * GameUtils.contactText 5 px a frame while down is held; back returns to the menu.
 */
public class TextScreensTest {

    @BeforeClass
    public static void start() {
        Phone.startAtMenu();
    }

    /** White pixels a row in the text window, leaving out the rows the background dots cross. */
    private static int[] textRows(int[] frame) {
        int[] rows = new int[140];
        for (int i = 0; i < rows.length; i++) {
            int y = 30 + i;
            boolean dots = y == 80 || y == 81;
            rows[i] = dots ? -1 : Phone.count(frame, 0xFFFFFF, y, 20, 166);
        }
        return rows;
    }

    /** How far the text moved up between two frames, or -1 if no shift matches. */
    private static int shiftUp(int[] before, int[] after) {
        for (int shift = 1; shift < 100; shift++) {
            boolean match = true;
            for (int i = 0; i + shift < before.length && match; i++) {
                match = before[i + shift] == -1 || after[i] == -1 || after[i] == before[i + shift];
            }
            if (match) {
                return shift;
            }
        }
        return -1;
    }

    private static void scrollsAndGoesBack(int item, String screen, int step) {
        Phone.openMenuItem(item);
        Phone.awaitScreen(screen, 3000);
        int[] before = textRows(Phone.frame());
        Phone.sleep(300);
        assertArrayEquals("the text stays put without a key", before, textRows(Phone.frame()));
        Phone.hold(Phone.DOWN, 200);
        Phone.sleep(200);
        int shift = shiftUp(before, textRows(Phone.frame()));
        assertEquals("moved by whole steps of " + step + " px: " + shift, 0, shift % step);
        Phone.press(Phone.BACK);
        Phone.awaitScreen("run", 3000);
    }

    @Test
    public void helpScrollsWithDownAndBackReturns() {
        scrollsAndGoesBack(2, "runHelp", 6);
    }

    @Test
    public void aboutScrollsWithDownAndBackReturns() {
        scrollsAndGoesBack(3, "runAbout", 5);
    }
}
