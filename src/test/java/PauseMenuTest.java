/*
 * Pauses a running battle, checks that the enemies stand still and that resuming keeps the very
 * same battle and world objects, then opens each row of the pause menu and backs out of it, and
 * finally quits to the title. Each row is reached by counting DOWN presses from Resume, one for
 * the hero picker up to four for quitting, so the counts expect the menu to be back on Resume each
 * time it reopens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: the pause menu over the fight: resume, hero picker, volume, help, and quitting the battle. */
public class PauseMenuTest {

    @Test
    public void pauseResumeVisitEachRowThenQuit() throws Exception {
        GameCanvas canvas = GameDriver.startFirstStage("pausemenu");
        Object battle = GameDriver.field(null, GameCanvas.class, "battle");
        World world = GameDriver.world();
        Overlay enemy = GameDriver.enemy();

        // The left soft key during the fight opens the pause menu, which keeps inGame set.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForState(-6);
        assertTrue(GameCanvas.inGame);
        assertEquals("on Resume", 0, canvas.selection);
        // The red bar is a 40 by 2 strip, 80 pixels; more than 60 of them in that colour means the
        // fight is still painted under the menu.
        assertTrue("the fight is drawn behind it: the hero's hp bar", GameDriver.count(19, 198, 40, 2, 0xFD0200) > 60);
        int x = enemy.x;
        int y = enemy.y;
        // If the fight kept updating while paused, half a second would be enough for the enemy to
        // move.
        Thread.sleep(500);
        assertTrue("the fight stands still", enemy.x == x && enemy.y == y);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-7);
        assertSame(battle, GameDriver.field(null, GameCanvas.class, "battle"));
        assertSame(world, GameDriver.world());
        assertEquals(41, GameDriver.battleState());
        // Either movement or a dead enemy ends the wait, so a kill during the fight cannot stall
        // it.
        GameDriver.waitFor(() -> enemy.x != x || enemy.y != y || enemy.hp == 0, 5000);

        GameDriver.press(GameDriver.SOFT_LEFT, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitForState(-12);
        // The right soft key backs out of the hero picker.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(-6);
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitForState(2);
        // The volume screen is left with the left soft key; VolumeAndChallengeTest shows the right
        // one does not leave it.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForState(-6);
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitForState(1);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(-6);
        assertTrue("still the pause menu", GameCanvas.inGame);

        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        // Quitting asks for confirmation first (-8).
        GameDriver.waitForState(-8);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-6);
        assertTrue("the title menu", !GameCanvas.inGame);
        assertNull("battle freed", GameDriver.field(battle, BattleScreen.class, "world"));
        // With no progress the title menu skips Continue, so it lands on New game, row 1.
        assertEquals(1, canvas.selection);
    }
}
