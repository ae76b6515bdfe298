import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The canvas's purchase mode, reached from each of its callers in play: the main menu, a level's
 * end, the last life and the shop. The billing stand-in answers unpaid unless the test itself
 * sets it paid.
 */
public class PurchaseTest
{
    private Game game;

    @After
    public void stop() throws Exception
    {
        if (game != null)
        {
            game.stop();
        }
    }

    /** Waits for the canvas to take over as the fee point of the given purchase state. */
    private void awaitPurchase(final int state) throws Exception
    {
        game.await("purchase state " + state, new Game.Check() {
            public boolean met() throws Exception
            {
                // The purchase states used here are 1 from the main menu, 2 at a level's end, 3 on
                // the last life and 4 in the shop.
                return game.flag(game.canvas, "inMenu") && game.number(game.canvas, "state") == state;
            }
        }, 20000);
        // payStep 0 means nothing is confirmed yet. confirm then waits for step 2.
        assertEquals(0, game.number(game.canvas, "payStep"));
    }

    /** Confirms the purchase shown, waits for the answer and leaves it; returns the answer's text. */
    private String confirm() throws Exception
    {
        game.press(Game.FIRE);
        game.await("the answer", new Game.Check() {
            public boolean met() throws Exception
            {
                // Step 2 shows the answer. The second FIRE leaves it and must clear inMenu at
                // once, before any wait.
                return game.number(game.canvas, "payStep") == 2;
            }
        }, 5000);
        String answer = (String) game.get(game.canvas, "payResult");
        game.press(Game.FIRE);
        assertFalse(game.flag(game.canvas, "inMenu"));
        return answer;
    }

    /** In play, opens the shop with the right soft key and selects the given entry. */
    private void shop(int entry) throws Exception
    {
        // Screen state 20 is the shop. It is opened only when not already shown, since a refused
        // or repeated item leaves it open.
        if (game.number("GameScreen", "screenState") != 20)
        {
            game.press(Game.RIGHT_SOFT);
            game.awaitScreen(20);
        }
        while (game.number("GameScreen", "menuIndex") != entry)
        {
            game.press(Game.RIGHT);
        }
        game.press(Game.FIRE);
    }

    /** Puts the hero, as a cheat would, in level 1's exit region, whose script then ends the level. */
    private void toExit(Object level) throws Exception
    {
        Object hero = game.get(level, "hero");
        game.set(hero, "posX", Integer.valueOf(900));
    }

    /** Takes the hero's last life, as a cheat would; its own update then offers the revive. */
    private Object lastLife(Object level) throws Exception
    {
        Object hero = game.get(level, "hero");
        // Lives 0 makes this the last life, and health 0 ends it.
        game.set(hero, "lives", Byte.valueOf((byte) 0));
        game.set(hero, "health", Integer.valueOf(0));
        awaitPurchase(3);
        return hero;
    }

    private Object unlock() throws Exception
    {
        // The unlock's count is 1 once bought and 0 otherwise.
        return game.get(game.canvas, "level1Item");
    }

    @Test
    public void newGameAndContinueRefusedGoBackToTheMainMenu() throws Exception
    {
        game = Game.toMenu();
        // Entries 0 and 1 each lead to purchase state 1. A refusal leaves the unlock unbought and
        // the menu on the chosen entry.
        for (int entry = 0; entry < 2; entry++)
        {
            while (game.number("GameScreen", "menuIndex") != entry)
            {
                game.press(Game.RIGHT);
            }
            game.press(Game.FIRE);
            awaitPurchase(1);
            assertEquals("Thanh toán không thành công", confirm());
            game.awaitMenu();
            assertEquals(0, game.number(unlock(), "count"));
            assertEquals(entry, game.number("GameScreen", "menuIndex"));
        }
    }

    @Test
    public void levelEndRefusedGoesBackToTheMainMenu() throws Exception
    {
        game = Game.toMenu();
        Object level = game.play();
        // As if the game had been started without the unlock.
        game.call(null, "SmsBilling.setPaid", false);
        game.set(unlock(), "count", Integer.valueOf(0));
        toExit(level);
        awaitPurchase(2);
        // restartOnExit is held while the offer is shown and cleared once it is refused.
        assertTrue(((Boolean) game.get("LevelScene", "restartOnExit")).booleanValue());
        confirm();
        assertFalse(((Boolean) game.get("LevelScene", "restartOnExit")).booleanValue());
        game.awaitMenu();
    }

    @Test
    public void lastLifeRefusedShowsGameOverThenTheMenu() throws Exception
    {
        game = Game.toMenu();
        Object level = game.play();
        game.call(null, "SmsBilling.setPaid", false);
        Object hero = lastLife(level);
        confirm();
        assertEquals(3, game.number(level, "state"));
        // Level state 3 and health -100 are the game over the refusal leaves.
        assertEquals(-100, game.number(hero, "health"));
        // A fixed pause is used, since nothing signals whether the revive would be offered again.
        Thread.sleep(500);
        assertFalse("the revive is offered again", game.flag(game.canvas, "inMenu"));
        game.press(Game.FIRE);
        game.awaitMenu();
    }

    @Test
    public void shopItemRefusedKeepsTheShopOpen() throws Exception
    {
        game = Game.toMenu();
        Object level = game.play();
        game.call(null, "SmsBilling.setPaid", false);
        Object hero = game.get(level, "hero");
        int rank = game.number(hero, "rank");
        for (int entry = 0; entry < 3; entry++)
        {
            // The bag is counted before each try, because a refused item must add nothing to it.
            int items = ((Vector) game.get("Unit", "menuItems")).size();
            shop(entry);
            awaitPurchase(4);
            assertEquals("Thanh toán không thành công", confirm());
            Thread.sleep(200);
            assertEquals(20, game.number("GameScreen", "screenState"));
            assertTrue(game.flag(level, "inShop"));
            assertEquals(entry, game.number("GameScreen", "menuIndex"));
            assertEquals(items, ((Vector) game.get("Unit", "menuItems")).size());
        }
        // Nothing refused was saved, and the rank is unchanged.
        assertFalse(((Boolean) game.get("GameScreen", "flagSaved")).booleanValue());
        assertEquals(rank, game.number(hero, "rank"));
    }

    @Test
    public void paidNewGameStartsLevelOne() throws Exception
    {
        game = Game.toMenu();
        Object level = game.newGame();
        // A paid new game buys the unlock and starts at level index 0.
        assertEquals(1, game.number(unlock(), "count"));
        assertEquals(0, game.number("GameScreen", "currentLevel"));
        assertEquals(2, game.number(level, "state"));
    }

    @Test
    public void paidLevelEndGoesOnToTheSavePrompt() throws Exception
    {
        game = Game.toMenu();
        Object level = game.play();
        // As if the unlock had not been bought yet; the billing stays paid.
        game.set(unlock(), "count", Integer.valueOf(0));
        toExit(level);
        awaitPurchase(2);
        assertEquals("Thanh toán thành công", confirm());
        game.await("the save prompt", new Game.Check() {
            public boolean met() throws Exception
            {
                // The menu screen's state 6 is the save prompt.
                return game.number(game.get(game.canvas, "menuScreen"), "state") == 6;
            }
        }, 5000);
        assertFalse(game.flag(game.canvas, "inMenu"));
    }

    @Test
    public void paidReviveGivesALife() throws Exception
    {
        game = Game.toMenu();
        final Object level = game.play();
        final Object hero = lastLife(level);
        assertEquals("Thanh toán thành công", confirm());
        game.await("the respawn", new Game.Check() {
            public boolean met() throws Exception
            {
                return game.number(hero, "health") == game.number(hero, "maxHealth");
            }
        }, 5000);
        // The bought life is the one the respawn takes.
        assertEquals(0, game.number(hero, "lives"));
        assertEquals(1, game.number(level, "state"));
        assertFalse(game.flag(game.canvas, "inMenu"));
    }

    @Test
    public void paidInvincibilityIsSetSavedAndNotSoldTwice() throws Exception
    {
        game = Game.toMenu();
        Object level = game.play();
        Object hero = game.get(level, "hero");
        game.set(hero, "health", Integer.valueOf(100));
        Vector bag = (Vector) game.get("Unit", "menuItems");
        int charms = charges(bag, 10);
        shop(0);
        awaitPurchase(4);
        assertEquals("Thanh toán thành công", confirm());
        assertTrue(((Boolean) game.get("GameScreen", "flagSaved")).booleanValue());
        assertEquals(2, game.number(hero, "mode"));
        assertEquals(charms + 2, charges(bag, 10));
        // The purchase adds 70% of maxHealth, rounded down. With maxHealth 150, health goes from
        // 100 to 100 + 105 = 205.
        assertEquals(100 + game.number(hero, "maxHealth") * 7 / 10, game.number(hero, "health"));
        // After the purchase, the first byte of the stored "iswudi" record is 1.
        byte[] saved = (byte[]) game.call(null, "GameScreen.accessStore", true, null, "iswudi");
        assertEquals(1, saved[0]);
        // Invincibility is not sold again. FIRE on entry 0 opens no purchase, and mode stays 2.
        shop(0);
        Thread.sleep(200);
        assertFalse("a second invincibility is offered", game.flag(game.canvas, "inMenu"));
        assertEquals(20, game.number("GameScreen", "screenState"));
        assertEquals(2, game.number(hero, "mode"));
    }

    @Test
    public void paidSpecialUsesAndGiftBagAreGivenAndAFullBagRefused() throws Exception
    {
        game = Game.toMenu();
        Object level = game.play();
        Object hero = game.get(level, "hero");
        int rank = game.number(hero, "rank");
        shop(1);
        awaitPurchase(4);
        assertEquals("Thanh toán thành công", confirm());
        // The special uses raise rank by 4.
        assertEquals(rank + 4, game.number(hero, "rank"));

        Vector bag = (Vector) game.get("Unit", "menuItems");
        // These are pairs of item id and charges. Ids 1, 0, 3 and 9 get 10 each, and ids 6 and 4
        // get 2, making six kinds in all.
        int[] gift = { 1, 10, 0, 10, 3, 10, 9, 10, 6, 2, 4, 2 };
        int[] before = new int[gift.length / 2];
        int missing = 0;
        for (int i = 0; i < gift.length; i += 2)
        {
            before[i / 2] = charges(bag, gift[i]);
            // missing counts the gift's kinds that the bag lacks; each of them needs a new place.
            missing += before[i / 2] == 0 ? 1 : 0;
        }
        // One place short of the kinds the gift adds (the bag holds nine), nothing is charged.
        for (int id = 20; bag.size() + missing < 10; id++)
        {
            // Filler ids start at 20, with one charge each. With 4 items held and 3 missing, ids
            // 20 to 22 are added, giving 7 + 3 = 10, one over the nine places.
            game.call(null, "Unit.addMenuItem", Byte.valueOf((byte) id), Integer.valueOf(1));
        }
        shop(2);
        awaitPurchase(4);
        assertEquals("Đạo cụ đã đầy", confirm());
        // The refusal charges nothing. The shop's third item keeps count 0, and the bag keeps its
        // charges.
        assertEquals(0, game.number(((Object[]) game.get(game.canvas, "shopItems"))[2], "count"));
        assertEquals(before[0], charges(bag, 1));
        assertEquals(20, game.number("GameScreen", "screenState"));

        // With that place free, the gift fills the bag.
        bag.removeElementAt(bag.size() - 1);
        // With the last filler removed, exactly nine places are needed, so the gift fits and the
        // bag ends full at 9.
        shop(2);
        awaitPurchase(4);
        assertEquals("Thanh toán thành công", confirm());
        assertEquals(9, bag.size());
        for (int i = 0; i < gift.length; i += 2)
        {
            assertEquals(before[i / 2] + gift[i + 1], charges(bag, gift[i]));
        }
        // A second bag needs no new room: the kinds held only take more charges.
        shop(2);
        awaitPurchase(4);
        assertEquals("Thanh toán thành công", confirm());
        // Each bag adds 10 to item 1, so two bags give 20.
        assertEquals(before[0] + 20, charges(bag, 1));
    }

    /** The charges of item id in the bag, 0 when it has none. */
    private int charges(Vector bag, int id) throws Exception
    {
        // Only the first entry with the id is counted.
        for (int i = 0; i < bag.size(); i++)
        {
            if (game.number(bag.elementAt(i), "skillId") == id)
            {
                return game.number(bag.elementAt(i), "charges");
            }
        }
        return 0;
    }
}
