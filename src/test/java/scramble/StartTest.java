/*
 * Starts the MIDlet afresh and follows its opening screens through indicator, logo, head band and
 * menu in that order. It checks the loaded strings and images, and that the menu reacts to keys. A
 * key pressed while the head band moves goes straight to the menu.
 */
package scramble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughLogoAndHeadBandToMenu() throws Exception {
        Phone.launch();
        Phone.waitFor(Scramble.SCR__INDICATOR);
        List<Integer> seen = new ArrayList<Integer>();
        seen.add(Scramble.SCR__INDICATOR);
        Phone.until("the menu", () -> {
            int screen = Scramble.screen;
            // Records each new screen once, skipping the SCR__NONE that appears between screens.
            if (screen != Scramble.SCR__NONE && screen != seen.get(seen.size() - 1)) seen.add(screen);
            return screen == Scramble.SCR__MENU;
        });
        assertEquals(Arrays.asList(Scramble.SCR__INDICATOR, Scramble.SCR__LOGO, Scramble.SCR__HEAD_BAND, Scramble.SCR__MENU), seen);
        Phone.waitFor(Scramble.SCR__MENU);
        assertEquals("START", Scramble.STR_START);
        assertEquals("WRONG WORD", Scramble.STR_WRONG_WORD);
        for (Object image : new Object[] {Scramble.imgBackground, Scramble.imgFont, Scramble.imgDigits, Scramble.imgGraph,
                Scramble.imgMenuBal, Scramble.imgMenu, Scramble.imgFinalBackground, Scramble.imgFinalText, Scramble.imgHttpLoad}) {
            assertNotNull(image);
        }

        assertEquals(Scramble.MI_START, Scramble.menu_item);
        // -2 moves the highlight at once, and the test waits for the icon change to end before -1
        // moves it back.
        Phone.key(-2);
        assertEquals(Scramble.MI_BEST, Scramble.menu_item);
        Phone.until("the menu icon change", () -> Scramble.animate_step == 0);
        Phone.key(-1);
        assertEquals(Scramble.MI_START, Scramble.menu_item);
    }

    @Test
    public void aKeyWhileTheHeadBandMovesOpensTheMenu() throws Exception {
        Phone.launch();
        // An animate_step of 0 or more shows the band is moving, and -5 then opens the menu at
        // once.
        Phone.until("the head band to move", () -> Scramble.screen == Scramble.SCR__HEAD_BAND && Scramble.animate_step >= 0);
        Phone.key(-5);
        assertEquals(Scramble.SCR__MENU, Scramble.screen);
    }
}
