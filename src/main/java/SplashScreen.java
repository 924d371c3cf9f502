/*
 * Splash host that paints a centred logo on black until two seconds pass or any key is pressed,
 * then calls the midlet's splashDone(). startTimer begins the countdown; a missing /Moss.png
 * leaves a plain black screen.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen implements GameHost {

    private MSS2004 midlet;
    private Canvas canvas;
    private Image logo = null;
    private Timer timer = null;

    public SplashScreen(MSS2004 midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        try {
            logo = Image.createImage("/Moss.png");
        } catch (IOException ex) {
            // No splash image.
        }
    }

    public void startTimer() {
        TimerTask task = new TimerTask() {
            public void run() {
                // The null check skips dismissal when a key press has already cleared timer.
                if (timer != null) {
                    dismiss();
                }
            }
        };
        timer = new Timer();
        timer.schedule(task, 2000);
    }

    private void dismiss() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Dropping the logo and calling System.gc() asks for its memory to be reclaimed before the
        // midlet moves on.
        logo = null;
        System.gc();
        midlet.splashDone();
    }

    public void paint(Graphics g) {
        int cx = canvas.getWidth();
        int cy = canvas.getHeight();
        g.setColor(0); // Black
        g.fillRect(0, 0, cx, cy);
        if (logo != null) {
            g.drawImage(logo, cx / 2, cy / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void keyPressed(int key) {
        dismiss();
    }

    public void hideNotify() {
    }

    public void keyReleased(int key) {
    }

    public void commandAction() {
    }
}
