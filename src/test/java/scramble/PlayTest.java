/*
 * Plays the first served puzzles through the keys: letters typed onto the upper row, words
 * submitted with 2, letters taken back, shuffles, pauses, and the final screen with its save and
 * best-score table. The check helper records the scores and found count before a word and compares
 * them after, so each call tests one word's points. Saved progress is emptied before each test, so
 * a new name starts on puzzle 1.
 */
package scramble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/** The first puzzle that the stand-in serves is TPLEAN, with PLANET, PLATE, LEAN, ANT and the rest. */
public class PlayTest {

    @ClassRule
    public static final Phone.Server server = new Phone.Server();

    @Before
    public void toMenuWithNoSavedProgress() throws Exception {
        Phone.atMenu();
        // Writing the emptied names to the record store keeps one test's passed levels from
        // changing the puzzle another test starts on.
        Arrays.fill(Scramble.p_names, "");
        Scramble.saveRMS();
    }

    /**
     * The four found_words values are running totals by length, from 3 to 6 letters. An up_n of 0
     * shows that the submitted letters left the upper row.
     */
    private static void check(String word, int points, int found3, int found4, int found5, int found6) throws Exception {
        int scores = Scramble.scores, levelScores = Scramble.level_scores, total = Scramble.found_total;
        Phone.type(word);
        Phone.key(Canvas.KEY_NUM2);
        assertEquals(word, scores + points, Scramble.scores);
        assertEquals(word, levelScores + points, Scramble.level_scores);
        assertEquals(word, total + 1, Scramble.found_total);
        assertEquals(Arrays.asList(found3, found4, found5, found6), Arrays.asList(
                Scramble.found_words_3, Scramble.found_words_4, Scramble.found_words_5, Scramble.found_words_6));
        assertEquals(0, Scramble.up_n);
    }

    @Test
    public void listedWordsScoreByLengthAndOthersDoNot() throws Exception {
        Phone.playAs("PLA");
        // A word scores 5, 20, 100 or 500 points for 3, 4, 5 or 6 letters.
        check("ANT", 5, 1, 0, 0, 0);
        check("LEAN", 20, 1, 1, 0, 0);
        check("PLATE", 100, 1, 1, 1, 0);
        check("PLANET", 500, 1, 1, 1, 1);
        int scores = Scramble.scores;

        // A repeated ANT sets message 1 and the unlisted NTP sets message 2. Neither adds points,
        // and found_total stays at 4.
        Phone.type("ANT");
        Phone.key(Canvas.KEY_NUM2);
        assertEquals(1, Scramble.message_index);
        Phone.key(Canvas.KEY_NUM1);
        Phone.type("NTP");
        Phone.key(Canvas.KEY_NUM2);
        assertEquals(2, Scramble.message_index);
        // 3 takes back the P, leaving two letters up. Submitting two letters shows no message
        // (message_time -1), and the letters stay up.
        Phone.key(Canvas.KEY_NUM3);
        Phone.key(Canvas.KEY_NUM2);
        assertEquals(2, Scramble.up_n);
        assertEquals(-1, Scramble.message_time);
        assertEquals(scores, Scramble.scores);
        assertEquals(scores, Scramble.level_scores);
        assertEquals(4, Scramble.found_total);
        Phone.quitGame();
    }

    @Test
    public void lettersGoBackComeBackAndShuffle() throws Exception {
        Phone.playAs("UND");
        check("LATE", 20, 0, 1, 0, 0);
        // 3 sends back only the last letter, N, while 1 sends them all back, so the lower row
        // reads TPLEAN again.
        Phone.type("PEN");
        Phone.key(Canvas.KEY_NUM3);
        assertEquals("PE----", new String(Scramble.upper_word));
        assertEquals("TLAN--", new String(Scramble.downed_word));
        Phone.key(Canvas.KEY_NUM1);
        assertEquals("------", new String(Scramble.upper_word));
        assertEquals("TPLEAN", new String(Scramble.downed_word));
        // 7 lifts the last found word, LATE, back onto the upper row.
        Phone.key(Canvas.KEY_NUM7);
        assertEquals("LATE--", new String(Scramble.upper_word));
        assertEquals("PN----", new String(Scramble.downed_word));
        assertEquals(4, Scramble.up_n);

        Phone.key(Canvas.KEY_NUM1);
        // With P up, five letters and one gap stay below. Each -7 shuffles them, keeping the same
        // letters and the gap last, and five tries allow for a shuffle that leaves the order
        // unchanged.
        Phone.type("P");
        String before = new String(Scramble.downed_word);
        boolean moved = false;
        for (int q = 0; q < 5 && !moved; q++) {
            Phone.key(-7);
            String after = new String(Scramble.downed_word);
            char[] letters = after.toCharArray();
            Arrays.sort(letters);
            assertEquals("-AELNT", new String(letters));
            assertEquals('-', after.charAt(5));
            moved = !after.equals(before);
        }
        assertTrue(moved);
        Phone.quitGame();
    }

    @Test
    public void pauseLeavesThePausedTimeOutOfTheClock() throws Exception {
        Phone.playAs("PAU");
        // Here 0 stands for calling pauseApp directly. After 5 resumes, startTime must have moved
        // forward by at least the 300 ms spent paused.
        for (int pauseKey : new int[] {-6, Canvas.KEY_STAR, Canvas.KEY_POUND, 0}) {
            long startTime = Scramble.startTime;
            if (pauseKey == 0) Scramble.instance.pauseApp();
            else Phone.key(pauseKey);
            assertEquals(Scramble.SCR__PAUSE, Scramble.screen);
            Thread.sleep(300);
            Phone.key(Canvas.KEY_NUM5);
            assertEquals(Scramble.SCR__GAME, Scramble.screen);
            assertTrue(Scramble.startTime - startTime >= 300);
        }
        Phone.key(-6);
        Phone.key(-6);
        assertEquals(Scramble.SCR__MENU, Scramble.screen);
    }

    @Test
    public void aPassedLevelIsSavedAndGoesOnToTheNextPuzzle() throws Exception {
        Phone.playAs("WIN");
        // PLANET passes the level. The save then holds the name with level 1 and the puzzle's hash
        // in the same slot.
        Phone.type("PLANET");
        Phone.key(Canvas.KEY_NUM2);
        Phone.runOutOfTime();
        String hash = Scramble.server_hash;
        Arrays.fill(Scramble.p_names, "");
        Scramble.loadRMS();
        int slot = Arrays.asList(Scramble.p_names).indexOf("WIN");
        assertNotEquals(-1, slot);
        assertEquals(1, Scramble.p_levels[slot]);
        assertEquals(hash, Scramble.p_hashes[slot]);

        // -7 on the final screen loads the next puzzle. After a round with no words it replays
        // puzzle 2 instead.
        Phone.key(-7);
        Phone.until("the next puzzle", () -> Scramble.puzzle_number == 2);
        Phone.waitFor(Scramble.SCR__GAME);
        assertEquals("MRSATE", Scramble.start_word);

        Phone.runOutOfTime();
        Phone.key(-7);
        Phone.waitFor(Scramble.SCR__GAME);
        assertEquals(2, Scramble.puzzle_number);
        assertEquals("MRSATE", Scramble.start_word);

        Phone.runOutOfTime();
        // -6 on the final screen opens the best-score table, where the player's place must hold
        // the running score.
        int total = Scramble.scores;
        Phone.key(-6);
        Phone.waitFor(Scramble.SCR__BEST);
        int place = Arrays.asList(Scramble.best_names).indexOf("WIN");
        assertNotEquals(-1, place);
        assertEquals(total, Scramble.best_scores[place]);
        Phone.key(-5);
    }

    @Test
    public void aReturningPlayerPlaysOnWithTheSavedTotal() throws Exception {
        // PLANET and ANT give 500 + 5 = 505. That total is kept when RET comes back and is sent to
        // the table, while a new name starts from 0.
        Phone.playAs("RET");
        Phone.type("PLANET");
        Phone.key(Canvas.KEY_NUM2);
        Phone.type("ANT");
        Phone.key(Canvas.KEY_NUM2);
        Phone.runOutOfTime();
        Phone.key(-7);
        Phone.until("the next puzzle", () -> Scramble.puzzle_number == 2);
        Phone.waitFor(Scramble.SCR__GAME);
        Phone.quitGame();

        Phone.playAs("RET");
        assertEquals(505, Scramble.scores);
        Phone.runOutOfTime();
        Phone.key(-6);
        Phone.waitFor(Scramble.SCR__BEST);
        assertEquals(505, Scramble.best_scores[Arrays.asList(Scramble.best_names).indexOf("RET")]);
        Phone.key(-5);

        Phone.waitFor(Scramble.SCR__MENU);
        Phone.playAs("NEW");
        assertEquals(0, Scramble.scores);
        Phone.quitGame();
    }

    @Test
    public void theTimeLeftAfterTheLastWordAddsFivePointsASecond() throws Exception {
        Phone.playAs("ALL");
        // All 20 listed words: one of 6 letters, four of 5, seven of 4 and eight of 3, for 500 +
        // 400 + 140 + 40 = 1080 points.
        String[] words = {"PLANET", "PLATE", "PLANE", "PANEL", "PLANT", "LEAN", "LANE", "LEAP", "PLAN", "TALE",
            "LATE", "NEAT", "ANT", "APE", "ATE", "EAT", "NET", "PAN", "PEN", "TEN"};
        for (String word : words) {
            Phone.type(word);
            // Just before the last word the clock is set to about 10.5 s left. Finding every word
            // then adds the remaining time at 5 points a second, 10 × 5 = 50.
            if (word.equals("TEN")) Scramble.startTime = System.currentTimeMillis() - Scramble.MAX_GAME_TIME + 10500;
            Phone.key(Canvas.KEY_NUM2);
        }
        assertEquals(0, Scramble.words_not_found);
        Phone.waitFor(Scramble.SCR__FINAL);
        assertEquals(1080 + 10 * 5, Scramble.level_scores);
        assertEquals(1080 + 10 * 5, Scramble.scores);
        Phone.key(-6);
        Phone.waitFor(Scramble.SCR__BEST);
        Phone.key(-5);
    }

    @Test
    public void withFiveOtherNamesStoredAPassedLevelIsNotSaved() throws Exception {
        // With all five slots taken by other names there is no slot for SIX, so the passed level
        // is neither kept in memory nor written.
        String[] names = {"AAA", "BBB", "CCC", "DDD", "EEE"};
        System.arraycopy(names, 0, Scramble.p_names, 0, names.length);
        Phone.playAs("SIX");
        assertEquals(1, Scramble.puzzle_number);
        Phone.type("PLANET");
        Phone.key(Canvas.KEY_NUM2);
        Phone.runOutOfTime();
        assertArrayEquals(names, Scramble.p_names);
        Scramble.loadRMS();
        assertArrayEquals(names, Scramble.p_names);
        Phone.key(-6);
        Phone.waitFor(Scramble.SCR__BEST);
        Phone.key(-5);
    }
}
