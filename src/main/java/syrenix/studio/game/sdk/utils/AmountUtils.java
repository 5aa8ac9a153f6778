/*
 * Reads the game's "amount" string and truncates it to an int.
 */
package syrenix.studio.game.sdk.utils;

import syrenix.studio.game.sdk.SdkRoot;

/** The "amount" data that the game sets before a payment, as a whole number. */
public class AmountUtils {
    /** E.g. "6" or "6.00" gives "6". */
    public static String GetStringAmount() {
        return String.valueOf(GetI32Amount());
    }

    public static int GetI32Amount() {
        // Truncates, so "6.99" gives 6. An unset amount reads as "", and parseDouble then throws
        // NumberFormatException.
        return (int) Double.parseDouble(SdkRoot.getStringData("amount").trim());
    }
}
