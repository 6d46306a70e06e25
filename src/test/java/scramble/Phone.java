package scramble;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.junit.rules.ExternalResource;
import org.microemu.app.Headless;

import gameserver.GameServer;

/**
 * Runs the MIDlet in this JVM under MicroEmulator's headless launcher, with the system class
 * loader so that the tests see Scramble's static fields, and presses its keys.
 */
final class Phone {

    private Phone() {
    }

    /**
     * Ends the running MIDlet, if any, and starts a new one. The game loop ends before the
     * emulator lets the MIDlet go, since a loop still in serviceRepaints then would wait for good.
     */
    static void launch() throws InterruptedException {
        if (Scramble.instance != null) {
            Scramble.instance.destroyApp(true);
            until("the game loop to end", () -> !gameLoopRunning());
            Scramble.instance.notifyDestroyed();
            Scramble.instance = null;
        }
        // Also covers a MIDlet that exited itself, whose instance is already null while its loop
        // may still run.
        until("the game loop to end", () -> !gameLoopRunning());
        Headless.main(new String[] {"--usesystemclassloader", "scramble.Scramble"});
    }

    /** Starts the MIDlet once, or again when an earlier test has exited it, and waits for the menu. */
    static void atMenu() throws InterruptedException {
        if (Scramble.instance == null) launch();
        waitFor(Scramble.SCR__MENU);
    }

    /** Runs the stand-in game server on a free port for a test class, with the JVM's HTTP proxy pointed at it. */
    static final class Server extends ExternalResource {
        private GameServer server;

        @Override
        protected void before() throws IOException {
            // Port 0 takes a free port, read back through port().
            server = new GameServer(0);
            proxyAt(server.port());
        }

        @Override
        protected void after() {
            server.stop();
        }

        int port() {
            return server.port();
        }
    }

    static void proxyAt(int port) {
        // JVM-wide, so the last call wins for every later request, whichever test made it.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static boolean gameLoopRunning() {
        // Scans every thread's stack for GameFrame.run, so the loop is found without a reference
        // to its thread.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("scramble.Scramble$GameFrame") && e.getMethodName().equals("run")) return true;
            }
        }
        return false;
    }

    static void key(int keyCode) {
        // Runs on the test thread, not through the emulator's event queue, so what a key sets is
        // there when key returns.
        Scramble.mainFrame.keyPressed(keyCode);
    }

    /** Selects a command on the form that shows, as the emulator does for its soft keys. */
    static void command(Command command) {
        Scramble.mainFrame.commandAction(command, Scramble.display.getCurrent());
    }

    /** Moves the menu highlight to item, one key at a time as the icon change allows, and selects it. */
    static void choose(int item) throws InterruptedException {
        while (Scramble.menu_item != item) {
            // Down (-2) raises menu_item and up (-1) lowers it.
            key(Scramble.menu_item < item ? -2 : -1);
            until("the menu icon change", () -> Scramble.animate_step == 0);
        }
        key(-5);
    }

    /** On the name screen: empties the name with the delete cell, then enters name from the letter grid. */
    static void enterName(String name) {
        moveTo(5, 3);
        while (Scramble.player_name.length() > 0) key(-5);
        for (char letter : name.toCharArray()) {
            // Seven cells a row from A: X, letter 23, is at (2, 3). Letters must be A to Z.
            moveTo((letter - 'A') % 7, (letter - 'A') / 7);
            key(-5);
        }
    }

    /** On the name screen: moves the cursor to cell (x, y) of the letter grid. */
    static void moveTo(int x, int y) {
        while (Scramble.pos_y < y) key(-2);
        while (Scramble.pos_y > y) key(-1);
        while (Scramble.pos_x < x) key(-4);
        while (Scramble.pos_x > x) key(-3);
    }

    /** From the menu: START, the name, and the right soft key, up to the game screen. */
    static void playAs(String name) throws InterruptedException {
        choose(Scramble.MI_START);
        waitFor(Scramble.SCR__NAME);
        enterName(name);
        key(-7);
        waitFor(Scramble.SCR__GAME);
    }

    /** In the game: pauses, and quits to the menu from the pause screen. */
    static void quitGame() throws InterruptedException {
        key(-6);
        waitFor(Scramble.SCR__PAUSE);
        key(-6);
    }

    /** In the game: moves each letter of word up from the down row, as the cursor and select key do. */
    static void type(String word) throws InterruptedException {
        for (char letter : word.toCharArray()) {
            // Each letter must be in the down row; indexOf takes its first copy.
            int slot = new String(Scramble.downed_word).indexOf(letter);
            while (Scramble.pos_x < slot) key(-4);
            while (Scramble.pos_x > slot) key(-3);
            key(-5);
            until("the letter to move up", () -> Scramble.keyboardEnabled >= 0);
        }
    }

    /** Moves the clock on to its end, as if the three minutes had gone by, and waits for the final screen. */
    static void runOutOfTime() throws InterruptedException {
        // Backdating the start by the whole game time leaves none, so the game loop ends the level
        // on its own.
        Scramble.startTime = System.currentTimeMillis() - Scramble.MAX_GAME_TIME;
        waitFor(Scramble.SCR__FINAL);
    }

    /** Waits for the screen and for the end of its change, which ignores keys until then. */
    static void waitFor(int screen) throws InterruptedException {
        until("screen " + screen, () -> Scramble.screen == screen && Scramble.keyboardEnabled >= 0);
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // Fails after 30 seconds, polling every 5 ms, so a state that lasts less than a poll can
        // be missed.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }
}
