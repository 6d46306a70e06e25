package scramble;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

import gameserver.GameServer;

/**
 * Runs the MIDlet in this JVM under MicroEmulator's headless launcher, with the system class
 * loader so that the tests see Scramble's static fields, and presses its keys.
 */
final class Phone {

    private Phone() {
    }

    /** Ends the running MIDlet, if any, and starts a new one. */
    static void launch() throws InterruptedException {
        if (Scramble.instance != null) {
            Scramble.instance.destroyApp(true);
            Scramble.instance.notifyDestroyed();
            Scramble.instance = null;
        }
        until("the game loop to end", () -> !gameLoopRunning());
        Headless.main(new String[] {"--usesystemclassloader", "scramble.Scramble"});
    }

    /** Starts the MIDlet once, or again when an earlier test has exited it, and waits for the menu. */
    static void atMenu() throws InterruptedException {
        if (Scramble.instance == null) launch();
        waitFor(Scramble.SCR__MENU);
    }

    /** Starts the stand-in game server on a free port and points the JVM's HTTP proxy at it. */
    static GameServer serve() throws IOException {
        GameServer server = new GameServer(0);
        proxyAt(server.port());
        return server;
    }

    static void proxyAt(int port) {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static boolean gameLoopRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("scramble.Scramble$GameFrame") && e.getMethodName().equals("run")) return true;
            }
        }
        return false;
    }

    static void key(int keyCode) {
        Scramble.mainFrame.keyPressed(keyCode);
    }

    /** Selects a command on the form that shows, as the emulator does for its soft keys. */
    static void command(Command command) {
        Scramble.mainFrame.commandAction(command, Scramble.display.getCurrent());
    }

    /** Moves the menu highlight to item, one key at a time as the icon change allows, and selects it. */
    static void choose(int item) throws InterruptedException {
        while (Scramble.menu_item != item) {
            key(Scramble.menu_item < item ? -2 : -1);
            until("the menu icon change", () -> Scramble.animate_step == 0);
        }
        key(-5);
    }

    static void waitFor(int screen) throws InterruptedException {
        until("screen " + screen, () -> Scramble.screen == screen);
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }
}
