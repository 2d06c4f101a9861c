import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the hero's hp reaches 0: the hero falls, the battle ends (42, 44) and the title menu comes back. */
public class LoseStageTest {

    @Test
    public void heroFallsAndTheTitleMenuComesBack() throws Exception {
        GameCanvas canvas = GameDriver.startFirstStage("losestage");
        World world = GameDriver.world();
        Overlay hero = world.units[world.playerIndex];
        Overlay enemy = GameDriver.enemy();
        // worn down to its last hit point, the hero stands beside an enemy facing it
        hero.hp = 1;
        boolean[] seen = new boolean[54];
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.currentState == -7 && System.currentTimeMillis() < end) {
            int state = GameDriver.battleState();
            seen[Math.max(0, state)] = true;
            if (state == 41 && hero.hp > 0 && enemy.state == 2) {
                enemy.x = hero.x + 30;
                enemy.y = hero.y;
                enemy.direction = 3;
            }
            Thread.sleep(20);
        }
        assertEquals(0, hero.hp);
        GameDriver.waitForState(-6);
        assertTrue("the battle's end", seen[42] && GameDriver.battleState() == 44);
        assertTrue(!GameCanvas.inGame);
        assertNull("battle freed", GameDriver.field(GameDriver.field(null, GameCanvas.class, "battle"), BattleScreen.class, "world"));
        assertEquals("nothing won", 0, canvas.progress);
        assertEquals(-1, GameCanvas.slots[0]);
        assertEquals(0, GameCanvas.coins);
        assertEquals("main menu on its New game row", 1, canvas.selection);
    }
}
