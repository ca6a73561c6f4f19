import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: character select, the opponent it chooses, VS, then the battle. */
public class SelectTest {

    @BeforeClass
    public static void start() {
        Phone.startAtMenu();
    }

    @Test
    public void pickedFighterAndChosenOpponentReachTheBattle() {
        Phone.openMenuItem(0);
        Phone.awaitScreen("runSelectMid", 10000);
        // left wraps from the first fighter to the fifth, then steps to the fourth (type 3)
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen("runBattle", 15000);
        // the opponent is the first other fighter from index 1 up
        assertEquals((byte) 3, Phone.get("BattleScreen", "playerType"));
        assertEquals((byte) 1, Phone.get("BattleScreen", "opponentType"));
        Phone.await("the fighters in place", () -> Phone.battleState() == Phone.SKILL_MENU
            || Phone.battleState() == Phone.ROUND_START, 15000);
        int[] frame = Phone.frame();
        // a shadow is the fighter's width from Fighter.init plus 6, give or take the arc's edge
        // pixel: type 3 is 30 wide, type 1 20
        assertEquals(30 + 6, Phone.shadowWidth(frame, 0, Phone.WIDTH / 2), 1);
        assertEquals(20 + 6, Phone.shadowWidth(frame, Phone.WIDTH / 2, Phone.WIDTH), 1);
        Phone.press(Phone.FIRE);
        Phone.awaitState(Phone.FIGHT, 10000);
        Phone.forfeit();
    }

    @Test
    public void backWhilePickingReturnsToTheMenu() {
        Phone.openMenuItem(0);
        Phone.awaitScreen("runSelectMid", 10000);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.BACK);
        Phone.awaitScreen("run", 10000);
    }
}
