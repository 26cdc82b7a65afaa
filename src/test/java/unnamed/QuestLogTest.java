/*
 * Plays through a task's whole life in the quest log: object 6's script dialogue offers it, screen
 * 23 shows it with its detail, and FIRE there gives it up. The test then takes the task again and
 * wins a fight with the first monster, after which the status reads 已完成. Dialogue is driven
 * through ScriptPageTest's helpers and combat through BattleTest's. status() reopens the log each
 * time and waits for real detail text, so every status it reports comes from a fresh answer.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** 任务查看 (screen 23): a taken task is listed with the detail the server gives (88) and can be given up (135); taken again, its detail reads 已完成 after the kill. */
public class QuestLogTest {

    @Test
    public void takenTaskShowsItsDetailAndIsGivenUp() throws Exception {
        GameRun.login();
        ScriptPageTest.walkInto(6);
        GameRun.press(GameRun.FIRE);
        // The first FIRE opens the talk, the wait ensures its text has arrived, and the second
        // FIRE advances to page head 3.
        assertTrue(GameRun.waitFor(() -> ScriptPageTest.dialogText().length() > 0, 10000));
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> ScriptPageTest.headIs(3), 10000));
        GameRun.press('1');                                                   // 1.接受任务
        assertTrue(GameRun.waitFor(() -> ScriptPageTest.questLogTitle(101) != null, 10000));
        GameRun.toMap();

        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.press('4');
        assertTrue(GameRun.waitFor(() -> MainCanvas.currentScreen != null && MainCanvas.currentScreen.screenType == 23, 5000));
        // The first entry in questList is assumed to be the only task taken.
        Record quest = (Record) MainCanvas.questList.elementAt(0);
        assertEquals("消灭野狼", quest.title);
        assertEquals("", GameRun.paintErrors());                             // asks for the detail
        assertTrue(GameRun.waitFor(() -> "进行中".equals(quest.status) && quest.detail != null, 5000));
        GameRun.press(GameRun.FIRE);
        // A FIRE on the entry opens its detail view, and a second FIRE acts on it.
        assertTrue(MainCanvas.currentScreen.detailShown);
        assertEquals("", GameRun.paintErrors());
        GameRun.press(GameRun.FIRE);                                          // 放弃任务
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("135 quest action 101: 已放弃任务"), 5000));
        // Both the message and the emptied list are required, so the task is removed locally and
        // not just announced.
        assertTrue(GameRun.waitFor(() -> GameRun.shown("已放弃任务") && MainCanvas.questList.isEmpty(), 5000));
        GameRun.toMap();
        GameRun.hold(GameRun.DOWN, 300);
        ScriptPageTest.walkInto(6);                                           // 村长 offers the task again
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> ScriptPageTest.dialogText().startsWith("你好，旅行者！"), 10000));

        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> ScriptPageTest.headIs(3), 10000));
        GameRun.press('1');
        assertTrue(GameRun.waitFor(() -> ScriptPageTest.questLogTitle(101) != null, 10000));
        assertEquals("进行中", status());
        Actor wolf = MainCanvas.monsters[0];
        GameRun.hold(GameRun.DOWN, 1200);                                     // below the rock
        // walkTo stops as soon as a battle starts, not necessarily at the monster's exact
        // position.
        assertTrue(GameRun.walkTo(wolf.x, wolf.y, BattleTest::inBattle, 30000));
        // At most 12 rounds; the loop ends early once the battle is over.
        for (int i = 0; i < 12 && BattleTest.inBattle(); i++) {
            BattleTest.round(GameRun.FIRE, GameRun.FIRE);                     // 攻
        }
        // Waits for the server's defeat line and for the battle screen to close before the log is
        // reopened.
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("野狼被打败") && MainCanvas.currentScreen == null, 20000));
        assertEquals("已完成", status());
    }

    /** Opens 任务查看 and returns the shown task's state once the detail has come. */
    private static String status() throws Exception {
        GameRun.toMap();
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.press('4');
        assertTrue(GameRun.waitFor(() -> MainCanvas.currentScreen != null && MainCanvas.currentScreen.screenType == 23, 5000));
        Record quest = (Record) MainCanvas.questList.elementAt(0);
        // "读取中..." is the text shown until the detail answer arrives, so it is waited out as well
        // as null.
        assertTrue(GameRun.waitFor(() -> quest.detail != null && !quest.detail.equals("读取中..."), 5000));
        String status = quest.status;
        // Returns to the map so the caller continues from the same state it started in.
        GameRun.toMap();
        return status;
    }
}
