package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** 任务查看 (screen 23): a taken task is listed with the detail the server gives (88) and can be given up (135). */
public class QuestLogTest {

    @Test
    public void takenTaskShowsItsDetailAndIsGivenUp() throws Exception {
        GameRun.login();
        ScriptPageTest.walkInto(6);
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> ScriptPageTest.dialogText().length() > 0, 10000));
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> ScriptPageTest.headIs(3), 10000));
        GameRun.press('1');                                                   // 1.接受任务
        assertTrue(GameRun.waitFor(() -> ScriptPageTest.questLogTitle(101) != null, 10000));
        GameRun.toMap();

        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.press('4');
        assertTrue(GameRun.waitFor(() -> MainCanvas.currentScreen != null && MainCanvas.currentScreen.screenType == 23, 5000));
        Record quest = (Record) MainCanvas.buttons.elementAt(0);
        assertEquals("消灭野狼", quest.title);
        assertEquals("", GameRun.paintErrors());                             // asks for the detail
        assertTrue(GameRun.waitFor(() -> "进行中".equals(quest.status) && quest.detail != null, 5000));
        GameRun.press(GameRun.FIRE);
        assertTrue(MainCanvas.currentScreen.detailShown);
        assertEquals("", GameRun.paintErrors());
        GameRun.press(GameRun.FIRE);                                          // 放弃任务
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("135 quest action 101: 已放弃任务"), 5000));
        assertTrue(GameRun.waitFor(() -> GameRun.shown("已放弃任务") && MainCanvas.buttons.isEmpty(), 5000));
        GameRun.toMap();
        GameRun.hold(GameRun.DOWN, 300);
        ScriptPageTest.walkInto(6);                                           // 村长 offers the task again
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> ScriptPageTest.dialogText().startsWith("你好，旅行者！"), 10000));
    }
}
