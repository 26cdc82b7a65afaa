package unnamed;

import java.util.Vector;

/**
 * One item-code entry of the character record (Player.loadData), kept in Item.statsCache under
 * its code.
 */
public final class ItemStats {
    public byte code;
    public String label;
    public int value;
    public short level;
    /** HP restored on use (effect type 1, target 23). */
    public int hpRestore;
    /** MP restored on use (effect type 1, any other target). */
    public int mpRestore;
    /** int[] rows of effect type 9: {skill id, min level, rate, need, skill learned, its level, rate for defend, category}. */
    public Vector entries = new Vector();
}
