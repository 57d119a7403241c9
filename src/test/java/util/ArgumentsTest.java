/*
 * Checks that one command line string splits into a positional argument, a named option with its
 * value, and single-letter flags, including the grouped -qx.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ArgumentsTest {
	@Test
	public void parsesPositionalNamedAndFlags() {
		Arguments args = new Arguments("codes.txt -port usb0 -v -qx");
		assertEquals("codes.txt", args.get(0));
		assertEquals("usb0", args.get("port"));
		assertTrue(args.has("port"));
		assertTrue(args.get('v') && args.get('q') && args.get('x'));
		assertFalse(args.get('p'));
		assertEquals(2, args.count());
	}
}
