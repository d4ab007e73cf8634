/*
 * Checks that CommonUtil.appendStrings joins strings and byte arrays, in order, into one byte
 * array and rejects a null element.
 */
package garnono.sasl.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CommonUtilTest {

	@Test
	public void appendStringsJoinsStringsAndBytesOnly() {
		assertArrayEquals("ab:c".getBytes(), CommonUtil.appendStrings(new Object[] {"ab", new byte[] {':'}, "c"}));
		assertThrows(IllegalArgumentException.class, () -> CommonUtil.appendStrings(new Object[] {"ab", null}));
	}
}
