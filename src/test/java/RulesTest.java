import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Rules the jobs rest on: the billing stand-in, the bags, and escape under battle flag 0x4. */
public class RulesTest {
    Commander bag;

    @Before
    public void freshGame() throws Exception {
        // Each test starts from a new game, so the gold and bag counts asserted below begin from
        // its starting state.
        Emu.data();
        Game.newGame();
        bag = Game.inventory;
    }

    @Test
    public void billingStandInAnswersUnpaid() {
        // Gold is read before any call so that a refused purchase or recharge can be shown to
        // leave it unchanged.
        int gold = bag.gold;
        for (int p = 0; p < Game.purchased.length; p++) {
            assertFalse(Game.purchase(p));
            assertFalse(Game.isUnlocked(p));
        }
        assertFalse(Game.promptRecharge());
        assertFalse(Game.recharge(100));
        assertEquals(gold, bag.gold);
        assertFalse(Game.travelUnlocked);
        assertEquals(1, Game.discount);
        // Checked only after every call, so no refused purchase or recharge may set a flag as a
        // side effect.
        for (int p = 0; p < Game.purchased.length; p++) {
            assertFalse(Game.purchased[p]);
        }
    }

    @Test
    public void equipTradeAndCanUseUseTheRightBag() throws Exception {
        Hero hero = bag.members[0];
        Equipment jade = ItemTable.loadItem(0, 2), armour = ItemTable.loadItem(0, 1), potion = ItemTable.loadItem(1, 0);
        hero.equipItem(jade.category, jade);             // equipping takes the gear out of the bag
        assertEquals(2, hero.getEquipSlots()[jade.category]);
        assertEquals(0, bag.getCount(0, 2));
        // Row 2 of table 1 must be absent here too, because canUse(1, 2) below is expected to be
        // false.
        assertEquals(0, bag.getCount(1, 2));
        int gold = bag.gold, potions = bag.getCount(1, 0);
        // Every prompt the trade raises is answered with FIRE.
        Emu.drive(() -> bag.trade(armour, false, 1), () -> Emu.FIRE, 10000);   // buy: gear bag
        assertEquals(1, bag.getCount(0, 1));
        // Row 1 of table 1 stays at 1 through both the buy and the sell, because gear trades touch
        // only the gear bag.
        assertEquals(1, bag.getCount(1, 1));
        Emu.drive(() -> bag.trade(potion, false, 1), () -> Emu.FIRE, 10000);   // buy: item bag
        assertEquals(potions + 1, bag.getCount(1, 0));
        assertEquals(0, bag.getCount(0, 0));
        assertEquals(gold - armour.buyPrice - potion.buyPrice, bag.gold);
        Emu.drive(() -> bag.trade(armour, true, 1), () -> Emu.FIRE, 10000);    // sell: from the gear bag
        assertEquals(0, bag.getCount(0, 1));
        assertEquals(1, bag.getCount(1, 1));
        // A sale refunds recyclePrice, not buyPrice.
        assertEquals(gold - armour.buyPrice - potion.buyPrice + armour.recyclePrice, bag.gold);
        assertTrue(bag.canUse(1, 1));                    // canUse for items: any row of table 1 held
        assertFalse(bag.canUse(1, 2));
        bag.addItem(2, 1);
        assertTrue(bag.canUse(1, 2));
    }

    /** The hero tries the escape item first, then defends at 1 hp until the battle ends. */
    int escapeFight(int flags) throws Exception {
        // The item bag is replaced with exactly one row-2 item, so the item action has a single
        // choice.
        bag.itemIds = new short[] { 2 };
        bag.itemCounts = new short[] { 1 };
        bag.members[0].hp = 1;
        boolean[] tried = new boolean[1];
        // tried stays true once useItem has been entered, and from then on the other wheel action
        // is answered until the fight ends.
        return Emu.fight(0, flags, () -> (tried[0] |= Emu.in("BattleUnit.useItem")) ? "\u9632" : "\u7269");
    }

    @Test
    public void escapeItemIsRefusedUnderFlag4() throws Exception {
        assertEquals(2, escapeFight(0x4));               // refused: the fight goes on to the end
        assertEquals(1, bag.getCount(1, 2));
        // This resets the bag and hp that escapeFight set, and bag is then read again from
        // Game.inventory.
        Game.newGame();
        bag = Game.inventory;
        assertEquals(3, escapeFight(0));                 // allowed: fled, the item used up
        assertEquals(0, bag.getCount(1, 2));
    }
}
