/**
 * BattleScreen's name for the integrity table in Checks.
 */
public class ValidationTable {
    public static final int[] tokens = Checks.expected;
}
