/*
 * Checks the byte layouts without a server. PageSpec.read takes one page from a shared stream and
 * stops after its code. A ScriptInterpreter given savedState returns those exact bytes from its
 * first serialize, clears the field and fills its ids and values. A Skill event whose effect lies
 * past the code table reports effect 0, and Skill.apply on it returns normally.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The byte layouts the script pages rest on: one page (PageSpec.read) and the cmd-55 / 11/1 state blob; the events a script queues (Skill). */
public class ScriptStateTest {

    @Test
    public void pageReadsItsTablesAndCodeAndNoMore() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(30001);
        d.writeUTF("村长");
        d.writeByte(2);
        d.writeUTF("你好，旅行者！");
        d.writeUTF("1.接受任务");
        d.writeByte(2);
        d.writeShort(101);
        d.writeShort(-2);
        d.writeByte(2);
        d.writeInt(5);
        d.writeInt(-70000);
        // The code is length-prefixed by a short, so read takes exactly these three bytes.
        d.writeShort(3);
        d.write(new byte[] {1, 0, 0});
        d.writeByte(99);    // the next entry of a package
        ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());

        PageSpec page = PageSpec.read(in);
        assertEquals(30001, page.taskId);
        assertEquals("村长", page.taskName);
        assertArrayEquals(new String[] {"你好，旅行者！", "1.接受任务"}, page.strings);
        assertArrayEquals(new short[] {101, -2}, page.shorts);
        assertArrayEquals(new int[] {5, -70000}, page.ints);
        assertArrayEquals(new byte[] {1, 0, 0}, page.code);
        // The 99 still being unread proves read leaves the following package entry in place.
        assertEquals(99, in.read());
    }

    @Test
    public void savedStateComesBackFromSerializeOnce() {
        // Short count 3, then per variable a short id and an int value: ids 1, 300 (1,44) and -2
        // (-1,-2); the last value 0,1,17,112 is 65536 + 17*256 + 112 = 70000.
        byte[] state = {0, 3, 0, 1, 0, 0, 0, 1, 1, 44, -1, -1, -1, -5, -1, -2, 0, 1, 17, 112};
        ScriptInterpreter scene = new ScriptInterpreter();
        scene.savedState = state.clone();
        assertArrayEquals(state, scene.serialize());
        assertNull(scene.savedState);
        assertArrayEquals(new short[] {1, 300, -2}, scene.ids);
        assertEquals(70000, ((Integer) scene.readValue((byte[]) scene.values[2], null, 0, 0)).intValue());

        // An empty blob still serializes as a zero count of two bytes.
        scene.savedState = new byte[0];    // a player without saved variables
        assertArrayEquals(new byte[] {0, 0}, scene.serialize());
    }

    @Test
    public void eventPastTheCodeTableHasNoEffect() {
        Skill line = new Skill(1000, 4, 4);    // a chat line's event
        assertEquals(0, line.getEffect());
        Skill.apply(line);
        assertEquals(0, new Skill(47, 1, 0).getEffect());
    }
}
