/**
 * Tables of the main menu: the rolling balls' offset steps and start frames, and for each start
 * (with or without the continue item) the item actions and the first item's y.
 */
public final class MenuTables {

    public static final int[] stepsA = {1, 1, 2, 1, 0, -1, 1, 2, 1, 3};

    public static final int[] stepsB = {2, 1, 1, 0, 1, 2, 1, 1, -1};

    public static final int[] startFrames = {1, 2, 3, 5, 6, 9, 10, 11, 13, 14};

    /**
     * Row 0 holds action 0 as an extra item, so its first item sits 9 pixels higher: 107 against
     * 116.
     */
    public static final int[][] actions = {{0, 1, 2, 3, 4, 5}, {1, 2, 3, 4, 5}};

    public static final int[] startY = {107, 116};
}
