/*
 * Drives one logged-in game through the chat and whisper forms, a script's text-input action and a
 * server page packet. Each test checks what the game sent, by searching the server process's log,
 * and what the client then stores and shows. All tests share the session opened once in login(),
 * so most of them close their screens again to leave the next test on the map.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The javax forms (chat, whisper, script text input) and the screens that show what comes back. */
public class ChatTest {

    /**
     * Runs once for the whole class: one server process and one player serve every test, and state
     * one test leaves behind carries into the next.
     */
    @BeforeClass
    public static void login() throws Exception {
        GameRun.login();
    }

    /**
     * Polls for up to 5 s until the display shows a Form with exactly this title, failing with the
     * title as the message; the cast below is only reached once the poll held.
     */
    private static Form form(String title) throws Exception {
        assertTrue(title, GameRun.waitFor(() -> {
            Displayable d = MainCanvas.display.getCurrent();
            return d instanceof Form && title.equals(d.getTitle());
        }, 5000));
        return (Form) MainCanvas.display.getCurrent();
    }

    /**
     * -1 means no screen is open, which is what closing the last screen leads to.
     */
    private static int screenType() {
        return MainCanvas.currentScreen == null ? -1 : MainCanvas.currentScreen.screenType;
    }

    /** 发起聊天 on the 世 channel sends cmd 30; the server's relay lands in the chat log. */
    @Test
    public void chatFormSendsAndTheRelayedLineShowsInTheChatLog() throws Exception {
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.press('6');
        GameRun.press('1');
        // Soft-left, then 6 and 1, is the menu path to this form.
        Form f = form("发起聊天");
        ((TextField) f.get(0)).setString("大家好");
        ((ChoiceGroup) f.get(1)).setSelectedIndex(1, true);                  // [世], channel 0
        GameRun.formCommand("发送");
        // The server logs cmd 30 with the channel picked in the choice group and the typed text.
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("30 chat channel 0: 大家好"), 5000));
        assertTrue(GameRun.waitFor(() -> ChatMessage.listForChannel(0).size() > 0, 5000));
        // Element 0 is taken as the relayed line, so this relies on the channel-0 list being empty
        // before the send.
        ChatMessage line = (ChatMessage) ChatMessage.listForChannel(0).elementAt(0);
        assertEquals("大家好", line.text);
        assertEquals(Display2.userName, line.senderName);
        // The last reply queued is expected to be the logged line: names[3] holds the channel tag
        // and names[1] the text.
        Skill logged = (Skill) MainCanvas.replyQueue.lastElement();          // the 全部 page's source
        assertEquals("[世] ", logged.names[3]);
        assertEquals("大家好", logged.names[1]);
        GameRun.toMap();

        GameRun.press('*');                                                   // 聊天记录, then the [世] page
        assertTrue(GameRun.waitFor(() -> screenType() == 25, 5000));
        GameRun.press(GameRun.RIGHT);
        GameRun.press(GameRun.RIGHT);
        // Each RIGHT steps one page, so two presses from the first page land on branch 2.
        assertEquals(2, MainCanvas.currentScreen.branch);
        // paintErrors paints once and returns what went to System.err; empty means the paint
        // caught no errors.
        assertEquals("", GameRun.paintErrors());
        GameRun.toMap();
    }

    /** 周围玩家 -> 悄悄话 whispers (channel 7); the list then closes to the map; # replies to the answer. */
    @Test
    public void whisperFromTheNearbyListAndTheReplyKey() throws Exception {
        GameRun.press('3');
        assertTrue(GameRun.waitFor(() -> screenType() == 20, 5000));
        // Hot key 3 opens the nearby list (type 20); its first entry must be the one player the
        // server puts near.
        assertEquals("游侠阿飞", MainCanvas.currentScreen.entries[0]);
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> screenType() == 24, 5000));
        assertEquals("", GameRun.paintErrors());
        GameRun.press(GameRun.FIRE);                                          // 悄悄话
        Form f = form("回复密聊");
        ((TextField) f.get(0)).setString("你好");
        GameRun.formCommand("发送");
        // A whisper goes out on channel 7 and names its target.
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("30 chat channel 7 to 游侠阿飞: 你好"), 5000));
        assertEquals(20, screenType());
        GameRun.press(GameRun.SOFT_RIGHT);
        assertTrue(GameRun.waitFor(() -> screenType() == -1, 5000));

        // More than one stored whisper means an answer has come, so # has someone to reply to.
        assertTrue(GameRun.waitFor(() -> ChatMessage.whisperMessages.size() > 1, 5000));
        GameRun.press('#');                                                   // 回复密聊 to the one who answered
        // The reply form's label carries the answerer's name.
        assertEquals("对游侠阿飞说:", form("回复密聊").get(0).getLabel());
        GameRun.formCommand("返回");
        assertTrue(GameRun.waitFor(() -> MainCanvas.display.getCurrent() == MainCanvas.instance, 5000));
    }

    /** A script's text input (action 25, screen 12): 完成 hands the text over, 返回 an empty one. */
    @Test
    public void textInputFormHandsItsTextToTheWaitingAction() throws Exception {
        for (String command : new String[] {"完成", "返回"}) {
            Skill input = new Skill(25, 1, 1);
            input.names[0] = "你的名号";
            MainCanvas.addAction(input);
            ((TextField) form("你的名号").get(0)).setString("无名");
            GameRun.formCommand(command);
            // The action leaves pendingEvents once the form hands its text over.
            assertTrue(GameRun.waitFor(() -> !MainCanvas.pendingEvents.contains(input), 5000));
            // 完成 passes the typed text on; 返回 passes an empty string.
            assertEquals(command.equals("完成") ? "无名" : "", MainCanvas.inputText);
            assertSame(MainCanvas.instance, MainCanvas.display.getCurrent());
        }
    }

    /** A server page (11/10, screen 19): title and lines, up/down scroll, back closes it. */
    @Test
    public void serverPageShowsItsLines() throws Exception {
        // The page body: a length-prefixed UTF title, a count byte of 2, then two length-prefixed
        // lines.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeUTF("公告");
        data.writeByte(2);
        data.writeUTF("第一行");
        data.writeUTF("第二行");
        Packet p = new Packet((short) 11);
        p.writeShort((short) 0);
        p.writeShort((short) 10);
        p.writeBytes(bytes.toByteArray());
        p.finish();
        // A packet copied from the finished bytes is queued in responses and handled as if the
        // server had sent it.
        Display2.responses.addElement(new Packet(p.data, 0, p.data.length));
        assertTrue(GameRun.waitFor(() -> screenType() == 19, 5000));
        assertArrayEquals(new Object[] {"第一行", "第二行"}, MainCanvas.currentScreen.entries);
        assertEquals("", GameRun.paintErrors());
        GameRun.press(GameRun.DOWN);
        assertEquals(1, MainCanvas.currentScreen.cursor);
        GameRun.press(GameRun.SOFT_RIGHT);
        assertTrue(GameRun.waitFor(() -> screenType() == -1, 5000));
    }
}
