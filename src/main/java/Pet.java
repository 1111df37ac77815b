/*
 * A BattleUnit that carries gold, drop lists and per-skill use chances. load reads its table row
 * after the superclass fields and then adjusts attack, turn cost, mp and rage. When its hp reaches
 * 0 it hides its sprite and, if the attacking side is Game.inventory, hands its drops over. When
 * remote, chooseAction rolls each skill's chance in order, and chooseSkill returns the skill it
 * stored. The copy constructor passes each array through GameUtil.cloneShortArray.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Pet extends BattleUnit {

    /**
     * 选中的技能
     */
    public short skillId = 0;


    public int goldReward = 0;

    public short power = 0;

    public short[] itemDrops = null;
    public short[] gearDrops = null;

    public short[] itemDropChances = null;

    public short[] gearDropChances = null;
    /**
     * 施展概率
     */
    public short[] chanceArr = null;

    
    public Pet(){
    }
    public Pet(Pet pet){
        super(pet);
        this.goldReward = pet.goldReward;
        this.power = pet.power;
        this.itemDrops = GameUtil.cloneShortArray(pet.itemDrops);
        this.itemDropChances = GameUtil.cloneShortArray(pet.itemDropChances);
        this.gearDrops = GameUtil.cloneShortArray(pet.gearDrops);
        this.gearDropChances = GameUtil.cloneShortArray(pet.gearDropChances);
        this.chanceArr =  GameUtil.cloneShortArray(pet.chanceArr);
    }


    /**
     * 角色死亡的处理
     */
    public void onAttackFinished(Entity ownSide, Entity attackerSide, BattleUnit attacker) {
        // 我没有死，退出
        if (hp > 0) {
            return;
        }
        // The attacker is passed on only when it is a Hero; any other attacker passes null.
        sprite.setVisible(false);

        setEffectPose(0);
        if (attackerSide == Game.inventory) {
            if (attacker instanceof Hero) {
                Game.inventory.collectBattleDrops(this, (Hero) attacker);
            } else {
                Game.inventory.collectBattleDrops(this, null);
            }
        }

    }

    /**
     * 载入宠物属性
     */
    public void load(DataInputStream dataInputStream) {
        super.load(dataInputStream);

        // With bit 0x40 of Battle.gameFlags set, both base attack bounds are multiplied by 10.
        if ((Battle.gameFlags&0x40) != 0 ) {
            baseAttackMax *= 10;
            baseAttackMin *= 10;
        }

        // Integer division runs before the multiply, so turn cost 5 becomes 2 and then 6, while 4
        // becomes 6.
        baseTurnCost /= 2;
        baseTurnCost *= 3;
        // Max mp follows the level, so level 3 gives 200. Max rage is fixed at 100.
        baseMaxMp =  20*level +140  ;

        baseMaxRage =  100;
        try {
            int len;
            // Stream order is gold, power, then five length-prefixed short arrays, then three
            // shorts that are discarded. An IOException leaves the fields read so far.
            goldReward = dataInputStream.readShort();
            power = dataInputStream.readShort();

            len = dataInputStream.readShort();
            itemDrops = new short[len];
            for (int i = 0; i < itemDrops.length; i++) {
                itemDrops[i] = dataInputStream.readShort();
            }
            len = dataInputStream.readShort();
            itemDropChances = new short[len];
            for (int i = 0; i < itemDropChances.length; i++) {
                itemDropChances[i] = dataInputStream.readShort();
            }
            len = dataInputStream.readShort();
            gearDrops = new short[len];
            for (int i = 0; i < gearDrops.length; i++) {
                gearDrops[i] = dataInputStream.readShort();
            }

            len = dataInputStream.readShort();
            gearDropChances = new short[len];
            for (int i = 0; i < gearDropChances.length; i++) {
                gearDropChances[i] = dataInputStream.readShort();
            }

            len = dataInputStream.readShort();
            chanceArr = new short[len];
            for (int i = 0; i < chanceArr.length; i++) {
                chanceArr[i] = dataInputStream.readShort();
            }

            dataInputStream.readShort();
            dataInputStream.readShort();
            dataInputStream.readShort();
        } catch (IOException ex) {
        }

    }

    public void refreshDerivedStats() {
        super.refreshDerivedStats();
        // Refills mp and rage to their maximum each time the derived stats are refreshed.
        mp = maxMp;
        rage = maxRage;
    }

    /**
     * 战斗中使用
     */
    public int chooseAction(boolean isRemote) {
        // chanceArr[i] is the roll for skill extraValues[i], so both lists are read together. The
        // first skill whose roll hits and whose cost can be paid is stored in skillId, and 2 is
        // returned. Confusion or no hit returns 1, and local control returns 0. With bit 0x40 set
        // every roll passes, so the first payable skill wins.
        if (isRemote) {
            if (chanceArr.length > 0) {
                for (int i = 0; i < chanceArr.length; i++) {
                    //混乱时不使用技能
                    if (confusedTurns > 0 )
                        return 1;
                    if (GameUtil.randomBelow(99) < chanceArr[i] || (Battle.gameFlags&0x40) != 0 ) {
                        if (canPayCost(2, ItemTable.loadItem(2, extraValues[i]))) {
                            skillId = extraValues[i];
                            return 2;
                        }
                    }
                }
            }
            return 1;
        }
        return 0;
    }

    public void playAnimation(int anim) {
        // Poses 5, 8 and 12 play pose 0 with the second flag set. Pose 6 delegates to idle, and 13
        // plays 3.
        switch (anim) {
            case 0:
                sprite.reset(anim, false, false, true, false, posX, posY); //待机
                break;
            case 1:
                sprite.reset(anim, true, false, false, false, posX, posY);
                break;
            case 5:
            case 8:
            case 12:
                sprite.reset(0, true, false, false, false, sprite.posX, sprite.posY);
                break;
            case 6:
                playAnimation(0);
                break;

            case 3:
            case 13:
                sprite.reset(3, false, false, false, false, sprite.posX, sprite.posY);
                break;

            default:
                sprite.reset(anim, false, false, false, false, sprite.posX, sprite.posY);
                break;
        }
    }


    public Equipment chooseSkill(boolean isRemote) {
        // Returns the skill stored by the last chooseAction; isRemote is ignored.
        return ItemTable.loadItem(2, skillId);
    }

    public Equipment chooseItem(Entity selfSide, boolean isRemote) {
        // Always null.
        return null;
    }
}
