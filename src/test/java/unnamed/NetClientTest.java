/*
 * Checks how the network client treats deferred requests and request timeouts, against a running
 * server and then with the server stopped. The methods carry a, b, c prefixes and a name-ascending
 * order because b stops the server, and c relies on it staying down.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** NetClient's rules: what a push may match, and flagged requests left unanswered. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetClientTest {

    @BeforeClass
    public static void login() throws Exception {
        GameRun.login();
    }

    @Test
    public void a_pushDoesNotCancelADeferredRequestNotSentYet() throws Exception {
        // Waits for an empty queue, so the packet sent next is the first element.
        assertTrue(GameRun.waitFor(() -> PacketSender.pending.isEmpty(), 10000));
        // With no handler, deferred packets stay in pending; restoring the network handler later
        // lets this one go out.
        PacketSender.setHandler(null);                                             // hold deferred packets back
        MainCanvas.sendPacket((short) 88, new Object[] {new Short((short) 101)}, true, 4242L);
        Packet deferred = (Packet) PacketSender.pending.firstElement();
        assertTrue("12 push", GameRun.waitFor(() -> MainCanvas.getEntityById(900) != null, 20000));
        Actor bot = MainCanvas.getEntityById(900);
        int x = bot.x, y = bot.y;
        assertTrue("another 12 push", GameRun.waitFor(() -> bot.x != x || bot.y != y, 10000));
        assertTrue(PacketSender.pending.contains(deferred));
        PacketSender.setHandler(Display2.network);
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("88 quest detail 101"), 10000));
    }

    @Test
    public void b_anUnansweredFlaggedRequestEndsInATimeoutNoticeEvenWithTheServerGone() throws Exception {
        GameRun.stopServer();
        Hashtable timeouts = (Hashtable) GameRun.field(NetClient.class, "timeouts");
        // A timeout entry for request 4343, cmd 23, backdated by 61 s; both numbers reappear in
        // the notice text.
        timeouts.put(new Integer(4343), new int[] {23, (int) System.currentTimeMillis() - 61000});
        assertTrue(GameRun.waitFor(() -> GameRun.shown("服务器超时: 23 , 4343"), 15000));
        assertFalse(timeouts.containsKey(new Integer(4343)));
    }

    /** 更换角色 with the server gone: the login is lost with the failed exchange and times out; the title takes keys again. */
    @Test
    public void c_reLoginWithTheServerGoneFailsAndTheTitleTakesKeys() throws Exception {
        GameRun.toMap();
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.press('8');
        GameRun.press('3');                                                        // 更换角色
        assertTrue(GameRun.waitFor(() -> MainCanvas.currentScreen != null && MainCanvas.currentScreen.screenType == 0, 5000));
        for (int i = 0; i < 2; i++) {                                              // 快速进入, then once more
            GameRun.press(GameRun.FIRE);
            // Each press must end in the failure text with no loader left, so the title takes keys
            // again after a failed login.
            assertTrue(GameRun.waitFor(() -> "连接失败，请重试".equals(MainCanvas.currentScreen.text) && MainCanvas.currentScreen.loader == null, 15000));
        }
    }
}
