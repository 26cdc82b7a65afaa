package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A room whose package lacks the talk page: confirming the talk asks the server for page 30001
 * (11/2), runs the page the reply brings, and keeps it on the device, so the next talk asks no more.
 * Leaving at the menu takes no task.
 */
public class ScriptPageRequestTest {

    @Test
    public void pageFromAnAnswerRunsAndIsKeptOnTheDevice() throws Exception {
        GameRun.login();
        MainCanvas.scene.clearPages();
        ScriptPageTest.walkInto(6);
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> ScriptPageTest.dialogText().startsWith("你好，旅行者！"), 10000));
        assertEquals(1, requestsForTalkPage());
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> ScriptPageTest.headIs(3), 10000));
        GameRun.press('2');
        assertTrue(GameRun.waitFor(() -> MainCanvas.pendingEvents.isEmpty() && !Display2.scriptRunning, 10000));
        assertNull(ScriptPageTest.questLogTitle(101));

        // again without the page in the scene: it comes from the record store
        MainCanvas.scene.clearPages();
        MainCanvas.instance.keyPressed(GameRun.DOWN);
        boolean away = GameRun.waitFor(() -> MainCanvas.player.getTileY() >= 9, 20000);
        MainCanvas.instance.keyReleased(GameRun.DOWN);
        assertTrue(away);
        ScriptPageTest.walkInto(6);
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> ScriptPageTest.dialogText().startsWith("你好，旅行者！"), 10000));
        assertEquals(1, requestsForTalkPage());
        assertFalse(ScriptPageTest.noticeShown("接受任务:对话"));
    }

    private static int requestsForTalkPage() {
        return GameRun.serverLines("11/2 page 30001").size();
    }
}
