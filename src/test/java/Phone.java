import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet run by MicroEmulator without a display, its keys, and what its rows show. Its record
 * stores are files in a folder of this JVM's own, so they last over a restart.
 */
class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CENTRE = -5, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4;
    // Menu states, and the hub's rows.
    static final int HUB = 3, FOR_SALE = 4, USER_RESULT = 11, DAY_OFFERS = 15, BID = 22;
    static final int PICK_ROW = 1, TRANSFER_ROW = 2, FOR_SALE_ROW = 3, OPPONENT_ROW = 5;

    static MSS2004 midlet;
    static FullGameCanvas canvas;
    static ManagerGame game;

    /** Starts the MIDlet anew, ending the one before, and leaves it on the splash. */
    static void restart() throws Exception {
        if (midlet != null) {
            if (MIDletBridge.getCurrentMIDlet() == midlet) {
                midlet.exit();
            }
        } else {
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        }
        Thread thread = new Thread(() -> Headless.main(new String[] {"--rms", "file",
                "--appclassloader", "system", "--resizableDevice", "128", "128", "MSS2004"}));
        thread.setDaemon(true);
        thread.start();
        MSS2004 before = midlet;
        for (int i = 0; i < 200 && (midlet == before || current() == null); i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet() instanceof MSS2004 ? (MSS2004) MIDletBridge.getCurrentMIDlet() : before;
        }
        canvas = (FullGameCanvas) current();
        game = null;
    }

    /**
     * What the MIDlet shows, once it has its Display: asking Display.getDisplay before that would
     * race the MIDlet to make one.
     */
    private static Displayable current() {
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        return access == null ? null : access.getDisplay().getCurrent();
    }

    /** A fresh start past the splash, on the main menu. */
    static ManagerGame start() throws Exception {
        restart();
        press(UP);
        game = midlet.game;
        return game;
    }

    static void press(int keyCode) {
        onPhone(() -> {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
        });
    }

    /** Runs where the phone's keys and paints run, and waits for it. */
    static void onPhone(Runnable work) {
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                work.run();
            } catch (Throwable ex) {
                failure[0] = ex;
            }
            done.countDown();
        });
        try {
            done.await();
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    static int rows() {
        return ManagerGame.getMenuItems(game).size();
    }

    /** Moves the selection to a menu row. */
    static void select(int row) {
        while (ManagerGame.getSelected(game) != row) {
            int before = ManagerGame.getSelected(game);
            press(before < row ? DOWN : UP);
            if (ManagerGame.getSelected(game) == before) {
                throw new AssertionError("row " + row + " cannot be selected");
            }
        }
    }

    /** Opens a row's screen, or does its action, with the left soft key. */
    static void open(int row) {
        select(row);
        press(LEFT_SOFT);
    }

    /** A fresh start, then NEW GAME with a team; highlights are off. */
    static ManagerGame newGame(int team) throws Exception {
        start();
        RecordStorage.setSetting(false);
        open(0);
        open(team + 1);
        return game;
    }

    /** Plays a match day from the hub and goes through its screens back to the hub. */
    static void playDay() {
        open(rows() - 2);
        finishDay();
    }

    /** Goes through a match day's screens to the hub; the offers received are dropped. */
    static void finishDay() {
        for (int i = 0; i < 10 && ManagerGame.getMenuState(game) != HUB; i++) {
            press(ManagerGame.getMenuState(game) == DAY_OFFERS ? RIGHT_SOFT : LEFT_SOFT);
        }
    }

    /** From the hub: lists the user's first eight players, then plays until bids for them come. */
    static void sellAndPlayUntilOffers() {
        open(TRANSFER_ROW);
        for (int row = 1; row <= 8; row++) {
            open(row);
        }
        press(RIGHT_SOFT);
        playUntilOffers();
    }

    /** Plays match days until bids for the user's players are shown, after the save. */
    static void playUntilOffers() {
        do {
            finishDay();
            open(rows() - 2);
            while (ManagerGame.getMenuState(game) != DAY_OFFERS && ManagerGame.getMenuState(game) != HUB) {
                press(LEFT_SOFT);
            }
        } while (ManagerGame.getMenuState(game) != DAY_OFFERS);
    }

    static long player(int index) {
        return ManagerGame.getPlayers(game)[index];
    }

    /** The text a row of the menu shows, its lines apart. */
    static String shown(int row) {
        Shown g = new Shown();
        ((RowItem) ManagerGame.getMenuItems(game).elementAt(row)).paint(g, 0);
        return g.text.toString().trim();
    }

    /** Keeps the characters drawn on it, and draws nothing. */
    static class Shown extends Graphics {
        final StringBuffer text = new StringBuffer();
        private int lastX;
        private int lastY = -100;

        public void drawChar(char c, int x, int y, int anchor) {
            text.append(y != lastY ? "\n" : x != lastX + 7 ? " " : "").append(c);
            lastX = x;
            lastY = y;
        }

        public void setColor(int rgb) {
        }

        public void setFont(Font font) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
        }

        public void drawRegion(Image image, int x, int y, int w, int h, int t, int x2, int y2, int a) {
        }

        public void drawString(String s, int x, int y, int anchor) {
        }

        public void clipRect(int x, int y, int width, int height) {
        }
    }
}
