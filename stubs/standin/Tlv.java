// Part of the device stand-ins (stubs/): BER-TLV items as the stand-in terminals read and write
// them, each item as { tag, value }.
package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tlv {

    public static List<byte[][]> items(byte[] data) {
        return items(data, 0, data.length);
    }

    /** The top-level items from offset to end, as { tag, value }. */
    public static List<byte[][]> items(byte[] data, int offset, int end) {
        List<byte[][]> items = new ArrayList<>();
        int i = offset;
        while (i < end) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while ((data[i++] & 0x80) != 0) {
                }
            }
            byte[] tag = Arrays.copyOfRange(data, start, i);
            int length = data[i++] & 0xFF;
            if ((length & 0x80) != 0) {
                int count = length & 0x7F;
                length = 0;
                while (count-- > 0) {
                    length = length << 8 | data[i++] & 0xFF;
                }
            }
            items.add(new byte[][] { tag, Arrays.copyOfRange(data, i, i + length) });
            i += length;
        }
        return items;
    }

    public static long tag(byte[] tag) {
        long value = 0;
        for (byte b : tag) {
            value = value << 8 | b & 0xFF;
        }
        return value;
    }

    public static byte[] find(List<byte[][]> items, long tag) {
        return items.stream().filter(item -> tag(item[0]) == tag).map(item -> item[1]).findFirst().orElse(null);
    }

    public static void write(ByteArrayOutputStream out, byte[] tag, byte[] value) {
        out.writeBytes(tag);
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.writeBytes(value);
    }
}
