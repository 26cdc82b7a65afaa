/*
 * Writes Actor records byte by byte with DataOutputStream and feeds them to Actor's two parsers.
 * readFrom reads a map record from a stream, and read takes a Packet of marked fields. copyFrom
 * then turns a packet-read actor into a drawable one, taking its name and look from the optional
 * blob. A one-time offline start runs before the tests.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Actors as the map and the server describe them (Actor.readFrom and Actor.read). */
public class ActorTest {

    @BeforeClass
    public static void emulator() throws Exception {
        GameRun.startOffline();                                      // playerTemplates, fonts
    }

    @Test
    public void mapRecordGivesPositionKindAndName() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The single byte 5 is what the asserts check as kind 0, fixed, not storage and permanent;
        // the short 30 after it is the respawn time.
        o.writeInt(0x2001); o.writeShort(3); o.writeUTF("野狼"); o.writeByte(5); o.writeShort(30);
        // A count byte of 2 is followed by two coordinate pairs, and the test expects the actor's
        // x and y to equal the first pair, (64, 80).
        o.writeByte(2); o.writeShort(64); o.writeShort(80); o.writeShort(96); o.writeShort(80);
        o.writeInt(0x7777);                                          // the next record's bytes
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
        Actor a = new Actor((byte) 0);
        a.readFrom(in);
        // Reading the trailing int back proves readFrom consumed exactly its own record; over- or
        // under-reading would shift this value.
        assertEquals(0x7777, in.readInt());
        assertEquals(0x2001, a.id);
        assertEquals(3, a.count);
        assertEquals("野狼", a.name);
        assertEquals(0, a.kind);
        assertTrue(a.fixed);
        assertFalse(a.storage);
        assertTrue(a.permanent);
        assertEquals(30, a.respawnSeconds);
        assertEquals(64, a.x);
        assertEquals(80, a.y);
        assertEquals(2, a.waypoints.size());
    }

    /**
     * Each value is written after a marker byte: 4 precedes an int, 6 a short, 2 and 1 single
     * bytes, and 18 a short length and a blob.
     */
    static Packet cmd12(int id, boolean extra) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(4); o.writeInt(id);
        o.writeByte(6); o.writeShort(16);
        o.writeByte(4); o.writeInt(120);
        o.writeByte(4); o.writeInt(160);
        o.writeByte(2); o.writeByte(1);
        o.writeByte(2); o.writeByte(3);
        o.writeByte(1); o.writeByte(extra ? 1 : 0);
        if (extra) {
            ByteArrayOutputStream x = new ByteArrayOutputStream();
            DataOutputStream xo = new DataOutputStream(x);
            // After copyFrom, the asserts expect this blob to yield the name, the template at
            // index 1, and the hostile and hidden flags.
            xo.writeUTF("甲"); xo.writeByte(1); xo.writeByte(0x81);
            o.writeByte(18); o.writeShort(x.size()); o.write(x.toByteArray());
        }
        byte[] fields = b.toByteArray();
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        DataOutputStream wo = new DataOutputStream(w);
        // The header is the short command 12, an int total length and a field count. The 7 added
        // to the length is the header itself (2 + 4 + 1 bytes). The count is 8 when the blob field
        // is present.
        wo.writeShort(12); wo.writeInt(fields.length + 7); wo.writeByte(extra ? 8 : 7); wo.write(fields);
        return new Packet(w.toByteArray(), 0, w.size());
    }

    @Test
    public void packetActorAndItsAppearanceBlob() throws IOException {
        Actor scratch = new Actor((byte) 1);
        scratch.read(cmd12(100, true));
        assertEquals(100, scratch.id);
        assertEquals(16, scratch.roomId);
        assertEquals(120, scratch.x);
        assertEquals(160, scratch.y);
        assertEquals(1, scratch.layer);
        assertEquals(3, scratch.facing);
        assertTrue(scratch.hasExtra);

        Actor copy = new Actor((byte) 1);
        copy.copyFrom(scratch, true);
        assertEquals(100, copy.id);
        assertEquals(120, copy.x);
        assertEquals(1, copy.kind);
        assertEquals("甲", copy.name);
        assertSame(MainCanvas.playerTemplates[1], copy.tileSet);
        assertTrue(copy.hostile);
        assertTrue(copy.hidden);

        // without a blob: no name, and the male look so that it can be drawn
        Actor plain = new Actor((byte) 1);
        plain.read(cmd12(101, false));
        // The same target is reused, so this shows copyFrom overwrites the earlier name with null
        // and the template with index 0 rather than keeping stale values.
        copy.copyFrom(plain, true);
        assertEquals(101, copy.id);
        assertNull(copy.name);
        assertSame(MainCanvas.playerTemplates[0], copy.tileSet);
        assertTrue(copy.getWidth() > 0);
    }
}
