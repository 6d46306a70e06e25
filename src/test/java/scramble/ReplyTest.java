/*
 * Feeds replies to the loader's parsers from a local HttpServer reached through the JVM's HTTP
 * proxy setting. Each test sets the status and body, then calls httpGetWords or httpGetRecords on
 * the test thread, or goes through the menu. A puzzle reply has a number, a start word, the words
 * and a hash, one per line; a best-score reply has lines of score, space, name.
 */
package scramble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The server's replies as the loader parses them, from a responder that sends what a test sets. */
public class ReplyTest {

    private static HttpServer responder;
    /**
     * Volatile because the server's handler thread reads what the test thread writes.
     */
    private static volatile int status;
    private static volatile String body;

    @BeforeClass
    public static void startResponder() throws Exception {
        responder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        responder.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        responder.start();
        Phone.proxyAt(responder.getAddress().getPort());
    }

    @AfterClass
    public static void stopResponder() {
        responder.stop(0);
    }

    @Before
    public void toMenu() throws Exception {
        Phone.atMenu();
        // Reset because the last puzzle check sets 404.
        status = 200;
    }

    private static boolean puzzle(String reply) {
        body = reply;
        return Scramble.HttpThread.httpGetWords();
    }

    @Test
    public void puzzleRepliesOutsideTheFormatFailTheLoad() {
        // Only PLATE has five letters, so it alone lands in words_5.
        assertTrue(puzzle("7\nTPLEAN\nANT\nLEAN\nPLATE\nhash\n"));
        assertEquals(7, Scramble.puzzle_number);
        assertEquals("hash", Scramble.server_hash);
        assertArrayEquals(new String[] {"PLATE"}, Scramble.words_5);

        assertFalse("a word of 7 letters", puzzle("1\nTPLEAN\nANT\nPLANETS\nhash\n"));
        assertFalse("a start word of 4 letters", puzzle("1\nTPLE\nANT\nLEAN\nhash\n"));
        assertFalse("a puzzle number that is no number", puzzle("X\nTPLEAN\nANT\nLEAN\nhash\n"));
        StringBuilder tooMany = new StringBuilder("1\nTPLEAN\n");
        // This adds one more ANT than MAX_TOTAL_WORDS allows.
        for (int q = 0; q <= Scramble.MAX_TOTAL_WORDS; q++) tooMany.append("ANT\n");
        assertFalse("more than 200 words", puzzle(tooMany.append("hash\n").toString()));
        status = 404;
        assertFalse("a status other than 200", puzzle("1\nTPLEAN\nANT\nLEAN\nhash\n"));
    }

    @Test
    public void aBestScoreReplyWithAnEmptyScoreFailsTheTable() {
        body = "30 AB\n20 CD\n0 \n0 \n0 \n";
        assertTrue(Scramble.HttpThread.httpGetRecords(""));
        assertArrayEquals(new String[] {"AB", "CD", "", "", ""}, Scramble.best_names);
        assertArrayEquals(new int[] {30, 20, 0, 0, 0}, Scramble.best_scores);

        // An empty line between places fails the whole reply, while a "0 " line with no name is an
        // empty place.
        body = "30 AB\n\n20 CD\n0 \n0 \n0 \n";
        assertFalse(Scramble.HttpThread.httpGetRecords(""));
    }

    @Test
    public void aShortBestScoreReplyShowsEmptyPlaces() throws Exception {
        // With only two lines, the rest of the table is filled with empty names, and painting it
        // on a 176 by 208 image must not throw.
        body = "30 AB\n20 CD\n";
        Phone.choose(Scramble.MI_BEST);
        Phone.waitFor(Scramble.SCR__BEST);
        assertArrayEquals(new String[] {"AB", "CD", "", "", ""}, Scramble.best_names);
        Scramble.mainFrame.paint(Image.createImage(176, 208).getGraphics());
        Phone.key(-5);
    }
}
