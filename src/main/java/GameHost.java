import javax.microedition.lcdui.Graphics;

/**
 * What a canvas passes its events to: the splash first, then the game.
 */
public interface GameHost {

    void paint(Graphics g);

    void keyPressed(int keyCode);

    void keyReleased(int keyCode);

    void hideNotify();

    /** The centre key, or a command that is neither Select nor Back. */
    void commandAction();
}
