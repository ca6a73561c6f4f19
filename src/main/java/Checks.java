/**
 * The integrity table. Each guarded method returns at once unless its own constant equals the
 * entry at its index: 0-7 are GameCanvas.integrityKey0 to 7, 8-13 Fighter.CHECK_8 to 13, 14-17
 * BattleScreen.stepTokenA to D, and 18-19 Animation.validA and validB. KEYS, _BB and
 * ValidationTable.tokens are this same array under the names their readers use.
 */
public class Checks {
    public static final int[] expected = {
        63560, 7176, 2457, 18768, 39176, 42629, 19560, 39083,
        38171, 32894, 49352, 9560, 14628, 57198,
        0xfc38, 0x137b, 0xc798, 0x5748,
        39818, 22344
    };
    public static final int[] KEYS = expected;
    public static final int[] _BB = expected;
}
