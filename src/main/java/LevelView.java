/**
 * The battle camera. x and y are the map position drawn at the screen's top
 * left corner. The map shows in the band between the HUD bars, from screen y
 * 32 down, height pixels tall; a map narrower than the screen or shorter than
 * the band is centred in it (the battle's letterbox covers the rest).
 */
public final class LevelView {

    /** Screen width */
    private static final int WIDTH = 176;
    /** Screen y where the band between the HUD bars starts */
    private static final int TOP = 32;
    /** The point kept in the middle of the band lies this far above a unit's feet */
    private static final int BODY = 20;
    /** Level the camera looks at */
    private World world;
    /** Map position at the screen's top left corner */
    public int x,  y;
    /** Height of the band the map shows in */
    public int height = 156;
    /** Limits of x and y on this map */
    private int minX,  maxX,  minY,  maxY;

    public LevelView(World world) {
        this.world = world;
    }

    /** Sets the limits for the loaded map and places the camera on the player. */
    public final void build() {
        int mapWidth = world.mapWidth << world.widthShift;
        int mapHeight = world.mapHeight << world.heightShift;
        if (mapWidth < WIDTH) {
            minX = -((WIDTH - mapWidth) >> 1);
            maxX = minX;
        } else {
            minX = 0;
            maxX = mapWidth - WIDTH;
        }
        if (mapHeight < height) {
            minY = -(TOP + ((height - mapHeight) >> 1));
            maxY = minY;
        } else {
            minY = -TOP;
            maxY = mapHeight - height - TOP;
        }
        focusOn(world.playerIndex);
    }

    /** Follows the player (once a frame). */
    public final void update() {
        focusOn(world.playerIndex);
    }

    /**
     * Centres the camera on a unit, within the map's limits.
     *
     * @param unit Index of the unit in world.units
     */
    public final void focusOn(int unit) {
        x = world.units[unit].x - (WIDTH >> 1);
        y = world.units[unit].y - BODY - TOP - (height >> 1);
        if (x < minX) {
            x = minX;
        } else if (x > maxX) {
            x = maxX;
        }
        if (y < minY) {
            y = minY;
        } else if (y > maxY) {
            y = maxY;
        }
    }
}
