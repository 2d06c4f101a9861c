/*
 * Starts a fresh game and presses FIRE during the logos (state -2), reaching the language picker
 * (state 54). Three tests then run in name order on that same game. The first checks that the
 * picker's lit row wraps both ways and that the chosen language's title alone is loaded. The
 * second hides the canvas behind a Form and shows it again, expecting a black resume prompt that
 * only the left soft key dismisses, without passing any key to the menu. The third pauses and
 * restarts the MIDlet and checks that the menu still moves. The lit row and the prompt are found
 * by counting pixels in the current frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * A key during the logos opens the language picker (job 2); hide and show with sound on, pause
 * and start again (job 13).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageAndResumeTest {
    /**
     * Shared by the three tests, which rely on the screen each one leaves.
     */
    private static GameCanvas canvas;

    @BeforeClass
    public static void startFresh() throws Exception {
        canvas = GameDriver.start("language", true);
        // FIRE while the logos show opens the picker, checked by the first test.
        GameDriver.waitForState(-2);
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void a_languagePickerCyclesAndIsUsed() throws Exception {
        GameDriver.waitForState(54);
        assertEquals(0, litRow());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, litRow());
        // From row 1, RIGHT then DOWN ends on row 0, so RIGHT steps down like DOWN and the step
        // past row 2 wraps to 0.
        GameDriver.press(GameDriver.RIGHT, GameDriver.DOWN);
        assertEquals("wraps down", 0, litRow());
        GameDriver.press(GameDriver.UP);
        assertEquals("wraps up", 2, litRow());
        GameDriver.press(GameDriver.LEFT);
        assertEquals(1, GameCanvas.language);
        // FIRE confirms language 1 and leads to the sound prompt; its FIRE leads on to state -5.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-5);
        assertNotNull("the title of language 1", Images.images[Images.find("title_1", -1)]);
        assertEquals("no other", -1, Images.find("title_0", -1));
    }

    @Test
    public void b_resumePromptAfterHideTakesOnlyTheLeftSoftKey() throws Exception {
        // FIRE at state -5 leads to the main menu, where the selection starts at 1.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-6);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Making another Displayable current hides the canvas, as an incoming call would.
        display.setCurrent(new Form("call"));
        GameDriver.waitFor(() -> !canvas.isShown(), 5000);
        // The pause lets the game register the hide before the canvas returns.
        Thread.sleep(500);
        display.setCurrent(canvas);
        GameDriver.waitFor(() -> canvas.isShown(), 5000);
        Thread.sleep(300);
        assertTrue("resume prompt", prompt());
        // FIRE, SOFT_RIGHT and DOWN are all ignored while the prompt shows.
        GameDriver.press(GameDriver.FIRE, GameDriver.SOFT_RIGHT, GameDriver.DOWN);
        assertTrue("still shown", prompt());
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue("menu again", !prompt());
        // Selection 1 shows that neither the ignored keys nor the dismissing SOFT_LEFT moved the
        // menu.
        assertEquals("no key reached the menu", 1, canvas.selection);
        assertEquals(-6, GameCanvas.currentState);
    }

    /** A minimize and restore: the host pauses the MIDlet and starts it again; the menu still takes keys. */
    @Test
    public void c_pauseAndStartAgainKeepTheMenuAnswering() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        // Gives the game time to run again before the key press.
        Thread.sleep(500);
        GameDriver.press(GameDriver.DOWN);
        // DOWN moves the selection from 1 to 2, so keys reach the menu again.
        assertEquals(2, canvas.selection);
    }

    /** The red (chosen) row of the picker, rows at y 86, 114, 142. */
    private static int litRow() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Rows are 28 px apart from y 86; any red pixel in a 100 x 16 band from x 38 marks the
            // chosen row.
            if (GameDriver.count(38, 86 + i * 28, 100, 16, 0xFF0000) > 0) {
                return i;
            }
        }
        return -1;
    }

    /** Black screen with white text. */
    private static boolean prompt() throws Exception {
        // More than 176 * 200 = 35200 of the 38720 pixels must be black, with over 20 white ones
        // in the text band from y 96 to 115.
        return GameDriver.count(0, 0, 176, 220, 0) > 176 * 200 && GameDriver.count(0, 96, 176, 20, 0xFFFFFF) > 20;
    }
}
