package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One script page: a package ".etf" entry, the byte[] of an 11/2 reply, or its RMS taskui_data copy.
 * Big-endian: short id, UTF name, byte n + n UTF strings, byte n + n short shorts, byte n + n int
 * ints, short len + len bytes code. The opcodes are in ScriptInterpreter.
 */
public final class PageSpec {

    public short taskId;
    public String taskName;
    public String[] strings;
    public short[] shorts;
    public int[] ints;
    public byte[] code;

    public static PageSpec read(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        PageSpec page = new PageSpec();
        page.taskId = in.readShort();
        page.taskName = in.readUTF();
        page.strings = new String[in.readByte()];
        for (int i = 0; i < page.strings.length; i++) {
            page.strings[i] = in.readUTF();
        }
        page.shorts = new short[in.readByte()];
        for (int i = 0; i < page.shorts.length; i++) {
            page.shorts[i] = in.readShort();
        }
        page.ints = new int[in.readByte()];
        for (int i = 0; i < page.ints.length; i++) {
            page.ints[i] = in.readInt();
        }
        in.readFully(page.code = new byte[in.readShort()]);
        return page;
    }
}
