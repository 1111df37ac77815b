/*
 * Keeps the player's side of the game: gold, two parallel id/count inventories (gear and items,
 * each capped at 99 per entry), and a fixed array of heroes whose first memberCount entries form
 * the party. During a battle, collectBattleDrops adds up gold, drop ids and per-hero killXP for
 * each defeated enemy; settleBattle then pays them out and reports them, and reset clears the gold
 * and drops before the next fight. Shop and menu code builds Equipment lists from the inventory,
 * and trade and useItem change gold and counts through addItem, removeItem, addGear and
 * removeGear. save and load write and read the same field order, while readState skips the
 * equivalent block and restores the starting inventory instead.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Several methods read Game.inventory rather than this, so they assume this object is that shared
 * inventory.
 */
public class Commander extends Entity
{

    /**
     * Current money; spendGold and trade change it through addGold, and settleBattle adds
     * pendingGold to it directly.
     */
    public int gold;
    public int getGold() {
        return this.gold;
    }
    /**
     * A negative amount subtracts; spendGold deducts this way.
     */
    public void addGold(int amount) {
        this.gold += amount;
    }
    /**
     * Returns true only when the full cost was deducted. When gold is short, a message is shown
     * and false is returned before any change to gold or to GameUi.canSkip.
     */
    public boolean spendGold(final int costAmount) {
        boolean deducted = false;

        if (getGold() < costAmount) {
            GameUi.showMessage(Game.screenGraphics, "您的金钱不足!", 10, 0);
            return deducted;
        }

        while(getGold() < costAmount) {
            GameUi.canSkip = false;
            if(!Game.promptRecharge()||!Game.recharge(2)) break;
            if(getGold()<costAmount) GameUi.showToast("金钱还是不足");
        }

        // Deducts only when the balance covers the cost, so gold cannot go below zero here.
        if (getGold()>= costAmount){
            addGold(- costAmount);
            deducted = true;
        }

        // Restores skipping for the UI before returning the result.
        GameUi.canSkip = true;
        return deducted;
    }



    /**
     * Adds the hero of this unitType to the party; calling it for a type already in the first
     * memberCount slots does nothing. The new hero starts enabled only while fewer than three
     * enabled members exist. members must have a free slot at index memberCount.
     */
    public void recruitMember(int unitType) {
        for(int i = 0; i < this.memberCount; ++i) {
            if (this.members[i].unitType == unitType) {
                return;
            }
        }
        if (this.getMembers(false).length<3){
            Game.heroes[unitType].enabled = true;
        }else{
            Game.heroes[unitType].enabled = false;
        }

        // slot starts as unitType itself and is replaced by the first index at or after
        // memberCount that holds this type; if none is found, the hero at index unitType is the
        // one swapped in.
        int slot = unitType;
        Game.roster.entries[unitType].inParty = true;
        Game.roster.entries[unitType].unlocked = true;
        // Swaps the chosen hero into index memberCount, just past the current party, so the
        // increment below takes it in. Example: types [0,2,1,3], memberCount 2, recruiting 3 finds
        // slot 3 and gives [0,2,3,1].
        if (unitType != this.members[this.memberCount].unitType) {
            for(int i = this.memberCount; i < this.members.length; ++i) {
                if (unitType == this.members[i].unitType) {
                    slot = (byte)i;
                    break;
                }
            }

            Hero tmp = this.members[this.memberCount];
            this.members[this.memberCount] = this.members[slot];
            this.members[slot] = tmp;
        }

        ++this.memberCount;

        //按类型排序队员
        for(int i = 0; i < this.memberCount; ++i) {
            for(int j = this.memberCount - 1; j > i; --j) {
                if (this.members[j].unitType < this.members[j - 1].unitType) {
                    Hero tmp = this.members[j];
                    this.members[j] = this.members[j - 1];
                    this.members[j - 1] = tmp;
                }
            }
        }
    }


    /**
     * Clears the roster's inParty flag even when the hero is not in the party, then closes the gap
     * and refreshes units.
     */
    public void dismissMember(short unitType) {
        int index = this.indexOfMember(unitType);
        Game.roster.entries[unitType].inParty = false;
        if (index < 0) {
            return;
        }

        Hero removed = this.members[index];

        // Shifts later members left by one and parks the removed hero at the last old party index,
        // now just outside the party, so the Hero object stays in members and recruitMember can
        // find it again.
        for(int i = index; i < this.memberCount - 1; ++i) {
            this.members[i] = this.members[i + 1];
        }

        this.members[this.memberCount - 1] = removed;
        --this.memberCount;
        this.refreshRoster();
    }

    /**
     * Item ids, each paired by index with itemCounts; gearIds pairs the same way with gearCounts.
     * Both pairs must be set by load or readState before use, because the constructor leaves them
     * null.
     */
    public short[] itemIds;
    public short[] gearIds;


    public short[] itemCounts;
    public short[] gearCounts;

    /**
     * Gold collected over the current battle; reset clears it, and settleBattle adds it to gold
     * and reports it.
     */
    public short pendingGold;
    /**
     * Ids of items and gear dropped in the current battle, duplicates kept; null until the first
     * drop or settle.
     */
    public short[] dropItemIds;
    public short[] dropGearIds;
    /**
     * Every recruitable hero; only the first memberCount entries are in the party.
     */
    public Hero[] members;
    public int memberCount;

    public Commander()
    {
        // Starting money for a new game; load overwrites it.
        this.gold = 2000;
        this.itemIds = null;
        this.itemCounts = null;
        this.gearIds = null;
        this.gearCounts = null;
        this.pendingGold = 0;
        this.dropItemIds = null;
        this.dropGearIds = null;
        this.members = null;
        this.memberCount = 0;
    }

    /**
     * Besides the base reset, throws away any battle rewards not yet settled.
     */
    public void reset(final int[][] array) {
        super.reset(array);
        this.pendingGold = 0;
        this.dropItemIds = null;
        this.dropGearIds = null;
    }

    /**
     * Records one defeated enemy: rolls its item and gear drops, adds its gold to pendingGold and
     * splits its experience into killXP. The merged arrays are sized for the worst case and then
     * cut down to the entries that actually dropped.
     */
    public void collectBattleDrops(final Pet pet, final Hero hero) {
        if (this.dropItemIds == null) {
            this.dropItemIds = new short[0];
        }

        int dropped = 0;
        short[] merged = new short[this.dropItemIds.length + pet.itemDrops.length];
        GameUtil.copyArray(this.dropItemIds, 0, merged, 0, this.dropItemIds.length);

        //按几率掉落物品
        for (int i = 0; i < pet.itemDrops.length; ++i) {
            // randomBelow(99) is compared with a per-entry chance, so a value of 0 never drops.
            // pet.itemDropChances must be at least as long as pet.itemDrops.
            if (GameUtil.randomBelow(99) < pet.itemDropChances[i]) {
                merged[this.dropItemIds.length + dropped++] = pet.itemDrops[i];
            }
        }

        // Shrinks the merged list to the old drops plus those that dropped this time.
        short[] buffer = new short[this.dropItemIds.length + dropped];
        this.dropItemIds = buffer;
        GameUtil.copyArray(merged, 0, buffer, 0, buffer.length);
        if (this.dropGearIds == null) {
            this.dropGearIds = new short[0];
        }

        dropped = 0;
        buffer = new short[this.dropGearIds.length + pet.gearDrops.length];
        GameUtil.copyArray(this.dropGearIds, 0, buffer, 0, this.dropGearIds.length);

        // Same roll for gear; pet.gearDropChances must be at least as long as pet.gearDrops.
        for(int i = 0; i < pet.gearDrops.length; ++i) {
            if (GameUtil.randomBelow(99) < pet.gearDropChances[i]) {
                buffer[this.dropGearIds.length + dropped++] = pet.gearDrops[i];
            }
        }

        int newLength = this.dropGearIds.length + dropped;
        this.dropGearIds = new short[newLength];
        GameUtil.copyArray(buffer, 0, this.dropGearIds, 0, newLength);

        //等级高于敌人时减少金钱
        int goldGain = pet.goldReward;
        // Gold is reduced in proportion to how far the party level exceeds the enemy level.
        // Example: goldReward 100, a gap of 2, penalty 10 gives 100 - 100*2*10/100 = 80. A large gap
        // can push it negative; settleBattle turns a negative total into 1.
        if (super.partyLevel > pet.level) {
            goldGain -= pet.goldReward * (super.partyLevel - pet.level) * Game.levelGoldPenalty / 100;
        }

        // The multiplier is applied after the level penalty, so 80 with multiplier 2 adds 160.
        goldGain *= Game.goldMultiplier;
        this.pendingGold += (short)goldGain;
        // Only living, enabled members share experience; the team must hold at least one of them
        // for the division below.
        Hero[] team = this.getMembers(true);

        int expGain = pet.exp * Game.expMultiplier;
        // The killer takes killerExpPercent of the total first, and the rest is split evenly, so
        // the killer also gets a share if it is on the team. Example: exp 50, multiplier 2 gives
        // 100; 30 percent gives the killer 30, and the other 70 split three ways gives 23 each,
        // with 1 lost to integer division.
        if (hero != null) {
            int killerShare = expGain * Game.killerExpPercent / 100;
            hero.killXP += killerShare;
            expGain -= killerShare;
        }

        int share = expGain / team.length;

        for(int i = 0; i < team.length; ++i) {
            team[i].killXP += share;
        }

    }

    /**
     * Pays out what collectBattleDrops gathered: shows and applies each living member's killXP,
     * adds pendingGold, and turns the drop ids into counted inventory entries. settleBattle leaves
     * pendingGold and the drop arrays as they are; reset clears them.
     */
    public void settleBattle() {
        if (this.dropGearIds == null) {
            this.dropGearIds = new short[0];
        }

        if (this.dropItemIds == null) {
            this.dropItemIds = new short[0];
        }

        Hero[] team = this.getMembers(true);
        StringBuffer text = new StringBuffer();

        int i;
        for(i = 0; i < team.length; ++i) {
            // A member at the last level of expTable whose exp equals its final value gains
            // nothing, and the dialog shows 0 for it.
            if (team[i].level >= Game.expTable.length - 1 && team[i].exp == Game.expTable[Game.expTable.length - 1]) {
                team[i].killXP = 0;
            }

            text.append(team[i].name);
            text.append("获得:");
            text.append(team[i].killXP);
            text.append('|');
        }

        // Experience is shown before it is applied, and killXP is cleared after gainExp so it
        // cannot be paid twice.
        GameUi.showOptionDialog(Game.screenGraphics, "战斗获得经验", text.toString());
        GameUi.waitBattleFrames(1);

        for(i = 0; i < team.length; ++i) {
            team[i].gainExp(team[i].killXP, true);
            team[i].killXP = 0;
        }

        text = new StringBuffer();
        // A negative total from the level penalty still pays 1 gold.
        if (this.pendingGold < 0) {
            this.pendingGold = 1;
        }

        if (this.pendingGold > 0) {
            this.gold += this.pendingGold;
            text.append("获得金钱:");
            text.append(this.pendingGold);
            text.append('|');
        }

        short[] allIds = GameUtil.sortedUnique(this.dropGearIds, false);
        short[] uniqueIds = GameUtil.sortedUnique(this.dropGearIds, true);
        short[] counts = new short[uniqueIds.length];

        // Counts how often each id in uniqueIds appears in allIds. Example: allIds [3,5,5] and
        // uniqueIds [3,5] give counts [1,2].
        for(int j = 0; j < allIds.length; ++j) {
            for(int k = 0; k < uniqueIds.length; ++k) {
                if (allIds[j] == uniqueIds[k]) {
                    ++counts[k];
                }
            }
        }

        for(int j = 0; j < uniqueIds.length; ++j) {
            text.append("获得:");
            // Gear names come from ItemTable.group0Strings and item names from group1Strings,
            // matching table ids 0 and 1 used by loadItem.
            text.append(ItemTable.group0Strings[uniqueIds[j]][0]);
            text.append('X');
            text.append(counts[j]);
            text.append('|');
            this.addGear(uniqueIds[j], counts[j]);
        }

        allIds = GameUtil.sortedUnique(this.dropItemIds, false);
        uniqueIds = GameUtil.sortedUnique(this.dropItemIds, true);
        counts = new short[uniqueIds.length];

        for(int j = 0; j < allIds.length; ++j) {
            for(int k = 0; k < uniqueIds.length; ++k) {
                if (allIds[j] == uniqueIds[k]) {
                    ++counts[k];
                }
            }
        }

        for(int j = 0; j < uniqueIds.length; ++j) {
            text.append("获得:");
            text.append(ItemTable.group1Strings[uniqueIds[j]][0]);
            text.append('X');
            text.append(counts[j]);
            text.append('|');
            this.addItem(uniqueIds[j], counts[j]);
        }

        // The reward dialog is skipped when there was no gold, gear or item.
        if (text.length() > 0) {
            GameUi.showOptionDialog(Game.screenGraphics, "战斗奖励", text.toString());
        }

        GameUi.waitBattleFrames(1);
    }

    /**
     * Sets partyLevel to the integer mean rank of enabled members, for example ranks 5, 6 and 8
     * give 6. With no enabled member, partyLevel keeps its old value.
     */
    public void updateAverageLevel()
    {
        final Hero[] 队员List = this.getMembers(false);
        if (队员List.length == 0) {
            return;
        }
        int total = 0;
        for (int i = 0; i < 队员List.length; i++) {
            total += 队员List[i].rank;
            if (队员List[i].unitType != 0) {
            }
        }
        partyLevel = total / 队员List.length;
    }

    /**
     * Builds the list from the first memberCount heroes of Game.inventory, keeping enabled ones
     * and, if livingOnly, only those alive. It also stores the list length in activeCount as a
     * side effect.
     */
    public Hero[] getMembers(final boolean livingOnly)
    {
        final Vector members = new Vector(4);
        for (int i = 0; i < memberCount; i++)
        {
            if (!Game.inventory.members[i].enabled) {
                continue;
            }
            if (!livingOnly || Game.inventory.members[i].alive) {
                members.addElement(Game.inventory.members[i]);
            }
        }
        final Hero[] arr = new Hero[members.size()];
        for (int j = 0; j < members.size(); ++j) {
            arr[j] = (Hero)members.elementAt(j);
        }

        this.activeCount = (short)arr.length;
        //交换前两名队员
        if(this.activeCount>=2)
        {
            final Hero first= arr[0];
            arr[0] = arr[1];
            arr[1] = first;
        }

        return arr;
    }
    /**
     * units is the enabled party in getMembers order; the UI party index is 1 when it has at least
     * two members and 0 otherwise.
     */
    public void refreshRoster()
    {
        this.units = this.getMembers(false);
        if (this.units.length >= 2) {
            GameUi.setPartyIndex(1);
        }
        else {
            GameUi.setPartyIndex(0);
        }
    }
    /**
     * Offers the units that have not acted and can use the given action. Returns null when none
     * qualify or when the selection is cancelled or empty.
     */
    public BattleUnit pickMember(final int action) {
        final Vector vector = new Vector(3);
        for (int i = 0; i < this.units.length; ++i) {
            if (!this.units[i].hasActed && this.units[i].canUseAction(action)) {
                vector.addElement(this.units[i]);
            }
        }
        final BattleUnit[] array = new BattleUnit[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            array[j] = (BattleUnit)vector.elementAt(j);
        }
        if (vector.size() <= 0) {
            return null;
        }

        GameUi.setStatusText("选择出手人物");
        final BattleUnit[] array2 = GameUi.selectUnits(array, 1, false);
        if (array2 == null) {
            return null;
        }
        if (array2.length > 0) {
            return array2[0];
        }
        return null;
    }

    /**
     * Adds to an existing entry or appends a new one; counts are clamped to 0..99 and a
     * non-positive amount is ignored.
     */
    public void addItem(final int itemId, final int amount) {
        if (amount <= 0) {
            return;
        }
        for (int i = 0; i < this.itemIds.length; ++i) {
            if (itemId == this.itemIds[i]) {
                this.itemCounts[i] += (short)amount;
                this.itemCounts[i] = (short)GameUtil.clamp(this.itemCounts[i], 0, 99);
                return;
            }
        }
        // The new entry goes at the end, so entry order is the order of first acquisition.
        final short[] array = new short[this.itemIds.length + 1];
        final short[] array2 = new short[array.length];
        GameUtil.copyArray(this.itemCounts, 0, array2, 0, this.itemCounts.length);
        array2[array.length - 1] = (short)amount;
        array2[array.length - 1] = (short)GameUtil.clamp(array2[array.length - 1], 0, 99);
        GameUtil.copyArray(this.itemIds, 0, array, 0, this.itemIds.length);
        array[array.length - 1] = (short)itemId;
        this.itemIds = array;
        this.itemCounts = array2;
        //物品 70~77 记录到收集标记
        if (itemId >= 70 && itemId <= 77 && amount > 0 && (Game.collectedFlags & 1 << itemId - 70) == 0x0) {
            final int bit = itemId - 70;
            Game.collectedFlags |= (short)(1 << bit);
        }
    }

    /**
     * Subtracts without a lower bound; once the count is zero or less, the entry is removed and
     * later entries move up one. An id that is not held is ignored.
     */
    public void removeItem(final int itemId, final int amount) {
        for (int i = 0; i < this.itemIds.length; ++i) {
            if (itemId == this.itemIds[i]) {
                this.itemCounts[i] -= (short)amount;
                if (this.itemCounts[i] <= 0) {
                    for (int j = i; j < this.itemIds.length - 1; ++j) {
                        this.itemIds[j] = this.itemIds[j + 1];
                        this.itemCounts[j] = this.itemCounts[j + 1];
                    }
                    // Shortened copies drop the duplicated last slot left by the shift.
                    final short[] array = new short[this.itemIds.length - 1];
                    final short[] array2 = new short[array.length];
                    GameUtil.copyArray(this.itemCounts, 0, array2, 0, array2.length);
                    GameUtil.copyArray(this.itemIds, 0, array, 0, array.length);
                    this.itemCounts = array2;
                    this.itemIds = array;
                    return;
                }
                return;
            }
        }
    }

    /**
     * Same rules as addItem, except that negative gear ids are also rejected and no collection
     * flag is set.
     */
    public void addGear(final int gearId, final int amount) {
        if (amount <= 0 || gearId < 0) {
            return;
        }
        for (int i = 0; i < this.gearIds.length; ++i) {
            if (gearId == this.gearIds[i]) {
                this.gearCounts[i] += (short)amount;
                this.gearCounts[i] = (short)GameUtil.clamp(this.gearCounts[i], 0, 99);
                return;
            }
        }
        final short[] array = new short[this.gearIds.length + 1];
        final short[] array2 = new short[array.length];
        GameUtil.copyArray(this.gearCounts, 0, array2, 0, this.gearCounts.length);
        array2[array.length - 1] = (short)amount;
        array2[array.length - 1] = (short)GameUtil.clamp(array2[array.length - 1], 0, 99);
        GameUtil.copyArray(this.gearIds, 0, array, 0, this.gearIds.length);
        array[array.length - 1] = (short)gearId;
        this.gearIds = array;
        this.gearCounts = array2;
    }

    /**
     * Same rules as removeItem, applied to the gear arrays.
     */
    public void removeGear(final short gearId, final int amount) {
        for (int i = 0; i < this.gearIds.length; ++i) {
            if (gearId == this.gearIds[i]) {
                this.gearCounts[i] -= (short)amount;
                if (this.gearCounts[i] <= 0) {
                    for (int j = i; j < this.gearIds.length - 1; ++j) {
                        this.gearIds[j] = this.gearIds[j + 1];
                        this.gearCounts[j] = this.gearCounts[j + 1];
                    }
                    final short[] array = new short[this.gearIds.length - 1];
                    final short[] array2 = new short[array.length];
                    GameUtil.copyArray(this.gearCounts, 0, array2, 0, array2.length);
                    GameUtil.copyArray(this.gearIds, 0, array, 0, array.length);
                    this.gearCounts = array2;
                    this.gearIds = array;
                    return;
                }
                return;
            }
        }
    }

    /**
     * kind 0 looks in gear and kind 1 in items; any other kind or an id not held returns 0.
     */
    public int getCount(final int kind, final int id) {
        if (kind == 0) {
            for (int i = 0; i < this.gearIds.length; ++i) {
                if (this.gearIds[i] == id) {
                    return this.gearCounts[i];
                }
            }
        }
        else if (kind == 1) {
            for (int j = 0; j < this.itemIds.length; ++j) {
                if (this.itemIds[j] == id) {
                    return this.itemCounts[j];
                }
            }
        }
        return 0;
    }

    /**
     * Index in the gear (kind 0) or item (kind 1) list, found by GameUtil.indexOfShort.
     */
    public int indexOfItem(final int kind, final int id) {
        short[] array = null;
        if (kind == 0) {
            array = this.gearIds;
        }
        else if (kind == 1) {
            array = this.itemIds;
        }
        return GameUtil.indexOfShort(id, array);
    }


    public int indexOfGear(final int id) {
        return this.indexOfItem(0, id);
    }

    /**
     * With owned true, returns the held count; otherwise the room left under the 99 cap, so
     * holding 40 gives 59. The labeled break leaves both the loop and the switch once the id is
     * found.
     */
    public int getStock(final int id, final int kind, final boolean owned) {
        short count = 0;
        search: {
            switch (kind) {
                case 0: {
                    for (int i = 0; i < this.gearIds.length; ++i) {
                        if (id == this.gearIds[i]) {
                            count = this.gearCounts[i];
                            break search;
                        }
                    }
                    break;
                }
                case 1: {
                    for (int j = 0; j < this.itemIds.length; ++j) {
                        if (id == this.itemIds[j]) {
                            count = this.itemCounts[j];
                            break search;
                        }
                    }
                    break;
                }
            }
        }
        if (owned) {
            return count;
        }
        return 99 - count;
    }

    /**
     * Writes, in order: item count and id/count pairs, gear count and pairs, gold as an int,
     * memberCount as a byte, then a unitType byte and the saved state for every entry of members,
     * not only the party. load must read the same order, and IO errors are silently dropped.
     */
    public void save(final DataOutputStream dataOutputStream)
    {
        try
        {
            dataOutputStream.writeShort(this.itemIds.length);
            for (int i = 0; i < this.itemIds.length; ++i) {
                dataOutputStream.writeShort(this.itemIds[i]);
                dataOutputStream.writeShort(this.itemCounts[i]);
            }
            dataOutputStream.writeShort(this.gearIds.length);
            for (int j = 0; j < this.gearIds.length; ++j) {
                dataOutputStream.writeShort(this.gearIds[j]);
                dataOutputStream.writeShort(this.gearCounts[j]);
            }
            dataOutputStream.writeInt(this.gold);
            dataOutputStream.writeByte(this.memberCount);
            for (int k = 0; k < this.members.length; ++k) {
                dataOutputStream.writeByte(this.members[k].unitType);
            }
            for (int j = 0; j < this.members.length; ++j) {
                this.members[j].save(dataOutputStream);
            }
        }
        catch (IOException ignored) {}
    }
    /**
     * Reads the save layout back. It expects exactly four member entries and binds each slot to
     * the shared Game.heroes object of its unitType before loading that hero's state.
     */
    public void load(final DataInputStream dataInputStream)
    {
        try
        {
            this.itemIds = new short[dataInputStream.readShort()];
            this.itemCounts = new short[this.itemIds.length];
            for (int i = 0; i < this.itemIds.length; ++i) {
                this.itemIds[i] = dataInputStream.readShort();
                this.itemCounts[i] = dataInputStream.readShort();
            }
            this.gearIds = new short[dataInputStream.readShort()];
            this.gearCounts = new short[this.gearIds.length];
            for (int j = 0; j < this.gearIds.length; ++j) {
                this.gearIds[j] = dataInputStream.readShort();
                this.gearCounts[j] = dataInputStream.readShort();
            }
            this.gold = dataInputStream.readInt();
            // memberCount and the unitTypes are read as signed bytes, matching the byte writes in
            // save.
            this.memberCount = dataInputStream.readByte();
            final short[] array = new short[4];
            for (int k = 0; k < array.length; ++k) {
                array[k] = dataInputStream.readByte();
            }
            this.members = new Hero[4];
            for (int k = 0; k < this.members.length; ++k) {
                this.members[k] = Game.heroes[array[k]];
                this.members[k].loadState(dataInputStream);
            }
        }
        catch (IOException ignored) {}
    }
    /**
     * Reads the base state, then consumes this class's block without using it: a short, then four
     * short-prefixed blocks of which twice the count in bytes is skipped. The inventory is reset
     * to copies of the Game starting lists and the party to one member.
     */
    public void readState(final DataInputStream dataInputStream)
    {
        super.readState(dataInputStream);
        try
        {
            dataInputStream.readShort();
            dataInputStream.skip(2 * dataInputStream.readShort());
            dataInputStream.skip(2 * dataInputStream.readShort());
            // Copies keep later add and remove calls from changing the Game starting arrays.
            this.itemIds = GameUtil.cloneShortArray(Game.initialItemIds);
            this.itemCounts = GameUtil.cloneShortArray(Game.initialItemCounts);
            dataInputStream.skip(2 * dataInputStream.readShort());
            dataInputStream.skip(2 * dataInputStream.readShort());
            this.gearIds = GameUtil.cloneShortArray(Game.initialGearIds);
            this.gearCounts = GameUtil.cloneShortArray(Game.initialGearCounts);
            this.memberCount = 1;
        }
        catch (IOException ignored) {}
    }

    /**
     * Searches only the party slots and returns -1 when the type is not in the party.
     */
    public int indexOfMember(final short unitType) {
        int index = -1;
        for (int i = 0; i < this.memberCount; ++i) {
            if (this.members[i].unitType == unitType) {
                index = i;
                break;
            }
        }
        return index;
    }



    /**
     * True when the id is in range for its table and the player has it: gear counts if any hero
     * has it among its equip slots or the inventory holds at least one, items only if held.
     */
    public boolean canUse(final int kind, final int id)
    {
        if (kind != 0 && kind != 1) {
            return false;
        }
        if (kind == 0 && (id < 0 || id >= ItemTable.rowCount0)) {
            return false;
        }
        // For kind 1, the id must be a row of item table 1.
        if (kind == 1 && (id < 0 || id >= ItemTable.rowCount1)) {
            return false;
        }
        if (kind == 0) {
            for (int i = 0; i < Game.heroes.length; ++i) {
                if (GameUtil.hasShortValue(id, Game.heroes[i].getEquipSlots())) {
                    return true;
                }
            }
            final int index = GameUtil.indexOfShort(id, Game.inventory.gearIds);
            if (index >= 0 && Game.inventory.gearCounts[index] > 0) {
                return true;
            }
        }
        if (kind == 1) {
            final int index = GameUtil.indexOfShort(id, Game.inventory.itemIds);
            if (index >= 0 && Game.inventory.itemCounts[index] > 0) {
                return true;
            }
        }
        return false;
    }






//===============================================================买卖
    public Equipment[] getGearsMatching(final int[] types) {
        final Vector vector = new Vector();
        for (int i = 0; i < this.gearIds.length; ++i) {
            final Equipment loadItem = ItemTable.loadItem(0, this.gearIds[i]);
            loadItem.ownedCount = this.gearCounts[i];
            for (int j = 0; j < types.length; ++j) {
                if (types[j] == loadItem.category) {
                    vector.addElement(loadItem);
                    break;
                }
            }
        }
        return this.toArray(vector);
    }

    private Equipment[] toArray(final Vector vector) {
        final Equipment[] array = new Equipment[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (Equipment)vector.elementAt(i);
        }
        return array;
    }

    /**
     * Lists every row of gear table 0 with category 4, owned or not, and prints each index to
     * standard output while scanning.
     */
    public Equipment[] getArms() {
        final Vector vector = new Vector();
        System.out.println("ARM_COUNT= "+ItemTable.rowCount0);
        for (int i = 0; i < ItemTable.rowCount0; ++i) {
            System.out.println("i = "+i);
            final Equipment loadItem = ItemTable.loadItem(0, i);
            if (loadItem.category == 4) {
                vector.addElement(loadItem);
            }
        }
        return this.toArray(vector);
    }

    /**
     * Keeps an owned item when it passes all three filters: includeAll, a category other than 0
     * and 2, or alwaysListed; then includeType3 or a category other than 3; and finally a category
     * found in types.
     */
    public Equipment[] getItemsFiltered(final int[] types, final boolean includeAll, final boolean includeType3) {
        final Vector vector = new Vector();
        for (int i = 0; i < this.itemIds.length; ++i) {
            final Equipment loadItem = ItemTable.loadItem(1, this.itemIds[i]);
            if (includeAll || (loadItem.category != 0 && loadItem.category != 2) || loadItem.alwaysListed) {
                if (includeType3 || loadItem.category != 3) {
                    loadItem.ownedCount = this.itemCounts[i];
                    //当前物品为允許購買/販賣的物品類型
                    if (GameUtil.indexOfInt(loadItem.category, types) >= 0) {
                        vector.addElement(loadItem);
                    }
                }
            }
        }
        return this.toArray(vector);
    }

    /**
     * Selling credits gold before removing stock and does not check how much is held; buying goes
     * through spendGold and returns false when it fails. The message shows the total, unit price
     * times amount.
     */
    public boolean trade(final Equipment equipment, final boolean selling, final int amount)
    {
        // Buying divides the list price by Game.discount; selling uses the fixed recycle price.
        // Example: price 300 with factor 3 gives 100 per unit.
        final int unitPrice = selling ? equipment.recyclePrice : (equipment.buyPrice / Game.discount);

        final byte tableId = equipment.group;
        final Commander inventory = Game.inventory;
        if (selling) {
            inventory.addGold(amount * unitPrice);
            if (tableId == 0) {
                inventory.removeGear(equipment.id, amount);
            }
            else {
                inventory.removeItem((int) equipment.id, amount);
            }
            GameUi.showMessage(Game.screenGraphics, new StringBuffer().append("\u552e\u51fa#1").append(equipment.name).append("#0").append(amount).append("\u4e2a!|\u83b7\u5f97#1").append(unitPrice * amount).append("#0\u94b1!").toString(), 20, 0);
        }
        else {
            if (!inventory.spendGold(amount * unitPrice)) {
                return false;
            }
            if (tableId == 0) {
                inventory.addGear((int) equipment.id, amount);
            }
            else {
                inventory.addItem(equipment.id, amount);
            }
            // In combat, one battle frame passes before the purchase message.
            if (Battle.inCombat) {
                GameUi.waitBattleFrames(1);
            }
            GameUi.showMessage(Game.screenGraphics, new StringBuffer().append("\u83b7\u5f97#1").append(equipment.name).append("#0").append(amount).append("\u4e2a!").toString(), 20, 0);
        }
        return true;
    }


    /**
     * Unlike getMembers, returns the party in slot order with disabled and dead members included.
     */
    public Hero[] getMembersArray() {
        final Hero[] array = new Hero[Game.inventory.memberCount];
        for (int i = 0; i < array.length; ++i) {
            array[i] = Game.inventory.members[i];
        }
        return array;
    }

    /**
     * A subType 2 item targets the whole party and any other item targets one chosen hero, which
     * must be alive unless the item revives. One unit is used up only when the item has an effect
     * on at least one target; a cancelled pick returns false without using anything.
     */
    public boolean useItem(final Equipment equipment) {
        Hero[] targets = null;
        if (equipment.subType == 2) {
            targets = Game.inventory.getMembersArray();
        }
        else {
            final Hero pickCharacter = GameUi.pickCharacter();
            if (pickCharacter != null && !equipment.revive && !pickCharacter.alive) {
                GameUi.showMessage(Game.screenGraphics, new StringBuffer().append(pickCharacter.name).append("已经阵亡").toString(), 15, 0);
                return false;
            }
            if (pickCharacter != null) {
                targets = new Hero[] { pickCharacter };
            }
        }
        if (targets != null && targets.length > 0) {
            // HP and MP before use let drawStatsTable show the change for each target.
            final int[] oldHp = new int[targets.length];
            final int[] oldMp = new int[targets.length];

            boolean applied = false;
            for (int i = 0; i < targets.length; ++i) {
                oldHp[i] = targets[i].hp;
                oldMp[i] = targets[i].mp;
                if (targets[i].useItem(Game.inventory, equipment)) {
                    applied = true;
                }
            }
            if (!applied) {
                // When no target was affected, the first target's failReason is shown.
                GameUi.showMessage(Game.screenGraphics, targets[0].failReason, -1, 0);
                return false;
            }
            GameUi.drawStatsTable( targets, oldHp, oldMp);
            Game.inventory.removeItem(equipment.id, 1);
            return true;
        }
        return false;
    }

    /**
     * Full heal for every party member, whether enabled or not.
     */
    public void restoreParty() {
        for (int i = 0; i < this.memberCount; ++i) {
            this.members[i].fullHeal();
        }
    }

    public void reviveParty() {
        for (int i = 0; i < this.memberCount; ++i) {
            this.members[i].revive();
        }
    }
}
