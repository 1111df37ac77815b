/**
 * Holds one item's data as public fields and provides static helpers that upgrade the item with id
 * 95 and report how its stats changed. upgrade checks that item 95 is equipped by Game.heroes[0]
 * or held in Game.inventory, and refuses once Game.equipLevels[95] reaches 99. It then asks the
 * player to confirm a price from ItemTable.getTierValue, and tryUpgrade takes the gold and raises
 * that level. ItemTable.loadItem(0,95) is called once before tryUpgrade and once after, and
 * describeUpgrade diffs the two objects' getStats arrays into a '|'-separated line for the toast.
 * The no-argument constructor zeroes or nulls every field in its body except usable, which it sets
 * true; forSale and success start true from their initializers.
 */
public class Equipment {

    public byte category;
	public String name;
	public String description;
	public short itemId;
	public byte rarity;
	public byte tier;
	public byte slotType;
	public byte element;
	public short weight;
	public short buyPrice;
	public short recyclePrice;
	public short basePower;
	public short speed;
	public short magic;
	public short luck;
	public boolean equippable;
	public boolean stackable;
	public byte weightClass;
	public byte useLevel;
	public short hpBonus;
	public short mpBonus;
	public short attackBonus;
	public byte resist;
	public boolean wearableMale;
	public boolean wearableFemale;
	public boolean wearableMonk;
	public boolean wearableRanger;
	public boolean wearableAll;
	public String iconName;
    public short hitRate;
	public byte defense;
	public short minAttack;
	public short maxAttack;
	public short accuracy;
	public short[] skillIds;
	public String effectText;
	public byte fireRes;
	public byte iceRes;
	public byte windRes;
	public byte shockRes;
	public byte holyRes;
	public short critRate;
	public short evadeRate;
	public short[] effectIds;
	public short[] statusIds;
	public byte target;
	public short hpRegen;
	public short mpRegen;
	public short strBonus;
	public short vitBonus;
	public short agiBonus;
	public short intBonus;
	public String animName;
	public short spdBonus;
	public short lukBonus;
	public short dexBonus;
	public byte cooldown;
	public byte duration;
	public short chance;
	public byte count;
	public short extraA;
	public short extraB;
	public short extraC;
	public short extraD;
	public short extraE;
	public short extraF;
	public short extraG;
	public boolean noSwap;
	public boolean noDrop;
	public boolean noSell;
	public boolean noUse;
	public boolean noRecycle;
	public String iconFile;
	public String soundFile;
	public byte stat1;
	public byte stat2;
	public byte stat3;
	public byte stat4;
	public byte stat5;
	public byte stat6;
	public byte stat7;
	public byte stat8;
	public byte stat9;
	public byte stat10;
	public short maxDurability;
	public short durability;
	public short weightKg;
	public boolean isRare;
	public byte subType1;
	public byte subType2;
	public byte subType3;
	public byte subType4;
	public byte subType5;
	public short[] upgradeCosts;
	public short upgradeLimit;
	public short[] upgradeItems;
	public boolean isHidden;
	public byte itemKind;
	public short itemCount;
	public int lastIndex;
	public int lastCount;
	public boolean usable;
	
	public Equipment() {
        this.category = 0;
        this.name = null;
        this.description = null;
        this.itemId = 0;
        this.rarity = 0;
        this.tier = 0;
        this.slotType = 0;
        this.element = 0;
        this.weight = 0;
        this.buyPrice = 0;
        this.recyclePrice = 0;
        this.basePower = 0;
        this.speed = 0;
        this.magic = 0;
        this.luck = 0;
        this.equippable = false;
        this.stackable = false;
        this.weightClass = 0;
        this.useLevel = 0;
        this.hpBonus = 0;
        this.mpBonus = 0;
        this.attackBonus = 0;
        this.resist = 0;
        this.wearableMale = false;
        this.wearableFemale = false;
        this.wearableMonk = false;
        this.wearableRanger = false;
        this.wearableAll = false;
        this.iconName = null;
        this.hitRate = 0;
        this.defense = 0;
        this.minAttack = 0;
        this.maxAttack = 0;
        this.accuracy = 0;
        this.skillIds = null;
        this.effectText = null;
        this.fireRes = 0;
        this.iceRes = 0;
        this.windRes = 0;
        this.shockRes = 0;
        this.holyRes = 0;
        this.critRate = 0;
        this.evadeRate = 0;
        this.effectIds = null;
        this.statusIds = null;
        this.target = 0;
        this.hpRegen = 0;
        this.mpRegen = 0;
        this.strBonus = 0;
        this.vitBonus = 0;
        this.agiBonus = 0;
        this.intBonus = 0;
        this.animName = null;
        this.spdBonus = 0;
        this.lukBonus = 0;
        this.dexBonus = 0;
        this.cooldown = 0;
        this.duration = 0;
        this.chance = 0;
        this.count = 0;
        this.extraA = 0;
        this.extraB = 0;
        this.extraC = 0;
        this.extraD = 0;
        this.extraE = 0;
        this.extraF = 0;
        this.extraG = 0;
        this.noSwap = false;
        this.noDrop = false;
        this.noSell = false;
        this.noUse = false;
        this.noRecycle = false;
        this.iconFile = null;
        this.soundFile = null;
        this.stat1 = 0;
        this.stat2 = 0;
        this.stat3 = 0;
        this.stat4 = 0;
        this.stat5 = 0;
        this.stat6 = 0;
        this.stat7 = 0;
        this.stat8 = 0;
        this.stat9 = 0;
        this.stat10 = 0;
        this.maxDurability = 0;
        this.durability = 0;
        this.weightKg = 0;
        this.isRare = false;
        this.subType1 = 0;
        this.subType2 = 0;
        this.subType3 = 0;
        this.subType4 = 0;
        this.subType5 = 0;
        this.upgradeCosts = null;
        this.upgradeLimit = 0;
        this.upgradeItems = null;
        this.isHidden = false;
        this.itemKind = 0;
        this.itemCount = 0;
        this.lastIndex = 0;
        this.lastCount = 0;
        this.usable = true;
	}
	
	
	public static boolean upgrade() {


		// check if ring exists
		int heroSlot = Game.heroes[0].indexOfEquipped(95);
		int bagSlot = Game.inventory.indexOfGear(95);

		// not exist
		if (heroSlot < 0 && bagSlot < 0){
			GameUi.showToast("目前无此装备");
			return false;
		}

		// pop up alert  for upgrading
        if(Game.equipLevels[95] < 99){
            // The price is taken from the level before the increment, so the player pays the cost
            // of the current level and not the next one.
            int price = ItemTable.getTierValue(Game.equipLevels[95], Game.upgradeCostBase);
            String season1 = "升级该装备需要" + price + "金，是否升级？";
            // A true result from the confirmation page takes the upgrade path, and a false result
            // returns false without spending any gold.
            if (GameUi.scrollTextPage(Game.screenGraphics, season1, true)) {

                // This copy is loaded before tryUpgrade changes Game.equipLevels[95], so comparing
                // it with the copy loaded after spans exactly one level step.
                Equipment player_old_ring = ItemTable.loadItem(0,95);
                // upgrade ring

                boolean success = tryUpgrade(price);

                if (success){
                    Equipment player_new_ring = ItemTable.loadItem(0,95);
                    String result = describeUpgrade(player_old_ring, player_new_ring);
                    // The names and the stat lines are joined with '|', the same separator
                    // describeUpgrade puts between its entries.
                    GameUi.showToast("升级信息：|"+player_old_ring.name +"-->"+ player_new_ring.name+'|'+result);
                }
                else {
                    GameUi.showToast("未能升级");
                    return false;
                }

            } else {

                return false;
            }

        } else {
            GameUi.showToast("装备等级封顶，不可再升。");
            return false;
        }

		return true;
	}

	private static boolean tryUpgrade(int price) {
        // Gold is spent before the level changes, so when spendGold returns false the level stays
        // as it was and the caller shows the failure toast.
        if (!Game.inventory.spendGold(price)) {
            return false;
        }

        Game.equipLevels[95]++;

        return true;
    }

    /**
     * The order here (defense, useLevel, recyclePrice, minAttack, maxAttack) must match the label
     * array in describeUpgrade, because the two are paired by index. The byte and short values are
     * widened to int, so the differences taken later cannot wrap around.
     */
    public int[] getStats() {
        int count = 5;
        int stats[] = new int[count];
        stats[0] = defense;
        stats[1] = useLevel;
        stats[2] = recyclePrice;
        stats[3] = minAttack;
        stats[4] = maxAttack;
        return stats;
    }

    /**
     * Each new value minus its old value is written back into newStats, and the array is then used
     * only locally. For example, defense going from 5 to 8 gives the first label plus "+3". A drop
     * from 8 to 6 gives "-2", and no change gives "0" with no sign, because only positive results
     * get a '+'.
     */
    public static String describeUpgrade(Equipment old_ring, Equipment new_ring) {
        int[] oldStats = old_ring.getStats();
        int[] newStats = new_ring.getStats();

        String[] diffReadable = new String[]{
                "抗威力",
                "使用等级",
                "回收价钱",
                "最小攻击",
                "最大攻击",
        };

        StringBuffer readable = new StringBuffer("");

        for (int i= 0; i< oldStats.length; i++){
            newStats[i] = newStats[i] - oldStats[i];

            if (newStats[i] > 0){
                diffReadable[i] += "+" + newStats[i];
            } else {
                diffReadable[i] += newStats[i];
            }

            readable.append(diffReadable[i]);

            // The separator is skipped after the last entry, so five stats give four '|'
            // characters and no trailing one.
            if (i != oldStats.length-1){
                readable.append('|');
            }

        }

        return  readable.toString();
	}
    
    // Fields that ItemTable.buildItem fills from the item-table columns, or that are set at run time.
    public byte group, kind, effectKind, effectValue, aura, cost, range, grip, slot, tierKind, statusKind, statusMode,
            tierB, tierC, tierD, sizeTier, sizeClass, statPercent, weaponSubType, hits, animTiming,
            shakeMode, flashMode, bodyAnimId, variant, power, subType, subRank, stackLimit, hpPercent,
            grade, guard, footerA, footerB;
    public short id, requiredLevel, defenseBonus, dodgeRate, dodgeBonus, expBonus, reach, castFrames,
            spRecover, costType, crit, evade, hitBonus, shield, hpFlat, reserveB, skillIndex, materialId, materialCount,
            hpMax, mpMax, atkMax, ownedCount, buffSlot;
    public int turns, usageKind, rage;
    public boolean flag0, flag2, flag3, flag4, flag6, flag7, flag8, flag9, flag11, flag12, flag13, revive, skipTurn,
            resetPositions, alwaysListed, forSale = true, success = true;
    public short[] resistances, setParts, effects, extraEffects, ingredients;
    public String subtitle, description2, description3, attackText;
}
