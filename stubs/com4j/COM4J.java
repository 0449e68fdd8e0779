// Stand-in for com4j (its native part is Windows-only): views memory that a COM control hands
// over by address as a buffer. The stand-in controls register their memory with allocate.
package com4j;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class COM4J {
    private static final Map<Integer, byte[]> memory = new ConcurrentHashMap<>();
    private static final AtomicInteger nextAddress = new AtomicInteger(0x10000);

    /** Places data in the stand-in's memory and returns its address. */
    public static int allocate(byte[] data) {
        int address = nextAddress.getAndAdd(Math.max(data.length, 1));
        memory.put(address, data);
        return address;
    }

    public static ByteBuffer createBuffer(int pointer, int size) {
        byte[] data = memory.get(pointer);
        if (data == null || size > data.length) {
            throw new ComException("No COM memory of " + size + " bytes at " + pointer);
        }
        return ByteBuffer.wrap(data, 0, size);
    }
}
