package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Vector;

/**
 * Test helper: a second phone, as plain packets to the stand-in server (GameRun's) on its own
 * Server-URL path, /g2. A new player is registered and enters the first room.
 */
final class Phone {
    final List<Packet> got = new Vector<>();
    final String name;
    final int id;
    private int counter;
    volatile boolean running = true;     // polls twice a second, as a running game does; false: the game is closed

    Phone() throws Exception {
        send(1, "");
        Packet login = next(1);
        login.readByte();
        name = login.readString();
        login.readBytes();
        id = login.readInt();
        enter();
        Thread poll = new Thread(() -> {
            try {
                for (;; Thread.sleep(500)) if (running) send(91);
            } catch (Exception e) {
            }
        });
        poll.setDaemon(true);
        poll.start();
    }

    /** Enters the first room (11/1), as after a login. */
    void enter() throws Exception {
        send(11, "SE-K700", (short) -1, (short) 1, (short) 16, (byte) 1);
    }

    /** Sends one packet (fields: Integer, Short, Byte, Boolean, String); keeps what comes back. */
    synchronized List<Packet> send(int cmd, Object... fields) throws Exception {
        Packet p = new Packet((short) cmd);
        for (Object f : fields) {
            if (f instanceof Integer) p.writeInt((Integer) f);
            else if (f instanceof Short) p.writeShort((Short) f);
            else if (f instanceof Byte) p.writeByte((Byte) f);
            else if (f instanceof Boolean) p.writeBool((Boolean) f);
            else p.writeString((String) f);
        }
        p.finish();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new DataOutputStream(body).writeInt(++counter);
        body.write(p.data);
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + GameRun.port + "/g2").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(body.toByteArray());
        List<Packet> replies = new Vector<>();
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) bytes.write(b);
            byte[] reply = bytes.toByteArray();
            for (int off = 0; off < reply.length; ) {
                int raw = (int) Packet.readUnsigned(reply, off + 6, 4);
                replies.add(new Packet(reply, off + 4, raw));
                off += 4 + (raw & 0xffffff);
            }
        }
        got.addAll(replies);
        return replies;
    }

    /** Waits (polling as the heartbeat does) for a packet of this command, and takes it. */
    Packet next(int cmd) throws Exception {
        return next(cmd, null);
    }

    /** The same, for a packet whose first field is this int. */
    Packet next(int cmd, Integer first) throws Exception {
        for (int i = 0; i < 100; i++, send(91), Thread.sleep(100)) {
            for (int k = 0; k < got.size(); k++) {
                Packet p = got.get(k);
                if (p.command == cmd && (first == null || p.readInt() == first)) {
                    return got.remove(k);
                }
                p.readPos = 7;
            }
        }
        throw new AssertionError("no packet " + cmd);
    }
}
