/*
 * Holds one record identified by recordId. load sends packet 88 with that id, sets placeholder
 * status and detail text, and parks the record in pendingRecords under the packet's sequence
 * number until a reply fills it. equals compares only recordId.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

///记录
public final class Record {

    public short recordId;
    public byte type;

    public String title, status, detail;

    public Vector entries = new Vector();

    public static Hashtable pendingRecords = new Hashtable();

    public Record(){
    }

    public Record(final int npc, final short recordId, final byte type, final String title){
        this.recordId = recordId;
        this.type = type;
        this.title = title;
    }

    public final void load() {
        // contains checks the stored values with equals, so a record with the same recordId that
        // is already waiting is not requested again; a failed send (-1) leaves nothing stored, so
        // a later call retries.
        if(pendingRecords.contains(this)){
            return;
        }
        int seq;
        if ((seq =
                    MainCanvas.sendPacket((short) 88,
                                 new Object[] {
                                 new Short(recordId)}, false, 0L)) != -1) {
            status = "读取中...";
            detail = "读取中...";
            pendingRecords.put(new Integer(seq), this);
        }
    }

    public final boolean equals(final Object record) {
        boolean equal = false;
        if (record instanceof Record) {
            equal = ((Record) record).recordId == recordId;
        }
        return equal;
    }

}
