/**
 * A fee point of the SMS billing: the canvas's purchase state used from the menus and the shop
 * (nextState) and from inside a level (returnState). count holds the messages paid for it so
 * far; consumables are reset to 0 before each purchase.
 */
public final class MenuEntry
{
    public int count;
    public final int nextState;
    public final int returnState;

    public MenuEntry(int nextState, int returnState)
    {
        this.nextState = nextState;
        this.returnState = returnState;
    }

    public boolean isAvailable()
    {
        // isAvailable and isPaid give the same answer: true once count is above 0.
        return count > 0;
    }

    public boolean isPaid()
    {
        return count > 0;
    }
}
