/*
 * Starts the MIDlet through Phone and checks the splash, the main menu, the highlights setting and
 * the exit, plus the Command handling of a GameCanvas built in the test. Each test restarts the
 * MIDlet, so the state shared through Phone's static fields is replaced before use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the main menu, both canvases and the exit. */
public class StartTest {

    @Test
    public void aKeyOnTheSplashOpensTheMainMenuAndTheLightGoesOn() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.start();
        } finally {
            System.setOut(out);
        }
        assertNotNull(Phone.game);
        assertEquals(0, ManagerGame.getMenuState(Phone.game));
        assertEquals("NEW GAME", Phone.shown(0));
        assertTrue(printed.toString().contains("light 0: 100"));
    }

    @Test
    public void theSplashEndsByItselfAfterTwoSeconds() throws Exception {
        Phone.restart();
        // No key is pressed: waiting past two seconds must be enough for the splash to create the
        // game.
        Thread.sleep(2500);
        assertNotNull(Phone.midlet.game);
    }

    @Test
    public void theHighlightsRowFlipsTheStoredSettingAndANewStartReadsItBack() throws Exception {
        Phone.start();
        boolean before = RecordStorage.getSetting();
        Phone.select(Phone.rows() - 3);
        Phone.press(Phone.CENTRE);
        assertEquals(!before, RecordStorage.getSetting());
        Phone.start();
        // The highlights row is third from the end, and the new start must show the flipped value,
        // so a setting that was on now reads OFF.
        assertEquals(before ? "HIGHLIGHTS OFF" : "HIGHLIGHTS ON", Phone.shown(Phone.rows() - 3));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.open(Phone.rows() - 2);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MSS2004);
    }

    @Test
    public void theSelectCommandOfAPlainCanvasDoesWhatTheLeftSoftKeyDoes() throws Exception {
        ManagerGame game = Phone.start();
        GameCanvas plain = new GameCanvas(true);
        plain.setScreen(game);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(10, ManagerGame.getMenuState(game));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, ManagerGame.getMenuState(game));
        // Both commands are private static fields, read by reflection. They must act as the left
        // and right soft keys: state 10 on select, back to 0 on back.
        plain.commandAction(command("selectCommand"), plain);
        assertEquals(10, ManagerGame.getMenuState(game));
        plain.commandAction(command("backCommand"), plain);
        assertEquals(0, ManagerGame.getMenuState(game));
        plain.keyPressed(Phone.CENTRE);
        assertEquals(10, ManagerGame.getMenuState(game));
    }

    private static Command command(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Command) field.get(null);
    }
}
