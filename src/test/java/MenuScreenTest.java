/*
 * Drives the opponent selection screen through the running host by pressing keys and waiting on
 * the method the MIDlet is in, then reads MenuScreen's static selection state. The first test
 * marks two opponent slots used, walks the selection across its range and starts the first
 * opponent's match. The second test builds a Menu on its own and steps its label animation until
 * it goes idle.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The opponent selection screen as the MIDlet opens it after a new game's name.
 */
public class MenuScreenTest {

    @BeforeClass
    public static void startHost() {
        Host.toMenu();
    }

    @Test
    public void selectionSlidesBetweenTheFirstAndTheFirstUnbeatenOpponent() {
        // With slots 0 and 1 used, opponent 2 is the first unbeaten one, so both maxIndex and
        // selectedIndex open at 2.
        GameScreen.slotUsed[0] = true;
        GameScreen.slotUsed[1] = true;
        Host.select(1);
        Host.waitFor(() -> Host.inMethod("enterName"), 2000);
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(() -> Host.inMethod("runMenu") && Host.inMethod("end"), 5000);
        assertEquals(2, MenuScreen.maxIndex);
        assertEquals(2, MenuScreen.selectedIndex);
        // RIGHT at the maximum index starts no slide, so slideDirection stays 0.
        Host.press(Host.RIGHT);
        assertEquals("past the last", 0, MenuScreen.slideDirection);
        Host.press(Host.LEFT);
        // The selection changes only once the slide ends, so the check waits for slideDirection to
        // return to 0.
        Host.waitFor(() -> MenuScreen.slideDirection == 0, 2000);
        assertEquals(1, MenuScreen.selectedIndex);
        Host.press(Host.LEFT);
        Host.waitFor(() -> MenuScreen.slideDirection == 0 && MenuScreen.selectedIndex == 0, 2000);
        Host.press(Host.LEFT);
        assertEquals("past the first", 0, MenuScreen.slideDirection);
        assertEquals(0, MenuScreen.selectedIndex);
        // Each opponent's label slides into its box and stops there.
        Host.waitFor(() -> MenuScreen.menu.isIdle(), 3000);
        assertEquals(StringTable.menuLabels[0], MenuScreen.menu.label);
        Host.press(Host.FIRE);
        // FIRE on index 0 starts the first opponent's match at level 0, in the mode where a match
        // opens.
        Host.waitFor(() -> Host.inMethod("play"), 10000);
        assertEquals(0, GameProgress.current.level);
        assertEquals(1, GameProgress.mode);
    }

    @Test
    public void theLabelBoxReachesIdleCentred() {
        // The label box is 182 wide, and the label is expected to settle centred within it.
        Menu menu = new Menu(GameScreen.smallFontImage,
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ^",
                GameScreen.smallGlyphWidths, GameScreen.smallGlyphOffsets, GameScreen.smallLineHeight, 3, 182, 3,
                MainCanvas.loadImage("/menubg.png"), -29, -263);
        menu.setLabel("ЛУЧШИЙ В МИРЕ");
        assertFalse(menu.isIdle());
        int steps = 0;
        // The 100-step cap turns a label that never goes idle into a failed assertion instead of
        // an endless loop.
        while (!menu.isIdle() && steps < 100) {
            menu.advance();
            steps++;
        }
        assertTrue(steps > 10 && steps < 100);
        // The centred x is half of what remains of 182 after the measured text width. For example,
        // a width of 100 gives (182 - 100) / 2 = 41.
        assertEquals((182 - GameScreen.measureText("ЛУЧШИЙ В МИРЕ", GameScreen.smallFontImage,
                menu.charMap, GameScreen.smallGlyphWidths, 3)) / 2, menu.labelX);
    }
}
