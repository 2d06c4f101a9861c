/*
 * Starts one game with sound on, then runs the challenge menu and the volume screen in name order,
 * each test leaving the main menu where the next expects it. The two frame readers, bars() and
 * row(), sample fixed pixels of the drawn frame rather than game fields; SavedProgressTest uses
 * bars() too.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The challenge mode menu with its summon list (job 9), then the volume screen (job 10). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VolumeAndChallengeTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void startWithSound() throws Exception {
        canvas = GameDriver.startToMenu("volume", true);
    }

    @Test
    public void a_challengeMenuRowsSummonListAndBack() throws Exception {
        // From New game (row 1), one DOWN reaches row 2, which opens the challenge menu (-17).
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitForState(-17);
        assertEquals(0, row());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, row());
        // Row 1 opens the summon list (-16).
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-16);
        // entry 0 is open: the first confirm shows its message, the second returns to this menu
        GameDriver.press(GameDriver.FIRE, GameDriver.FIRE);
        GameDriver.waitForState(-17);
        assertEquals("back on the Start row", 2, row());
        // The second visit backs out with the right soft key instead, twice: to the challenge
        // menu, then to the main menu.
        GameDriver.press(GameDriver.UP, GameDriver.FIRE);
        GameDriver.waitForState(-16);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(-17);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(-6);
    }

    @Test
    public void b_volumeStepsClampAndSave() throws Exception {
        // Turning sound on at the start saved volume 6 in byte 0 of record 1.
        assertEquals("sound on saves volume 6", 6, new SaveStore("GameName").read(1)[0]);
        // The main menu is still on row 2, so DOWN reaches Sound (row 3) and opens the volume
        // screen (state 2).
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitForState(2);
        // Volume 6 shows 6 / 2 = 3 bars.
        assertEquals(3, bars());
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(4, bars());
        // Each step is 2 and the top is 10: 8, then 10 and 10 again, so five bars.
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(5, bars());
        // Six steps down from 10 give 8, 6, 4, 2, 0, 0, showing it stops at 0.
        GameDriver.press(GameDriver.LEFT, GameDriver.LEFT, GameDriver.LEFT, GameDriver.LEFT, GameDriver.LEFT, GameDriver.LEFT);
        assertEquals(0, bars());
        // RIGHT makes volume 2, one bar; the right soft key leaves the screen as it is.
        GameDriver.press(GameDriver.RIGHT, GameDriver.SOFT_RIGHT);
        assertEquals("only the left soft key leaves", 2, GameCanvas.currentState);
        assertEquals(1, bars());
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForState(-6);
        // Leaving saves the volume shown, 2, in record 1.
        assertEquals(2, new SaveStore("GameName").read(1)[0]);
        assertEquals("back on Sound", 3, canvas.selection);
    }

    /** Filled volume bars (volume / 2). */
    static int bars() throws Exception {
        java.awt.image.BufferedImage frame = GameDriver.frame();
        int n = 0;
        for (int bar = 0; bar < 5; bar++) {
            // One pixel per bar, 16 apart from x 53, on row 137; a bar counts only in the filled
            // colour.
            n += (frame.getRGB(53 + 16 * bar, 137) & 0xFFFFFF) == 0xFFDF7F ? 1 : 0;
        }
        return n;
    }

    /** The highlighted row of the stage or mode menu (rows at y 20, 162, 190), by its upper line. */
    static int row() throws Exception {
        // Each line sits 14 above its row: 20, 162 and 190 less 14.
        int[] lineY = { 6, 148, 176 };
        for (int i = 0; i < 3; i++) {
            // A 97-pixel line from x 40 with more than 90 pixels in that blue marks the
            // highlighted row.
            if (GameDriver.count(40, lineY[i], 97, 1, 0x5ED7FF) > 90) {
                return i;
            }
        }
        // -1 when no row is highlighted.
        return -1;
    }
}
