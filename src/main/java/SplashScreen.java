import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The first screen: shows the splash picture, then the menu
// when a key is pressed or after two seconds

public class SplashScreen extends FullCanvas {

    private Solitaire midlet;
    private Image image = null;
    private Timer timer = new Timer();

    SplashScreen(Solitaire midlet) throws IOException {
        this.midlet = midlet;
        image = Image.createImage("/splash.png");
        // The timer thread calls close after 2000 ms and may race a key press.
        timer.schedule(new TimerTask() {
            public void run() {
                close();
            }
        }, 2000);
    }

    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    protected void keyPressed(int keyCode) {
        close();
    }

    /*
     * Go on to the menu, only once
     */
    private synchronized void close() {
        // A null timer marks the menu as shown, so whichever comes second does nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
            midlet.showMenu();
        }
    }
}
