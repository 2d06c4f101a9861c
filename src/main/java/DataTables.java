/**
 * Fixed tables read by the canvas and the battle.
 */
public final class DataTables {

    /** Grade colour by rank / 2 (ranks 0..5): plain, blue, gold. */
    public static final int[] levelColors = {0xFFFFFF, 0x7CE2FF, 0xFFD554};

    /**
     * Extra unit slots after the map units, for shots, pickups and wave units. The canvas sets 50
     * for a stage battle and 65 for the wave battle before the battle is built.
     */
    public static int bulletSlots = 50;

    /**
     * One row per stage (chapter * 4 + stage): {map id, 0, 0, countdown seconds / 10, hero class}.
     * A negative value means no countdown; its size sets the par time of the result
     * (|value| * 100 seconds), so it must be -1 or less (the result divides by |value * 10| / 3).
     */
    public static final byte[][] battleData = {
        {0, 0, 0, -2, 0},
        {3, 0, 0, -2, 0},
        {4, 0, 0, -2, 0},
        {8, 0, 0, -2, 0},
        {9, 0, 0, -2, 0},
        {12, 0, 0, -2, 0},
        {13, 0, 0, 24, 0},
        {14, 0, 0, -2, 0},
        {16, 0, 0, -3, 0},
        {17, 0, 0, -3, 0},
        {18, 0, 0, -3, 0},
        {23, 0, 0, -3, 0},
        {24, 0, 0, -3, 0},
        {25, 0, 0, 24, 0},
        {26, 0, 0, -3, 0},
        {28, 0, 0, -3, 0},
        {32, 0, 0, -3, 0},
        {35, 0, 0, 30, 0},
        {37, 0, 0, -3, 0},
        {38, 0, 0, -3, 0},
    };

    /**
     * Script slots at battle load (InputState): slot i starts at node scriptStarts[i], -1 = free. Slot 0
     * runs node 0 first. The length is the number of scripts that can run at once (the battle
     * releases dialogue slots 0..19).
     */
    public static final int[] scriptStarts = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /** Units whose highlight is cleared from world.highlightStart on when the scripted state starts. */
    public static final int highlightCount = 5;

    /** Hero class -> hero type id. */
    public static final short[] classSprites = {0, 1, 2, 3, 4, 5};

    /** A stage's map-screen cell: {x, y, w, h}, drawn 30 px lower; cell i is map slot i. */
    private static final short[][] ONE_CELL = {{58, 20, 60, 50}};

    /** Per stage: the map-screen cells, one per map slot of the stage (at most 8). */
    public static final short[][][] buttonLayouts = {
        ONE_CELL, ONE_CELL, ONE_CELL, ONE_CELL,
        ONE_CELL, ONE_CELL, ONE_CELL, ONE_CELL,
        ONE_CELL, ONE_CELL, ONE_CELL, ONE_CELL,
        ONE_CELL, ONE_CELL, ONE_CELL, ONE_CELL,
        ONE_CELL, ONE_CELL, ONE_CELL, ONE_CELL,
    };

    private static final short[][] NO_RECTS = {};

    /** Per stage: extra rects {x, y, w, h} of the map screen (paths between cells). */
    public static final short[][][] gridLayouts = {
        NO_RECTS, NO_RECTS, NO_RECTS, NO_RECTS,
        NO_RECTS, NO_RECTS, NO_RECTS, NO_RECTS,
        NO_RECTS, NO_RECTS, NO_RECTS, NO_RECTS,
        NO_RECTS, NO_RECTS, NO_RECTS, NO_RECTS,
        NO_RECTS, NO_RECTS, NO_RECTS, NO_RECTS,
    };
}
