/*
 * Checks that negative values print as unsigned hex digits and that ZeroFill pads each type to its
 * full width.
 */
package UnsignedNumberPkg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnsignedNumberTest {

	@Test
	public void NegativeValuesReadAsUnsignedAndZeroFill()
	{
		assertEquals("de", UnsignedNumber.ByteToHexString((byte)0xde));
		assertEquals("a0000000", UnsignedNumber.IntToHexString(0xa0000000));
		// The int literal 0xa0000000 is negative, so widening it to long sign-extends it to
		// ffffffffa0000000.
		assertEquals("ffffffffa0000000", UnsignedNumber.LongToHexString(0xa0000000));
		assertEquals("5", UnsignedNumber.ByteToHexString((byte)5));

		UnsignedNumber.ZeroFill(true);
		try
		{
			assertEquals("05", UnsignedNumber.ByteToHexString((byte)5));
			assertEquals("0000001f", UnsignedNumber.IntToHexString(0x1f));
			assertEquals("000000000000001f", UnsignedNumber.LongToHexString(0x1f));
		}
		finally
		{
			// ZeroFill is shared static state, so it is turned off even when an assertion fails.
			UnsignedNumber.ZeroFill(false);
		}
		assertEquals("1f", UnsignedNumber.IntToHexString(0x1f));
	}
}
