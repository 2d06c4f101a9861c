import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A first run (child JVM) turns sound on, sets the volume to 10 and saves progress; this later
 * start on the same RecordStore reads it all back (jobs 3 and 14), then a new game asks before it
 * erases the progress (job 5).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedProgressTest {
    private static final String HOME = "saved";
    private static GameCanvas canvas;

    static void firstRun() throws Exception {
        GameCanvas first = GameDriver.startToMenu(HOME, true);
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitForState(2);
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.SOFT_LEFT);
        GameDriver.waitForState(-6);
        first.progress = 6;
        GameCanvas.coins = 1234;
        GameCanvas.gems = 56;
        GameCanvas.stars = 7;
        GameCanvas.slots[0] = 5;
        GameCanvas.slots[5] = 2;
        // the two records a won battle writes (BattleScreen state 51)
        GameCanvas.recordStore.write(2, first.buildSaveData());
        GameCanvas.recordStore.write(3, GameCanvas.slots);
    }

    @BeforeClass
    public static void startAgain() throws Exception {
        GameDriver.runChild(SavedProgressTest.class, "firstRun");
        canvas = GameDriver.start(HOME, false);
        GameDriver.waitForState(-3);
    }

    /** Sound prompt: left on, right off (the chosen word is white), confirm leaves it. */
    @Test
    public void a_soundPromptTakesTheChoice() throws Exception {
        assertEquals("Yes lit", 1, lit());
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("No lit", 2, lit());
        GameDriver.press(GameDriver.LEFT);
        assertEquals("Yes lit again", 1, lit());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-5);
    }

    /** Records 2 and 3 are applied, so the title offers Continue (entry 0), which leads on. */
    @Test
    public void b_savedProgressIsApplied() throws Exception {
        assertEquals(6, canvas.progress);
        assertEquals(1234, GameCanvas.coins);
        assertEquals(56, GameCanvas.gems);
        assertEquals(7, GameCanvas.stars);
        assertEquals(5, GameCanvas.slots[0]);
        assertEquals(2, GameCanvas.slots[5]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-6);
        assertEquals("Continue selected", 0, canvas.selection);
        GameDriver.press(GameDriver.UP);
        assertEquals("wraps to Exit", 6, canvas.selection);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("wraps to Continue", 0, canvas.selection);
        // Continue opens the furthest chapter on its furthest stage: progress 6 is chapter 1, stage 2
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-14);
        assertEquals(1, canvas.chapterIndex);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-13);
        assertEquals(2, canvas.stageIndex);
        GameDriver.press(GameDriver.SOFT_RIGHT, GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(-6);
    }

    /** The volume saved by the first run (10, five bars) is the one in use. */
    @Test
    public void c_savedVolumeIsReRead() throws Exception {
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitForState(2);
        assertEquals(5, VolumeAndChallengeTest.bars());
        assertEquals(10, new SaveStore("GameName").read(1)[0]);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForState(-6);
    }

    /** New game over progress asks first (-8); confirming empties the slots and saves that. */
    @Test
    public void d_newGameOverProgressAsksThenErases() throws Exception {
        GameDriver.press(GameDriver.UP, GameDriver.UP, GameDriver.FIRE);
        GameDriver.waitForState(-8);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-14);
        assertEquals(0, canvas.progress);
        assertEquals(0, canvas.chapterIndex);
        byte[] empty = new byte[20];
        java.util.Arrays.fill(empty, (byte) -1);
        assertArrayEquals(empty, GameCanvas.slots);
        assertArrayEquals(empty, new SaveStore("GameName").read(3));
        assertEquals("progress in record 2", 0, new SaveStore("GameName").read(2)[8]);
    }

    /** 1 when only Yes is white, 2 when only No is. */
    private static int lit() throws Exception {
        int yes = GameDriver.count(20, 118, 48, 16, 0xFFFFFF), no = GameDriver.count(108, 118, 48, 16, 0xFFFFFF);
        return yes > 0 && no == 0 ? 1 : no > 0 && yes == 0 ? 2 : 0;
    }
}
