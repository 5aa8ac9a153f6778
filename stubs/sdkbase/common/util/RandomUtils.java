// Stand-in for the SDK base library's random helper, written for this project for YSDK's plugin
// framework.
package sdkbase.common.util;

import java.util.Random;

public class RandomUtils {
    private static final Random RANDOM = new Random();

    /** A random int in [min, max); min when max <= min. */
    public static int nextInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + RANDOM.nextInt(max - min);
    }
}
