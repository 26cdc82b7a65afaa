package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A skill definition from the character record, looked up by id. Battle skills (ids above 1000)
 * come from the slot-data block (load), the other skills from the list that follows it
 * (readList); both use the same record layout (see read).
 */
public final class SkillTemplate {
    /** The raw slot-data block of the last character record. */
    public static byte[] data;
    private static Hashtable table = new Hashtable();
    /** Trigger rows (short[]), indexed by triggerIds; row[0] == 0 means always on. */
    public static Vector triggers = new Vector();
    /** Damage-number colours of the five school magics (flags[0] 9..13). */
    public static final int[] tierColors = {0x33ccff, 0xff6633, 0xcc9933, 0x66ff66, 0xcc66ff};

    public int id;
    public String name;
    /** 2 passive with triggers, 5 status kept in the slot tables, others active. */
    public byte kind;
    /** School, an index into the element names. */
    public byte element;
    /** Targeting returned by check: [2] mode and [3] sub-mode. */
    public byte target;
    public byte subTarget;
    /** [0] damage class (0 none, 1 physical, above 1 magic, 9..13 a school), [1] usable in battle. */
    public byte[] flags;
    /** [0] timing bit, [1] max stack count, [2] 0 buff / 1 debuff, [4] 1-based icon frame in buff.p. */
    public byte[] attributes;
    /** Palette bits or-ed into a unit's sprite while the status is on it. */
    public int tint;
    /** Per animation slot: anchor (low nibble x, high nibble y) facing right and facing left. */
    public byte[] anchors;
    public byte[] altAnchors;
    /** Per animation slot: 1 = drawn hidden behind the unit. */
    public byte[] hiddenFlags;
    /** Frames of the four animation slots (at actor, projectile, at target, hit) per facing. */
    public byte[][] animationsLeft;
    public byte[][] animationsRight;
    /** Per level (index level-1). */
    public String[] texts;
    public short[][] levelData;
    public short[][][] levelEffects;
    public short[][] triggerIds;
    public short[][] linkedSkills;
    public short count;
    public byte quality;

    public static SkillTemplate get(int id) {
        return (SkillTemplate) table.get(new Integer(id));
    }

    /** Reads the slot-data block: the battle skills, then the trigger rows. */
    public static void load(DataInputStream in) throws IOException {
        table.clear();
        readList(in);
        triggers.removeAllElements();
        short n = in.readShort();
        for (int i = 0; i < n; i++) {
            triggers.addElement(readShorts(in, in.readByte()));
        }
    }

    public static void readList(DataInputStream in) throws IOException {
        short n = in.readShort();
        for (int i = 0; i < n; i++) {
            SkillTemplate skill = read(in);
            table.put(new Integer(skill.id), skill);
        }
    }

    private static SkillTemplate read(DataInputStream in) throws IOException {
        SkillTemplate s = new SkillTemplate();
        s.id = in.readShort();
        s.name = in.readUTF();
        s.kind = in.readByte();
        s.element = in.readByte();
        s.target = in.readByte();
        s.subTarget = in.readByte();
        s.flags = readBytes(in, 2);
        s.attributes = readBytes(in, 5);
        s.tint = in.readInt();
        s.anchors = readBytes(in, 4);
        s.altAnchors = readBytes(in, 4);
        s.hiddenFlags = readBytes(in, 4);
        s.animationsLeft = new byte[4][];
        s.animationsRight = new byte[4][];
        for (int i = 0; i < 8; i++) {
            int length = in.readByte();
            // An empty slot stays null: that animation is not played.
            if (length > 0) {
                (i < 4 ? s.animationsLeft : s.animationsRight)[i & 3] = readBytes(in, length);
            }
        }
        int levels = in.readByte();
        s.texts = new String[levels];
        s.levelData = new short[levels][];
        s.levelEffects = new short[levels][][];
        s.triggerIds = new short[levels][];
        s.linkedSkills = new short[levels][];
        for (int l = 0; l < levels; l++) {
            s.texts[l] = in.readUTF();
            s.levelData[l] = readShorts(in, 8);
            s.levelEffects[l] = new short[in.readByte()][];
            for (int e = 0; e < s.levelEffects[l].length; e++) {
                s.levelEffects[l][e] = readShorts(in, 5);
            }
            s.triggerIds[l] = readShorts(in, in.readByte());
            s.linkedSkills[l] = readShorts(in, 4);
        }
        return s;
    }

    private static byte[] readBytes(DataInputStream in, int n) throws IOException {
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        return bytes;
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public String describe(int level) {
        return texts[level - 1];
    }

    /** Rows {type, stat, value, op, extra} of the skill at a 1-based level. */
    public static short[][] getLevelEffects(SkillTemplate skill, int level) {
        return skill.levelEffects[level - 1];
    }

    /**
     * Returns {mp cost, 1 when the user's mp is short, target mode, sub-mode} for a skill id, or
     * for the commands 1 attack (one living enemy), 3 escape (no target) and 4 item (the targeting
     * of the item's first condition skill).
     */
    public static int[] check(BattleUnit user, int id, int level) {
        if (id == 1) {
            return new int[]{0, 0, 4, 0};
        }
        if (id == 3) {
            return new int[]{0, 0, 7, -1};
        }
        if (id == 4) {
            SkillTemplate skill = get(((int[]) user.usedItem.stats.entries.elementAt(0))[0]);
            return new int[]{0, 0, skill.target, skill.subTarget};
        }
        SkillTemplate skill = get(id);
        int cost = skill.levelData[level - 1][0];
        return new int[]{cost, user.attrValues[24] < cost ? 1 : 0, skill.target, skill.subTarget};
    }

    /** Builds one battle action; null targets give an empty target list. */
    public static BattleAction createAction(BattleUnit actor, SkillTemplate skill, int actionId, int actorHpChange,
            int actorMpChange, int moveMode, int returnMode, BattleUnit[] targets, byte[] hitResults,
            byte[] critical, int[] hpChanges, int[] mpChanges, int[] effectValues, int[] statusChanges) {
        BattleAction action = new BattleAction();
        action.actor = actor;
        action.skill = skill;
        action.actionId = actionId;
        action.actorHpChange = actorHpChange;
        action.actorMpChange = actorMpChange;
        action.moveMode = moveMode;
        action.returnMode = returnMode;
        if (targets != null) {
            for (int i = 0; i < targets.length; i++) {
                action.targets.addElement(targets[i]);
            }
        }
        action.hitResults = hitResults;
        action.critical = critical;
        action.hpChanges = hpChanges;
        action.mpChanges = mpChanges;
        action.effectValues = effectValues;
        action.statusChanges = statusChanges;
        return action;
    }
}
