package UnsignedNumberPkg;

/**
 * Formats numbers as unsigned hex digits, without a "0x" prefix. ZeroFill is shared by all
 * callers: while on, each string is padded with zeros to its type's full width.
 */
public class UnsignedNumber {

	static boolean zeroFill = false;

	public static void ZeroFill(boolean on)
	{
		zeroFill = on;
	}

	public static String ByteToHexString(byte value)
	{
		// The mask keeps a negative byte from sign-extending: (byte)0xde would otherwise print as
		// ffffffde.
		return Pad(Integer.toHexString(value & 0xff), 2);
	}

	public static String IntToHexString(int value)
	{
		return Pad(Integer.toHexString(value), 8);
	}

	public static String LongToHexString(long value)
	{
		return Pad(Long.toHexString(value), 16);
	}

	// Leading zeros up to width digits, only while ZeroFill is on
	static String Pad(String digits, int width)
	{
		if (!zeroFill)
		{
			return digits;
		}
		// toHexString never gives more than width digits here, so the repeat count is never
		// negative.
		return "0".repeat(width - digits.length()) + digits;
	}
}
