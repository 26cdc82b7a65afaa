/*
 * Drives the logged-in client through its network exchanges and checks what each one changes:
 * requests whose answers are matched back to them (task detail, item summary, task progress, a
 * shop purchase, friend and block entries), pushes that change a task link, another player who
 * moves and answers a whisper, and gathering from a resource node. One login runs before all the
 * tests, so they share one session and whatever state earlier tests left. Each test sends
 * something and then polls with GameRun.waitFor until the expected state appears, failing on
 * timeout. The first test also reads NetClient's timeouts table by reflection, expecting it to be
 * filled while answers are outstanding and empty once all have arrived.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The network jobs against the stand-in server: flagged requests, pushes, chat, gathering. */
public class NetworkTest {

    @BeforeClass
    public static void login() throws Exception {
        GameRun.login();
    }

    static Hashtable timeouts() throws Exception {
        // Reads NetClient's field named timeouts through GameRun.field; the cast fails if that
        // field does not hold a Hashtable.
        return (Hashtable) GameRun.field(NetClient.class, "timeouts");
    }

    /** Whether the chat log of the channel holds a line from the sender with this text. */
    static boolean chatSaid(int channel, int senderId, String text) {
        // The scan is linear and uses contains, so a longer line that holds the text also counts.
        // An empty channel gives false.
        java.util.Vector lines = ChatMessage.listForChannel(channel);
        for (int i = 0; i < lines.size(); i++) {
            ChatMessage m = (ChatMessage) lines.elementAt(i);
            if (m.senderId == senderId && m.text.contains(text)) return true;
        }
        return false;
    }

    /** The bot 游侠阿飞, once its first 12 push has arrived. */
    private static Actor bot() throws Exception {
        // Waits up to 20 seconds for entity 900 to exist before handing it out, so callers never
        // get null here.
        assertTrue("12 push", GameRun.waitFor(() -> MainCanvas.getEntityById(900) != null, 20000));
        return MainCanvas.getEntityById(900);
    }

    /** Opens the player menu (screen 24) on the bot and picks the entry. */
    private static void playerMenu(int entry) throws Exception {
        // Screen 24 takes the bot's id as its only argument. Each DOWN moves one entry, so entry 0
        // is chosen by FIRE alone.
        MainCanvas.setScreen(new Display2((byte) 24, new Object[] {new Integer(bot().id)}));
        for (int i = 0; i < entry; i++) GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
    }

    @Test
    public void flaggedRequestsAreAnsweredByTheirIds() throws Exception {
        Record quest = new Record(5, (short) 101, (byte) 2, "消灭野狼");
        quest.load();                                                              // 88
        Item pelt = new Item((byte) 0);
        pelt.itemId = 20;
        pelt.getSummary();                                                         // 101 item info
        DownloadTask task = new DownloadTask((byte) 0, 101);                       // 101 task progress
        // Checked before any answer can arrive: the three requests above must have left pending
        // entries.
        assertFalse(timeouts().isEmpty());
        // Waits for all three answers together, so the order in which they come back does not
        // matter.
        assertTrue(GameRun.waitFor(() -> quest.detail.contains("0/1") && pelt.info.startsWith("狼皮") && "消灭野狼".equals(task.label), 10000));
        assertEquals("可接受", quest.status);
        assertEquals(1, task.total);

        Actor shop = MainCanvas.getObjectById(6);                                  // 王掌柜: 23, then 98
        // Tile coordinates become pixels at 16 per tile, one row below the shop. For example, tile
        // (12, 9) gives (196, 168). The walk stops once prompting(6) holds.
        assertTrue(GameRun.walkTo(shop.x * 16 + 4, (shop.y + 1) * 16 + 8, () -> GameRun.prompting(6), 20000));
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> MainCanvas.currentScreen != null && MainCanvas.currentScreen.screenType == 14, 10000));
        assertEquals("金创药 20两", MainCanvas.currentScreen.entries[0]);
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> GameRun.shown("买到金创药"), 10000));
        GameRun.press(GameRun.SOFT_RIGHT);

        playerMenu(3);                                                             // 87 加为好友
        assertTrue(GameRun.waitFor(() -> MainCanvas.itemCache.containsKey(new Integer(900)), 10000));
        // The friend entry is a String[] keyed by the bot's id, and index 1 holds the online
        // state.
        assertTrue(GameRun.waitFor(() -> "在线".equals(((String[]) MainCanvas.itemCache.get(new Integer(900)))[1]), 10000));   // 92 push
        playerMenu(4);                                                             // 87 屏蔽玩家
        assertTrue(GameRun.waitFor(() -> "游侠阿飞".equals(MainCanvas.effectCache.get(new Integer(900))), 10000));

        // A reflection failure counts as false, so the wait simply runs to its timeout. Passing
        // means every request made in this test was answered.
        assertTrue(GameRun.waitFor(() -> {
            try {
                return timeouts().isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }

    @Test
    public void taskPushesMoveTheTaskMarkAndGivingUpIsAnswered() throws Exception {
        Record link = MainCanvas.getObjectById(5).findLink((short) 101);
        // Per these assertions, link type 2 means offered and 1 means taken.
        assertEquals(2, link.type);                                                // offered
        MainCanvas.sendTaskRequest((short) 101);
        assertTrue("230 taken", GameRun.waitFor(() -> link.type == 1, 10000));
        // Sends command 135 directly with the task id as a Short, skipping any menu.
        MainCanvas.sendPacket((short) 135, new Object[] {new Short((short) 101)}, false, 0L);
        assertTrue(GameRun.waitFor(() -> GameRun.shown("已放弃任务"), 10000));
        assertTrue("230 given up", GameRun.waitFor(() -> link.type == 2, 10000));
    }

    @Test
    public void anotherPlayerWalksAndAnswersAWhisper() throws Exception {
        Actor bot = bot();
        assertEquals("游侠阿飞", bot.name);
        // The position is captured first, so a change in either coordinate proves that a push
        // moved the bot.
        int x = bot.x, y = bot.y;
        assertTrue("walks", GameRun.waitFor(() -> bot.x != x || bot.y != y, 10000));

        playerMenu(0);                                                             // 悄悄话: the whisper form
        ((javax.microedition.lcdui.TextField) ((javax.microedition.lcdui.Form) MainCanvas.display.getCurrent()).get(0)).setString("你好");
        GameRun.formCommand("发送");                                               // 30, relayed
        assertTrue(GameRun.waitFor(() -> chatSaid(7, 900, "你好"), 10000));
        assertEquals("游侠阿飞", GameRun.field(Display2.class, "whisperName"));
    }

    @Test
    public void walkingIntoAResourceNodeGathersIt() throws Exception {
        int[] slot = null;
        // Keeps the last slot whose id is 0x4001. If there is none, slot stays null and the wait
        // below throws. The copy into node exists only so the lambda can capture it.
        for (int[] s : (int[][]) GameRun.field(MainCanvas.class, "buildingSlots")) {
            if (s[0] == 0x4001) slot = s;
        }
        int[] node = slot;
        assertTrue("shown by the 80 push", GameRun.waitFor(() -> node[6] != 0, 10000));
        // Target in pixels: x = slot[1]*16+4 and y = (slot[2]+1)*16, one row below the node.
        assertTrue(GameRun.walkTo(slot[1] * 16 + 4, (slot[2] + 1) * 16, () -> GameRun.prompting(12), 20000));
        GameRun.press(GameRun.FIRE);                                               // 是: 95, then five seconds of gathering
        // The 15-second wait covers the five seconds of gathering plus the reply.
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("97 gathered 4001 result 500"), 15000));
        assertTrue(GameRun.serverSaid("95 gather 4001 allowed"));
        assertTrue(GameRun.waitFor(() -> chatSaid(6, 0, "获得草药"), 10000));
        assertTrue("the 90 batch puts it in the bag", GameRun.waitFor(() -> GameRun.inBag(3) == 1, 10000));
        // Index 6 of the same array goes back to 0 after gathering.
        assertEquals(0, slot[6]);
    }
}
