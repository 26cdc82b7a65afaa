/*
 * Checks the byte layout of packets by round trips and by hand-built frames. A frame is a two-byte
 * command, a four-byte length, a field-count byte and then the fields. The tests show that a
 * server field is a one-byte tag followed by its value, and that an array carries a short count.
 * Compressed frames set 0x01 in the length's top byte and carry an LZW body, which the helpers lzw
 * and put encode as the client expects. The last test feeds GzipInflater both a real gzip stream
 * and a hand-assembled dynamic deflate block, and checks that data without the gzip header is
 * refused.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The wire format the network jobs rest on: packets written by the client and packets a server sends. */
public class PacketTest {

    @Test
    public void writtenPacketReadsBackFieldByField() throws IOException {
        // Writes one field of each kind that Packet offers, then finish fills in the header.
        Packet p = new Packet((short) 12);
        p.writeShort((short) 16);
        p.writeInt(100);
        p.writeInt(-200);
        p.writeBool(true);
        p.writeByte((byte) -1);
        p.writeString("接受任务");
        p.writeBytes(new byte[] {1, 2, 3});
        p.finish();

        // Command 12 in two bytes, a four-byte length whose top three bytes are 0 (so the packet
        // must stay under 256 bytes), then a field count of 7.
        assertArrayEquals(new byte[] {0, 12, 0, 0, 0, (byte) p.data.length, 7}, copy(p.data, 0, 7));
        Packet q = new Packet(p.data, 0, p.data.length);
        assertEquals(12, q.command);
        assertEquals(7, q.fieldCount);
        assertEquals(16, q.readShort());
        assertEquals(100, q.readInt());
        assertEquals(-200, q.readInt());
        assertTrue(q.readBool());
        assertEquals(-1, q.readByte());
        assertEquals("接受任务", q.readString());
        assertArrayEquals(new byte[] {1, 2, 3}, q.readBytes());
        // Every byte has been consumed, so no field was written or read at a different width.
        assertEquals(q.data.length, q.readPos);
    }

    @Test
    public void serverPacketWithArraysAndNegativeCommand() throws IOException {
        byte[] body = serverFields();
        // Command 0xFFFF must come back as the signed short -1. The length counts the 7 header
        // bytes plus the body.
        byte[] wire = frame(0xFFFF, body.length + 7, body);
        Packet p = new Packet(wire, 0, wire.length);
        assertEquals(-1, p.command);
        checkServerFields(p);
    }

    @Test
    public void compressedServerPacketIsInflated() throws IOException {
        byte[] body = serverFields();
        byte[] plain = new byte[body.length + 1];
        // The compressed part starts with the field count (6), followed by the body. Only the six
        // command and length bytes stay uncompressed.
        plain[0] = 6;
        System.arraycopy(body, 0, plain, 1, body.length);
        byte[] lzw = lzw(plain);
        byte[] wire = new byte[6 + lzw.length];
        wire[1] = 11;
        // The top byte 0x01 flags compression and the low three bytes hold the wire length. The
        // whole word is passed as the length argument, as Phone.send does.
        int raw = 0x01000000 | wire.length;
        for (int i = 0; i < 4; i++) wire[2 + i] = (byte) (raw >> (24 - 8 * i));
        System.arraycopy(lzw, 0, wire, 6, lzw.length);

        Packet p = new Packet(wire, 0, raw);
        assertEquals(11, p.command);
        assertEquals(6, p.fieldCount);
        // After inflating, the header's length field must equal the decompressed data length, with
        // the flag byte cleared.
        assertEquals(p.data.length, ((p.data[2] & 255) << 24) | ((p.data[3] & 255) << 16) | ((p.data[4] & 255) << 8) | (p.data[5] & 255));
        checkServerFields(p);

        // four codes end on a byte boundary: the last letter is read beside the end of the input
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "abc" encodes as codes a, b, c and 4095: 4 × 12 = 48 bits, exactly 6 bytes, so no
        // padding byte follows.
        new LzwDecoder(new java.io.ByteArrayInputStream(lzw("abc".getBytes())), out).decode();
        assertEquals("abc", out.toString());
    }

    @Test
    public void arrayCountIsClampedToTheBytesLeft() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(22);
        // The array claims 50 shorts, but only 2 bytes follow. readShorts must return the single
        // short that fits rather than read past the end.
        o.writeShort(50);
        o.writeShort(7);
        byte[] body = b.toByteArray();
        Packet p = new Packet(frame(80, body.length + 7, body), 0, body.length + 7);
        assertArrayEquals(new short[] {7}, p.readShorts());
    }

    // Six fields as a server writes them (no field count byte).
    private static byte[] serverFields() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(6); o.writeShort(3);
        o.writeByte(22); o.writeShort(2); o.writeShort(-5); o.writeShort(300);
        o.writeByte(20); o.writeShort(1); o.writeInt(0x12345678);
        o.writeByte(17); o.writeShort(2); o.writeByte(1); o.writeByte(0);
        o.writeByte(23); o.writeShort(2); o.writeUTF("门"); o.writeUTF("");
        o.writeByte(18); o.writeShort(300);
        // 300 entries is more than one byte can count, so the short count is exercised. Entry 299
        // holds 299 % 7 = 5.
        for (int i = 0; i < 300; i++) o.writeByte(i % 7);
        return b.toByteArray();
    }

    private static void checkServerFields(Packet p) {
        assertEquals(3, p.readShort());
        assertArrayEquals(new short[] {-5, 300}, p.readShorts());
        assertArrayEquals(new int[] {0x12345678}, p.readInts());
        boolean[] bools = p.readBools();
        assertTrue(bools[0]);
        assertFalse(bools[1]);
        assertArrayEquals(new String[] {"门", ""}, p.readStrings());
        byte[] bytes = p.readBytes();
        assertEquals(300, bytes.length);
        assertEquals(299 % 7, bytes[299]);
    }

    /**
     * Big-endian command and length. The field count byte is always 6 here, matching serverFields.
     */
    private static byte[] frame(int command, int length, byte[] body) {
        byte[] wire = new byte[7 + body.length];
        wire[0] = (byte) (command >> 8);
        wire[1] = (byte) command;
        for (int i = 0; i < 4; i++) wire[2 + i] = (byte) (length >> (24 - 8 * i));
        wire[6] = 6;
        System.arraycopy(body, 0, wire, 7, body.length);
        return wire;
    }

    private static byte[] copy(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(b, off, r, 0, len);
        return r;
    }

    /** The value's n low bits, lowest first, as deflate sends them. */
    private static String lsb(int value, int n) {
        String s = "";
        // Builds the bit string least significant bit first. For example, lsb(6, 3) gives "011".
        for (int i = 0; i < n; i++) s += value >> i & 1;
        return s;
    }

    /** LZW as the client decodes it: 12-bit codes MSB first, codes from 256, 4095 ends. */
    static byte[] lzw(byte[] in) {
        // w is the current prefix. A single character is coded as its byte value, and longer
        // strings are coded from dict. The input needs at least one byte.
        java.util.HashMap<String, Integer> dict = new java.util.HashMap<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] bits = {0, 0};
        int next = 256;
        String w = "" + (char) (in[0] & 255);
        for (int i = 1; i < in.length; i++) {
            String wc = w + (char) (in[i] & 255);
            if (wc.length() == 1 || dict.containsKey(wc)) { w = wc; continue; }
            put(out, bits, w.length() == 1 ? w.charAt(0) : dict.get(w));
            // New codes stop at 4094, so 4095 stays free as the end marker.
            if (next <= 4094) dict.put(wc, next++);
            w = "" + (char) (in[i] & 255);
        }
        put(out, bits, w.length() == 1 ? w.charAt(0) : dict.get(w));
        put(out, bits, 4095);
        // Leftover bits are shifted to the top of a final byte, padded with zeros.
        if (bits[1] > 0) out.write(bits[0] << (8 - bits[1]));
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, int[] bits, int code) {
        // bits[0] accumulates and bits[1] counts the pending bits. The first code emits one byte
        // and leaves 4 bits; the second makes 16, which emits two bytes and leaves 0.
        bits[0] = bits[0] << 12 | code;
        bits[1] += 12;
        while (bits[1] >= 8) {
            bits[1] -= 8;
            out.write(bits[0] >> bits[1] & 255);
        }
        // Masking keeps only the pending bits, so shifting in the next code cannot overflow the
        // int.
        bits[0] &= (1 << bits[1]) - 1;
    }

    @Test
    public void gzipDataInflatesAndOtherDataIsRefused() throws IOException {
        // The repeats give the compressor back-references to encode.
        byte[] text = "青石镇 map_0.m map_0.m map_0.m".getBytes("UTF-8");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream z = new java.util.zip.GZIPOutputStream(b)) {
            z.write(text);
        }
        assertArrayEquals(text, GzipInflater.inflate(b.toByteArray()));
        // A dynamic block written by hand: 258 literal and 3 distance lengths, and the 17 that
        // writes three zeros runs from the last literal length into the distance lengths.
        String bits = lsb(1, 1) + lsb(2, 2) + lsb(1, 5) + lsb(2, 5) + lsb(14, 4);
        // Three-bit lengths in deflate's order 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13,
        // 2, 14, 1. The nonzero entries fall on 17, 18, 2 and 1.
        for (int len : new int[] {0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2}) bits += lsb(len, 3);
        // code-length codes: 1 = 00, 2 = 01, 17 = 10, 18 = 11; literal codes: 256 = 0, a = 10, b = 11
        bits += "11" + lsb(86, 7) + "01" + "01" + "11" + lsb(127, 7) + "11" + lsb(8, 7) + "00" + "10" + lsb(0, 3) + "00";
        // a, b, b, a and then end-of-block 256.
        bits += "10" + "11" + "11" + "10" + "0";
        // Ten header bytes, the bits rounded up to whole bytes, and an eight-byte trailer. Byte 2
        // = 8 selects deflate.
        byte[] gz = new byte[10 + (bits.length() + 7) / 8 + 8];
        gz[0] = 0x1f;
        gz[1] = (byte) 0x8b;
        gz[2] = 8;
        // Bit i goes into byte 10 + i/8 at position i%8, so the bits are packed least significant
        // first.
        for (int i = 0; i < bits.length(); i++) if (bits.charAt(i) == '1') gz[10 + i / 8] |= 1 << (i % 8);
        // The trailer's little-endian size field is 4, the length of "abba".
        gz[gz.length - 4] = 4;
        assertArrayEquals("abba".getBytes(), GzipInflater.inflate(gz));
        try {
            // Plain UTF-8 text lacks the 0x1f 0x8b magic and must raise IOException.
            GzipInflater.inflate(text);
            fail("not gzip");
        } catch (IOException expected) {
        }
    }
}
