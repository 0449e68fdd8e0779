/*
 * Holds one tag number and its own copy of the value bytes, and compares and hashes by both. It
 * writes itself to object streams as a boxed Long tag followed by the byte array, and readExternal
 * must read them back in that same order and with those types.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.verifone.util.Ascii;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

public final class TlvData implements Externalizable {
  /**
   * For deserialization, which fills the fields through readExternal.
   */
  public TlvData() {
  }

  /**
   * The clone here and the one in getValue mean a caller never shares the stored array, so later
   * changes on either side leave this element as it was.
   */
  public TlvData(long tag, byte[] value) {
    this.tag = tag;
    this.value = value.clone();
  }

  /**
   * An instance made by the no-argument constructor keeps value null until readExternal fills it.
   */
  private long tag = 0L;
  private byte[] value;

  public long getTag() {
    return this.tag;
  }

  public byte[] getValue() {
    return this.value.clone();
  }

  @Override
  public String toString() {
    return String.format("%s:%s (%s)", ArrayUtil.toHexStringBytewise(this.tag),
        Ascii.byteArrayToHexString(this.value, false), Ascii.FormatBinaryData(this.value));
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(this.tag);
    out.writeObject(this.value);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    this.tag = (Long) in.readObject();
    this.value = (byte[]) in.readObject();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof TlvData)) {
      return false;
    }
    TlvData other = (TlvData) o;
    if (getTag() != other.getTag()) {
      return false;
    }
    if (!Arrays.equals(getValue(), other.getValue())) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int PRIME = 59;
    int result = 1;
    long tagValue = getTag();
    // Folds the 64-bit tag into an int. For tag 0x5A the high half is zero, so this step gives 1 *
    // 59 + 90 = 149 before the value hash is mixed in.
    result = result * PRIME + (int) (tagValue >>> 32 ^ tagValue);
    result = result * PRIME + Arrays.hashCode(getValue());
    return result;
  }
}
