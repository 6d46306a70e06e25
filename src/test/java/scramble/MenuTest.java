/*
 * Checks the menu's Help, About, Options and Exit items. Each form shows its resource text and
 * returns to a menu that still moves. The sound option toggles and is saved, and Exit ends the
 * MIDlet and its game loop.
 */
package scramble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void toMenu() throws Exception {
        Phone.atMenu();
    }

    /**
     * Item 0 of the form must hold the text that fReadText reads from file. Afterwards -2 moves
     * the highlight one item down and -1 moves it back, each waiting for the icon change to end
     * before the next key.
     */
    private static void showsFormAndReturns(int item, Form form, String file) throws Exception {
        Phone.choose(item);
        Phone.until("the form", () -> Scramble.display.getCurrent() == form);
        assertEquals(Scramble.fReadText(file), ((StringItem) form.get(0)).getText());
        Thread.sleep(2000);   // long enough for the JVM to compile the game loop while the form shows
        Phone.command(Scramble.cmdMenu);
        assertEquals(Scramble.SCR__MENU, Scramble.screen);
        Phone.until("the menu canvas", () -> Scramble.display.getCurrent() == Scramble.mainFrame);

        Phone.key(-2);
        Phone.until("the menu icon change", () -> Scramble.animate_step == 0);
        assertEquals(item + 1, Scramble.menu_item);
        Phone.key(-1);
        Phone.until("the menu icon change", () -> Scramble.animate_step == 0);
        assertEquals(item, Scramble.menu_item);
    }

    @Test
    public void helpShowsItsTextAndReturnsToAWorkingMenu() throws Exception {
        showsFormAndReturns(Scramble.MI_HELP, Scramble.frmHelp, "/help.txt");
    }

    @Test
    public void aboutShowsItsTextAndReturnsToAWorkingMenu() throws Exception {
        showsFormAndReturns(Scramble.MI_ABOUT, Scramble.frmAbout, "/about.txt");
    }

    @Test
    public void optionsToggleTheSoundAndSaveAChange() throws Exception {
        boolean sound = Scramble.soundEnabled;
        Phone.choose(Scramble.MI_OPTIONS);
        Phone.waitFor(Scramble.SCR__OPTIONS);
        // Both -5 and -7 flip the sound, so after the second -5 it stays changed. Leaving with -6
        // saves it, which loadRMS proves after the field is reset to the old value.
        Phone.key(-5);
        assertEquals(!sound, Scramble.soundEnabled);
        Phone.key(-7);
        assertEquals(sound, Scramble.soundEnabled);
        Phone.key(-5);
        Phone.key(-6);
        assertEquals(Scramble.SCR__MENU, Scramble.screen);
        Scramble.soundEnabled = sound;
        Scramble.loadRMS();
        assertEquals(!sound, Scramble.soundEnabled);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.choose(Scramble.MI_EXIT);
        assertNull(Scramble.instance);
        Phone.until("the game loop to end", () -> !Phone.gameLoopRunning());
        assertFalse(Scramble.mainFrame.running);
    }
}
