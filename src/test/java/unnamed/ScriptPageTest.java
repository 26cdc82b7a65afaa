package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The talk page of the room's package, end to end with the stand-in server: walking into 村长 asks
 * "和村长对话?", confirming runs page 30001 (text, menu), taking the task posts "接受任务:消灭野狼"
 * and logs the task, and the state saved with 55 comes back with the next 11/1 (through the door
 * and back), so the page then says the task is taken.
 */
public class ScriptPageTest {

    @Test
    public void talkPageTakesTheTaskAndItsStateSurvivesTheDoor() throws Exception {
        GameRun.login();
        walkInto(6);
        assertEquals("和村长对话?", ((Skill) MainCanvas.pendingEvents.elementAt(0)).names[0]);

        GameRun.press(GameRun.FIRE);
        assertTrue(dialogText(), GameRun.waitFor(() -> dialogText().startsWith("你好，旅行者！"), 10000));
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> headIs(3) && "1.接受任务".equals(head().values[0]), 10000));
        GameRun.press('1');
        assertTrue(GameRun.waitFor(() -> noticeShown("接受任务:消灭野狼"), 10000));
        assertEquals("消灭野狼", questLogTitle(101));
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("55 state saved, room 16, variables {101=2}"), 10000));
        assertNotEquals("taken, not yet complete", 3, MainCanvas.findQuest((short) 101, false).type);

        // through the door (10,23) to room 17 and back: the next 11/1 brings the saved state
        MainCanvas.instance.keyPressed(GameRun.RIGHT);
        boolean column = GameRun.waitFor(() -> MainCanvas.player.getTileX() >= 10, 20000);
        MainCanvas.instance.keyReleased(GameRun.RIGHT);
        assertTrue(column);
        MainCanvas.instance.keyPressed(GameRun.DOWN);
        boolean there = GameRun.waitFor(() -> MainCanvas.currentRoomId == 17 && ready(), 30000);
        MainCanvas.instance.keyReleased(GameRun.DOWN);
        assertTrue(there);
        MainCanvas.instance.keyPressed(GameRun.UP);
        boolean back = GameRun.waitFor(() -> MainCanvas.currentRoomId == 16 && ready(), 30000);
        MainCanvas.instance.keyReleased(GameRun.UP);
        assertTrue(back);
        assertArrayEquals(new byte[] {0, 1, 0, 101, 0, 0, 0, 2}, MainCanvas.scene.serialize());

        walkInto(6);
        GameRun.press(GameRun.FIRE);
        assertTrue(dialogText(), GameRun.waitFor(() -> dialogText().equals("野狼的事就拜托你了。"), 10000));
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> MainCanvas.pendingEvents.isEmpty() && !Display2.scriptRunning, 10000));
        assertTrue("村长 stays drawn after the talk", MainCanvas.getObjectById(5).visible);
    }

    /** Walks left to the NPC's column, then up into its hit box until the talk prompt shows. */
    static void walkInto(int tileX) throws Exception {
        MainCanvas.instance.keyPressed(GameRun.LEFT);
        boolean column = GameRun.waitFor(() -> MainCanvas.player.getTileX() <= tileX, 20000);
        MainCanvas.instance.keyReleased(GameRun.LEFT);
        assertTrue(column);
        MainCanvas.instance.keyPressed(GameRun.UP);
        boolean prompt = GameRun.waitFor(() -> headIs(6), 20000);
        MainCanvas.instance.keyReleased(GameRun.UP);
        assertTrue("no talk prompt at " + MainCanvas.player.getTileX() + "," + MainCanvas.player.getTileY(), prompt);
    }

    private static boolean ready() {
        return Display2.loaded && MainCanvas.currentScreen == null;
    }

    static Skill head() {
        return MainCanvas.pendingEvents.isEmpty() ? null : (Skill) MainCanvas.pendingEvents.elementAt(0);
    }

    static boolean headIs(int type) {
        Skill head = head();
        return head != null && head.skillId == type;
    }

    /** The text of the NPC dialog (action 1) at the head of the queue, "" if none. */
    static String dialogText() {
        Skill head = head();
        if (head == null || head.skillId != 1) return "";
        StringBuilder text = new StringBuilder();
        for (Object row : (Object[]) head.values[1]) text.append(((Object[]) row)[2]);
        return text.toString();
    }

    /** The title of the task in the quest log (MainCanvas.questList, the 任务查看 list), null if absent. */
    static String questLogTitle(int id) {
        for (Object r : MainCanvas.questList.toArray()) if (((Record) r).recordId == id) return ((Record) r).title;
        return null;
    }

    static boolean noticeShown(String text) {
        if (ChatMessage.current != null && text.equals(ChatMessage.current.text)) return true;
        for (Object m : ChatMessage.rawMessages.toArray()) if (text.equals(((ChatMessage) m).text)) return true;
        return false;
    }
}
