/*
 * Converts between boxed and primitive byte forms, splits int, long and short values into
 * big-endian bytes (fixed width, or trimmed of leading zero bytes), formats longs as byte-wise
 * hex, and reads a big-endian long from an array slice. All methods are static and keep no state.
 */
package com.eldavan.virtualterminal.bridge.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility class for array manipulation
 */
public final class ArrayUtil {
	public static byte[] convert(Byte[] objArray) {
		byte[] bytes = new byte[objArray.length];
		for (int i = 0; i < objArray.length; i++)
			bytes[i] = objArray[i];
		return bytes;
	}

	public static byte[] convert(Collection<Byte> collection) {
		// The array is sized from size() before iterating, and bytes follow the collection's
		// iteration order; a null element throws NullPointerException on unboxing.
		byte[] bytes = new byte[collection.size()];
		int i = 0;
		for (Byte value : collection) {
			bytes[i++] = value;
		}
		return bytes;
	}
	
	public static List<Byte> convert(byte[] bytes) {
		List<Byte> list = new ArrayList<Byte>(bytes.length);
		addTo(list, bytes);
		return list;
	}

	public static void addTo(Collection<Byte> target, byte[] source) {
		for (byte value : source)
			target.add(value);
	}

	public static byte[] intToByteArray(int amount) {
		byte b0 = (byte) ((amount >> 8 * 0) & 0xFF);
		byte b1 = (byte) ((amount >> 8 * 1) & 0xFF);
		byte b2 = (byte) ((amount >> 8 * 2) & 0xFF);
		byte b3 = (byte) ((amount >> 8 * 3) & 0xFF);

		// Most significant byte first: 0x01020304 gives {0x01, 0x02, 0x03, 0x04}.
		byte[] bytes = { b3, b2, b1, b0 };
		return bytes;
	}

	public static byte[] longToByteArray(long amount) {
		byte b0 = (byte) ((amount >> 8 * 0) & 0xFF);
		byte b1 = (byte) ((amount >> 8 * 1) & 0xFF);
		byte b2 = (byte) ((amount >> 8 * 2) & 0xFF);
		byte b3 = (byte) ((amount >> 8 * 3) & 0xFF);
		byte b4 = (byte) ((amount >> 8 * 4) & 0xFF);
		byte b5 = (byte) ((amount >> 8 * 5) & 0xFF);
		byte b6 = (byte) ((amount >> 8 * 6) & 0xFF);
		byte b7 = (byte) ((amount >> 8 * 7) & 0xFF);

		byte[] bytes = { b7, b6, b5, b4, b3, b2, b1, b0 };
		return bytes;
	}

	public static byte[] shortToByteArray(short amount) {
		// The short is sign-extended to int before shifting, but the 0xFF mask drops those bits:
		// (short) -2 gives {0xFF, 0xFE}.
		byte b0 = (byte) ((amount >> 8 * 0) & 0xFF);
		byte b1 = (byte) ((amount >> 8 * 1) & 0xFF);

		byte[] bytes = { b1, b0 };
		return bytes;
	}

	/**
	 * Converts a long to a big-endian byte array without leading zero bytes (at least one byte)
	 */
	public static byte[] longToByteArrayWithoutNSB(long val) {
		final int shift = 8;
		final int mag = 64 - Long.numberOfLeadingZeros(val);
		// Bit length rounded up to whole bytes, at least one: 0x1234 has 13 bits, so (13 + 7) / 8
		// = 2 bytes {0x12, 0x34}; 0 gives {0x00}; any negative value has 64 bits and takes all 8
		// bytes.
		final int chars = Math.max(((mag + (shift - 1)) / shift), 1);
		return numericToBytes(val, chars);
	}
	
	/**
	 * Converts an int to a big-endian byte array without leading zero bytes (at least one byte)
	 */
	public static byte[] intToByteArrayWithoutNSB(int val) {
		final int shift = 8;
		final int mag = 32 - Integer.numberOfLeadingZeros(val);
		final int chars = Math.max(((mag + (shift - 1)) / shift), 1);
		return numericToBytes(val, chars);
	}

	private static byte[] numericToBytes(long val, int chars) {
		final int shift = 8;
		final int mask = 0xFF;
		byte[] buffer = new byte[chars];
		// Fills from the last index backwards, shifting 8 bits per step, so the lowest byte lands
		// last and bytes beyond chars are dropped; this also drops the sign extension of a
		// negative int widened to long.
		for (int i = chars; i != 0; i--, val >>= shift) {
			buffer[i-1] = (byte) (val & mask);
		}
		return buffer;
	}

	/**
	 * Converts a long to a hex string by bytes. Leading zero bytes are omitted, but each byte is written with two digits.
	 * @param val the long to convert
	 * @return the hex string
	 */
	public static String toHexStringBytewise(long val) {
		final int shift = 8;
		final int mag = 64 - Long.numberOfLeadingZeros(val);
		// Two hex digits per significant byte, used as a zero-padded width: 0xABC needs 2 bytes,
		// so the width is 4 and the result is "0ABC"; 0 gives "00".
		final int chars = Math.max(((mag + (shift - 1)) / shift), 1) * 2;
		return String.format("%0" + chars + "X", val);
	}

	public static Byte[] convertToObject(byte[] array) {
		Byte[] objects = new Byte[array.length];
		for (int i = 0; i < objects.length; i++)
			objects[i] = array[i];
		return objects;
	}

	public static long byteArrayToLong(byte[] array, int position, int length) {
		if (position + length > array.length)
			throw new IllegalArgumentException("Invalid position and length");
		if (length > 8)
			throw new IllegalArgumentException("length greater than 8");
		long result = 0;
		while (length-- > 0)
			result = (result << 8) | (array[position++] & 0xff);
		return result;
	}
}
