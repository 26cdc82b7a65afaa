/*
 * Boots the MIDlet in a headless emulator with an in-memory record store and the game's JAD
 * properties, then polls until the main canvas is the displayed screen. It then checks the title
 * screen's type, the server address, the login label and the MIDlet's running flag.
 */
package pip;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Display2;
import unnamed.MainCanvas;
import unnamed.TextLabels;

/** The phone starts the MIDlet: the title screen comes up with its login entry. */
public class MidletStartTest {

    @Test
    public void titleScreenComesUp() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "game.jad", "--resizableDevice", "240", "320", "pip.iTimesMIDlet"});
        // Polls at most 100 times, 100 ms apart, so about ten seconds; if the canvas never became
        // current, the assertSame below fails instead of this loop.
        for (int i = 0; i < 100 && (MainCanvas.instance == null || MainCanvas.display.getCurrent() != MainCanvas.instance); i++) {
            Thread.sleep(100);
        }
        assertSame(MainCanvas.instance, MainCanvas.display.getCurrent());
        assertEquals(0, MainCanvas.currentScreen.screenType);
        assertEquals("http://127.0.0.1:8765/g", Display2.url);
        // Either label passes, because the canvas picks between them by whether a user name is
        // already stored.
        assertTrue(TextLabels.labels[5].equals("快速进入") || TextLabels.labels[5].equals("快速注册"));
        assertTrue(iTimesMIDlet.instance.running);
    }
}
