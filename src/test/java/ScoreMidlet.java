import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Test-only MIDlet: sets up GameCanvas3 as WorldSports does, over a blank home screen, and ticks it
 * from its own loop thread as GameCanvas2's loop does.
 */
public class ScoreMidlet extends MIDlet implements Runnable {

    /**
     * Static, so the tests reach the instances the emulator created.
     */
    static GameCanvas3 overlay;

    static Canvas home;

    /**
     * volatile, so the stop from destroyApp is seen by the loop thread.
     */
    private volatile boolean running;

    protected void startApp() {
        Display display = Display.getDisplay(this);
        home = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        // -6 and -7 are the soft key codes; ScoreRoundTripTest.leave presses -7.
        overlay = new GameCanvas3(this, display, ScreenConfig.screenWidth, ScreenConfig.screenHeight, -6, -7, 0);
        overlay.setRankData(ScreenConfig.scoreBoardTitles, 0, 100000);
        // The blank home screen is current so that leave can detect the return to it.
        display.setCurrent(home);
        running = true;
        new Thread(this, "tick-loop").start();
    }

    public void run() {
        while (running) {
            overlay.tick();
            try {
                // About 50 ticks a second.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }
}
