/*
 * Holds a byte-array comparison that defers to Arrays.equals, where two null arrays count as
 * equal.
 */
package garnono.sasl;

import java.util.Arrays;

/**
 * SaslUtil.
 */
public class SaslUtil {

	/**
	 * Returns true when both arrays hold the same bytes in the same order.
	 */
	public static boolean areEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
}
