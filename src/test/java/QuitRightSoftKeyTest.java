import org.junit.Test;

/** Quit, yes: on the exit screen the right soft key exits without opening the portal page. */
public class QuitRightSoftKeyTest {

    @Test
    public void theRightSoftKeyOnTheExitScreenExits() throws Exception {
        GameDriver.start("WorldSports", false);
        GameDriver.openTitleMenu();
        QuitTest.exitScreen();
        Emulator.press(GameDriver.SOFT_RIGHT); // it acts on the press; the MIDlet may be gone before a release
        // No page: waitExit then asserts that no page request was recorded.
        QuitTest.waitExit(4, null);
    }
}
