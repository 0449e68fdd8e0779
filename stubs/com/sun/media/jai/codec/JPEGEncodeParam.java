// Stand-in for the JAI image codec (not available): JPEG quality, 0 to 1 (larger values count as 1).
package com.sun.media.jai.codec;

public class JPEGEncodeParam extends ImageEncodeParam {
    private float quality = 0.75f;

    public void setQuality(float quality) {
        this.quality = Math.max(0f, Math.min(1f, quality));
    }

    public float getQuality() {
        return quality;
    }

    /** javax.imageio always writes the JFIF header. */
    public void setWriteJFIFHeader(boolean write) {
    }
}
