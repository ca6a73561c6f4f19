/*
 * Drives fights through Phone and reads the opponent's health bar and round marks from captured
 * frames. Both tests share one MIDlet started before the class, so each ends by forfeiting to
 * bring back the main menu the next test starts from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: the fight against the AI, with its health bars, KO and round marks. */
public class BattleTest {

    @BeforeClass
    public static void start() {
        Phone.startAtMenu();
    }

    @Test
    public void playersAttackLowersTheOpponentsHealth() {
        Phone.startFight(99);
        assertEquals(68, Phone.opponentHealthBar(Phone.frame()));
        Phone.hitOpponent();
        int bar = Phone.opponentHealthBar(Phone.frame());
        // The bar must shrink from its full 68 px but stay longer than 1 px, the length it has at
        // health 1.
        assertTrue("health bar " + bar, bar > 1 && bar < 68);
        Phone.forfeit();
    }

    @Test
    public void knockOutEndsTheRoundAndCreditsIt() {
        Phone.startFight(99);
        Phone.knockOutOpponent();
        assertEquals(Phone.KO, Phone.battleState());
        Phone.awaitState(Phone.READY, 20000);
        int[] frame = Phone.frame();
        assertTrue(Phone.playerMark(frame));
        assertFalse(Phone.opponentMark(frame));
        Phone.awaitFight();
        assertEquals("the next round starts at full health", 68, Phone.opponentHealthBar(Phone.frame()));
        Phone.forfeit();
    }
}
