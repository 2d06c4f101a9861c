import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Job 1: chapter 1 stage 1 from its loading steps (40) to the fight (41): walk, camera, enemies, attack, special. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageBattleTest {
    private static final int STAR = 42;
    private static World world;
    private static Overlay hero;

    @BeforeClass
    public static void startTheFirstStage() throws Exception {
        GameDriver.startToMenu("stagebattle", false);
        GameDriver.enterFirstStage();
        // the loading steps (40) hand over to the fight, whose script opens the stage's talk
        GameDriver.waitFor(() -> GameDriver.battleState() == 40, 5000);
        GameDriver.toFight();
        world = GameDriver.world();
        hero = world.units[world.playerIndex];
    }

    @Test
    public void a_heroWalksCameraFollowsEnemiesComeAndHit() throws Exception {
        assertEquals("map of stage 1", 0, BattleScreen.mapId);
        assertEquals("hero and two enemies", 3, world.unitCount);
        int startX = hero.x;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameDriver.RIGHT);
        try {
            GameDriver.waitFor(() -> hero.x > startX + 50 && world.camera.x > 0, 5000);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameDriver.RIGHT);
        }
        // the hero (blue body) is drawn where the camera puts it
        GameDriver.waitFor(() -> blue(hero.x - world.camera.x, hero.y - world.camera.y) > 200, 5000);

        Overlay enemy = GameDriver.enemy();
        assertTrue("enemies walk", enemy.x != enemy.anchorX || enemy.y != enemy.anchorY);
        GameDriver.waitFor(() -> hero.hp < hero.maxHp, 30000);
    }

    @Test
    public void b_specialWithTooLittleMeterDoesNothing() throws Exception {
        BattleScreen.meter = 40;
        act(STAR);
        assertNotEquals(9, hero.state);
        assertTrue("meter kept", BattleScreen.meter >= 40);
        BattleScreen.meter = 100;
    }

    @Test
    public void c_specialSpendsFiftyOfTheMeter() throws Exception {
        GameDriver.waitFor(() -> BattleScreen.meter == 100, 1000);
        placeEnemiesBehind();
        act(STAR);
        assertEquals("special", 9, hero.state);
        assertTrue("meter " + BattleScreen.meter, BattleScreen.meter == 50 || BattleScreen.meter == 51);
        // until the special is over, as they would walk into its blast and fall
        while (hero.state == 9) {
            placeEnemiesBehind();
            Thread.sleep(20);
        }
    }

    @Test
    public void d_attackStartsComboAndKills() throws Exception {
        int kills = BattleScreen.kills;
        Overlay enemy = GameDriver.enemy();
        enemy.x = hero.x + (hero.getSide() == 0 ? 30 : -30);
        enemy.y = hero.y;
        act(GameDriver.FIRE);
        assertEquals("attack", 4, hero.state);
        assertEquals("combo level 1", 1, BattleScreen.comboLevel);
        GameDriver.waitFor(() -> enemy.hp < enemy.maxHp, 2000);
        GameDriver.attackUntilDown(enemy);
        assertEquals(0, enemy.hp);
        assertTrue("kill counted", BattleScreen.kills > kills);
        GameDriver.waitFor(() -> enemy.state == 0, 5000);
    }

    @Test
    public void e_aNewEntityInALoopingStateAnimates() {
        Overlay pickup = new Overlay((short) 46);
        pickup.behavior = 1;
        pickup.bind(world.spriteSet);
        pickup.update();
        pickup.update();
        assertEquals("its loop goes on, not back to the first frame", 2, pickup.frame);
    }

    /**
     * Presses the key with the hero standing (state 2); again if an enemy's hit came first or the
     * press fell on a frame that drops input (the hero still stands).
     */
    private static void act(int key) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            GameDriver.waitFor(() -> hero.state == 2, 10000);
            GameDriver.press(key);
            if (hero.state != 2 && hero.state != 5 && hero.state < 10) {
                return;
            }
        }
    }

    /** The enemies stand behind the hero, out of the special's way. */
    private static void placeEnemiesBehind() {
        for (int i = 0; i < world.unitCount; i++) {
            if (world.units[i] != hero) {
                world.units[i].x = hero.x + (hero.getSide() == 0 ? -50 : 50);
            }
        }
    }

    private static int blue(int x, int y) {
        try {
            return GameDriver.count(x - 12, y - 32, 24, 32, 0x285AC8);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
