// Stand-in for com4j (its native part is Windows-only): views native memory of a COM control as
// a buffer. No COM control exists here, so there is no memory to view.
package com4j;

import java.nio.ByteBuffer;

public class COM4J {
    public static ByteBuffer createBuffer(int pointer, int size) {
        throw new ComException("No COM memory at " + pointer);
    }
}
