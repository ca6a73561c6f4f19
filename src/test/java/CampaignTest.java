import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: after a won match the next opponent follows by itself; a lost one ends the run. */
public class CampaignTest {

    @BeforeClass
    public static void start() {
        Phone.startAtMenu();
    }

    @Test
    public void twoRoundsWonEndTheMatchAndTheNextOpponentFollows() {
        Phone.startFight(99);
        Phone.knockOutOpponent();
        Phone.awaitFight();
        Phone.knockOutOpponent();
        // no key: the picker chooses the next opponent and the next battle starts
        Phone.awaitScreen("runSelectMid", 20000);
        Phone.awaitFight();
        assertEquals((byte) 1, Phone.get("BattleScreen", "winCount"));
        assertEquals((byte) 0, Phone.get("BattleScreen", "playerType"));
        assertEquals((byte) 2, Phone.get("BattleScreen", "opponentType"));
        int[] frame = Phone.frame();
        assertFalse(Phone.playerMark(frame));
        assertEquals(68, Phone.opponentHealthBar(frame));
        Phone.forfeit();
    }

    @Test
    public void roundsLostOnTimeEndTheMatchInTheMainMenu() {
        // a near-end clock: one second a round
        Phone.startFight(1);
        Phone.awaitState(Phone.TIME_UP, 10000);
        // equal health on time counts for the opponent
        Phone.awaitState(Phone.READY, 15000);
        assertTrue(Phone.opponentMark(Phone.frame()));
        Phone.awaitState(Phone.TIME_UP, 15000);
        Phone.awaitScreen("run", 20000);
        assertEquals((byte) 0, Phone.get("BattleScreen", "winCount"));
    }
}
