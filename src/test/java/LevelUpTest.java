import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3 from a save: a hero with levels 10 and 10, both counters just below their caps, and the
 * summon that coins and gems open wins the last stage; its results raise both levels with the
 * popup, the ending follows, and the next start reads the new levels back.
 */
public class LevelUpTest {
    private static final String HOME = "levelup";

    @Test
    public void lastStageFromASaveRaisesBothLevels() throws Exception {
        GameCanvas canvas = GameDriver.start(HOME, true);
        GameDriver.waitForState(-3);
        // an earlier run's save, read on leaving the sound prompt: the volume, then record 2 in
        // buildSaveData's layout (coins 1500, gems 600, progress 19, levels 10 and 10)
        SaveStore store = new SaveStore("GameName");
        store.write(1, new byte[2]);
        store.write(2, save(1500, 600, 19, 10, 9990, 10, 15990));
        GameDriver.toMenu(false);
        // Continue opens chapter 5 on stage 4; coins + gems over 2000 open summon 2 (row 1)
        continueToStages();
        assertEquals(3, canvas.stageIndex);
        GameDriver.press(GameDriver.UP, GameDriver.FIRE);
        GameDriver.waitForState(-16);
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE, GameDriver.FIRE);
        GameDriver.waitForState(-13);
        assertEquals(2, BattleScreen.summon);
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.toFight();
        World world = GameDriver.world();
        Overlay hero = world.units[world.playerIndex];
        assertEquals("health 80 + 20 per level, 50 more with the summon", 330, hero.maxHp);
        assertEquals("the enemies grow with the stage (phase 19)", 50 + 16 * 19, GameDriver.enemy().maxHp);
        // with the summon the meter holds 150: a hit taken adds to it past 100
        assertEquals(150, BattleScreen.meterMax);
        BattleScreen.meter = 100;
        int hp = hero.hp;
        Overlay enemy = GameDriver.enemy();
        long end = System.currentTimeMillis() + 20000;
        while (hero.hp == hp && System.currentTimeMillis() < end) {
            if (enemy.state == 2) {
                enemy.x = hero.x + 30;
                enemy.y = hero.y;
                enemy.direction = 3;
            }
            Thread.sleep(20);
        }
        assertTrue("meter " + BattleScreen.meter, hero.hp < hp && BattleScreen.meter > 100);

        GameDriver.winFight();
        assertTrue(GameCanvas.slots[19] >= 0);
        int bonus = BattleScreen.experienceEarned;
        assertTrue(bonus > 10);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(51, GameDriver.battleState());
        assertEquals(11, BattleScreen.heroLevel);
        assertEquals(9990 + bonus - 10000, BattleScreen.heroExperience);
        assertEquals(11, BattleScreen.skillLevel);
        assertEquals(15990 + bonus - 16000, BattleScreen.skillExperience);
        assertEquals("no popup yet", 0, popup());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(51, GameDriver.battleState());
        assertTrue("the popup's header", popup() > 20);
        assertEquals("both levels rose: no message line", 0, GameDriver.count(20, 118, 136, 14, 0xFFFFFF));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the ending", 43, GameDriver.battleState());
        assertEquals(20, canvas.progress);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-6);
        assertTrue(!GameCanvas.inGame);
        GameDriver.runChild(LevelUpTest.class, "nextStart");
    }

    /** The next start (a child JVM) reads the raised levels back from record 2; the next battle's hero has them. */
    static void nextStart() throws Exception {
        GameDriver.start(HOME, false);
        GameDriver.toMenu(false);
        assertEquals(11, BattleScreen.heroLevel);
        assertEquals(11, BattleScreen.skillLevel);
        continueToStages();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameDriver.battleState() == 45, 15000);
        World world = GameDriver.world();
        assertEquals("health 80 + 20 per level", 300, world.units[world.playerIndex].maxHp);
        assertEquals("power 4 + bonusFor(level - 1)", 34, world.units[world.playerIndex].power);
    }

    /** From the main menu with progress: Continue, then the chapter it opens, to the stage menu. */
    private static void continueToStages() throws InterruptedException {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-14);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-13);
    }

    private static byte[] save(int coins, int gems, int progress, int level, int counter, int level2, int counter2) {
        byte[] data = new byte[20];
        System.arraycopy(Hud.toBytes(coins), 0, data, 0, 4);
        System.arraycopy(Hud.toBytes(gems), 0, data, 4, 4);
        data[8] = (byte) progress;
        data[9] = (byte) level;
        System.arraycopy(Hud.toBytes(counter), 0, data, 10, 4);
        data[14] = (byte) level2;
        System.arraycopy(Hud.toBytes(counter2), 0, data, 15, 4);
        return data;
    }

    /** White pixels in the band of the popup's header line (y 90), inside the frame. */
    private static int popup() throws Exception {
        return GameDriver.count(20, 90, 136, 14, 0xFFFFFF);
    }
}
