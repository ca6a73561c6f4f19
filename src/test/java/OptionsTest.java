import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: left and right change the row picked with up and down; back returns to the menu. */
public class OptionsTest {

    private static void pressAndExpect(int key, String className, String field, Object expected) {
        Phone.press(key);
        assertEquals(expected, Phone.get(className, field));
    }

    @Test
    public void leftAndRightChangeDifficultySoundAndTime() {
        Phone.startAtMenu();
        Phone.openMenuItem(1);
        Phone.awaitScreen("runOptions", 3000);
        // difficulty 普通 -> 困难 -> 简单 (wraps) -> 困难
        assertEquals((byte) 1, Phone.get("BattleScreen", "difficulty"));
        pressAndExpect(Phone.RIGHT, "BattleScreen", "difficulty", (byte) 2);
        pressAndExpect(Phone.RIGHT, "BattleScreen", "difficulty", (byte) 0);
        pressAndExpect(Phone.LEFT, "BattleScreen", "difficulty", (byte) 2);
        // sound 开启 -> 关闭 -> 开启
        Phone.press(Phone.DOWN);
        pressAndExpect(Phone.LEFT, "MidiPlayer", "soundOn", false);
        pressAndExpect(Phone.RIGHT, "MidiPlayer", "soundOn", true);
        // time 99 -> 00 (no limit) -> 45 -> 00
        Phone.press(Phone.DOWN);
        assertEquals((byte) 99, Phone.get(Phone.canvas, "timeLimit"));
        Phone.press(Phone.RIGHT);
        assertEquals((byte) 100, Phone.get(Phone.canvas, "timeLimit"));
        Phone.press(Phone.RIGHT);
        assertEquals((byte) 45, Phone.get(Phone.canvas, "timeLimit"));
        Phone.press(Phone.LEFT);
        assertEquals((byte) 100, Phone.get(Phone.canvas, "timeLimit"));
        // the difficulty row is untouched by the other rows
        assertEquals((byte) 2, Phone.get("BattleScreen", "difficulty"));
        Phone.press(Phone.BACK);
        Phone.awaitScreen("run", 3000);
    }
}
