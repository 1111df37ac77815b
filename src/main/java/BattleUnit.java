/*
 * Models one combatant's battle state and turn logic: stats loaded from a binary record, status
 * effects, timed buffs, attacks, skills and items, and the per-frame drawing of its sprites and
 * floating damage numbers. Stats pass through three tiers: base fields from load, an intermediate
 * tier that refreshHealth rebuilds with applyBaseStats plus applyBuff for each buff, and effective
 * fields copied by refreshDerivedStats, which the combat formulas read. A turn runs
 * beginBattleTurn, then performTurn, which drives runActionLoop through the subclass's
 * chooseAction until an action succeeds, then counts down burn, freeze and confusion. Actions pace
 * their animation with GameUi.waitBattleFrames and share the static burnPower and
 * Battle.currentSession.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply the decisions and animations through chooseAction, chooseSkill, chooseItem,
 * onAttackFinished and playAnimation; Hero and Pet get special cases below through instanceof
 * checks.
 */
public abstract class BattleUnit
{
   /**
    * Picks the row of skillSlots and damageTextTimers when a Hero attacks, so a Hero's value must
    * lie in 0..3 or attackTarget throws.
    */
   public short unitType;
   
   public String name;
   public String spriteName;
   /**
    * Which field plays which tier is set only by applyBaseStats and refreshDerivedStats, e.g.
    * baseAttackMin to attackMin to minDamage, and baseCritDamage to critDamage to iceDuration;
    * follow those two methods, not the field names.
    */
   public int baseMaxHp;
   /**
    * Current HP; refreshDerivedStats clamps it to 0..maxHp, and refreshHealth rescales it when
    * buffs raise maxHp.
    */
   public int hp;
   public int maxHp;
   public int baseMaxMp;
   public int mp;
   public int maxMp;
   public int baseMaxRage;
   public int rage;
   public int maxRage;
   public int baseAttackMin;
   public int minDamage;
   public int attackMin;
   public int baseAttackMax;
   public int maxDamage;
   public int attackMax;
   public int baseSpeed;
   public int speed;
   public int speedBase;
   public int baseAgility;
   public int dodgeRate;
   public int agility;
   public int baseLuck;
   public int luck;
   public int luckBase;
   public short baseHitRate;
   public short hitChance;
   public short hitRate;
   public short baseCritRate;
   public short damageReduction;
   public short critRate;
   public short evadeBase;
   public short baseTurnCost;
   public short turnCost;
   public short rageGain;
   /**
    * Rebuilt by applyBaseStats as rageGain plus speedBase / turnCost.
    */
   public short turnProgress;
   public short baseCounter;
   public short counter;
   public short counterBase;
   public short baseCritDamage;
   public short iceDuration;
   public short critDamage;
   public short baseDodge;
   public short iceResist;
   public short dodge;
   public short baseFireResist;
   public short burnChance;
   public short fireResist;
   public short baseWindResist;
   public short windResist;
   public short windResistEffective;
   public short baseShockResist;
   public short shockResist;
   public short shockEffective;
   public short baseMindResist;
   public short confusionChance;
   public short confusionTurns;
   public short baseConfuseResist;
   public short confuseDuration;
   public short confuseEffective;
   public short baseStunResist;
   public short stunResist;
   public short stunEffective;
   public short baseLevel;
   public short level;
   /**
    * Read as an unsigned short by load, so a loaded value lies in 0..65535.
    */
   public int exp = 0;
   public short[] extraValues = new short[0];
   public String iconName;
   public short targetSlot = -1;
   public short width;
   public short height;
   /**
    * Logical on-screen position; attacks move sprite.posX and sprite.posY instead, so these stay
    * put and serve as the home spot.
    */
   public short posX = 20;
   public short posY = 20;
   public String counterLine;
   public short triggerMode;
   public short triggerChance;
   public boolean mirrored;
   public AnimSprite sprite;
   public AnimSprite bodyAnim;
   public AnimSprite effectAnim;
   public AnimSprite hitEffect;
   /**
    * Cleared at the start of beginBattleTurn and set when performTurn finishes.
    */
   public boolean hasActed;
   public boolean effectVisible;
   public boolean alive = true;
   public boolean inBattle = false;
   public boolean criticalHit;
   /**
    * The three status counters count remaining turns; a positive value means the status is active,
    * and performTurn lowers each by one per turn.
    */
   public short confusedTurns;
   public short burnTurns;
   public short frozenTurns;
   /**
    * -1 means no status; applyEffectsFromItem stores the item's tierB here.
    */
   public short lastStatusId;
   /**
    * Set on the victim by applyHit or applySkillHit and read by drawFloatingText to show dodge
    * text instead of a number; runActionLoop clears it on every unit after each action.
    */
   private boolean missed;
   /**
    * Signed HP change last recorded for this unit: negative for damage, positive for healing;
    * attackTarget overwrites it with each partial hit.
    */
   private int lastDamage;
   /**
    * Frames left to show the single floating number; takeDamage sets it to 5 and drawFloatingText
    * lowers it by one per draw.
    */
   public int hitFlashTimer = 0;
   public String failReason;
   /**
    * Frame indices of the attack sprite at which a Hero's normal attack lands each partial hit,
    * one row per unitType; row 0 has four hits, the others one hit at frame 0.
    */
   private final int[][] skillSlots = { { 3, 9, 12, 16 }, { 0 }, { 0 }, { 0 } };
   // countdown timers for the floating damage numbers, one per hit frame
   private int[][] damageTextTimers = { { 0, 0, 0, 0 }, { 0 }, { 0 }, { 0 } };
   private final int cooldownLimit = 3;
   /**
    * Static, so it is shared by every unit: the most recent burn applied anywhere sets the
    * per-tick burn damage for all burning units.
    */
   public static int burnPower = 0;
   public final byte kindOne = 1;
   public final byte kindTwo = 2;
   public final byte kindThree = 3;
   public final byte kindFour = 3;
   /**
    * Timed or permanent buffs packed in the first buffCount slots; addBuff silently drops new ones
    * once all 24 are used.
    */
   Equipment[] buffs = new Equipment[24];
   public int buffCount = 0;

   public BattleUnit() {}
   
   /**
    * Copies identity, layout, level, exp and base stats, but not current HP, MP, rage, the
    * intermediate or effective tiers, statuses or buffs, so call init (or recalculateStats and
    * fullHeal) before battle. Only sprite is duplicated; bodyAnim, effectAnim and hitEffect are
    * left null here.
    */
   public BattleUnit(BattleUnit paramUnit)
   {
      this.name = paramUnit.name;
      this.spriteName = paramUnit.spriteName;
      this.unitType = paramUnit.unitType;
      this.iconName = paramUnit.iconName;
      this.targetSlot = paramUnit.targetSlot;
      this.extraValues = GameUtil.cloneShortArray(paramUnit.extraValues);
      if (paramUnit.sprite != null) {
         this.sprite = paramUnit.sprite.duplicate();
      }
      this.level = paramUnit.level;
      this.exp = paramUnit.exp;
      this.counterLine = paramUnit.counterLine;
      this.triggerMode = paramUnit.triggerMode;
      this.triggerChance = paramUnit.triggerChance;
      this.width = paramUnit.width;
      this.height = paramUnit.height;
      this.posX = paramUnit.posX;
      this.posY = paramUnit.posY;
      this.baseAttackMin = paramUnit.baseAttackMin;
      this.baseAttackMax = paramUnit.baseAttackMax;
      this.baseSpeed = paramUnit.baseSpeed;
      this.baseAgility = paramUnit.baseAgility;
      this.baseLuck = paramUnit.baseLuck;
      this.baseMaxHp = paramUnit.baseMaxHp;
      this.baseMaxMp = paramUnit.baseMaxMp;
      this.baseMaxRage = paramUnit.baseMaxRage;
      this.baseHitRate = paramUnit.baseHitRate;
      this.baseCritRate = paramUnit.baseCritRate;
      this.evadeBase = paramUnit.evadeBase;
      this.rageGain = paramUnit.rageGain;
      this.baseTurnCost = paramUnit.baseTurnCost;
      this.baseCounter = paramUnit.baseCounter;
      this.baseCritDamage = paramUnit.baseCritDamage;
      this.baseDodge = paramUnit.baseDodge;
      this.baseFireResist = paramUnit.baseFireResist;
      this.baseWindResist = paramUnit.baseWindResist;
      this.baseShockResist = paramUnit.baseShockResist;
      this.baseMindResist = paramUnit.baseMindResist;
      this.baseConfuseResist = paramUnit.baseConfuseResist;
      this.baseStunResist = paramUnit.baseStunResist;
   }
   
   /**
    * Reads one unit record in fixed field order. Any IOException is swallowed, so a truncated
    * stream leaves the later fields at their previous values. The record carries no max MP or max
    * rage; baseMaxMp and baseMaxRage keep whatever they held.
    */
   public void load(DataInputStream paramDataInputStream)
   {
      try
      {
         this.name = paramDataInputStream.readUTF();
         this.spriteName = paramDataInputStream.readUTF();
         this.unitType = paramDataInputStream.readShort();
         // A short read only to stay aligned with the record layout; its value is discarded.
         paramDataInputStream.readShort();
         
         this.baseAttackMin = paramDataInputStream.readInt();
         this.baseAttackMax = paramDataInputStream.readInt();
         this.baseSpeed = paramDataInputStream.readInt();
         this.baseAgility = paramDataInputStream.readInt();
         this.baseLuck = paramDataInputStream.readInt();
         this.baseMaxHp = paramDataInputStream.readInt();
         // Another discarded short kept only for alignment.
         paramDataInputStream.readShort();
         
         this.baseHitRate = paramDataInputStream.readShort();
         this.baseCritRate = paramDataInputStream.readShort();
         this.evadeBase = paramDataInputStream.readShort();
         this.rageGain = paramDataInputStream.readShort();
         this.baseTurnCost = paramDataInputStream.readShort();
         this.baseDodge = paramDataInputStream.readShort();
         this.baseCounter = paramDataInputStream.readShort();
         
         this.baseCritDamage = paramDataInputStream.readShort();
         this.baseShockResist = paramDataInputStream.readShort();
         this.baseFireResist = paramDataInputStream.readShort();
         this.baseWindResist = paramDataInputStream.readShort();
         this.baseStunResist = paramDataInputStream.readShort();
         this.baseMindResist = paramDataInputStream.readShort();
         this.baseConfuseResist = paramDataInputStream.readShort();
         
         this.baseLevel = paramDataInputStream.readShort();
         // level starts at the record's base level; the copy constructor copies level but not
         // baseLevel.
         this.level = this.baseLevel;
         this.exp = paramDataInputStream.readUnsignedShort();
         this.iconName = paramDataInputStream.readUTF();
         this.targetSlot = paramDataInputStream.readShort();
         this.counterLine = paramDataInputStream.readUTF();
         this.triggerMode = paramDataInputStream.readShort();
         this.triggerChance = paramDataInputStream.readShort();
         this.width = paramDataInputStream.readShort();
         this.height = paramDataInputStream.readShort();
         // Length-prefixed short array; a negative length throws NegativeArraySizeException, which
         // the IOException handler does not catch.
         this.extraValues = new short[paramDataInputStream.readShort()];
         for (int i = 0; i < this.extraValues.length; i++) {
            this.extraValues[i] = paramDataInputStream.readShort();
         }
      }
      catch (IOException localIOException) {}
   }
   
   /**
    * Resets the intermediate tier to the base values, dropping every buff bonus; refreshHealth
    * calls it and then re-adds each buff through applyBuff.
    */
   public void applyBaseStats()
   {
      this.maxHp = this.baseMaxHp;
      this.maxMp = this.baseMaxMp;
      this.maxRage = this.baseMaxRage;
      this.attackMin = this.baseAttackMin;
      this.attackMax = this.baseAttackMax;
      this.speedBase = this.baseSpeed;
      this.agility = this.baseAgility;
      this.luckBase = this.baseLuck;
      this.hitRate = this.baseHitRate;
      this.critRate = this.baseCritRate;
      this.turnCost = this.baseTurnCost;
      this.turnProgress = this.rageGain;
      // Guards the division; with rageGain 2, speedBase 50 and turnCost 10, turnProgress becomes 2
      // + 50 / 10 = 7, and with turnCost 0 it stays 2.
      if (this.turnCost > 0) {
         this.turnProgress += (short)(this.speedBase / this.turnCost);
      }
      this.counterBase = this.baseCounter;
      this.critDamage = this.baseCritDamage;
      this.dodge = this.baseDodge;
      this.fireResist = this.baseFireResist;
      this.windResistEffective = this.baseWindResist;
      this.shockEffective = this.baseShockResist;
      this.confusionTurns = this.baseMindResist;
      this.confuseEffective = this.baseConfuseResist;
      this.stunEffective = this.baseStunResist;
   }
   
   public void refreshDerivedStats()
   {
      // Clamping comes first so current pools never exceed maxima that shrank when a buff was
      // removed.
      this.hp = GameUtil.clamp(this.hp, 0, this.maxHp);
      this.mp = GameUtil.clamp(this.mp, 0, this.maxMp);
      this.rage = GameUtil.clamp(this.rage, 0, this.maxRage);
      this.minDamage = this.attackMin;
      this.maxDamage = this.attackMax;
      this.speed = this.speedBase;
      this.dodgeRate = this.agility;
      this.luck = this.luckBase;
      this.hitChance = this.hitRate;
      this.damageReduction = this.critRate;
      this.counter = this.counterBase;
      this.iceDuration = this.critDamage;
      this.iceResist = this.dodge;
      this.burnChance = this.fireResist;
      this.windResist = this.windResistEffective;
      this.shockResist = this.shockEffective;
      this.confusionChance = this.confusionTurns;
      this.confuseDuration = this.confuseEffective;
      this.stunResist = this.stunEffective;
   }
   
   /**
    * Adds one buff's flat and percent bonuses to the intermediate tier. Percent parts use the
    * running value, so stacked buffs compound: maxHp 200 with hpBonus 10 and sizeTier 5 becomes
    * 200 + 10 + 5 * 200 / 100 = 220, and a second equal buff then adds 10 + 11 = 21.
    */
   public void applyBuff(Equipment paramEquipment)
   {
      this.maxHp += paramEquipment.hpBonus + paramEquipment.sizeTier * this.maxHp / 100;
      this.maxMp += paramEquipment.mpBonus + paramEquipment.sizeClass * this.maxMp / 100;
      this.maxRage += paramEquipment.expBonus;
      this.attackMin += paramEquipment.minAttack + paramEquipment.statPercent * this.attackMin / 100;
      this.attackMax += paramEquipment.maxAttack + paramEquipment.statPercent * this.attackMax / 100;
      this.speedBase += paramEquipment.defenseBonus + paramEquipment.weaponSubType * this.speedBase / 100;
      this.agility += paramEquipment.dodgeRate;
      this.luckBase += paramEquipment.critRate;
      this.critRate += paramEquipment.shield;
      this.hitRate += paramEquipment.hitRate;
      // The resistance bonuses apply only when the array has at least three entries; a shorter or
      // null array adds none of them.
      if ((paramEquipment.resistances != null) && (paramEquipment.resistances.length >= 3))
      {
         this.dodge = ((short)(this.dodge + paramEquipment.resistances[0]));
         this.shockEffective = ((short)(this.shockEffective + paramEquipment.resistances[1]));
         this.stunEffective = ((short)(this.stunEffective + paramEquipment.resistances[2]));
      }
   }
   
   /**
    * Refills HP and MP from the current intermediate maxima and clears statuses; rage is untouched
    * and buffs are not re-applied, only copied through refreshDerivedStats.
    */
   public void fullHeal()
   {
      this.alive = true;
      this.hp = this.maxHp;
      this.mp = this.maxMp;
      this.lastStatusId = -1;
      this.confusedTurns = 0;
      this.frozenTurns = 0;
      this.burnTurns = 0;
      refreshDerivedStats();
   }
   
   public void revive()
   {
      if (!this.alive)
      {
         // A dead unit comes back with a tenth of its maxima, e.g. maxHp 250 gives 25 HP; a living
         // unit keeps its current HP and MP and only loses its statuses.
         this.hp = (this.maxHp / 10);
         this.mp = (this.maxMp / 10);
      }
      this.alive = true;
      this.lastStatusId = -1;
      this.confusedTurns = 0;
      this.frozenTurns = 0;
      this.burnTurns = 0;
      refreshDerivedStats();
   }
   
   /**
    * Rebuilds stats from base values alone; buff bonuses reappear only after refreshHealth.
    */
   public void recalculateStats()
   {
      applyBaseStats();
      refreshDerivedStats();
   }
   
   /**
    * Returns false when any condition selected by the bit mask holds: 0x2 dead, 0x4 confused, 0x8
    * burning, 0x10 frozen. Mask 0x12 rejects a unit that is dead or frozen; bit 0x1 is not
    * checked.
    */
   public boolean canUseAction(int paramInt)
   {
      if ((!this.alive) && ((paramInt & 0x2) != 0)) {
         return false;
      }
      if ((this.confusedTurns > 0) && ((paramInt & 0x4) != 0)) {
         return false;
      }
      if ((this.burnTurns > 0) && ((paramInt & 0x8) != 0)) {
         return false;
      }
      if ((this.frozenTurns > 0) && ((paramInt & 0x10) != 0)) {
         return false;
      }
      return true;
   }
   
   /**
    * Dead units keep all flags and buffs untouched.
    */
   public void beginBattleTurn()
   {
      if (!this.alive) {
         return;
      }
      this.hasActed = false;
      this.effectVisible = false;
      playAnimation(0);
      this.criticalHit = false;
      // Buffs are ticked before refreshHealth so a buff that expires this turn loses its bonus
      // immediately.
      tickBuffs();
      refreshHealth();
   }
   
   /**
    * Returns 1 when the turn finishes normally, and passes through 0 (cancel) or 2 (battleState is
    * 2). A frozen or dead unit skips its action but still counts down its status turns.
    */
   public int performTurn(Entity selfSide, Entity otherSide, boolean paramBoolean)
   {
      if ((this.alive) && (this.frozenTurns <= 0))
      {
         if (this.confusedTurns > 0)
         {
            // a confused unit acts for the opposing side for the rest of the turn
            paramBoolean = true;
            // Swapping the sides makes selfSide the enemy, so targets are picked from the unit's
            // own side.
            Entity localEntity = selfSide;
            selfSide = otherSide;
            otherSide = localEntity;
         }
         // A non-1 result (0 cancel, 2 battle over) returns at once and skips the status
         // countdowns below.
         int i = runActionLoop(selfSide, otherSide, paramBoolean);
         if (i != 1) {
            return i;
         }
         this.effectVisible = false;
      }
      // Fleeing ends the turn here without ticking any status counters.
      if (selfSide.fled)
      {
         this.hasActed = true;
         return 1;
      }
      if (this.confusedTurns > 0) {
         this.confusedTurns = ((short)(this.confusedTurns - 1));
      }
      if ((this.burnTurns > 0) && (otherSide.countAlive() > 0))
      {
         // The counter drops before the damage check, so a burn set to 3 turns deals only two
         // ticks.
         this.burnTurns = ((short)(this.burnTurns - 1));
         if (this.burnTurns > 0)
         {
            GameUi.waitBattleFrames(3);
            this.missed = false;
            // Burn damage is the static burnPower, taken as a negative HP change.
            takeDamage(-burnPower);
            GameUi.waitBattleFrames(8);
            onAttackFinished(selfSide, otherSide, null);
            GameUi.waitBattleFrames(5);
         }
         // Gives the session a chance to end the battle if the burn killed the last unit.
         Battle.currentSession.refreshBattle();
         if (Battle.battleState == 2) {
            return 2;
         }
         if (Battle.battleState == 2) {
            return 2;
         }
      }
      if (this.frozenTurns > 0) {
         this.frozenTurns = ((short)(this.frozenTurns - 1));
      }
      this.hasActed = true;
      return 1;
   }
   
   /**
    * Repeats chooseAction until an action reports success. Code -1 returns 0 at once and code 0
    * ends the loop with result 1; a failed action, such as a cancelled target pick, an
    * unaffordable purchase or an unknown code, asks again. The loop returns 2 as soon as
    * battleState reports 2.
    */
   public int runActionLoop(Entity paramUnitEntity1, Entity paramUnitEntity2, boolean paramBoolean)
   {
      boolean bool = false;
      int i;
      while (!bool)
      {
         i = chooseAction(paramBoolean);
         this.effectVisible = false;
         int j;
         switch (i)
         {
           case -1: 
             GameUi.setStatusText("取消出手");
             return 0;
           case 0: 
             GameUi.setStatusText("未出手");
             bool = true;
             break;
           case 1: 
             GameUi.setStatusText("普通攻击");
             bool = normalAttack(paramUnitEntity1, paramUnitEntity2, paramBoolean);
             break;
           case 2: 
             GameUi.setStatusText("释放技能");
             bool = useSkill(paramUnitEntity1, paramUnitEntity2, paramBoolean);
             break;
           case 3: 
             GameUi.setStatusText("使用物品");
             bool = useItem(paramUnitEntity1, paramUnitEntity2, paramBoolean);
             break;
           case 4: 
             GameUi.setStatusText("防御状态");
             bool = defend();
             break;
           case 5: 
             GameUi.setStatusText("商店购物");
             bool = useShop(paramUnitEntity1);
             break;
           case 6: 
             GameUi.setStatusText("上古神力，破灭昆仑");
             bool = useAncientPower();
             break;
           default:
             break;
         }
         // After every attempt, even a failed one, all floating-number and dodge state on every
         // unit is cleared so no stale text carries into the next action.
         for (j = 0; j < Battle.currentSession.allUnits.length; j++)
         {
            Battle.currentSession.allUnits[j].hitFlashTimer = 0;
            Battle.currentSession.allUnits[j].missed = false;
            for (int k = 0; k < Battle.currentSession.allUnits[j].damageTextTimers.length; k++) {
               for (int m = 0; m < Battle.currentSession.allUnits[j].damageTextTimers[k].length; m++) {
                  Battle.currentSession.allUnits[j].damageTextTimers[k][m] = 0;
               }
            }
         }
         Battle.currentSession.refreshBattle();
         if (Battle.battleState == 2) {
            return 2;
         }
      }
      return 1;
   }
   
   public abstract int chooseAction(boolean paramBoolean);
   
   public abstract Equipment chooseSkill(boolean paramBoolean);
   
   public abstract Equipment chooseItem(Entity paramUnitEntity, boolean paramBoolean);
   
   /**
    * Only action type 2 is checked; the cost fields are negative deltas plus a percent of the
    * maximum. With hp 30, reach -20, tierKind -10 and maxHp 200, 30 - 20 - 20 = -10 fails with the
    * HP reason in failReason.
    */
   public boolean canPayCost(int paramInt, Equipment paramEquipment)
   {
      if (paramInt == 2)
      {
         if (this.hp + paramEquipment.reach + paramEquipment.tierKind * this.maxHp / 100 < 0)
         {
            this.failReason = "生命不足";
            return false;
         }
         if (this.mp + paramEquipment.spRecover + paramEquipment.grip * this.maxMp / 100 < 0)
         {
            this.failReason = "精气不足";
            return false;
         }
         if (this.rage + paramEquipment.crit + paramEquipment.slot * this.maxRage / 100 < 0)
         {
            this.failReason = "怒气不足";
            return false;
         }
      }
      return true;
   }
   
   /**
    * Rolls a normal attack against one defender, resolves it through applyHit, then plays the
    * attack sprite frame by frame and shows the hit on the defender at the right frames.
    */
   private void attackTarget(BattleUnit defender)
   {
      // The luck roll is out of 10000, so luck 500 means a 5% chance of the bonus maxDamage.
      boolean bool = GameUtil.randomBelow(9999) < this.luck;
      // The random range runs between minDamage and maxDamage, and a lucky roll adds maxDamage on top.
      int i = GameUtil.randomRange(this.minDamage, this.maxDamage) + (bool ? this.maxDamage : 0);
      defender.effectVisible = false;
      applyHit(defender, i, bool);
      playAnimation(3);
      int[] arrayOfInt = null;
      // Heroes split the damage across several hit frames; every other unit shows one hit at frame
      // 3.
      boolean isplayer = this instanceof Hero;
      if (isplayer)
      {
         // split the damage over the hit frames of this unit type
         int j = this.skillSlots[this.unitType].length;
         // Java division truncates toward zero and the last part takes the remainder, so a
         // lastDamage of -103 over four slots gives -25, -25, -25 and -28, which sum back to -103.
         int k = defender.lastDamage / j;
         arrayOfInt = new int[j];
         for (int m = 0; m < j - 1; m++) {
            arrayOfInt[m] = k;
         }
         arrayOfInt[(j - 1)] = (defender.lastDamage - (j - 1) * k);
      }
      // One loop pass per frame of the attack sprite, each waiting one battle frame.
      int j = this.sprite.totalDuration();
      int k = -1;
      for (int m = 0; m < j; m++)
      {
         if (isplayer)
         {
            // indexOfInt returns the slot whose frame matches m, or a negative value when this
            // frame has no hit.
            int n = GameUtil.indexOfInt(m, this.skillSlots[this.unitType]);
            if (n >= 0)
            {
               // lastDamage is only display state here; the HP change already happened in
               // applyHit.
               defender.lastDamage = arrayOfInt[n];
               defender.damageTextTimers[this.unitType][n] = 5;
               if (defender.missed)
               {
                  defender.playAnimation(2);
               }
               else
               {
                  defender.playAnimation(1);
                  defender.setEffectPose(5);
               }
            }
         }
         else if (m == 3)
         {
            // Non-hero attacks reveal the single hit on frame 3 through hitFlashTimer rather than
            // the per-slot timers.
            defender.hitFlashTimer = 5;
            if (defender.missed)
            {
               defender.playAnimation(2);
            }
            else
            {
               defender.playAnimation(1);
               defender.setEffectPose(5);
            }
         }
         GameUi.waitBattleFrames(1);
      }
   }
   
   /**
    * Returns false when target picking is cancelled (null), so runActionLoop asks again; an empty
    * pick still counts as a finished action.
    */
   public boolean normalAttack(Entity paramUnitEntity1, Entity paramUnitEntity2, boolean paramBoolean)
   {
      GameUi.setStatusText("选择被打的对象");
      BattleUnit[] arrayOfBattleUnit;
      if (paramBoolean)
      {
         // Automatic picking runs for AI or confused turns and waits 8 frames so the pick is
         // visible.
         arrayOfBattleUnit = paramUnitEntity2.autoPickTargets(2, this, 1);
         GameUi.waitBattleFrames(8);
      }
      else
      {
         arrayOfBattleUnit = paramUnitEntity2.pickTargets(2, this, 1);
      }
      if (arrayOfBattleUnit == null) {
         return false;
      }
      if (arrayOfBattleUnit.length > 0)
      {
         GameUi.setStatusText(new StringBuffer().append(this.name).append("开始攻击").toString());
         // triggerMode 0 shows counterLine before the attack and mode 1 after it, each with a
         // triggerChance percent roll.
         if ((this.counterLine.length() > 0) && (this.triggerMode == 0) && (GameUtil.randomBelow(99) < this.triggerChance))
         {
            GameUi.setStatusText(this.counterLine);
            GameUi.waitBattleFrames(3);
         }
         boolean bool = this.sprite.flipX;
         // Flips the sprite when the attacker stands closer to screen x 120 than its target does,
         // so a confused attacker turns to face its own side; the original flip is restored at the
         // end.
         if (this.confusedTurns > 0)
         {
            int i = 120;
            if (Math.abs(this.posX - i) < Math.abs(arrayOfBattleUnit[0].posX - i)) {
               this.sprite.flipX ^= true;
            }
         }
         
         playAnimation(12);
         positionNextTo(arrayOfBattleUnit[0]);
         // Only the first picked target is struck, although every picked target receives
         // onAttackFinished below.
         attackTarget(arrayOfBattleUnit[0]);
         GameUi.setStatusText(null);
         if ((this.counterLine.length() > 0) && (this.triggerMode == 1) && (GameUtil.randomBelow(99) < this.triggerChance))
         {
            GameUi.setStatusText(this.counterLine);
            GameUi.waitBattleFrames(3);
         }
         for (int j = 0; j < arrayOfBattleUnit.length; j++) {
        	 // The target's side is passed first, so the callback sees its own side before the
        	 // attacker's.
        	 arrayOfBattleUnit[j].onAttackFinished(paramUnitEntity2, paramUnitEntity1, this);
         }
         this.sprite.flipX = bool;
      }
      return true;
   }
   
   /**
    * Adds buff 80 for one turn under source -1; beginBattleTurn ticks it 1 to 0 and removes it
    * when this unit's next turn starts, and a repeat defend replaces it.
    */
   public boolean defend()
   {
      int i = 80;
      addBuff(80, 1, (short)-1);
      refreshHealth();
      playAnimation(5);
      GameUi.waitBattleFrames(5);
      return true;
   }
   
   public void applyHit(BattleUnit victim, int paramInt, boolean paramBoolean)
   {
      victim.missed = false;
      // Hit chance gains a third of the level gap: hitRate 90 with levels 12 versus 6 gives 90 + 6
      // / 3 = 92, rolled against randomBelow(99).
      this.hitChance = ((short)(this.hitRate + (this.level - victim.level) / 3));
      if (((Battle.gameFlags & 0x40) != 0) && ((this instanceof Pet))) {
         this.hitChance = 999;
      }
      if (GameUtil.randomBelow(99) < this.hitChance)
      {
         // A hit chance of 999, forced for Pet under flag 0x40, skips the dodge roll and always
         // lands.
         if ((this.hitChance >= 999) || (GameUtil.randomBelow(9999) >= victim.dodgeRate) || (victim.frozenTurns > 0))
         {
            // Damage is reduced by damageReduction and speed / evadeBase percent, with a floor of
            // 4: 100 * (100 - 10 - 50 / 5) / 100 = 80. The victim's evadeBase must be non-zero or
            // this throws ArithmeticException.
            int i = paramInt * (100 - victim.damageReduction - victim.speed / victim.evadeBase) / 100;
            if (i <= 4) {
               i = 4;
            }
            victim.criticalHit = paramBoolean;
            victim.takeDamage(-i);
            victim.missed = false;
            victim.hitFlashTimer = 0;
            // The 5 or 10 rage bonus follows the attacker's own criticalHit field, which
            // beginBattleTurn clears, not the lucky roll passed in.
            if (!this.criticalHit)
            {
               restoreRage(5);
               victim.restoreRage(5);
            }
            else
            {
               restoreRage(10);
               victim.restoreRage(10);
            }
            // The victim also gains rage in proportion to HP lost: 80 damage with maxRage 100 and
            // maxHp 400 gives 80 * 100 / 400 / 2 = 10.
            victim.restoreRage(i * victim.maxRage / victim.maxHp / 2);
            victim.applyStatus(this, i);
         }
         else
         {
            victim.missed = true;
            victim.lastDamage = 0;
         }
      }
      else
      {
         victim.lastDamage = 0;
         victim.missed = true;
      }
   }
   
   /**
    * Resolves a skill hit without changing HP: it records the pending damage in lastDamage, and
    * useSkill applies it after the animation.
    */
   public void applySkillHit(BattleUnit victim, int paramInt, boolean paramBoolean, Equipment paramEquipment)
   {
      victim.setBodyPose(paramEquipment.bodyAnimId);
      if ((Battle.gameFlags & 0x40) != 0) {
         if ((this instanceof Pet)) {
            this.hitChance = 999;
         }
      }
      victim.missed = false;
      // The roll is on a 10000 scale: hitChance 90 against dodgeRate 500 hits when
      // randomBelow(9999) is at most 8500. Frozen victims and variant 1 skills always hit, and
      // hitChance is whatever value it last held.
      if ((victim.frozenTurns > 0) || (this.hitChance * 100 - victim.dodgeRate >= GameUtil.randomBelow(9999)) || (paramEquipment.variant == 1))
      {
         // Same reduction as applyHit, but the floor here is 1.
         int i = paramInt * (100 - victim.damageReduction - victim.speed / victim.evadeBase) / 100;
         if (i <= 0) {
            i = 1;
         }
         victim.criticalHit = paramBoolean;
         victim.lastDamage = -i;
         // Item statuses land immediately at hit time, before the damage is applied.
         victim.applyItemStatus(paramEquipment, i);
      }
      else
      {
         victim.lastDamage = 0;
         victim.missed = true;
      }
   }
   
   /**
    * Positive values heal and negative values damage; zero returns at once without touching
    * lastDamage or the flash timer.
    */
   public void takeDamage(int paramInt)
   {
      if (paramInt == 0) {
         return;
      }
      // With game flag 0x40 a Pet's HP never changes, though the number is still recorded and
      // shown.
      if (((Battle.gameFlags & 0x40) == 0) || (!(this instanceof Pet))) {
         this.hp += paramInt;
      }
      this.lastDamage = paramInt;
      if (this.hp <= 0)
      {
         this.hp = 0;
         
         // Death clears both buff groups; clearing the false group also ends freeze, burn and
         // confusion. Stats are not rebuilt here.
         clearBuffsOf(true);
         clearBuffsOf(false);
         this.alive = false;
      }
      else if (this.hp > this.maxHp)
      {
         // Overhealing shows only the HP actually gained: hp 190 of 200 healed by 30 reaches 220,
         // so lastDamage becomes 30 - 20 = 10 and hp is capped at 200.
         this.lastDamage -= this.hp - this.maxHp;
         this.hp = this.maxHp;
      }
      this.hitFlashTimer = 5;
   }
   
   public abstract void onAttackFinished(Entity paramUnitEntity1, Entity paramUnitEntity2, BattleUnit paramUnit);
   
   public void restoreMp(int paramInt)
   {
      this.mp += paramInt;
      this.mp = GameUtil.clamp(this.mp, 0, this.maxMp);
   }
   
   public void restoreRage(int paramInt)
   {
      this.rage += paramInt;
      this.rage = GameUtil.clamp(this.rage, 0, this.maxRage);
   }
   
   /**
    * Rolls the attacker's freeze, burn and confusion chances independently, so one hit can apply
    * all three, each replacing the victim's current counter.
    */
   public void applyStatus(BattleUnit attacker, int paramInt)
   {
      if (GameUtil.randomBelow(99) < attacker.counter - this.iceResist)
      {
         // Freeze length comes from the attacker's iceDuration, rolled against counter minus this
         // unit's iceResist.
         this.frozenTurns = attacker.iceDuration;
         GameUi.setStatusText(new StringBuffer().append(this.name).append("冰冻").append(this.frozenTurns).append("回合").toString());
      }
      if ((GameUtil.randomBelow(99) < attacker.burnChance) && (attacker.windResist > 0))
      {
         // Leftover burn damage is folded into the new per-tick value: a 100-damage hit with 3
         // turns and no prior burn gives (240 + 0) / 3 = 80; with 2 turns of 80 left it gives (240
         // + 160) / 3 = 133.
         int i = this.burnTurns * burnPower;
         this.burnTurns = attacker.windResist;
         burnPower = (paramInt * attacker.windResist * 80 / 100 + i) / attacker.windResist;
         GameUi.setStatusText(new StringBuffer().append(this.name).append("灼烧").append(this.burnTurns).append("回合").toString());
      }
      // Confusion is rolled against confusionChance minus this unit's stunResist and lasts
      // confuseDuration turns.
      if (GameUtil.randomBelow(99) < attacker.confusionChance - this.stunResist)
      {
         this.confusedTurns = attacker.confuseDuration;
         GameUi.setStatusText(new StringBuffer().append(this.name).append("混乱").append(this.confusedTurns).append("回合").toString());
      }
   }
   
   /**
    * item.defense is the turn count for every effect here, and a non-positive count disables the
    * item's status entirely.
    */
   public void applyItemStatus(Equipment item, int paramInt)
   {
      if (item.defense <= 0) {
         return;
      }
      // Here a higher resistance value makes the status less likely; statusKind 1 to 3 apply at
      // most one of freeze, burn or confusion.
      if ((item.statusKind == 1) && (GameUtil.randomBelow(99) > this.iceResist))
      {
         this.frozenTurns = item.defense;
         GameUi.setStatusText(new StringBuffer().append(this.name).append("冰冻").append(this.frozenTurns).append("回合").toString());
      }
      else if ((item.statusKind == 2) && (GameUtil.randomBelow(99) > this.shockResist))
      {
         int i = this.burnTurns * burnPower;
         this.burnTurns = item.defense;
         burnPower = (paramInt * item.defense * 80 / 100 + i) / item.defense;
         GameUi.setStatusText(new StringBuffer().append(this.name).append("灼烧").append(this.burnTurns).append("回合").toString());
      }
      else if ((item.statusKind == 3) && (GameUtil.randomBelow(99) > this.stunResist))
      {
         this.confusedTurns = item.defense;
         GameUi.setStatusText(new StringBuffer().append(this.name).append("混乱").append(this.confusedTurns).append("回合").toString());
      }
      byte buffTurns = item.defense;
      // Kind 4 grants each listed buff for item.defense turns under the item's id, so reusing the
      // same item refreshes rather than stacks.
      if (item.statusKind == 4)
      {
         for (int i = 0; i < item.statusIds.length; i++) {
            addBuff(item.statusIds[i], buffTurns, item.id);
         }
         refreshHealth();
      }
      // Kind 5 strips only the timed buffs whose flag13 is true, leaving statuses intact.
      if (item.statusKind == 5)
      {
         clearBuffsOf(true);
         refreshHealth();
      }
   }
   
   /**
    * subType 0 to 2 target the caster's side (one, count, all) and 3 to 5 the other side; the all
    * variants force automatic picking. Any other subType leaves localEntity null and the pick
    * below throws.
    */
   public BattleUnit[] selectTargets(Entity selfSide, Entity otherSide, boolean paramBoolean, Equipment item)
   {
      Entity localEntity = null;
      int i = 1;
      switch (item.subType)
      {
      case 0: 
        localEntity = selfSide;
        i = 1;
        break;
      case 1: 
        localEntity = selfSide;
        i = item.count;
        break;
      case 2: 
        localEntity = selfSide;
        i = selfSide.units.length;
        paramBoolean = true;
        break;
      case 3: 
        localEntity = otherSide;
        i = 1;
        break;
      case 4: 
        localEntity = otherSide;
        i = item.count;
        break;
      case 5: 
        localEntity = otherSide;
        i = otherSide.units.length;
        paramBoolean = true;
      }
      int j = 0;
      // Bit 0x2 is passed unless the item revives; it is the same dead-unit bit that canUseAction
      // checks.
      if (!item.revive) {
         j |= 0x2;
      }
      if (paramBoolean) {
         return localEntity.autoPickTargets(j, null, i);
      }
      return localEntity.pickTargets(j, null, i);
   }
   
   /**
    * Returns false when the skill or target choice is cancelled so runActionLoop asks again; once
    * targets exist, costs are paid and the skill always counts as done.
    */
   public boolean useSkill(Entity selfSide, Entity otherSide, boolean paramBoolean)
   {
      GameUi.setStatusText("选择技能");
      Equipment localEquipment = chooseSkill(paramBoolean);
      if (localEquipment == null) {
         return false;
      }
      BattleUnit[] arrayOfBattleUnit = selectTargets(selfSide, otherSide, paramBoolean, localEquipment);
      if ((arrayOfBattleUnit == null) || (arrayOfBattleUnit.length <= 0)) {
         return false;
      }
      if ((localEquipment.tierKind != 0) || (localEquipment.reach != 0)) {
         // The HP cost percent is taken of current HP, unlike canPayCost which uses maxHp.
         takeDamage(localEquipment.tierKind * this.hp / 100 + localEquipment.reach);
      }
      // With mp 80, grip -25 and spRecover -10 the change is -20 - 10 = -30, leaving mp 50.
      restoreMp(localEquipment.grip * this.mp / 100 + localEquipment.spRecover);
      restoreRage(localEquipment.slot * this.rage / 100 + localEquipment.crit);
      GameUi.setStatusText(new StringBuffer().append("使用技能").append(localEquipment.name).toString());
      for (int i = 0; i < arrayOfBattleUnit.length; i++) {
         arrayOfBattleUnit[i].effectVisible = false;
      }
      setBodyPose(localEquipment.hits);
      // Waits half the caster's sprite before hit resolution.
      GameUi.waitBattleFrames(this.sprite.totalDuration() / 2);
      for (int i = 0; i < arrayOfBattleUnit.length; i++) {
         arrayOfBattleUnit[i].hitFlashTimer = 0;
      }
      // animTiming 2 plays the screen effects before damage is rolled; timing 1 plays them after
      // castFrames below.
      if (localEquipment.animTiming == 2) {
         playSkillEffects(localEquipment, selfSide, otherSide, arrayOfBattleUnit[0]);
      }
      if (localEquipment.effectKind == 0)
      {
    	  boolean bool = GameUtil.randomBelow(9999) < this.luck;
    	  int p = 0;
    	  // Skill damage is the normal attack roll scaled by power percent, plus hpRegen.
    	  // Example: 100 with 50% and +20 gives 170.
    	  int j = (GameUtil.randomRange(this.minDamage, this.maxDamage) + (bool ? this.maxDamage : 0)) * (100 + localEquipment.power) / 100 + localEquipment.hpRegen;
    	  // Skills that cost rage (negative deltas) give the caster no rage back.
    	  if ((localEquipment.crit < 0) || (localEquipment.slot < 0))
    	  {
    	  }
    	  else if (!bool) {
    		  restoreRage(5);
    	    }
    	  else {
    		  restoreRage(10);
    	      }
    	  
    	  for (int k = 0; k < arrayOfBattleUnit.length; k++)
    	  {
    		  applySkillHit(arrayOfBattleUnit[k], j, bool, localEquipment);
    		  if (!bool) {
    			  arrayOfBattleUnit[k].restoreRage(5);
    	        }
    		  else {
    			  arrayOfBattleUnit[k].restoreRage(10);
    	          }
    		  
    		  // Target rage follows the unreduced roll j, not the damage each target actually
    		  // takes.
    		  arrayOfBattleUnit[k].restoreRage(Math.abs(j) * arrayOfBattleUnit[k].maxRage / arrayOfBattleUnit[k].maxHp / 2);
    	      }
      }
      else if (localEquipment.effectKind == 1)
      {
         // Healing or buff skills wait half the caster's body animation, then start each target's
         // body animation.
         GameUi.waitBattleFrames(this.bodyAnim.totalDuration() / 2);
         for (int i = 0; i < arrayOfBattleUnit.length; i++) {
            arrayOfBattleUnit[i].setBodyPose(localEquipment.bodyAnimId);
         }
      }
      // Total wait below equals the first target's body animation length, split by castFrames.
      int frameCount = arrayOfBattleUnit[0].bodyAnim.totalDuration();
      GameUi.waitBattleFrames(localEquipment.castFrames);
      if (localEquipment.animTiming == 1) {
         playSkillEffects(localEquipment, selfSide, otherSide, arrayOfBattleUnit[0]);
      }
      // Modes 1, 2 and 3 choose which startShake flags are on.
      if (localEquipment.shakeMode == 1) {
         GameUi.startShake(true, false);
      } else if (localEquipment.shakeMode == 2) {
         GameUi.startShake(false, true);
      } else if (localEquipment.shakeMode == 3) {
         GameUi.startShake(true, true);
      }
      if (localEquipment.flashMode == 1) {
         GameUi.startFlash(1, 16711680);
      } else if (localEquipment.flashMode == 2) {
         GameUi.startFlash(1, 16711680);
      } else if (localEquipment.flashMode == 3) {
         GameUi.startFlash(2, 16711680);
         // Flash modes 3 and 4 save chapterIndex into lastBatIndex before setting it to 5.
         GameUi.lastBatIndex = GameUi.chapterIndex;
         GameUi.chapterIndex = 5;
      } else if (localEquipment.flashMode == 4) {
         GameUi.startFlash(2, 16711680);
         GameUi.lastBatIndex = GameUi.chapterIndex;
         GameUi.chapterIndex = 5;
      }
      GameUi.waitBattleFrames(frameCount - localEquipment.castFrames);
      if (localEquipment.effectKind == 1) {
         for (int i = 0; i < arrayOfBattleUnit.length; i++) {
            // Healing and buff effects land only after the whole animation has played.
            arrayOfBattleUnit[i].applyEffectsFromItem(localEquipment);
         }
      }
      for (int i = 0; i < arrayOfBattleUnit.length; i++) {
         arrayOfBattleUnit[i].bodyAnim.looping = false;
      }
      if (localEquipment.effectKind == 0) {
         for (int i = 0; i < arrayOfBattleUnit.length; i++)
         {
            if (!arrayOfBattleUnit[i].missed) {
               // Pending skill damage from applySkillHit is applied here; a miss only starts the
               // dodge text.
               arrayOfBattleUnit[i].takeDamage(arrayOfBattleUnit[i].lastDamage);
            } else {
               arrayOfBattleUnit[i].hitFlashTimer = 5;
            }
            arrayOfBattleUnit[i].onAttackFinished(otherSide, selfSide, this);
         }
      }
      // Undoes playSkillEffects: black screen off and the inventory units' sprites shown again.
      GameUi.setBlackScreen(false);
      for (int i = 0; i < Game.inventory.units.length; i++) {
         Game.inventory.units[i].sprite.setActive(true);
      }
      GameUi.waitBattleFrames(2);
      Battle.currentSession.finishAction();
      return true;
   }
   
   /**
    * Consumes one of the item only after a valid use; a cancelled pick or an empty target list
    * returns false before removal.
    */
   public boolean useItem(Entity selfSide, Entity otherSide, boolean paramBoolean)
   {
      GameUi.setStatusText("选择物品");
      Equipment localEquipment = chooseItem(selfSide, paramBoolean);
      if (localEquipment == null) {
         return false;
      }
      GameUi.setStatusText(new StringBuffer().append("使用物品").append(localEquipment.name).toString());
      // skipTurn items act on the user and their own side; with game flag 0x4 they are refused and
      // the loop asks again.
      if (localEquipment.skipTurn)
      {
         if ((Battle.gameFlags & 0x4) != 0)
         {
            GameUi.showMessage(Game.screenGraphics, "不允许逃跑", -1, 3);
            return false;
         }
         // For an effectKind 2 item this sets selfSide.fled, and performTurn ends the turn on that
         // flag.
         applyActionEffect(selfSide, localEquipment);
         Game.inventory.removeItem(localEquipment.id, 1);
         playAnimation(5);
         setEffectPose(8);
         GameUi.waitBattleFrames(this.bodyAnim.totalDuration());
         playAnimation(0);
         GameUi.waitBattleFrames(2);
         return true;
      }
      BattleUnit[] arrayOfBattleUnit = selectTargets(selfSide, otherSide, paramBoolean, localEquipment);
      if (arrayOfBattleUnit == null) {
         return false;
      }
      if (arrayOfBattleUnit.length == 0) {
         return false;
      }
      Game.inventory.removeItem(localEquipment.id, 1);
      playAnimation(5);
      for (int i = 0; i < arrayOfBattleUnit.length; i++) {
         arrayOfBattleUnit[i].setEffectPose(9);
      }
      GameUi.waitBattleFrames(this.effectAnim.totalDuration());
      for (int i = 0; i < arrayOfBattleUnit.length; i++)
      {
         arrayOfBattleUnit[i].applyActionEffect(selfSide, localEquipment);
         // Only items that restore HP show the floating number on each target.
         if ((localEquipment.hpPercent > 0) || (localEquipment.hpFlat > 0)) {
        	 arrayOfBattleUnit[i].hitFlashTimer = 5;
         }
      }
      waitForAnimations(arrayOfBattleUnit);
      // An item whose success flag is false still consumes the item, but runActionLoop then asks
      // for another action.
      return localEquipment.success;
   }
   
   /**
    * Only when game flag 0x40 is clear, and only after the player confirms and 3000 gold is spent,
    * does the battle scene run the effect; every other path returns false.
    */
   public boolean useAncientPower()
   {
      if ((Battle.gameFlags & 0x40) == 0)
      {
         if (GameUi.scrollTextPage(Game.screenGraphics, "激发灵石之力，化为巨大石块砸向对手，瞬间秒杀全部敌人！|需花费3000金钱！", false))
         {
            if (Game.inventory.spendGold(3000))
            {
               GameUi.showMessage(Game.screenGraphics, "失去3000金|使用上古神力，破灭昆仑", -1, 3);
               Battle.currentSession.battleScene.useAncientPower(this);
               return true;
            }
            GameUi.showMessage(Game.screenGraphics, "金钱不足3000|上古神力使用无效", -1, 3);
            return false;
         }
      }
      else
      {
         GameUi.showMessage(Game.screenGraphics, "上古神力使用无效", -1, 3);
      }
      return false;
   }
   
   public boolean useShop(Entity selfSide)
   {
      // Casts this unit to Hero, so only a Hero may choose action 5; returning false keeps
      // runActionLoop asking for a real action afterwards.
      GameUi.browseEquipment((Hero)this, ItemTable.loadItems(Game.shopData[0][0][0], Game.shopData[0][1]));
      return false;
   }
   
   /**
    * Draws the sprite, body and status animations, hit effect and floating numbers in that order,
    * then advances the main sprite unless the unit is frozen.
    */
   public void draw(Graphics paramGraphics)
   {
      if ((this.sprite.active) && (this.sprite.visible))
      {
         this.sprite.draw(paramGraphics, 0, 0);
         if ((this instanceof Pet))
         {
            int i = 20;
            paramGraphics.setColor(3355443);
            int j = 0;
            j = this.sprite.posY - this.height - 5;
            paramGraphics.drawRect(this.sprite.posX - i / 2 - 1, j, i + 1, 3);
            paramGraphics.setColor(16711680);
            // The Pet HP bar is 20 pixels wide, so hp 50 of 200 fills 50 * 20 / 200 = 5 pixels;
            // maxHp must be non-zero.
            paramGraphics.fillRect(this.sprite.posX - i / 2, j + 1, this.hp * i / this.maxHp, 2);
         }
      }
      else
      {
         // A hidden or inactive sprite also switches off its hit effect.
         this.hitEffect.active = false;
         this.hitEffect.visible = false;
      }
      // Body and status animations stop drawing once the unit is dead.
      if ((this.alive) && (this.bodyAnim.active))
      {
         this.bodyAnim.draw(paramGraphics, 0, 0);
         this.bodyAnim.advanceFrame();
      }
      if ((this.alive) && (this.effectAnim.active))
      {
         this.effectAnim.draw(paramGraphics, 0, 0);
         this.effectAnim.advanceFrame();
      }
      if (this.effectVisible)
      {
         this.hitEffect.active = true;
         this.hitEffect.visible = true;
         this.hitEffect.flipX = true;
         this.hitEffect.draw(paramGraphics, 0, 0);
         this.hitEffect.advanceFrame();
      }
      drawFloatingText(paramGraphics);
      // Freezing stops the main sprite on its current frame.
      if (this.frozenTurns <= 0) {
         this.sprite.advanceFrame();
      }
   }
   
   /**
    * Each active timer draws the text once per frame and then counts down, so text lasts five
    * draws after being set to 5.
    */
   private void drawFloatingText(Graphics paramGraphics)
   {
      for (int i = 0; i < this.damageTextTimers.length; i++) {
         for (int j = 0; j < this.damageTextTimers[i].length; j++)
         {
            if (this.damageTextTimers[i][j] > 0) {
               if (this.missed)
               {
                  int k = 0;
                  // The text rises as its timer runs down: timer 5 puts it 15 pixels below posY -
                  // height - 40, timer 1 only 3 pixels below.
                  k = this.posY - this.height - 40 + this.damageTextTimers[i][j] * 3;
                  GameUi.drawDamageNumber(paramGraphics, "闪避", this.posX, k, !this.criticalHit);
               }
               else
               {
                  int k = 0;
                  k = this.posY - this.height - 40 + this.damageTextTimers[i][j] * 3;
                  // With no damage to show, the rest of this row is skipped and its timers are
                  // left for runActionLoop to clear.
                  if (this.lastDamage == 0) {
                     break;
                  }
                  // Healing gets a plus sign, damage a minus sign followed by its magnitude.
                  GameUi.drawDamageNumber(paramGraphics, new StringBuffer().append(this.lastDamage >= 0 ? '+' : '-').append(String.valueOf(Math.abs(this.lastDamage))).toString(), this.posX, k, !this.criticalHit);
               }
               this.damageTextTimers[i][j] -= 1;
            }
         }
      }
      if (this.hitFlashTimer > 0) {
         if (this.missed)
         {
            int j = 0;
            j = this.posY - this.height - 40 + this.hitFlashTimer * 3;
            GameUi.drawDamageNumber(paramGraphics, "闪避", this.posX, j, !this.criticalHit);
         }
         else
         {
            int j = 0;
            j = this.posY - this.height - 40 + this.hitFlashTimer * 3;
            GameUi.drawDamageNumber(paramGraphics, new StringBuffer().append(this.lastDamage >= 0 ? '+' : '-').append(String.valueOf(Math.abs(this.lastDamage))).toString(), this.posX, j, !this.criticalHit);
         }
         this.hitFlashTimer -= 1;
      }
   }
   
   public abstract void playAnimation(int paramInt);
   
   public void setBodyPose(int paramInt)
   {
      // Body animations start at the sprite's current drawn position, which may be beside a target
      // after positionNextTo.
      this.bodyAnim.reset(paramInt, true, true, false, false, this.sprite.posX, this.sprite.posY);
   }
   
   public void setEffectPose(int paramInt)
   {
      this.effectAnim.reset(paramInt, true, true, false, false, this.sprite.posX, this.sprite.posY);
   }
   
   /**
    * Shows one looping status animation by priority frozen, then confused, then burning; freeze is
    * drawn at posY and the others above the head.
    */
   public void showStatusEffect()
   {
     if (this.alive == false) {
         return;
     }
     if (this.frozenTurns > 0)
     {
         this.effectAnim.reset(3, true, false, true, false, this.posX, this.posY);
     }
     else if (this.confusedTurns > 0)
     {
         this.effectAnim.reset(2, true, false, true, false, this.posX, this.posY - this.height);
     }
     else if (this.burnTurns > 0)
     {
         this.effectAnim.reset(1, true, false, true, false, this.posX, this.posY - this.height);
     }
     else
     {
         this.effectAnim.looping = false;
     }
   }
   
   /**
    * Prepares skill visuals: optional black screen, hiding all of one side except the caster or
    * the target, and moving the caster and optionally the target to default spots.
    */
   public void playSkillEffects(Equipment item, Entity paramUnitEntity1, Entity paramUnitEntity2, BattleUnit unit)
   {
      GameUi.setBlackScreen(item.flag7);
      int i;
      if (item.flag8)
      {
         for (i = 0; i < paramUnitEntity1.units.length; i++) {
        	 paramUnitEntity1.units[i].sprite.setActive(false);
         }
         this.sprite.setActive(true);
      }
      if (item.flag9)
      {
         for (i = 0; i < paramUnitEntity2.units.length; i++) {
        	 paramUnitEntity2.units[i].sprite.setActive(false);
         }
         if (item.resetPositions) {
        	 unit.setDefaultPositions();
         }
         unit.sprite.setActive(true);
      }
      if (item.resetPositions) {
    	  setDefaultPositions();
      }
   }
   
   /**
    * Moves only the drawn sprite beside the target with a 25-pixel gap: posX 40 with width 30
    * against a target at 200 with width 40 gives 160 - 20 - 15 - 25 = 100, so sprite.posX = 140.
    */
   public void positionNextTo(BattleUnit paramUnit)
   {
      if (paramUnit != null)
      {
         int i = paramUnit.posX - this.posX;
         int j = paramUnit.posY - this.posY;
         int k = Math.abs(i) - paramUnit.width / 2 - this.width / 2 - 25;
         this.sprite.posX = (this.posX + k * (i > 0 ? 1 : -1));
         // Vertically the sprite lands one pixel below the target's posY.
         this.sprite.posY = (this.posY + j + 1);
         if ((this.effectAnim.active) && (this.effectAnim.visible))
         {
            this.effectAnim.posX = this.sprite.posX;
            this.effectAnim.posY = (this.sprite.posY - this.height);
         }
         GameUi.waitBattleFrames(1);
      }
   }
   
   private void setDefaultPositions()
   {
      int i = 60;
      int j = 192;
      // The screen half is judged from the logical posX; units left of x 120 go to the left
      // default spot.
      if (this.posX < 120)
      {
         this.sprite.posX = 60;
         this.sprite.posY = 192;
         this.effectAnim.posX = this.sprite.posX;
         this.effectAnim.posY = this.sprite.posY;
      }
      else
      {
         this.sprite.posX = 180;
         this.sprite.posY = 192;
         this.effectAnim.posX = this.sprite.posX;
         this.effectAnim.posY = this.sprite.posY;
      }
   }
   
   /**
    * Waits at most 31 frames for the caster's sprite to finish; an unfinished active target body
    * animation keeps it waiting, and finished sprites drop back to pose 0.
    */
   private void waitForAnimations(BattleUnit[] paramArrayOfBattleUnit)
   {
      int i = 0;
      boolean bool = false;
      while ((!bool) && (i++ <= 30))
      {
         GameUi.waitBattleFrames(1);
         if (this.sprite.finished)
         {
            playAnimation(0);
            bool = true;
         }
         for (int j = 0; j < paramArrayOfBattleUnit.length; j++)
         {
            if (paramArrayOfBattleUnit[j].sprite.finished) {
               paramArrayOfBattleUnit[j].playAnimation(0);
            }
            if ((paramArrayOfBattleUnit[j].bodyAnim.active) && (!paramArrayOfBattleUnit[j].bodyAnim.finished)) {
               bool = false;
            }
         }
      }
      // The extra wait lets the first target's floating number finish; the array must be
      // non-empty.
      GameUi.waitBattleFrames(paramArrayOfBattleUnit[0].hitFlashTimer);
   }
   
   /**
    * Kind 0 heals or restores by percent of max plus flat, and only on living targets unless the
    * item revives. Kind 2 clears status turns and can set fled on the side passed in.
    */
   public boolean applyActionEffect(Entity friendSide, Equipment item)
   {
      this.missed = false;
      boolean bool = false;
      switch (item.effectKind)
      {
      case 0: 
        // Healing applies to living units, or to dead ones only when the item revives.
        if ((item.revive) || (this.alive))
        {
          takeDamage(this.maxHp * item.hpPercent / 100 + item.hpFlat);
          restoreMp(this.maxMp * item.grade / 100 + item.reserveB);
          restoreRage(item.rage);
        }
        if (item.revive)
        {
          this.alive = true;
          this.lastStatusId = -1;
          this.confusedTurns = 0;
          this.burnTurns = 0;
          this.frozenTurns = 0;
          // A revive item whose success flag is false also clears hasActed for every unit on the
          // given side.
          if (!item.success) {
             if (friendSide.units != null) {
                for (int i = 0; i < friendSide.units.length; i++) {
                    friendSide.units[i].hasActed = false;
                }
             }
          }
        }
        bool = true;
        break;
      case 2: 
        if (item.flag2) {
           this.frozenTurns = 0;
        }
        if (item.flag3) {
           this.burnTurns = 0;
        }
        if (item.flag4) {
           this.confusedTurns = 0;
        }
        // A skipTurn item marks the side as fled, which performTurn checks to end the turn.
        if (item.skipTurn) {
           friendSide.fled = true;
        }
        bool = true;
      }
      return bool;
    }
   
   /**
    * Applies a finished skill's HP and MP changes by percent of max plus flat, optional revival,
    * and buffs by statusMode.
    */
   public void applyEffectsFromItem(Equipment item)
   {
      this.missed = false;
      takeDamage(this.maxHp * item.tierC / 100 + item.hitBonus);
      restoreMp(this.maxMp * item.tierD / 100 + item.attackBonus);
      if (item.revive)
      {
         if (!this.alive)
         {
            // A revived unit drops any buffs it still held and has its stats rebuilt.
            clearBuffsOf(true);
            clearBuffsOf(false);
            refreshHealth();
         }
         this.alive = true;
         this.lastStatusId = -1;
         this.confusedTurns = 0;
         this.burnTurns = 0;
         this.frozenTurns = 0;
      }
      
      if ((item.statusMode > 0) && (item.statusMode < 3))
      {
        // With status mode 1 or 2, tierB is stored and also used as the turn count for each
        // buff added.
        this.lastStatusId = item.tierB;
         for (int i = 0; i < item.statusIds.length; i++) {
            addBuff(item.statusIds[i], this.lastStatusId, item.id);
         }
         refreshHealth();
      }
      // Mode 2 runs this after the buffs above are added, so any of those whose flag13 is false
      // and turns are positive are removed too, along with all statuses.
      if (item.statusMode == 2)
      {
         clearBuffsOf(false);
         refreshHealth();
      }
   }
   
   /**
    * Turns of 0 add nothing; negative turns make a buff permanent, since tickBuffs only counts
    * positive values down.
    */
   public void addBuff(int buffId, int paramInt2, short paramShort)
   {
      if (paramInt2 == 0) {
         return;
      }
      // Each call loads a fresh buff record from table 2, so the buffSlot and turns written to it
      // belong only to this unit.
      Equipment localEquipment = ItemTable.loadItem(2, buffId);
      localEquipment.buffSlot = paramShort;
      // a buff from the same source replaces the existing one
      for (int j = 0; j < this.buffCount; j++) {
         // Matching is by source slot, not by buff id, so two different buffs from one source
         // replace each other.
         if (localEquipment.buffSlot == this.buffs[j].buffSlot)
         {
            this.buffs[j] = localEquipment;
            this.buffs[j].turns = paramInt2;
            return;
         }
      }
      if (this.buffCount < 24)
      {
         this.buffs[this.buffCount] = localEquipment;
         this.buffs[this.buffCount].turns = paramInt2;
         this.buffCount += 1;
      }
   }
   
   /**
    * Empties the buff list and rebuilds stats from base values.
    */
   public void clearBuffs()
   {
      for (int i = 0; i < this.buffCount; i++) {
    	  buffs[i] = null;
      }
      buffCount = 0;
      refreshHealth();
    }
    
   /**
    * Keeps the remaining buffs in order by shifting later entries down; the index must be below
    * buffCount.
    */
   public void removeBuff(int paramInt)
   {
      this.buffs[paramInt] = null;
      for (int i = paramInt; i < this.buffCount - 1; i++) {
         this.buffs[i] = this.buffs[(i + 1)];
      }
      this.buffs[this.buffCount - 1] = null;
      this.buffCount -= 1;
   }
   
   public void tickBuffs()
   {
      // Walking backwards means the shift in removeBuff never skips an unvisited entry.
      for (int i = this.buffCount - 1; i >= 0; i--)
      {
    	  if (buffs[i].turns > 0) {
    		  buffs[i].turns -= 1;
           }
    	  if (buffs[i].turns == 0) {
              removeBuff(i);
          }
      }
   }
   
   /**
    * Rebuilds the intermediate tier from base values plus every buff, keeps HP proportional when
    * maxHp rises, then copies to the effective tier.
    */
   public void refreshHealth()
   {
      // Logs HP before and after the rebuild to standard output.
      System.out.println(new StringBuffer().append("刷新前血量 ").append(this.hp).toString());
      int i = this.maxHp;
      int j = this.hp;
      applyBaseStats();
      for (int k = 0; k < this.buffCount; k++) {
         applyBuff(this.buffs[k]);
      }
      if (this.maxHp <= 1) {
         this.maxHp = 1;
      }
      // A rise keeps the ratio: hp 100 of 200 becomes 110 of 220. A drop does not rescale; HP is
      // only capped below.
      if ((this.maxHp > i) && (i > 0)) {
        this.hp = (this.maxHp * j / i);
      }
      // A unit that was alive is never killed by a stat change, keeping at least 1 HP.
      if ((this.hp <= 0) && (j > 0)) {
        this.hp = 1;
      }
      if (this.hp > this.maxHp) {
        this.hp = this.maxHp;
      }
      if (this.maxMp <= 1) {
        this.maxMp = 1;
      }
      if (this.mp > this.maxMp) {
         this.mp = this.maxMp;
      }
      refreshDerivedStats();
      System.out.println(new StringBuffer().append("刷后前血量 ").append(this.hp).toString());
   }
   
   /**
    * Removes timed buffs whose flag13 equals the argument. Buffs with no timer (turns <= 0)
    * are kept. Clearing the false group also ends freeze, burn and confusion.
    */
   public void clearBuffsOf(boolean paramBoolean)
   {
      // Iterates backwards for the same reason as tickBuffs; the caller must run refreshHealth to
      // drop the removed bonuses.
      for (int i = this.buffCount - 1; i >= 0; i--) {
         if ((this.buffs[i].turns > 0) && (paramBoolean == this.buffs[i].flag13)) {
            removeBuff(i);
         }
      }
      if (!paramBoolean)
      {
         this.burnTurns = 0;
         this.confusedTurns = 0;
         this.frozenTurns = 0;
      }
   }
   
   public boolean selected;
   
   /**
    * Prepares a unit for battle: stats from base values, full HP and MP, statuses cleared, then
    * the given animation.
    */
   public void init(int paramInt)
   {
      recalculateStats();
      fullHeal();
      playAnimation(paramInt);
   }
}
