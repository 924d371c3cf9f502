/*
 * Standard canvas that passes paint, hide and key events to the current GameHost, and can add
 * Select and Back commands whose use reaches the host as pseudo key codes. setScreen must be
 * called before events or painting reach it, since screen starts null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements CommandListener, ScreenHost {

    private GameHost screen = null;
    private final static Command
            selectCommand = new Command("Select", Command.OK, 1),
            backCommand = new Command("Back", Command.BACK, 1);

    /**
     * Without addCommands no listener is set here, so commandAction is only called when the two
     * commands were added.
     */
    public GameCanvas(boolean addCommands) {
        if (addCommands) {
            addCommand(selectCommand);
            addCommand(backCommand);
            setCommandListener(this);
        }
    }

    public void setScreen(GameHost screen) {
        this.screen = screen;
    }

    public void hideNotify() {
        screen.hideNotify();
    }

    public void keyPressed(int keyCode) {
        screen.keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        screen.keyReleased(keyCode);
    }

    public void paint(Graphics g) {
        screen.paint(g);
    }

    public void commandAction(Command command, Displayable d) {
        // Commands are passed on as pseudo key codes:
        if (command == selectCommand) {
            // A command has no separate release, so each one sends a press at once followed by a
            // release, matching the -1000 and -1001 codes FullGameCanvas sends for soft keys.
            screen.keyPressed(-1000);
            screen.keyReleased(-1000);
        } else if (command == backCommand) {
            screen.keyPressed(-1001);
            screen.keyReleased(-1001);
        } else {
            screen.commandAction();
        }
    }
}
