/*
 * Converts bytes, byte ranges and the low 16 bits of an int to uppercase hexadecimal text, with
 * each byte always written as exactly two digits. The array overloads all funnel into the
 * four-argument form, and each returns an empty string for a null array.
 */
package ro.norsazo.comsmartcardio;

/**
 * Helper class for hex representation
 * 
 */
public class Helper
{
	/**
	 * Hex representation for a byte
	 * 
	 * @param b
	 *            the byte to be represented in hex
	 * @return the hex representation of the byte
	 */
	public static String getHexString(byte b)
	{
		// Adding 0x100 forces a three-digit result so that substring(1) keeps a leading zero, e.g.
		// 0x0A becomes "10a", then "0a", then "0A".
		return Integer.toString((b & 0xff) + 0x100, 16).substring(1).toUpperCase();
	}

	public static String getHexString(int b)
	{
		// Writes only bits 8 to 15 and then bits 0 to 7, so 0x1234 gives "1234" and any higher
		// bits are dropped.
		return Integer.toString(((b >> 8) & 0xff) + 0x100, 16).substring(1).toUpperCase() + Integer
				.toString((b & 0xff) + 0x100, 16).substring(1).toUpperCase();
	}

	public static String getHexString(byte[] b)
	{
		if (b == null)
			return "";
		return getHexString(b, 0, b.length);
	}

	/**
	 * Get hex representation for byte array
	 * 
	 * @param b
	 *            byte array
	 * @param le
	 *            number of bytes to convert
	 * @return hex string
	 */
	public static String getHexString(byte[] b, int le)
	{
		if (b == null)
			return "";
		return getHexString(b, 0, le);
	}

	/**
	 * A simple procedure to represent a hex string from an byte array ( without any separator)
	 * 
	 * @param b
	 *            the byte array
	 * @param off
	 *            the offset (start index)
	 * @param len
	 *            the end index (exclusive) of the bytes to be represented
	 * @return the hex representation of the byte array
	 */
	public static String getHexString(byte[] b, int off, int len)
	{
		if (b == null)
			return "";
		return getHexString(b, off, len, "");
	}

	/**
	 * A simple procedure to represent a hex string from an byte array
	 * 
	 * @param b
	 *            the byte array
	 * @param off
	 *            the offset (start index)
	 * @param le
	 *            the end index (exclusive) of the bytes to be represented
	 * @param sep
	 *            the separator between byte representations
	 * @return the hex representation of the byte array
	 */
	public static String getHexString(byte[] b, int off, int le, String sep)
	{
		String s = "";
		if (b == null)
			return "";
		try
		{
			// The le argument is an exclusive end index, not a count; the separator follows every
			// byte, including the last, so bytes 01 02 with ":" give "01:02:".
			for (int i = off; i < le; i++)
			{
				s += (Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1).toUpperCase());
				s += sep;
			}
		}
		catch (Exception e)
		{
			// An out-of-range offset or end index is logged here, and the digits built before the
			// failure are still returned.
			Smartcardio.getLogger().error(null, e);
		}
		return s.toUpperCase();
	}
}
