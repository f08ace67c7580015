/**
 * Stand-in for the SMS billing service, which is not rebuilt here. It charges nothing and answers
 * unpaid; only a test's own call to answerPaid makes it answer paid.
 */
public final class SmsBilling {

    private static boolean paid;

    static void answerPaid(boolean answer) {
        paid = answer;
    }

    public static boolean purchase(short type, short item) {
        return paid;
    }
}
