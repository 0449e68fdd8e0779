// Stand-in for the JAI image codec (not available): reads the pages of an image with javax.imageio.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageDecoder {
    private final String format;
    private final InputStream stream;

    ImageDecoder(String format, InputStream stream) {
        this.format = format;
        this.stream = stream;
    }

    public RenderedImage decodeAsRenderedImage() throws IOException {
        return decodeAsRenderedImage(0);
    }

    /** The page, counted from 0. */
    public RenderedImage decodeAsRenderedImage(int page) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(format);
        if (!readers.hasNext()) {
            throw new IOException("No decoder for " + format);
        }
        ImageReader reader = readers.next();
        // Each call consumes the stream afresh, so a later page request starts mid-stream, whereas
        // JAI can decode any page again.
        try (ImageInputStream input = ImageIO.createImageInputStream(stream)) {
            reader.setInput(input);
            return reader.read(page);
        } finally {
            reader.dispose();
        }
    }
}
