/*
 * Holds one character's map position, animation, inventory, equipment and stats, and turns server
 * bytes into that state. loadData parses a full snapshot in a fixed field order and also fills
 * shared tables in SkillTemplate, BattleUnit, Item and MainCanvas; applyUpdates then applies
 * op-coded changes and returns change records. readItem parses four item formats, and the list
 * readers pass each item to addItem, which merges it into bag, storage, equipped or the worn
 * equipment array. Each tick, handleInput picks the state and facing and update moves the
 * character by key or along path. setState swaps between the map sprite and a battle sprite, and
 * battle drawing uses the superclass position that layoutSlot sets.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player extends BattleUnit{
   /**
    * Battle sprites cached per gender index (0 or 1) and shared by every Player; setState builds
    * an entry the first time a player of that gender enters state 4.
    */
   public static ActorTemplate []sprites = new ActorTemplate[2];
   /**
    * States seen in this class: 0 idle, 1 walking under key control, 4 in battle, 5 following
    * path. update moves the character only in states 1 and 5, which is why isMoving tests exactly
    * those two.
    */
   protected byte state;
   /**
    * The state held before a battle. enterFighting stores it unless the player is already in state
    * 4, so a repeated call cannot overwrite it with 4, and resetState returns to it.
    */
   private byte savedState;
   public ActorTemplate sprite;
   /**
    * Map position. posX is the left edge (the centre is posX plus half the width) and posY is the
    * bottom edge, as getBottom and getBox show. These fields hide the superclass posX/posY, which
    * layoutSlot and the battle branch of drawAt use instead.
    */
   protected short posX;
   protected short posY;
   /**
    * Position at the start of the latest update call, before any movement; getLastBox builds its
    * box from it.
    */
   private short lastX;
   private short lastY;
   protected short baseX;
   protected short baseY;
   protected short moveSpeed;
   /**
    * Direction index for walkFrames and idleFrames. In update, 0 moves up (y minus 5), 1 down, 2
    * left and 3 right.
    */
   public byte facing;
   /**
    * Read first in loadData and changed by op 1; it indexes sprites and
    * MainCanvas.playerTemplates, so only 0 and 1 are usable there.
    */
   public byte gender;
   public int baseAttack;
   public int baseDefense;
   public int money;
   public int gold;
   /**
    * Wire layout in loadData is byte, byte, int, int. Index 0 is the mode passed to
    * DialogBox.canEquip and, unless it is -1, an index into Display2.equipSlotNames in drawAt; ops
    * 80 to 82 update indexes 2, 1 and 3. accessoryIds has the same read layout and is drawn after
    * it.
    */
   public int[] equipIds = new int[ 4 ];
   public int[] accessoryIds = new int[ 4 ];
   public short pointsLeft;
   public int points;
   /** Items that may still be used in the current battle. */
   public int itemCount;
   public short attributePoints;
   /**
    * Allocated with four entries by loadData; op 37 zeroes every entry, so it must exist before
    * applyUpdates meets that op.
    */
   public byte[] flags;
   public byte skillPoints;
   /**
    * Eight shorts read in loadData order; ops 29 to 36 replace indexes 0 to 7 and report change
    * codes 9 to 16.
    */
   public short[] proficiencies = new short[ 8 ];
   public int maxWeight = 100;
   public String guildName = "";
   private String nickname = "";
   private String honor = "";
   public byte guildRank;
   public static final String guildRankNames[] = new String[] {
      "没有公会", "会员", "精英", "副会长", "会长", "禁闭中"
   };
   /**
    * One row per skill as {id, level}. loadData sizes it from the stream, and op 90 either appends
    * a row or raises the level of an existing one.
    */
   public short[][] skills = null;
   public static final String[] lifeSkillNames = {
      "锻造", "炼金", "裁缝", "采摘", "狩猎", "采矿", "烹饪", "钓鱼"
   };
   public static final short[] expTable = {
      40, 75, 110, 140, 170, 195, 220, 240, 260, 275, 285
   };
   /**
    * Snapshot written by saveStats and consumed (then set to null) by restoreStats.
    */
   public int[] savedStats;
   public int targetId = -1;
   public Vector bag;
   public Vector storage;
   public Vector equipped;
   public Vector changedItems;
   /**
    * Worn items indexed by Item.slot. After loadData, each empty slot holds an Item.createBySlot
    * entry, so addItem, findItem and restoreEquipment read equipment[i] fields without a null
    * check.
    */
   public Item[] equipment = new Item[12];
   /**
    * Set by backupEquipment to a copy of the references in equipment; restoreEquipment copies it
    * back and clears it, and does nothing while it is null.
    */
   public Item[] equipmentBackup;
   /**
    * Pending values that backupCounts copies into counts and levels; all four arrays have
    * Display2.skillSlots.length entries.
    */
   public int[] pendingCounts = new int[ Display2.skillSlots.length ];
   public int[] pendingLevels = new int[ Display2.skillSlots.length ];
   public int[] counts = new int[ Display2.skillSlots.length ];
   public int[] levels = new int[ Display2.skillSlots.length ];
   /**
    * Per-facing frame loops. Each walk loop has eight entries with every sprite frame held for two
    * ticks, and each idle loop is the first frame of the matching walk loop.
    */
   public static final byte walkFrames[][];
   public static final byte idleFrames[][];
   static byte [][]actionFrames;
   /**
    * Waypoints packed as x << 16 | y in Integer objects. Element 0 is the position when the path
    * was started, and update's state 5 walks from pathIndex to the end, then sets path to null.
    */
   public Vector path;
   /**
    * Index into path of the waypoint being approached; it advances by pathStep, which addWaypoint
    * sets to 1.
    */
   private int pathIndex;
   private byte pathStep;
   /**
    * Asks for a return to idle once the current path ends; update consumes it and clears it.
    */
   public boolean queuedIdle;
   /** Set by MainCanvas.stopGame when a PvP battle ends; nothing in the tree reads it yet. */
   public boolean refreshPending;
   /** requestLocation sends the current tile for a free spot only while this is set. */
   public int[] rescuePoint;
   /**
    * One flag per skill id, sized by Display2.skillCount; loadData reallocates it so a previous
    * character's flags do not carry over, and op 83 sets entries.
    */
   public static boolean[] learnedSkills;
   public static final String[] attributeNames = {
      "\u6027\u522b", "\u5f62\u8c61", "\u8f6c\u751f\u6b21\u6570", "\u7b49\u7ea7", "\u7ecf\u9a8c", "\u94b1", "\u5c5e\u6027\u70b9", 
      "\u6218\u6597\u6280\u80fd\u70b9", "\u953b\u9020\u719f\u7ec3\u5ea6", "\u70bc\u91d1\u719f\u7ec3\u5ea6", "\u88c1\u7f1d\u719f\u7ec3\u5ea6", "\u91c7\u6458\u719f\u7ec3\u5ea6", "\u72e9\u730e\u719f\u7ec3\u5ea6", 
      "\u91c7\u77ff\u719f\u7ec3\u5ea6", "\u70f9\u996a\u719f\u7ec3\u5ea6", "\u9493\u9c7c\u719f\u7ec3\u5ea6", "\u5305\u4f4d\u5df2\u6ee1", "\u5ba0\u7269\u7ecf\u9a8c", "\u5ba0\u7269\u7b49\u7ea7", 
      "\u5ba0\u7269\u680f\u5df2\u6ee1", "\u8363\u8a89\u70b9\u6570", "HP", "MP"
   };

   /**
    * Starts a path on first use with the current position as element 0 and pathIndex 1, so
    * following begins at the first added waypoint. The point is packed with x in the high 16 bits,
    * e.g. (100, 200) becomes 100 * 65536 + 200 = 6553800, and update unpacks it with >> 16 and &
    * 65535.
    */
   public final void addWaypoint( short destX, short destY ) {
      if ( path == null ) {
         path = new Vector();
         path.addElement( new Integer( posX << 16 | posY ) );
         pathIndex = 1;
         pathStep = 1;
      } 
      path.addElement( new Integer( destX << 16 | destY ) );
   }


   /**
    * Moves the centre-bottom point at most 5 pixels toward the target along the longer axis and
    * scales the shorter axis in fixed point. For offset (20, 10): dx1 = 5, dy1 = 10000 * 5 / 20 =
    * 2500, then 10 * 2500 / 10000 = 2, so the step is (5, 2). Each axis is then clamped to the
    * remaining distance and given the sign of the offset. Returns true only when the step is (0,
    * 0), i.e. already at the target.
    */
   public final boolean moveToward( int targetX, int targetY ) {
      int moveX = 5;
      int moveY = 5;
      int distX = Math.abs( targetX - ( posX + ( getWidth() / 2 ) ) );
      int distY = Math.abs( targetY - ( posY ) );
      int dx1 = 0;
      int dy1 = 0;
      // A tie goes to the x branch; when both distances are zero neither branch runs and the step
      // stays zero. With a long major axis the minor step truncates to 0, e.g. (100, 3) gives 3 *
      // 500 / 10000 = 0, so the path goes straight first.
      if ( ( distX >= distY ) && ( distX != 0 ) ) {
         dx1 = 5;
         dy1 = ( 10000 * dx1 / Math.abs( distX ) );
         dy1 = distY * dy1 / 10000;
      } 
      if ( ( distX < distY ) && ( distY != 0 ) ) {
         dy1 = 5;
         dx1 = ( 10000 * dy1 / Math.abs( distY ) );
         dx1 = distX * dx1 / 10000;
      } 
      moveX = dx1;
      moveY = dy1;
      if ( Math.abs( distX ) < moveX ) {
         moveX = Math.abs( distX );
      } 
      if ( Math.abs( distY ) < moveY ) {
         moveY = Math.abs( distY );
      } 
      if ( ( targetX - ( posX + ( getWidth() / 2 ) ) ) < 0 ) {
         moveX = -moveX;
      } 
      if ( ( targetY - ( posY ) ) < 0 ) {
         moveY = -moveY;
      } 
      // facing is decided from the offset measured before this step
      dx1 = targetX - ( posX + ( getWidth() / 2 ) );
      dy1 = targetY - ( posY );
      posX += moveX;
      posY += moveY;
      byte newFacing = facing;
      // The larger offset picks the facing and a tie picks the vertical branch; a zero offset on
      // the chosen axis keeps the old facing.
      if ( Math.abs( dx1 ) > Math.abs( dy1 ) ) {
         if ( ( dx1 ) > 0 ) {
            newFacing = 3;
         } else if ( ( dx1 ) < 0 ) {
            newFacing = 2;
         }
      } else {
         if ( ( dy1 ) > 0 ) {
            newFacing = 1;
         } else if ( ( dy1 ) < 0 ) {
            newFacing = 0;
         }
      }
      if ( newFacing != facing ) {
         facing = newFacing;
         // Changing direction restarts the sprite frame so the new facing does not start
         // mid-cycle.
         frameId = 0;
      }
      if ( moveX == 0 && moveY == 0 ) {
         return true;
      }
      return false;
   }


   /**
    * Starts idle and facing 0, on the first idle frame, with no slots and currentHp 0; stats and
    * inventories stay empty until loadData runs.
    */
   public Player( ActorTemplate _sprite, short x, short y ) {
      sprite = new ActorTemplate();
      try {
         sprite.load( new DataInputStream( this.getClass().getResourceAsStream( "/_male.pip" ) ) );
      } catch ( IOException _ex ) {
         _ex.printStackTrace();
      } 
      sprite = _sprite;
      facing = 0;
      animation = idleFrames[ facing ];
      setFrame( ( byte ) 0 );
      posX = x;
      posY = y;
      state = 0;
      slots = new short[ 0 ];
      currentHp = 0;
   }

   public final void loadData( String name, byte[] data, boolean differentCharacter ) {
      // The five 30-entry stat arrays are replaced before parsing, so a reload starts from zero;
      // applyEquipment adds into bonusValues and would otherwise stack on the previous totals.
      attrValues = new int[30];
      bonusValues = new int[30];
      percentBonus = new int[30];
      altBonus = new int[30];
      fixedValues = new int[30];
      displayName = name;
      DataInputStream dataStream = new DataInputStream( new ByteArrayInputStream( data ) );
      try {
         gender = dataStream.readByte();
         // The second template is chosen only when differentCharacter is false; otherwise the
         // sprite passed to the constructor stays.
         if ( gender == 1 && !differentCharacter ) {
            sprite = MainCanvas.playerTemplates[ 1 ];
         }
         // These two reads are discarded only to move the stream past fields this method does not
         // use.
         dataStream.readShort();
         dataStream.readByte();
         level = dataStream.readShort();
         baseAttack = dataStream.readInt();
         baseDefense = dataStream.readInt();
         money = dataStream.readInt();
         gold = dataStream.readInt();
         short _strength = dataStream.readShort();
         short _dexterity = dataStream.readShort();
         short _constitution = dataStream.readShort();
         short _intelligence = dataStream.readShort();
         short _luck = dataStream.readShort();
         long _experience = dataStream.readLong();
         int _maxHp = dataStream.readInt();
         int _maxMp = dataStream.readInt();
         pointsLeft = dataStream.readShort();
         attributePoints = dataStream.readShort();
         animFlags = dataStream.readByte();
         int slotDataLength = dataStream.readInt();
         // The declared length is checked against the bytes left before the array is allocated. A
         // negative or oversized length throws IOException, which the outer catch prints, and the
         // load stops there.
         if ( slotDataLength < 0 || slotDataLength > dataStream.available() ) {
            throw new IOException( "slot data length " + slotDataLength );
         }
         byte[] _slotData = new byte[ slotDataLength ];
         dataStream.readFully( _slotData );
         // SkillTemplate.load parses its own stream over the same bytes. The main stream is already past
         // them.
         SkillTemplate.data = _slotData;
         SkillTemplate.load( new DataInputStream( new ByteArrayInputStream( _slotData ) ) );
         flags = new byte[ 4 ];
         // readList continues on the main stream, directly after the slot bytes.
         SkillTemplate.readList( dataStream );
         learnedSkills = new boolean[Display2.skillCount];
         int learnedCount = dataStream.readByte();
         for ( int i = 0; i < learnedCount; ++i ) {
            byte skillId = dataStream.readByte();
            // Every learned entry sets count 1 and a quality on its template. This must happen
            // before the passive table below, whose third column reads
            // SkillTemplate.get(id).count.
            SkillTemplate skill = SkillTemplate.get( skillId );
            skill.count = 1;
            skill.quality = dataStream.readByte();
            if ( skillId >= 0 && skillId < learnedSkills.length ) {
               learnedSkills[ skillId ] = true;
            }
         } 
         // One row per existing entry of balanceTable. Each row length is a signed byte (0 to 127
         // usable) and each value is read unsigned, so a byte of -1 is stored as 255.
         for ( int l = 0; l < BattleUnit.balanceTable.length; ++l ) {
            byte rowSize = dataStream.readByte();
            BattleUnit.balanceTable[ l ] = new int[rowSize];
            for ( int j = 0; j < rowSize; ++j ) {
               BattleUnit.balanceTable[ l ][ j ] = dataStream.readByte() & 0xff;
            } 
         } 
         short _skillCount = dataStream.readShort();
         slots = new short[ _skillCount ];
         skills = new short[ _skillCount ][ 2 ];
         for ( int i = 0; i < _skillCount; ++i ) {
            skills[ i ][ 0 ] = dataStream.readShort();
            skills[ i ][ 1 ] = dataStream.readShort();
            System.out.println( "    玩家技能id：" + skills[ i ][ 0 ] + "级别：" + skills[ i ][ 1 ] );
         } 
         // Equip and accessory ids are each laid out as byte, byte, int, int on the wire, which is
         // why the same pattern appears twice.
         equipIds[ 0 ] = dataStream.readByte();
         equipIds[ 1 ] = dataStream.readByte();
         equipIds[ 2 ] = dataStream.readInt();
         equipIds[ 3 ] = dataStream.readInt();
         accessoryIds[ 0 ] = dataStream.readByte();
         accessoryIds[ 1 ] = dataStream.readByte();
         accessoryIds[ 2 ] = dataStream.readInt();
         accessoryIds[ 3 ] = dataStream.readInt();
         // Ids, slots and levels are read into parallel arrays for every entry, including
         // duplicates, so the stream stays aligned even though repeats are discarded below.
         int bonusCount = dataStream.readByte();
         short[] _bonusIds = new short[ bonusCount ];
         byte[] _bonusSlots = new byte[ bonusCount ];
         byte[] _bonusLevels = new byte[ bonusCount ];
         Vector seenIds = new Vector();
         Vector firstIndexes = new Vector();
         for ( int i = 0; i < bonusCount; ++i ) {
            _bonusIds[ i ] = dataStream.readShort();
            _bonusSlots[ i ] = dataStream.readByte();
            _bonusLevels[ i ] = dataStream.readByte();
            // Duplicate bonus ids are dropped, and the first occurrence's slot and level are kept.
            // firstIndexes holds that first index.
            if ( !seenIds.contains( new Integer( _bonusIds[ i ] ) ) ) {
               seenIds.addElement( new Integer( _bonusIds[ i ] ) );
               firstIndexes.addElement( new Integer( i ) );
            } 
         } 
         // The columns are id, slot, the count from SkillTemplate.get(id), and level.
         passiveSkills = new short[ firstIndexes.size() ][ 4 ];
         for ( int i = 0; i < firstIndexes.size(); ++i ) {
            int k = ( ( Integer ) firstIndexes.elementAt( i ) ).intValue();
            passiveSkills[ i ][ 0 ] = _bonusIds[ k ];
            passiveSkills[ i ][ 1 ] = _bonusSlots[ k ];
            passiveSkills[ i ][ 2 ] = ( short ) SkillTemplate.get( passiveSkills[ i ][ 0 ] ).count;
            passiveSkills[ i ][ 3 ] = _bonusLevels[ k ];
         } 
         for ( int i = 0; i < proficiencies.length; ++i ) {
            proficiencies[ i ] = dataStream.readShort();
         } 
         // The stats cache is cleared and refilled before any item is parsed, because readItem
         // format 0 and the bag read below look up ItemStats by id here.
         Item.statsCache.clear();
         int statsCount = dataStream.readByte();
         for ( int i = 0; i < statsCount; ++i ) {
            ItemStats s = new ItemStats();
            // Each record is code, label, value, level, then effectCount effects. The code byte is
            // the map key, so a repeated code replaces the earlier record.
            s.code = dataStream.readByte();
            s.label = dataStream.readUTF();
            s.value = dataStream.readInt();
            s.level = ( short ) dataStream.readByte();
            byte effectCount = dataStream.readByte();
            Vector effects = s.entries;
            effects.removeAllElements();
            for ( int e = 0; e < effectCount; ++e ) {
               int effectType = dataStream.readByte();
               // Effect type 1 is followed by a target byte. Target 23 sets hpRestore and any other
               // target sets mpRestore. Type 9 carries eight values, stored in read order. Other
               // types carry no payload.
               if ( effectType == 1 ) {
                  effectType = dataStream.readByte();
                  int value = dataStream.readInt();
                  if ( effectType == 23 ) {
                     s.hpRestore = value;
                  } else {
                     s.mpRestore = value;
                  } 
               } else if ( effectType == 9 ) {
                  int skillId = dataStream.readInt();
                  short minLevel = dataStream.readShort();
                  byte rate = dataStream.readByte();
                  effectType = dataStream.readByte();
                  int learnId = dataStream.readInt();
                  int learnLevel = dataStream.readByte();
                  int rateForDefend = dataStream.readByte();
                  int category = dataStream.readByte();
                  effects.addElement( new int[] {
                        skillId, minLevel, rate, effectType, learnId, learnLevel, rateForDefend, category
                     } );
               } 
            } 
            Item.statsCache.put( new Byte( s.code ), s );
         } 
         // Equipment entries use item format 3 and go to their own slot. An out-of-range slot is
         // dropped, and a later entry for the same slot overwrites an earlier one.
         short equipmentCount = dataStream.readShort();

         for ( int i = 0; i < equipmentCount; ++i ) {
            Item eq = readItem( dataStream, ( byte ) 3 );
            if ( eq.slot >= 0 && eq.slot < equipment.length ) {
               equipment[ eq.slot ] = eq;
            }
         } 
         for ( int i = 0; i < equipment.length; ++i ) {
            if ( equipment[ i ] == null ) {
               equipment[ i ] = Item.createBySlot( ( byte ) i );
            } 
         } 
         Display2.refreshPanels();
         // Run with isRemoval false so that each wearable piece with durability adds its
         // attributes into the freshly zeroed bonusValues before initStats runs.
         applyEquipment( equipment, false, false, equipIds[ 0 ] );
         // The argument order matches recalcBonus, which passes attrValues 2, 1, 4, 3 and 5 in
         // these positions, followed by experience and the two values read as _maxHp and _maxMp.
         initStats( ( byte ) 0, level, _constitution, _strength, _intelligence, _dexterity, _luck, _experience, _maxHp, _maxMp );
         // The lists must exist before the four readers below, because each parsed item goes
         // through addItem into one of them.
         bag = new Vector();
         storage = new Vector();
         equipped = new Vector();
         changedItems = new Vector();
         // The lists are read in order: bag, a second bag section in item format 2, storage, then
         // equipped. The counts are shorts because byteCount is false.
         readBag( dataStream, false, 1 );
         readBagRefresh( dataStream, false, 1 );
         readStorage( dataStream, false, 1 );
         readEquipped( dataStream, false, 1 );
         // Each status entry is an int key, a UTF text and a short, handed to
         // MainCanvas.setUserStatus in the order (key, short, text).
         byte statusCount = dataStream.readByte();
         for ( int i = 0; i < statusCount; ++i ) {
            Integer integer = new Integer( dataStream.readInt() );
            String text = dataStream.readUTF();
            short digit = dataStream.readShort();
            MainCanvas.setUserStatus( integer, digit, text );
         } 
         byte nameCount = dataStream.readByte();
         for ( int i = 0; i < nameCount; ++i ) {
            int key = dataStream.readInt();
            String value = dataStream.readUTF();
            MainCanvas.setUserName( new Integer( key ), value );
         } 
         // The number of shorts read is fixed by the length of configValues, and applyConfig runs
         // only after all of them are in place.
         for ( int i = 0; i < MainCanvas.configValues.length; ++i ) {
            MainCanvas.configValues[ i ] = dataStream.readShort();
         } 
         MainCanvas.applyConfig();
         // Both backups copy what was just loaded: passiveSkills rows into buffSkills, and the
         // pending counts and levels into counts and levels.
         backupSkills();
         backupCounts();
         // The 16 bytes are read as pairs: the even byte goes to levelBands[i] and the odd byte to
         // itemTypes[i], so i = 3 uses bytes 6 and 7. This holds up to eight bands.
         byte[] bandBytes = new byte[16];
         dataStream.readFully( bandBytes );
         for ( int i = 0; i < MainCanvas.levelBands.length; ++i ) {
            MainCanvas.levelBands[ i ] = bandBytes[ i << 1 ];
            MainCanvas.itemTypes[ i ] = bandBytes[ ( i << 1 ) + 1 ];
         } 
         dataStream.readUTF();
         guildName = dataStream.readUTF();
         guildRank = dataStream.readByte();
         MainCanvas.busy2 = false;
         // Nickname and honor are optional trailing fields. A failure here is ignored and keeps
         // the old values, and the read of points is then attempted anyway.
         try {
            nickname = dataStream.readUTF();
            honor = dataStream.readUTF();
         } catch ( Exception _ex ) {}
         points = dataStream.readInt();
         reapplyPassives( new Vector() );
      } catch ( Exception ex ) {
         ex.printStackTrace();
      } finally {
         try {
            dataStream.close();
         } catch ( Exception ex ) {
         } 
      }
   }
   /**
    * Reads a count byte, then that many ops, each an op byte and its payload: a UTF string for ops
    * 61, 62 and 64 and an int for the other handled ops. Returns change records, either int pairs
    * {code, amount} or strings; the record codes differ from op codes, e.g. op 7 reports 21. Stat
    * ops only set statsChanged, so a batch with several of them rebuilds the stats once, at the
    * end.
    */
   public final Vector applyUpdates( DataInputStream dataStream ) throws IOException {
      byte updateCount = dataStream.readByte();
      Vector changes = new Vector();
      boolean statsChanged = false;
      for ( int i = 0; i < updateCount; ++i ) {
         byte opType = dataStream.readByte();
         switch ( opType ) {
         case 1: {      // Set gender
            int value = dataStream.readInt();
            gender = ( byte ) value;
            break;
         } 
         case 2: {
            dataStream.readInt();
            break;
         } 
         case 3: {
            dataStream.readInt();
            break;
         } 
         case 4: {   // Set level
            // The reported amount is the difference, e.g. old level 10 and new level 12 gives {4,
            // 2}.
            int newLevel = dataStream.readInt();
            int oldLevel = level;
            changes.addElement( new int[] {
                  4, newLevel - oldLevel
               } );
            level = ( short ) newLevel;
            break;
         } 
         case 5: {   // set base attack
            int value = dataStream.readInt();
            baseAttack = value;
            break;
         } 
         case 6: {   // add money
            int moneyChange = dataStream.readInt();
            changes.addElement( new int[] {
                  6, moneyChange
               } );
            money += moneyChange;
            break;
         } 
         case 7: {   // add gold
            int goldChange = dataStream.readInt();
            gold += goldChange;
            changes.addElement( new int[] {
                  21, goldChange
               } );
            break;
         } 
         // Ops 8, 9, 10, 11 and 70 set attrValues 1, 3, 2, 4 and 5, truncated to short.
         case 8: {
            int value = dataStream.readInt();
            attrValues[ 1 ] = ( short ) value;
            statsChanged = true;
            break;
         } 
         case 9: {
            int value = dataStream.readInt();
            attrValues[ 3 ] = ( short ) value;
            statsChanged = true;
            break;
         } 
         case 10: {
            int value = dataStream.readInt();
            attrValues[ 2 ] = ( short ) value;
            statsChanged = true;
            break;
         } 
         case 11: {
            int value = dataStream.readInt();
            attrValues[ 4 ] = ( short ) value;
            statsChanged = true;
            break;
         } 
         case 12: {
            int value = dataStream.readInt();
            exp = value;
            break;
         } 
         case 13: {
            // HP and MP ops add a delta rather than set a value; the recalcBonus call after the
            // loop caps the result at the maximum.
            int hpChange = dataStream.readInt();
            changes.addElement( new int[] {
                  22, hpChange
               } );
            attrValues[ 23 ] += hpChange;
            statsChanged = true;
            break;
         } 
         case 14: {
            int mpChange = dataStream.readInt();
            changes.addElement( new int[] {
                  23, mpChange
               } );
            attrValues[ 24 ] += mpChange;
            statsChanged = true;
            break;
         } 
         case 15: {
            int value = dataStream.readInt();
            // The record holds the difference, e.g. 3 points before and 5 after gives {7, 2}.
            int oldPoints = attributePoints;
            changes.addElement( new int[] {
                  7, value - oldPoints
               } );
            attributePoints = ( short ) value;
            break;
         } 
         // Ops 16 to 24 and ops 2 and 3 only consume their int so that the following ops stay
         // aligned.
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24: {
            dataStream.readInt();
            break;
         } 
         // The value is reported as received and stored in no field.
         case 25: {
            int value = dataStream.readInt();
            changes.addElement( new int[] {
                  5, value
               } );
            break;
         } 
         case 26: {
            int value = dataStream.readInt();
            baseDefense = value;
            break;
         } 
         case 27: {
            int value = dataStream.readInt();
            pointsLeft = ( short ) value;
            break;
         } 
         case 28: {
            int value = dataStream.readInt();
            // The difference uses the old value, and the cast to byte keeps only values from -128
            // to 127.
            changes.addElement( new int[] {
                  8, value - skillPoints
               } );
            skillPoints = ( byte ) value;
            break;
         } 
         case 29: {
            int value = dataStream.readInt();
            int[] change = new int[] {
                  9, value - proficiencies[ 0 ]
               };
            changes.addElement( change );
            // When the old value was negative, the new value is reported as it is. When only the
            // new value is negative, the delta is one larger. For example, old 5 and new -1 gives
            // -6, reported as -5. Cases 29 to 36 share this rule for proficiencies 0 to 7.
            if ( proficiencies[ 0 ] < 0 ) {
               change[ 1 ] = value;
            } else if ( value < 0 ) {
               change[ 1 ]++;
            } 
            proficiencies[ 0 ] = ( short ) value;
            break;
         } 
         case 30: {
            int value = dataStream.readInt();
            int[] change = new int[] {
                  10, value - proficiencies[ 1 ]
               };
            changes.addElement( change );
            if ( proficiencies[ 1 ] < 0 ) {
               change[ 1 ] = value;
            } else if ( value < 0 ) {
               change[ 1 ]++;
            } 
            proficiencies[ 1 ] = ( short ) value;
            break;
         } 
         case 31: {
            int value = dataStream.readInt();
            int[] change = new int[] {
                  11, value - proficiencies[ 2 ]
               };
            changes.addElement( change );
            if ( proficiencies[ 2 ] < 0 ) {
               change[ 1 ] = value;
            } else if ( value < 0 ) {
               change[ 1 ]++;
            } 
            proficiencies[ 2 ] = ( short ) value;
            break;
         } 
         case 32: {
            int value = dataStream.readInt();
            int[] change = new int[] {
                  12, value - proficiencies[ 3 ]
               };
            changes.addElement( change );
            if ( proficiencies[ 3 ] < 0 ) {
               change[ 1 ] = value;
            } else if ( value < 0 ) {
               change[ 1 ]++;
            } 
            proficiencies[ 3 ] = ( short ) value;
            break;
         } 
         case 33: {
            int value = dataStream.readInt();
            int[] change = new int[] {
                  13, value - proficiencies[ 4 ]
               };
            changes.addElement( change );
            if ( proficiencies[ 4 ] < 0 ) {
               change[ 1 ] = value;
            } else if ( value < 0 ) {
               change[ 1 ]++;
            } 
            proficiencies[ 4 ] = ( short ) value;
            break;
         } 
         case 34: {
            int value = dataStream.readInt();
            int[] change = new int[] {
                  14, value - proficiencies[ 5 ]
               };
            changes.addElement( change );
            if ( proficiencies[ 5 ] < 0 ) {
               change[ 1 ] = value;
            } else if ( value < 0 ) {
               change[ 1 ]++;
            } 
            proficiencies[ 5 ] = ( short ) value;
            break;
         } 
         case 35: {
            int value = dataStream.readInt();
            int[] change = new int[] {
                  15, value - proficiencies[ 6 ]
               };
            changes.addElement( change );
            if ( proficiencies[ 6 ] < 0 ) {
               change[ 1 ] = value;
            } else if ( value < 0 ) {
               change[ 1 ]++;
            } 
            proficiencies[ 6 ] = ( short ) value;
            break;
         } 
         case 36: {
            int value = dataStream.readInt();
            int[] change = new int[] {
                  16, value - proficiencies[ 7 ]
               };
            changes.addElement( change );
            if ( proficiencies[ 7 ] < 0 ) {
               change[ 1 ] = value;
            } else if ( value < 0 ) {
               change[ 1 ]++;
            } 
            proficiencies[ 7 ] = ( short ) value;
            break;
         } 
         case 37: {
            dataStream.readInt();
            // Clears every flag and replaces slots with an empty array; the int payload is read
            // and ignored.
            for ( int j = 0; j < flags.length; ++j ) {
               flags[ j ] = 0;
            } 
            slots = new short[ 0 ];
            break;
         } 
         case 61: {
            honor = dataStream.readUTF();
            changes.addElement( "获得荣誉：" + honor );
            break;
         } 
         case 62: {
            nickname = dataStream.readUTF();
            changes.addElement( "获得称号：" + nickname );
            break;
         } 
         case 64: {
            String name = dataStream.readUTF();
            displayName = name;
            break;
         } 
         case 70: {
            int value = dataStream.readInt();
            attrValues[ 5 ] = ( short ) value;
            statsChanged = true;
            break;
         } 
         case 71: {
            int value = dataStream.readInt();
            points += value;
            changes.addElement( new int[] {
                  71, value
               } );
            break;
         } 
         case 80: {
            int value = dataStream.readInt();
            // The record holds the change against the previous equipIds[2], e.g. 40 before and 55
            // after gives {80, 15}.
            changes.addElement( new int[] {
                  80, value - equipIds[ 2 ]
               } );
            equipIds[ 2 ] = value;
            break;
         } 
         case 81: {
            int value = dataStream.readInt();
            // The new value is reported as it is, with code 15, not as a difference.
            changes.addElement( new int[] {
                  15, value
               } );
            equipIds[ 1 ] = value;
            break;
         } 
         case 82: {
            int value = dataStream.readInt();
            equipIds[ 3 ] = value;
            break;
         } 
         case 83: {
            int skillId = dataStream.readInt();
            if ( skillId >= 0 && skillId < learnedSkills.length ) {
               learnedSkills[ skillId ] = true;
            }
            break;
         } 
         case 90: {	      // 新增技能
            // The id is the high 16 bits (arithmetic shift) and the level the low 16 bits as a
            // signed short, e.g. 3 * 65536 + 10 gives id 3 and level 10. An unknown id is appended
            // as a new row, and a known id is only ever raised, never lowered.
            int packed = dataStream.readInt();
            int id = packed >> 16;
            int level = ( short ) packed;
            int index = indexOfSkill( ( short ) id );
            if ( index == -1 ) {
               short grown[][] = new short[ skills.length + 1 ][ 2 ];
               System.arraycopy( skills, 0, grown, 0, skills.length );
               grown[ grown.length - 1 ][ 0 ] = ( short ) id;
               grown[ grown.length - 1 ][ 1 ] = ( short ) level;
               skills = grown;
            } else if ( skills[ index ][ 1 ] < level ) {
               skills[ index ][ 1 ] = ( short ) level;
            }
            // passiveSkills is rebuilt after every op 90, so it always reflects the current skills
            // array.
            passiveSkills = Display2.buildSkills();
            break;
         } 
         case 100: {
            dataStream.readInt();
            // The int payload is ignored and the record always reports {17, 0}.
            changes.addElement( new int[] {
                  17, 0
               } );
            break;
         } 
         default:
            break;
         } 
      } 
      if ( statsChanged ) {
         recalcBonus();
      } 
      return changes;
   }

   /**
    * Parses one item in format 0 (bag entry), 1 (storage entry by name), 2 (bag entry with its own
    * id, amount and flags) or 3 (equipment). An IOException part way through, or an unknown
    * format, returns null.
    */
   public static Item readItem( DataInputStream dataStream, byte itemType ) {
      Item item = null;
      try {
         switch ( itemType ) {
         case 0: {      // 包裹中的普通道具
            item = new Item( ( byte ) 0 );
            // The id is read unsigned and cast back to a byte for the lookup, so 200 becomes key
            // -56, which is the same key loadData stored from the signed code byte. The id must
            // already be in statsCache.
            item.itemId = dataStream.readByte() & 0xFF;
            // bonus is a signed quantity: addItem adds it to an existing entry, so a negative
            // value takes items away.
            item.bonus = ( short ) dataStream.readByte();
            item.stats = ( ItemStats ) Item.statsCache.get( new Byte( ( byte ) item.itemId ) );
            item.amount = item.stats.value;
            item.requiredLevel = item.stats.level;
            item.name = item.stats.label;
            break;
         } 
         case 1: {      // 仓库
            item = new Item( ( byte ) 1 );
            item.name = dataStream.readUTF();
            item.bonus = ( short ) dataStream.readByte();
            break;
         } 
         case 2: {
            item = new Item( ( byte ) 2 );
            item.itemId = dataStream.readInt();
            item.amount = dataStream.readInt();
            item.name = dataStream.readUTF();
            byte flags = dataStream.readByte();
            // Bit 0 of the flag byte sets enabled and bit 7 sets bound, e.g. 129 sets both.
            item.enabled = ( flags & 1 ) != 0;
            item.bound = ( flags & 128 ) != 0;
            item.bonus = ( short ) dataStream.readByte();
            break;
         } 
         case 3: {      // 装备
            item = new Item( ( byte ) 3 );
            item.itemId = dataStream.readInt();
            item.quality = dataStream.readInt();
            item.name = dataStream.readUTF();
            // The discarded reads here and below only skip fields this format does not keep.
            dataStream.readByte();
            // Required level and rarity are unsigned bytes (0 to 255); slot is signed, and
            // loadData drops slots outside the equipment array.
            item.requiredLevel = ( short ) ( dataStream.readByte() & 0xFF );
            item.rarity = ( short ) ( dataStream.readByte() & 0xFF );
            item.slot = dataStream.readByte();
            item.maxDurability = dataStream.readShort();
            item.durability = dataStream.readShort();
            item.amount = dataStream.readInt();
            item.bound = ( dataStream.readByte() & 128 ) != 0;
            dataStream.readByte();
            byte attrCount = dataStream.readByte();
            // Each attribute is a pair {code byte, value short} and is passed to setAttributes as
            // one table.
            short attrs[][] = new short[ attrCount ][ 2 ];
            for ( int l = 0; l < attrCount; ++l ) {
               attrs[ l ][ 0 ] = ( short ) dataStream.readByte();
               attrs[ l ][ 1 ] = dataStream.readShort();
            } 
            item.setAttributes( attrs );
            dataStream.readInt();
            dataStream.readUTF();
            break;
         } 
         default:
            break;
         } 
      } catch ( IOException ex ) {
         ex.printStackTrace();
         item = null;
      } 
      return item;
   }
   /**
    * byteCount selects a byte count (true) or a short count (false). Only items with a non-zero bonus
    * are returned. The bag is re-sorted by itemId afterwards.
    */
   public final Vector readBag( DataInputStream in, boolean byteCount, int messageType ) throws IOException {
      // A byte count is signed, so that form covers 0 to 127 items.
      short count = byteCount ? ( short ) in.readByte() : in.readShort();
      Vector result = new Vector( count );
      for ( int j = 0; j < count; ++j ) {
         Item item = readItem( in, ( byte ) 0 );
         addItem( item, messageType );
         if ( item.bonus != 0 ) {
            result.addElement( item );
         } 
      } 
      // The light sprite is rebuilt only while the current screen is of type 6.
      if ( MainCanvas.currentScreen != null && MainCanvas.currentScreen.screenType == 6 ) {
         Display2.lightSprite = Display2.buildLightSprite();
      } 
      // Sorting happens after every item is added, so the bag stays in itemId order however the
      // entries arrived.
      sortBag();
      return result;
   }
   /**
    * Reads format 2 items, which getItemList also places in bag. There is no sort here, and the
    * light sprite is rebuilt after each item rather than once.
    */
   public final Vector readBagRefresh( DataInputStream in, boolean byteCount, int messageType ) throws IOException {
      short count = byteCount ? ( short ) in.readByte() : in.readShort();
      Vector result = new Vector( count );
      for ( int j = 0; j < count; ++j ) {
         Item item = readItem( in, ( byte ) 2 );
         addItem( item, messageType );
         if ( item.bonus != 0 ) {
            result.addElement( item );
         } 
         if ( MainCanvas.currentScreen != null && MainCanvas.currentScreen.screenType == 6 ) {
            Display2.lightSprite = Display2.buildLightSprite();
         } 
      } 
      return result;
   }
   /**
    * Reads format 1 items into storage; they match existing entries by name, and only entries with
    * a non-zero bonus are returned.
    */
   public final Vector readStorage( DataInputStream in, boolean byteCount, int messageType ) throws IOException {
      short count = byteCount ? ( short ) in.readByte() : in.readShort();
      Vector result = new Vector( count );
      for ( int j = 0; j < count; ++j ) {
         Item item = readItem( in, ( byte ) 1 );
         addItem( item, messageType );
         if ( item.bonus != 0 ) {
            result.addElement( item );
         } 
      } 
      return result;
   }
   /**
    * Reads format 3 items and returns all of them whatever their bonus, since equipment goes
    * through addItem's slot logic and does not merge by quantity.
    */
   public final Vector readEquipped( DataInputStream in, boolean byteCount, int messageType ) throws IOException {
      short count = byteCount ? ( short ) in.readByte() : in.readShort();
      Vector result = new Vector( count );
      for ( int j = 0; j < count; ++j ) {
         Item item = readItem( in, ( byte ) 3 );
         addItem( item, messageType );
         result.addElement( item );
      } 
      return result;
   }
   /**
    * Non-equipment items merge into an existing entry by adding bonus as a signed quantity. The
    * entry is removed once it drops to zero or below. Equipment is never merged. A negative bonus
    * removes one matching entry, and otherwise the piece goes to its worn slot, or leaves it when
    * it is the one worn there. A new non-equipment entry is created, as a copy, only for a positive
    * bonus. messageType 2 also records a new non-equipment entry in changedItems (which findItem
    * searches by itemId alone).
    */
   public final void addItem( Item item, int messageType ) {
      Item existing = null;
      if ( item.type != 3 ) {
         existing = findItem( item, false );
      } 
      if ( existing != null && item.type != 3 ) {
         existing.bonus += item.bonus;
         if ( existing.bonus <= 0 ) {
            getItemList( item.type ).removeElement( existing );
            // Removal also goes through MainCanvas.player's changedItems, which is a different
            // list from this object's when this is not the local player.
            MainCanvas.player.changedItems.removeElement( existing );
         } 
      } else if ( item.type == 3 && item.bonus < 0 ) {
         Item remove = findItem( item, false );
         if ( remove != null ) {
            getItemList( item.type ).removeElement( remove );
            MainCanvas.player.changedItems.removeElement( remove );
         } 
      } else if ( item.type == 3 ) {
         // the piece is put on in its slot, or taken off when it is the one worn there
         Item worn = equipment[ item.slot ];
         // Relies on every slot being filled, which loadData ensures. Matching id and quality on
         // the worn piece takes it off and leaves a createBySlot entry; anything else replaces it.
         equipment[ item.slot ] = worn.itemId == item.itemId && worn.quality == item.quality ? Item.createBySlot( item.slot ) : item;
      } else if ( item.bonus > 0 ) {
         Item copy = new Item( item.type );
         copy.itemId = item.itemId;
         copy.amount = item.amount;
         copy.name = item.name;
         copy.enabled = item.enabled;
         copy.bound = item.bound;
         copy.bonus = item.bonus;
         if ( item.type == 0 ) {
            copy.stats = item.stats;
         } 
         getItemList( copy.type ).addElement( copy );
         if ( messageType == 2 ) {
            MainCanvas.player.changedItems.addElement( copy );
         } 
      } 
      MainCanvas.needsRedraw = true;
   }

   /**
    * Linear scan returning the first row with this id, or -1 when none matches.
    */
   private int indexOfSkill( short skillId ) {
      for ( int j = 0; j < skills.length; ++j ) {
         if ( skills[ j ][ 0 ] == skillId ) {
            return j;
         } 
      } 
      return -1;
   }
   /**
    * Exchange sort into ascending itemId that re-reads both elements each pass; equal ids are not
    * swapped. For ids [5, 3, 4]: i = 0 swaps to [3, 5, 4], then i = 1 swaps to [3, 4, 5].
    */
   private void sortBag() {
      for ( int i = 0; i < bag.size(); ++i ) {
         for ( int j = i; j < bag.size(); ++j ) {
            Item a = ( Item ) bag.elementAt( i );
            Item b = ( Item ) bag.elementAt( j );
            if ( a.itemId > b.itemId ) {
               bag.setElementAt( b, i );
               bag.setElementAt( a, j );
            } 
         } 
      } 
   }
   /**
    * Formats 0 and 2 share bag, 1 maps to storage and 3 to equipped; any other type returns null.
    */
   public final Vector getItemList( int itemType ) {
      switch ( itemType ) {
      case 0: {      // 包裹中的普通道具
         return bag;
      } 
      case 1: {      
         return storage;
      } 
      case 2: {
         return bag;
      } 
      case 3: {      // 装备
         return equipped;
      } 
      default: {
         return null;
      } 
      } 
   }
   /**
    * Type 2 is skipped because it returns the same bag as type 0, which would otherwise be counted
    * twice.
    */
   public final int countItems() {
      int total = 0;
      for ( int type = 0; type < 4; ++type ) {
         if ( type == 2 ) {
            continue;
         } 
         Vector v = getItemList( type );
         if ( v != null ) {
            total += v.size();
         } 
      } 
      return total;
   }

   /**
    * Searches by format: bag by itemId for types 0 and 2, storage by name for type 1, and for type
    * 3 equipped then the worn slots by itemId and quality. With matchQuality true, a candidate
    * also needs a bonus at least as large as the one searched for. When nothing matches,
    * changedItems is searched by itemId for every type, and null is returned only when that fails
    * too.
    */
   public final Item findItem( Item searchItem, boolean matchQuality ) {
      if ( searchItem == null ) {
         return null;
      } 
      switch ( searchItem.type ) {
      case 0: {      // 包裹中的普通道具
         for ( int i = 0; i < bag.size(); ++i ) {
            Item item = ( Item ) bag.elementAt( i );
            if ( item.itemId == searchItem.itemId ) {
               if ( !matchQuality || item.bonus >= searchItem.bonus ) {
                  return item;
               } 
            } 
         } 
         break;
      } 
      case 1: {       // 仓库
         for ( int i = 0; i < storage.size(); ++i ) {
            Item item = ( Item ) storage.elementAt( i );
            if ( item.name.equals( searchItem.name ) ) {
               if ( !matchQuality || item.bonus >= searchItem.bonus ) {
                  return item;
               } 
            } 
         } 
         break;
      } 
      case 2: {
         for ( int i = 0; i < bag.size(); ++i ) {
            Item item = ( Item ) bag.elementAt( i );
            if ( item.itemId == searchItem.itemId ) {
               if ( !matchQuality || item.bonus >= searchItem.bonus ) {
                  return item;
               } 
            } 
         } 
         break;
      } 
      case 3: {       // 装备
         for ( int i = 0; i < equipped.size(); ++i ) {
            Item item = ( Item ) equipped.elementAt( i );
            if ( item.itemId != searchItem.itemId ) {
               continue;
            } 
            if ( item.quality == searchItem.quality ) {
               return item;
            } 
         } 
         for ( int i = 0; i < equipment.length; ++i ) {
            Item item = equipment[ i ];
            // Worn slots holding a type -1 entry are skipped, so placeholders never match.
            if ( item.itemId != searchItem.itemId || item.quality != searchItem.quality || item.type == -1 ) {
               continue;
            } 
            return item;
         } 
         break;
      } 
      } 
      for ( int i = 0; i < changedItems.size(); ++i ) {
         Item item = ( Item ) changedItems.elementAt( i );
         if ( item.itemId == searchItem.itemId ) {
            if ( !matchQuality || item.bonus >= searchItem.bonus ) {
               return item;
            } 
         } 
      } 
      return null;
   }

   /**
    * After the superclass refresh, attrValues 6 and 27 are replaced by the weapon's attributes 122
    * and 121, but only while slot 7 holds a wearable piece with durability left; otherwise the
    * superclass values stay.
    */
   public final void refreshStats() {
   	 super.refreshStats();
   	 Item weapon = equipment[ 7 ];
   	 if ( weapon != null && weapon.type != -1 && DialogBox.canEquip( equipIds[ 0 ], level, weapon ) && weapon.durability > 0 ) {
   		 final int minAttack = weapon.getAttribute( ( byte ) 122 );
   		 final int maxAttack    = weapon.getAttribute( ( byte ) 121 );
   		 attrValues[ 6 ] = minAttack;
   		 attrValues[ 27 ] = maxAttack;
   	 }
   }
   /**
    * Adds (or, with isRemoval, subtracts) each piece's attributes. Tracing both conditions, a
    * piece counts only when durability is above zero and either canEquip passes or isRemoval and
    * force are both true. The first pass covers attributes 1 to 5, and the second covers 6 to 29
    * into bonusValues and 120 into attrValues[10].
    */
   private void applyEquipment( Item[] items, boolean isRemoval, boolean force, int currentMode ) {
      int sign = 1;
      if ( isRemoval ) {
         sign = -1;
      } 
      for ( int i = 0; i < items.length; ++i ) {
         Item item = items[ i ];
         if ( item != null && item.type != -1 ) {
            if ( DialogBox.canEquip( currentMode, level, item ) || isRemoval ) {
               if ( item.durability > 0 ) {
                  if ( !DialogBox.canEquip( currentMode, level, item ) && isRemoval && !force ) {
                     continue;
                  } 
                  bonusValues[ 2 ] += item.getAttribute( ( byte ) 2 ) * sign;
                  bonusValues[ 4 ] += item.getAttribute( ( byte ) 4 ) * sign;
                  bonusValues[ 1 ] += item.getAttribute( ( byte ) 1 ) * sign;
                  bonusValues[ 3 ] += item.getAttribute( ( byte ) 3 ) * sign;
                  bonusValues[ 5 ] += item.getAttribute( ( byte ) 5 ) * sign;
               } 
            } 
         } 
      } 
      for ( int i = 0; i < items.length; ++i ) {
         Item item = items[ i ];
         if ( item != null && item.type != -1 && ( DialogBox.canEquip( currentMode, level, item ) || isRemoval ) && item.durability > 0
               && ( DialogBox.canEquip( currentMode, level, item ) || !isRemoval || force ) ) {
            for ( byte attr = 6; attr < 30; ++attr ) {
               int delta = item.getAttribute( attr ) * sign;
               if ( delta != 0 ) {
                  bonusValues[ attr ] += delta;
               } 
            } 
            int armor = item.getAttribute( ( byte ) 120 ) * sign;
            if ( armor != 0 ) {
               attrValues[ 10 ] += armor;
            } 
            if ( item.slot == 7 ) {
               int minAttack = item.getAttribute( ( byte ) 122 );
               int maxAttack = item.getAttribute( ( byte ) 121 );
               // Weapon attack is set, not summed: adding stores the piece's values and removing
               // sets both to 0.
               if ( sign == -1 ) {	
                  minAttack = 0;
                  maxAttack = 0;
                  attrValues[ 6 ] = minAttack;
                  attrValues[ 27 ] = maxAttack;
               } else {
                  attrValues[ 6 ] = minAttack;
                  attrValues[ 27 ] = maxAttack;
               } 
            } 
         } else if ( i == 7 ) {
            int minAttack = 0;
            int maxAttack = 0;
            attrValues[ 6 ] = minAttack;
            attrValues[ 27 ] = maxAttack;
         } 
      } 
   }
   /**
    * Exchange sort by type descending; for two equipment entries the ties are broken by slot
    * descending, then by rarity descending. cmp above 0 means j goes first, e.g. types 0 and 3
    * give 3 - 0 = 3 and swap. Entries must be non-null.
    */
   public static void sortItems( Item[] items ) {
      for ( int i = 0; i < items.length; ++i ) {
         for ( int j = i + 1; j < items.length; ++j ) {
            Item b = items[ j ];
            Item a = items[ i ];
            int cmp = 0;
            int typeB = b.type;
            int typeA = a.type;
            if ( typeA != typeB ) {
               cmp = typeB - typeA;
            } else if ( a.type == 3 && b.type == 3 ) {
               int slotB = b.slot;
               int slotA = a.slot;
               if ( slotA != slotB ) {
                  cmp = slotB - slotA;
               } else {
                  int rarityA = a.rarity;
                  int rarityB = b.rarity;
                  cmp = rarityB - rarityA;
               } 
            } 
            if ( cmp > 0 ) {
               Item tmp = items[ i ];
               items[ i ] = items[ j ];
               items[ j ] = tmp;
            } 
         } 
      } 
   }
   public final void setFrame( byte frameIndex ) {
      // frameIndex indexes the current loop and the stored frameId is the sprite frame taken from
      // it.
      frameId = animation[ frameIndex ];
   }
   public final boolean isMoving() {
      return state == 1 || state == 5;
   }
   public final void heal( int amount ) {
      attrValues[ 23 ] += amount;
      // Current HP is capped at stat 13, e.g. 90 plus 20 with a cap of 100 gives 100.
      if ( attrValues[ 23 ] > getStat( 13 ) ) {
         attrValues[ 23 ] = getStat( 13 );
      } 
   }
   /**
    * Puts the unit on side 2, records HP and MP at the start of the fight, and switches to state 4
    * through setState so the battle sprite is loaded.
    */
   public final void enterFighting( byte targetId ) {
      side = 2;
      if ( state != 4 ) {
         savedState = state;
      } 
      fightStartHp = attrValues[ 23 ];
      fightStartMp = attrValues[ 24 ];
      setState( ( byte ) 4, false );
   }
   /**
    * Returns to the pre-battle state with idle frames and clears skills and effects. The path is
    * cleared only for players other than MainCanvas.player, so the local player's route survives
    * the fight.
    */
   public final void resetState() {
      setFrameSet( idleFrames[ facing ] );
      dead = false;
      visible = true;
      setState( savedState, false );
      if ( MainCanvas.player != this ) {
         path = null;
      } 
      clearAllSkills( new Vector() );
      skillList.removeAllElements();
      effects.removeAllElements();
   }
   /**
    * battleSlot must be set before slotY runs, because slotY reads the field rather than a
    * parameter.
    */
   public final void layoutSlot( byte slot ) {
   	 battleSlot = slot;
   	 super.posX = slotX( slot );
   	 super.posY = slotY();
   }
   public final void setState( byte newState, boolean instant ) {
      // Leaving path-following for idle is ignored unless instant is true; update passes true when
      // a path ends, so only the path logic can end state 5.
      if ( state == 5 && newState == 0 && !instant ) {
         return;
      } 
      if ( newState == 4 && state != 4 ) {
         byte g = gender;
         sprite = null;
      	 if(sprites[g] == null) {
      		 if(g == 0) {
      			 sprites[g] = new ActorTemplate("da_male");
      		 }else {
      			 sprites[g] = new ActorTemplate("da_female");
      		 }
      	 }
      	 sprite = sprites[g];
	     setFrameSet( Player.actionFrames[ 0 ] );
      } else if ( state == 4 && newState != 4 ) {
	      // Leaving battle for state 5 while MainCanvas.activeIndex is 0 or more returns before
	      // state is assigned, so the player stays in state 4.
	      if ( newState == 5 && MainCanvas.activeIndex >= 0 ) {
	         return;
	      } 
	      sprite = MainCanvas.playerTemplates[ gender ];
	      setFrameSet( Player.walkFrames[ facing ] );
	      frameId = 0;
      }
      state = newState;
      if ( newState == 0 ) {
         setFrameSet( idleFrames[ facing ] );
      } 
   }
   /**
    * Passes forceAnim false, so a dead unit keeps its current frames.
    */
   public final void setActionFrames( int section ) {
      setFrameSetIndex( section, false );
   }
   public final void setFrameSetIndex( int section, boolean forceAnim ) {
	   if(forceAnim || !dead) {
		   setFrameSet( Player.actionFrames[ section ] );
	   }
   }
   public final short getX() {
      return posX;
   }
   public final short getY() {
      return posY;
   }
   public final int getCenterX() {
      return posX + ( getWidth() / 2 );
   }
   public final int getBottom() {
      return posY;
   }
   public final short getTileX() {
      // Tile of the centre point, e.g. posX 40, width 24 and tileWidth 16 give (40 + 12) / 16 = 3.
      return ( short ) ( ( posX + ( getWidth() / 2 ) ) / MainCanvas.tileWidth );
   }
   public final short getTileY() {
		return ( short ) ( posY / MainCanvas.tileHeight );
   }
   public final short getWidth() {
      // While dead, every size comes from the shared die sprite at the current frame instead of
      // this player's sprite.
      if ( dead ) {
         return ( short ) MainCanvas.dieSprite.getWidth( frameId );
      } 
      return ( short ) sprite.getFrameWidth( frameId );
   }
   public final short getHeight() {
      if ( dead ) {
         return ( short ) MainCanvas.dieSprite.getHeight( frameId );
      } 
      return ( short ) sprite.getFrameHeight( frameId );
   }
   public final short getSpriteWidth( int spriteType ) {
      if ( dead ) {
         return ( short ) MainCanvas.dieSprite.getWidth( 0 );
      } 
      return ( short ) sprite.getFrameWidth( 0 );
   }
   public final short getSpriteHeight( int spriteType ) {
      if ( dead ) {
         return ( short ) MainCanvas.dieSprite.getHeight( 0 );
      } 
      return ( short ) sprite.getFrameHeight( 0 );
   }
   /**
    * Positions are centred in a 168 by 208 area. On side 2 with viewWidth 240, slot 2 gives 36 +
    * 55 + 64 = 155 and slot 4 gives 36 + 58 + 30 = 124.
    */
   public final short slotX( int slotIndex ) {
      if ( side == 2 ) {
         if ( slotIndex <= 3 ) {
            return ( short ) ( ( MainCanvas.viewWidth - 168 ) / 2 + 55 + ( slotIndex << 5 ) );
         } 
         return ( short ) ( ( MainCanvas.viewWidth - 168 ) / 2 + 58 + ( ( slotIndex - 3 ) * 30 ) );
      } 
      // On the other side each slot shifts 24 pixels left, e.g. slot 1 with viewWidth 240 gives 36
      // + 53 = 89 and slot 2 gives 65.
      return ( short ) ( ( MainCanvas.viewWidth - 168 ) / 2 + 53 - ( ( slotIndex - 1 ) * 24 ) );
   }
   /**
    * With viewHeight 320 on side 2, slot 2 gives 56 + 176 - 30 = 202. On the other side, slot 1 gives
    * 56 + 88 = 144.
    */
   public final short slotY() {
      if ( side == 2 ) {
         if ( battleSlot <= 3 ) {
            return ( short ) ( ( MainCanvas.viewHeight - 208 ) / 2 + 176 - ( battleSlot * 15 ) );
         } 
         // Slots above 3 on side 2 rise 17 pixels each from 160, e.g. slot 4 with viewHeight 320
         // gives 56 + 160 - 17 = 199.
         return ( short ) ( ( MainCanvas.viewHeight - 208 ) / 2 + 160 - ( ( battleSlot - 3 ) * 17 ) );
      } 
      return ( short ) ( ( MainCanvas.viewHeight - 208 ) / 2 + 88 + ( 12 * ( battleSlot - 1 ) ) );
   }
   /**
    * Starts from the centre of the bottom edge and offsets by facing: 0 adds half the height, 1
    * subtracts it, 2 adds the width plus 2 and 3 subtracts it.
    */
   public final int[] getAttackPoint() {
      int x = posX + ( getWidth() / 2 );
      int y = posY;
      switch ( facing ) {
      case 0: {
         y += getHeight() / 2;
         break;
      } 
      case 1: {
         y -= getHeight() / 2;
         break;
      } 
      case 2: {
         x += getWidth() + 2;
         break;
      } 
      case 3: {
         x -= getWidth() + 2;
         break;
      } 
      } 
      return new int[] {
         x, y
      };
   }
   public final void draw( Graphics graphics, short camX, short camY ) {
      drawAt( graphics, camX, camY, false );
   }
      /**
       * The battle branch draws at the superclass position set by layoutSlot; the map branch uses
       * this class's posX/posY and draws the name, an optional label line and the sprite. With
       * useSnapshot true the text is still drawn but the sprite and badge are not.
       */
      public final void drawAt( Graphics graphics, short camX, short camY, boolean useSnapshot ) {
         String label = "";
         int drawY;
         int drawX;
         if ( state == 4 ) {
            paint( graphics );
            if ( dead ) {
               MainCanvas.dieSprite.drawFrame( graphics, frameId, super.posX, super.posY, 36 );
            } else {
               sprite.setPalette( animFlags );
               PaletteImage drawSprite = sprite.getImage( frameId );
               if ( skillList.size() != 0 ) {
                  // The tint of the newest skill is applied when tick / 2 is a multiple of 5, i.e.
                  // on 2 of every 10 ticks (0, 1, 10, 11 and so on).
                  if ( ( MainCanvas.tick / 2L % 5L ) == 0L ) {
                     drawSprite.rebuild( ( ( SkillTemplate ) skillList.elementAt( skillList.size() - 1 ) ).tint );
                  } 
               } 
               // Anchor 40 is BOTTOM|RIGHT, so adding the width puts the left edge at posX.
               drawSprite.draw( graphics, ( super.posX + getSpriteWidth( 0 ) ), super.posY, 40 );
            } 
         } else {
            drawY = posY - MainCanvas.cameraY - sprite.getFrameHeight( 0 );
            int nameWidth = Display2.font.stringWidth( displayName );
            // Centres the name over sprite frame 0 in screen coordinates using the camera offsets.
            drawX = posX - MainCanvas.cameraX - ( nameWidth - sprite.getFrameWidth( 0 ) ) / 2;
            graphics.setFont( Display2.font );
            MainCanvas.drawText( graphics, displayName, drawX, drawY, 36, 0xffff00 );
            label = "";
            // MainCanvas.shake picks the label: 0 the guild name in angle brackets, 1 the
            // nickname, 2 the equip and accessory tags.
            if ( MainCanvas.shake == 0 ) {
               if ( !guildName.equals( "" ) ) {
                  label = "<" + guildName + ">";
               } 
            } else if ( MainCanvas.shake == 1 ) {
               label = nickname;
            } else if ( MainCanvas.shake == 2 ) {
               if ( equipIds[ 0 ] != -1 ) {
                  label = "[" + Display2.equipSlotNames[ equipIds[ 0 ] ] + "]" + equipIds[ 1 ];
               } 
               if ( accessoryIds[ 0 ] != -1 ) {
                  label += "[" + Display2.equipSlotNames[ accessoryIds[ 0 ] ] + "]" + accessoryIds[ 1 ];
               } 
            } 
            if ( !label.equals( "" ) ) {
               drawY -= Display2.lineHeight - 2;
               drawX = posX - MainCanvas.cameraX - ( Display2.font.stringWidth( label ) - sprite.getFrameWidth( 0 ) ) / 2;
               MainCanvas.drawText( graphics, label, drawX, drawY, 36, 0xffff00 );
            } 
            if ( !useSnapshot ) {
               sprite.setPalette( animFlags );
               sprite.drawPart( graphics, frameId, posX - camX, posY - camY, 36 );
               if ( MainCanvas.teamLeader ) {
                  // bouncing badge above the topmost text line
                  int badgeY = drawY - ( Display2.font.getHeight() + 6 );
                  // tick / 3 % 2 is 0 or 1, and shifting it left gives a 0 or 2 pixel bounce that
                  // changes every three ticks.
                  badgeY = ( int ) ( badgeY + ( ( MainCanvas.tick / 3L % 2L ) << 1 ) );
                  Display2.drawBadge( graphics, ( byte ) 3, drawX + ( nameWidth - 6 ) / 2, badgeY );
               } 
            } 
         } 
      }
      /**
       * Must run before restoreStats, which reads savedStats and then sets it to null, so each
       * restore needs a fresh save.
       */
      public final void saveStats() {
         // Index 0 holds attributePoints and indexes 1 to 5 mirror attrValues 1 to 5.
         savedStats = new int[ 6 ];
         savedStats[ 1 ] = attrValues[ 1 ];
         savedStats[ 2 ] = attrValues[ 2 ];
         savedStats[ 3 ] = attrValues[ 3 ];
         savedStats[ 4 ] = attrValues[ 4 ];
         savedStats[ 5 ] = attrValues[ 5 ];
         savedStats[ 0 ] = attributePoints;
      }
      public final void restoreStats() {
         attrValues[ 1 ] = ( short ) savedStats[ 1 ];
         attrValues[ 2 ] = ( short ) savedStats[ 2 ];
         attrValues[ 3 ] = ( short ) savedStats[ 3 ];
         attrValues[ 4 ] = ( short ) savedStats[ 4 ];
         attrValues[ 5 ] = ( short ) savedStats[ 5 ];

         attributePoints = ( short ) savedStats[ 0 ];
         savedStats = null;
      }
      /**
       * Copies references only, so later changes to a piece's own fields also show in the backup.
       */
      public final void backupEquipment() {
         equipmentBackup = new Item[equipment.length];
         System.arraycopy( equipment, 0, equipmentBackup, 0, equipment.length );
      }
      public final void backupCounts() {
         System.arraycopy( pendingCounts, 0, counts, 0, pendingCounts.length );
         System.arraycopy( pendingLevels, 0, levels, 0, pendingLevels.length );
      }
      public final void backupSkills() {
         buffSkills = new short[passiveSkills.length][4];
         // Row references are copied, so the backup shares its rows with passiveSkills.
         System.arraycopy( passiveSkills, 0, buffSkills, 0, passiveSkills.length );
      }
      /**
       * Worn pieces not yet in equipped are added to it and collected, then backup pieces found in
       * equipped are removed from it and collected, and the worn array is reset to the backup. The
       * collected worn pieces are then applied with isRemoval true (subtracted) and the backup
       * pieces with isRemoval false (added), each followed by a stats rebuild.
       */
      public final void restoreEquipment() {
         Vector removed = new Vector();
         Vector restored = new Vector();
         if ( equipmentBackup != null ) {
            for ( int i = 0; i < equipment.length; ++i ) {
               Item item = equipment[ i ];
               if ( item.type != -1 && !equipped.contains( item ) ) {
                  restored.addElement( item );
                  equipped.addElement( item );
               } 
            } 
            for ( int j = 0; j < equipmentBackup.length; ++j ) {
               Item item = equipmentBackup[ j ];
               if ( equipped.contains( item ) ) {
                  equipped.removeElement( item );
                  removed.addElement( item );
               } 
            } 
            System.arraycopy( equipmentBackup, 0, equipment, 0, equipmentBackup.length );
            equipmentBackup = null;
            Item[] restoredArray = new Item[restored.size()];
            restored.copyInto( restoredArray );
            applyEquipmentChecked( restoredArray, true, false, equipIds[ 0 ], false );
            Item[] removedArray = new Item[removed.size()];
            removed.copyInto( removedArray );
            applyEquipmentChecked( removedArray, false, false, equipIds[ 0 ], false );
         } 
      }
   /**
    * Advances the animation loop and wraps it to 0, then moves by state: 1 walks by facing with
    * collision, and 5 follows path. lastX and lastY are taken first, so getLastBox describes the
    * position before this tick.
    */
   public final void update( MainCanvas screen ) {
      lastX = posX;
      lastY = posY;
      frameIndex++;
      if(frameIndex >= animation.length) {
    	  frameIndex = 0;
      }
      setFrame( frameIndex );
      switch ( state ) {
      case 1: {
	         int vX = 0;
	         int vY = 0;
	         switch ( facing ) {
	         case 0: {
	            vX = 0;
	            vY = -5;
	            break;
	         } 
	         case 1: {
	            vX = 0;
	            vY = 5;
	            break;
	         } 
	         case 2: {
	            vX = -5;
	            vY = 0;
	            break;
	         } 
	         case 3: {
	            vX = 5;
	            vY = 0;
	            break;
	         } 
	         } 
	         // The collision box is a one-tile-high strip above posY. The result of clipMovement
	         // is used as the number of pixels to move in the facing direction, up to 5.
	         short moved = ( short ) screen.clipMovement( vX + posX, vY + posY - MainCanvas.tileHeight, getWidth(), MainCanvas.tileHeight, facing, 5, posX, posY - MainCanvas.tileHeight );
	         // When blocked straight ahead, both perpendicular directions are probed 15 pixels out
	         // and the player slides up to 2 pixels toward the one with more room. For facing 0,
	         // left reports 7 and right 0, giving a 2 pixel move left. Equal room means no move.
	         if ( moved == 0 ) {
	            // blocked: probe both sideways directions and slide toward the freer one
	            vX = 0;
	            vY = 0;
	            int probe1X = 0;
	            int probe1Y = 0;
	            byte dir = facing;
	            byte dir2 = facing;
	            int probe2X = 0;
	            int probe2Y = 0;

	            switch ( facing ) {
	            case 0: {
	               dir = 2;
	               break;
	            } 
	            case 1: {
	               dir = 2;
	               break;
	            } 
	            case 2: {
	               dir = 0;
	               break;
	            } 
	            case 3: {
	               dir = 0;
	               break;
	            } 
	            } 
	            switch ( dir ) {
	            case 0: {
	               probe1X = 0;
	               probe1Y = -15;
	               break;
	            } 
	            case 1: {
	               probe1X = 0;
	               probe1Y = 15;
	               break;
	            } 
	            case 2: {
	               probe1X = -15;
	               probe1Y = 0;
	               break;
	            } 
	            case 3: {
	               probe1X = 15;
	               probe1Y = 0;
	               break;
	            } 
	            } 
	            short room1 = ( short ) screen.clipMovement( probe1X + posX, probe1Y + posY - MainCanvas.tileHeight, getWidth(), MainCanvas.tileHeight, dir, 15, posX, posY - MainCanvas.tileHeight );

	            switch ( facing ) {
	            case 0: {
	               dir2 = 3;
	               break;
	            } 
	            case 1: {
	               dir2 = 3;
	               break;
	            } 
	            case 2: {
	               dir2 = 1;
	               break;
	            } 
	            case 3: {
	               dir2 = 1;
	               break;
	            } 
	            } 
	            switch ( dir2 ) {
	            case 0: {
	               probe2X = 0;
	               probe2Y = -15;
	               break;
	            } 
	            case 1: {
	               probe2X = 0;
	               probe2Y = 15;
	               break;
	            } 
	            case 2: {
	               probe2X = -15;
	               probe2Y = 0;
	               break;
	            } 
	            case 3: {
	               probe2X = 15;
	               probe2Y = 0;
	               break;
	            } 
	            } 
	            short room2 = ( short ) screen.clipMovement( probe2X + posX, probe2Y + posY - MainCanvas.tileHeight, getWidth(), MainCanvas.tileHeight, dir2, 15, posX, posY - MainCanvas.tileHeight );
	            if ( room1 != room2 ) {
	               if ( room1 > room2 ) {
	                  short step = ( short ) Math.min( room1, 2 );
	                  switch ( dir ) {
	                  case 0: {
	                     vX = 0;
	                     vY = -step;
	                     break;
	                  } 
	                  case 1: {
	                     vX = 0;
	                     vY = step;
	                     break;
	                  } 
	                  case 2: {
	                     vX = -step;
	                     vY = 0;
	                     break;
	                  } 
	                  case 3: {
	                     vX = step;
	                     vY = 0;
	                     break;
	                  } 
	                  } 
	               } else {
	                  short step = ( short ) Math.min( room2, 2 );
	                  switch ( dir2 ) {
	                  case 0: {
	                     vX = 0;
	                     vY = -step;
	                     break;
	                  } 
	                  case 1: {
	                     vX = 0;
	                     vY = step;
	                     break;
	                  } 
	                  case 2: {
	                     vX = -step;
	                     vY = 0;
	                     break;
	                  } 
	                  case 3: {
	                     vX = step;
	                     vY = 0;
	                     break;
	                  } 
	                  } 
	               } 
	            } 
	         } else {
	            switch ( facing ) {
	            case 0: {
	               vX = 0;
	               vY = -moved;
	               break;
	            } 
	            case 1: {
	               vX = 0;
	               vY = moved;
	               break;
	            } 
	            case 2: {
	               vX = -moved;
	               vY = 0;
	               break;
	            } 
	            case 3: {
	               vX = moved;
	               vY = 0;
	               break;
	            } 
	            } 
	         } 
	         posX += vX;
	         posY += vY;
	         break;
      } 
      case 5: {
            if ( path == null ) {
               if ( queuedIdle ) {
                  setState( ( byte ) 0, true );
                  queuedIdle = false;
               } 
               break;
            } 
            // Walk frames are kept for the current facing; moveToward may change facing and reset
            // frameId during the step.
            if ( animation != walkFrames[ facing ] ) {
               animation = walkFrames[ facing ];
            } 
            int x = posX + ( getWidth() / 2 );
            int y = posY;
            int dest = ( ( Integer ) path.elementAt( pathIndex ) ).intValue();
            // The waypoint stores a left edge, so half the width is added to compare it with the
            // centre, matching how moveToward measures. Arrival needs an exact match, which works
            // because moveToward clamps its last step to the remaining distance.
            int destX = ( dest >> 16 ) + ( getWidth() / 2 );
            int destY = dest & 65535;
            if ( ( destX - x ) == 0 && ( destY - y ) == 0 ) {
               pathIndex += pathStep;
               if ( pathIndex == path.size() ) {
                  path = null;
                  animation = idleFrames[ facing ];
                  frameId = 0;
                  if ( queuedIdle ) {
                     // instant is true here because setState otherwise ignores a change from state
                     // 5 to 0.
                     setState( ( byte ) 0, true );
                     queuedIdle = false;
                  } 
               } 
               break;
            } 
            moveToward( destX, destY );
            break;
      } 
      default:
            break;
      } 
   }

   /**
    * Reads the four direction keys, and a later key overrides an earlier one in the same call. A
    * key in the current facing while idle starts walking, while a different key only turns the
    * player, so idle facing 0 and pressing 3 turns first and walks on the next press of 3. With no
    * key, state 5 is left alone and any other state becomes idle on frame 0.
    */
   public final void handleInput() {
      int dir = -1;
      if ( state == 4 ) {
         return;
      } 
      if ( MainCanvas.consumeKey( 0, false ) ) {
         dir = 0;
      } 
      if ( MainCanvas.consumeKey( 1, false ) ) {
         dir = 1;
      } 
      if ( MainCanvas.consumeKey( 2, false ) ) {
         dir = 2;
      } 
      if ( MainCanvas.consumeKey( 3, false ) ) {
         dir = 3;
      } 
      if ( dir != -1 ) {
         if ( state == 0 && facing == dir ) {
            state = 1;
            setFrameSet( Player.walkFrames[ dir ] );
         } 
         if ( facing != dir ) {
          if ( animation == walkFrames[ facing ] ) {
           setFrameSet( Player.walkFrames[ dir ] );
          } else {
           setFrameSet( idleFrames[ dir ] );
          } 
         }
          facing = ( byte ) dir;
         return;
      } 
      if ( state == 5 ) {
         return;
      } 
      if ( state != 0 ) {
         setFrameSet( idleFrames[ facing ] );
      } 
      state = 0;
      setFrame( ( byte ) 0 );
   }

   /**
    * Returns {x, y, width, height} of the one-tile-high strip above the feet, the same box update
    * passes to clipMovement.
    */
   public final int[] getBox() {
      int x = posX;
      int y = posY - MainCanvas.tileHeight;
      short w = getWidth();
      short h = MainCanvas.tileHeight;

      int box[] = new int[4];
      box[ 0 ] = x;
      box[ 1 ] = y;
      box[ 2 ] = w;
      box[ 3 ] = h;
      return box;
   }

   public final int[] getLastBox() {
      int x = lastX;
      int y = lastY - MainCanvas.tileHeight;
      short w = getWidth();
      short h = MainCanvas.tileHeight;

      int box[] = new int[4];
      box[ 0 ] = x;
      box[ 1 ] = y;
      box[ 2 ] = w;
      box[ 3 ] = h;
      return box;
   }

   	/**
   	 * initStats rebuilds the stats, so attrValues 23 and 24 are saved first and put back. When
   	 * getStat(23) exceeds getStat(13), attrValues[23] is set to
   	 * getStat(13). 24 and 14 are handled the same way.
   	 */
   	public final void recalcBonus() {
   		int hp = attrValues[ 23 ];
   		int mp = attrValues[ 24 ];
   		// Current HP and MP are passed where loadData passes the values it read as max HP and MP.
   		initStats( ( byte ) 0, level, attrValues[ 2], attrValues[ 1 ], attrValues[ 4 ], attrValues[ 3 ], attrValues[ 5 ], exp, attrValues[ 23 ], attrValues[ 24 ] );
   		attrValues[ 23 ] = hp;
   		attrValues[ 24 ] = mp;
   		if ( getStat( 23 ) > getStat( 13 ) ) {
   			attrValues[ 23 ] = getStat( 13 );
   		} 
   		if ( getStat( 24 ) > getStat( 14 ) ) {
   			attrValues[ 24 ] = getStat( 14 );
   		} 
   	}

   /**
    * With inline false this delegates to applyEquipment. Otherwise it applies the same
    * counting rule inline. Either way it re-runs initStats, then keeps attrValues 23 and 24 and
    * caps them as recalcBonus does.
    */
   public final void applyEquipmentChecked( Item[] items, boolean isRemoval, boolean force, int currentMode, boolean inline ) {
      int sign = 1;
      int hp = attrValues[ 23 ];
      int mp = attrValues[ 24 ];
      if ( !inline ) {
         applyEquipment( items, isRemoval, force, currentMode );
      } else {
         if ( isRemoval ) {
            sign = -1;
         } 
         for ( int j = 0; j < items.length; ++j ) {
            Item item = items[ j ];
            if ( item != null && item.type != -1 ) {
               if ( DialogBox.canEquip( currentMode, level, item ) || isRemoval ) {
                  if ( item.durability > 0 ) {
                     // Same counting rule as applyEquipment. This inline path has no branch that
                     // zeroes weapon attack when the slot-7 piece does not count.
                     if ( DialogBox.canEquip( currentMode, level, item ) || !isRemoval || force ) {
                        bonusValues[ 2 ] += item.getAttribute( ( byte ) 2 ) * sign;
                        bonusValues[ 4 ] += item.getAttribute( ( byte ) 4 ) * sign;
                        bonusValues[ 1 ] += item.getAttribute( ( byte ) 1 ) * sign;
                        bonusValues[ 3 ] += item.getAttribute( ( byte ) 3 ) * sign;
                        bonusValues[ 5 ] += item.getAttribute( ( byte ) 5 ) * sign;
                     } 
                  } 
               } 
            } 
         } 
         for ( int j = 0; j < items.length; ++j ) {
            Item item = items[ j ];
            if ( item != null && item.type != -1 ) {
               if ( DialogBox.canEquip( currentMode, level, item ) || isRemoval ) {
                  if ( item.durability > 0 ) {
                     if ( DialogBox.canEquip( currentMode, level, item ) || !isRemoval || force ) {
                        int delta;
                        for ( byte k = 6; k < 30; ++k ) {
                           delta = item.getAttribute( k ) * sign;
                           if ( delta != 0 ) {
                              bonusValues[ k ] += delta;
                           } 
                        } 
                        delta = item.getAttribute( ( byte ) 120 ) * sign;
                        if ( delta != 0 ) {
                           attrValues[ 10 ] += delta;
                        } 
                        if ( item.slot == 7 ) {
                           int minAttack = item.getAttribute( ( byte ) 122 );
                           int maxAttack = item.getAttribute( ( byte ) 121 );
                           if ( sign == -1 ) {
                              minAttack = 0;
                              maxAttack = 0;
                              attrValues[ 6 ] = minAttack;
                              attrValues[ 27 ] = maxAttack;
                           } else {
                              attrValues[ 6 ] = minAttack;
                              attrValues[ 27 ] = maxAttack;
                           } 
                        } 
                     } 
                  } 
               } 
            } 
         } 
      } 
      initStats( ( byte ) 0, level, attrValues[ 2], attrValues[ 1 ], attrValues[ 4 ], attrValues[ 3 ], attrValues[ 5 ], exp, attrValues[ 23 ], attrValues[ 24 ] );
      attrValues[ 23 ] = hp;
      attrValues[ 24 ] = mp;
      if ( getStat( 23 ) > getStat( 13 ) ) {
         attrValues[ 23 ] = getStat( 13 );
      } 
      if ( getStat( 24 ) > getStat( 14 ) ) {
         attrValues[ 24 ] = getStat( 14 );
      } 
   }

   /**
    * Players are equal when their ids match, whatever else differs.
    */
   public final boolean equals( Object obj ) {
      if ( obj instanceof Player ) {
         return ( ( Player ) obj ).id == id;
      } else {
         return false;
      } 
   }

   static {
      // Each walk loop runs stand, step, stand, other step, with every frame shown for two ticks.
      walkFrames = new byte[][] {
            {
               9, 9, 10, 10, 9, 9, 11, 11
            }
            , {
               3, 3, 4, 4, 3, 3, 5, 5
            }
         	, {
               0, 0, 1, 1, 0, 0, 2, 2
            }
            , {
               6, 6, 7, 7, 6, 6, 8, 8
            }
      };
      idleFrames = new byte[][] {
         {9}, {3}, {0}, {6}
      };
      // Section 0 is the twelve-tick loop setState uses on entering battle; setActionFrames and
      // setFrameSetIndex pick the other sections by index.
      actionFrames = new byte[][] {
         {
            4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5
         } 
         , {4}, {6}, {4}, {1}, {0, 0, 0, 0, 1, 1, 1, 1}, {7}
      };
      byte[][] attackFrames = {
         {0, 0, 0, 0, 0, 0}, {1, 1, 2, 2, 2, 2}, {3, 3, 4, 4, 4, 4}, {5, 5, 6, 6, 6, 6}, {7, 7, 8, 8, 8, 8}
      };

      // A first allocation so that op 83 and the loadData loop have an array before any snapshot
      // is read.
      learnedSkills = new boolean[ Display2.skillCount ];
   }
}
