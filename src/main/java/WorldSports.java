/*
 * Starts the game from the MIDlet constructor rather than from startApp. The constructor builds
 * the main GameCanvas2, attaches a GameCanvas3 service canvas with rank titles, creates a Settings
 * screen bound to this MIDlet and the canvas, and starts the canvas thread. startApp does nothing,
 * so setup runs once per instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 程序的主入口，启动游戏的应用管理器类。
 */
public class WorldSports extends MIDlet {

    private GameCanvas2   gameCanvas    = null;

    private boolean       firstLaunch   = true;

    public Settings soundPrompt = null;

    public WorldSports() {

        // Field initializers run before this body, so gameCanvas is null and firstLaunch is true
        // here, and the Settings screen is the first one shown.
        if (this.gameCanvas == null) {
            try {
                this.gameCanvas = new GameCanvas2();
                this.gameCanvas.midlet = this;
                final Display display = Display.getDisplay(this);
                GameCanvas2.serviceCanvas = new GameCanvas3(this, display, ScreenConfig.screenWidth,
                                                        ScreenConfig.screenHeight, -6, -7, 0);
                GameCanvas2.serviceCanvas.setRankData(ScreenConfig.scoreBoardTitles, 0, 100000);
                this.soundPrompt = new Settings(this, this.gameCanvas);
                if (this.firstLaunch) {
                    display.setCurrent(this.soundPrompt);
                    this.firstLaunch = false;
                }
                else {
                    display.setCurrent(this.gameCanvas);
                }
                new Thread(this.gameCanvas).start();
            }
            catch (final Exception e) {
                // Any Exception or Error during setup ends the MIDlet.
                destroyApp(false);
                notifyDestroyed();
            }
            catch (final Error e) {
                destroyApp(false);
                notifyDestroyed();
            }
        }
        else {
            final Display display = Display.getDisplay(this);
            display.setCurrent(this.gameCanvas);
        }
    }

    public void startApp() {
    }

    public void pauseApp() {
        this.gameCanvas.flagPause();
    }

    public void destroyApp(final boolean unconditional) {
        notifyDestroyed();
    }
}
