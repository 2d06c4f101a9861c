import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: winning a stage gives the results, the rank, coins, gems and progress, saved; the fourth
 * stage of a chapter leads to the next chapter (the last stage and the ending: LevelUpTest).
 */
public class WinStageTest {

    @Test
    public void winFirstStageThenFourth() throws Exception {
        GameCanvas canvas = GameDriver.startFirstStage("winstage");
        // won as a countdown runs out: no time left to score
        BattleScreen.countdown = 0;
        GameDriver.winFight();
        assertTrue("rank written", GameCanvas.slots[0] >= 0 && GameCanvas.slots[0] <= 5);
        assertTrue(BattleScreen.kills >= 2);
        assertEquals("coins: one per kill", BattleScreen.kills, GameCanvas.coins);
        assertEquals("gems: one per counted kill", BattleScreen.eliteKills, GameCanvas.gems);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(51, GameDriver.battleState());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-13);
        assertEquals(1, canvas.progress);
        assertEquals("the stage menu on stage 2", 1, canvas.stageIndex);
        assertArrayEquals(canvas.buildSaveData(), GameCanvas.recordStore.read(2));
        assertArrayEquals(GameCanvas.slots, GameCanvas.recordStore.read(3));

        // the fourth stage of a chapter leads to the next chapter
        canvas.progress = 3;
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(-14);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-13);
        assertEquals(3, canvas.stageIndex);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameDriver.battleState() >= 41, 15000);
        GameDriver.winFight();
        GameDriver.press(GameDriver.FIRE, GameDriver.FIRE);
        GameDriver.waitForState(-14);
        assertEquals("the next chapter", 1, canvas.chapterIndex);
        assertEquals(4, canvas.progress);
    }
}
