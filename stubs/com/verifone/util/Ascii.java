// Stand-in for Verifone's com.verifone.util.Ascii (not available): hex and printable renderings of
// the terminal's binary frames.
package com.verifone.util;

public class Ascii {
    private static final String[] CONTROL_NAMES = {"NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK",
            "BEL", "BS", "HT", "LF", "VT", "FF", "CR", "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4",
            "NAK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC", "FS", "GS", "RS", "US"};

    /** Hex of the bytes, upper case; with spaced, a space between bytes. */
    public static String byteArrayToHexString(byte[] data, boolean spaced) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (spaced && i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Bytes of a hex string; spaces are skipped. */
    public static byte[] hexStringToByteArray(String hex) {
        String digits = hex.replace(" ", "");
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** Printable characters as they are, control characters by name, e.g. 0x1C as "<FS>". */
    public static String FormatBinaryData(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            int c = b & 0xFF;
            if (c < CONTROL_NAMES.length) {
                sb.append('<').append(CONTROL_NAMES[c]).append('>');
            } else if (c < 0x7F) {
                sb.append((char) c);
            } else {
                sb.append(String.format("<%02X>", c));
            }
        }
        return sb.toString();
    }
}
