/*
 * Runs a timed word-building game as a MIDP application: the player forms 3- to 6-letter words
 * from the six letters of a start word fetched over HTTP, and can send the total score to a
 * best-score service. All state lives in static fields shared by the MIDlet, the GameFrame canvas
 * and the HttpThread loader, and the int field screen selects which branch of
 * GameFrame.keyPressed, paint and run acts. Transition methods such as startMenu or startGame set
 * screen to SCR__NONE while they change state and then set the target screen. paint redraws only
 * the parts whose draw_ flags are set and clears each flag, so a change shows up by setting a flag
 * and then calling repaint and serviceRepaints. Downloads run on an HttpThread that hands over to
 * nextLevelContinue or startBestContinue on success, or waits on wait_for_user_result after an
 * error; player progress and the sound setting persist in one record store record.
 */
package scramble;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet itself. Its constructor does all start-up, and its static methods act as the screen
 * transitions and game rules, called from the key handler, the canvas thread and the loader
 * thread.
 */
public class Scramble extends MIDlet {
    
    /**
     * Set by the constructor. Static helpers use it to reach class resources, and the menu's exit
     * item uses it to destroy the application and then clears it.
     */
    public static Scramble instance = null;
    public static GameFrame mainFrame;
    public static Display display;    

    /**
     * Key gate counter: each transition decrements it on entry and increments it on exit, and
     * keyPressed ignores keys while it is negative. moveUp leaves it decremented until the run
     * loop ends the letter animation, and startGameOver sets it straight back to 0.
     */
    public static byte keyboardEnabled = 0;
    /**
     * Pieces of the intro logo; the first startMenu call drops this image together with the head
     * band and still logo images, which are not shown again.
     */
    public static Image imgAnimateLogo = null;

    // ============================================================= //
    //  Game params                                                  //
    // ============================================================= //
    public static final int MAX_PLAYER_NAME_LENGTH = 3;
    /**
     * Level length in milliseconds, 180000 being three minutes; the clock shows (MAX_GAME_TIME -
     * elapsed) / 1000 seconds left.
     */
    public static final long MAX_GAME_TIME = 180000L;
    /**
     * Seconds left at or below which every clock tick beeps and the lift and word sounds are
     * suppressed.
     */
    public static final int BEEP_TIME = 10;
    /**
     * Starting value of message_time. Both the game screen paint and each idle run pass of about
     * 100 ms count it down, and at 0 the fields are redrawn to wipe the message.
     */
    public static final int MAX_MESSAGE_TIME = 10;
    /**
     * Level points needed to pass a level; one 6-letter word at 500 points reaches it on its own.
     */
    public static final int MIN_LEVEL_SCORES = 500;
    /**
     * Number of saved player slots kept in the record store.
     */
    public static final int MAX_PLAYERS = 5;
    /**
     * Most words httpGetWords accepts from one reply; one more makes the whole reply fail.
     */
    public static final int MAX_TOTAL_WORDS = 200;
    /**
     * Head band animation: steps 0 to 20 ease the band in, then three bounce phases of 20 steps
     * each follow, using MAX_ANIMATE_H_STEPS_2 as the divisor of their squared term.
     */
    public static final int MAX_ANIMATE_H_STEPS = 20;
    public static final int MAX_ANIMATE_H_STEPS_2 = 10;
    
    // ============================================================= //
    //  Game states                                                  //
    // ============================================================= //
    public static HttpThread httpThread = null;
    /**
     * Time the current level started, in ms; killPause moves it forward by the paused time so the
     * clock does not count the pause.
     */
    public static long startTime;
    public static long pauseTime = 0;
    /**
     * Points earned in the current level only; scores holds the running total across levels.
     */
    public static int level_scores;
    /**
     * Clock digits currently shown; run compares them with freshly computed values so it redraws
     * only when they change.
     */
    public static byte min, sec;
    /**
     * Both rows use '-' for an empty cell. Letters in downed_word stay packed to the left, so the
     * first '-' is at the count of letters left, and up_n plus that count is 6.
     */
    public static char[] upper_word = new char[6];       // Game "up" word           //
    public static char[] downed_word = new char[6];      // Game "down" word         //
    /**
     * Copies of both rows taken when verifyWord accepts a word, so restoreLastWord can bring that
     * word back.
     */
    public static char[] last_string = new char[6];      // Last word                //
    public static char[] last_string_down = new char[6]; // Last word (Undo)         //
    public static byte up_n;                             // Letter count in up word  //
    /**
     * Set once the clock reaches BEEP_TIME seconds and cleared by nextLevelContinue; while set,
     * moveUp and verifyWord play no sound and each clock tick beeps instead.
     */
    public static boolean disable_sound_tik;
    
    // ============================================================= //
    //  Players data                                                 //
    // ============================================================= //
    public static String[] p_names = new String [MAX_PLAYERS];  //Player names           //
    /**
     * With p_names, parallel arrays forming the five saved player slots. A slot is free when its
     * name is empty, and saveRMS and loadRMS write and read all five in the same field order.
     */
    public static int[] p_scores= new int[MAX_PLAYERS];         //Player scores          //
    public static int[] p_levels = new int[MAX_PLAYERS];        //Player levels         //
    public static int[] p_times = new int[MAX_PLAYERS];         //Player completed times //
    public static String[] p_hashes = new String[MAX_PLAYERS];  //Player server hashes  //

    // ============================================================= //
    //  Words data                                                   //
    // ============================================================= //
    public static String[] words_3, words_4, words_5, words_6; //Words data   //
    /**
     * Puzzle word lists split by length, with their counts and found marks; httpGetWords rebuilds
     * all three groups together, so each count equals the length of its two arrays.
     */
    public static int words_3_n = 0, words_4_n = 0, words_5_n = 0, words_6_n = 0; //Words count  //
    /**
     * A mark is set the first time verifyWord accepts that word, so submitting it again gets the
     * already used message.
     */
    public static boolean[] words_3_c, words_4_c, words_5_c, words_6_c;         //Words marks  //
    /**
     * Six-letter source word; the lower row is reset from its first six characters at level start,
     * after undoAll and after each accepted word.
     */
    public static String start_word = new String();       //Start word                   //
    /**
     * words_not_found counts words still to find; found_total plus words_not_found is the puzzle's
     * word count shown on the game screen.
     */
    public static int words_not_found, found_words_3, found_words_4, found_words_5, found_words_6, found_total;
    /**
     * scores is the total across levels, restored per player by getPlayerParams. puzzle_number is
     * sent with each words request and replaced by the first line of the reply. time_completed is
     * only restored and stored with the player slot.
     */
    public static int scores = 0, puzzle_number = 0, time_completed = 0;
    /**
     * Token sent as the h parameter with every request and replaced by the last line of each words
     * reply; a player with no saved slot starts with the string "0".
     */
    public static String server_hash = new String();
    /**
     * Five best names and scores as parsed from the records reply, shown on the best screen.
     */
    public static String[] best_names = new String[5];  //5 best score names         //
    public static int[] best_scores = new int[5];        //5 best score values      //

    // ============================================================= //
    //  game states                                                  //
    // ============================================================= //
    public static int pos_x, pos_y, old_pos_x, old_pos_y;
    /**
     * Progress bar fill in percent, 0 to 100.
     */
    public static int percent=0;
    public static String player_name = new String();
    public static String last_player_name = new String();
    /**
     * Dirty flags: paint redraws a part only when its flag is set and clears it after drawing, so
     * code that changes state sets the flag before repainting. On the options screen draw_marker
     * holds the sound setting at entry and draw_fields requests the wait message.
     */
    public static boolean draw_background, draw_statistic, draw_time_m, draw_time_s, draw_scores,
            draw_marker, draw_fields, draw_all_fields, draw_great_message;
    /**
     * Counters whose meaning depends on the screen: animate_step is the logo phase, head band
     * step, menu icon countdown, load spinner frame, letter flip frame, final label position or
     * pause blink state.
     */
    public static int draw_up_index, draw_down_index, animate_step, animate_step_2, animate_scores_step, message_time, message_index;
    /**
     * Set by the load screen's quit key; httpReadText and both parse methods check it between
     * steps and give up. Each new HttpThread clears it.
     */
    public static boolean interrupt_http_loading = false;
    /**
     * Horizontal offset and width of each menu item's icon inside the imgMenu strip, indexed by
     * the MI_ constants.
     */
    public static final int menu_icons_pos_x[] = {0, 55, 83, 25, 105, 133};
    public static final int menu_icons_pos_w[] = {25, 28, 22, 30, 28, 24};
    /**
     * Values of screen. SCR__NONE is the placeholder transitions set while they change state, so
     * paint draws nothing and run only sleeps.
     */
    public static final int SCR__NONE = 0, SCR__INDICATOR = 1, SCR__LOGO = 2, SCR__HEAD_BAND = 3, SCR__MENU = 4, SCR__NAME = 5,
            SCR__LOAD = 6, SCR__GAME = 7, SCR__FINAL = 8, SCR__BEST = 9, SCR__HELP = 10, SCR__OPTIONS = 11,
            SCR__ABOUT = 12, SCR__PAUSE = 13;
    public static final int MI_START = 0, MI_BEST = 1, MI_HELP = 2, MI_OPTIONS = 3, MI_ABOUT = 4, MI_EXIT = 5;
    /**
     * Selects the branch taken by keyPressed, paint and run.
     */
    public static int screen = SCR__NONE;
    public static int menu_item = MI_START;
    /**
     * Item highlighted before the last menu move, repainted back to normal during the icon swap.
     */
    public static int prev_menu_item = -1;
    /**
     * Image resources loaded by the indicator pass of run; a failed load leaves its field null.
     */
    public static Image imgBackground, imgFinalBackground, imgFont, imgDigits, imgGraph, imgHeadBand, imgLogo, imgFinalText, imgMenuBal, imgMenu, imgHttpLoad;
    //Sounds
    public static final int SND_CONGRAT = 0, SND_GAME_OVER = 1, SND_OPEN_WORD = 2, SND_PAUSE = 3, SND_TIK = 4, SND_UP = 5, SND_MENU = 6;
    //Strings
    public static String STR_START, STR_BEST, STR_HELP, STR_OPTIONS, STR_ABOUT, STR_EXIT, STR_PAUSE, STR_MENU, STR_CHANGE, STR_GREAT, STR_SOUND_ON, STR_SOUND_OFF, STR_PLEASE_WAIT, STR_YOU_FOUND_ALL,
            STR_THE_WORDS, STR_CONTINUE, STR_ERROR, STR_RETRY, STR_LOADING, STR_TWIST, STR_QUIT, STR_NEW_GAME, STR_YOUR_SCORE,
            STR_TOTAL_SCORE, STR_ROUND_SCORE, STR_ALREADY_USED, STR_WRONG_WORD;

    /**
     * Text of the about, help and error forms, read from resource files at start-up.
     */
    String txtAbout, txtHelp, txtError;

    //Visible elements
    public static Form frmAbout, frmHelp, frmError;
    public static Command cmdMenu, cmdRetry, cmdExit, cmdTwist, cmdPause, cmdContinue, cmdBest, cmdQuit, cmdNewGame;
    //
    public static boolean records_loaded = false;
    public static int error_screen_modal_result;
    /**
     * Set true by httpGetRecords and false by httpGetWords.
     */
    public static boolean its_record_table = false;
    /**
     * Shared generator behind random().
     */
    public static Random rnd = new Random();
    //MIDI players
    public static Player[] sounds = new Player[10];
    /**
     * Index of the player last started by playSound, or -1, so stopSound knows which one to stop.
     */
    public static int played_sound = -1;
    /**
     * Decided by the constructor from the platform property before the canvas thread starts.
     */
    public static boolean soundPresent = false; //sounds not supported on Nokia 7650
    /**
     * User setting toggled on the options screen and kept in the record store.
     */
    public static boolean soundEnabled = true;
    //
    public static Object wait_for_user_result = new Object();
    
    /**
     * Full-screen canvas that handles keys, paints the current screen and runs a thread that
     * animates it and keeps the level clock, all switched on the shared screen value.
     */
    public static class GameFrame extends FullCanvas implements Runnable, CommandListener {
        /**
         * Owner MIDlet, used by the start-up pass to store the form texts in its instance fields.
         */
        private final Scramble scramble;
        
        /**
         * Loop flag for run; stop clears it and the thread ends after its current pass.
         */
        public boolean running;
        /**
         * Key last pressed, set by keyPressed and reset to -1 on release.
         */
        public int pressedKeyCode;
    
        public GameFrame(Scramble scramble) {
            super();
            this.scramble = scramble;
            running = false;
        }
        
        /**
         * Called when the canvas leaves the display; a running level is switched to the pause
         * screen, whose resume shifts startTime by the time away.
         */
        public void hideNotify() {
            if (screen == SCR__GAME)
                startPause();
        }
    
        /**
         * running is set before the thread starts so its first loop test passes.
         */
        public final void start() {
            running = true;
            new Thread(this).start();
        }
        
        public final void stop() {
            running = false;
        }
    
        /**
         * Stores the bar value and forces an immediate repaint, so the bar advances between the
         * blocking resource loads done on this same thread.
         */
        public final void updateIndicator(int percent) {
            Scramble.percent = percent;
            this.repaint();
            this.serviceRepaints();
        }
        
        /**
         * Draws str in the 11-by-11 bitmap font and returns the x just past its last letter. Each
         * glyph is clipped to its own cell and the whole font image is shifted so the wanted glyph
         * falls under the clip. A negative X centres the text on the 176-pixel width, e.g. a
         * 6-letter string starts at (176 - 66) / 2 = 55.
         */
        public final int drawText(Graphics g, String str, int X, int Y) {
            int ty, sx;
            if (X < 0) X = (176 - str.length() * 11) / 2;
            for (int q = str.length() - 1; q >= 0; q--) {
                //Set x, y
                char c = str.charAt(q);
                // Letters A to J sit in font row 0, K to T in row 1 and U onward in row 2, with
                // '<' and '>' at cells 6 and 7 of row 2; ty is the row offset. For 'C' at q = 0,
                // sx = (65 - 67) * 11 = -22, so the image is drawn 22 pixels left and its third
                // cell shows through the clip.
                ty = 22;
                if (c == '<') sx = 11 * q - 66;
                else if (c == '>') sx = 11 * q - 77;
                else if (c <= 'J') {
                    sx = 11 * q + (65 - c) * 11;
                    ty = 0;
                } else if (c <= 'T') {
                    sx = 11 * q + (75 - c) * 11;
                    ty = 11;
                } else sx = 11 * q + (85 - c) * 11;
                //draw
                g.setClip(X + 11 * q, Y, 11, 11);
                g.drawImage(imgFont, X + sx, Y - ty, Graphics.TOP | Graphics.LEFT);
            }
            return (X + str.length() * 11);
        }
    
        /**
         * Draws the lowest leng decimal digits of i right to left from the digit strip, 7 pixels
         * per digit, padding with zeros: 42 with leng 5 shows 00042, and 123456 with leng 5 shows
         * 23456. X is the left edge of the whole field.
         */
        public final void drawInt(Graphics g, int i, byte leng, int X, int Y) {
            int w = 7;
            // Start at the rightmost digit cell and step left as each lower digit is drawn.
            X += w * (leng - 1);
            for (int q = 0; q < leng; q++) {
                int sx = w * (i % 10);
                g.setClip(X, Y, w, 11);
                g.drawImage(imgDigits, X - sx, Y, Graphics.TOP | Graphics.LEFT);
                i /= 10;
                X -= w;
            }
        }
    
        /**
         * One digit below 10 and two otherwise, so values of 100 or more show only their last two
         * digits.
         */
        public final void drawInt(Graphics g, int i, int X, int Y) {
            if (i < 10) drawInt(g, i, (byte) 1, X, Y);
            else drawInt(g, i, (byte) 2, X, Y);
        }
    
        /**
         * Paints upper cell x, 27 pixels wide from x 7: the empty tile from the top-left of
         * imgGraph, then, if the cell holds a letter, an inner 21-pixel square and the letter
         * centred in it.
         */
        public final void draw_up_field(Graphics g, int x) {
            g.setClip(7 + 27 * x, 50, 27, 27);
            g.drawImage(imgGraph, 7 + 27 * x, 50, Graphics.TOP | Graphics.LEFT);
            // letter
            if (upper_word[x] != '-') {
                g.setClip(7 + 27 * x + 3, 53, 21, 21);
                g.drawImage(imgGraph, 7 + 27 * x + 3, -3, Graphics.TOP | Graphics.LEFT);
                drawText(g, "" + upper_word[x], 7 + 27 * x + 5 + 2, 57);
            }
        }
    
        /**
         * Same layout as draw_up_field for the lower row at y 86, using the lower-row tile and
         * inner square from other parts of imgGraph.
         */
        public final void draw_down_field(Graphics g, int x) {
            g.setClip(7 + 27 * x, 86, 27, 27);
            g.drawImage(imgGraph, 7 + 27 * x, 58, Graphics.TOP | Graphics.LEFT);
            // letter
            if (downed_word[x] != '-') {
                g.setClip(7 + 27 * x + 3, 89, 21, 21);
                g.drawImage(imgGraph, 7 + 27 * x + 3, 33, Graphics.TOP | Graphics.LEFT);
                drawText(g, "" + downed_word[x], 7 + 27 * x + 5 + 2, 93);
            }
        }
    
        /**
         * Draws one menu label centred, each item 20 pixels below the previous one starting at y
         * 86, the same rows the highlight bar covers.
         */
        public final void drawMenuText(Graphics g, int mt) {
            switch (mt) {
                case MI_START:
                    drawText(g, STR_START, -1, 86);
                    break;
                case MI_BEST:
                    drawText(g, STR_BEST, -1, 106);
                    break;
                case MI_HELP:
                    drawText(g, STR_HELP, -1, 126);
                    break;
                case MI_OPTIONS:
                    drawText(g, STR_OPTIONS, -1, 146);
                    break;
                case MI_ABOUT:
                    drawText(g, STR_ABOUT, -1, 166);
                    break;
                case MI_EXIT:
                    drawText(g, STR_EXIT, -1, 186);
                    break;
            }
        }
    
        public void keyReleased(int keyCode) {
            pressedKeyCode = -1;
        }
    
        // Negative codes: arrows up (-1), down (-2), left (-3), right (-4), select (-5), soft keys (-6, -7)
        public void keyPressed(int keyCode) {
            // Keys are dropped while a transition or the letter flip holds the gate below zero.
            // Otherwise the key is dispatched on the current screen, and most branches change
            // shared state and then repaint and service the repaint at once.
            if (keyboardEnabled < 0) return;
            pressedKeyCode = keyCode;
            switch (screen) {
                case SCR__INDICATOR:
                    break;
                case SCR__NONE:
                    break;
                case SCR__LOGO:
                    break;
                case SCR__HEAD_BAND:
                    // Any key skips the head band once it is moving, but not while the still logo
                    // is held at animate_step -100.
                    if (animate_step >= 0) startMenu();
                    break;
                case SCR__MENU:
                    // Keys are ignored until the icon swap from the previous move has counted
                    // down.
                    if (animate_step > 0) return;
                    // Down and right move to the next item, up and left to the previous one,
                    // stopping at the ends without wrapping. Setting animate_step to 4 starts the
                    // icon swap that run counts down.
                    if (keyCode == -2 || keyCode == Canvas.KEY_NUM8 || keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
                        if (menu_item < MI_EXIT) {
                            prev_menu_item = menu_item;
                            menu_item++;
                            animate_step = 4;
                            repaint();
                            serviceRepaints();
                        }
                    } else if (keyCode == -1 || keyCode == Canvas.KEY_NUM2 || keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
                        if (menu_item > MI_START) {
                            prev_menu_item = menu_item;
                            menu_item--;
                            animate_step = 4;
                            repaint();
                            serviceRepaints();
                        }
                    } else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -7) {
                        switch (menu_item) {
                            case MI_START:
                                startName();
                                break;
                            case MI_BEST:
                                startBest(1);
                                break;
                            case MI_HELP:
                                startHelp();
                                break;
                            case MI_OPTIONS:
                                startOptions();
                                break;
                            case MI_ABOUT:
                                startAbout();
                                break;
                            case MI_EXIT:
                                // Exit stops the canvas loop through destroyApp before telling the
                                // platform the MIDlet has ended.
                                instance.destroyApp(true);
                                instance.notifyDestroyed();
                                instance = null;
                                break;
                        }
                    }
                    break;
                case SCR__NAME:
                    // The name grid is 7 columns by 4 rows of letters 'A' + x + 7 * y. Cell (5,3)
                    // deletes the last letter and (6,3) starts the game; their codes 'A' + 26 and
                    // 'A' + 27 map to font row 2 cells 6 and 7 in drawText, so they show as '<'
                    // and '>'.
                    int prev_x = pos_x, prev_y = pos_y;
                    // Up and down stop at the grid edge; left and right wrap to the end of the
                    // previous row or the start of the next. A move past the outer edge returns
                    // without repainting.
                    if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
                        if (pos_y > 0) pos_y--;
                        else return;
                    } else if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
                        if (pos_y < 3) pos_y++;
                        else return;
                    } else if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
                        if (pos_x > 0) pos_x--;
                        else if (pos_y > 0) {
                            pos_y--;
                            pos_x = 6;
                        } else return;
                    } else if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
                        if (pos_x < 6) pos_x++;
                        else if (pos_y < 3) {
                            pos_y++;
                            pos_x = 0;
                        } else return;
                    } else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                        if (pos_y == 3 && pos_x == 5) {
                            if (player_name.length() > 0) {
                                player_name = player_name.substring(0, player_name.length() - 1);
                            }
                        } else if (pos_y == 3 && pos_x == 6) {
                            if (player_name.length() > 0) {
                                last_player_name = player_name;
                                startGame();
                            }
                            return;
                        } else {
                            // Any other cell appends its letter while the name is shorter than
                            // MAX_PLAYER_NAME_LENGTH, 3 letters.
                            if (player_name.length() < MAX_PLAYER_NAME_LENGTH) {
                                player_name += (char) ('A' + pos_x + pos_y * 7);
                            }
                        }
                    } else {
                        // Keys other than movement and select: the left soft key goes back to the
                        // menu, the right soft key starts the game once a name has been entered.
                        if (keyCode == -6) {
                            startMenu();
                        } else if (keyCode == -7 && player_name.length() > 0) {
                            last_player_name = player_name;
                            startGame();
                        }
                        return;
                    }
                    // Only a real move records the old cell, which paint then repaints without the
                    // cursor.
                    if (pos_x != prev_x || pos_y != prev_y) {
                        old_pos_x = prev_x;
                        old_pos_y = prev_y;
                    }
                    repaint();
                    serviceRepaints();
                    break;
                case SCR__LOAD:
                    // Only the left soft key acts: it flags the interrupt, stops the loader and
                    // gives it half a second to notice before showing the menu.
                    if (keyCode == -6) {
                        if (httpThread != null) {
                            interrupt_http_loading = true;
                            httpThread.stopLoading();
                            httpThread = null;
                            System.gc();
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                        }
                        startMenu();
                    }
                    return;
                case SCR__BEST:
                    if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6 || keyCode == -7) {
                        startMenu();
                    }
                    break;
                case SCR__HELP:
                    break;
                case SCR__OPTIONS:
                    // The left soft key leaves. If sound was toggled since entering, the wait
                    // message is painted before saveRMS writes the new setting; any other key
                    // toggles sound.
                    if (keyCode == -6) {
                        if (draw_marker != soundEnabled) {
                            draw_fields = true;
                            repaint();
                            serviceRepaints();
                            saveRMS();
                        }
                        startMenu();
                    } else {
                        soundEnabled = !soundEnabled;
                        repaint();
                        serviceRepaints();
                    }
                    break;
                case SCR__GAME:
                    // Any key first wipes a pending message by redrawing all fields.
                    if (message_time >= 0) {
                        draw_all_fields = true;
                        repaint();
                        serviceRepaints();
                        message_time = -1;
                    }

                    // Select or 5 lifts the letter under the cursor, 1 undoes all, 2 submits the
                    // word, 3 undoes the last letter, star, pound or the left soft key pause, the
                    // right soft key shuffles, and 7 restores the last accepted word.
                    switch (keyCode) {
                        // The cursor moves along the lower row between cells 0 and 5; paint
                        // repaints the cell it left through old_pos_x.
                        case -4:
                        case Canvas.KEY_NUM6:
                            if (pos_x < 5) {
                                old_pos_x = pos_x;
                                pos_x++;
                                draw_marker = true;
                                repaint();
                                serviceRepaints();
                            }
                            return;
                        case -3:
                        case Canvas.KEY_NUM4:
                            if (pos_x > 0) {
                                old_pos_x = pos_x;
                                pos_x--;
                                draw_marker = true;
                                repaint();
                                serviceRepaints();
                            }
                            return;
                        //
                        case -5:
                        case Canvas.KEY_NUM5:
                            moveUp(pos_x);
                            return;
                        case Canvas.KEY_NUM1:
                            undoAll();
                            return;
                        case Canvas.KEY_NUM2:
                            verifyWord();
                            return;
                        case Canvas.KEY_NUM3:
                            undoLast();
                            return;
                        //
                        case Canvas.KEY_STAR:
                        case Canvas.KEY_POUND:
                        case -6:
                            startPause();
                            return;
                        //
                        case -7:
                            twist();
                            return;
                        //
                        case Canvas.KEY_NUM7:
                            restoreLastWord();
                            return;
                    }
                    break;
                case SCR__PAUSE:
                    // The left soft key quits to the menu; any other key resumes the level.
                    if (keyCode == -6) {
                        startMenu();
                        return;
                    }
                    killPause();
                    break;
                case SCR__FINAL:
                    if (keyCode == -6) {
                        // The left soft key sends the player's total score to the records service
                        // and then shows the best table.
                        startBest(1);
                    } else if (keyCode == -7) {
                        // A passed level loads the next puzzle. A failed one restarts through
                        // startGame, which reloads the player's saved progress and total score.
                        if (level_scores >= MIN_LEVEL_SCORES) nextLevel();
                        else startGame();
                    }
                    break;
            }
        }
    
        // screen
        public void paint(Graphics g) {
            // Paints the screen selected by screen. Most branches draw their background once when
            // draw_background is set, and later calls draw only the flagged or animated parts over
            // what is already on the canvas.
            switch (screen) {
                case SCR__INDICATOR:
                    // The frame is drawn once; each call fills 136 * percent / 100 pixels of the
                    // bar, e.g. 68 at 50 percent.
                    if (draw_background) {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x9999FF);
                        g.drawRect(18, 156, 140, 14);
                        draw_background = false;
                    }
                    g.setColor(0x9999FF);
                    g.fillRect(20, 158, 136 * percent / 100, 10);
                    break;
                case SCR__NONE:
                    break;
                case SCR__LOGO:
                    // The logo is four 55-by-20 pieces of a 2-by-2 sprite sheet arriving one at a
                    // time from the top, right, bottom and left. Each case fills the 4-pixel strip
                    // the piece just left, erasing its trail, and draws the piece at pos_x, pos_y.
                    switch (animate_step) {
                        // Case 0 clears the screen and advances the phase to 1, so the first
                        // serviced repaint starts the drop.
                        case 0:
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 176, 208);
                            animate_step++;
                            break;
                        case 1:
                            g.fillRect(pos_x, pos_y - 4, 55, 4);
                            g.setClip(pos_x, pos_y, 55, 20);
                            g.drawImage(imgAnimateLogo, pos_x, pos_y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            g.fillRect(pos_x + 55, pos_y, 4, 20);
                            g.setClip(pos_x, pos_y, 55, 20);
                            g.drawImage(imgAnimateLogo, pos_x - 55, pos_y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            g.fillRect(pos_x, pos_y + 20, 55, 4);
                            g.setClip(pos_x, pos_y, 55, 20);
                            g.drawImage(imgAnimateLogo, pos_x - 55, pos_y - 20, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 4:
                            g.fillRect(pos_x - 4, pos_y, 4, 20);
                            g.setClip(pos_x, pos_y, 55, 20);
                            g.drawImage(imgAnimateLogo, pos_x, pos_y - 20, Graphics.TOP | Graphics.LEFT);
                            break;
                    }
                    break;
                case SCR__HEAD_BAND:
                    int H_Y;
                    // At -100 the still logo image is shown for the pause between the intro and
                    // the band.
                    if (animate_step == -100) {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 176, 208);
                        g.drawImage(imgLogo, 40, 71, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Vertical offset of the band per step. Steps 0 to 20 ease it in: 208 -
                        // 208 * s * s / 400 gives 208, 156 at s = 10 and 0 at s = 20. The next
                        // three 20-step phases are bounces k * (2t - t * t / 10) with t from 0,
                        // peaking at t = 10 at 50, 20 and 10 for k = 5, 2 and 1; after step 80 it
                        // rests at 0.
                        if (animate_step <= MAX_ANIMATE_H_STEPS) {
                            H_Y = 208 - (208 * animate_step * animate_step) / MAX_ANIMATE_H_STEPS / MAX_ANIMATE_H_STEPS;
                        } else if (animate_step <= MAX_ANIMATE_H_STEPS * 2) {
                            H_Y = 5 * (2 * (animate_step - MAX_ANIMATE_H_STEPS - 1) - (animate_step - MAX_ANIMATE_H_STEPS - 1) * (animate_step - MAX_ANIMATE_H_STEPS - 1) / (MAX_ANIMATE_H_STEPS_2));
                        } else if (animate_step <= MAX_ANIMATE_H_STEPS * 3) {
                            H_Y = 2 * (2 * (animate_step - MAX_ANIMATE_H_STEPS - MAX_ANIMATE_H_STEPS - 1) - (animate_step - MAX_ANIMATE_H_STEPS - 1 - MAX_ANIMATE_H_STEPS) * (animate_step - MAX_ANIMATE_H_STEPS - 1 - MAX_ANIMATE_H_STEPS) / (MAX_ANIMATE_H_STEPS_2));
                        } else if (animate_step <= MAX_ANIMATE_H_STEPS * 4) {
                            H_Y = 1 * (2 * (animate_step - MAX_ANIMATE_H_STEPS - MAX_ANIMATE_H_STEPS * 2 - 1) - (animate_step - MAX_ANIMATE_H_STEPS - 1 - MAX_ANIMATE_H_STEPS * 2) * (animate_step - MAX_ANIMATE_H_STEPS - 1 - MAX_ANIMATE_H_STEPS * 2) / (MAX_ANIMATE_H_STEPS_2));
                        } else H_Y = 0;
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 176, 208);
                        g.drawImage(imgHeadBand, 0, -H_Y, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case SCR__MENU:
                    // Full draw: background, highlight bar behind the current item, all labels,
                    // the ball and the current item's icon cut from imgMenu with the offset and
                    // width tables.
                    if (draw_background) {
                        g.setColor(13690111);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(7778559);
                        g.setClip(0, 86 + menu_item * 20 - 4, 176, 20);
                        g.fillRect(0, 86 + menu_item * 20 - 4, 176, 20);
                        drawMenuText(g, MI_START);
                        drawMenuText(g, MI_BEST);
                        drawMenuText(g, MI_HELP);
                        drawMenuText(g, MI_OPTIONS);
                        drawMenuText(g, MI_ABOUT);
                        drawMenuText(g, MI_EXIT);
                        g.setClip(68, 20, 40, 40);
                        g.drawImage(imgMenuBal, 68, 20, Graphics.TOP | Graphics.LEFT);
                        g.setClip(76, 25, menu_icons_pos_w[menu_item], 30);
                        g.drawImage(imgMenu, 76 - menu_icons_pos_x[menu_item], 25, Graphics.TOP | Graphics.LEFT);
                        draw_background = false;
                    } else {
                        //Menu icon change animation
                        if (animate_step != 0) {
                            // Icon swap, frames 4 down to 1: each frame first restores the ball.
                            // Frame 4 draws the old icon under a second ball frame taken 40 pixels
                            // further into the sheet and moves the highlight, 3 shows that ball
                            // frame alone, 2 the new icon under it and 1 the new icon alone.
                            g.setClip(68, 20, 40, 40);
                            g.drawImage(imgMenuBal, 68, 20, Graphics.TOP | Graphics.LEFT);
                        }
                        if (animate_step == 4) {
                            g.setClip(76, 25, menu_icons_pos_w[prev_menu_item], 30);
                            g.drawImage(imgMenu, 76 - menu_icons_pos_x[prev_menu_item], 25, Graphics.TOP | Graphics.LEFT);
                            g.setClip(68, 20, 40, 40);
                            g.drawImage(imgMenuBal, 28, 20, Graphics.TOP | Graphics.LEFT);
                            g.setColor(13690111);
                            g.setClip(0, 86 + prev_menu_item * 20 - 4, 176, 20);
                            g.fillRect(0, 86 + prev_menu_item * 20 - 4, 176, 20);
                            g.setColor(7778559);
                            g.setClip(0, 86 + menu_item * 20 - 4, 176, 20);
                            g.fillRect(0, 86 + menu_item * 20 - 4, 176, 20);
                            drawMenuText(g, prev_menu_item);
                            drawMenuText(g, menu_item);
                        } else if (animate_step == 3) {
                            g.setClip(68, 20, 40, 40);
                            g.drawImage(imgMenuBal, 28, 20, Graphics.TOP | Graphics.LEFT);
                        } else if (animate_step == 2) {
                            g.setClip(76, 25, menu_icons_pos_w[menu_item], 30);
                            g.drawImage(imgMenu, 76 - menu_icons_pos_x[menu_item], 25, Graphics.TOP | Graphics.LEFT);
                            g.setClip(68, 20, 40, 40);
                            g.drawImage(imgMenuBal, 28, 20, Graphics.TOP | Graphics.LEFT);
                        } else if (animate_step == 1) {
                            g.setClip(76, 25, menu_icons_pos_w[menu_item], 30);
                            g.drawImage(imgMenu, 76 - menu_icons_pos_x[menu_item], 25, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                case SCR__NAME:
                    // Full draw: ball and icon, the name field outline, and the letter grid with
                    // the soft key labels.
                    if (draw_background) {
                        g.setColor(13690111);
                        g.fillRect(0, 0, 176, 208);
                        g.setClip(68, 20, 40, 40);
                        g.drawImage(imgMenuBal, 68, 20, Graphics.TOP | Graphics.LEFT);
                        g.setClip(76, 25, 25, 30);
                        g.drawImage(imgMenu, 76, 25, Graphics.TOP | Graphics.LEFT);
                        //
                        g.setClip(0, 0, 176, 208);
                        g.setColor(8370171);
                        g.drawLine(16, 80, 160, 80);
                        g.setColor(1066136);
                        g.drawLine(16, 81, 160, 81);
                        //
                        g.drawLine(16, 82, 16, 96);
                        g.drawLine(160, 82, 160, 96);
                        //
                        g.setColor(2195711);
                        g.drawLine(17, 96, 158, 96);
                        g.drawLine(159, 83, 159, 96);
                        //
                        g.setColor(8370171);
                        g.drawRect(17, 100, 141, 81);
                        g.setColor(16777215);
                        g.fillRect(18, 101, 139, 79);
                        //
                        drawRectAreaMatrix(g, 7, 4, false, 18, 101, 20, 20, 8370171, 1066136, 14150399, 2195711);
                        for (int i = 3; i >= 0; i--) {
                            for (int j = 6; j >= 0; j--) {
                                drawText(g, "" + (char) ('A' + j + i * 7), 18 + 20 * j + 4, 101 + 20 * i + 4);
                            }
                        }
                        //
                        draw_background = false;
                        drawText(g, STR_MENU, 5, 195);
                        drawText(g, STR_START, 176 - 11 * STR_START.length() - 5, 195);
                        //
                        g.setClip(0, 0, 176, 208);
                    }
                    //
                    g.setColor(0xFF0000);
                    // Draws the cursor as a double outline on the current cell, then repaints the
                    // previous cell plain when old_x + old_y is even or raised when odd, redraws
                    // its letter and clears old_pos.
                    int old_x = old_pos_x, old_y = old_pos_y;
                    g.drawRect(18 + pos_x * 20, 101 + pos_y * 20, 19, 19);
                    g.drawRect(18 + pos_x * 20 + 1, 101 + pos_y * 20 + 1, 17, 17);
                    if (old_x >= 0 || old_y >= 0) {
                        if ((old_x + old_y) % 2 == 0) {
                            g.setColor(16777215);
                            g.fillRect(18 + old_x * 20, 101 + old_y * 20, 20, 20);
                        } else drawRectArea(g, 18 + 20 * old_x, 101 + 20 * old_y, 20, 20, 8370171, 1066136, 14150399, 2195711);
                        //
                        char c = (char) ('A' + old_x + old_y * 7);
                        drawText(g, "" + c, 18 + old_x * 20 + 4, 101 + old_y * 20 + 4);
                        //
                        old_pos_x = -1;
                        old_pos_y = -1;
                    }
                    //
                    g.setColor(8370171);
                    g.fillRect(18, 83, 141, 13);
                    // The name is centred, and while there is room for another letter a short bar
                    // marks where the next one goes.
                    int name_end = drawText(g, player_name, -1, 84);
                    if (player_name.length() < MAX_PLAYER_NAME_LENGTH) {
                        g.setColor(0);
                        g.setClip(name_end, 84, 11, 15);
                        g.fillRect(name_end + 1, 94, 9, 2);
                    }
                    break;
                case SCR__LOAD:
                    if (draw_background) {
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 208);
                        drawText(g, STR_QUIT, 5, 195);
                        draw_background = false;
                    }
                    // Spinner frames 0 to 3 are 31-pixel-wide cells of imgHttpLoad, advanced by
                    // run every 300 ms.
                    if (animate_step == 0) {
                        g.setClip(72, 88, 31, 32);
                        g.drawImage(imgHttpLoad, 72, 88, Graphics.TOP | Graphics.LEFT);
                    } else if (animate_step == 1) {
                        g.setClip(72, 88, 31, 32);
                        g.drawImage(imgHttpLoad, 72 - 31, 88, Graphics.TOP | Graphics.LEFT);
                    } else if (animate_step == 2) {
                        g.setClip(72, 88, 31, 32);
                        g.drawImage(imgHttpLoad, 72 - 31 * 2, 88, Graphics.TOP | Graphics.LEFT);
                    } else if (animate_step == 3) {
                        g.setClip(72, 88, 31, 32);
                        g.drawImage(imgHttpLoad, 72 - 31 * 3, 88, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case SCR__GAME:
                    // Full draw: background plus a fixed 5-pixel slice of imgDigits 70 pixels in,
                    // past the ten 7-pixel digit cells; then every part flag is set so the rest of
                    // this call draws everything.
                    if (draw_background) {
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        //level
                        g.setClip(135, 191, 5, 11);
                        g.drawImage(imgDigits, 135 - 5 * 14, 191, Graphics.TOP | Graphics.LEFT);
                        draw_background = false;
                        draw_all_fields = true;
                        draw_statistic = true;
                        draw_time_m = true;
                        draw_time_s = true;
                        draw_scores = true;
                        draw_fields = false;
                        draw_great_message = false;
                    }
                    //Game fields
                    if (draw_all_fields) {
                        // The background strip at y 62 is restored first because message text is
                        // drawn there and can reach past the cells; redrawing all fields is how a
                        // message is removed.
                        g.setClip(7, 62, 162, 11);
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        //
                        for (int q = 5; q >= 0; q--) {
                            //UP gray
                            draw_up_field(g, q);
                            //DOWN white
                            draw_down_field(g, q);
                        }
                        draw_marker = true;
                        draw_all_fields = false;
                    }
                    //Statistic
                    if (draw_statistic) {
                        //Viewed word count
                        g.setClip(48, 129, 11, 11);
                        // Each counter cell is restored from the background before its number is
                        // drawn. The grid shows found and total words overall, then per length,
                        // with the 5-letter pair in the right column of the first row and the
                        // 6-letter pair below it.
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawInt(g, found_total, 48, 129);
                        //All word count
                        g.setClip(105, 129, 11, 11);
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawInt(g, found_total + words_not_found, 105, 129);
                        //Found and All 3-word
                        g.setClip(29, 148, 11, 11);
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawInt(g, found_words_3, 29, 148);
                        g.setClip(75, 148, 11, 11);
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawInt(g, words_3_n, 75, 148);
                        //Found and All 5-word
                        g.setClip(116, 148, 11, 11);
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawInt(g, found_words_5, 116, 148);
                        g.setClip(162, 148, 11, 11);
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawInt(g, words_5_n, 162, 148);
                        //Found and All 4-word
                        g.setClip(29, 168, 11, 11);
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawInt(g, found_words_4, 29, 168);
                        g.setClip(75, 168, 11, 11);
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawInt(g, words_4_n, 75, 168);
                        //Found and All 6-word
                        g.setClip(116, 168, 11, 11);
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawInt(g, found_words_6, 116, 168);
                        g.setClip(162, 168, 11, 11);
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawInt(g, words_6_n, 162, 168);
                        //
                        draw_statistic = false;
                    }
                    //Animated letter
                    if (draw_up_index < 0 && animate_step >= 0) animate_step = -1;
                    // A flip with draw_up_index still -1, as after nextLevelContinue, is cancelled
                    // above. Frames 0 to 2 clear both cells and draw ever smaller pieces of 21, 15
                    // and 8 pixels, frames 3 to 5 ever larger ones, and frame 6 draws the full
                    // upper tile with its new letter and repaints the lower cell, which holds the
                    // shifted letter by then.
                    if (animate_step >= 0) {
                        int field_size = 27;
                        //
                        switch (animate_step) {
                            case 0:
                                //UP field
                                g.setClip(7 + field_size * (draw_up_index), 50, 27, 27);
                                g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                                g.setClip(7 + field_size * (draw_up_index) + 2, 52, 21, 21);
                                g.drawImage(imgGraph, 7 + field_size * (draw_up_index) + 2 - 27, 52, Graphics.TOP | Graphics.LEFT);
                                //DOWN field
                                g.setClip(7 + field_size * (draw_down_index), 86, 27, 27);
                                g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                                g.setClip(7 + field_size * (draw_down_index) + 2, 88, 21, 21);
                                g.drawImage(imgGraph, 7 + field_size * (draw_down_index) + 2 - 27, 60, Graphics.TOP | Graphics.LEFT);
                                g.setClip(7 + field_size * (draw_down_index) + 6, 92, 14, 14);
                                g.drawImage(imgGraph, 7 + field_size * (draw_down_index) + 6 - 21, 33, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 1:
                                //UP field
                                g.setClip(7 + field_size * (draw_up_index), 50, 27, 27);
                                g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                                g.setClip(7 + field_size * (draw_up_index) + 5, 55, 15, 15);
                                g.drawImage(imgGraph, 7 + field_size * (draw_up_index) + 5 - 48, 55, Graphics.TOP | Graphics.LEFT);
                                //DOWN field
                                g.setClip(7 + field_size * (draw_down_index), 86, 27, 27);
                                g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                                g.setClip(7 + field_size * (draw_down_index) + 5, 91, 15, 15);
                                g.drawImage(imgGraph, 7 + field_size * (draw_down_index) + 5 - 48, 63, Graphics.TOP | Graphics.LEFT);
                                g.setClip(7 + field_size * (draw_down_index) + 8, 94, 9, 9);
                                g.drawImage(imgGraph, 7 + field_size * (draw_down_index) + 8 - 35, 32, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 2:
                                //UP field
                                g.setClip(7 + field_size * (draw_up_index), 50, 27, 27);
                                g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                                g.setClip(7 + field_size * (draw_up_index) + 9, 59, 8, 8);
                                g.drawImage(imgGraph, 7 + field_size * (draw_up_index) + 9 - 63, 59, Graphics.TOP | Graphics.LEFT);
                                //DOWN field
                                g.setClip(7 + field_size * (draw_down_index), 86, 27, 27);
                                g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                                g.setClip(7 + field_size * (draw_down_index) + 9, 95, 8, 8);
                                g.drawImage(imgGraph, 7 + field_size * (draw_down_index) + 9 - 63, 67, Graphics.TOP | Graphics.LEFT);
                                g.setClip(7 + field_size * (draw_down_index) + 10, 96, 4, 4);
                                g.drawImage(imgGraph, 7 + field_size * (draw_down_index) + 10 - 37, 40, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 3:
                                //UP field
                                g.setClip(7 + field_size * (draw_up_index) + 9, 59, 8, 8);
                                g.drawImage(imgGraph, 7 + field_size * (draw_up_index) + 9 - 63, 59, Graphics.TOP | Graphics.LEFT);
                                g.setClip(7 + field_size * (draw_up_index) + 10, 60, 4, 4);
                                g.drawImage(imgGraph, 7 + field_size * (draw_up_index) + 10 - 37, 4, Graphics.TOP | Graphics.LEFT);
                                //DOWN field
                                g.setClip(7 + field_size * (draw_down_index) + 9, 95, 8, 8);
                                g.drawImage(imgGraph, 7 + field_size * (draw_down_index) + 9 - 63, 67, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 4:
                                //UP field
                                g.setClip(7 + field_size * (draw_up_index) + 5, 55, 15, 15);
                                g.drawImage(imgGraph, 7 + field_size * (draw_up_index) + 5 - 48, 55, Graphics.TOP | Graphics.LEFT);
                                g.setClip(7 + field_size * (draw_up_index) + 8, 58, 9, 9);
                                g.drawImage(imgGraph, 7 + field_size * (draw_up_index) + 8 - 35, -4, Graphics.TOP | Graphics.LEFT);
                                //DOWN field
                                g.setClip(7 + field_size * (draw_down_index) + 5, 91, 15, 15);
                                g.drawImage(imgGraph, 7 + field_size * (draw_down_index) + 5 - 48, 63, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 5:
                                //UP field
                                g.setClip(7 + field_size * (draw_up_index) + 2, 52, 21, 21);
                                g.drawImage(imgGraph, 7 + field_size * (draw_up_index) + 2 - 27, 52, Graphics.TOP | Graphics.LEFT);
                                g.setClip(7 + field_size * (draw_up_index) + 6, 56, 14, 14);
                                g.drawImage(imgGraph, 7 + field_size * (draw_up_index) + 6 - 21, -3, Graphics.TOP | Graphics.LEFT);
                                //DOWN field
                                g.setClip(7 + field_size * (draw_down_index) + 2, 88, 21, 21);
                                g.drawImage(imgGraph, 7 + field_size * (draw_down_index) + 2 - 27, 60, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 6:
                                //Draw background and letter on UP field
                                g.setClip(7 + field_size * (draw_up_index), 50, 27, 27);
                                g.drawImage(imgGraph, 7 + field_size * (draw_up_index) - 0, 50, Graphics.TOP | Graphics.LEFT);
                                g.setClip(7 + field_size * (draw_up_index) + 3, 53, 21, 21);
                                g.drawImage(imgGraph, 7 + field_size * (draw_up_index) + 3 - 0, -3, Graphics.TOP | Graphics.LEFT);
                                drawText(g, "" + upper_word[draw_up_index], 7 + field_size * draw_up_index + 5 + 2, 57);
                                //Draw letter on DOWN field
                                draw_down_field(g, draw_down_index);
                                draw_marker = true;
                                break;
                        }
                    }
                    //UP field
                    if (draw_fields) {
                        //Set marker
                        if (draw_down_index == pos_x) draw_marker = true;
                        //
                        draw_up_field(g, draw_up_index);
                        //DOWN field
                        draw_down_field(g, draw_down_index);
                        // Set by undoLast, this branch repaints only the two cells it changed,
                        // re-flagging the cursor when the lower one is under it.
                        draw_fields = false;
                    }
                    //Marker
                    if (draw_marker) {
                        // The cursor frame is drawn over the lower cell at pos_x after the cell
                        // painters, so it stays on top.
                        g.setColor(1638144);
                        g.setClip(7 + 27 * pos_x, 86, 26, 27);
                        g.drawImage(imgGraph, 7 + 27 * pos_x - 46, 37, Graphics.TOP | Graphics.LEFT);
                        draw_marker = false;
                    }
                    //Restore field at old_pos_x
                    if (old_pos_x >= 0) {
                        g.setClip(7 + 27 * old_pos_x, 86, 27, 27);
                        g.drawImage(imgGraph, 7 + 27 * old_pos_x - 0, 58, Graphics.TOP | Graphics.LEFT);
                        //Draw letter on old DOWN field
                        if (downed_word[old_pos_x] != '-') {
                            g.setClip(7 + 27 * old_pos_x + 3, 89, 21, 21);
                            g.drawImage(imgGraph, 7 + 27 * old_pos_x + 3 - 0, 33, Graphics.TOP | Graphics.LEFT);
                            drawText(g, "" + downed_word[old_pos_x], 7 + 27 * old_pos_x + 5 + 2, 93);
                        }
                        //
                        old_pos_x = -1;
                    }
                    //Great, Found all, Already use
                    if (draw_great_message) {
                        // Message at y 62: index 0 is success, 1 already used, 2 wrong word. While
                        // words remain, success is drawn once; when all are found the two-line
                        // message stays flagged and is drawn on every paint. Each paint here also
                        // lowers message_time, besides the run loop's countdown.
                        if (message_index == 0) {
                            if (words_not_found > 0) {
                                drawText(g, STR_GREAT, -1, 62);
                                draw_great_message = false;
                            } else {
                                drawText(g, STR_YOU_FOUND_ALL, -1, 46);
                                drawText(g, STR_THE_WORDS, -1, 62);
                            }
                        } else if (message_index == 1) {
                            drawText(g, STR_ALREADY_USED, -1, 62);
                            draw_great_message = false;
                        } else if (message_index == 2) {
                            drawText(g, STR_WRONG_WORD, -1, 62);
                            draw_great_message = false;
                        }
                        message_time--;
                    }
                    //Draw min
                    if (draw_time_m) {
                        // The clock fields are two-digit minutes and seconds and the score field
                        // five digits, each cleared from the background first.
                        g.setClip(122, 191, 14, 11);
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawInt(g, min, (byte) 2, 122, 191);
                        draw_time_m = false;
                    }
                    //Draw sec
                    if (draw_time_s) {
                        g.setClip(141, 191, 14, 11);
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawInt(g, sec, (byte) 2, 141, 191);
                        draw_time_s = false;
                    }
                    //Draw scores
                    if (draw_scores) {
                        g.setClip(38, 191, 55, 11);
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawInt(g, level_scores, (byte) 5, 38, 191);
                        draw_scores = false;
                    }
                    break;
                case SCR__FINAL:
                    // imgFinalText holds two stacked messages of equal height; the clip shows the
                    // upper one on a pass and the lower one on a fail, and the right soft key
                    // label follows the same split.
                    if (draw_background) {
                        g.drawImage(imgFinalBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        //
                        int iw = imgFinalText.getWidth();
                        int ih = imgFinalText.getHeight() / 2;
                        int ix = (176 - iw) / 2;
                        int iy = (208 - ih) / 2;
                        g.setClip(ix, iy, iw, ih);
                        if (level_scores < MIN_LEVEL_SCORES) g.drawImage(imgFinalText, ix, iy - ih, Graphics.TOP | Graphics.LEFT);
                        else g.drawImage(imgFinalText, ix, iy - 0, Graphics.TOP | Graphics.LEFT);
                        //
                        drawText(g, STR_QUIT, 5, 195);
                        //
                        if (level_scores >= MIN_LEVEL_SCORES) drawText(g, STR_CONTINUE, 176 - 11 * STR_CONTINUE.length() - 5, 195);
                        else drawText(g, STR_NEW_GAME, 176 - 11 * STR_NEW_GAME.length() - 5, 195);
                        //Show the longest word the player missed
                        if (level_scores < MIN_LEVEL_SCORES) {
                            // A found 6-letter word adds 500 points and passes the level, so on a
                            // fail words_6[0] is still unfound; without 6-letter words the first
                            // unmarked 5-letter word is shown.
                            if (words_6_n <= 0) {
                                for (int q = 0; q < words_5_n; q++) {
                                    if (!words_5_c[q]) {
                                        drawText(g, words_5[q], -1, 5);
                                        break;
                                    }
                                }
                            } else drawText(g, words_6[0], -1, 5);
                        }
                        draw_background = false;
                    }
                    //
                    int labels_in_place = 0;
                    if (animate_step > ((176 - 11 * STR_YOUR_SCORE.length()) / 2 / 11)) {
                        g.setClip(0, 153, 176, 11);
                        g.drawImage(imgFinalBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawText(g, STR_YOUR_SCORE, 11 * animate_step, 153);
                        g.setClip(0, 33, 176, 11);
                        g.drawImage(imgFinalBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawText(g, STR_ROUND_SCORE, 11 * animate_step, 33);
                    } else {
                        labels_in_place = 1;
                    }
                    //
                    if (animate_step_2 <= 10) {
                        g.setClip(0, 164, 176, 11);
                        g.drawImage(imgFinalBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawInt(g, scores, (byte) 5, 7 * animate_step_2, 164);
                        g.setClip(0, 44, 176, 11);
                        g.drawImage(imgFinalBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawInt(g, level_scores, (byte) 5, 7 * animate_step_2, 44);
                    } else if (labels_in_place != 0) animate_step_2 = 1000;
                    break;
                case SCR__BEST:
                    // The best table is redrawn in full on every paint.
                    g.setColor(13690111);
                    g.fillRect(0, 0, 176, 208);
                    g.setClip(68, 20, 40, 40);
                    g.drawImage(imgMenuBal, 68, 20, Graphics.TOP | Graphics.LEFT);
                    g.setClip(76, 25, 28, 30);
                    g.drawImage(imgMenu, 21, 25, Graphics.TOP | Graphics.LEFT);
                    //
                    g.setClip(0, 0, 176, 208);
                    g.setColor(7778559);
                    g.drawRect(15, 70, 146, 91);
                    g.setColor(16777215);
                    g.fillRect(16, 71, 144, 89);
                    //
                    drawRectAreaMatrix(g, 1, 5, true, 16, 71, 18, 18, 8370171, 1066136, 14150399, 2195711);
                    drawRectAreaMatrix(g, 1, 5, false, 34, 71, 128, 18, 8370171, 1066136, 14150399, 2195711);
                    //
                    for (int q = 1; q <= 5; q++) {
                        drawInt(g, q, (byte) 1, 21, 71 + (q - 1) * 18 + 3);
                        drawText(g, best_names[q - 1], 45, 71 + (q - 1) * 18 + 3);
                        drawInt(g, best_scores[q - 1], (byte) 5, 119, 71 + (q - 1) * 18 + 3);
                    }
                    break;
                case SCR__OPTIONS:
                    // Soft key labels are drawn once and the wait message only when draw_fields is
                    // set before a save; the sound line is redrawn on every call.
                    g.setColor(0xFFFFFF);
                    if (draw_background) {
                        g.fillRect(0, 0, 176, 208);
                        //
                        drawText(g, STR_MENU, 5, 195);
                        drawText(g, STR_CHANGE, 176 - 11 * STR_CHANGE.length() - 5, 195);
                        draw_background = false;
                    }
                    if (draw_fields) {
                        drawText(g, STR_PLEASE_WAIT, -1, 126);
                        draw_fields = false;
                    }
                    g.setClip(0, 93, 176, 11);
                    g.fillRect(0, 93, 176, 11);
                    if (soundEnabled) drawText(g, STR_SOUND_ON, -1, 93);
                    else drawText(g, STR_SOUND_OFF, -1, 93);
                    break;
                case SCR__HELP:
                    break;
                case SCR__ABOUT:
                    break;
                case SCR__PAUSE:
                    // Full draw of the pause screen with both scores at x 70, the same spot the
                    // final screen's scores slide to.
                    if (draw_background) {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 176, 208);
                        //
                        drawText(g, STR_QUIT, 5, 195);
                        drawText(g, STR_CONTINUE, 176 - 11 * STR_CONTINUE.length() - 5, 195);
                        //
                        drawText(g, STR_ROUND_SCORE, -1, 22);
                        drawInt(g, level_scores, (byte) 5, 70, 33);
                        //
                        drawText(g, STR_YOUR_SCORE, -1, 55);
                        drawInt(g, scores, (byte) 5, 70, 66);
                        draw_background = false;
                    }
                    // STR_PAUSE blinks: run toggles animate_step, showing it for a second and
                    // hiding it for half a second.
                    if (animate_step == 0) drawText(g, STR_PAUSE, -1, 99);
                    else {
                        g.setColor(0x000000);
                        g.fillRect(0, 99, 176, 11);
                    }
                    break;
            }
        }
    
        /**
         * Animation and clock loop: each pass acts on the current screen and then sleeps, until
         * stop clears running. The first pass, on SCR__INDICATOR, loads every resource with
         * progress updates and then starts the intro logo.
         */
        public void run() {
            while (running) {
                switch (screen) {
                    case SCR__INDICATOR:
                        // Waits, then paints the background and empty bar before the loads begin.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        repaint();
                        serviceRepaints();
                        updateIndicator(0);
                        // Each image load failure is ignored, leaving that image null.
                        try {
                            imgBackground = Image.createImage("/bg.png");
                        } catch (Exception e) {
                        }
                        updateIndicator(5);
                        try {
                            imgFont = Image.createImage("/ft.png");
                        } catch (Exception e) {
                        }
                        updateIndicator(10);
                        try {
                            imgDigits = Image.createImage("/d.png");
                        } catch (Exception e) {
                        }
                        updateIndicator(15);
                        try {
                            imgGraph = Image.createImage("/a.png");
                        } catch (Exception e) {
                        }
                        updateIndicator(20);
                        try {
                            imgHeadBand = Image.createImage("/hb.png");
                        } catch (Exception e) {
                        }
                        updateIndicator(25);
                        try {
                            imgAnimateLogo = Image.createImage("/p.png");
                        } catch (Exception e) {
                        }
                        updateIndicator(30);
                        try {
                            imgMenuBal = Image.createImage("/mc.png");
                        } catch (Exception e) {
                        }
                        updateIndicator(35);
                        try {
                            imgMenu = Image.createImage("/m.png");
                        } catch (Exception e) {
                        }
                        updateIndicator(40);
                        try {
                            imgFinalBackground = Image.createImage("/f.png");
                        } catch (Exception e) {
                        }
                        updateIndicator(45);
                        try {
                            imgFinalText = Image.createImage("/lt.png");
                        } catch (Exception e) {
                        }
                        updateIndicator(50);
                        try {
                            imgHttpLoad = Image.createImage("/h.png");
                        } catch (Exception e) {
                        }
                        //
                        if (soundPresent) {
                            // Players are created and realized only when the constructor found
                            // sound support; a failed load leaves its slot null, and playSound's
                            // exception handler then skips it.
                            try {
                                sounds[SND_CONGRAT] = Manager.createPlayer(getClass().getResourceAsStream("/c.mid"), "audio/midi");
                                sounds[SND_CONGRAT].realize();
                            } catch (IOException ioe) {
                            } catch (MediaException me) {
                            }
                        }
                        updateIndicator(54);
                        if (soundPresent) {
                            try {
                                sounds[SND_GAME_OVER] = Manager.createPlayer(getClass().getResourceAsStream("/go.mid"), "audio/midi");
                                sounds[SND_GAME_OVER].realize();
                            } catch (IOException ioe) {
                            } catch (MediaException me) {
                            }
                        }
                        updateIndicator(58);
                        if (soundPresent) {
                            try {
                                sounds[SND_OPEN_WORD] = Manager.createPlayer(getClass().getResourceAsStream("/ow.mid"), "audio/midi");
                                sounds[SND_OPEN_WORD].realize();
                            } catch (IOException ioe) {
                            } catch (MediaException me) {
                            }
                        }
                        updateIndicator(62);
                        if (soundPresent) {
                            try {
                                sounds[SND_PAUSE] = Manager.createPlayer(getClass().getResourceAsStream("/p.mid"), "audio/midi");
                                sounds[SND_PAUSE].realize();
                            } catch (IOException ioe) {
                            } catch (MediaException me) {
                            }
                        }
                        updateIndicator(66);
                        if (soundPresent) {
                            try {
                                sounds[SND_TIK] = Manager.createPlayer(getClass().getResourceAsStream("/tik.mid"), "audio/midi");
                                sounds[SND_TIK].realize();
                            } catch (IOException ioe) {
                            } catch (MediaException me) {
                            }
                        }
                        updateIndicator(68);
                        if (soundPresent) {
                            try {
                                sounds[SND_UP] = Manager.createPlayer(getClass().getResourceAsStream("/up.mid"), "audio/midi");
                                sounds[SND_UP].realize();
                            } catch (IOException ioe) {
                            } catch (MediaException me) {
                            }
                        }
                        mainFrame.updateIndicator(70);
                        if (soundPresent) {
                            try {
                                sounds[SND_MENU] = Manager.createPlayer(getClass().getResourceAsStream("/m.mid"), "audio/midi");
                                sounds[SND_MENU].realize();
                            } catch (IOException ioe) {
                            } catch (MediaException me) {
                            }
                        }
                        updateIndicator(72);
                        try {
                            imgLogo = Image.createImage("/lg.png");
                        } catch (Exception e) {
                        }
                        mainFrame.updateIndicator(75);
                        // Reads the saved player slots and sound setting before any screen uses
                        // them.
                        loadRMS();
                        updateIndicator(80);
                        scramble.txtAbout = fReadText("/about.txt");
                        updateIndicator(85);
                        scramble.txtHelp = fReadText("/help.txt");
                        updateIndicator(90);
                        scramble.txtError = fReadText("/error.txt");
                        updateIndicator(95);
                        // strings.txt must list the labels one per line in exactly this order,
                        // since each readString call consumes the next line.
                        InputStream is;
                        is = instance.getClass().getResourceAsStream("/strings.txt");
                        InputStreamReader isr = new InputStreamReader(is);
                        STR_START = readString(isr);
                        STR_BEST = readString(isr);
                        STR_HELP = readString(isr);
                        STR_OPTIONS = readString(isr);
                        STR_ABOUT = readString(isr);
                        STR_EXIT = readString(isr);
                        STR_PAUSE = readString(isr);
                        STR_MENU = readString(isr);
                        STR_CHANGE = readString(isr);
                        STR_GREAT = readString(isr);
                        STR_SOUND_ON = readString(isr);
                        STR_SOUND_OFF = readString(isr);
                        STR_PLEASE_WAIT = readString(isr);
                        STR_YOU_FOUND_ALL = readString(isr);
                        STR_THE_WORDS = readString(isr);
                        STR_CONTINUE = readString(isr);
                        STR_ERROR = readString(isr);
                        STR_RETRY = readString(isr);
                        STR_LOADING = readString(isr);
                        STR_TWIST = readString(isr);
                        STR_QUIT = readString(isr);
                        STR_NEW_GAME = readString(isr);
                        STR_YOUR_SCORE = readString(isr);
                        STR_TOTAL_SCORE = readString(isr);
                        STR_ROUND_SCORE = readString(isr);
                        STR_ALREADY_USED = readString(isr);
                        STR_WRONG_WORD = readString(isr);
                        try {
                            isr.close();
                        } catch (IOException e) {
                        }
                        // move read object to the gc pool
                        isr = null;
                        is = null;
                        System.gc();
                        updateIndicator(100);

                        // Commands and forms are built here because their labels and texts come
                        // from the files just read; the canvas listens to all three forms.
                        cmdMenu = new Command(STR_MENU, Command.BACK, 1);
                        cmdRetry = new Command(STR_RETRY, Command.BACK, 1);
                        cmdExit = new Command(STR_EXIT, Command.STOP, 1);

                        frmAbout = new Form(STR_ABOUT);
                        frmAbout.append(scramble.txtAbout);
                        frmAbout.addCommand(cmdMenu);
                        frmAbout.setCommandListener(mainFrame);
                        //
                        frmHelp = new Form(STR_HELP);
                        frmHelp.append(scramble.txtHelp);
                        frmHelp.addCommand(cmdMenu);
                        frmHelp.setCommandListener(mainFrame);
                        //
                        frmError = new Form(STR_ERROR);
                        frmError.append(scramble.txtError);
                        frmError.addCommand(cmdRetry);
                        frmError.addCommand(cmdExit);
                        frmError.setCommandListener(mainFrame);
                        //
                        for (int q = MAX_PLAYERS - 1; q >= 0; q--) {
                            best_names[q] = new String();
                            best_scores[q] = 0;
                        }
                        //
                        pos_x = 33;
                        // The first piece starts 24 pixels above the screen, and phase 0 lets the
                        // next repaint clear the screen and move to phase 1.
                        pos_y = -24;
                        animate_step = 0;
                        screen = SCR__LOGO;
                        repaint();
                        serviceRepaints();
                        break;
                    case SCR__NONE:
                    // Screens without animation only idle.
                    case SCR__NAME:
                    case SCR__BEST:
                    case SCR__OPTIONS:
                    case SCR__HELP:
                    case SCR__ABOUT:
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        break;
                    case SCR__LOGO:
                        // Phase 1 drops the first piece 4 pixels per pass from y -24 to 84,
                        // repainting only the piece and the strip above it; the next phase places
                        // the second piece at the right edge.
                        if (animate_step == 1) {
                            if (pos_y < 84) {
                                pos_y += 4;
                                int logo_y = pos_y - 4;
                                if (logo_y < 0) logo_y = 0;
                                repaint(pos_x, logo_y, 55, 24);
                                //
                                serviceRepaints();
                                continue;
                            }
                            animate_step++;
                            pos_x = 176;
                            pos_y = 84;
                            continue;
                        } else if (animate_step == 2) {
                            // Phase 2 moves the second piece left to x 88; the repaint width is
                            // cut so it stays within the 176-pixel width.
                            if (pos_x > 88) {
                                pos_x -= 4;
                                int logo_w = 55 + 8;
                                if (pos_x - 4 + logo_w > 176) logo_w = 176 - (pos_x - 4);
                                repaint(pos_x - 4, pos_y, logo_w, 20);
                                serviceRepaints();
                                continue;
                            }
                            animate_step++;
                            pos_x = 88;
                            pos_y = 208;
                            continue;
                        } else if (animate_step == 3) {
                            // Phase 3 raises the third piece from y 208 to 104, below the second.
                            if (pos_y > 104) {
                                pos_y -= 4;
                                int logo_h = 24 + 4;
                                if (pos_y - 4 + logo_h > 208) logo_h = 208 - (pos_y - 4);
                                repaint(pos_x, pos_y - 4, 55, logo_h);
                                //
                                serviceRepaints();
                                continue;
                            }
                            // Phase 4 starts the last piece at 33 - 92 = -59 and moves it right to
                            // x 33, completing a 110-by-40 block from (33, 84).
                            animate_step++;
                            pos_x = 33 - 92;
                            pos_y = 104;
                            continue;
                        } else if (animate_step == 4) {
                            if (pos_x < 33) {
                                pos_x += 4;
                                int logo_x = pos_x - 4;
                                if (logo_x < 0) logo_x = 0;
                                repaint(logo_x, pos_y, 55 + 4, 20);
                                //
                                serviceRepaints();
                                continue;
                            }
                        }
                        // With all pieces in place the logo is held two seconds, then the head
                        // band screen shows the still logo image for two more before its animation
                        // starts at step 0.
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                        animate_step = -1;
                        repaint();
                        serviceRepaints();
                        screen = SCR__HEAD_BAND;
                        animate_step = -100;

                        repaint();
                        serviceRepaints();

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                        animate_step = 0;
                        break;
                    case SCR__HEAD_BAND:
                        // At -100 it only waits; otherwise each pass paints one band step with a
                        // 10 ms pause, and after step 81 it holds two seconds and opens the menu.
                        if (animate_step == -100) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        } else {
                            if (animate_step <= MAX_ANIMATE_H_STEPS * 4 + 1) {
                                repaint();
                                serviceRepaints();
                                animate_step++;
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                }
                            } else {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                }
                                animate_step = -1;
                                startMenu();
                            }
                        }
                        break;
                    case SCR__MENU:
                        // Counts the icon swap down from 4 to 0, one repaint every 50 ms.
                        if (animate_step > 0) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                            }
                            repaint();
                            serviceRepaints();
                            animate_step--;
                        } else {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                            }
                        }
                        break;

                    // Cycles the spinner through frames 0 to 3 every 300 ms while a download runs.
                    case SCR__LOAD:
                        repaint();
                        serviceRepaints();
                        animate_step++;
                        if (animate_step > 3) animate_step = 0;
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                        }
                        break;

                    case SCR__GAME:
                        // Three modes, tested in order: the end-of-level bonus, the letter flip,
                        // and otherwise the message countdown and clock.
                        if (animate_scores_step > 0) {
                            //Remaining seconds are turned into scores
                            scores += 5;
                            level_scores += 5;
                            // Each 100 ms pass turns one remaining second into 5 points and shows
                            // the shrinking time: 42 seconds left give 42 passes and 210 points.
                            // At 0 the final screen follows after one more second.
                            animate_scores_step--;
                            sec = (byte) (animate_scores_step % 60);
                            min = (byte) (animate_scores_step / 60);
                            draw_time_s = true;
                            draw_time_m = true;
                            draw_scores = true;
                            repaint();
                            serviceRepaints();
                            //
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            if (animate_scores_step == 0) {
                                //
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                                startGameOver();
                            }
                        } else if (animate_step >= 0) {
                            // Advances the letter flip about every 10 ms, waiting only for what
                            // paint did not use. When the count reaches 8 it reopens the key gate
                            // moveUp closed and ends the flip.
                            long frame_time = System.currentTimeMillis();
                            animate_step++;
                            repaint();
                            serviceRepaints();
                            //
                            if (animate_step >= 8) {
                                keyboardEnabled++;
                                animate_step = -1;
                            } else {
                                frame_time = System.currentTimeMillis() - frame_time;
                                if (frame_time < 10) {
                                    try {
                                        Thread.sleep(10 - frame_time);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                        } else {
                            // Counts the message down and at 0 redraws all fields to remove it; -1
                            // means no message.
                            if (message_time > 0) message_time--;
                            else if (message_time == 0) {
                                draw_all_fields = true;
                                message_time = -1;
                                repaint();
                                serviceRepaints();
                            }
                            //Time (sleep)
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            // Seconds left in the level; the clock is updated only when the
                            // seconds value changes. With 65 seconds left, sec is 5 and min is 1,
                            // and at 0 seconds startGameOver ends the level.
                            long seconds_left = (MAX_GAME_TIME - (System.currentTimeMillis() - startTime)) / 1000;
                            byte ssec = (byte) (seconds_left % 60);
                            if (sec != ssec) {
                                if (animate_step < 0) {
                                    System.gc();
                                    try {
                                        Thread.sleep(30);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                //
                                sec = ssec;
                                draw_time_s = true;
                                // From BEEP_TIME seconds on, each new second plays a 100 ms tone
                                // when sound is on.
                                if (seconds_left <= BEEP_TIME) disable_sound_tik = true;

                                try {
                                    if (soundEnabled && disable_sound_tik)
                                        Manager.playTone(69, 100, 100);
                                } catch (MediaException e) {
                                }
                                //
                                byte bmin = (byte) (seconds_left / 60);
                                if (min != bmin) {
                                    min = bmin;
                                    draw_time_m = true;
                                }
                                //
                                repaint();
                                serviceRepaints();
                                //
                                if (seconds_left <= 0) startGameOver();
                            }
                        }
                        break;
                    case SCR__FINAL:
                        // Advances both slide-in counters every 50 ms until paint sets
                        // animate_step_2 to 1000.
                        if (animate_step_2 != 1000) {
                            animate_step--;
                            animate_step_2++;
                            repaint();
                            serviceRepaints();
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                            }
                        } else {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                        break;
                    case SCR__PAUSE: {
                        // Toggles the blink state, then sleeps so the pause text is shown for one
                        // second and hidden for half a second, less the paint time.
                        long frame_time = System.currentTimeMillis();
                        if (animate_step == 0) animate_step = 1;
                        else animate_step = 0;
                        repaint();
                        serviceRepaints();
                        //
                        frame_time = System.currentTimeMillis() - frame_time;
                        if (animate_step == 0) {
                            if (frame_time < 1000) {
                                try {
                                    Thread.sleep(1000 - frame_time);
                                } catch (InterruptedException e) {
                                }
                            }
                        } else {
                            if (frame_time < 500) {
                                try {
                                    Thread.sleep(500 - frame_time);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    
        // Event MIDP on Command Selected
        public void commandAction(Command c, Displayable d) {
            // Handles the form commands. Menu returns from the about or help form to the canvas
            // with a full menu redraw, setting screen directly instead of going through startMenu.
            if (c == cmdMenu) {
                if (screen == SCR__ABOUT || screen == SCR__HELP) {
                    screen = SCR__MENU;
                    draw_background = true;
                    display.setCurrent(mainFrame);
                    repaint();
                    serviceRepaints();
                }
            } else if (c == cmdExit) {
                // Exit stops the loader first and then wakes it. Waking it lets it see running ==
                // false and end instead of waiting forever.
                if (httpThread != null) {
                    httpThread.stopLoading();
                    synchronized (wait_for_user_result) {
                        wait_for_user_result.notifyAll();
                    }
                    httpThread = null;
                    System.gc();
                }
                display.setCurrent(mainFrame);
                startMenu();
            } else if (c == cmdRetry) {
                // Retry shows the canvas again and wakes the loader, whose loop repeats the
                // request starting with startLoadScreen.
                draw_background = true;
                display.setCurrent(mainFrame);
                synchronized (wait_for_user_result) {
                    wait_for_user_result.notifyAll();
                }
            }

        }
    }
    
    /**
     * Background loader for one request kind: task 0 fetches a puzzle, task 1 sends the player's
     * name and score and fetches the best table, and any other value fetches the table with an
     * empty name.
     */
    public static class HttpThread extends Thread {
    
        public String url;
        public int task;
        public boolean error_present;
        public boolean running;
    
        /**
         * A new loader clears the shared interrupt flag, so a quit from an earlier load does not
         * cancel this one.
         */
        public HttpThread(int task) {
            super();
            this.task = task;
            error_present = false;
            running = true;
            interrupt_http_loading = false;
        }
    
        /**
         * Clears running so run stops at its next check; a request already in progress continues
         * unless interrupt_http_loading is also set, as the load screen's quit key does.
         */
        public final synchronized void stopLoading() {
            running = false;
            url = null;
        }
    
        public final void run() {
            // One load per pass. On success the thread hands over to the next screen and ends. On
            // failure it shows the error form and blocks until Retry or Exit notifies
            // wait_for_user_result. Retry loops back here, while Exit clears running first, so the
            // check below ends the thread.
            while (running) {
                startLoadScreen();
                if (task == 0) {
                    error_present = !httpGetWords();
                    // A quit during the words request leaves at once, without the error form.
                    if (interrupt_http_loading) break;
                } else if (task == 1) {
                    error_present = !httpGetRecords(player_name);
                    if (!error_present) records_loaded = true;
                } else {
                    error_present = !httpGetRecords("");
                    if (!error_present) records_loaded = true;
                }
                //
                if (error_present) {
                    // A quit during a records request is only seen here, after the request has
                    // failed, and ends the thread without showing the error form.
                    if (interrupt_http_loading) break;
                    //Wait for Retry or Exit on the error form
                    display.setCurrent(frmError);
                    synchronized (wait_for_user_result) {
                        try {
                            wait_for_user_result.wait();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // Success hands over to the next screen on this thread and ends the loop.
                    if (task == 0) nextLevelContinue();
                    else if (task == 1) startBestContinue();
                    //
                    break;
                }
                if (!running) break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            url = null;
            System.gc();
        }
    
        /**
         * Fetches url and returns its body with each byte turned into one char by byte & 0xFF, or
         * null when the response code is not 200 or the user quits mid-read. A quit before or
         * right after connecting throws IllegalArgumentException, which both callers count as a
         * failure; the finally block closes the stream and connection on every path.
         */
        public static final StringBuffer httpReadText(StringBuffer url) throws IOException {
            //
            HttpConnection hc = null;
            InputStream is = null;
            StringBuffer result = null;
            try {
                if (interrupt_http_loading) throw new IllegalArgumentException("User interrupt");
                //Open http connection
                hc = (HttpConnection) Connector.open(url.toString());
                if (interrupt_http_loading) throw new IllegalArgumentException("User interrupt");
                // Once connected, the load screen is redrawn in full.
                draw_background = true;
                mainFrame.repaint();
                mainFrame.serviceRepaints();
                if (hc == null) return result;
                if (hc.getResponseCode() == HttpConnection.HTTP_OK) {
                    if (interrupt_http_loading)
                        throw new IllegalArgumentException("User interrupt");

                    result = new StringBuffer();
                    int ch;
                    is = hc.openInputStream();
                    hc.getType();
                    //input
                    int len = (int) hc.getLength();
                    // With a known Content-Length the body is read in chunks of up to 512 bytes
                    // until that many arrive or the stream ends, so 1300 bytes take reads of 512,
                    // 512 and 276. Without it, bytes are read one at a time to the end of the
                    // stream.
                    if (len > 0) {
                        byte[] buf = new byte[512];
                        int readSoFar = 0;
                        int bytesRead;
                        while (readSoFar < len && (bytesRead = is.read(buf, 0, Math.min(buf.length, len - readSoFar))) != -1) {
                            if (interrupt_http_loading) return null;
                            for (int q = 0; q < bytesRead; q++) result.append((char) (buf[q] & 0xFF));
                            readSoFar += bytesRead;
                        }
                    } else {
                        while ((ch = is.read()) != -1) {
                            if (interrupt_http_loading) return null;
                            result.append((char) ch);
                        }
                    }
                }
            } catch (ClassCastException e) {
                // Connector returned a connection that is not an HttpConnection.
                throw new IllegalArgumentException("Not an HTTP URL");
            } finally {
                if (is != null) is.close();
                if (hc != null) hc.close();
                is = null;
                hc = null;
            }
            return result;
        }
    
        /**
         * Requests a puzzle with puzzle_number and server_hash as query parameters and, on
         * success, replaces the word lists, counts, marks and found counters. Returns false on a
         * network failure, a quit, a reply of 10 chars or less, a non-numeric first line, more
         * than MAX_TOTAL_WORDS words, a word not 3 to 6 letters long or a start word shorter than
         * 6.
         */
        public static final boolean httpGetWords() {
            its_record_table = false;
            boolean result = true;
            //
            StringBuffer sb = new StringBuffer("http://wap.wordgame.example/scramble/j/get.kff?p=");
            sb.append(puzzle_number);
            sb.append("&h=");
            sb.append(server_hash);
            StringBuffer txt = null;
            try {
                txt = httpReadText(sb);
            } catch (Exception e) {
                result = false;
            }
            if (interrupt_http_loading) return false;
            //
            sb = null;
            if (interrupt_http_loading) txt = null;
            if (txt == null) result = false;
            else if (txt.length() <= 10) result = false;
            if (result) {
                try {
                    // The old lists are emptied and dropped before parsing so their memory can be
                    // reclaimed first.
                    if (words_3 != null) for (int q = words_3_n - 1; q >= 0; q--) words_3[q] = null;
                    if (words_4 != null) for (int q = words_4_n - 1; q >= 0; q--) words_4[q] = null;
                    if (words_5 != null) for (int q = words_5_n - 1; q >= 0; q--) words_5[q] = null;
                    if (words_6 != null) for (int q = words_6_n - 1; q >= 0; q--) words_6[q] = null;
                    System.gc();
                    words_3 = words_4 = words_5 = words_6 = null;
                    words_3_c = words_4_c = words_5_c = words_6_c = null;
                    System.gc();
                    //Lines: puzzle number, start word, words..., server hash
                    int expect_number = 1;
                    int expect_start_word = 1;
                    String value = new String("");
                    int t_leng = txt.length();
                    System.gc();
                    char ch;
                    String[] all_words = new String[MAX_TOTAL_WORDS];
                    int all_words_n = 0;
                    words_3_n = 0;
                    words_4_n = 0;
                    words_5_n = 0;
                    words_6_n = 0;
                    for (int q2 = 0; q2 < t_leng; q2++) {
                        ch = txt.charAt(q2);
                        if (ch == '\n') {
                            if (expect_number != 0) {
                                puzzle_number = Integer.valueOf(value).intValue();
                                expect_number = 0;
                            } else if (expect_start_word != 0) {
                                start_word = value;
                                expect_start_word = 0;
                            } else {
                                if (q2 + 2 >= t_leng) server_hash = value;
                                else {
                                    if (all_words_n >= MAX_TOTAL_WORDS) return false;
                                    all_words[all_words_n] = new String(value);
                                    all_words_n++;
                                    // Counts words by length to size the arrays; any other length
                                    // marks the reply bad while parsing carries on.
                                    switch (value.length()) {
                                        case 3:
                                            words_3_n++;
                                            break;
                                        case 4:
                                            words_4_n++;
                                            break;
                                        case 5:
                                            words_5_n++;
                                            break;
                                        case 6:
                                            words_6_n++;
                                            break;
                                        default:
                                            //GAME ERROR
                                            result = false;
                                            break;
                                    }
                                }
                            }
                            value = "";
                        } else value += ch;
                    }
                    //
                    value = null;
                    txt = null;
                    System.gc();
                    // The lower row is filled from the first six characters of the start word, so
                    // a shorter one rejects the reply.
                    if (start_word == null || start_word.length() < 6) return false;

                    //Create arrays
                    words_3 = new String[words_3_n];
                    words_4 = new String[words_4_n];
                    words_5 = new String[words_5_n];
                    words_6 = new String[words_6_n];
                    System.gc();
                    //
                    int n3 = 0, n4 = 0, n5 = 0, n6 = 0;
                    // The second pass fills each array from the end of the list, so words land in
                    // reverse reply order.
                    for (int q = all_words_n - 1; q >= 0; q--) {
                        switch (all_words[q].length()) {
                            case 3:
                                words_3[n3] = all_words[q];
                                n3++;
                                break;
                            case 4:
                                words_4[n4] = all_words[q];
                                n4++;
                                break;
                            case 5:
                                words_5[n5] = all_words[q];
                                n5++;
                                break;
                            case 6:
                                words_6[n6] = all_words[q];
                                n6++;
                                break;
                        }
                    }
                    // Delete all_words
                    for (int q = all_words_n - 1; q >= 0; q--) {
                        all_words[q] = null;
                    }
                    all_words = null;
                    System.gc();
                    //Calc total word count
                    words_not_found = words_3_n + words_4_n + words_5_n + words_6_n;
                    //Reset words statistic
                    words_3_c = new boolean[words_3_n];
                    words_4_c = new boolean[words_4_n];
                    words_5_c = new boolean[words_5_n];
                    words_6_c = new boolean[words_6_n];
                    for (int q = words_3_n - 1; q >= 0; q--) words_3_c[q] = false;
                    for (int q = words_4_n - 1; q >= 0; q--) words_4_c[q] = false;
                    for (int q = words_5_n - 1; q >= 0; q--) words_5_c[q] = false;
                    for (int q = words_6_n - 1; q >= 0; q--) words_6_c[q] = false;
                    found_words_3 = found_words_4 = found_words_5 = found_words_6 = found_total = 0;
                    System.gc();
                } catch (Exception e) {
                    // Any exception while parsing, such as a non-numeric first line, rejects the
                    // reply.
                    return false;
                }
            }
            txt = null;
            return result;
        }
    
        /**
         * Sends player, scores and server_hash as query parameters and fills best_names and
         * best_scores from the reply. A failed request, a quit or a reply of 5 chars or less
         * returns false and leaves the table as it was.
         */
        public static final boolean httpGetRecords(String player) {
            System.gc();
            its_record_table = true;
            boolean result = true;
            //
            StringBuffer sb = new StringBuffer("http://wap.wordgame.example/scramble/j/high.kff?n=");
            sb.append(player);
            sb.append("&s=");
            sb.append(scores);
            sb.append("&h=");
            sb.append(server_hash);
            StringBuffer txt = null;
            try {
                txt = httpReadText(sb);
            } catch (Exception e) {
                result = false;
            }
            sb = null;
            if (interrupt_http_loading) txt = null;
            if (txt == null) result = false;
            else if (txt.length() <= 5) result = false;
            if (result) {
                // The names are cleared first, so a place the reply does not reach shows no name.
                // The scores keep their old values.
                best_names[0] = "";
                best_names[1] = "";
                best_names[2] = "";
                best_names[3] = "";
                best_names[4] = "";
                //Tokens alternate: score, name
                int t_leng = txt.length();
                String value = new String("");
                char ch;
                // Tokens end at a space or newline, so a name holds no spaces; the first ten
                // tokens fill five score and name pairs and later ones are ignored. For 900
                // ABC\n500 XY\n the first two places become 900 ABC and 500 XY and the others keep
                // an empty name.
                int token_n = 0;
                try {
                    for (int q2 = 0; q2 < t_leng; q2++) {
                        ch = txt.charAt(q2);
                        if (ch == '\n' || ch == ' ') {
                            switch (++token_n) {
                                case 1:
                                    best_scores[0] = Integer.valueOf(value).intValue();
                                    break;
                                case 2:
                                    best_names[0] = value;
                                    break;
                                case 3:
                                    best_scores[1] = Integer.valueOf(value).intValue();
                                    break;
                                case 4:
                                    best_names[1] = value;
                                    break;
                                case 5:
                                    best_scores[2] = Integer.valueOf(value).intValue();
                                    break;
                                case 6:
                                    best_names[2] = value;
                                    break;
                                case 7:
                                    best_scores[3] = Integer.valueOf(value).intValue();
                                    break;
                                case 8:
                                    best_names[3] = value;
                                    break;
                                case 9:
                                    best_scores[4] = Integer.valueOf(value).intValue();
                                    break;
                                case 10:
                                    best_names[4] = value;
                                    break;
                            }
                            //
                            value = "";
                        } else value += ch;
                    }
                } catch (Exception e) {
                    // A non-numeric score returns false with the pairs before it already filled.
                    value = null;
                    txt = null;
                    return false;
                }
                value = null;
                //
                System.gc();
            }
            txt = null;
            return result;
        }
    }
    
    
    /**
     * Returns a value in 0 to max - 1 by turning a negative nextInt positive before taking the
     * remainder: -17 with max 6 gives 17 % 6 = 5. A max of 0 or less gives 0.
     */
    public static final int random(int max) {
        if (max <= 0) return 0;
        int i = rnd.nextInt();
        if (i < 0) i = -i;
        return (i % max);
    }
    
    /**
     * Stops the tracked sound, then plays sound_id from its start when sound is both present and
     * enabled. A loopCount of -1 repeats until stopped, as the menu and pause music use, and 1
     * plays once. Any failure, including a slot left null at start-up, is swallowed and leaves
     * played_sound at -1.
     */
    public static final void playSound(int sound_id, int loopCount) {
        stopSound();
        if (soundPresent && soundEnabled) {
            try {
                if (sounds[sound_id].getState() != Player.PREFETCHED)
                    sounds[sound_id].prefetch();
                sounds[sound_id].setLoopCount(loopCount);
                sounds[sound_id].setMediaTime(0);
                sounds[sound_id].start();
                played_sound = sound_id;
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Only the sound started last through playSound is stopped.
     */
    public static final void stopSound() {
        if (played_sound >= 0) {
            try {
                sounds[played_sound].stop();
            } catch (Exception e) {
            }
            played_sound = -1;
        }
    }
    
    /**
     * Reads a whole resource through an InputStreamReader in the platform's default encoding; a
     * read error ends the text early instead of failing.
     */
    public static final String fReadText(String fName) {
        //Open file
        String result = "";
        InputStream is = null;
        Reader isr = null;
        //
        is = instance.getClass().getResourceAsStream(fName);
        isr = new InputStreamReader(is);
        StringBuffer sb = new StringBuffer();
        try {
            while (true) {
                int ch = isr.read();
                if (ch == -1) break;
                else sb.append((char) ch);
            }
        } catch (Exception e) {
        }
        //End
        try {
            isr.close();
        } catch (Exception e) {
        }
        is = null;
        isr = null;
        result = sb.toString();
        sb = null;
        //
        return result;
    }
    
    /**
     * Draws a bevelled w-by-h cell: an outer shadowColor frame, a bgrColor fill, a lightColor line
     * on the inner top and left and a textColor line on the inner bottom and right. For w = h = 20
     * the frame spans x to x+19 and the fill is 16 by 16 from x+2, and the clip from x+1 to x+18
     * keeps only the wanted two sides of each inner rectangle. The clip is left set to that inner
     * area.
     */
    public static final void drawRectArea(Graphics g, int x, int y, int w, int h, int bgrColor, int shadowColor, int lightColor, int textColor) {
        //Set clip
        g.setClip(x, y, w, h);
        //Draw back rect: shadow rect
        g.setColor(shadowColor);
        g.drawRect(x, y, --w, --h);
        //Draw bottom rect
        g.setColor(bgrColor);
        w--;
        h--;
        g.fillRect(x + 2, y + 2, w - 2, h - 2);
        //
        g.setClip(x + 1, y + 1, w, h);
        g.setColor(lightColor);
        g.drawRect(x + 1, y + 1, w, h);
        //
        g.setColor(textColor);
        g.drawRect(x, y, w, h);
    }
    
    /**
     * Draws alternate cells only, as a checkerboard. raised flips after every cell and again after
     * every column. With an even max_y, each column then starts opposite to the previous one; with
     * max_y of 1, cells still alternate down the column.
     */
    public static final void drawRectAreaMatrix(Graphics g, int max_x, int max_y, boolean raised, int x, int y, int w, int h, int bgrColor, int shadowColor, int lightColor, int textColor) {
        for (int i = 0; i < max_x; i++) {
            for (int j = 0; j < max_y; j++) {
                // Starting with false over 4 rows, as on the name screen, cell (i, j) is raised
                // exactly when i + j is odd, which the name screen's cursor erase repeats.
                if (raised) drawRectArea(g, x + w * i, y + h * j, w, h, bgrColor, shadowColor, lightColor, textColor);
                raised = !raised;
            }
            raised = !raised;
        }
    }
    
    /**
     * Does all start-up: registers the instance, shows the canvas, decides whether sound is
     * present and starts the canvas thread on the indicator screen, which loads every resource, so
     * startApp has nothing left to do.
     */
    public Scramble() {
        super();
        //
        instance = this;
        display = Display.getDisplay(this);
        //
        mainFrame = new GameFrame(this);
        display.setCurrent(mainFrame);
        // no sound support on the Nokia 7650
        String platform_info = System.getProperty("microedition.platform");
        // Characters 5 to 8 of the microedition.platform property are compared with a fixed model
        // string; a match, or a property that is missing or shorter than 9 characters, turns sound
        // support off.
        if (platform_info != null && platform_info.length() >= 9) {
            if (platform_info.substring(5, 9).compareTo("7650") == 0) {
                soundPresent = false;
            } else {
                soundPresent = true;
            }
        } else soundPresent = false;
        //
        //Set defaults
        draw_background = true;
        // screen and draw_background are set before the thread starts so its first pass takes the
        // loading branch with a full background.
        screen = SCR__INDICATOR;
        //
        mainFrame.start();
    }
    
    public void startApp() {
    }
    
    /**
     * A platform pause during a level switches to the pause screen as well.
     */
    public void pauseApp() {
        if (screen == SCR__GAME) startPause();
    }
    
    /**
     * Only stops the canvas loop, which ends after its current pass.
     */
    public void destroyApp(boolean unconditional) {
        mainFrame.stop();
    }
    
    /**
     * Shows the menu with its music looping. The first call also drops the intro images, which are
     * not shown again.
     */
    public static final void startMenu() {
        keyboardEnabled--;
        //
        screen = SCR__NONE;
        if (imgAnimateLogo != null) {
            imgAnimateLogo = null;
            imgHeadBand = null;
            imgLogo = null;
        }
        System.gc();
        //Change state
        draw_background = true;
        screen = SCR__MENU;
        prev_menu_item = -1;
        animate_step = 0;
        playSound(SND_MENU, -1);
        mainFrame.repaint();
        mainFrame.serviceRepaints();
        keyboardEnabled++;
    }
    
    /**
     * Opens the name grid at its top-left cell with the last used name filled in.
     */
    public static final void startName() {
        keyboardEnabled--;
        stopSound();
        screen = SCR__NONE;
        System.gc();
        //Draw backgound
        draw_background = true;
        //
        pos_x = 0;
        pos_y = 0;
        old_pos_x = -1;
        old_pos_y = -1;
        player_name = last_player_name;
        //
        screen = SCR__NAME;
        mainFrame.repaint();
        mainFrame.serviceRepaints();
        keyboardEnabled++;
    }
    
    /**
     * Saves the record store, loads the chosen player's saved puzzle number, hash and total score,
     * and starts the puzzle download; the game screen appears later, when the loader calls
     * nextLevelContinue.
     */
    public static final void startGame() {
        keyboardEnabled--;
        // Stores last_player_name, just set on the name screen, before play begins.
        saveRMS();
        //
        screen = SCR__NONE;
        System.gc();
        //
        pos_x = 0;
        pos_y = 0;
        old_pos_x = -1;
        old_pos_y = -1;
        //
        getPlayerParams();
        //
        nextLevel();
        keyboardEnabled++;
    }
    
    /**
     * Notes when the pause began so killPause can extend startTime, blanks the screen, shows the
     * pause screen and starts the looping pause music.
     */
    public static final void startPause() {
        keyboardEnabled--;
        pauseTime = System.currentTimeMillis();
        screen = SCR__NONE;
        //
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        //
        stopSound();
        System.gc();
        draw_background = true;
        animate_step = 0;
        screen = SCR__PAUSE;
        mainFrame.repaint();
        mainFrame.serviceRepaints();
        //
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        //
        playSound(SND_PAUSE, -1);
        keyboardEnabled++;
    }
    
    /**
     * Returns to the game with a full redraw and moves startTime forward by the pause length: a
     * 5000 ms pause adds 5000 ms, so the clock resumes where it stopped.
     */
    public static final void killPause() {
        keyboardEnabled--;
        //
        screen = SCR__NONE;
        animate_step = -1;
        stopSound();
        System.gc();
        //
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        draw_background = true;
        screen = SCR__GAME;
        //Do not count the paused time
        startTime += (System.currentTimeMillis() - pauseTime);
        keyboardEnabled++;
        //
        mainFrame.repaint();
        mainFrame.serviceRepaints();
    }
    
    /**
     * Switches to the final screen with labels at step 16 and scores at step -5 so both slide in.
     * A failed level plays the game over tune and waits a second; a passed level plays the
     * congratulation tune and stores the player's progress in their slot and the record store.
     */
    public static final void startGameOver() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        mainFrame.repaint();
        mainFrame.serviceRepaints();
        //
        keyboardEnabled--;
        screen = SCR__NONE;
        System.gc();
        draw_background = true;
        screen = SCR__FINAL;
        //
        animate_step = 16;
        animate_step_2 = -5;
        mainFrame.repaint();
        mainFrame.serviceRepaints();
        //
        if (level_scores < MIN_LEVEL_SCORES) {
            playSound(SND_GAME_OVER, 1);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        } else {
            playSound(SND_CONGRAT, 1);
            //Save results
            setPlayerParams();
            saveRMS();
        }
        //
        mainFrame.repaint();
        mainFrame.serviceRepaints();
        // Sets the key gate to 0 instead of incrementing it, so keys work on the final screen
        // whatever value it had.
        keyboardEnabled = 0;
    }
    
    /**
     * Opens the options screen with the music stopped and a full redraw.
     */
    public static final void startOptions() {
        keyboardEnabled--;
        screen = SCR__NONE;
        stopSound();
        System.gc();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        //Remember the sound setting to detect a change
        draw_marker = soundEnabled;
        draw_fields = false;
        draw_background = true;
        screen = SCR__OPTIONS;
        mainFrame.repaint();
        mainFrame.serviceRepaints();
        keyboardEnabled++;
    }
    
    /**
     * About and help are MIDP forms; while one is shown the canvas thread idles on these screen
     * values until cmdMenu returns to the menu.
     */
    public static final void startAbout() {
        screen = SCR__ABOUT;
        display.setCurrent(frmAbout);
    }
    
    public static final void startHelp() {
        screen = SCR__HELP;
        display.setCurrent(frmHelp);
    }
    
    /**
     * Replaces any running loader with one for task n; the load screen and the records request
     * then run on that thread.
     */
    public static final void startBest(int n) {
        stopSound();
        //
        if (httpThread != null) {
            httpThread.stopLoading();
            httpThread = null;
            System.gc();
        }
        //
        httpThread = new HttpThread(n);
        httpThread.start();
    }
    
    /**
     * Shows the best table once the records request has filled it; called on the loader thread.
     */
    public static final void startBestContinue() {
        keyboardEnabled--;
        screen = SCR__NONE;
        System.gc();
        //
        draw_background = true;
        screen = SCR__BEST;
        mainFrame.repaint();
        mainFrame.serviceRepaints();
        keyboardEnabled++;
    }
    
    /**
     * Shows the load screen. The spinner frame and full background are reset only when coming from
     * another screen, so a retry keeps the spinner turning.
     */
    public static final void startLoadScreen() {
        keyboardEnabled--;
        //
        if (screen != SCR__LOAD) {
            screen = SCR__NONE;
            animate_step = 0;
            draw_background = true;
        }
        System.gc();
        screen = SCR__LOAD;
        mainFrame.repaint();
        mainFrame.serviceRepaints();
        keyboardEnabled++;
    }
    
    /**
     * Reads one line: a carriage return ends it and line feeds are skipped wherever they appear,
     * so lines must end in CR or CRLF. At the end of input it returns what was read and sets
     * draw_background. For START\r\nBEST\r\n the first call returns START and the second skips the
     * line feed and returns BEST.
     */
    public static final String readString(Reader r) {
        String result = "";
        while (true) {
            try {
                int ch = r.read();
                if (ch == -1) {
                    draw_background = true;
                    return result;
                } else if (ch == 13) return result;
                else if (ch == 10) continue;
                else result += (char) ch;
            } catch (IOException ee) {
            }
        }
    }
    
    /**
     * Replaces any running loader with a puzzle download.
     */
    public static final void nextLevel() {
        if (httpThread != null) {
            httpThread.stopLoading();
            httpThread = null;
            System.gc();
        }
        //
        httpThread = new HttpThread(0);
        httpThread.start();
    }
    
    /**
     * Called by the loader once a puzzle has arrived: resets both rows from start_word, the
     * cursor, the level score, messages and animations, then starts the level clock and shows the
     * game screen. startTime is taken after the 100 ms sleep, so that wait is not counted against
     * the player.
     */
    public static final void nextLevelContinue() {
        keyboardEnabled--;
        disable_sound_tik = false; //Restore sound flag
        screen = SCR__NONE;
        for (int q = 5; q >= 0; q--) {
            downed_word[q] = start_word.charAt(q);
            upper_word[q] = '-';
        }
        up_n = 0;
        //
        System.gc();
        //
        pos_x = 0;
        pos_y = 0;
        old_pos_x = -1;
        // -1 marks no cell for the letter flip, which paint checks before animating.
        draw_up_index = -1;
        draw_down_index = -1;
        //
        level_scores = 0;
        message_time = -1;
        animate_step = -1;
        //
        animate_scores_step = 0;
        //
        System.gc();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        startTime = System.currentTimeMillis();
        //
        screen = SCR__GAME;
        draw_background = true;
        mainFrame.repaint();
        mainFrame.serviceRepaints();
        keyboardEnabled++;
    }
    
    /**
     * Lifts the letter in lower cell num onto the end of the upper word, shifts the letters after
     * it left and starts the letter flip; the key gate stays decremented until run ends the flip.
     * An empty cell does nothing.
     */
    public static final void moveUp(int num) {
        //Nothing to move if the field is empty
        if (downed_word[num] == '-') return;
        //Play sound
        if (!disable_sound_tik) playSound(SND_UP, 1);
        //Move the letter to the UP word
        draw_up_index = up_n;
        draw_down_index = num;
        upper_word[up_n] = downed_word[num];
        animate_step = 0;
        keyboardEnabled--;
        //Start animation
        draw_up_index = up_n;
        draw_down_index = num;
        //Shift the remaining letters left
        for (int q = num; q < 5; q++) downed_word[q] = downed_word[q + 1];
        // Keeps the cursor on a letter: with AB---- and the cursor on B, the shift leaves A-----
        // and the cursor moves to 0. A cursor on cell 5 moves to 4, since cell 5 is emptied next.
        if (downed_word[pos_x] == '-' && pos_x > 0) pos_x--;
        if (pos_x == 5) pos_x--;
        downed_word[5] = '-';
        //add letter in UP
        draw_all_fields = true;
        up_n++;
        mainFrame.repaint();
        mainFrame.serviceRepaints();
    }
    
    /**
     * Returns the last upper letter to the first empty lower cell, just after the remaining
     * letters since they stay packed left. With upper RA and lower SCMB--, A goes to cell 4,
     * giving SCMBA- and R-----.
     */
    public static final void undoLast() {
        if (up_n <= 0) return;
        //Set d x
        for (int q = 0; q < 6; q++)
            if (downed_word[q] == '-') {
                draw_down_index = q;
                break;
            }
        up_n--;
        draw_up_index = up_n;
        downed_word[draw_down_index] = upper_word[draw_up_index];
        upper_word[draw_up_index] = '-';
        //Restore old field
        draw_fields = true;
        mainFrame.repaint();
        mainFrame.serviceRepaints();
    }
    
    /**
     * Puts all letters back in start_word order, also undoing any twist, and moves the cursor to
     * the first cell.
     */
    public static final void undoAll() {
        if (up_n <= 0) return;
        for (int q = 5; q >= 0; q--) {
            downed_word[q] = start_word.charAt(q);
            upper_word[q] = '-';
        }
        up_n = 0;
        pos_x = 0;
        draw_all_fields = true;
        mainFrame.repaint();
        mainFrame.serviceRepaints();
    }
    
    /**
     * Checks the upper word, if it has 3 or more letters, against the list for its length. A new
     * match scores 5, 20, 100 or 500 points for 3 to 6 letters, marks the word, saves both rows
     * for restoreLastWord and resets the rows to start_word order. A marked match shows the
     * already used message and anything else the wrong word message, both leaving the rows as they
     * are.
     */
    public static final void verifyWord() {
        if (up_n < 3) return;
        // The wrong word message is the default; a match changes message_index below.
        message_time = MAX_MESSAGE_TIME;
        draw_great_message = true;
        message_index = 2;
        boolean found = false;
        String value = new String(upper_word, 0, up_n);
        switch (up_n) {
            case 3:
                for (int q = words_3_n - 1; q >= 0; q--) {
                    if (value.compareTo(words_3[q]) == 0) {
                        if (!words_3_c[q]) {
                            words_3_c[q] = true;
                            found = true;
                            found_words_3++;
                            scores += 5;
                            level_scores += 5;
                            break;
                        } else {
                            //Already use
                            message_index = 1;
                            break;
                        }
                    }
                }
                break;
            case 4:
                for (int q = words_4_n - 1; q >= 0; q--) {
                    if (value.compareTo(words_4[q]) == 0) {
                        if (!words_4_c[q]) {
                            words_4_c[q] = true;
                            found = true;
                            found_words_4++;
                            scores += 20;
                            level_scores += 20;
                            break;
                        } else {
                            //Already use
                            message_index = 1;
                            break;
                        }
                    }
                }
                break;
            case 5:
                for (int q = words_5_n - 1; q >= 0; q--) {
                    if (value.compareTo(words_5[q]) == 0) {
                        if (!words_5_c[q]) {
                            words_5_c[q] = true;
                            found = true;
                            found_words_5++;
                            scores += 100;
                            level_scores += 100;
                            break;
                        } else {
                            //Already use
                            message_index = 1;
                            break;
                        }
                    }
                }
                break;
            case 6:
                for (int q = words_6_n - 1; q >= 0; q--) {
                    if (value.compareTo(words_6[q]) == 0) {
                        if (!words_6_c[q]) {
                            words_6_c[q] = true;
                            found = true;
                            found_words_6++;
                            scores += 500;
                            level_scores += 500;
                            break;
                        } else {
                            //Already use
                            message_index = 1;
                            break;
                        }
                    }
                }
                break;
        }
        //
        value = null;
        if (!found) {
            mainFrame.repaint();
            mainFrame.serviceRepaints();
            return;
        } else draw_scores = true;
        //
        words_not_found--;
        found_total++;
        if (!disable_sound_tik) playSound(SND_OPEN_WORD, 1);
        draw_statistic = true;
        draw_all_fields = true;
        //Remember the word for restoreLastWord
        for (int q = 5; q >= 0; q--) {
            last_string[q] = upper_word[q];
            last_string_down[q] = downed_word[q];
            //
            downed_word[q] = start_word.charAt(q);
            upper_word[q] = '-';
        }
        up_n = 0;

        message_index = 0;
        mainFrame.repaint();
        mainFrame.serviceRepaints();

        //All words found: the remaining time is turned into scores
        if (words_not_found <= 0) {
            animate_scores_step = (int) ((MAX_GAME_TIME - (System.currentTimeMillis() - startTime)) / 1000);
            mainFrame.repaint();
            mainFrame.serviceRepaints();
        }
    }
    
    /**
     * Shuffles the letters left in the lower row with 25 random swaps among cells 0 to down_n - 1,
     * so empty cells stay at the end; with 4 letters left the swaps use cells 0 to 3. down_n is
     * the first empty cell found from cell 1 on, or 6 when no letter has been lifted.
     */
    public static final void twist() {
        int down_n = 0;
        if (up_n > 0) {
            while (downed_word[++down_n] != '-') ;
        } else down_n = 6;
        //Shuffle the remaining letters
        char ch;
        int i, j;
        for (int q = 24; q >= 0; q--) {
            i = random(down_n);
            j = random(down_n);
            ch = downed_word[j];
            downed_word[j] = downed_word[i];
            downed_word[i] = ch;
        }
        draw_all_fields = true;
        pos_x = 0;
        mainFrame.repaint();
        mainFrame.serviceRepaints();
    }
    
    /**
     * Brings back the last accepted word in the upper row and the lower row as it was then, but
     * only once a word has been found and while the upper row is empty; up_n is recounted from the
     * restored row.
     */
    public static final void restoreLastWord() {
        if (found_total == 0) return;
        if (upper_word[0] != '-') return;
        up_n = 0;
        for (int q = 5; q >= 0; q--) {
            upper_word[q] = last_string[q];
            downed_word[q] = last_string_down[q];
            if (upper_word[q] != '-') up_n++;
        }
        draw_all_fields = true;

        mainFrame.repaint();
        mainFrame.serviceRepaints();

    }
    
    /**
     * Writes one record: last_player_name, soundEnabled, then name, level, time, score and hash
     * for each of the five slots, the order loadRMS reads. The first save adds the record, which
     * takes ID 1 in a new store, and later saves overwrite record 1. Every slot must hold a
     * string, as loadRMS leaves them.
     */
    public static final void saveRMS() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("AceWordScramble", true);
            DataOutputStream dos = null;
            byte[] data = null;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                //
                dos.writeUTF(last_player_name);
                dos.writeBoolean(soundEnabled);
                //
                for (int q = 0; q < MAX_PLAYERS; q++) {
                    dos.writeUTF(p_names[q]);
                    dos.writeInt(p_levels[q]);
                    dos.writeInt(p_times[q]);
                    dos.writeInt(p_scores[q]);
                    dos.writeUTF(p_hashes[q]);
                }
                //
                data = baos.toByteArray();
                dos.close();
                dos = null;
                baos = null;
            } catch (IOException ioe) {
            }

            if (recordStore.getNumRecords() == 0) recordStore.addRecord(data, 0, data.length);
            else recordStore.setRecord(1, data, 0, data.length);
            data = null;
        } catch (RecordStoreException ex) {
        }

        if (recordStore != null) try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        recordStore = null;
    }
    
    /**
     * Resets every slot to empty, then reads the record in saveRMS's order. On a new, empty store
     * getRecord(1) throws and the defaults stay; a record that ends early keeps the values read
     * before the end.
     */
    public static final void loadRMS() {
        for (int q = 0; q < MAX_PLAYERS; q++) {
            p_names[q] = new String();
            p_levels[q] = 0;
            p_times[q] = 0;
            p_scores[q] = 0;
            p_hashes[q] = new String();
        }

        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("AceWordScramble", true);
            DataInputStream dis = null;
            byte[] data = recordStore.getRecord(1);
            if (data != null) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);
                    //
                    last_player_name = dis.readUTF();
                    soundEnabled = dis.readBoolean();
                    for (int q = 0; q < MAX_PLAYERS; q++) {
                        p_names[q] = dis.readUTF();
                        p_levels[q] = dis.readInt();
                        p_times[q] = dis.readInt();
                        p_scores[q] = dis.readInt();
                        p_hashes[q] = dis.readUTF();
                    }
                    //
                    dis.close();
                    dis = null;
                    bais = null;
                } catch (IOException ioe) {
                }
            }
            data = null;
        } catch (RecordStoreException ex) {
        }

        if (recordStore != null) try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        recordStore = null;
    }
    
    /**
     * Restores the slot whose name matches player_name exactly; a new player starts at puzzle 0
     * with score 0 and the hash string "0".
     */
    public static final void getPlayerParams() { //Used before start game
        for (int q = 0; q < MAX_PLAYERS; q++) {
            if (player_name.compareTo(p_names[q]) == 0) {
                puzzle_number = p_levels[q];
                time_completed = p_times[q];
                server_hash = p_hashes[q];
                scores = p_scores[q];
                return;
            }
        }
        //Not found
        puzzle_number = 0;
        time_completed = 0;
        server_hash = "0";
        scores = 0;
    }
    
    /**
     * Stores the current progress in the first slot that has this name or is empty; when all five
     * slots hold other names nothing is stored.
     */
    public static final void setPlayerParams() { //Used after stop game
        int index = -1;
        for (int q = 0; q < MAX_PLAYERS; q++) {
            if (player_name.compareTo(p_names[q]) == 0 || p_names[q].length() == 0) {
                index = q;
                break;
            }
        }
        if (index < 0) return; //No free slot
        p_names[index] = player_name;
        p_levels[index] = puzzle_number;
        p_times[index] = time_completed;
        p_hashes[index] = server_hash;
        p_scores[index] = scores;
    }
    
    
}
