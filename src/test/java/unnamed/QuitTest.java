package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The 系统 commands that leave the game: 更换角色 back to the title and in again, then 退出游戏. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuitTest {

    @BeforeClass
    public static void login() throws Exception {
        GameRun.login();
    }

    @Test
    public void a_changeCharacterReturnsToTheTitleAndLogsInAgain() throws Exception {
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.press('8');
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(errors, true));
        try {
            GameRun.press('3');                                               // 更换角色
            assertTrue(GameRun.waitFor(() -> MainCanvas.currentScreen != null && MainCanvas.currentScreen.screenType == 0, 5000));
            assertNull(MainCanvas.player);
            Thread.sleep(2000);                                               // the link's pushes keep coming
        } finally {
            System.setErr(err);
        }
        assertEquals("", errors.toString());
        assertEquals("快速进入", TextLabels.labels[5]);
        assertEquals("", GameRun.paintErrors());
        assertTrue(GameRun.enter());
        assertTrue(GameRun.serverSaid("1 login " + Display2.userName + ", id"));
        assertTrue("the templates are asked for again", GameRun.waitFor(() -> GameRun.serverLines("11/4 object template for group 0").size() == 2, 10000));
    }

    @Test
    public void b_quitEndsTheMidlet() throws Exception {
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.press('8');
        GameRun.press('5');                                                   // 退出游戏
        assertTrue(GameRun.waitFor(() -> !pip.iTimesMIDlet.instance.running, 5000));
    }
}
