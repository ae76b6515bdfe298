/**
 * Stand-in for the SMS billing service of the fee points. The real service is an outside, paid
 * one and is not rebuilt: this stand-in sends no message and answers every purchase unpaid.
 * Only a test may set it to paid, in memory, for that run; nothing stores it.
 */
public final class SmsBilling
{
    private static boolean paid;

    /**
     * For tests only.
     */
    public static void setPaid(boolean value)
    {
        paid = value;
    }

    /**
     * Asks to pay for one fee point; true when the payment went through.
     */
    public static boolean send(int feePoint)
    {
        return paid;
    }
}
