/*
 * Sends queued packets on one background thread, which the first setHandler call starts and which
 * runs while the MIDlet instance reports running. Every 50 ms the loop takes the oldest entry from
 * the shared pending vector, passes it to the handler, stamps its send time and moves it into
 * recent. On an idle round, or when there is no handler, it prunes recent instead.
 */
package unnamed;

import java.util.Vector;

import pip.iTimesMIDlet;

public final class PacketSender implements Runnable {

    private static PacketSender instance;
    static Vector pending = new Vector();
    private static Listener handler = null;
    static Vector recent = new Vector();   // deferred packets already handed on, dropped after a minute

    public static void setHandler(final Listener h) {
        handler = h;
        if (instance == null) {
            instance = new PacketSender();
        }
    }

    private PacketSender() {
        (new Thread(this)).start();
    }


    private static void pruneRecent() {

        // Expired packets are collected first and removed afterwards, so removal does not shift
        // indices during the scan, and the int millisecond difference stays correct across
        // wraparound.
        final Vector expired = new Vector();
        final int now = (int) System.currentTimeMillis();
        for (int i = 0; i < recent.size(); ++i) {
            final Packet packet = (Packet) recent.elementAt(i);
            if (now - packet.sentAt > 60000) {
                expired.addElement(packet);
            }
        }
        for (int i = 0; i < expired.size(); ++i) {
            recent.removeElement(expired.elementAt(i));
        }
    }

    // the high word is always 11; type is not used
    public static long makeKey(final short type, final short param0, final short param1) {
        // Each param is masked to 16 bits, so params 1 and 2 give 0xB00010002 and a negative short
        // adds no sign bits.
        return (long) 11 << 32 | (long) (param0 & 65535) << 16 | param1 & 65535;
    }

    public final void run() {
        while (iTimesMIDlet.instance.running) {
            try {
                if (handler != null) {
                    Packet p;
                    if (pending.size() == 0) {
                        p = null;
                    } else {
                        p = (Packet) pending.firstElement();
                        pending.removeElement(p);
                    }

                    if (p != null) {
                        handler.send(p);
                        p.sentAt = (int) System.currentTimeMillis();

                        recent.addElement(p);
                    } else {
                        pruneRecent();
                    }
                } else {
                    pruneRecent();
                }
            } catch (final Throwable e) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }
                continue;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException ex1) {
            }

        }
    }
}
