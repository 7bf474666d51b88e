/**
 * Lengths of the two font maps, the selection screen's arrow positions, and the computer
 * opponent's strength for each level.
 */
public final class AnimTables {

    public static final int smallGlyphCount = 82;

    public static final int menuGlyphCount = 32;

    /**
     * Pixel x of the selection screen's two arrows; 22 and 194 sit near the left and right edges
     * of a 240-pixel screen.
     */
    public static final int[] arrowX = {22, 194};

    // Trial shots are speeds*5 angle units apart: a finer search for a stronger opponent.
    public static final int[] speeds = {6, 5, 4, 4, 3, 3, 2};

    // The human's miss rate, in percent, above which the opponent's aim gets jitter.
    public static final int[] thresholds = {20, 30, 40, 50, 60, 70, 80};

    // The most the jitter turns the opponent's aim, in angle units (5 to a degree).
    public static final int[] jitter = {40, 32, 26, 20, 15, 10, 5};
}
