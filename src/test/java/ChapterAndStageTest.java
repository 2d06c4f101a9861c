/*
 * Five tests run in name order against one game started once at the main menu with sound off. Each
 * begins on the screen the previous one left: the chapter picker (-14), the stage menu (-13), the
 * summon list (-16), then the battle (-7). A locked chapter or stage is detected by counting
 * pixels of the "Locked" text colour in a centred band, and a summon message by black pixels
 * across the middle. Because the tests share the running game and its static state, a test run
 * alone or out of order fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * With no progress: new game (job 5), the chapter picker (job 6), the stage menu (job 7), the summon
 * list (job 8); a locked chapter or stage confirmed only shows "Locked".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterAndStageTest {
    /**
     * Shared by every test, since the game is started only once per JVM.
     */
    private static GameCanvas canvas;

    @BeforeClass
    public static void startWithoutSound() throws Exception {
        canvas = GameDriver.startToMenu("chapters", false);
    }

    @Test
    public void a_newGameWithoutProgressOpensTheChapters() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-14);
        assertEquals(0, canvas.chapterIndex);
    }

    @Test
    public void b_chaptersCycleAndALockedOneOnlyShowsLocked() throws Exception {
        // Chapter 0 is open, so the band holds no white "Locked" text.
        assertEquals(0, locked(40, 96, 0xFFFFFF));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, canvas.chapterIndex);
        assertTrue("Locked", locked(40, 96, 0xFFFFFF) > 0);
        // FIRE on locked chapter 1 keeps the picker, the chapter and progress 0 unchanged.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(-14, GameCanvas.currentState);
        assertEquals(1, canvas.chapterIndex);
        assertEquals(0, canvas.progress);
        assertTrue("Locked", locked(40, 96, 0xFFFFFF) > 0);
        // Three RIGHTs take chapter 1 to 4, the last, so the next RIGHT wraps.
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(4, canvas.chapterIndex);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("wraps to chapter 0", 0, canvas.chapterIndex);
        GameDriver.press(GameDriver.LEFT);
        assertEquals("wraps to chapter 4", 4, canvas.chapterIndex);
        // RIGHT wraps from 4 to the open chapter 0, and FIRE there opens the stage menu on stage
        // 0.
        GameDriver.press(GameDriver.RIGHT, GameDriver.FIRE);
        GameDriver.waitForState(-13);
        assertEquals(0, canvas.stageIndex);
    }

    @Test
    public void c_stageRowsAndALockedStageDoesNotStart() throws Exception {
        assertEquals("Start row", 2, VolumeAndChallengeTest.row());
        // Row 0 holds the stage choice, where LEFT and RIGHT change stageIndex with wrapping.
        GameDriver.press(GameDriver.UP, GameDriver.UP, GameDriver.UP);
        assertEquals(0, VolumeAndChallengeTest.row());
        GameDriver.press(GameDriver.LEFT);
        assertEquals("wraps to stage 3", 3, canvas.stageIndex);
        // From stage 3, two RIGHTs give 3 to 0 to 1; stage 1 is locked with no progress.
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(1, canvas.stageIndex);
        assertTrue("Locked", locked(60, 85, 0x7CE2FF) > 0);
        // FIRE on the Start row with a locked stage leaves the menu in state -13.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(2, VolumeAndChallengeTest.row());
        assertEquals(-13, GameCanvas.currentState);
        assertTrue("Locked", locked(60, 85, 0x7CE2FF) > 0);
        // Back on row 0, LEFT returns to the open stage 0, so no cyan "Locked" pixels remain.
        GameDriver.press(GameDriver.UP, GameDriver.UP, GameDriver.LEFT);
        assertEquals(0, locked(60, 85, 0x7CE2FF));
        // Row 1, reached from row 0 with DOWN, opens the summon list.
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitForState(-16);
    }

    @Test
    public void d_summonListScrollsExplainsAndReturns() throws Exception {
        // Once the cursor passes the visible rows, firstVisible follows it: cursor 4 gives 2.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(4, GameCanvas.listMenu.cursor);
        assertEquals("scrolled", 2, GameCanvas.listMenu.firstVisible);
        assertEquals(0, box());
        // The first FIRE shows the locked entry's reason; the second closes it, and the list stays
        // open.
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the reason it is locked", box() > 1000);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(-16, GameCanvas.currentState);
        assertEquals(0, box());
        // Four UPs bring the cursor to 0 and scroll the list back to the top.
        GameDriver.press(GameDriver.UP, GameDriver.UP, GameDriver.UP, GameDriver.UP);
        assertEquals(0, GameCanvas.listMenu.firstVisible);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("its message", box() > 1000);
        // Closing the message of entry 0 returns to the stage menu, whereas closing the locked
        // entry's message kept the list open.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-13);
    }

    @Test
    public void e_anOpenStageStartsTheBattle() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-7);
        assertTrue(GameCanvas.inGame);
        assertEquals(0, BattleScreen.phase);
    }

    /** Pixels of the given colour in the 16-pixel band from (x, y) to (176 - x, y), where "Locked" is centred. */
    private static int locked(int x, int y, int rgb) throws Exception {
        // The width 176 - 2x keeps the band centred on the 176-pixel screen: x 40 gives 96 px,
        // from 40 to 136.
        return GameDriver.count(x, y, 176 - 2 * x, 16, rgb);
    }

    /** Black pixels of the summon message box across the middle of the screen. */
    private static int box() throws Exception {
        // The band covers 176 x 20 = 3520 pixels, so more than 1000 black ones means the box is
        // drawn.
        return GameDriver.count(0, 100, 176, 20, 0);
    }
}
