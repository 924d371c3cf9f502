/*
 * Full-screen canvas that passes paint, hide and key events to the current GameHost, and turns two
 * soft-key codes into the pseudo codes GameCanvas uses for its commands. setScreen must be called
 * before any event or paint arrives, since screen starts null.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class FullGameCanvas extends FullCanvas implements ScreenHost {

    private GameHost screen = null;

    public void setScreen(GameHost screen) {
        this.screen = screen;
    }

    public void hideNotify() {
        this.screen.hideNotify();
    }

    // Soft keys are passed on as pseudo key codes:
    public void keyPressed(int keyCode) {
        // -6 and -7 become -1000 and -1001, the same codes GameCanvas sends for Select and Back,
        // so a host handles both canvases alike.
        if (keyCode == -6) {
            this.screen.keyPressed(-1000);
        } else if (keyCode == -7) {
            this.screen.keyPressed(-1001);
        } else if(keyCode == -5) {
            this.screen.commandAction();
        } else {
            this.screen.keyPressed(keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        if (keyCode == -6) {
            this.screen.keyReleased(-1000);
        } else if (keyCode == -7) {
            this.screen.keyReleased(-1001);
        } else if(keyCode != -5) {
            this.screen.keyReleased(keyCode);
        }
    }

    public void paint(Graphics g) {
        screen.paint(g);
    }
}
