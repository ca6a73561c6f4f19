import org.junit.Test;

/** Job 2: up and down step through the five items and wrap; fire opens the item. */
public class MainMenuTest {

    @Test
    public void upAndDownWrapThroughTheFiveItems() {
        Phone.startAtMenu();
        // 开始游戏, up to 退出游戏, up to 游戏关于
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen("runAbout", 3000);
        Phone.press(Phone.BACK);
        Phone.awaitScreen("run", 3000);
        // 游戏关于, down to 退出游戏, 开始游戏, 游戏设置
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen("runOptions", 3000);
    }
}
