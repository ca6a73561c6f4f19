/*
 * Pauses a running fight with the back key and checks both ways out of the pause menu. Both tests
 * share one MIDlet started before the class, and each leaves through forfeit at the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: the right soft key pauses the battle into its menu. */
public class PauseTest {

    @BeforeClass
    public static void start() {
        Phone.startAtMenu();
    }

    @Test
    public void continueResumesTheSameBattle() {
        Phone.startFight(99);
        Phone.hitOpponent();
        // Lets the bar settle after the hit before its length is recorded for the comparison after
        // resuming.
        Phone.sleep(600);
        int bar = Phone.opponentHealthBar(Phone.frame());
        Phone.press(Phone.BACK);
        Phone.awaitScreen("runPauseMenu", 5000);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen("runBattle", 5000);
        assertEquals(Phone.FIGHT, Phone.battleState());
        assertEquals(bar, Phone.opponentHealthBar(Phone.frame()));
        Phone.forfeit();
    }

    @Test
    public void backToMainMenuForfeitsTheMatch() {
        Phone.startFight(99);
        Phone.forfeit();
        assertEquals((byte) 0, Phone.get("BattleScreen", "winCount"));
        // the next game starts with a new pick
        Phone.openMenuItem(0);
        Phone.awaitScreen("runSelectMid", 10000);
    }
}
