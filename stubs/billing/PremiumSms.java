package billing;

/**
 * STAND-IN for the operator's premium-SMS billing service, which is not rebuilt here.
 * It takes the number and the text of each message and answers unpaid; only a test's
 * own call to answerPaid may make it answer paid.
 */
public final class PremiumSms {

    private static boolean paid = false;

    // EFFECTS: sends text to number; true when the message was paid for
    public static boolean send(String number, String text) {
        return paid;
    }

    // EFFECTS: for tests only: the answer every later message gets
    public static void answerPaid(boolean answer) {
        paid = answer;
    }
}
