import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the stage's opening talk (45) from its script, then the map screen (52) on key 9 (#). */
public class MapScreenTest {
    private static final int HASH = 35;

    @Test
    public void talkThenMapScreenAndBack() throws Exception {
        GameDriver.startToMenu("mapscreen", false);
        GameDriver.enterFirstStage();
        // script node 0 of stage 1 is a talk: four lines of dialogue row 0
        GameDriver.waitFor(() -> GameDriver.battleState() == 45, 15000);
        Object battle = GameDriver.field(null, GameCanvas.class, "battle");
        World world = GameDriver.world();
        Overlay enemy = GameDriver.enemy();
        int enemyX = enemy.x;
        int enemyY = enemy.y;
        assertEquals(0, GameDriver.field(battle, BattleScreen.class, "dialogueRow"));
        int lines = 0;
        for (int i = 0; i < 30 && GameDriver.battleState() == 45; i++) {
            assertTrue("the fight waits for the talk", enemy.x == enemyX && enemy.y == enemyY);
            lines = Math.max(lines, (Integer) GameDriver.field(battle, BattleScreen.class, "dialogueEntry") + 1);
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals("the row's lines", BattleRules.dialogueScripts[0].length, lines);
        // the script goes on with node 1: the controls help (47), then the fight
        GameDriver.waitFor(() -> GameDriver.battleState() == 47, 2000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameDriver.battleState() == 41, 3000);

        GameDriver.press(HASH);
        assertEquals(52, GameDriver.battleState());
        // stage 1 has one map cell, the current one, filled with the selection colour
        assertTrue(GameDriver.count(62, 54, 50, 40, 0x8DFF76) > 1500);
        GameDriver.press(HASH);
        assertEquals(41, GameDriver.battleState());
        GameDriver.press(HASH, GameDriver.SOFT_RIGHT);
        assertEquals(41, GameDriver.battleState());
        assertTrue("the same battle goes on", world == GameDriver.world());
    }
}
