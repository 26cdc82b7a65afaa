/*
 * Decodes one battle action from a byte record into public fields and formats it as readable text.
 * load reads the stream in a fixed order: it resolves each unit byte against one of two unit lists
 * through findById, looks up the skill template, then fills the length-prefixed result arrays and
 * the actor's own changes. isHidden and getAnchor are static helpers that read per-index flag and
 * anchor bytes from a SkillTemplate, and give fixed answers when no skill is given. toString
 * prints the actor, the targets and the action name.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class BattleAction {

    public static final byte[][] defaultAnimations={null,null,null,null};
    public static final int[] leftCenter={70,118};
    public static final int[] rightCenter={95,130};
    public BattleUnit actor;
    public Vector targets=new Vector();
    public int actionId;
    public SkillTemplate skill;
    public byte[] hitResults;
    public byte[] critical;
    public int[] hpChanges;
    public int[] mpChanges;
    public int[] effectValues;
    public int[] statusChanges;

    public int actorHpChange;
    public int actorMpChange;
    public int moveMode;
    public int returnMode;

    /**
     * 判断技能是否有指定标志
     * param args 0: skill
     * param args 1: index
     * @return boolean return 指定标志是否存在 ture:存在 false:不存在
     */
    static boolean isHidden(final SkillTemplate skill,final int index){
        if(skill==null){
            return false;
        }else if(skill.hiddenFlags[index]==1){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 取得技能属性
     * param args 0: skill
     * param args 1: index
     * param args 2: type 2: altAnchors 其他: anchors
     * @return int[] return 长度为2的int型数组  0:低四位 1:高四位 (skill为null时为 4, 64)
     */
    static int[] getAnchor(final SkillTemplate skill,final int index,final int type){
        // The masks split the byte without shifting the high part, so an anchor byte of 0x35 gives
        // {5, 48}.
        final int[] result;
        if(skill==null){
            result=new int[2];
            result[0]=4;
            result[1]=64;
        }else{
            final int b;
            if(type==2){
                b=skill.altAnchors[index];
            }else{
                b=skill.anchors[index];
            }

            final int low=b&0x0f;
            int high=b&0xf0;

            result=new int[2];
            result[0]=low;
            result[1]=high;
        }
        return result;
    }

    public final void load(final byte[] data,final Vector playerList,final Vector sideList){
        final ByteArrayInputStream bytes=new ByteArrayInputStream(data);
        final DataInputStream in=new DataInputStream(bytes);
        try{
            // A unit byte of 10 or more names a unit on the side list with index b minus 10, so 12
            // finds side unit 2 while 3 finds player unit 3.
            byte b=in.readByte();

            if(b>=10){
                actor=findById(b-10,sideList);
            }else{
                actor=findById(b,playerList);
            }
            // Targets are appended in stream order, and findById gives null when no unit in the
            // list has that index.
            final byte count=in.readByte();
            for(int i=0;i<count;i++){
                b=in.readByte();
                if(b>=10){

                    targets.addElement(findById(b-10,sideList));
                }else{
                    targets.addElement(findById(b,playerList));
                }
            }
            final int skillId=in.readInt();
            // Ids of 1000 or less look up no template and leave skill as it was.
            if(skillId>1000){
                skill=SkillTemplate.get(skillId);
            }
            actionId=in.readInt();
            // Each array below is prefixed by a one-byte count and read in this exact order, so
            // reordering these reads shifts every later field.
            hitResults=new byte[in.readByte()];
            in.readFully(hitResults);
            critical=new byte[in.readByte()];
            in.readFully(critical);
            b=in.readByte();
            hpChanges=new int[b];
            for(int i=0;i<b;i++){
                hpChanges[i]=in.readInt();
            }
            b=in.readByte();
            mpChanges=new int[b];

            for(int i=0;i<b;i++){
                mpChanges[i]=in.readInt();
            }
            b=in.readByte();
            effectValues=new int[b];
            for(int i=0;i<b;i++){
                effectValues[i]=in.readInt();
            }
            b=in.readByte();
            statusChanges=new int[b];
            for(int i=0;i<b;i++){
                statusChanges[i]=in.readInt();
            }
            // Two ints for the actor's own hp and mp change, then two single bytes for move and
            // return mode, end the record.
            actorHpChange=in.readInt();
            actorMpChange=in.readInt();
            moveMode=in.readByte();
            returnMode=in.readByte();
            System.out.println(this);
        }catch(final IOException e){
        }
    }

    /**
     * 查找指定角色
     * param args 0: id
     * param args 1: list
     * @return BattleUnit return BattleUnit
     */
    private static BattleUnit findById(final int id,final Vector list){
        // A linear scan compares each unit's index field; the first match wins, and null comes
        // back when none matches.
        for(int i=0;i<list.size();i++){
            final BattleUnit c=(BattleUnit)list.elementAt(i);
            if(c.index==id){
                return c;
            }
        }

        return null;
    }

    public final String toString(){
        String s="";
        if(actor!=null){
            s+="["+actor.displayName+"] ";
        }

        s+=" 对 [";
        for(int i=0;i < targets.size();i++){
            BattleUnit c=(BattleUnit)targets.elementAt(i);
            s+=c.displayName+"  ";
        }
        s+="]\n";
        s+="使用 [";
        // Only action ids 1 and 4 get a fixed label, and a skill name, when present, is appended
        // inside the same brackets.
        if(actionId==1){
            s+="普通攻击";
        }else if(actionId==4){
            s+="使用物品";
        }

        if(skill!=null){
            s+=skill.name;
        }

        s+="] ";
        return s;
    }
}
