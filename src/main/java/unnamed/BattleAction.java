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
     * param args 0: action
     * param args 1: index
     * @return boolean return 指定标志是否存在 ture:存在 false:不存在
     */
    static boolean getEffectParam(final SkillTemplate action,final int index){
        if(action==null){
            return false;
        }else if(action.hiddenFlags[index]==1){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 取得技能属性
     * param args 0: action
     * param args 1: index
     * param args 2: type 2: altAnchors 其他: anchors
     * @return int[] return 长度为2的int型数组  0:低四位 1:高四位 (action为null时为 4, 64)
     */
    static int[] getOffsets(final SkillTemplate action,final int index,final int type){
        final int[] result;
        if(action==null){
            result=new int[2];
            result[0]=4;
            result[1]=64;
        }else{
            final int b;
            if(type==2){
                b=action.altAnchors[index];
            }else{
                b=action.anchors[index];
            }

            final int num_h=b&0x0f;
            int numH=b&0xf0;

            result=new int[2];
            result[0]=num_h;
            result[1]=numH;
        }
        return result;
    }

    public final void load(final byte[] data,final Vector playerList,final Vector sideList){
        final ByteArrayInputStream byteOut=new ByteArrayInputStream(data);
        final DataInputStream os=new DataInputStream(byteOut);
        try{
            byte b=os.readByte();

            if(b>=10){
                actor=findById(b-10,sideList);
            }else{
                actor=findById(b,playerList);
            }
            final byte count=os.readByte();
            for(int i=0;i<count;i++){
                b=os.readByte();
                if(b>=10){

                    BattleUnit player=findById(b-10,sideList);
                    targets.addElement(player);
                }else{
                    BattleUnit player=findById(b,playerList);
                    targets.addElement(player);
                }
            }
            final int k=os.readInt();
            if(k>1000){
                skill=SkillTemplate.get(k);
            }
            actionId=os.readInt();
            hitResults=new byte[os.readByte()];
            os.readFully(hitResults);
            critical=new byte[os.readByte()];
            os.readFully(critical);
            b=os.readByte();
            hpChanges=new int[b];
            for(int i=0;i<b;i++){
                hpChanges[i]=os.readInt();
            }
            b=os.readByte();
            mpChanges=new int[b];

            for(int i=0;i<b;i++){
                mpChanges[i]=os.readInt();
            }
            b=os.readByte();
            effectValues=new int[b];
            for(int i=0;i<b;i++){
                effectValues[i]=os.readInt();
            }
            b=os.readByte();
            statusChanges=new int[b];
            for(int i=0;i<b;i++){
                statusChanges[i]=os.readInt();
            }
            actorHpChange=os.readInt();
            actorMpChange=os.readInt();
            moveMode=os.readByte();
            returnMode=os.readByte();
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
