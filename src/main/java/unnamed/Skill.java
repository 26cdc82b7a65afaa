package unnamed;

///技能数据
final public class Skill {

  public int skillId;

  byte kind, level = 0;
  public int count;
  public boolean hasEffect = false;
  public int[] params;

  ///名称列表
  public String[] names;

  ///数值列表
  public Object[] values;

  int[] args = null;

  public Skill(int skillId, int paramCount, int nameCount){
      // Ids within codeTable (0 to 46) unpack it: bits 16 and up hold the effect, bits 8 to 15 the
      // kind, and bits 0 to 3 the level. For example, 2561 gives kind 10, level 1 and no effect.
      // Higher ids keep kind 0, level 0 and no effect.
      this.skillId = skillId;
      if(this.skillId < codeTable.length){
          int code = codeTable[this.skillId];
          this.kind = (byte)(code >> 8);
          this.level = (byte)(code & 0xf);
          this.hasEffect = code >> 16 != 0;
      }
      if(paramCount > 0){
          params = new int[paramCount];
      }
      if(nameCount > 0){
          names = new String[nameCount];
      }
  }

  final public int getEffect(){
      return skillId < codeTable.length ? codeTable[skillId] >> 16 : 0;
  }

  public static int indexOf(int effect){
      // First index whose effect matches, or -1. An effect of 0 matches index 0.
      for(int i = 0;i < codeTable.length; i ++){
          if((codeTable[i] >> 16) == effect){
              return i;
          }
      }
      return -1;
  }

  public static void apply(final Skill skill){///只做效果处理。
        // The effect is the upper 16 bits, and 0 means nothing to apply. Skill 6 (a talk prompt)
        // also clears the talk mark (selected) of the object whose id is params[1].
        int effect;
        if(skill.skillId < codeTable.length && (effect = ((codeTable[skill.skillId] >> 16) & 0xffff)) != 0){
            MainCanvas.scene.applyEffect((short)effect, true);
            Display2.refresh();
        }
        if(6 == skill.skillId){
            Actor target;
            if((target = MainCanvas.getObjectById(skill.params[1])) != null){
                target.selected = false;
            }
        }
  }

  final public void setArgs(int x, int y, int width, int height){
      // Values are stored in argument order.
      args = new int[]{x, y, width, height};
  }

  private final static int[] codeTable = {
      2561, 0, 0, 257, 0, 1537, 512, 1966145793, 1966211329, 1966276865, 1966407937,
      1966342401, 512, 2561, 1281, 1966474497, 1966540033, 1966604545, 1966670081, 1966735617, 1280, 1280, 1281,
      1281, 1966802177, 1281, 1966933249, 1966866689, 1966997761, 1967063297, 1967129857, 513, 1793, 1967194369,
      1967259905, 1967325441, 1967390977, 1793, 1967456513, 1967522049, 1967587585, 1967784193, 1967849729, 1280,
      0, 514, 1967981313
    };

}
