/*
 * Enters chapter 1 stage 1 with progress set to 4 and opens the hero picker from the pause menu
 * (SOFT_LEFT, DOWN, FIRE, state -12). It checks that left wraps and that a locked hero only shows
 * a hint naming its stage. Picking an open hero swaps the class, the hero's kind and the loaded
 * images. Back in the fight, it waits until the new hero is drawn and knocks out an enemy with it.
 * The picker's choice is read by reflection from the private Byte field selectedHero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the hero picker from the pause menu: six heroes, locked ones name their stage, a pick takes over the fight. */
public class HeroPickerTest {

    @Test
    public void lockedHeroNamesItsStageOpenHeroTakesOver() throws Exception {
        GameCanvas canvas = GameDriver.startFirstStage("heropicker");
        canvas.progress = 4; // stages 1-1 to 1-4 won: heroes 0 to 3 are open
        World world = GameDriver.world();
        Overlay hero = world.units[world.playerIndex];
        GameDriver.press(GameDriver.SOFT_LEFT, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitForState(-12);
        assertEquals(0, selected(canvas));
        GameDriver.press(GameDriver.LEFT);
        assertEquals("left wraps to the sixth hero", 5, selected(canvas));
        // From hero 5, LEFT gives 4, which is locked, so FIRE only fills hintText.
        GameDriver.press(GameDriver.LEFT, GameDriver.FIRE);
        assertEquals(4, selected(canvas));
        assertTrue("hero 5 opens after stage 2-3", ((String) GameDriver.field(canvas, GameCanvas.class, "hintText")).contains("2-3"));
        // FIRE closes the hint; the picker stays open and the hero is unchanged.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(-12, GameCanvas.currentState);
        assertEquals("still the first hero", 0, BattleScreen.classIndex);

        // From 4, four RIGHTs go 5, 0, 1, 2, wrapping past the sixth hero.
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(2, selected(canvas));
        GameDriver.press(GameDriver.FIRE);
        // The pick leads to state -6, and FIRE there resumes the battle in state -7.
        GameDriver.waitForState(-6);
        assertEquals(2, BattleScreen.classIndex);
        assertEquals("the hero's type", 2, hero.kind);
        assertNotNull(Images.images[Images.find("hero4_1", -1)]);
        assertNull("the old hero's images are freed", Images.images[Images.find("hero1_1", -1)]);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-7);
        // More than 200 green pixels at the hero's screen position (world minus camera) mean the
        // new hero's images are drawn.
        GameDriver.waitFor(() -> green(hero.x - world.camera.x, hero.y - world.camera.y) > 200, 5000);
        Overlay enemy = GameDriver.enemy();
        // The enemy is moved only once the hero is in state 2, 30 px in front on the side it
        // faces.
        GameDriver.waitFor(() -> hero.state == 2, 10000);
        enemy.x = hero.x + (hero.getSide() == 0 ? 30 : -30);
        enemy.y = hero.y;
        GameDriver.attackUntilDown(enemy);
        assertEquals("the new hero fights on", 0, enemy.hp);
    }

    private static int selected(GameCanvas canvas) {
        return (Byte) GameDriver.field(canvas, GameCanvas.class, "selectedHero");
    }

    /** Pixels of hero 3's green body in the 24x32 box above the feet. */
    private static int green(int x, int y) {
        try {
            // The box is 24 px wide, centred on x, and 32 px tall ending at the feet's y.
            return GameDriver.count(x - 12, y - 32, 24, 32, 0x3CAA50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
