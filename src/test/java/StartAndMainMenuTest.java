/*
 * Plays one fresh start through in name order, each test beginning on the screen the previous one
 * left, so a single test run alone would start on the wrong screen. The checks pair GameDriver
 * state waits with exact colour counts on the 176 by 220 frame. On return from a screen, the main
 * menu keeps its selection, which is why each later test counts its DOWN presses from the row the
 * previous test used.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * A fresh start as a player sees it, no key during the logos: logos (job 1), sound off, loading
 * and title, the main menu (job 4), help and about (job 11), exit (job 12).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMainMenuTest {
    /**
     * Set once before the tests and read by them all for selection and scroll offset.
     */
    private static GameCanvas canvas;

    @BeforeClass
    public static void startFresh() throws Exception {
        canvas = GameDriver.start("start", true);
    }

    @Test
    public void a_logo1OnWhiteThenTheSoundPrompt() throws Exception {
        GameDriver.waitForState(-2);
        // The 96 by 48 box at 40, 86 is centred: (176 - 96) / 2 = 40 and (220 - 48) / 2 = 86;
        // every one of its 4608 pixels must be that grey.
        assertEquals("Logo1 whole, centred", 96 * 48, GameDriver.count(40, 86, 96, 48, 0x3C3C3C));
        // 176 * 220 = 38720 pixels less the logo's 4608 leaves 34112, so every pixel outside the
        // logo is white.
        assertEquals("white around it", 176 * 220 - 96 * 48, GameDriver.count(0, 0, 176, 220, 0xFFFFFF));
        GameDriver.waitForState(-3);
        int logo2 = Images.find("Logo2", -1);
        assertTrue("Logo2 was asked for", logo2 >= 0);
        assertNull("and has no file", Images.images[logo2]);
    }

    @Test
    public void b_soundOffLoadingAndTitle() throws Exception {
        // On the sound prompt RIGHT picks No and FIRE confirms it.
        GameDriver.press(GameDriver.RIGHT, GameDriver.FIRE);
        GameDriver.waitFor(() -> GameCanvas.currentState == -4, 5000);
        // The strip holds 108 * 5 = 540 pixels; over 200 white ones means the bar is being filled.
        assertTrue("loading bar", GameDriver.count(34, 103, 108, 5, 0xFFFFFF) > 200);
        // Byte 0 of record 1 holds the volume.
        assertEquals("sound off saves volume 0", 0, new SaveStore("GameName").read(1)[0]);
        GameDriver.waitForState(-5);
        for (String name : new String[] { "ui12", "ui14", "ui15", "ui17", "ui18", "ui19", "ui20" }) {
            assertNotNull(name + " loaded", Images.images[Images.find(name, -1)]);
        }
        // At the bottom the title's 5600-pixel box is only partly that brown; after FIRE it has
        // risen and all 5600 match.
        assertTrue("title at the bottom", GameDriver.count(18, 180, 140, 40, 0x5A3C28) > 4000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-6);
        assertEquals("title risen", 140 * 40, GameDriver.count(18, 86, 140, 40, 0x5A3C28));
    }

    @Test
    public void c_menuSkipsEntry0WithoutProgressAndWraps() throws Exception {
        // Entry 0, Continue, is skipped without progress, so UP from 1 wraps past it to Exit (6)
        // and DOWN comes back to 1.
        assertEquals(1, canvas.selection);
        GameDriver.press(GameDriver.UP);
        assertEquals(6, canvas.selection);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, canvas.selection);
    }

    @Test
    public void d_helpAndAboutPagesTurnAndWrap() throws Exception {
        // Three DOWN presses move from row 1 to row 4, which opens help (state 1).
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitForState(1);
        int pages = GameCanvas.textPanel.pageCount();
        assertTrue(pages > 2);
        // The digest of page one is kept to compare against page two's.
        int[] first = pageCount();
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, canvas.scrollOffset);
        assertNotEquals("\"2 / n\" drawn", first[0], pageCount()[0]);
        // Two LEFT presses go from page 1 to 0, then wrap to the last page.
        GameDriver.press(GameDriver.LEFT, GameDriver.LEFT);
        assertEquals("wraps to the last page", pages - 1, canvas.scrollOffset);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("wraps to the first page", 0, canvas.scrollOffset);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(-6);
        // The selection is still on row 4, so one DOWN reaches row 5 and opens about (state 4).
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitForState(4);
        assertTrue("\"1 / n\" drawn", pageCount()[1] > 0);
        GameDriver.press(GameDriver.LEFT);
        // The page count is read again, as about has its own text.
        assertEquals(GameCanvas.textPanel.pageCount() - 1, canvas.scrollOffset);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(-6);
    }

    @Test
    public void e_exitAsksAndEndsTheMidlet() throws Exception {
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitForState(-8);
        // Declining returns to the menu still on Exit, so the next FIRE asks again.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(-6);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-8);
        GameDriver.press(GameDriver.FIRE);
        // Confirming exit ends the MIDlet, so the bridge then reports no current one.
        GameDriver.waitFor(() -> MIDletBridge.getCurrentMIDlet() == null, 5000);
    }

    /** White pixels of the "n / m" line, and a digest of where they are. */
    private static int[] pageCount() throws Exception {
        java.awt.image.BufferedImage frame = GameDriver.frame();
        int n = 0, digest = 0;
        // Scans a 48 by 16 box, x 64 to 111 and y 194 to 209, under the page text.
        for (int y = 194; y < 210; y++) {
            for (int x = 64; x < 112; x++) {
                if ((frame.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) {
                    n++;
                    // Since y stays below 220, x * 220 + y is distinct for each pixel, and
                    // multiplying by 31 makes the digest depend on order, so the same white count
                    // in other places gives another value; int overflow only wraps.
                    digest = digest * 31 + x * 220 + y;
                }
            }
        }
        return new int[] { digest, n };
    }
}
