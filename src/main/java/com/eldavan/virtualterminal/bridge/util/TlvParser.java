/*
 * Decodes BER-style tag-length-value bytes into a TlvArray and encodes a TlvArray back into bytes.
 * parse reads the window one element at a time and appends each tag with a copied value to the
 * array it is given. When asked, it also recurses into the values of single-byte constructed tags,
 * so their children land in the same flat array right after their parent. Malformed or truncated
 * input ends parsing quietly and keeps whatever was decoded up to that point.
 */
package com.eldavan.virtualterminal.bridge.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class TlvParser {
  private static final Logger log = Logger.getLogger(TlvParser.class);

  public TlvArray parse(byte[] msg, int offset, int length, boolean flatNested) {
    TlvArray hs = new TlvArray();
    parse(msg, offset, length, flatNested, hs);
    return hs;
  }

  public void parse(byte[] msg, int offset, int length, boolean flatNested, TlvArray hs) {
    int end = offset + length;
    int limit = Math.min(end, msg.length);

    // A new element starts only while at least three bytes remain before end, so a trailing
    // element of two bytes, such as a tag with a zero length, is not read.
    while (offset < end - 2 && offset < msg.length) {
      ArrayList<Byte> tag = new ArrayList<>();

      byte item = msg[offset++];
      tag.add(item);

      boolean isMultiByteTag = (item & 0x1F) == 0x1F;

      if (isMultiByteTag) {
        do {
          if (offset >= limit) {
            return;
          }
          item = msg[offset++];
          tag.add(item);
        } while ((item & 0x80) != 0);
      }

      int valueLength = 0;
      if (offset >= limit) {
        return;
      }
      item = msg[offset++];
      if ((item & 0x80) != 0) {
        int lengthBytes = item & 0x7F;
        long declaredLength = 0L;
        while (lengthBytes-- > 0) {
          if (offset >= limit) {
            return;
          }
          item = msg[offset++];
          // Long-form lengths are big-endian: 0x82 0x01 0x2C reads two bytes and gives 300. The
          // check after each byte stops a declared length from running past the data or growing
          // without bound.
          declaredLength = declaredLength << 8 | item & 0xFF;
          if (declaredLength > limit - offset) {
            return;
          }
        }
        valueLength = (int) declaredLength;
      } else {
        valueLength = item;
      }

      if (valueLength < 0 || valueLength > limit - offset) {
        return;
      }

      byte[] valN = Arrays.copyOfRange(msg, offset, offset + valueLength);
      offset += valueLength;

      byte[] tagN = ArrayUtil.convert(tag);
      long tagLong = ArrayUtil.byteArrayToLong(tagN, 0, tagN.length);

      hs.add(tagLong, valN);

      // Only single-byte tags with bit 0x20 set are flattened, and the parent entry stays in the
      // array ahead of its children.
      if (flatNested && tagN.length == 1 && (tagN[0] & 0x20) != 0) {
        if (valN.length <= 0) {
          continue;
        }
        // A return inside this nested call ends only the nested value; the outer loop goes on with
        // the next element.
        parse(valN, 0, valN.length, true, hs);
      }
    }
  }

  public List<Byte> serialize(TlvArray array) {
    return serializeAppending(array, new ArrayList<>());
  }

  public List<Byte> serializeAppending(TlvArray array, List<Byte> buffer) {
    for (TlvData tagValuePair : array) {
      byte[] tag = ArrayUtil.longToByteArrayWithoutNSB(tagValuePair.getTag());
      byte[] value = tagValuePair.getValue();

      ArrayUtil.addTo(buffer, tag);
      if (value.length < 128) {
        buffer.add((byte) value.length);
      } else {
        // The long form always uses four length bytes, so a 300-byte value gets 84 00 00 01 2C,
        // which parse reads back.
        buffer.add((byte) 0x84);

        buffer.add((byte) (value.length >> 24 & 0xFF));
        buffer.add((byte) (value.length >> 16 & 0xFF));
        buffer.add((byte) (value.length >> 8 & 0xFF));
        buffer.add((byte) (value.length & 0xFF));
      }

      ArrayUtil.addTo(buffer, value);
    }

    return buffer;
  }

  public String serializeToString(TlvArray array) throws UnsupportedEncodingException {
    List<Byte> l = serialize(array);
    Byte[] s = l.toArray(new Byte[l.size()]);
    byte[] s2 = ArrayUtil.convert(s);
    // ISO-8859-1 maps each byte to exactly one char, so the string holds the encoded bytes one to
    // one.
    return new String(s2, "ISO-8859-1");
  }
}
