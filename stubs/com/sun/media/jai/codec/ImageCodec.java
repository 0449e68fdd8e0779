// Stand-in for the JAI image codec (not available): decoders and encoders handed on to
// javax.imageio ("tiff", multi-page, and "jpeg").
package com.sun.media.jai.codec;

import java.io.InputStream;
import java.io.OutputStream;

public class ImageCodec {

    /** The parameter is not used by this stand-in. */
    public static ImageDecoder createImageDecoder(String name, InputStream stream, Object param) {
        return new ImageDecoder(name, stream);
    }

    public static ImageEncoder createImageEncoder(String name, OutputStream stream, ImageEncodeParam param) {
        return new ImageEncoder(name, stream, param);
    }
}
