/*
 * Holds one combatant's attributes, level and packed skill slots, and derives its battle stats
 * from them. getStat reads a base value from attrValues, or derives it for max hp/mp, index 15 and
 * the strength-scaled indices 6 and 27. Unless locked is 1, it then layers fixedValues,
 * bonusValues and percentBonus on top. learnSkill, applySkillEffects and removeSkillEffects keep
 * those bonus arrays in step with slotKeys/slotValues/slotCounts, and clearAllSkills and
 * reapplyPassives strip and rebuild them. Subclasses supply sizes and animation frames through the
 * abstract methods, which paint and reset rely on.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract  class BattleUnit {
	public int fightStartHp;
	/**
	 * 类型，决定最大hp和力量换算公式
	 */
	public byte type;
	public int fightStartMp;
	public byte animFlags;
	public static SpriteSheet buffIcons;
	/**
	 * 上锁，0无效，1有效
	 */
	public byte locked;
	public static final String[] statNames;
	public short rank;
	public static final int[] damageColors;
	/**
	 * The static block only allocates ten null rows. Only the first entry of rows 2, 6 and 7 is
	 * read here, as divisors and a multiplier, so those rows must be assigned before any stat that
	 * uses them is computed.
	 */
	public static int[][] balanceTable;
	/**
	 * Base value per stat index, 30 entries allocated by the constructor; getStat layers the four
	 * arrays below on top of it.
	 */
	public int attrValues[];
	public int bonusValues[];
	public int percentBonus[]; //加成
	/**
	 * Receives flat skill bonuses whose bonusKind is nonzero, kept apart from bonusValues.
	 */
	public int altBonus[];
	/**
	 * A nonzero entry replaces the whole computed stat in getStat; zero means no override.
	 */
	public int fixedValues[]; //固定值
	public short level;
	public long exp;
	public int index;
	/** The character or entity id (the server's id for the unit). */
	public int id;
	/**
	 * 当前的hp值
	 */
	protected int currentHp;
	protected int currentMp;
	protected Vector skillList;
	/**
	 * 技能的id以及等级
	 */
	public short[][] passiveSkills;
	/**
	 * 技能的id以及等级
	 */
	public short[][] buffSkills;
	protected short[] slots;
	protected int command;
	public BattleUnit target;
	protected Item usedItem;
	public int targetSlot, targetSide;
	private static byte[][] buffIndex;
	public short posX;
	public short posY;
	public byte frameIndex;
	public byte frameId;
	public boolean visible;
	public boolean dead;
	public byte battleSlot;
	public byte[] animation;
	public byte side;
	public String displayName;
	private int leftIconIndex;
	private int rightIconIndex;
	private long lastCycleTime;
	/**
	 * 元素为 {技能id, 数值}
	 */
	public Vector effects;
	/**
	 * 每组技能的编码键：id&lt;&lt;14 | 分组&lt;&lt;6 | 等级
	 */
	public int[][] slotKeys;
	/**
	 * 每组技能的编码值：数值&lt;&lt;16 | 数量&lt;&lt;8 | 持续&lt;&lt;1 | 标志位
	 */
	public int[][] slotValues;
	/**
	 * 每组已使用的槽数
	 */
	public int[] slotCounts;
	/**
	 * Maps the index in a kind-2 effect row to a stateFlags bit from 4 to 256, leaving bits 1 and
	 * 2 for isDisabled and isSealed.
	 */
	public static final int[] flagBits;
	// 状态标志位
	public int stateFlags;
	public byte charge;
	public byte actionState;
	
	/**
	 * Type 0, level 10, stat 2 of 8: (20+50)*(20+200)/100 + 80 = 154+80 = 234. Type 1, level 9,
	 * stat 2 of 8: 65*9/9 + 56 - 10 = 111. getStat(2) includes bonuses.
	 */
	private int calcMaxHp(){
	    if(this.locked==1){
	        return this.attrValues[13];
	    }
		int max;
		if( this.type==0 ){
			max = (20+5*this.level) * (20+this.level/5*100)/100+(10*this.getStat(2));
		} else {
			max = (20+5*this.level)*this.level/9 + (7*getStat(2)) - 10 ;
		}
		return max;
	}

	/**
	 * Ignores type. The formula is computed even when the lock then replaces it. Level 9, stat 5
	 * of 10: 65*120/100 + 100 = 78+100 = 178.
	 */
	private int calcMaxMp()
	{
		int max = (20+5*this.level) * (20+this.level/9*100)/100+(10*this.getStat(5));
		if(this.locked==1){
			max=this.attrValues[14];
		}
		return max;
	}

	/**
	 * Cases 10 and 15 return early with their own bonus math, so the locked check below never
	 * applies to them. Other cases fall through to the shared tail, where integer division
	 * truncates: raw 40, bonus 10, percent 25 gives 50*125/100 = 62.
	 */
	public final int getStat(int attrType)
	{
		int value;
		switch( attrType )
		{
			case 6:
			case 27:
				value = scaleByStrength(this.attrValues[attrType]);
				break;
			case 10:
				if( this.fixedValues[10] != 0 ) {
					return this.fixedValues[10];
				}
				return (this.attrValues[10]+this.bonusValues[10]) * (100 + this.percentBonus[10]) / 100;
			case 11:
				value = this.attrValues[11] * 100 / 100;
				break;
			case 13:
				value = calcMaxHp();
				break;
			case 14:
				value = calcMaxMp();
				break;
			case 15:
				{
					// Base hit is 70 plus the row-6 factor times stat 3 divided by level, so level
					// must not be 0 here.
					int base = 70+balanceTable[6][0]*this.getStat(3)/this.level;
					if( this.fixedValues[15] != 0 ) {
						return this.fixedValues[15];
					}
					return (base+this.bonusValues[15]) * (100 + this.percentBonus[15]) / 100;
				}
			case 16:
				value = this.attrValues[16];
				break;
			case 17:
				value = this.attrValues[17];
				break;
			default:
				value = this.attrValues[attrType];
				break;
		}
		// Locked units skip every bonus and override, so their stats come straight from attrValues
		// or the formulas above.
		if( this.locked == 1 )
		{
	        return value;
	    }
		// 27 与 6 共用加成
		int bonusIndex = attrType;
		// Index 27 shares index 6's bonus, percent and fixed slots.
		if( attrType == 27 ) {
			bonusIndex = 6;
		}
		if( this.fixedValues[bonusIndex] != 0 ) {
			return this.fixedValues[bonusIndex];
		}
		return (value+this.bonusValues[bonusIndex]) * (100 + this.percentBonus[bonusIndex]) / 100;
	}

	/**
	 * Parameter order (stamina, strength, intellect, agility, spirit) does not follow index order;
	 * they land in indices 2, 1, 4, 3 and 5, so callers must follow the signature.
	 */
	public final void initStats(byte type, int level, int stamina, int strength, int intellect, int agility, int spirit, long exp, int hp, int mp)
	{
		// For type 0 refreshStats keeps the hp and mp passed in; type 1 recomputes the maxima. The
		// stats are truncated to short.
		this.type = type;
		this.level = (short)level;
		this.attrValues[1] = (short)strength;
		this.attrValues[3] = (short)agility;
		this.attrValues[2] = (short)stamina;
		this.attrValues[4] = (short)intellect;
		this.attrValues[5] = (short)spirit;
		this.exp = exp;
		this.attrValues[23] = hp;
		this.attrValues[24] = mp;
		this.refreshStats();
		// Players move to side 2; every other unit keeps the constructor's side 3.
		if( this instanceof Player) {
			this.side = 2;
		}
	}

	/**
	 * 刷新hp和mp以及回避和爆击
	 */
	public void refreshStats()
	{
		// Type 1 caches the formula maxima and then fills current hp/mp through getStat, so the
		// stored values include bonuses. Indices 6 and 27 are zeroed because scaleByStrength
		// ignores the raw value for type 1.
		if (type==1){
			this.attrValues[13] = calcMaxHp();
			this.attrValues[14] = calcMaxMp();
			this.attrValues[23] = this.getStat(13);
			this.attrValues[24] = this.getStat(14);
			this.attrValues[6] = 0;
			this.attrValues[27] = 0;
		}
		this.currentHp = this.attrValues[23];
		this.currentMp = this.attrValues[24];
		// Hit and evasion are cached into 16 and 17, which getStat cases 16 and 17 read back
		// before applying their modifiers.
		this.attrValues[16] = this.calcHitRate();
		this.attrValues[17] = this.calcEvasion();
		this.attrValues[15] = 0;
	}

	/**
	 * Type 1 ignores the argument and scales from level. Level 10, stat 1 of 40, divisor 100:
	 * (60*200/100 + 40)/4 = 40. Other types multiply the given value: 30*200/100 + 40 = 100.
	 */
	public final int scaleByStrength(int strength) {
		int scaled;
		if (type==1){
			scaled=(10+5*this.level)* (this.getStat(1)+160)/balanceTable[2][0] + this.getStat(1) ;
			scaled/=4;
		}else{
			scaled=strength*(this.getStat(1)+160)/balanceTable[2][0] + this.getStat(1) ;
		}
		return scaled;
	}

	/**
	 * For non-type-1 units, specBoost minus defPenalty shifts the strength term both inside the
	 * multiplier and in the added term. Type 1 ignores both.
	 */
	public final int scaleByStrengthWithBonus(int strength, int specBoost, int defPenalty) {
		int scaled;
		if (type==1){
			scaled=(10+5*this.level)* (this.getStat(1)+160)/balanceTable[2][0] + this.getStat(1) ;
			scaled/=4;
		}else{
			scaled=strength*(this.getStat(1)+specBoost-defPenalty+160)/balanceTable[2][0] + this.getStat(1)+specBoost-defPenalty;
		}
		return scaled;
	}

	/**
	 * Stat 3 of 50, row-7 divisor 10, percent 20 and no fixed value gives 5*120/100 = 6.
	 */
	public final int calcHitRate() {
		int attrType=16;
		int base =getStat(3)/balanceTable[7][0] ;
		int hitRate;
		if(this.fixedValues[attrType]!=0){
			hitRate=this.fixedValues[attrType];
		}else{
			base+=this.bonusValues[attrType];
			hitRate=base*(100+this.percentBonus[attrType])/100;
		}
		return hitRate;
	}

	public final int calcEvasion() {
		// Reads raw attrValues[3] without bonuses: 0 gives 5, 80 gives 7, 160 gives 10.
		return 5*(this.attrValues[3]+160)/160;
	}

	public final void setTarget(BattleUnit target, int targetSlot, int targetSide) {
		this.target = target;
		this.targetSlot = targetSlot;
		this.targetSide = targetSide;
	}

	public final void setCommand(int command) {
		this.command = command;
	}

	/**
	 * step indexes animation directly, so it must be below animation.length.
	 */
	public void setFrame(byte step) {
		this.frameId = this.animation[step];
	}

	public final void setFrameSet(byte[] animation) {
		this.animation = animation;
		this.frameIndex = 0;
		// animation must be non-empty. The frameIndex restarts at 0.
		this.frameId = this.animation[this.frameIndex];
	}

	/**
	 * 按技能id查找效果数值
	 * @return 找不到时返回 -1
	 */
	public final int getEffectValue(int skillId) {
		// Linear scan in Vector order; if an id appears twice, the first entry wins.
		Enumeration enumeration = this.effects.elements();
		while (enumeration.hasMoreElements()) {
			int[] effect = (int[]) enumeration.nextElement();
			if (effect[0] == skillId) {
				return effect[1];
			}
		}
		return -1;
	}

	/**
	 * 按技能类别把效果分为两组技能id
	 */
	public final int[][] partitionEffects() {
		// Counts first so each array is sized exactly, then fills them in two more passes that
		// keep Vector order. Ids whose template attribute 2 is 0 go first, those with 1 go second.
		int[] counts = new int[2];
		for (int i = 0; i < this.effects.size(); i++) {
			int[] effect = (int[]) this.effects.elementAt(i);
			SkillTemplate skl = SkillTemplate.get(effect[0]);
			if (skl.attributes[2] == 0) {
				counts[0]++;
			} else {
				counts[1]++;
			}
		}
		int[][] groups = new int[2][];
		groups[0] = new int[counts[0]];
		groups[1] = new int[counts[1]];
		Enumeration enumeration = this.effects.elements();
		int first = 0;
		while (enumeration.hasMoreElements()) {
			int[] effect = (int[]) enumeration.nextElement();
			int id = effect[0];
			if (SkillTemplate.get(id).attributes[2] == 0) {
				groups[0][first] = id;
				first++;
			}
		}
		int second = 0;
		Enumeration enumeration1 = this.effects.elements();
		while (enumeration1.hasMoreElements()) {
			int[] effect = (int[]) enumeration1.nextElement();
			int id = effect[0];
			if (SkillTemplate.get(id).attributes[2] == 1) {
				groups[1][second] = id;
				second++;
			}
		}
		return groups;
	}

	/**
	 * 绘制hp、mp条以及轮流显示的效果图标
	 */
	public void paint(Graphics g) {
		if (this.visible) {
			int y = this.posY + 3;
			// Sprite 0 width 40 puts the bars at posX+3, or posX+9 for a Player.
			int x = this.posX + (getSpriteWidth(0) - 20) / 2 - 7;
			int hp = this.currentHp;
			int maxHp = getStat(13);
			int mp = this.currentMp;
			int maxMp = getStat(14);
			if (this instanceof Player) {
				x += 6;
			}
			BattleView.drawProgressBar(g, x, y, 16, 3, hp, maxHp, 16729156, 16364724, 13833239);
			BattleView.drawProgressBar(g, x, y + 5, 16, 3, mp, maxMp, 4885503, 12178172, 7022580);
			if (this.effects.size() > 0) {
				int[][] groups = partitionEffects();
				int leftCount = groups[0].length;
				int rightCount = groups[1].length;
				// 每2秒切换一次显示的图标
				if (System.currentTimeMillis() - this.lastCycleTime > 2000L) {
					this.lastCycleTime = System.currentTimeMillis();
					// Indices start at -1, and lastCycleTime starts at 0, so the first paint moves
					// them to 0. After the last element they wrap back to 0.
					this.leftIconIndex = this.leftIconIndex + 1 > leftCount - 1 ? 0 : this.leftIconIndex + 1;
					this.rightIconIndex = this.rightIconIndex + 1 > rightCount - 1 ? 0 : this.rightIconIndex + 1;
				}
				try {
					if (leftCount != 0) {
						// The group may have shrunk since the last tick, so the index is checked
						// again before drawing.
						if (this.leftIconIndex >= leftCount) {
							this.leftIconIndex = 0;
						}
						BattleView.drawBuffIcon(g, x + 18, y, groups[0][this.leftIconIndex]);
					}
					if (rightCount != 0) {
						if (this.rightIconIndex >= rightCount) {
							this.rightIconIndex = 0;
						}
						BattleView.drawBuffIcon(g, x + 27, y, groups[1][this.rightIconIndex]);
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public abstract short getHeight();
	public abstract short getWidth();
	public abstract short getSpriteWidth(int spriteType);
	public abstract short getSpriteHeight(int spriteType);
	public abstract short slotX(int slot);
	public abstract short slotY();
	public abstract void setActionFrames(int section);
	public abstract void setFrameSetIndex(int section, boolean force);

	/**
	 * clearAllSkills re-learns passives into a throwaway Vector, so their queued actions are
	 * dropped. After that, skills and effects are emptied and frame set 5 is forced.
	 */
	public final void reset()
	{
		this.dead = true;
		this.visible = false;
		this.currentMp = this.currentHp = 0;

		clearAllSkills(new Vector());

		this.skillList.removeAllElements();
		this.effects.removeAllElements();
		this.setFrameSetIndex(5, true);
	}

	/**
	 * 学习技能
	 *
	 * @return -1 技能类型不符，-2 已有更高等级，2 更新已有同等级或替换低等级，1 数量增加，0 新学习
	 */
	public final int learnSkill(int id, int level, boolean flag, int sourceType, int valueOverride, Vector stateList){
		SkillTemplate skl = SkillTemplate.get(id);
		boolean isAux = flag;
		int group = 0;
		int firstLearn = 0;
		int count = 1;

		// Only kind 5 templates can occupy slots. level must be at least 1, since it indexes
		// levelData[level-1].
		if (skl.kind!=5){
			return -1;
		}
		short[] lvlData =skl.levelData[level-1];
		int existingLevel=-1;

		// Scans only the first two groups, so a skill held only in group 2 is treated as new.
		slot_found_label:
		for (int i = 0; i < slotKeys.length-1; i++) {
			for (int j = 0; j < slotCounts[i]; j++) {
				int[] raw = decodeSlot(slotKeys[i][j]);
				if (raw[0] == id) {
					existingLevel = raw[2];
					break slot_found_label;
				}
			}
		}
		if(existingLevel>level){
			return -2;
		}
		// Same level: raw[1] is the stored count and key[1] the attribute-1 value packed into the
		// key. Once the count reaches it, the entry is refreshed in place and 2 is returned,
		// keeping a stored duration of 0 at 0.
		if(existingLevel==level){
			int[] pos=findSlot(id,level);
			int[] raw =decodeValue(slotValues[pos[0]][pos[1]]);
			int[] key=decodeSlot(slotKeys[pos[0]][pos[1]]);
			if(raw[1]>=key[1]){
				if(raw[2]==0){
					slotValues[pos[0]][pos[1]] = encodeSlot(lvlData[7]+(isAux?1:0), raw[1] , 0,
							skl.attributes[0]);
				}
				else {
					slotValues[pos[0]][pos[1]]  = encodeSlot(lvlData[7]+(isAux?1:0), raw[1], (lvlData[6]) + 1,
							skl.attributes[0]);
				}
				return 2;
			}else{
				// Zeroing the key marks the slot empty for compactSlots. The count is not
				// decremented, so the re-added entry, with its count one higher, is appended after
				// it.
				slotKeys[pos[0]][pos[1]]= 0;
				removeSkillEffects(key[0], key[2], raw[1], null);
				count = ++raw[1];
				group=pos[0];
				firstLearn=1;
			}
		}
		else if(existingLevel<level && existingLevel>-1) {
			// A higher level replaces the lower entry in its group. Old effects are removed with
			// their stored count, and the count restarts at 1.
			int[] pos = findSlot(id, existingLevel);
			int[] raw = decodeValue(slotValues[pos[0]][pos[1]]);
			int[] key = decodeSlot(slotKeys[pos[0]][pos[1]]);
			slotKeys[pos[0]][pos[1]] = 0;
			removeSkillEffects(key[0], key[2], raw[1], null);
			group = pos[0];
			firstLearn = 2;
		}
		else if (existingLevel==-1){
			// New skill: attribute 2 of 1 selects group 1, attribute 0 of 1 with level value 1
			// selects group 2, otherwise group 0. A sourceType other than -1 overrides this. Every
			// group but 2 queues an action, so stateList must then be non-null.
			firstLearn = 0;
			if( skl.attributes[2]==1) {
				group = 1;
			}else if( skl.attributes[0]==1 && lvlData[7]==1 ) {
				group = 2;
			}else{
				group=0;
			}
			if (sourceType != -1){
				group=sourceType;
			}
			if(group!=2){
				stateList.addElement(SkillTemplate.createAction(this,skl, 0, level,0, 0,0,null, null, null, null,null,  null,null));
			}
		}


		// A skill with a duration never gets the +1 from flag.
		if( lvlData[6]!=0 ){
			isAux = false ;
		}

		// lvlData[7] of 3 with flag set and no duration stores 4.
		int storedValue=lvlData[7]+ (isAux?1:0);
		// -2 means keep the computed value. Any other valueOverride is stored as given.
		if(valueOverride!=-2){
			storedValue=valueOverride;
		}

		// decodeSlot reads the level from only 6 bits, so level must stay within 1..63.
		slotKeys[group][slotCounts[group]] = skl.id<<14 | skl.attributes[1]<<6 | level ;
		slotValues[group][slotCounts[group]] = encodeSlot(storedValue, count , (lvlData[6])+1,
				skl.attributes[0]);

		// Only duration-0 skills have their effects applied here, and their stored duration
		// becomes 0. Timed skills keep lvlData[6]+1.
		if (lvlData[6]==0){
			applySkillEffects(id, level,count);
			slotValues[group][slotCounts[group]] = encodeSlot(storedValue, count , 0,
					skl.attributes[0]);
		}
		slotCounts[group]++;
		// 剩余空槽不足时扩容
		if( this.slotKeys[group].length-this.slotCounts[group]<=1 ){
			int[] grown = new int[this.slotKeys[group].length+5];
			System.arraycopy(this.slotKeys[group], 0, grown, 0, this.slotKeys[group].length);
			this.slotKeys[group] = grown;
			grown = new int[this.slotValues[group].length+5];
			System.arraycopy(this.slotValues[group], 0, grown, 0, this.slotValues[group].length);
			this.slotValues[group] = grown;
		}
		return firstLearn;
	}
	public final void compactSlots() {//移除空槽并在空闲过多时缩容
		for(int i = 0 ; i < slotKeys.length ; i++){
			// Walks backwards so shifting later entries left never skips an unchecked one. Each
			// zero key moves the tail down one place and lowers the count by one.
			for (int j = slotCounts[i]-1 ; j>=0 ; j--){
				if (slotKeys[i][j] == 0){
					boolean flag = true;
					int removeOffset=0;
					for (int k = j+1 ; k < slotCounts[i] ; k++){
						slotKeys[i][k-1]=slotKeys[i][k];
						slotValues[i][k-1]=slotValues[i][k];
						removeOffset = 1;
						flag = false;
					}
					if(flag){
						removeOffset = 1;
					}
					slotCounts[i]-=removeOffset;
				}
			}
			// Shrinks by 5 only when at least 7 slots are free, so copying the first length-5
			// entries keeps every used one.
			if(slotKeys[i].length-slotCounts[i]>=7){
				int[] shrunk = new int[slotKeys[i].length-5];
				System.arraycopy(slotKeys[i], 0, shrunk, 0, shrunk.length);
				slotKeys[i] = shrunk;
				shrunk = new int[slotValues[i].length-5];
				System.arraycopy(slotValues[i], 0, shrunk, 0, shrunk.length);
				slotValues[i] = shrunk;
			}
		}
	}


	/**
	 * Effect rows are read as [kind, stat or sub-type, value, op, bonusKind]. Kind 0 adds
	 * value*count to a flat or percent bonus, or sets a fixed value; kind 2 sub-type 0 sets a
	 * flagBits bit; kinds 3 to 6 set bits 2048, 1024, 512 and 4096. A null template is ignored.
	 */
	public final void applySkillEffects(int id, int level, int count) {
		SkillTemplate skl = SkillTemplate.get(id);
		if(skl==null){
			return;
		}
		short[][] lvlData=SkillTemplate.getLevelEffects(skl,level);
		for (int i = 0; i < lvlData.length; i++) {
			switch (lvlData[i][0]) {
				case 2:
					switch (lvlData[i][1]){
						case 0:
							this.stateFlags |= BattleUnit.flagBits[lvlData[i][2]];
							break;
						default:
							break;
					}
					break;
				case 0:
					short value=lvlData[i][2];
					short op=lvlData[i][3];
					short statId=lvlData[i][1];
					short bonusKind=lvlData[i][4];
					switch (op) {
						case 0:
							if(bonusKind==0){
								this.bonusValues[statId] += value*count;
							}
							else {
								this.altBonus[statId] += value * count;
							}
							break;
						case 1:
							this.percentBonus[statId] += value*count;
							break;
						case 2:
							this.fixedValues[statId]=value;
							break;
						default:
							break;
					}

					break;
				case 3:
					this.addFlag(2048);
					break;

				case 4:
					this.addFlag(1024);
					break;
				case 5:
					this.addFlag(512);
					break;
				case 6:
					this.addFlag(4096);
					break;
				default:
					break;
			}
		}
	}
	/**
	 * Reverses applySkillEffects by subtraction, so it must get the count that was applied. A
	 * fixed value is reset to 0 rather than restored.
	 */
	public final void removeSkillEffects(int id, int level, int count, Vector stateList) {
		SkillTemplate skl = SkillTemplate.get(id);
		if(skl==null){
			return;
		}
		short[][] lvlData=SkillTemplate.getLevelEffects(skl,level);
		for (int i = 0; i < lvlData.length; i++) {
			switch (lvlData[i][0]) {
				case 2:
					switch (lvlData[i][1]){
						case 0:
							this.stateFlags &= BattleUnit.flagBits[lvlData[i][2]] ^ 65535;
							break;
						default:
							break;
					}
					break;
				case 0:
					short value=lvlData[i][2];
					short op=lvlData[i][3];
					short statId=lvlData[i][1];
					short bonusKind=lvlData[i][4];
					switch (op) {
						case 0:
							if(bonusKind==0){
								this.bonusValues[statId] -= value*count;
							}
							else {
								this.altBonus[statId] -= value * count;
							}
							break;
						case 1:
							this.percentBonus[statId] -= value*count;
							break;
						case 2:
							this.fixedValues[statId]=0;
							break;
						default:
							break;
					}
					break;
				case 3:
					this.removeFlag(2048);
					break;
				case 4:
					this.removeFlag(1024);
					break;
				case 5:
					this.removeFlag(512);
					break;
				case 6:
					// Acts only while bit 4096 is set, so a second removal costs no further hp.
					if( (this.stateFlags&4096)!=0 ){
						this.removeFlag(4096);
						// getStat(23) includes bonuses, so attrValues[23] can drop below 0. The clamp
						// below then sets it to 0.
						int hpChange = 0-(this.getStat(23));
						// 扣除全部hp，hp归零时清空mp并清除所有技能
						Vector removed = new Vector();
						this.attrValues[23] += hpChange;
						if (this.getStat(23) > this.getStat(13)) {
							this.attrValues[23] = this.getStat(13);
						}
						// Reaching 0 also zeroes mp, sets bit 1, which isDisabled reads, and
						// strips every slot through clearAllSkills.
						if (this.attrValues[23] <= 0) {
							this.attrValues[23] = 0;
							this.attrValues[24] = 0;
							this.addFlag(1);
							this.clearAllSkills(removed);
						}
						// The negative hp change is reported as an action only when a list is
						// given.
						if (stateList != null) {
							stateList.addElement(SkillTemplate.createAction(this, null, 0, hpChange, 0, 0, 0, null, null, null, null, null, null, null));
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 在前两组中查找指定技能和等级所在的槽
	 * @return 如果查不到返回null
	 */
	public final int[] findSlot(int id, int level) {
		// Like the scan in learnSkill, this skips group 2.
		for (int i = 0; i < slotKeys.length-1; i++) {
			for (int j = 0; j < slotCounts[i]; j++) {
				int[] raw = decodeSlot(slotKeys[i][j]);
				if (raw[0] == id && raw[2] == level) {
					return new int[]{i, j};
				}
			}
		}
		return null;
	}


	/**
	 * @return [0] 技能id，[1] 分组，[2] 等级
	 */
	public static int[] decodeSlot(int slot) {
		// Key 5<<14 | 3<<6 | 2 = 82114 decodes to {5, 3, 2}.
		int[] raw = new int[3];
		raw[0] = (slot>>14)&0x3FFFF;
		raw[1] = (slot>>6)&0xFF;
		raw[2] = slot&0x3F;
		return raw;
	}

	/**
	 * 把数值、数量、持续和标志位编码为一个int
	 */
	public static int encodeSlot(int value, int count, int duration, int timingType) {
		// Only timingType is masked, so count must stay within 0..255 and duration within 0..63 to
		// decode back. Value 4, count 2, duration 3, type 1 gives 262144+512+6+1 = 262663.
		return ((value)<<16) | ((count)<<8) | (duration<<1) | (timingType)&0x1;
	}

	/**
	 * @return [0] 数值，[1] 数量，[2] 持续，[3] 标志位
	 */
	public static int[] decodeValue(int value) {
		int[] raw = new int[4];
		// The cast to short restores a negative value. A value of -1, as reapplyPassives stores
		// through valueOverride -1, fills the top 16 bits and decodes back to -1. The count reads as
		// 0..255 and the duration as 0..63.
		raw[0] = (short)((value>>16)&0xFFFF);
		raw[1] = (value>>8)&0xFF;
		raw[2] = (value>>1)&0x3F;
		raw[3] = value&0x1;
		return raw;
	}

	/*
	 * 清除所有效果，并重新加载被动
	 */
	public final void clearAllSkills(Vector stateList) {
		// The first compaction ensures that every index below slotCounts holds a real entry. Each
		// entry's effects are removed with its stored count, and its key is zeroed. The second
		// compaction empties the groups before passives are re-learned.
		this.compactSlots();
		// Covers all three groups, unlike findSlot and learnSkill's scan.
		for (int i = 0; i < 3; i++) {
			for (int j = 0 ; j < slotCounts[i] ; j++){
				int[] value=decodeValue(slotValues[i][j]);
				int[] key=decodeSlot(slotKeys[i][j]);
				removeSkillEffects(key[0], key[2], value[1], null);
				slotKeys[i][j] = 0 ;
			}
		}
		this.compactSlots();
		reapplyPassives(stateList);
	}

	/**
	 * For each {id, level} pair whose template is kind 2, each type-0 trigger of that level learns
	 * the level's linked skill (id at index 2, level at 3) into group 2, with stored value -1 and
	 * flag off.
	 */
	public final void reapplyPassives(Vector stateList) {
		if( this.passiveSkills!=null ){
			for (int i = 0; i <this.passiveSkills.length; i++) {
				SkillTemplate skl=SkillTemplate.get(this.passiveSkills[i][0]) ;
				if( skl==null || skl.kind!=2 ){
					continue;
				}
				short[] ids=skl.triggerIds[this.passiveSkills[i][1]-1];
				for (int j = 0; j < ids.length; j++) {
					short[] trigger=(short[]) SkillTemplate.triggers.elementAt(ids[j]);
					if(trigger[0]==0){
						short[] linked=skl.linkedSkills[this.passiveSkills[i][1]-1];
						this.learnSkill(linked[2], linked[3], false, 2 ,-1 ,stateList);
					}
				}
			}
		}
	}
	/**
	 * Walks the same triggers as reapplyPassives, but over buffSkills. The linked skill must
	 * already sit in group 2; its stored value is rewritten to 1, keeping count, duration and
	 * flag.
	 */
	public final void reapplyBuffs() {
		if( this.buffSkills==null ){
			return;
		}
		for (int i = 0; i <this.buffSkills.length; i++) {
			SkillTemplate skl=SkillTemplate.get(this.buffSkills[i][0]) ;
			if(skl.kind!=2 ){
				continue;
			}
			short[] ids=skl.triggerIds[this.buffSkills[i][1]-1];
			for (int j = 0; j < ids.length; j++) {
				short[] trigger=(short[]) SkillTemplate.triggers.elementAt(ids[j]);
				if(trigger[0]==0){
					short[] linked=skl.linkedSkills[this.buffSkills[i][1]-1];
					short skillId=linked[2];
					short linkedLevel=linked[3];
					// 只在第三组中查找
					int[] pos=null;
					for (int k = 0; k < slotCounts[2]; k++) {
						int[] key = decodeSlot(slotKeys[2][k]);
						if (key[0] == skillId && key[2] == linkedLevel) {
							pos = new int[]{2, k};
							break;
						}
					}
					int[] raw=decodeValue(slotValues[pos[0]][pos[1]]);
					raw[0]=1; //keep the value as 1
					slotValues[pos[0]][pos[1]] =encodeSlot(raw[0] , raw[1], raw[2],
							raw[3]) ;
				}
			}
		}
	}

	private int addFlag(int f) {
		this.stateFlags |= f;
		return this.stateFlags;
	}

	private int removeFlag(int f) {
		this.stateFlags &= ~f;
		return this.stateFlags;
	}

	public final boolean isDisabled() {
		if ((this.stateFlags & 1) != 0) {
			return true;
		}
		return false;
	}


	public final boolean isSealed() {
		if ((this.stateFlags & 2) != 0) {
			return true;
		}
		return false;
	}

	public final int getAnimationState() {
		if (isDisabled()) {
			return 1;
		}
		// 1 when the disabled flag is set, 2 when dead but not disabled, otherwise 0.
		return !isDisabled() && this.dead ? 2 : 0;
	}

	// 清除状态标志以及待执行动作和动作状态
	public final void clearState() {
		this.stateFlags = 0;

		this.charge = 0;
		this.actionState = 0;
	}

	// 添加技能
	public final void addSkill(SkillTemplate skl) {
		// 检查技能是否已存在,如果存在则从列表中移除
		if (this.skillList.contains(skl)) {
			this.skillList.removeElement(skl);
		}

		// 将技能添加到技能列表末尾
		this.skillList.addElement(skl);
	}

	// 移除技能
	public final void removeSkill(SkillTemplate skl) {
		// 从技能列表中移除指定技能
		this.skillList.removeElement(skl);
	}

	static
	{
		// Indices match attrValues: 13/14 are the maxima, 23/24 current hp and mp.
		statNames = new String[]
				{
						"", "力", "耐", "敏", "智", "精","物理攻击", "法术加成", "伤害", "法伤", "护甲","法防",
						"治疗效果", "HP上限", "MP上限", "命中", "回避", "爆击", "水抗性", "火抗性", "土抗性",
						"道抗性", "魔抗性", "HP", "MP", "法命", "法闪", "行动力", "仇恨值", "护穴"
				};
		damageColors = new int[] {255, 65280, 16711680, 255, 255, 16776960 };
		BattleUnit.balanceTable = new int[10][];
	}

	static
	{
		BattleUnit.buffIndex = new byte[][] { {16, 16, 17, 17, 16, 16, 17, 17}, {14, 14, 15, 15}, {17, 20, 21, 19, 18, 16, 16 }, {7, 7, 6, 6 }, {0, 0, 1, 1 },
				{4, 4, 5, 5 }, {14, 14, 15, 15}, {13, 13, 12, 12}, {2, 2, 3, 3 }, {10, 10, 11, 11}, {8, 8, 9, 9 } };
	}

	static {
		flagBits = new int[] { 4, 8, 16, 32, 64, 128, 256 };
	}


	/**
	 * Starts visible, alive, on side 3, with three 5-slot groups and icon indices at -1.
	 */
	public BattleUnit() {
		this.locked=0;
		this.attrValues = new int[30];
		this.bonusValues = new int[30];
		this.percentBonus = new int[30];
		this.altBonus = new int[30];
		this.fixedValues = new int[30];
		this.visible=true;
		this.dead=false;
		this.side=3;
		this.skillList = new Vector();
		this.frameId = 0;
		this.leftIconIndex = -1;
		this.rightIconIndex = -1;
		this.lastCycleTime = 0L;
		this.effects = new Vector();
		this.slotKeys =new int[3][5];
		this.slotValues= new int[3][5];
		this.slotCounts= new int[]{ 0, 0, 0 };
		this.stateFlags = 0;
		this.charge = 0;
		this.actionState = 0;
	}

}
