import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class LevelTest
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

    @Test
    public void play() throws Exception
    {
        game = Game.toMenu();
        game.call(null, "SmsBilling.setPaid", true);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        Thread.sleep(200);
        game.press(Game.FIRE);
        game.await("the town pan", new Game.Check() { public boolean met() throws Exception {
            return game.flag(game.canvas, "loadRequested") && game.get(game.get(game.canvas, "menuScreen"), "cutscene") != null; } }, 20000);
        Thread.sleep(2000);
        game.press(Game.RIGHT_SOFT);
        game.await("level", new Game.Check() { public boolean met() throws Exception {
            return game.flag(game.canvas, "loadRequested") && game.get(game.canvas, "menuScreen").getClass().getName().equals("LevelScene"); } }, 30000);
        Object level = game.get(game.canvas, "menuScreen");
        System.out.println("DBG state " + game.number(level, "state"));
        game.press(Game.FIRE);
        Thread.sleep(1000);
        System.out.println("DBG state " + game.number(level, "state") + " hero " + game.get(level, "hero"));
        Object hero = game.get(level, "hero");
        for (int i = 0; i < 20; i++) {
            game.call(game.canvas, "keyPressed", Game.RIGHT);
            Thread.sleep(500);
            System.out.println("DBG x " + game.number(hero, "posX") + " y " + game.number(hero, "posY") + " act " + game.number(hero, "rotation") + " enemies " + game.number(game.get(level, "enemyShots"), "count"));
        }
    }
}
