package unnamed;

import java.util.Vector;

import pip.iTimesMIDlet;

public final class PacketSender implements Runnable {

    private static PacketSender instance;
    static Vector pending = new Vector();
    private static Listener handler = null;
    static Vector recent = new Vector();//history list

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

        final Vector d = new Vector();//Delete List
        final int t = (int) System.currentTimeMillis();
        for (int l = 0; l < recent.size(); ++l) {
            final Packet d2 = (Packet) recent.elementAt(l);//Packet
            if (t - d2.sentAt > 60000) {
                d.addElement(d2);
            }
        }
        for (int i = 0; i < d.size(); ++i) {
            final Packet p = (Packet) d.elementAt(i);
            recent.removeElement(p);
        }
    }

    // the high word is always 11; type is not used
    public static long makeKey(final short type, final short param0, final short param1) {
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

            if (p!=null) {
                handler.send(p);
                p.sentAt=(int)System.currentTimeMillis();

                        recent.addElement(p);
            } else {
                pruneRecent();
            }
          } else {
                pruneRecent();
            }
        } catch (final Throwable e) {
          try{
                        Thread.sleep(50);
          } catch (InterruptedException ex) {              
          }
                continue;
            }
      
      try{
        Thread.sleep(50);
      } catch (InterruptedException ex1) {
      }
        
        }
    }
}
