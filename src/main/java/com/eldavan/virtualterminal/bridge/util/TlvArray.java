/*
 * Keeps an ordered list of tag/value elements in which a tag may appear more than once, and offers
 * it both as a plain Collection and through lookups by numeric tag. The typed add methods turn
 * their input into byte arrays with ArrayUtil and wrap each array in a new TlvData. The Collection
 * methods pass straight through to the single backing ArrayList.
 */
package com.eldavan.virtualterminal.bridge.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TlvArray implements Collection<TlvData> {

  /**
   * Insertion order is kept, and get and findTags depend on it when a tag repeats.
   */
  private ArrayList<TlvData> data = new ArrayList<>();

  public void add(long tag, byte[] value) {
    TlvData dat = new TlvData(tag, value);
    this.data.add(dat);
  }

  public void add(long tag, Byte[] value) {
    byte[] vval = ArrayUtil.convert(value);
    this.add(tag, vval);
  }

  public void add(long tag, List<Byte> value) {
    byte[] vval = ArrayUtil.convert(value);
    this.add(tag, vval);
  }

  public void addInt(long tag, int l) {
    this.add(tag, ArrayUtil.intToByteArray(l));
  }

  public void addLong(long tag, long l) {
    this.add(tag, ArrayUtil.longToByteArray(l));
  }

  public void addShort(long tag, short l) {
    this.add(tag, ArrayUtil.shortToByteArray(l));
  }

  public void addByte(long tag, byte b) {
    this.add(tag, new byte[] { b });
  }

  /**
   * Scans from the front and returns the value of the first element with this tag, as the copy
   * made by getValue, or null if none matches; later duplicates can be reached only through
   * findTags or findAll.
   */
  public byte[] get(long tag) {
    for (TlvData dat : this.data) {
      if (dat.getTag() == tag) {
        return dat.getValue();
      }
    }

    return null;
  }

  /**
   * Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
   */
  public TlvData getByIndex(int i) {
    return this.data.get(i);
  }

  public List<TlvData> findTags(long tag) {
    ArrayList<TlvData> v = new ArrayList<>();
    for (TlvData dat : this.data) {
      if (tag == dat.getTag()) {
        v.add(dat);
      }
    }
    return v;
  }

  public List<byte[]> findAll(long tag) {
    List<TlvData> r = findTags(tag);
    ArrayList<byte[]> v = new ArrayList<>();
    for (TlvData dat : r) {
      v.add(dat.getValue());
    }
    return v;
  }

  /***
   * Collection methods
   */

  public boolean add(TlvData element) {
    return this.data.add(element);
  }

  public boolean addAll(Collection<? extends TlvData> elements) {
    return this.data.addAll(elements);
  }

  public void clear() {
    this.data.clear();
  }

  public boolean contains(Object o) {
    return this.data.contains(o);
  }

  public boolean containsAll(Collection<?> elements) {
    return this.data.containsAll(elements);
  }

  public boolean isEmpty() {
    return this.data.isEmpty();
  }

  public Iterator<TlvData> iterator() {
    return this.data.iterator();
  }

  /**
   * Returns true if at least one element had the tag. removeAll matches by TlvData.equals, which
   * compares tag and value bytes, so exactly the elements found here are removed.
   */
  public boolean removeTag(long tag) {
    List<TlvData> r = findTags(tag);
    return this.removeAll(r);
  }

  public boolean remove(Object o) {
    return this.data.remove(o);
  }

  public boolean removeAll(Collection<?> elements) {
    return this.data.removeAll(elements);
  }

  public boolean retainAll(Collection<?> elements) {
    return this.data.retainAll(elements);
  }

  public int size() {
    return this.data.size();
  }

  public Object[] toArray() {
    return this.data.toArray();
  }

  public <T> T[] toArray(T[] array) {
    return this.data.toArray(array);
  }

  public String toString() {
    return this.data.toString();
  }

}
