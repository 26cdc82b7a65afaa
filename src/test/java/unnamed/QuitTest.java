/*
 * Runs in name order, so a_ always precedes b_ and both share the login made before them. a_ adds
 * and blocks 游侠阿飞, picks 更换角色 from 系统, and captures System.err while at the title as pushes keep
 * arriving. It then enters again and checks that the login, the template requests and the friend
 * and block entries come back. b_ then picks 退出游戏 and waits for the MIDlet to stop running.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The 系统 commands that leave the game: 更换角色 back to the title and in again (friends and blocked names kept), then 退出游戏. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuitTest {

    @BeforeClass
    public static void login() throws Exception {
        GameRun.login();
    }

    @Test
    public void a_changeCharacterReturnsToTheTitleAndLogsInAgain() throws Exception {
        // The first Byte picks the action, 1 here and 2 on the next line, as the trailing comments
        // show.
        MainCanvas.sendPacket((short) 87, new Object[] {new Byte((byte) 1), "游侠阿飞", new Byte((byte) 1)}, false, 0L);   // 加为好友
        MainCanvas.sendPacket((short) 87, new Object[] {new Byte((byte) 2), "游侠阿飞", new Byte((byte) 1)}, false, 0L);   // 屏蔽玩家
        assertTrue(GameRun.waitFor(() -> GameRun.shown("已屏蔽游侠阿飞"), 5000));
        GameRun.toMap();
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.press('8');
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Anything printed to stderr while the player is null (for example, from pushes that
        // arrive) is caught and must be empty.
        System.setErr(new PrintStream(errors, true));
        try {
            GameRun.press('3');                                               // 更换角色
            assertTrue(GameRun.waitFor(() -> MainCanvas.currentScreen != null && MainCanvas.currentScreen.screenType == 0, 5000));
            assertNull(MainCanvas.player);
            Thread.sleep(2000);                                               // the link's pushes keep coming
        } finally {
            // Restored in finally, so a failed wait still gives the other tests their stderr back.
            System.setErr(err);
        }
        assertEquals("", errors.toString());
        assertEquals("快速进入", TextLabels.labels[5]);
        assertEquals("", GameRun.paintErrors());
        assertTrue(GameRun.enter());
        assertTrue(GameRun.serverSaid("1 login " + Display2.userName + ", id"));
        // Two lines means one request from the first login and one after re-entering.
        assertTrue("the templates are asked for again", GameRun.waitFor(() -> GameRun.serverLines("11/4 object template for group 0").size() == 2, 10000));
        // The entry is exactly name, online state and "5", keyed by id 900.
        assertTrue("the friend is listed, online", GameRun.waitFor(() -> java.util.Arrays.equals(new String[] {"游侠阿飞", "在线", "5"}, (String[]) MainCanvas.itemCache.get(new Integer(900))), 5000));
        assertEquals("游侠阿飞", MainCanvas.effectCache.get(new Integer(900)));      // and blocked
    }

    @Test
    public void b_quitEndsTheMidlet() throws Exception {
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.press('8');
        GameRun.press('5');                                                   // 退出游戏
        // Waits for the running flag of pip.iTimesMIDlet.instance to turn false.
        assertTrue(GameRun.waitFor(() -> !pip.iTimesMIDlet.instance.running, 5000));
    }
}
