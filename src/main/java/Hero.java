/*
 * Extends BattleUnit with per-level growth, permanent bonuses, six equipment slots and a
 * learned-skill list kept in extraValues. applyBaseStats rebuilds the derived stats from base
 * values, bonuses, worn gear and passive skills. The equip, unequip, item-use and level-up paths
 * each change those inputs, call recalculateStats and then diff two getStats snapshots to display
 * the change. applySetBonus keeps slots 4 and 5 in step with the gear in slots 0 to 3. load reads
 * the static table row, while save and loadState write and read the per-game state in the same
 * order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Hero extends BattleUnit {

    public short rank;
    private short extraRate;

    /**
     * Per-level increments that applyGrowth adds to the base stats. load fills them from the table
     * row.
     */
    private short hpGrowth;

    private short mpGrowth;

    private short rageGrowth;

    private short minDmgGrowth;

    private short maxDmgGrowth;

    private short speedGrowth;

    private short agiGrowth;

    private short lukGrowth;

    /**
     * Permanent additions layered onto the base stats by applyBaseStats. save and loadState
     * persist them in a fixed order.
     */
    public short bonusMaxHp = 0;

    public short bonusMaxMp = 0;

    public short bonusMaxRage = 0;

    public short bonusAttackMin = 0;

    public short bonusAttackMax = 0;

    public short bonusSpeed = 0;

    public short bonusAgility = 0;

    public short bonusLuck = 0;

    /**
     * Reset to 0 by both revive and fullHeal.
     */
    public int killXP = 0;

    /**
     * Holds one item id per slot, with -1 for an empty slot. load creates six entries.
     * applySetBonus rewrites slots 4 and 5.
     */
    private short[] equipSlots = null;

    public boolean active = true;

    int chosenAction = 1;

    /**
     * Adds one item's bonuses to the derived stats. The hp and mp bonuses also include a
     * percentage of the base maximum, so sizeTier 10 with baseMaxHp 200 adds 20 more hp. Only
     * items with usageKind 0 and category 0 carry an effect pair. The second value of that pair is
     * assigned rather than added, so the last such item applied sets it.
     */
    public void applyEquipStats(Equipment eq) {
        maxHp += eq.hpBonus + eq.sizeTier*baseMaxHp/100;
        maxMp += eq.mpBonus + eq.sizeClass*baseMaxMp/100;
        maxRage += eq.expBonus;
        attackMin += eq.minAttack;
        attackMax += eq.maxAttack;
        speedBase += eq.defenseBonus;
        agility += eq.dodgeRate;
        luckBase += eq.critRate;
        hitRate += eq.hitRate;
        // Resistances count only when the array has at least three entries; a shorter array adds
        // nothing.
        if (eq.resistances != null && eq.resistances.length >= 3 ) {
            dodge += eq.resistances[0];
            shockEffective += eq.resistances[1];
            stunEffective += eq.resistances[2];
        }
        if (eq.usageKind == 0 && eq.category == 0) {
            if( eq.effectKind == 1){
                counterBase += eq.effectValue;
                critDamage = (short)eq.defense;
            }else if( eq.effectKind == 2){
                fireResist += eq.effectValue;
                windResistEffective = (short)eq.defense;
            }else if( eq.effectKind == 3){
                confusionTurns += eq.effectValue;
                confuseEffective = (short)eq.defense;
            }
        }
    }

    public short[] getEquipSlots() {
        return equipSlots;
    }

    /**
     * Returns without a change for an out-of-range slot or for an id outside the type-0 table, so
     * -1 cannot be written here. Use equipItem or unequipSlot to empty a slot.
     */
    public void setEquipSlot(int slot, short val) {
        if (slot < 0 || slot >= equipSlots.length) {
            return;
        }
        if (val < 0 || val >= ItemTable.rowCount0) {
            return;
        }
        equipSlots[slot] = val;
    }

    /**
     * Every line after the superclass call adds with +=, so the reset must come first; otherwise
     * repeated calls would stack the bonuses.
     */
    public void applyBaseStats() {
        //重置属性
        super.applyBaseStats();

        //加成属性
        maxHp += bonusMaxHp;
        maxMp += bonusMaxMp;
        maxRage += bonusMaxRage;
        attackMin += bonusAttackMin;
        attackMax += bonusAttackMax;
        speedBase += bonusSpeed;
        agility += bonusAgility;
        luckBase += bonusLuck;

        // 装备栏属性加成
        Equipment eq;

        for (int slot = 0; slot < equipSlots.length; slot++) {
            if (equipSlots[slot] > - 1) {
                eq = ItemTable.loadItem(0, equipSlots[slot]);
                applyEquipStats(eq);
            }
        }

        //技能属性加成
        for (int j = 0; j < extraValues.length; j++) {
            // Skills come from table 2. Only entries with category 2 add stats; the other learned
            // skills are skipped.
            if (extraValues[j] > - 1) {
                eq = ItemTable.loadItem(2, extraValues[j]);
                if (eq.category != 2) {
                    continue;
                }
                applyEquipStats(eq);
            }
        }
    }

    /**
     * 通用成长
     */
    public void applyGrowth() {
        // Only hp growth varies, by the random adjustment from randomRange(-1, 1) on each level
        // gained.
        baseMaxHp += hpGrowth + GameUtil.randomRange( -1, 1); //生命成长
        baseMaxMp += mpGrowth;
        baseMaxRage += rageGrowth;
        baseAttackMin += minDmgGrowth;
        baseAttackMax += maxDmgGrowth;
        baseSpeed += speedGrowth;
        baseAgility += agiGrowth;
        baseLuck += lukGrowth;
    }

    /**
     * Adds exp and, while exp reaches expTable[level], subtracts that threshold and raises the
     * level by one. For example, with threshold 100 and 90 exp, gaining 130 gives 220, which
     * becomes level+1 with 120 exp. At the level cap without unlock 9, exp is set to one below the
     * threshold, which ends the loop.
     */
    public void gainExp(int amount, boolean direct) {
        if (!alive) {
            return;
        }
        // A hero at the last table index gains no exp at all.
        if (level >= Game.expTable.length - 1) {
            return;
        }
        exp += amount;

        StringBuffer skillNames = new StringBuffer();
        // Snapshot taken before any growth so the stat changes can be shown afterwards.
        int[] oldStats = getStats();

        short oldLevel = level;
        while (exp >= Game.expTable[level]) {
            // 如果有最大等级限制且没有开启
            if (level + 1 >= Game.levelCap && !Game.isUnlocked(9)) {
                // 经验保留到当前等级
                exp = Game.expTable[level] - 1;
            } else {
                exp -= Game.expTable[level];
                level++;
                // Reaching the last index pins exp to the final table value and stops before
                // growth is applied for that level.
                if (level >= Game.expTable.length - 1) {
                    this.exp = Game.expTable[Game.expTable.length - 1];
                    break;
                }
                // Growth changes base stats. recalculateStats then rebuilds derived stats, and
                // fullHeal refills hp and mp from them.
                applyGrowth();
                recalculateStats();
                this.fullHeal();
                // 如果此等级可以学习技能
                short skillIndex = Game.levelSkills[unitType][level];
                // learnSkill leaves its result text in failReason; each text is joined with '|' to
                // form the dialog's lines.
                if (skillIndex >= 0) {
                    learnSkill(skillIndex);
                    skillNames.append(this.failReason).append('|');
                }
            }
        }
        if (level > oldLevel ) {
            if (!GameUi.quietLevelUp) {
                GameUi.showOptionDialog(Game.screenGraphics, name + "升级了", oldLevel + "级->" + level + "级|" + skillNames.toString());
            }
            // Each delta is this stat minus the snapshot. A gain from 10 to 12 shows "+2", and a
            // drop from 12 to 10 shows "-2".
            int[] diff = getStats();
            String[] diffTxt = new String[diff.length];
            for (int i = 0; i < diff.length; i++) {
                diff[i] -= oldStats[i];
                diffTxt[i] = (diff[i] > 0 ? "+" : "") + diff[i];
            }
            if (!GameUi.quietLevelUp) {
                GameUi.showItemResult(Game.screenGraphics, this, diffTxt, true, false);
            }
        }
        // Runs even when no level was gained.
        GameUi.presentFrame();
    }

    boolean enabled;

    public Hero() {
    }

    public void revive() {
        super.revive();
        killXP = 0;
    }

    /**
     * 一回合开始
     */
    public void fullHeal() {
        super.fullHeal();
        killXP = 0;
    }

    public void onAttackFinished(Entity ownSide, Entity attackerSide, BattleUnit attacker) {
        if (hp > 0) {
            return;
        }
        // Only a hero with hp at or below 0 reacts; animation 7 is also what playAnimation forces
        // for any dead hero.
        this.playAnimation(7);
    }

    /**
     * 载入英雄属性
     */
    public void load(DataInputStream dataInputStream) {
        // Reads the hero's table row after the superclass fields. Some shorts, including the
        // count-prefixed skill ids, are read only to keep the stream aligned. An IOException is
        // ignored and leaves the fields read so far.
        super.load(dataInputStream);

        //加载隐藏属性
        try {
            baseMaxMp = dataInputStream.readShort();
            baseMaxRage = dataInputStream.readShort();
            // The cast through byte keeps only the low 8 bits, sign-extended, so 0x00FF becomes
            // -1.
            extraRate = (short) (byte) dataInputStream.readShort();

            rank = dataInputStream.readShort();
            mpGrowth = dataInputStream.readShort();
            dataInputStream.readShort();
            minDmgGrowth = dataInputStream.readShort();
            maxDmgGrowth = dataInputStream.readShort();
            speedGrowth = dataInputStream.readShort();
            agiGrowth = dataInputStream.readShort();
            lukGrowth = dataInputStream.readShort();
            hpGrowth = dataInputStream.readShort();

            short skillNum = dataInputStream.readShort();
            for (int j = 0; j < skillNum; j++) {
                dataInputStream.readShort();
            }

            // Each hero starts from the row of Game.startEquip for its unitType, copied into its
            // own array so that later equip changes do not write into the shared row.
            equipSlots = new short[6];
            System.arraycopy(Game.startEquip[unitType], 0, equipSlots, 0, equipSlots.length);

            short[] equipList = new short[equipSlots.length];

            for (int i0 = 0; i0 < equipList.length; i0++) {
                equipList[i0] = 0;
            }

            short[] skillList = new short[dataInputStream.readShort()];
            for (int i0 = 0; i0 < skillList.length; i0++) {
                skillList[i0] = dataInputStream.readShort();
            }

            dataInputStream.readUTF();
        } catch (IOException e) {
        }

    }

    /**
     * Writes fields in the exact order loadState reads them. Slot count, skill count and level go
     * through writeByte and come back through the signed readByte, so they must stay below 128 to
     * read back unchanged. IOException is ignored.
     */
    public void save(DataOutputStream stream) {
        try {
            stream.writeByte(equipSlots.length);
            for(int i = 0;i < equipSlots.length; i++)
                stream.writeShort(equipSlots[i]);

            stream.writeByte(extraValues.length);
            for(int i = 0;i < extraValues.length; i++)
                stream.writeShort(extraValues[i]);
            stream.writeByte(level);
            stream.writeInt(baseMaxHp);
            stream.writeInt(baseMaxMp);
            stream.writeInt(baseMaxRage);
            stream.writeInt(baseAttackMin);
            stream.writeInt(baseAttackMax);
            stream.writeInt(baseSpeed);
            stream.writeInt(baseAgility);
            stream.writeInt(baseLuck);
            stream.writeInt(exp);

            stream.writeShort(bonusAttackMin);
            stream.writeShort(bonusAttackMax);
            stream.writeShort(bonusSpeed);
            stream.writeShort(bonusLuck);
            stream.writeShort(bonusAgility);
            stream.writeShort(bonusMaxHp);
            stream.writeShort(bonusMaxMp);
            stream.writeShort(bonusMaxRage);

            // baseMaxHp is written again as a short; loadState reads this copy over the int value
            // before recalculating.
            stream.writeShort(baseMaxHp);
            stream.writeShort(hp);
            stream.writeShort(mp);
            stream.writeShort(rage);
            stream.writeBoolean(alive);
            stream.writeBoolean(enabled);
        } catch (IOException ex) {
        }
    }

    public void loadState(DataInputStream stream) {
        try {

            int fileLen = stream.readByte();
            // 载入主角的装备栏状况
            equipSlots = new short[fileLen];
            for (int i = 0; i < equipSlots.length; i++) {
                equipSlots[i] = stream.readShort();
            }

            fileLen = stream.readByte();
            extraValues = new short[fileLen];
            // 载入技能
            for (int i = 0; i < extraValues.length; i++) {
                extraValues[i] = stream.readShort();
            }
            level = stream.readByte();
            baseMaxHp = stream.readInt();
            baseMaxMp = stream.readInt();
            baseMaxRage = stream.readInt();
            baseAttackMin = stream.readInt();
            baseAttackMax = stream.readInt();
            baseSpeed = stream.readInt();
            baseAgility = stream.readInt();
            baseLuck = stream.readInt();
            exp = stream.readInt();

            bonusAttackMin = stream.readShort();
            bonusAttackMax = stream.readShort();
            bonusSpeed = stream.readShort();
            bonusLuck = stream.readShort();
            bonusAgility = stream.readShort();
            bonusMaxHp = stream.readShort();
            bonusMaxMp = stream.readShort();
            bonusMaxRage = stream.readShort();

            //重复计算，保证数据的正确
            baseMaxHp = stream.readShort();
            // Stats are rebuilt and fully healed before the saved hp, mp and rage are read, so the
            // saved current values replace the full-heal ones.
            recalculateStats();
            fullHeal();

            hp = stream.readShort();
            mp = stream.readShort();
            rage = stream.readShort();
            alive = stream.readBoolean();
            // A hero saved as dead loads with hp 0 whatever hp was stored.
            if (!alive )
                hp = 0;
            enabled = stream.readBoolean();

        } catch (IOException ex) {
        }
    }

    /**
     * 战斗中使用
     */
    public int chooseAction(boolean isRemote) {
        GameUi.setStatusText(name);
        // A remote hero picks action 3 or 1 by a roll against 50. A local hero asks the UI.
        if (isRemote) {
            if (GameUtil.randomBelow(99) < 50) {
                chosenAction = 3;
            } else {
                chosenAction = 1;
            }
        } else {
            chosenAction = GameUi.chooseCharacterAction(this, 1);
        }
        return chosenAction;
    }

    public void playAnimation(int anim) {
        if (!alive) {
            anim = 7;
        }
        // A dead hero always plays 7. Idle (0) switches to pose 6 when hp is below a third of
        // maxHp: with maxHp 100, that means hp of 32 or less. Idle uses posX and posY, while other
        // poses keep the sprite's current position.
        switch (anim) {
            case 0:
                sprite.reset(anim, false, false, true, false, posX, posY); //待机
                if (hp < maxHp/3 ) { //如果血量小于maxHp/3
                    sprite.reset(6, false, false, true, false, posX, posY);
                }
                break;
            case 3:
            case 13:
                sprite.reset(anim, false, false, false, false, sprite.posX, sprite.posY);
                break;
            default:
                sprite.reset(anim, false, false, false, false, sprite.posX, sprite.posY);
                break;
        }

    }


    /**
     * Puts its result text in failReason whether it succeeds or fails. Starting with the requested
     * skill, it follows each entry's description2, parsed as the next-rank id. If any higher rank
     * is already known, it refuses. When the chain ends, it either replaces the known previous
     * rank in place or appends the skill. Example with chain A to B to C: learning A while B is
     * known is refused, and learning A with neither known walks to C and learns A.
     */
    public boolean learnSkill(int skillIndex) {
        Equipment skill = ItemTable.loadItem(2, skillIndex);

        if (GameUtil.containsShort((short) skillIndex, extraValues)) {
            failReason = "已经领悟" + skill.name;
            return false;
        }
        int nextSkillId = skillIndex;

        // 沿更高等级技能链查找，已学会更高等级时不可降级学习
        do {
            Equipment current = ItemTable.loadItem(2, nextSkillId);
            try {
                nextSkillId = Integer.parseInt(current.description2);
            } catch (Exception ex) {
                nextSkillId = -1;
            }
            if (nextSkillId < 0) {
                // evade of the requested skill, not of the chain element just loaded, names its
                // previous rank.
                short preSkillId = skill.evade;

                System.out.println("id = " + skill.id);
                System.out.println("name = " + skill.name);
                System.out.println("preSkillId = " + preSkillId);

                // 如果存在上一级技能
                if (preSkillId >= 0 && preSkillId < ItemTable.rowCount2) {
                    // 查找旧技能的位置
                    int i = GameUtil.indexOfShort(preSkillId, extraValues);
                    // 没有找到
                    if (i < 0) {
                        failReason = "请先学习上级技能";
                        return false;
                    }
                    // 找到，就替换技能
                    failReason = skill.name + "等级提升";
                    extraValues[i] = (short) skillIndex;
                    return true;
                }
                failReason = "习得" + skill.name;
                // 添加新等级的技能
                short[] newSkills = new short[extraValues.length + 1];
                GameUtil.copyArray(extraValues, 0, newSkills, 0, extraValues.length);
                newSkills[extraValues.length] = (short) skillIndex;
                extraValues = newSkills;
                return true;
            }
        } while (!GameUtil.hasShortValue(nextSkillId, extraValues));
        failReason = "不可降级学习";
        return false;
    }

    public Equipment chooseSkill (boolean isRemote) {
        // A remote hero picks a random skill from the filtered list; a local hero chooses through
        // the UI.
        Equipment[] skills = ItemTable.loadFilteredItems(2, extraValues, 12582912);
        if (isRemote) {
            int idx = GameUtil.randomBelow(skills.length);
            return skills[idx];
        }
        GameUi.setStatusText(null);
        return GameUi.chooseEquipment(skills, this);
    }

    public Equipment[] getSkillCards() {
        Equipment[] skills = new Equipment[extraValues.length];
        for (int i = 0; i < extraValues.length; i++) {
            // A -1 entry leaves null at the same index, so the result stays aligned with
            // extraValues.
            if (extraValues[i] == -1)
                continue;
            skills[i] = ItemTable.loadItem(2, extraValues[i]);
        }
        return skills;
    }

    public Equipment chooseItem(Entity selfSide, boolean isRemote) {

        // Items of types 0 and 2 are offered. A remote hero with a non-empty list picks at random;
        // otherwise the UI selection is used.
        Equipment[] items = Game.inventory.getItemsFiltered(new int[]{0, 2}, true, false);
        if (isRemote && items.length > 0) {
            int idx = GameUtil.randomRange(0, items.length - 1);
            return items[idx];
        }
        return GameUi.selectEquipment(items, this);
    }


    public boolean useItem(Commander cmd, Equipment useItem) {
        //能不能使用
        if (!canUseItem(useItem)) {
            return false;
        }

        boolean rt = false;

        // Category 1 items teach skillIndex and need materialCount of materialId in the type-1
        // inventory. Only a successful learn consumes the materials and the item. Any other item
        // is applied as an action effect. Stats are recalculated after any attempt that passed
        // canUseItem.
        if (useItem.category == 1) {
            Equipment item = ItemTable.loadItem(1, useItem.materialId);
            if (Game.inventory.getCount(1, useItem.materialId) < useItem.materialCount) {
                failReason = "需要" + item.name + useItem.materialCount + '个';
                GameUi.showToast(failReason);
                return false;
            }
            rt = learnSkill(useItem.skillIndex);
            GameUi.showToast(failReason);
            if (rt) {
                Game.inventory.removeItem(useItem.materialId, useItem.materialCount);
                Game.inventory.removeItem(useItem.id, 1); // 删除物品
            }
        } else {
            rt = applyActionEffect(cmd, useItem);
        }
        recalculateStats();
        return rt;
    }

    /**
     * 返回能力值
     */
    public int[] getStats() {
        // Fixed order of nine values shared with getItemLabels: luck and agility are divided by
        // 100, and the last entry is always 0 here.
        return new int[]{
            attackMin, attackMax, maxHp, maxMp,
            speedBase, luckBase / 100, hitRate, agility / 100, 0
        };
    }

    public Equipment getEquipAt(int i) {
        // Returns null for an empty slot. The index is not range-checked.
        if (equipSlots[i] < 0) {
            return null;
        }
        return ItemTable.loadItem(0, equipSlots[i]);
    }

    public Equipment[] getEquipCards() {
        Equipment[] equips = new Equipment[equipSlots.length];
        for (int i = 0; i < equipSlots.length; i++) {
            equips[i] = getEquipAt(i);
        }
        return equips;
    }

    /**
     * Returns the per-stat change in getStats order. Set bonuses are recomputed after the slot is
     * cleared, so removing a set part can also drop a bonus.
     */
    public int[] unequipSlot(int slot) {
        int[] oldStats = getStats();
        short oldEquip = equipSlots[slot];
        equipSlots[slot] = -1;
        //归还装备 (slots 4 and 5 hold the set bonus, which is not gear)
        if (oldEquip > -1 && slot < 4) {
            Game.inventory.addGear(oldEquip, 1);
        }
        applySetBonus();

        this.recalculateStats();

        int[] newStats = getStats();

        for (int i = 0; i < oldStats.length; i++) {
            newStats[i] -= oldStats[i];
        }
        return newStats;
    }

    /**
     * Previews equipping without changing any state. It compares newEquip's own bonuses with the
     * item in the slot given by its category, and an empty slot compares against a blank
     * Equipment. Old minAttack 5 and new 8 gives "+3"; no change gives "0". It returns null when
     * canPayCost rejects the item.
     */
    public String[] getItemLabels(Equipment newEquip) {
        // 检查使用等级
        if (!canPayCost(0, newEquip)) {
            return null;
        }

        // 装到这个槽
        int slot = newEquip.category;

        Equipment oldEquip = getEquipAt(slot);
        if (oldEquip == null) {
            oldEquip = new Equipment();
        }

        int[] oldStats = new int[] {
            oldEquip.minAttack, oldEquip.maxAttack, oldEquip.hpBonus,
            oldEquip.mpBonus, oldEquip.defenseBonus, oldEquip.critRate / 100,
            oldEquip.hitRate, oldEquip.dodgeRate / 100,
            oldEquip.resistances == null || oldEquip.resistances.length == 0?0: oldEquip.resistances[0]
        };

        int[] newStats = new int[] {
            newEquip.minAttack, newEquip.maxAttack, newEquip.hpBonus,
            newEquip.mpBonus, newEquip.defenseBonus, newEquip.critRate / 100,
            newEquip.hitRate, newEquip.dodgeRate / 100,
            newEquip.resistances == null || newEquip.resistances.length == 0?0:newEquip.resistances[0]
        };

        int[] u = new int[newStats.length];

        for (int i = 0; i < u.length; i++) {
            u[i] = newStats[i] - oldStats[i];
        }
        String[] labels = new String[u.length];

        for (int i = 0; i < labels.length; i++) {
            if (u[i] > 0)
                labels[i] = "+" + u[i];
            else
                labels[i] = "" + u[i];
        }
        return labels;
    }

    public Equipment[] getEquipCandidates(int slot) {
        Equipment[] gears = Game.inventory.getGearsMatching(new int[]{slot});
        Vector candidate = new Vector();
        Equipment gear = getEquipAt(slot);
        // Skips the item already in the slot, matched by id, and any gear the hero cannot pay for.
        for (int i = 0; i < gears.length; i++) {
            if ((gear != null && gear.id == gears[i].id) ||
                !canPayCost(0, gears[i])) {
                continue;
            }
            candidate.addElement(gears[i]);
        }
        Equipment[] candid = new Equipment[candidate.size()];
        for (int i = 0; i < candid.length; i++) {
            candid[i] = (Equipment) candidate.elementAt(i);
        }
        return candid;
    }

    /**
     * Returns the change in getStats order, or null when canPayCost rejects the new item. A null
     * item or one named "卸下" empties the slot.
     */
    public int [] equipItem(int slot, Equipment equip) {
        int[] oldStats = getStats();
        short oldEquip = equipSlots[slot];
        if (oldEquip > -1) {
            // 归还旧装备
            Game.inventory.addGear(oldEquip, 1);
        }

        // 装备新装备
        if ( equip == null || equip.name.equals("卸下")) {
            equipSlots[slot] = -1;
            applySetBonus();
        } else {
            if (!canPayCost(0, equip)) {
                return null;
            }
            equipSlots[slot] = equip.id;
            Game.inventory.removeGear(equip.id, 1);
            applySetBonus();
        }
        recalculateStats();

        int[] newStats = getStats();
        for (int i = 0; i < oldStats.length; i++) {
            newStats[i] -= oldStats[i];
        }
        return newStats;
    }

    /**
     * Recomputes set slots 4 and 5 from scratch. They are cleared first so old bonus ids are not
     * counted as worn parts. Each pass advances i by setParts.length - 1. A set with at least two
     * worn parts yields bonus id arms[i].id + parts - worn, so a 4-part set gives id+2 with 2 worn
     * and id with all 4 worn. A message appears only when the slots changed and at least one is
     * filled.
     */
    private void applySetBonus() {
        // 更新套装
        int basicPartIdx;
        int slotIdx = 4;
        short oldNecklace1 = equipSlots[4];
        short oldNecklace2 = equipSlots[5];

        //清空套装栏
        equipSlots[4] = -1;
        equipSlots[5] = -1;

        Equipment[] arms = Game.inventory.getArms();
        for (int i = 0; i < arms.length; i += arms[i].setParts.length - 2, ++i) {
            short partCount = GameUtil.countCommon(equipSlots, arms[i].setParts);
            if (partCount >= 2) {
                basicPartIdx = arms[i].id + arms[i].setParts.length - partCount;
                equipSlots[slotIdx] = (short) basicPartIdx;
                slotIdx++;
            }
        }

        // 套装有变化
        if ((oldNecklace1 != equipSlots[4] || oldNecklace2 != equipSlots[5] )
            &&
                ( equipSlots[4] != -1 || equipSlots[5] != -1 )
                ) {
            StringBuffer msg = new StringBuffer();
            msg.append(name).append(" 获得");
            if (equipSlots[4] != -1) {
                Equipment eq = ItemTable.loadItem(0, equipSlots[4]);
                msg.append("|").append(eq.name);
            }
            if (equipSlots[5] != -1) {
                Equipment eq = ItemTable.loadItem(0, equipSlots[5]);
                msg.append("|").append(eq.name);
            }
            GameUi.showMessage(Game.screenGraphics, msg.toString(), -1, 0);
        }
    }

    /**
     * Each refusal shows a toast. Items with usageKind 1 and category 3 are never usable.
     */
    public boolean canUseItem(Equipment item) {
        //无装备
        if (item == null) {
            return false;
        }

        if (item.usageKind == 1 && item.category == 3) {
            GameUi.showToast("无法使用");
            return false;
        }
        // 检查使用等级
        if (item.useLevel > level) {
            GameUi.showToast("使用级别不够");
            return false;
        }
        return true;
    }


    public boolean canPayCost(int paycostType, Equipment useItem) {
        // 检查花费
        if(!super.canPayCost(paycostType, useItem))
            return false;
        // Sets failReason on each refusal. For cost type 1, category-1 items are refused with the
        // level message. A dead hero may use only items whose revive flag is set.
        if(paycostType == 0){
            // An aura value of 0 means anyone may use the item. Otherwise it must equal
            // unitType plus 1.
            if (useItem.aura == 0 || useItem.aura - 1 == unitType ) { //指定角色有效
                // 有效
            } else {
                failReason = "不能使用";
                return false;
            }
        } else if( paycostType == 1 && useItem.category == 1){
            ItemTable.loadItem(2, useItem.skillIndex);
            failReason = "使用级别不够";
            return false;
        }
        if (!this.alive) {
            if (!useItem.revive) {
                failReason = "角色已经死亡";
                return false;
            }
        }
        //使用等级
        if (level < useItem.useLevel) {
            failReason = "使用级别不够";
            return false;
        }
        return true;
    }

    public int indexOfEquipped(int gearId) {
        // Returns a negative value when the gear is not worn, as learnSkill's use of indexOfShort
        // relies on.
        return GameUtil.indexOfShort(gearId, equipSlots);
    }


    /**
     * Sums expTable entries from the current level for the requested count, skipping indices past
     * the table, and passes the total to gainExp. Level 5 with levels 2 adds expTable[5] +
     * expTable[6]. The returned rt stays false.
     */
    public boolean useLevels(int levels) {
        boolean rt = false;
        int gainExp = 0;
        for (int i = 0; i < levels; i++) {
            if ((level + i) < Game.expTable.length) {
                gainExp += Game.expTable[level + i];
            }
        }
        gainExp(gainExp, false);
        return rt;
    }

    public boolean advanceTo(int targetLevel) {
        boolean rt = false;
        // Only raises the level; a target at or below the current level does nothing.
        int levelDiff = targetLevel - level;
        if (levelDiff > 0) {
            useLevels(levelDiff);
        }
        return rt;
    }

}
