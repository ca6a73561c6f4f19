import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: '7' held four frames, then '9', sets the opponent's health to 1. */
public class SecretComboTest {

    @Test
    public void sevenHeldThenNineLeavesTheOpponentAtOneHealth() {
        Phone.startAtMenu();
        Phone.startFight(99);
        // '9' alone, or '7' alone, does nothing
        Phone.press(Phone.NINE);
        Phone.hold(Phone.SEVEN, 400);
        Phone.sleep(200);
        assertEquals(68, Phone.opponentHealthBar(Phone.frame()));
        Phone.secretCombo();
        Phone.await("the opponent at 1 health", () -> Phone.opponentHealthBar(Phone.frame()) == 1, 3000);
        Phone.forfeit();
    }
}
