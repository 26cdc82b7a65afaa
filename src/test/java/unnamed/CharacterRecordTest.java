/*
 * Writes a full character record field by field, with Rec switching three values, and parses it
 * through Player.loadData into a fresh player installed as MainCanvas.player. The skill and equip
 * helpers write the nested skill and equipment layouts the record embeds. The asserts read back
 * the skill table, the item stats cache, the bag, the equipment and the trailing guild fields. One
 * test builds a battle action from a loaded skill. Another shows that an unknown id, an oversized
 * block length or a truncated end stops the load at that field while earlier fields stay set.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The character record a server sends at login (protocol.md 2.4, SKILLS.md), parsed by
 * Player.loadData: its skills found by id, its item codes read into ItemStats and the bag.
 */
public class CharacterRecordTest {

    /** Record fields that vary per test. */
    static final class Rec {
        /**
         * The skill id in the learned section: 7 matches the skill written just before it, while 9
         * names no loaded skill and stops the load there.
         */
        int learnedId = 7;
        /**
         * The item code of the second bag entry: 200 is defined by the item-stats section, while 3
         * is not.
         */
        int bagCode = 200;
        /**
         * Added to the slot-data block's declared length without adding bytes, so a large value
         * claims more bytes than the record holds.
         */
        int slotLenExtra = 0;
    }

    @BeforeClass
    public static void emulator() throws Exception {
        GameRun.startOffline();                                      // Player's statics need fonts
    }

    static byte[] record(Rec r) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(0); o.writeShort(0); o.writeByte(0); o.writeShort(12);      // 1 gender, level
        o.writeInt(30); o.writeInt(20); o.writeInt(500); o.writeInt(345);       // 2 gold 345
        for (int i = 0; i < 5; i++) o.writeShort(10);                           // 3
        o.writeLong(0); o.writeInt(100); o.writeInt(50); o.writeShort(0); o.writeShort(0); o.writeByte(0);
        // The block is built in its own buffer so its exact byte length can be written as an int
        // before it; with slotLenExtra 0 the two agree.
        ByteArrayOutputStream blk = new ByteArrayOutputStream();                 // 4 slot-data block
        DataOutputStream bo = new DataOutputStream(blk);
        bo.writeShort(1);
        skill(bo, 1001, "烈火", 2);
        // This row is what the first test counts as the single entry of SkillTemplate.triggers.
        bo.writeShort(1); bo.writeByte(1); bo.writeShort(0);                    // one trigger row {0}
        o.writeInt(blk.size() + r.slotLenExtra);
        o.write(blk.toByteArray());
        o.writeShort(1);                                                         // 5
        skill(o, 7, "采药", 1);
        o.writeByte(1); o.writeByte(r.learnedId); o.writeByte(3);               // 6 learned, quality 3
        // The first test expects the tenth pair's 200 in balanceTable[9][0].
        for (int i = 0; i < 10; i++) { o.writeByte(1); o.writeByte(200); }     // 7 trees
        o.writeShort(1); o.writeShort(1001); o.writeShort(2);                  // 8
        for (int i = 0; i < 2; i++) { o.writeByte(-1); o.writeByte(0); o.writeInt(0); o.writeInt(0); } // 9
        // Loaded as passiveSkills[0] = {1001, 4, 0, 2}: skill, slot, a zero, level.
        o.writeByte(1); o.writeShort(1001); o.writeByte(4); o.writeByte(2);    // 10 slot 4, level 2
        for (int i = 0; i < 8; i++) o.writeShort(i);                            // 11
        // Two stats codes follow. Code 1 has four sub-entries (hp 50, mp 30, a type-9 entry and a
        // payload-less type), as its trailing byte 4 counts. Code 200 has none.
        o.writeByte(2);                                                          // 12 ItemStats
        o.writeByte(1); o.writeUTF("金疮药"); o.writeInt(10); o.writeByte(1); o.writeByte(4);
        o.writeByte(1); o.writeByte(23); o.writeInt(50);                         // hp
        o.writeByte(1); o.writeByte(24); o.writeInt(30);                         // mp
        // The eight values after marker 9 are stored as one int array, {1001, 2, 80, 1, 5, 1, 50,
        // 3}, in the stats entries.
        o.writeByte(9); o.writeInt(1001); o.writeShort(2); o.writeByte(80); o.writeByte(1);
        o.writeInt(5); o.writeByte(1); o.writeByte(50); o.writeByte(3);
        o.writeByte(4);                                                          // other type: no payload
        // The int 99 here is what the test later reads as the 灵芝 bag item's amount.
        o.writeByte(200); o.writeUTF("灵芝"); o.writeInt(99); o.writeByte(5); o.writeByte(0);
        o.writeShort(1); equip(o, "铁剑", 3);                                   // 13 equipped
        o.writeShort(2);                                                         // 14 bag format 0
        // The byte 2 after code 1 becomes the first bag item's bonus.
        o.writeByte(1); o.writeByte(2);
        o.writeByte(r.bagCode); o.writeByte(1);
        o.writeShort(0); o.writeShort(0); o.writeShort(0);                       // formats 2, 1, 3
        o.writeByte(1); o.writeInt(9); o.writeUTF("友"); o.writeShort(5);       // 15
        o.writeByte(0);
        for (int i = 0; i < 10; i++) o.writeShort(0);                           // 16
        o.write(new byte[16]);                                                   // 17
        // The int 777 is the record's last field, so the test uses points to prove the parser
        // reached the end.
        o.writeUTF(""); o.writeUTF("青龙帮"); o.writeByte(2); o.writeUTF("侠"); o.writeUTF("名"); o.writeInt(777);
        return b.toByteArray();
    }

    /**
     * For level l, the first level-data short is l * 10, so level 2 costs 20. The level text is
     * name + l ("烈火2"), and the five effect shorts all equal l. Of the eight animation slots, only
     * slot 6 carries bytes, {5, 6}. The test finds them in animationsRight[2], while
     * animationsLeft[2] stays null.
     */
    static void skill(DataOutputStream o, int id, String name, int levels) throws IOException {
        o.writeShort(id); o.writeUTF(name);
        o.writeByte(0); o.writeByte(1); o.writeByte(4); o.writeByte(0);         // kind, element, target, sub
        o.write(new byte[] {1, 1}); o.write(new byte[] {0, 1, 0, 0, 2}); o.writeInt(0x00ff0000);
        // The leading 0x22 is read back as altAnchors[0].
        o.write(new byte[] {0x14, 0, 0, 0}); o.write(new byte[] {0x22, 0, 0, 0}); o.write(new byte[4]);
        for (int i = 0; i < 8; i++) {
            if (i == 6) { o.writeByte(2); o.writeByte(5); o.writeByte(6); } else o.writeByte(0);
        }
        o.writeByte(levels);
        for (int l = 1; l <= levels; l++) {
            o.writeUTF(name + l);
            for (int i = 0; i < 8; i++) o.writeShort(i == 0 ? l * 10 : 0);
            o.writeByte(1); for (int i = 0; i < 5; i++) o.writeShort(l);
            o.writeByte(1); o.writeShort(0);
            for (int i = 0; i < 4; i++) o.writeShort(0);
        }
    }

    /**
     * The slot byte decides the equipment index; 3 places 铁剑 in equipment[3].
     */
    static void equip(DataOutputStream o, String name, int slot) throws IOException {
        o.writeInt(5001); o.writeInt(1); o.writeUTF(name); o.writeByte(0); o.writeByte(1); o.writeByte(0);
        o.writeByte(slot); o.writeShort(40); o.writeShort(40); o.writeInt(60); o.writeByte(0); o.writeByte(0);
        o.writeByte(1); o.writeByte(1); o.writeShort(3);
        o.writeInt(0); o.writeUTF("");
    }

    static Player load(Rec r) throws IOException {
        Player p = new Player(new ActorTemplate("_male"), (short) 0, (short) 0);
        MainCanvas.player = p;
        p.loadData("甲", record(r), true);
        return p;
    }

    @Test
    public void skillsAndItemCodesAreFoundById() throws IOException {
        Player p = load(new Rec());
        assertEquals(777, p.points);                                     // read to the end
        assertEquals(12, p.level);
        assertEquals(345, p.gold);
        assertEquals("青龙帮", p.guildName);

        SkillTemplate fire = SkillTemplate.get(1001);
        assertEquals("烈火", fire.name);
        assertEquals("烈火2", fire.describe(2));
        assertEquals(20, fire.levelData[1][0]);
        assertArrayEquals(new short[] {2, 2, 2, 2, 2}, SkillTemplate.getLevelEffects(fire, 2)[0]);
        assertNull(fire.animationsLeft[2]);
        assertArrayEquals(new byte[] {5, 6}, fire.animationsRight[2]);
        assertEquals(0x22, fire.altAnchors[0]);
        assertEquals(1, SkillTemplate.triggers.size());
        SkillTemplate herb = SkillTemplate.get(7);
        assertEquals("采药", herb.name);
        assertEquals(3, herb.quality);
        assertTrue(Player.learnedSkills[7]);
        assertArrayEquals(new short[] {1001, 4, 0, 2}, p.passiveSkills[0]);
        assertEquals(200, BattleUnit.balanceTable[9][0]);

        ItemStats pill = (ItemStats) Item.statsCache.get(new Byte((byte) 1));
        assertEquals(50, pill.hpRestore);
        assertEquals(30, pill.mpRestore);
        assertEquals(1, pill.entries.size());
        assertArrayEquals(new int[] {1001, 2, 80, 1, 5, 1, 50, 3}, (int[]) pill.entries.elementAt(0));
        assertEquals(2, p.bag.size());
        Item first = (Item) p.bag.elementAt(0), second = (Item) p.bag.elementAt(1);
        assertEquals(Arrays.asList("金疮药", "灵芝"),
                Arrays.asList(first.getDisplayName(false, -1), second.getDisplayName(false, -1)));
        assertEquals(2, first.bonus);
        assertEquals(99, second.amount);
        assertEquals("恢复  hp 50 点 mp 30 点", first.getSummary());
        assertEquals("铁剑", p.equipment[3].name);
    }

    @Test
    public void factoryActionCarriesSkillActorAndTargets() throws IOException {
        // After actor, skill and level come scalar values, the 3 being read back as actorHpChange,
        // and then parallel per-target arrays. A null target array gives an empty targets vector.
        BattleUnit actor = load(new Rec()), target = new EnemyUnit(new ActorTemplate("defaultMonster"), 1);
        SkillTemplate fire = SkillTemplate.get(1001);
        BattleAction a = SkillTemplate.createAction(actor, fire, 2, 3, 0, 1, 2, new BattleUnit[] {target},
                new byte[] {1}, new byte[] {0}, new int[] {-40}, new int[] {0}, new int[] {40}, new int[] {0});
        assertSame(actor, a.actor);
        assertSame(fire, a.skill);
        assertEquals(1, a.targets.size());
        assertSame(target, a.targets.elementAt(0));
        assertEquals(-40, a.hpChanges[0]);
        assertEquals(3, a.actorHpChange);
        assertEquals(0, SkillTemplate.createAction(actor, fire, 0, 1, 0, 0, 0, null, null, null, null, null, null, null)
                .targets.size());
        actor.attrValues[24] = 10;                                   // mp short of the level-2 cost
        // With mp 10 below the level-2 cost of 20, check returns {20, 1, 4, 0}, whose first value
        // is that cost.
        assertArrayEquals(new int[] {20, 1, 4, 0}, SkillTemplate.check(actor, 1001, 2));
    }

    /** A bad field ends the load there; what was read before it stays. */
    @Test
    public void loadStopsAtABadFieldKeepingWhatItRead() throws IOException {
        // Id 9 is never defined, so parsing stops in the learned section. The level read before it
        // stays 12, and skills, read later, stays null.
        Rec unknownSkill = new Rec();
        unknownSkill.learnedId = 9;
        Player p = load(unknownSkill);
        assertNull(SkillTemplate.get(9));
        assertEquals("采药", SkillTemplate.get(7).name);
        assertEquals(12, p.level);
        assertNull(p.skills);

        // Code 3 has no stats, so the bag fails. The equipment read before it stays, and the guild
        // name, read after it, keeps its empty default.
        Rec unknownCode = new Rec();
        unknownCode.bagCode = 3;
        p = load(unknownCode);
        assertEquals("铁剑", p.equipment[3].name);
        assertEquals("", p.guildName);

        // The inflated length overruns the record. Gold, read before the block, stays 345, and
        // flags, read after it, stays null.
        Rec longBlock = new Rec();
        longBlock.slotLenExtra = 100000;
        p = load(longBlock);
        assertEquals(345, p.gold);
        assertNull(p.flags);

        byte[] whole = record(new Rec());
        p = new Player(new ActorTemplate("_male"), (short) 0, (short) 0);
        MainCanvas.player = p;
        // Cutting three bytes breaks only the final int: the guild name is still read, and points
        // stays 0.
        p.loadData("甲", Arrays.copyOf(whole, whole.length - 3), true);
        assertEquals("青龙帮", p.guildName);
        assertEquals(0, p.points);
    }
}
