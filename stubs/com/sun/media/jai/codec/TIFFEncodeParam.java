// Stand-in for the JAI image codec (not available): TIFF compression, 32946 being Deflate.
package com.sun.media.jai.codec;

public class TIFFEncodeParam extends ImageEncodeParam {
    public static final int COMPRESSION_DEFLATE = 32946;
    private int compression;

    public void setCompression(int compression) {
        this.compression = compression;
    }

    public int getCompression() {
        return compression;
    }
}
