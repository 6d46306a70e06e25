/*
 * Drives the game through its downloads against a local GameServer: a puzzle after a player name
 * is entered, the best-score table, and the error form and cancel key when a request fails or
 * hangs. Before each test the game is at the menu and the JVM's HTTP proxy points at a port, so
 * the game's requests go to whatever listens there. Key -5 selects, -6 and -7 are the soft keys,
 * and the other negative codes move a cursor.
 */
package scramble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class DownloadTest {

    @ClassRule
    public static final Phone.Server server = new Phone.Server();

    @Before
    public void toMenu() throws Exception {
        // Set again before each test because the failing-download tests point the proxy at their
        // own sockets and leave it there.
        Phone.proxyAt(server.port());
        Phone.atMenu();
    }

    @Test
    public void nameEntryOpensTheGameWithTheServedPuzzle() throws Exception {
        Phone.choose(Scramble.MI_START);
        Phone.waitFor(Scramble.SCR__NAME);
        Phone.enterName("AI");
        Phone.moveTo(5, 3);
        Phone.key(-5);                       // the delete cell
        Phone.moveTo(2, 3);
        Phone.key(-5);                       // X
        assertEquals("AX", Scramble.player_name);
        Phone.key(-7);
        Phone.waitFor(Scramble.SCR__GAME);

        // These counts match the listed words in PlayTest's first puzzle: 8 of 3 letters, 7 of 4,
        // 4 of 5 and 1 of 6.
        assertEquals("TPLEAN", Scramble.start_word);
        assertEquals(8, Scramble.words_3_n);
        assertEquals(7, Scramble.words_4_n);
        assertEquals(4, Scramble.words_5_n);
        assertEquals(1, Scramble.words_6_n);
        assertEquals(1, Scramble.puzzle_number);
        assertEquals("7225074b", Scramble.server_hash);
        Phone.quitGame();
    }

    @Test
    public void theOkCellStartsTheGameAndRemembersTheName() throws Exception {
        Phone.choose(Scramble.MI_START);
        Phone.waitFor(Scramble.SCR__NAME);
        Phone.enterName("OK");
        Phone.moveTo(6, 3);
        Phone.key(-5);
        Phone.waitFor(Scramble.SCR__GAME);
        assertEquals("OK", Scramble.last_player_name);
        // Clearing the field and then reloading from the record store shows that the name was
        // saved, not just kept in memory.
        Scramble.last_player_name = "";
        Scramble.loadRMS();
        assertEquals("OK", Scramble.last_player_name);

        Phone.quitGame();
        // The name screen opens with the last name filled in, and -6 leaves it without starting a
        // game.
        Phone.choose(Scramble.MI_START);
        Phone.waitFor(Scramble.SCR__NAME);
        assertEquals("OK", Scramble.player_name);
        Phone.key(-6);
    }

    @Test
    public void anEmptyNameStartsNoGame() throws Exception {
        Phone.choose(Scramble.MI_START);
        Phone.waitFor(Scramble.SCR__NAME);
        // Three steps down and five right put the cursor on the delete cell, (5,3) in enterName's
        // grid.
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-2);
        for (int q = 0; q < 5; q++) Phone.key(-4);
        for (int q = 0; q < 3; q++) Phone.key(-5);   // the delete cell empties a remembered name
        assertEquals("", Scramble.player_name);
        // Kept so the test can show below that neither the right soft key nor the OK cell starts a
        // new loader while the name is empty.
        Thread loader = Scramble.httpThread;
        Phone.key(-7);
        Phone.key(-4);
        Phone.key(-5);                               // the OK cell
        assertEquals(Scramble.SCR__NAME, Scramble.screen);
        assertSame(loader, Scramble.httpThread);
        Phone.key(-6);
    }

    @Test
    public void bestScoresShowTheServedTable() throws Exception {
        // The request sends this name and score. GameServer keeps each name's best score and
        // writes "0 " for each place it has no name for, which is read back as an empty name with
        // score 0.
        Scramble.player_name = "ZED";
        Scramble.scores = 120;
        Phone.choose(Scramble.MI_BEST);
        Phone.waitFor(Scramble.SCR__BEST);
        assertEquals("ZED", Scramble.best_names[0]);
        assertEquals(120, Scramble.best_scores[0]);
        assertEquals("", Scramble.best_names[1]);
        assertEquals(0, Scramble.best_scores[4]);
        Phone.key(-5);
    }

    @Test
    public void aFailedDownloadShowsTheErrorFormUntilRetryOrExit() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        // Port 0 takes a free port. The thread below accepts each connection and closes it at
        // once, so every request fails and tries counts the attempts.
        try (ServerSocket refusing = new ServerSocket(0)) {
            Thread closer = new Thread(() -> {
                try {
                    while (true) {
                        refusing.accept().close();
                        tries.incrementAndGet();
                    }
                } catch (IOException closed) {
                }
            });
            closer.start();
            Phone.proxyAt(refusing.getLocalPort());
            Phone.choose(Scramble.MI_BEST);
            Thread loader = Scramble.httpThread;
            // The loader waits for Retry or Exit only once it is in wait(), after it shows the form.
            Phone.until("the error form", () -> Scramble.display.getCurrent() == Scramble.frmError
                    && loader.getState() == Thread.State.WAITING);
            // Counted once the form shows, so a rise after Retry marks a new attempt.
            int before = tries.get();

            Phone.command(Scramble.cmdRetry);
            Phone.until("another try", () -> tries.get() > before);
            Phone.until("the error form again", () -> Scramble.display.getCurrent() == Scramble.frmError
                    && loader.getState() == Thread.State.WAITING);

            // Exit must end the loader's wait and return to the menu. Closing the socket when the
            // try block ends makes accept throw, which ends the closer thread.
            Phone.command(Scramble.cmdExit);
        }
        assertEquals(Scramble.SCR__MENU, Scramble.screen);
        assertNull(Scramble.httpThread);
        Phone.until("the menu canvas", () -> Scramble.display.getCurrent() == Scramble.mainFrame);
    }

    @Test
    public void theLeftSoftKeyCancelsALoad() throws Exception {
        // Nothing ever accepts on this socket, so the request gets no reply and the load screen
        // stays up.
        try (ServerSocket silent = new ServerSocket(0)) {
            Phone.proxyAt(silent.getLocalPort());
            Phone.choose(Scramble.MI_BEST);
            Phone.waitFor(Scramble.SCR__LOAD);
            Thread loader = Scramble.httpThread;
            Phone.key(-6);
            assertEquals(Scramble.SCR__MENU, Scramble.screen);
            // Closing the socket makes the loader's request fail so that join returns. Afterwards
            // the display must still show the menu canvas, not the error form.
            silent.close();
            loader.join();
        }
        assertSame(Scramble.mainFrame, Scramble.display.getCurrent());
    }
}
