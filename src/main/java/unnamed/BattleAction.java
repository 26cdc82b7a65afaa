package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class BattleAction {

    public static final byte[][] PALETTES={null,null,null,null};
    public static final int[] RANGE_A={70,118};
    public static final int[] RANGE_B={95,130};
    public Player2 target;
    public Vector extraTargets=new Vector();
    public int useType;
    public Action item;
    public byte[] nameBytes;
    public byte[] descBytes;
    public int[] rangeValues;
    public int[] hitValues;
    public int[] effectValues;
    public int[] costValues;

    public int cost;
    public int power;
    public int hitRange;
    public int speed;

    /**
     * 判断技能是否有指定标志
     * param args 0: action
     * param args 1: index
     * @return boolean return 指定标志是否存在 ture:存在 false:不存在
     */
    static boolean hasFlag(final Action action,final int index){
        if(action==null){
            return false;
        }else if(action.flags[index]==1){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 取得技能属性
     * param args 0: action
     * param args 1: index
     * param args 2: type 2: altAttributes 其他: attributes
     * @return int[] return 长度为2的int型数组  0:低四位 1:高四位 (action为null时为 4, 64)
     */
    static int[] getAttributes(final Action action,final int index,final int type){
        final int[] result;
        if(action==null){
            result=new int[2];
            result[0]=4;
            result[1]=64;
        }else{
            final int b;
            if(type==2){
                b=action.altAttributes[index];
            }else{
                b=action.attributes[index];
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
                target=findById(b-10,sideList);
            }else{
                target=findById(b,playerList);
            }
            final byte count=os.readByte();
            for(int i=0;i<count;i++){
                b=os.readByte();
                if(b>=10){

                    Player2 player=findById(b-10,sideList);
                    extraTargets.addElement(player);
                }else{
                    Player2 player=findById(b,playerList);
                    extraTargets.addElement(player);
                }
            }
            final int k=os.readInt();
            if(k>1000){
                item=Action.forId(k);
            }
            useType=os.readInt();
            nameBytes=new byte[os.readByte()];
            os.readFully(nameBytes);
            descBytes=new byte[os.readByte()];
            os.readFully(descBytes);
            b=os.readByte();
            rangeValues=new int[b];
            for(int i=0;i<b;i++){
                rangeValues[i]=os.readInt();
            }
            b=os.readByte();
            hitValues=new int[b];

            for(int i=0;i<b;i++){
                hitValues[i]=os.readInt();
            }
            b=os.readByte();
            effectValues=new int[b];
            for(int i=0;i<b;i++){
                effectValues[i]=os.readInt();
            }
            b=os.readByte();
            costValues=new int[b];
            for(int i=0;i<b;i++){
                costValues[i]=os.readInt();
            }
            cost=os.readInt();
            power=os.readInt();
            hitRange=os.readByte();
            speed=os.readByte();
            System.out.println(this);
        }catch(final IOException e){
        }
    }

    /**
     * 查找指定角色
     * param args 0: id
     * param args 1: list
     * @return Player2 return Player2
     */
    private static Player2 findById(final int id,final Vector list){
        for(int i=0;i<list.size();i++){
            final Player2 c=(Player2)list.elementAt(i);
            if(c.id==id){
                return c;
            }
        }

        return null;
    }

    public final String toString(){
        String s="";
        if(target!=null){
            s+="["+target.name+"] ";
        }

        s+=" 对 [";
        for(int i=0;i < extraTargets.size();i++){
            Player2 c=(Player2)extraTargets.elementAt(i);
            s+=c.name+"  ";
        }
        s+="]\n";
        s+="使用 [";
        if(useType==1){
            s+="普通攻击";
        }else if(useType==4){
            s+="使用物品";
        }

        if(item!=null){
            s+=item.name;
        }

        s+="] ";
        return s;
    }
}
